/*
 * Answers which fragment the single stored activity shows in its content frame by comparing that
 * fragment's tag with fixed tag strings, and looks fragments up by tag. setActivity must be called
 * before any other method, since all of them read the stored activity.
 */
package app.download;

import androidx.fragment.app.Fragment;

import crash.CrashReporter;

import base.BaseActivity;
import app.ui.BraintreeCommerceTransactionFragment;
import app.ui.CordovaModuleFragment;
import app.ui.HomeFragment;
import org.hope.mobileup.R;

public class FragmentUtility {
	
	/**
	 * Held statically and replaced on each setActivity call.
	 */
	private static BaseActivity activity;
	
	public static void setActivity(BaseActivity a) {
		activity = a;
	}

	public static Fragment getContentFragment() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static String getCurrentFragmentTag() {
		Fragment fragment = getContentFragment();
		// An empty tag when no fragment is shown makes every tag comparison false.
		return (fragment != null) ? fragment.getTag() : "";
	}

	public static boolean isFragmentShowing(String tag) {
		return getCurrentFragmentTag().equalsIgnoreCase(tag);
	}

	public static boolean isNotificationShowing() {
		return isNotificationHistoryShowing();
	}

	public static boolean isModuleFragmentShowing() {
		// This is a prefix match, so any tag starting with Module_Fragment counts.
		return getCurrentFragmentTag().startsWith("Module_Fragment");
	}

	public static boolean isModuleOrNotificationShowing() {
		return isModuleFragmentShowing() || isNotificationShowing();
	}

	public static boolean isHomeShowing() {
		return isFragmentShowing("Home_Fragment");
	}

	public static boolean isSettingsShowing() {
		return isFragmentShowing("Settings_Fragment");
	}

	public static boolean isSettingsNotificationOrDebugShowing() {
		return isSettingsShowing() || isNotificationShowing() || isCommerceTransactionShowing() || isFragmentShowing("Debug_Fragment");
	}

	public static boolean isNotificationHistoryShowing() {
		return isFragmentShowing("Notification_History_Fragment");
	}

	public static HomeFragment getHomeFragment() {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Home_Fragment");
		return (fragment == null) ? null : (HomeFragment) fragment;
	}

	/**
	 * Failures are logged and reported but not rethrown, so callers carry on.
	 */
	public static void executePendingFragmentTransactions() {
		try {
			activity.getSupportFragmentManager().executePendingTransactions();
		} catch (Exception e) {
			CrashReporter.logException(e);
			Logger.error("FragmentUtility", "Error calling executePendingTransactions!", e);
		}
	}

	/**
	 * True only when a module tag is showing, the fragment holds a module, and that module is of
	 * the home page system type.
	 */
	public static boolean isHomePageShowing() {
		CordovaModuleFragment fragment = getCurrentModuleFragment();

		// Check if the app is currently showing a module
		if (isModuleFragmentShowing() && fragment != null) {
			// Check if the fragment has a module
			if (fragment.getPartnerClientModule() != null) {
				// Check if the module is the home page
				if (fragment.getPartnerClientModule().isHomePageSystemType()) {
					return true;
				}
			}
		}

		return false;
	}

	public static BraintreeCommerceTransactionFragment getCommerceTransactionFragment() {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Commerce_Transaction_Fragment");
		return (fragment == null) ? null : (BraintreeCommerceTransactionFragment) fragment;
	}

	public static boolean isCommerceTransactionShowing() {
		return isFragmentShowing("Commerce_Transaction_Fragment");
	}

	/**
	 * Returns null unless a module or notification history tag is showing; otherwise it casts the
	 * content fragment to CordovaModuleFragment.
	 */
	public static CordovaModuleFragment getCurrentModuleFragment() {
		if (!isModuleOrNotificationShowing()) {
			return null;
		}

		return (CordovaModuleFragment) getContentFragment();
	}

}
