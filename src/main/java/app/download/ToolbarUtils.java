package app.download;

import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Gives the toolbar's title and navigation icon the icon colour, so they read on the action bar
 * colour.
 */
public class ToolbarUtils {
    public static void style(Toolbar toolbar) {
        // A null toolbar is allowed, for screens without one.
        if (toolbar == null) {
            return;
        }
        toolbar.setTitleTextColor(HomeTileColors.getIconColor());
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            // The icon colour is the payload's, or the resource default before the payload is
            // ready.
            DrawableCompat.setTint(DrawableCompat.wrap(navigationIcon), HomeTileColors.getIconColor());
        }
    }
}
