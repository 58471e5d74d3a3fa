/*
 * Runs the navigation drawer: a ListView with a header image above the entries that
 * NavigationItem.getDrawerNavigationFromModuleList builds. setup must run before the drawer is
 * enabled, a row is tapped or the selection is changed, since those use the layout and toggle it
 * stores. Taps go to the activity through DrawerNavigationListener. The selected row is tracked in
 * selectedPosition and applied to the list by refreshSelection. A DrawerHeaderEvent on the
 * EventBus reloads the header image from the cache directory.
 */
package com.cyretra.essenzaapp.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.models.viewmodels.DrawerNavigationAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import java.util.ArrayList;

import org.hope.mobileup.R;

import app.download.FileUtility;
import de.greenrobot.event.EventBus;
import events.DrawerHeaderEvent;
import session.AppSession;

/**
 * The navigation drawer: the header image above the list that
 * NavigationItem.getDrawerNavigationFromModuleList builds. The header takes list position 0,
 * which is why the adapter's positions are offset by one.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * What the drawer asks of its activity.
     */
    public interface DrawerNavigationListener {
        void onNavigationItemSelected(NavigationItemType type);

        void openModule(PartnerClientModule partnerClientModule);

        /**
         * The toolbar's up arrow was tapped while navigation is disabled.
         */
        void onCommerceBack();
    }

    /**
     * The attaching activity. onAttach casts to this interface, so an activity that does not
     * implement it fails there.
     */
    private DrawerNavigationListener listener;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerContainer;
    private ListView listView;
    private ImageView headerImage;
    private DrawerNavigationAdapter adapter;

    /**
     * ListView.INVALID_POSITION means no row is checked.
     */
    private int selectedPosition = ListView.INVALID_POSITION;
    /**
     * Holds the selection that clearSelection removed, until restoreSelection puts it back.
     */
    private int savedPosition = ListView.INVALID_POSITION;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (DrawerNavigationListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is itself the ListView.
        listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        headerImage = new ImageView(getActivity());
        headerImage.setAdjustViewBounds(true);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The header is added as not selectable, so taps on it do not count as item selections.
        listView.addHeaderView(headerImage, null, false);
        loadHeaderImage();

        // Starts with an empty list. Entries appear only after refreshItems.
        adapter = new DrawerNavigationAdapter(getActivity(), R.layout.drawer_list_item, new ArrayList<NavigationItem>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // onCreateView can run again for the same fragment while it is still registered, because
        // unregistering only happens in onDestroy. greenrobot EventBus throws on a second
        // register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return listView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Joins the drawer to its layout and the toolbar; the drawer stays disabled until
     * setDrawerEnabled(true).
     */
    public void setup(View drawerContainer, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.drawerContainer = drawerContainer;
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle calls this listener only while its drawer indicator is off, which is the
        // state setNavigationEnabled(false) sets.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCommerceBack();
            }
        });
        drawerLayout.addDrawerListener(drawerToggle);
        // The activity hides share and the bell while the drawer is open.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }
        });
        // Matches the toolbar icon to the drawer's current open or closed state.
        drawerToggle.syncState();
        // Starts locked closed, so the drawer cannot be swiped open before the activity enables
        // it.
        setDrawerEnabled(false);
    }

    private void selectItem(int position) {
        // Subtracts the header's row: list position 1 is adapter item 0.
        NavigationItem item = adapter.getItem(position - 1);
        drawerLayout.closeDrawer(drawerContainer);

        // NORMAL rows open their module. Every other type is passed on to the activity as the type
        // alone.
        if (item.getItemType() == NavigationItemType.NORMAL) {
            listener.openModule(item.getPartnerClientModule());
        } else {
            listener.onNavigationItemSelected(item.getItemType());
        }
    }

    /**
     * A disabled drawer stays closed and its toggle does nothing.
     */
    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Without navigation the drawer is disabled and the toolbar shows an up arrow instead of the
     * drawer toggle.
     */
    public void setNavigationEnabled(boolean enabled) {
        setDrawerEnabled(enabled);
        // With the indicator off, the toolbar shows an up arrow whose tap goes to onCommerceBack.
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }


    /**
     * Rebuilds the items from the current payload and user.
     */
    public void refreshItems() {
        // Without a payload the current items stay as they are.
        if (!AppSession.isPayloadReady()) {
            return;
        }
        EssenzaApplication application = (EssenzaApplication) getActivity().getApplication();
        adapter.updateList(NavigationItem.getDrawerNavigationFromModuleList(AppSession.getCurrentPayload().getPartnerClient().getModules(),
                application.getCurrentUser(), getActivity()));
        // The rebuilt list can drop check marks, so the stored selection is applied again.
        refreshSelection();
    }

    public void setHomeSelected() {
        // The adapter looks up the row. refreshSelection then checks it in the list.
        selectedPosition = adapter.getPositionOfHomeInList();
        refreshSelection();
    }

    public void selectModule(int pcmid) {
        selectedPosition = adapter.getPositionOfModuleInList(pcmid);
        refreshSelection();
    }

    /**
     * Clears the selection, keeping it for restoreSelection.
     */
    public void clearSelection() {
        // For example, with row 3 selected, clearSelection saves 3 and shows no check.
        // restoreSelection sets 3 back.
        savedPosition = selectedPosition;
        selectedPosition = ListView.INVALID_POSITION;
        refreshSelection();
    }

    public void restoreSelection() {
        // Only the stored value changes. The check appears at the next refreshSelection or
        // refreshItems.
        selectedPosition = savedPosition;
    }

    /**
     * Shows the selection again, undoing the check that a tap on any row gives.
     */
    public void refreshSelection() {
        // Clearing first removes any check left by a tap before the stored row is checked again.
        listView.clearChoices();
        if (selectedPosition != ListView.INVALID_POSITION) {
            listView.setItemChecked(selectedPosition, true);
        }
        // Forces the rows to redraw with their new checked state.
        listView.requestLayout();
    }


    private void loadHeaderImage() {
        // Drawable.createFromPath returns null for a missing or unreadable file, which leaves the
        // header empty instead of failing.
        Drawable header = Drawable.createFromPath(FileUtility.getCacheDirectory(getActivity()).getPath() + "/images/drawer_header.png");
        headerImage.setImageDrawable(header);
    }

    /**
     * EventBus calls this on the main thread for each posted DrawerHeaderEvent, so the header can
     * be reloaded after a new image is saved to the same path.
     */
    public void onEventMainThread(DrawerHeaderEvent event) {
        loadHeaderImage();
    }
}
