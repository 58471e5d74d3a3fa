/*
 * Renders the side drawer's list of NavigationItem rows, choosing a layout by item type: divider
 * and padding rows get fixed layouts and are not clickable, and other rows show an icon and a
 * name. A row backed by a module shows loading text until ModuleManager reports the module ready,
 * and then a "new" badge if the module's id is not in the app's visited set. The constructor
 * registers the adapter on the default EventBus, and each ModuleChangeEvent redraws every row so
 * loading and badge states follow module readiness. The items field mirrors the current list so
 * module positions can be looked up.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyretra.essenzaapp.EssenzaApplication;

import session.ModuleManager;

import app.download.IconLoader;

import events.ModuleChangeEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.hope.mobileup.R;

public class DrawerNavigationAdapter extends ArrayAdapter<NavigationItem> {
    /**
     * The list searched by getPositionOfModuleInList; it starts as the constructor's list and is
     * reassigned by updateList.
     */
    ArrayList<NavigationItem> items;

    public DrawerNavigationAdapter(Context context, int resource, ArrayList<NavigationItem> items) {
        super(context, resource, items);
        this.items = items;
        // Registration is what lets onEventMainThread receive ModuleChangeEvent; the bus holds a
        // reference to this adapter from here on.
        EventBus.getDefault().register(this);
    }

    private View getViewForNavigationDivider() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent and no view reuse, so every call builds a fresh divider
        // view.
        View v = inflater.inflate(R.layout.drawer_list_item_divider, null);
        return v;
    }

    private View getViewForNavigationItem(NavigationItem item) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.drawer_list_item, null);

        TextView nameLabel = (TextView)v.findViewById(R.id.drawer_list_item_text);
        TextView iconLabel = (TextView)v.findViewById(R.id.drawer_list_item_icon);
        TextView newBadge = (TextView)v.findViewById(R.id.drawer_list_item_new_badge);

        if (nameLabel != null && iconLabel != null) {
            // When the item has a module, these two flags are exact opposites; items without one,
            // such as Home or Settings, get false for both, so they show their name and never a
            // badge.
            boolean isModuleLoading = item.getPartnerClientModule() != null && !ModuleManager.isModuleReady(item.getPartnerClientModule().getModuleID());
            boolean canModuleBeLoaded = item.getPartnerClientModule() != null && ModuleManager.isModuleReady(item.getPartnerClientModule().getModuleID());

            // String.format("%s", ...) turns a null name into the text "null" rather than failing.
            nameLabel.setText(isModuleLoading ? getContext().getString(R.string.drawer_item_loading_text) : String.format("%s", item.getName()));
            IconLoader.load(getContext(), iconLabel, item.getIcon());

            // The visited set is checked against the module's getID, not the getModuleID used for
            // readiness.
            if (canModuleBeLoaded && !this.getApp().getVisitedPcmIds().contains(item.getPartnerClientModule().getID())) {
                newBadge.setVisibility(View.VISIBLE);
            } else {
                newBadge.setVisibility(View.GONE);
            }

            // Make the name text scroll like a marquee if it is too long to display
            nameLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            nameLabel.setSingleLine(true);
            nameLabel.setMarqueeRepeatLimit(5);
            // A TextView runs its marquee only while selected, so without this the long name would
            // just be cut off.
            nameLabel.setSelected(true);
        }

        return v;
    }

    private View getViewForNavigationPadding() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.drawer_list_item_padding, null);

        return v;
    }

    /**
     * Returns the index of the first NORMAL item whose module id matches, plus one, or -1 if none
     * matches. NORMAL items built by NavigationItem always carry a module, so the dereference
     * holds for them. Example: with [Home, A, B, ...], module B sits at index 2 and the method
     * returns 3.
     */
    public int getPositionOfModuleInList(int moduleId) {
        for (NavigationItem item: items) {
            if (item.getItemType() == NavigationItemType.NORMAL && item.getPartnerClientModule().getID() == moduleId) {
                // The drawer position is offset by one from the index in the list
                return items.indexOf(item) + 1;
            }
        }

        return -1;
    }

    public int getPositionOfHomeInList() {
        // Fixed value that follows the same plus-one offset, since the drawer list built by
        // NavigationItem always puts Home at index 0.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationItem item = getItem(position);

        // A null item hands back convertView unchanged, which may itself be null.
        if (item == null) return convertView;

        // convertView is never reused here; each call inflates a new view for the row type.
        if (item.getItemType() == NavigationItemType.DIVIDER) {
            return getViewForNavigationDivider();
        } else if (item.getItemType() == NavigationItemType.PADDING) {
            return getViewForNavigationPadding();
        } else {
            return getViewForNavigationItem(item);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of treating every
        // row as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        NavigationItem item = getItem(position);

        // Dividers, padding rows and null positions are not clickable; every other type is.
        if (item != null && item.getItemType() != NavigationItemType.DIVIDER && item.getItemType() != NavigationItemType.PADDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears and refills the adapter's own backing list, then redraws; items is reassigned last so
     * later lookups search the new list.
     */
    public void updateList(ArrayList<NavigationItem> items) {
        this.clear();
        this.addAll(items);
        notifyDataSetChanged();
        this.items = items;
    }

    public void onEventMainThread(ModuleChangeEvent event) {
        // Runs on the main thread, so it can safely redraw rows to pick up new module readiness.
        notifyDataSetChanged();
    }

    private EssenzaApplication getApp() {
        // Assumes the application object is an EssenzaApplication; any other type throws
        // ClassCastException.
        return (EssenzaApplication) getContext().getApplicationContext();
    }
}
