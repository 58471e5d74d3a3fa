package callbacks;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

/**
 * Told when a home tile is tapped.
 */
public interface NavigationItemCallback {
    /**
     * Both the tapped item and its position are passed.
     */
    void onItemClick(NavigationItem item, int position);
}
