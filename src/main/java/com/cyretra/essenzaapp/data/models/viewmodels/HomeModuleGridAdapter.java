/*
 * Binds home-screen grid tiles, one per module NavigationItem, reusing recycled tile views. Each
 * tile shows only a tinted spinner until ModuleManager reports its module ready, then shows the
 * icon, the name, and a "new" badge if the module's id is not in the app's visited set. While a
 * session is logged in, tile, text and badge colours come from the module's payload colour
 * strings, with HomeTileColors defaults. The constructor registers on the default EventBus so
 * every ModuleChangeEvent redraws the grid, and updateList swaps the whole item set.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyretra.essenzaapp.EssenzaApplication;

import session.ModuleManager;
import session.AppSession;

import app.download.HomeTileColors;
import app.download.IconLoader;

import events.ModuleChangeEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.hope.mobileup.R;

public class HomeModuleGridAdapter extends ArrayAdapter<NavigationItem> {
    /**
     * The given list becomes the adapter's backing list, and updateList later clears and refills
     * it.
     */
    public HomeModuleGridAdapter(Context context, int resource, List<NavigationItem> list) {
        super(context, resource, list);
        EventBus.getDefault().register(this);
    }

    /**
     * Does nothing if any argument is null. Otherwise it assumes the item has a module, because
     * the module is read without a check.
     */
    private void setColorsFromPayload(NavigationItem navItem, TextView itemName, TextView itemIcon, TextView badgeLabel, RelativeLayout layout) {
        if (navItem == null || itemName == null || itemIcon == null || badgeLabel == null || layout == null) return;

        // Get the Colors from the Payload
        int backgroundColor = HomeTileColors.getDefaultBackgroundColor();
        // Each of the four colours keeps its HomeTileColors default when the payload string is
        // null or empty. Otherwise it is parsed with Color.parseColor, which accepts forms such as
        // "#FF0000" and throws IllegalArgumentException for text it cannot read.
        if (navItem.getPartnerClientModule().getHomeTileBackgroundColor() != null && !navItem.getPartnerClientModule().getHomeTileBackgroundColor().isEmpty()) {
            backgroundColor = Color.parseColor(navItem.getPartnerClientModule().getHomeTileBackgroundColor());
        }

        int backgroundColorReverse = HomeTileColors.getDefaultReverseBackgroundColor();
        if (navItem.getPartnerClientModule().getHomeTileReverseBackgroundColor() != null && !navItem.getPartnerClientModule().getHomeTileReverseBackgroundColor().isEmpty()) {
            backgroundColorReverse = Color.parseColor(navItem.getPartnerClientModule().getHomeTileReverseBackgroundColor());
        }

        int foregroundColor = HomeTileColors.getDefaultForegroundColor();
        if (navItem.getPartnerClientModule().getHomeTileForegroundColor() != null && !navItem.getPartnerClientModule().getHomeTileForegroundColor().isEmpty()) {
            foregroundColor = Color.parseColor(navItem.getPartnerClientModule().getHomeTileForegroundColor());
        }

        int foregroundColorReverse = HomeTileColors.getDefaultReverseForegroundColor();
        if (navItem.getPartnerClientModule().getHomeTileReverseForegroundColor() != null && !navItem.getPartnerClientModule().getHomeTileReverseForegroundColor().isEmpty()) {
            foregroundColorReverse = Color.parseColor(navItem.getPartnerClientModule().getHomeTileReverseForegroundColor());
        }

        // Set the proper text color
        itemName.setTextColor(HomeTileColors.getTextColor(foregroundColor, foregroundColorReverse));
        // Name and icon get the same colour, built from the foreground and reverse-foreground
        // pair.
        itemIcon.setTextColor(HomeTileColors.getTextColor(foregroundColor, foregroundColorReverse));

        // Set the Badge
        badgeLabel.setBackgroundDrawable(HomeTileColors.getBackgroundDrawable(HomeTileColors.getButtonStartColor(), HomeTileColors.getButtonEndColor()));
        // Badge colours come only from HomeTileColors button colours, never from the module
        // payload.
        badgeLabel.setTextColor(HomeTileColors.getTextColor(HomeTileColors.getButtonTextStartColor(), HomeTileColors.getButtonTextEndColor()));

        // Set the Background
        layout.setBackground(HomeTileColors.getLayoutBackground(backgroundColor, backgroundColorReverse));
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;

        // Inflates only when no recycled view is given, so everything bound below must be set
        // again on each call; that is why both branches set the visibility of all four child
        // views.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.home_module_grid_item, null);
        }

        NavigationItem item = getItem(position);
        if (item == null) return view;

        ProgressBar progressIcon = (ProgressBar)view.findViewById(R.id.home_module_grid_item_loading);
        TextView itemIcon = (TextView)view.findViewById(R.id.home_module_grid_item_icon);
        TextView itemName = (TextView)view.findViewById(R.id.home_module_grid_item_name);
        TextView newBadge = (TextView)view.findViewById(R.id.home_module_grid_item_new_badge);

        // The inflated tile's root must be a RelativeLayout, or this cast throws.
        RelativeLayout tile =(RelativeLayout)view;


        // The spinner tint is applied on every bind, whether or not the session is logged in.
        progressIcon.getIndeterminateDrawable().setColorFilter(HomeTileColors.getProgressColor(), PorterDuff.Mode.SRC_IN);

        if (AppSession.isLoggedIn()) {
            this.setColorsFromPayload(item, itemName, itemIcon, newBadge, tile);
        }


        // Every grid item must carry a module; it is read here without a null check.
        boolean isModuleLoaded = ModuleManager.isModuleReady(item.getPartnerClientModule().getModuleID());

        // While loading, only the spinner is visible.
        if (!isModuleLoaded) {
            progressIcon.setVisibility(View.VISIBLE);
            newBadge.setVisibility(View.GONE);
            itemIcon.setVisibility(View.GONE);
            itemName.setVisibility(View.GONE);
        } else {
            progressIcon.setVisibility(View.GONE);
            itemIcon.setVisibility(View.VISIBLE);
            itemName.setVisibility(View.VISIBLE);

            IconLoader.load(getContext(), itemIcon, item.getIcon());

            // If this module has not been previously visited
            if (!this.getApp().getVisitedPcmIds().contains(item.getPartnerClientModule().getID())) {
                newBadge.setVisibility(View.VISIBLE);
            }
            else {
                newBadge.setVisibility(View.GONE);
            }

            itemName.setText(String.format("%s", item.getName()));

            // Make the name text scroll like a marquee if it is too long to display
            itemName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            itemName.setSingleLine(true);
            itemName.setMarqueeRepeatLimit(5);
            // Selection is needed for the marquee to run; the scroll repeats at most five times.
            itemName.setSelected(true);
        }

        return view;
    }

    /**
     * Replaces the backing list's contents and redraws. Unlike the drawer adapter, no separate
     * copy of the list is kept.
     */
    public void updateList(List<NavigationItem> items) {
        this.clear();
        this.addAll(items);
        notifyDataSetChanged();
    }

    public void onEventMainThread(ModuleChangeEvent event) {
        // Delivered on the main thread, so redrawing here picks up new module readiness for the
        // spinner and badge.
        notifyDataSetChanged();
    }

    private EssenzaApplication getApp() {
        // Assumes the application object is an EssenzaApplication.
        return (EssenzaApplication) getContext().getApplicationContext();
    }
}
