/*
 * Sets up the notification-history action item in a menu from the current session. It tints the
 * unread badge and the spinner. While the device is refreshing, it shows only the spinner;
 * otherwise it shows the icon and, when there are unread notifications, the count badge. State is
 * read from AppSession on each call, so the method must run again whenever that state changes.
 */
package app.ui;

import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.download.HomeTileColors;
import app.download.Logger;
import session.AppSession;

import org.hope.mobileup.R;

public class NotificationHistoryActionbarUtility {

    public static void initView(Menu menu) {
        // Read once so the log line and the branch below see the same value.
        final boolean isRefreshingDevice = AppSession.isRefreshingDevice();

        Logger.debug("NotificationHistoryActionbarUtility", "In initView: isRefreshingDevice: " + isRefreshingDevice);

        // The menu must contain this item with an action view holding all four child views; none
        // of the lookups is checked for null.
        MenuItem item = menu.findItem(R.id.action_notification_history);
        View actionView = item.getActionView();
        ProgressBar loadingSpinner = (ProgressBar) actionView.findViewById(R.id.actionbar_notification_history_loading);
        View icon = actionView.findViewById(R.id.actionbar_notification_history_icon);
        TextView text = (TextView) actionView.findViewById(R.id.actionbar_notification_history_badge);
        View textContainer = actionView.findViewById(R.id.actionbar_notification_history_badge_container);

        textContainer.setBackgroundColor(HomeTileColors.getBadgeBackgroundColor());
        text.setTextColor(HomeTileColors.getBadgeTextColor());

        // The spinner uses the primary colour when logged in and the secondary colour otherwise.
        int spinnerColor = AppSession.isLoggedIn() ? HomeTileColors.getPrimaryColor() : HomeTileColors.getSecondaryColor();
        loadingSpinner.getIndeterminateDrawable().setColorFilter(spinnerColor, PorterDuff.Mode.SRC_IN);

        if (isRefreshingDevice) {
            loadingSpinner.setVisibility(View.VISIBLE);
            textContainer.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        }
        else {
            loadingSpinner.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);

            // A logged-out session counts as zero unread, so the payload is read only when logged
            // in.
            int unreadCount = AppSession.isLoggedIn() ? AppSession.getCurrentPayload().getDevice().getUnreadNotificationCount() : 0;
            boolean unreadNotifications = unreadCount > 0;
            // The count text is always written, but the badge is shown only for a positive count:
            // 3 shows "3", while 0 hides the badge.
            text.setText(Integer.toString(unreadCount));
            textContainer.setVisibility(unreadNotifications ? View.VISIBLE : View.GONE);
        }
    }

}
