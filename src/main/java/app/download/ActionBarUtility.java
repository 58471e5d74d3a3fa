/*
 * Applies colours from HomeTileColors to one activity's support action bar, status bar, recents
 * entry and custom menu icons; the activity is kept in a static field. init must run first. Until
 * then, setActionbarColors and initCustomMenuItems log a warning and return without changes, as
 * they also do when a needed argument is null or the session payload is not ready.
 * setActionbarColors ends by calling initCustomMenuItems, so one call colours both the bar and its
 * menu items.
 */
package app.download;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import session.AppSession;

import base.BaseActivity;

import org.hope.mobileup.R;

/**
 * This allows the drawables for menu items in the actionbar to be colored according to the appearance
 * of the actionbar.
 */
public class ActionBarUtility
{
    /**
     * Set by init and read by every method except setStatusBarColor; it keeps its value until init
     * is called again.
     */
    private static BaseActivity activity;

    public static void initCustomMenuItems(Menu mainMenu)
    {
        if(activity == null)
        {
            Logger.warn("ActionbarUtility", "initCustomMenuItems called with activity null! Call init first!");
            return;
        }
        if(mainMenu == null)
        {
            Logger.error("ActionbarUtility", "initCustomMenuItems called with mainMenu null! Must pass this in!");
            return;
        }
        // Returning here leaves the menu icons as they were; a later call made once the payload is
        // ready applies the colours.
        if(!AppSession.isPayloadReady())
        {
            Logger.warn("ActionbarUtility", "initCustomMenuItems called with payload not ready!");
            return;
        }

        // Tint share icon.
        Drawable shareIcon = DrawableCompat.wrap(ContextCompat.getDrawable(activity, R.drawable.abc_ic_menu_share_mtrl_alpha));
        // The tint goes on the wrapped drawable returned by DrawableCompat.wrap, and that wrapped
        // drawable is what the share item receives.
        DrawableCompat.setTint(shareIcon, HomeTileColors.getIconColor());
        mainMenu.findItem(R.id.action_share).setIcon(shareIcon);

        // This item uses a custom action view, so its icon is put on an ImageView inside that view
        // rather than through setIcon.
        setMenuItemIcon(mainMenu.findItem(R.id.action_notification_history), FontAwesomeIcons.fa_bell_o, R.id.actionbar_notification_history_icon);
    }

    /**
     * Expects menuItem to have an action view containing an ImageView with id resourceId; the
     * glyph is drawn in the icon colour and also colour-filtered with it.
     */
    private static void setMenuItemIcon(MenuItem menuItem, FontAwesomeIcons fontAwesomeTypeface, int resourceId)
    {
        View menuItemView = MenuItemCompat.getActionView(menuItem);
        ImageView imageView = menuItemView.findViewById(resourceId);
        imageView.setImageDrawable(createIconDrawable(fontAwesomeTypeface));
        imageView.setColorFilter(HomeTileColors.getIconColor());

        // Clicks on the custom action view are passed on to the activity's menu handling.
        menuItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onOptionsItemSelected(menuItem);
            }
        });
    }

    public static void setActionbarColors(Menu mainMenu, DrawerLayout drawerLayout)
    {
        if(activity == null)
        {
            Logger.warn("ActionbarUtility", "setActionbarColors called with activity null! Call init first!");
            return;
        }
        if(mainMenu == null)
        {
            Logger.error("ActionbarUtility", "setActionbarColors called with mainMenu null! Must pass this in!");
            return;
        }
        if(drawerLayout == null)
        {
            Logger.error("ActionbarUtility", "setActionbarColors called with drawerLayout null! Must pass this in!");
            return;
        }
        if(!AppSession.isPayloadReady())
        {
            Logger.warn("ActionbarUtility", "setActionbarColors called with payload not ready!");
            return;
        }

        // The resolved colour int is reused for the bar background, the status bar shade and the
        // recents entry, so all three stay consistent.
        int actionbarColor = HomeTileColors.resolveColor(HomeTileColors.getActionbarColor());
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionbarColor));
        // The status bar gets the action-bar colour passed through scaleColor with factor 0.8f.
        drawerLayout.setStatusBarBackgroundColor(HomeTileColors.scaleColor(actionbarColor, 0.8f));

        // Shows the app name, icon and colour in the recents view.
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.ic_launcher);

        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(activity.getResources().getString(R.string.app_name), icon, actionbarColor);
        activity.setTaskDescription(taskDescription);

        // Repeats the same guards, which pass here because activity, mainMenu and the payload were
        // just checked.
        initCustomMenuItems(mainMenu);
    }

    private static Drawable createIconDrawable(FontAwesomeIcons fontAwesomeTypeface)
    {
        return new IconDrawable(activity, fontAwesomeTypeface)
                .color(HomeTileColors.getIconColor());
    }


    /**
     * Must be called before the other public methods except setStatusBarColor; passing a new
     * activity replaces the old one for all later calls.
     */
    public static void init(BaseActivity activity)
    {
        ActionBarUtility.activity = activity;
    }

    /**
     * Independent of init and the payload check: it applies the default colour scaled by the same
     * 0.8f as setActionbarColors, and drawerLayout must not be null.
     */
    public static void setStatusBarColor(DrawerLayout drawerLayout) {
        drawerLayout.setStatusBarBackgroundColor(HomeTileColors.scaleColor(HomeTileColors.getDefaultColor(), 0.8f));
    }

}
