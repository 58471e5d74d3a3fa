/*
 * Hosts the app's navigation drawer, toolbar and one content frame, and swaps that frame's
 * fragment between a system home screen, Cordova-backed module screens, settings, notification
 * history, debug and a payment screen. onCreate initializes session, plugin and fragment helpers,
 * then either loads home or restores titles and listeners. onResume attaches session ready
 * callbacks and the EventBus, and onPause detaches both. Payload, asset and module readiness all
 * funnel into onStateChange, which enables the drawer, refreshes items and opens a module
 * requested by a notification intent. Modules call back through the ModuleHostCallbacks methods to
 * exit, navigate, share or start a payment, and a list of earlier modules drives back navigation
 * between modules.
 */
package com.cyretra.essenzaapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;
import base.CordovaPluginManager;
import build.BuildInfo;
import de.greenrobot.event.EventBus;
import callbacks.CommerceCallback;
import callbacks.NavigationItemCallback;
import callbacks.ReadyCallback;
import sso.DeviceSetup;
import events.ModuleChangeEvent;
import events.PayloadErrorEvent;
import events.SandboxLoginErrorEvent;
import events.SandboxStateEvent;
import host.ModuleHostCallbacks;
import legal.LicenseDialog;
import modulestate.MenuRefreshEvent;
import modulestate.ModuleLoadedEvent;
import session.AppSession;
import session.ModuleManager;
import config.DefaultSettings;
import app.ui.BraintreeCommerceTransactionFragment;
import app.ui.CordovaModuleFragment;
import app.ui.DebugFragment;
import app.ui.HomeFragment;
import app.ui.ModuleRegistry;
import app.ui.NotificationHistoryActionbarUtility;
import app.ui.NotificationRingtonePreferenceFragment;
import app.ui.WalkthroughDialogFragment;
import app.download.ActionBarUtility;
import app.download.AppInitializer;
import app.download.AppVersions;
import app.download.FileUtility;
import app.download.FragmentUtility;
import app.download.InputMethodHelper;
import app.download.Logger;
import app.download.NotificationCanceller;
import app.download.NotificationCenter;
import app.download.PreferenceStore;
import app.download.ToolbarUtils;
import events.WalkthroughCompletedEvent;

import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;
import com.cyretra.essenzaapp.location.GeofenceManager;
import com.cyretra.essenzaapp.notifications.PushNotificationGcmListenerService;
import com.cyretra.essenzaapp.views.NavigationDrawerFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.Config;
import org.hope.mobileup.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Main Activity houses the navigation drawer and general logic for switching
 * between fragment types of modules, "home", and "settings".
 */
public class MainActivity extends BaseActivity implements ModuleHostCallbacks,
		NavigationDrawerFragment.DrawerNavigationListener {

	/**
	 * Used as the log tag and as the prefix of the saved-state keys below.
	 */
	private static final String TAG = "Essenza.MainActivity";
	/**
	 * Bundle key for the current title; with the prefix it reads "Essenza.MainActivity.Title".
	 */
	private static final String TITLE_KEY = TAG + ".Title";
	private static final String PREVIOUS_TITLE_KEY = TAG + ".Previous.Title";

	/**
	 * Set in onCreate right after CordovaPluginManager.init, and used later for restored state,
	 * activity results and permission results, so it must be assigned before those callbacks can
	 * run.
	 */
	private CordovaPluginManager pluginManager;

	private DrawerLayout drawerLayout;
	private NavigationDrawerFragment navigationDrawerFragment;
	private Toolbar toolbar;
	/**
	 * The drawer's child view; every openDrawer/closeDrawer/isDrawerOpen call in this class
	 * targets it.
	 */
	private View drawerContainer;

	/**
	 * Current toolbar title. Each screen switch assigns it together with setTitle so that
	 * onSaveInstanceState can persist it.
	 */
	private CharSequence title;
	/**
	 * Title that was showing before settings, notification history, debug or the payment screen
	 * opened; backFromOtherFragment puts it back and resets it to null.
	 */
	private CharSequence previousTitle;
	/**
	 * Gates the share and notification-history menu items in onPrepareOptionsMenu. It is false
	 * while a commerce transaction runs, and backFromOtherFragment sets it back to true.
	 */
	private boolean mainMenuEnabled = true;

	/**
	 * Captured in onCreateOptionsMenu and null until then, which updateNotificationHistoryMenuItem
	 * checks for.
	 */
	private Menu optionsMenu;
	/**
	 * Last push or location prompt shown. Both prompts share this field, so while either one is
	 * visible the other is not opened.
	 */
	private AlertDialog promptDialog;

	/**
	 * Set in onCreate so that the walkthrough check in onResume runs only on the first resume
	 * after creation.
	 */
	private boolean firstResume = false;
	/**
	 * Shared by the payload error dialog and the sandbox login error dialog, so at most one of
	 * them is open; their buttons clear it.
	 */
	private boolean errorDialogShowing = false;
	/**
	 * Makes registerReadyListeners a no-op until unregisterListeners runs in onPause.
	 */
	private boolean listenersRegistered = false;

	/**
	 * Module id taken from a notification intent. Any value <= 0 means none;
	 * loadModuleFromNotificationIntentIfValid consumes it once.
	 */
	private int pendingNotificationModuleId = -1;
	/**
	 * Module to open once the login module exits; -1 means no redirect is pending.
	 */
	private int loginRedirectModuleId = -1;
	/**
	 * Modules left by navigateToModule, newest at index 0. onBackPressed pops index 0 and
	 * exitModule clears the list.
	 */
	private ArrayList<PartnerClientModule> moduleBackStack = new ArrayList<>();

	/**
	 * Order matters here. The task-root check returns before anything registers with singletons.
	 * Session and helpers are initialized before setContentView and drawer setup. processIntent
	 * runs last, so a notification module id is only recorded; onStateChange opens it once
	 * everything is ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result is ignored; with a resolvable error the dialog shows except when
		// DefaultSettings.isEmulator is set, and an unsupported device finishes the activity.
		checkGooglePlayServices();

		// A launcher MAIN intent reaching an instance that is not the task root finishes this
		// duplicate and brings the existing task forward; any other intent, such as one from a
		// notification, proceeds.
		if (!isTaskRoot()) { // only set one instance of this
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				Logger.info(TAG, "Main Activity is not the root. Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}
		// Registers this activity with the NotificationCenter singleton; setCurrentPcmidTag later
		// updates its current tag as screens change.
		final NotificationCenter notificationCenter = NotificationCenter.getInstance();
		notificationCenter.register(this);
		GeofenceManager.setContext(this);

		DeviceSetup.setup(this);
		CordovaPluginManager.init(this);
		pluginManager = CordovaPluginManager.getInstance();

		firstResume = true;

		// The session update starts here, but its ready callbacks are only attached in onResume. A
		// payload that is already ready by then is caught by the isPayloadReady check in onResume.
		AppInitializer.initialize(this);
		AppSession.initialize();
		getSession().startUpdate();

		ActionBarUtility.init(this);
		FragmentUtility.setActivity(this);
		// With readAgain false, the XML defaults are written only for keys that have never been
		// set.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		setContentView(R.layout.activity_main);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		drawerContainer = findViewById(R.id.navigation_drawer_container);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// The drawer fragment is declared in the layout, so this lookup must come after
		// setContentView.
		navigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.navigation_drawer);

		setupToolbar();
		setupDrawerFragment();
		Config.init(this);

		// A fresh start resets the payload and loads home. On recreation, restoreState relies on
		// the fragment manager having already rebuilt the content fragment.
		if (savedInstanceState == null) resetAndLoadHome();
		else restoreState(savedInstanceState);

		processIntent(getIntent());
	}

	/**
	 * Returns true only when Play services report SUCCESS. Resolvable errors show the Play
	 * services dialog unless DefaultSettings.isEmulator is set, unresolvable errors finish the
	 * activity, and every failure returns false.
	 */
	private boolean checkGooglePlayServices() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
		if (errorCode != ConnectionResult.SUCCESS) {
			if (googleApiAvailability.isUserResolvableError(errorCode)) {
				if (!DefaultSettings.isEmulator) {
					googleApiAvailability.getErrorDialog(this, errorCode, 9000).show();
				} else {
					Logger.error(TAG, "Google play services are not there but they are not required (emulator) so exiting before showing the google error dialog!");
					return false;
				}
			} else {
				Logger.error(TAG, "This device is not supported.");
				finish();
			}

			return false;
		}

		return true;
	}

	/**
	 * Called on each resume. Together with unregisterListeners, this attaches the session
	 * callbacks once per resumed period.
	 */
	private void registerReadyListeners() {
		if (listenersRegistered) return;

		listenersRegistered = true;
		// Both listeners route their success to onStateChange; only a module error opens the retry
		// dialog.
		getSession().setCallbacks(new ModuleReadyListener(), new AssetsReadyListener());
	}

	private void setupToolbar() {
		setSupportActionBar(toolbar);
		ActionBarUtility.setStatusBarColor(drawerLayout);
	}

	private void setupDrawerFragment() {
		navigationDrawerFragment.setup(drawerContainer, drawerLayout, toolbar);
	}

	/**
	 * Used only when there is no saved state: clears AppSession's payload, then shows home.
	 */
	private void resetAndLoadHome() {
		AppSession.resetPayload();
		loadHome();
	}

	/**
	 * Plugin state is restored before anything else. Pending transactions are executed so that
	 * restored fragments can be looked up, and new listener objects bound to this activity
	 * instance are attached to them.
	 */
	private void restoreState(Bundle savedState) {
		pluginManager.restoreInstanceState(savedState);
		title = savedState.getCharSequence(TITLE_KEY);
		previousTitle = savedState.getCharSequence(PREVIOUS_TITLE_KEY);
		setTitle(title);

		FragmentUtility.executePendingFragmentTransactions();
		final HomeFragment homeFragment = FragmentUtility.getHomeFragment();
		if (homeFragment != null)
			homeFragment.setItemClickListener(new NavigationItemClickListener());

		final BraintreeCommerceTransactionFragment transactionFragment = FragmentUtility.getCommerceTransactionFragment();
		if (transactionFragment != null)
			transactionFragment.setListener(new CommerceTransactionListener());
	}

	/**
	 * Only the two titles are persisted. The module back stack and the pending notification and
	 * login ids start from their initial values in a recreated activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putCharSequence(TITLE_KEY, title);
		outState.putCharSequence(PREVIOUS_TITLE_KEY, previousTitle);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns false without reading preferences while WalkthroughCompletedEvent.completed is
	 * unset. Otherwise it returns true once, when no version code is stored, and stores the
	 * current one. Example: stored -1, current code 12, so it saves 12 and returns true; every
	 * later call finds 12 and returns false.
	 */
	private boolean needsWalkthrough() {
		if (!WalkthroughCompletedEvent.completed) return false;

		final int versionCode = getPreferencesStore().getInt("Saved_Walkthrough_Version_Code", -1);
		if (versionCode == -1) { // No version code has ever been saved, so we executed for the first time
			final int currentVersionCode = AppVersions.getVersionCode(this);
			Logger.info(TAG, String.format("In needsWalkthrough, code not found, saving in preferences and showing walkthroughs! Current version code: %d", currentVersionCode));
			// commit writes synchronously, so a second call in the same session already sees the
			// stored code.
			getPreferencesStore().edit().putInt("Saved_Walkthrough_Version_Code", currentVersionCode).commit();

			return true;
		} else {
			Logger.info(TAG, String.format("In needsWalkthrough, found a previous code, not showing walkthroughs. Code found: %s", versionCode));

			return false;
		}
	}

	/**
	 * Runs from onResume and on each ModuleChangeEvent. onModuleStateUpdated already calls
	 * onStateChange once. The drawer is then disabled, and the final onStateChange call re-enables
	 * it only once assets and all modules are ready.
	 */
	private void onPayloadReady() {
		Logger.debug(TAG, "In onPayloadReady...");

		onModuleStateUpdated();
		updateActionBarAndDrawer();

		getSupportActionBar().show();
		navigationDrawerFragment.setDrawerEnabled(false);

		askToAllowPushNotifications();

		onStateChange();
	}

	/**
	 * Starts a chain: push prompt, then location prompt. The location prompt comes only after the
	 * push answer, or straight away when the push prompt was already answered. Each answer is
	 * stored, and later calls skip the dialog and go directly to the permission step.
	 */
	private void askToAllowPushNotifications() {
		if (!AppSession.isPayloadReady()) return;

		if (PreferenceStore.getBoolean(getString(R.string.pref_hasAlreadyPromptedFor_pushNotifications), false)) {
			Logger.info(TAG, "in askToAllowPushNotifications, already prompted, calling ensurePushNotificationAndSetupGcmListenerService and returning.");

			ensurePushNotificationAndSetupGcmListenerService();
			askToSendLocationToApi();
			return;
		}

		// Payload-ready calls come once per module change; a prompt already showing is not shown again.
		if (promptDialog != null && promptDialog.isShowing()) return;

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.pushNotifications_prompt_title);
		dialog.setMessage(R.string.pushNotifications_prompt_text);
		dialog.setPositiveButton(R.string.pushNotifications_allow_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Both the choice and the already-prompted flag are stored before the OS
				// notification permission is requested.
				PreferenceStore.putBoolean(getString(R.string.pref_allowPushNotifications), true);
				PreferenceStore.putBoolean(getString(R.string.pref_hasAlreadyPromptedFor_pushNotifications), true);
				arg0.dismiss();
				ensurePushNotificationAndSetupGcmListenerService();
				askToSendLocationToApi();
			}
		});
		dialog.setNegativeButton(R.string.pushNotifications_block_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Blocking still records the prompt as answered and moves on to the location
				// prompt.
				PreferenceStore.putBoolean(getString(R.string.pref_allowPushNotifications), false);
				PreferenceStore.putBoolean(getString(R.string.pref_hasAlreadyPromptedFor_pushNotifications), true);
				arg0.dismiss();
				askToSendLocationToApi();
			}
		});
		// Not cancelable, so one of the two buttons must be pressed and the preference flags are
		// always written.
		dialog.setCancelable(false);

		// Kept in promptDialog so the isShowing guard can block an overlapping prompt. The message
		// view exists only after show(), which is why it is looked up here.
		final AlertDialog alert = promptDialog = dialog.show();
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Does nothing unless the payload's app settings allow offline GPS; with that setting off
	 * there is no prompt and no geofencing.
	 */
	private void askToSendLocationToApi() {
		if (!AppSession.isPayloadReady()) return;

		if (!AppSession.getCurrentPayload().getAppSettings().isAllowOfflineGPS()) {
			Logger.info(TAG, "in askToSendLocationToApi, payload appSettings allowOfflineGPS==false, returning.");
			return;
		}

		if (PreferenceStore.getBoolean(getString(R.string.pref_hasAlreadyPromptedFor_sendLocationToApi), false)) {
			Logger.info(TAG, "in askToSendLocationToApi, already prompted, calling ensureLocationPermissionAndSetupLocationProvider and returning.");

			ensureLocationPermissionAndSetupLocationProvider();
			return;
		}

		// Payload-ready calls come once per module change; a prompt already showing is not shown again.
		if (promptDialog != null && promptDialog.isShowing()) return;

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.sendLocationToApi_prompt_title);
		dialog.setMessage(R.string.sendLocationToApi_prompt_text);
		dialog.setPositiveButton(R.string.sendLocationToApi_allow_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Allowing leads to the location permission request or, when permission is already
				// granted, to geofencing.
				PreferenceStore.putBoolean(getString(R.string.pref_sendLocationToApi), true);
				PreferenceStore.putBoolean(getString(R.string.pref_hasAlreadyPromptedFor_sendLocationToApi), true);
				arg0.dismiss();
				ensureLocationPermissionAndSetupLocationProvider();
			}
		});
		dialog.setNegativeButton(R.string.sendLocationToApi_block_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Blocking only stores the answer;
				// ensureLocationPermissionAndSetupLocationProvider then returns early on later
				// calls because the preference is false.
				PreferenceStore.putBoolean(getString(R.string.pref_sendLocationToApi), false);
				PreferenceStore.putBoolean(getString(R.string.pref_hasAlreadyPromptedFor_sendLocationToApi), true);
				arg0.dismiss();
			}
		});
		dialog.setCancelable(false);

		final AlertDialog alert = promptDialog = dialog.show();
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	private void onStateChange() {
		// make sure payload, assets and modules are ready
		if (!AppSession.isPayloadReady()) {
			Logger.debug(TAG, "onStateChange: payload not ready");
			return;
		}

		if (!getSession().areAllAssetsReady()) {
			Logger.debug(TAG, "onStateChange: assets not ready");
			return;
		}

		// The drawer and the home list refresh once payload and assets are ready, even while some
		// modules are still not runnable; the steps below need all modules runnable.
		refreshNavigationDrawer();

		if (!ModuleManager.allRunnable()) {
			Logger.debug(TAG, "onStateChange: modules not all runnable");
			return;
		}

		Logger.debug(TAG, "in onStateChange: everything is ready, enabling the drawer stuff");

		// Re-marks home in the drawer, since onPayloadReady may have disabled it.
		if (FragmentUtility.isHomeShowing() || FragmentUtility.isHomePageShowing())
			navigationDrawerFragment.setHomeSelected();

		navigationDrawerFragment.setDrawerEnabled(true);

		// Settings, notification history and debug match no drawer entry, so any selection is
		// cleared.
		if (FragmentUtility.isSettingsNotificationOrDebugShowing()) {
			navigationDrawerFragment.clearSelection();
		}

		invalidateOptionsMenu();

		// When the payload defines a home-page module and the system home is showing, loadHome
		// replaces the system home with that module if it is ready.
		if (currentPartnerClient().hasHomePagePartnerClientModule(getSession().getCurrentUser()) && FragmentUtility.isHomeShowing()) {
			Logger.debug(TAG, "onStateChange: loading system home module");
			loadHome();
		}

		// Forwards readiness to the module fragment on screen.
		if (FragmentUtility.isModuleOrNotificationShowing()) {
			FragmentUtility.getCurrentModuleFragment().onPayloadAndFilesReady();
		}

		// A notification-requested module is opened only here, after every readiness check has
		// passed.
		loadModuleFromNotificationIntentIfValid();
	}

	/**
	 * Listeners are attached before the payload check so that readiness reported afterwards
	 * reaches onStateChange. The walkthrough check is limited to the first resume after onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		checkGooglePlayServices();
		registerReadyListeners();
		if (AppSession.isPayloadReady()) onPayloadReady();

		EventBus.getDefault().register(this);
		refreshOnResume();

		if (firstResume) {
			if (needsWalkthrough()) showHelp();
			firstResume = false;
		}
	}

	/**
	 * After this, EventBus events and session callbacks no longer reach the activity; onResume
	 * catches up by re-checking payload readiness.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterListeners();
	}

	private void unregisterListeners() {
		getSession().clearCallbacks();
		EventBus.getDefault().unregister(this);
		listenersRegistered = false;
	}

	/**
	 * Menu item visibility depends on this flag, so the menu is rebuilt right away.
	 */
	private void setMainMenuEnabled(boolean newState) {
		mainMenuEnabled = newState;
		invalidateOptionsMenu();
	}

	/**
	 * Lists the files in the "tutorial" folder of the cache directory. A missing folder gives null
	 * and nothing is shown. Names sort lexicographically, so "10" comes before "2".
	 */
	private void showHelp() {
		final String[] pages = new File(FileUtility.getCacheDirectory(this), "tutorial").list();
		if (pages == null || pages.length == 0) return;

		Arrays.sort(pages);
		WalkthroughDialogFragment.newInstance(new ArrayList<>(Arrays.asList(pages))).show(getSupportFragmentManager(), "Walkthrough_Fragment");
	}

	/**
	 * Not forced by a payload change, so a home-page module that is already showing is kept as is.
	 */
	private void loadHome() {
		loadHomePage(false);
	}

	/**
	 * Checks, in order: a null module, a module that is not yet ready (shows a toast), then role
	 * access. If all pass, it updates the title, the visited list and the drawer, then swaps in a
	 * CordovaModuleFragment.
	 */
	private void loadModuleFragment(PartnerClientModule partnerClientModule, boolean reload) {
		if (partnerClientModule == null) {
			Logger.warn(TAG, "In loadModuleFragment, partnerClientModule passed is null!");
			return;
		}

		if (!ModuleManager.isModuleReady(partnerClientModule.getModuleID())) {
			Toast.makeText(this, getString(R.string.toast_still_loading_module), Toast.LENGTH_LONG).show();
			return;
		}

		// When grant and deny checks fail but the user still holds the view role, the module is
		// reachable after login, so the user is sent there and the destination is remembered;
		// without the view role the module is not opened.
		if (!getSession().getCurrentUser().isInRoles(partnerClientModule.getRoleObject().getGrant(), partnerClientModule.getRoleObject().getDeny(), null)) {
			// don't have access anymore, but if it is just a restriction on "View" attempt to redirect to the login to authenticate.
			if (getSession().getCurrentUser().isInRoles(partnerClientModule.getRoleObject().getView(), null, null)) {
				redirectToLogin(partnerClientModule);
				return;
			}
			Logger.warn(TAG, "In loadModuleFragment, the user has no access to the module: " + partnerClientModule.getID());
			return;
		}

		// NotificationCenter's current tag becomes the module's pcmid as text.
		setCurrentPcmidTag(partnerClientModule.getID());

		// A home-page system module keeps the home title and is neither recorded as visited nor
		// selected in the drawer.
		if (!partnerClientModule.isHomePageSystemType()) {
			setTitle(title = partnerClientModule.getName());
			getSession().addVisitedPcmId(partnerClientModule.getID());
			refreshNavigationDrawer();
			navigationDrawerFragment.selectModule(partnerClientModule.getID());
		}

		// Example: pcmid 42 gives the tag "Module_Fragment42". Passing false keeps the transaction
		// off the fragment back stack, so back navigation between modules relies on
		// moduleBackStack.
		final String tag = "Module_Fragment" + Integer.toString(partnerClientModule.getID());
		replaceFragment(CordovaModuleFragment.newInstance(partnerClientModule.getID(), reload), tag, false);
	}

	/**
	 * Looks up the login module by system type. If the user may open it, the destination id is
	 * stored so that loadLoginRedirectModuleIfValid can open it when the login module exits. A
	 * payload with no login module shows a configuration error dialog instead.
	 */
	private void redirectToLogin(PartnerClientModule destinationModule) {
		PartnerClientModule loginModule = currentPartnerClient().getPartnerClientModuleBySystemType("login", getSession().getCurrentUser());
		if (loginModule != null) {
			if (getSession().getCurrentUser().isInRoles(loginModule.getRoleObject().getGrant(), loginModule.getRoleObject().getDeny(), null)) {
				loginRedirectModuleId = destinationModule.getID();
				showAlertDialog("Login Required", "To access this feature, you must first login.");
				loadModule(loginModule);
			} else {
				Logger.warn(TAG, "In redirectToLogin and login module is not null, BUT they don't have access to it for some reason. Most likely bad config.");
			}
		} else {
			showAlertDialog("Error", "There is a configuration error preventing you from accessing this feature.");
		}
	}

	/**
	 * Resumes the session and rebuilds the menu on every onResume.
	 */
	private void refreshOnResume() {
		AppSession.onResumeSession();
		invalidateOptionsMenu();
	}

	/**
	 * Handles only the action "NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", compared ignoring
	 * case. The extra with the same name holds the pcmid. getInt returns 0 when the extra is
	 * absent, which the later check treats as no module. The notification itself is cancelled
	 * here.
	 */
	private void processIntent(Intent intent) {
		if (intent == null) {
			Logger.debug(TAG, "processIntent: intent null, exiting processIntent");
			return;
		}

		Logger.debug(TAG, "processIntent: action: " + intent.getAction());

		if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY")) {

			if (intent.getExtras() == null) {
				Logger.debug(TAG, "processIntent: extras are null, exiting processIntent");
				return;
			}

			pendingNotificationModuleId = intent.getExtras().getInt("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY");
			Logger.info(TAG, "processIntent: intent is from notification, pcmid to open: " + pendingNotificationModuleId);

			int notificationId = intent.getExtras().getInt("NOTIFICATION_INTENT_NOTIFICATION_ID_KEY");
			Logger.info(TAG, "processIntent: notificationId: " + notificationId);

			NotificationCanceller.cancelNotification(notificationId, this);
		} else {
			Logger.debug(TAG, "processIntent: intent action is not one we care about, exiting processIntent.");
			return;
		}
	}

	/**
	 * The id is cleared before any other check, so each notification gets one attempt. Example:
	 * pendingNotificationModuleId 15 becomes -1 even when the payload is not ready, and the
	 * request is then dropped.
	 */
	private void loadModuleFromNotificationIntentIfValid() {
		if (pendingNotificationModuleId <= 0)
			return;

		final int pcmid = pendingNotificationModuleId;
		pendingNotificationModuleId = -1;

		Logger.debug(TAG, "In loadModuleFromNotificationIntentIfValid, pcmid: " + pcmid);

		if (!AppSession.isPayloadReady()) {
			Logger.warn(TAG, "In loadModuleFromNotificationIntentIfValid, payload is not ready, can't load the module yet. Exiting.");
			return;
		}

		PartnerClientModule module = AppSession.getCurrentPayload().getPartnerClient().getPartnerClientModuleById(pcmid);
		if (module == null) {
			Logger.warn(TAG, "In loadModuleFromNotificationIntentIfValid, module not found for pcmid. Exiting.");
			return;
		}

		// Only do work if we are not already on the pcmid of this notification.
		CordovaModuleFragment moduleFragment = FragmentUtility.getCurrentModuleFragment();
		if (FragmentUtility.isModuleOrNotificationShowing() && moduleFragment != null &&
				moduleFragment.getPartnerClientModule() != null &&
				moduleFragment.getPartnerClientModule().getID() == pcmid) {

			Logger.info(TAG, "In loadModuleFromNotificationIntentIfValid, already on pcmid from notification, so we won't do anything.");
			return;
		}

		// If we are on the settings, notification history or debug page then go back from it first.
		if (FragmentUtility.isSettingsNotificationOrDebugShowing()) {
			Logger.info(TAG, "In loadModuleFromNotificationIntentIfValid, on another fragment, calling backFromOtherFragment().");
			backFromOtherFragment();
		}

		Logger.info(TAG, "In loadModuleFromNotificationIntentIfValid, everything is ready, about to load pcmid: " + pcmid);
		// Loads with reload true, so the module fragment is created afresh.
		loadModule(module);
	}

	private void ensureLocationPermissionAndSetupLocationProvider() {
		// If the user specified they don't want to allow location gathering then don't do anything!
		if (!PreferenceStore.getBoolean(getString(R.string.pref_sendLocationToApi), false))
			return;

		// If we don't have permission then prompt for it.  Only trigger the "Prompt for permission" dialog if it needs to be shown (i.e., would have an effect).
		if (GeofenceManager.lacksLocationPermission(this)) {
			// When Android says a rationale should be shown, no request is made and geofencing
			// does not start. The 7329 request code is matched in onRequestPermissionsResult,
			// which calls this method again on grant and then starts geofencing.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION))
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 7329);
		} else
			GeofenceManager.startGeofencing();
	}

	/**
	 * Request code 8000 is not matched by onRequestPermissionsResult's own branch, so its result
	 * is passed on to the plugin manager like any other code.
	 */
	private void ensurePushNotificationAndSetupGcmListenerService() {

		//If the user specified they don't want to allow push notifications then don't do anything!
		if (!PreferenceStore.getBoolean(getString(R.string.pref_allowPushNotifications), false))
			return;

		//If we don't have permission then prompt for it.  Only trigger the "Prompt for permission" dialog if it needs to be shown (i.e., would have an effect).
		if (PushNotificationGcmListenerService.isSupported(this)
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !ActivityCompat
				.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS))
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 8000);
	}

	/**
	 * Always sets the home title; the drawer's home entry is selected only once a payload is
	 * ready.
	 */
	private void selectHome() {
		setTitle(title = getResources().getString(R.string.title_home));

		if (AppSession.isPayloadReady())
			navigationDrawerFragment.setHomeSelected();
	}

	/**
	 * forcedByPayload is true when called from exitModule. The system home is shown when there is
	 * no payload, when a forced call finds a payload refresh needed, or when the home-page module
	 * is missing or not ready. If the home-page module is already showing and the call is not
	 * forced, only the drawer closes; otherwise the module is loaded without reload.
	 */
	private void loadHomePage(boolean forcedByPayload) {
		selectHome();
		if (!AppSession.isPayloadReady() || (forcedByPayload && AppSession.isPayloadRefreshNeeded())) {

			loadSystemHome();
			return;
		}

		if (!currentPartnerClient().hasHomePagePartnerClientModule(getSession().getCurrentUser())) {

			loadSystemHome();
			return;
		}

		if (currentPartnerClient().getHomePagePartnerClientModule(getSession().getCurrentUser()) != null &&
				ModuleManager.isModuleReady(currentPartnerClient().getHomePagePartnerClientModule(getSession().getCurrentUser()).getModuleID())) {
			if (FragmentUtility.isHomePageShowing() && !forcedByPayload) {
				drawerLayout.closeDrawer(drawerContainer);

				return;
			}

			loadModuleFragment(currentPartnerClient().getHomePagePartnerClientModule(getSession().getCurrentUser()), false);

		} else

			loadSystemHome(); // Can't find a loaded home page module, show the system home
	}

	/**
	 * If the system home is already showing, only the drawer closes. Otherwise a new HomeFragment
	 * replaces the content with a back-stack entry, and the NotificationCenter tag is set to "-2".
	 */
	private void loadSystemHome() {
		if (FragmentUtility.isHomeShowing()) {
			drawerLayout.closeDrawer(drawerContainer);

			return;
		}

		final HomeFragment fragment = HomeFragment.newInstance(new NavigationItemClickListener());
		replaceFragment(fragment, "Home_Fragment", true);
		setCurrentPcmidTag(-2);
	}

	/**
	 * Returns true only when it opened the redirect target. Example: the user taps module 30,
	 * which requires login, so loginRedirectModuleId becomes 30. When login module 5 later exits
	 * via exitModule(5, ...), module 5 has the system type "login", module 30 is found and
	 * accessible, and it is loaded. If some other module exits first, the id is still cleared and
	 * false is returned.
	 */
	private boolean loadLoginRedirectModuleIfValid(int pcmid) {
		if (loginRedirectModuleId <= 0) {
			return false;
		}

		final int loginRedirectPartnerClientModuleIdToOpen = loginRedirectModuleId;
		loginRedirectModuleId = -1; // Clear what we are going to open, then attempt to open it, so we don't get into a loop.

		// ExitedPartnerClientModuleId tells us if the login module exited, if so, we might have authenticated and been redirected to the module we need to show.
		PartnerClientModule moduleExited = currentPartnerClient().getPartnerClientModuleById(pcmid);
		if (moduleExited == null) {
			Logger.warn(TAG, "in loadLoginRedirectModuleIfValid with a pcmid, but moduleExited is null!");
			return false;
		}

		if (!"login".equalsIgnoreCase(moduleExited.getSystemType())) {
			Logger.debug(TAG, "in loadLoginRedirectModuleIfValid with a pcmid, but login module isn't the one that exited");
			return false;
		}

		Logger.debug(TAG, String.format("In loadLoginRedirectModuleIfValid, loginRedirectPartnerClientModuleIdToOpen: %d, exitedPartnerClientModuleId: %d",
				loginRedirectPartnerClientModuleIdToOpen, pcmid));

		// Load the module they are supposed to be redirected to, presumably our access issues have been sorted out now.
		PartnerClientModule pcmToOpen = currentPartnerClient().getPartnerClientModuleById(loginRedirectPartnerClientModuleIdToOpen);
		if (pcmToOpen == null) {
			Logger.warn(TAG, "in loadLoginRedirectModuleIfValid with a pcmid, but that module can't be found!");
			return false;
		}

		// Check for access, just in case.
		if (!getSession().getCurrentUser().isInRoles(pcmToOpen.getRoleObject().getGrant(), pcmToOpen.getRoleObject().getDeny(), null)) {
			Logger.warn(TAG, "in loadLoginRedirectModuleIfValid with a pcmid, but they still don't have access to the module to redirect to!! (misconfig)");
			return false;
		}

		loadModule(pcmToOpen);

		return true;
	}

	/**
	 * Reloads the module by default; only the home-page path in loadHomePage passes false.
	 */
	private void loadModule(PartnerClientModule partnerClientModule) {
		loadModuleFragment(partnerClientModule, true);
	}

	@Override
	public void openModule(PartnerClientModule partnerClientModule) {
		loadModule(partnerClientModule);
	}

	/**
	 * The outgoing module fragment receives onPause first. Pending transactions are executed at
	 * once so that FragmentUtility queries made right after the call see the new fragment. A true
	 * third argument adds a back-stack entry, which backFromOtherFragment later pops.
	 */
	private void replaceFragment(Fragment fragment, String tag, boolean clearBackStack) {
		pauseCurrentModule();
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment, tag);

		if (clearBackStack)
			fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();
		FragmentUtility.executePendingFragmentTransactions();
		invalidateOptionsMenu();
		updateActionBarAndDrawer();
	}

	/**
	 * Calls onPause directly on the current module fragment; it does nothing when no module or
	 * notification screen is showing.
	 */
	private void pauseCurrentModule() {
		if (!FragmentUtility.isModuleOrNotificationShowing())
			return;

		final CordovaModuleFragment moduleFragment = FragmentUtility.getCurrentModuleFragment();
		if (moduleFragment == null)
			return;

		moduleFragment.onPause();
	}

	/**
	 * Saves the current title for the return trip. The history module opens as a
	 * CordovaModuleFragment with a back-stack entry, so backFromOtherFragment can pop back to the
	 * previous screen.
	 */
	private void showNotificationHistory() {
		navigationDrawerFragment.clearSelection();
		previousTitle = title;
		setTitle(title = getString(R.string.title_notification_history));

		replaceFragment(CordovaModuleFragment.newInstance(currentPartnerClient().getNotificationHistoryPartnerClientModule().getID(), false),
				"Notification_History_Fragment", true);
	}

	private void showSettings() {
		navigationDrawerFragment.clearSelection();
		previousTitle = title;
		setTitle(title = getString(R.string.titleSettings));

		replaceFragment(new NotificationRingtonePreferenceFragment(), "Settings_Fragment", true);
	}

	/**
	 * Does nothing until the debug view has been enabled by a long press on the About text.
	 */
	private void showDebugFragment() {
		if (!NavigationItem.isEnableDebugView())
			return;

		navigationDrawerFragment.clearSelection();
		previousTitle = title;
		title = "Debug";

		setTitle("Debug");
		replaceFragment(new DebugFragment(), "Debug_Fragment", true);
	}

	/**
	 * The message holds the build number, the version name with "r" appended, the device's unique
	 * id when a payload exists, a sandbox marker, and one role per line.
	 */
	private void showAboutDialog() {
		String message = getString(R.string.about_dialog_message,
				Integer.toString(BuildInfo.getInstance().getBuildNumber()),
				AppVersions.getVersionName(this) + "r");

		if (AppSession.isPayloadReady())
			message += "\n" + AppSession.getCurrentPayload().getDevice().getEssenzaUniqueId().toString();

		if (AppSession.isSandboxMode())
			message += "\nSandbox Mode";

		message += "\n" + getSession().getCurrentUser().getRolesString().replace(", ", "\n");

		AlertDialog dialog = showAlertDialog(getString(R.string.about_dialog_title), message);

		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		textView.setTextSize(14.0F);
		textView.setGravity(Gravity.LEFT);

		// A long press toggles the debug view flag and refreshes the drawer so the debug entry
		// appears or disappears. Returning false leaves the long click unconsumed.
		textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				NavigationItem.setEnableDebugView(!NavigationItem.isEnableDebugView());

				Logger.info(TAG, String.format("Long press on the about text - debug view enabled: %s", NavigationItem.isEnableDebugView()));
				Toast.makeText(MainActivity.this,
						NavigationItem.isEnableDebugView() ? "Enabled" : "Disabled",
						Toast.LENGTH_SHORT).show();
				refreshNavigationDrawer();
				return false;
			}
		});
	}

	/**
	 * The drawer stays disabled and home shows its loading state until the session's logout
	 * Runnable restores both.
	 */
	private void logout() {
		// System home shows the loading state, so a home-page module is not loaded here.
		if (!FragmentUtility.isHomeShowing())
			selectHome();
		loadSystemHome();

		// loadSystemHome executed its transaction immediately, so the home fragment can be fetched
		// here.
		FragmentUtility.getHomeFragment().updateLoadingState(true, getSession().getCurrentUser());
		navigationDrawerFragment.setDrawerEnabled(false);
		invalidateOptionsMenu();

		getSession().logout(new Runnable() {
			@Override
			public void run() {
				FragmentUtility.getHomeFragment().updateLoadingState(false, getSession().getCurrentUser());
				navigationDrawerFragment.setDrawerEnabled(true);
				invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Leaves sandbox mode, drops the current user, then shows home in its loading state.
	 */
	private void sandboxLogout() {
		AppSession.logoutSandbox();
		getSession().resetUser();
		reloadAfterPayloadUpdate();
	}

	/**
	 * Invalidates the cached payload, then puts the UI into its loading state.
	 */
	private void refreshPayload() {
		AppSession.invalidatePayload();
		reloadAfterPayloadUpdate();
	}

	/**
	 * Shows the system home with a loading indicator, disables the drawer, and empties
	 * ModuleRegistry so that no module view model outlives the old payload.
	 */
	private void reloadAfterPayloadUpdate() {
		if (!FragmentUtility.isHomeShowing()) {
			selectHome();
		}
		loadSystemHome();

		FragmentUtility.getHomeFragment().updateLoadingState(true, getSession().getCurrentUser());
		navigationDrawerFragment.setDrawerEnabled(false);
		invalidateOptionsMenu();
		ModuleRegistry.clear();
	}

	private void updateActionBarAndDrawer() {
		ActionBarUtility.setActionbarColors(optionsMenu, drawerLayout);
		ToolbarUtils.style(toolbar);
	}

	/**
	 * Reloads the home module list only when the system home is on screen; the drawer items always
	 * refresh.
	 */
	private void refreshNavigationDrawer() {
		if (FragmentUtility.isHomeShowing()) {
			HomeFragment homeFragment = FragmentUtility.getHomeFragment();

			homeFragment.loadModules();
		}

		navigationDrawerFragment.refreshItems();
	}

	/**
	 * Returns null when there is no payload.
	 */
	private PartnerClient currentPartnerClient() {
		MobileAppPayload appPayload = AppSession.getCurrentPayload();

		if (appPayload == null)
			return null;

		return appPayload.getPartnerClient();
	}

	/**
	 * Activity-private SharedPreferences, kept separate from PreferenceStore; only the walkthrough
	 * version code is stored here.
	 */
	private SharedPreferences getPreferencesStore() {
		return getPreferences(Context.MODE_PRIVATE);
	}

	/**
	 * Sets up the notification-history action view only once a menu exists and the payload defines
	 * a history module.
	 */
	private void updateNotificationHistoryMenuItem() {
		if (optionsMenu == null)
			return;

		if (AppSession.isPayloadReady() && currentPartnerClient() != null && currentPartnerClient().hasNotificationHistoryPartnerClientModule())
			NotificationHistoryActionbarUtility.initView(optionsMenu);
	}

	/**
	 * Not cancelable. Retry clears the flag and refreshes the payload; exit finishes the activity.
	 */
	private void showErrorDialog() {
		if (errorDialogShowing) return;

		errorDialogShowing = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.error_dialog_message));
		builder.setTitle(getString(R.string.error_dialog_title));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.error_dialog_retry_button_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				errorDialogShowing = false;
				dialog.dismiss();
				refreshPayload();
			}
		});
		builder.setNegativeButton(getString(R.string.error_dialog_exit_button_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				errorDialogShowing = false;
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Its single button returns to home, reloads the home list and re-enables the drawer and menu.
	 */
	private void showSandboxLoginErrorDialog() {
		if (errorDialogShowing) return;

		errorDialogShowing = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.sandbox_app_login_error_dialog_message));
		builder.setTitle(getString(R.string.error_dialog_title));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.sandbox_app_login_error_dialog_button_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				errorDialogShowing = false;

				dialog.dismiss();
				loadHome();
				FragmentUtility.getHomeFragment().loadModules();
				navigationDrawerFragment.setDrawerEnabled(true);
				invalidateOptionsMenu();
			}
		});
		builder.create().show();
	}

	// region Back Navigation
	private void backFromOtherFragment() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStack();
		FragmentUtility.executePendingFragmentTransactions();

		navigationDrawerFragment.restoreSelection();
		navigationDrawerFragment.refreshSelection();
		final CharSequence temp = previousTitle;
		previousTitle = null;
		setTitle(title = temp);

		setMainMenuEnabled(true);

		invalidateOptionsMenu();
	}

	/**
	 * While a payment is on screen, back asks the transaction fragment to cancel if incomplete;
	 * any other screen goes back one step.
	 */
	@Override
	public void onCommerceBack() {
		if (FragmentUtility.isCommerceTransactionShowing()) {
			final BraintreeCommerceTransactionFragment transactionFragment = (BraintreeCommerceTransactionFragment) FragmentUtility.getContentFragment();

			transactionFragment.cancelIfIncomplete();
		} else {
			backFromOtherFragment();
		}
	}

	/**
	 * Priority order: close an open drawer, cancel a payment, leave settings/history/debug, go
	 * back through moduleBackStack, then home, and finally finish the activity. A home-page module
	 * or the system home counts as the root, so back there finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(drawerContainer)) {
			drawerLayout.closeDrawer(drawerContainer);
		} else if (FragmentUtility.isCommerceTransactionShowing()) {
			final BraintreeCommerceTransactionFragment transactionFragment = (BraintreeCommerceTransactionFragment) FragmentUtility.getContentFragment();

			transactionFragment.cancelIfIncomplete();
		} else if (FragmentUtility.isSettingsNotificationOrDebugShowing()) {
			backFromOtherFragment();
		} else if (FragmentUtility.isModuleFragmentShowing() && !FragmentUtility.isHomePageShowing()) {
			// Example: stack [B, A]; back opens B with showCurrent false, so B is not pushed
			// again, and the stack becomes [A].
			if (!moduleBackStack.isEmpty()) {
				final PartnerClientModule moduleToOpen = moduleBackStack.get(0);
				moduleBackStack.remove(0);
				navigateToModule(moduleToOpen, false);
			} else {
				loadHome();
			}
		} else {
			finish();
		}
	}
	// endregion

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		pluginManager.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Keeps the menu reference for the notification-history view and for action bar coloring.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.main, menu);
		updateActionBarAndDrawer();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Share is visible only with the main menu enabled, the drawer closed, no
	 * settings/history/debug screen showing, and the payload and assets ready. Notification
	 * history additionally needs the payload's history module to exist and be ready.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
		final boolean otherFragmentShowing = FragmentUtility.isSettingsNotificationOrDebugShowing();
		final boolean payloadAndAssetsReady = AppSession.isPayloadReady() && getSession().areAllAssetsReady();

		Logger.info(TAG, String.format("In onPrepareOptionsMenu, drawerOpen: %s, current fragment: %s, mainMenuEnabled: %s",
				drawerOpen, FragmentUtility.getCurrentFragmentTag(), mainMenuEnabled));

		menu.findItem(R.id.action_share).setVisible(mainMenuEnabled && !drawerOpen && !otherFragmentShowing && payloadAndAssetsReady);
		menu.findItem(R.id.action_notification_history).setVisible(mainMenuEnabled && !drawerOpen && !otherFragmentShowing && payloadAndAssetsReady
				&& currentPartnerClient().hasNotificationHistoryPartnerClientModule() && ModuleManager.isModuleReady(currentPartnerClient().getNotificationHistoryPartnerClientModule().getModuleID()));

		updateNotificationHistoryMenuItem();

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The keyboard is hidden before any menu action switches screens.
		InputMethodHelper.hideKeyboard(this);

		switch (item.getItemId()) {
			case R.id.action_share:
				shareDefaultText();
				break;
			case R.id.action_notification_history:
				showNotificationHistory();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only request code 7329 (location) is handled here. An empty grantResults, as when the
	 * request is interrupted, counts as denied. Every other code goes to the plugin manager, and a
	 * JSONException from it is logged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 7329) {
			boolean permissionGranted = false;
			if (grantResults.length > 0) {
				permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			}

			if (permissionGranted) {
				ensureLocationPermissionAndSetupLocationProvider();
			}
		} else {
			try {
				pluginManager.onRequestPermissionResult(requestCode, permissions, grantResults);
			} catch (JSONException e) {
				Logger.error(TAG, "onRequestPermissionsResult JSONException: Parameters fed into the method are not valid", e);
				e.printStackTrace();
			}
		}
	}

	// region Activity Results
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Records the request code with the plugin manager before the launch; both overloads do
		// the same.
		pluginManager.setActivityResultRequestCode(requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		pluginManager.setActivityResultRequestCode(requestCode);
		super.startActivityForResult(intent, requestCode, options);
	}
	// endregion

	// region Lifecycle Overrides
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	// endregion

	// region ModuleHostCallbacks Implementation

	@Override
	public void onModuleReady(int pcmid, boolean ready) {
		// Readiness reaches the fragment only when the module on screen has this pcmid; otherwise
		// only that module's ModuleRegistry entry is dropped.
		if (FragmentUtility.isModuleOrNotificationShowing() && FragmentUtility.getCurrentModuleFragment().getPartnerClientModule().getID() == pcmid) {
			FragmentUtility.getCurrentModuleFragment().onModuleReady(ready);
		} else {
			Logger.info(TAG, String.format("In onModuleReady but not on module fragment or the module fragment we ARE on isn't the one that triggered this onready! Clearing module view model but that's all we can do. PCMID: %s, isOnCordovaModuleFragment: %s, currentFragmentTag: %s",
					pcmid, FragmentUtility.isModuleOrNotificationShowing(), FragmentUtility.getCurrentFragmentTag()));
			ModuleRegistry.clearModule(pcmid);
		}
	}

	@Override
	public void showHideLoadingIndicator(int pcmid, boolean show) {
		// Loading state changes for modules not on screen are ignored.
		if (FragmentUtility.isModuleOrNotificationShowing() && FragmentUtility.getCurrentModuleFragment().getPartnerClientModule().getID() == pcmid) {
			FragmentUtility.getCurrentModuleFragment().setLoading(show);
		} else {
			Logger.info(TAG, String.format(
					"In showHideLoadingIndicator but not on module fragment or the module fragment we ARE on isn't the one that triggered this call! Simply returning. PCMID: %s, isOnCordovaModuleFragment: %s, currentFragmentTag: %s",
					pcmid, FragmentUtility.isModuleOrNotificationShowing(), FragmentUtility.getCurrentFragmentTag()));
		}
	}

	@Override
	public void showCommerceTransaction(JSONObject json) {
		navigationDrawerFragment.clearSelection();
		previousTitle = title;
		title = "Make a payment";

		setTitle("Make a payment");
		replaceFragment(BraintreeCommerceTransactionFragment.newInstance(json, new CommerceTransactionListener()),
				"Commerce_Transaction_Fragment", true);
	}

	@Override
	public void forwardSsoParams(String url, String type) {
		if (FragmentUtility.isModuleOrNotificationShowing()) {
			CordovaModuleFragment moduleFragment = FragmentUtility.getCurrentModuleFragment();

			moduleFragment.setSsoParams(url, type);
		}
	}

	@Override
	public void exitModule(int pcmid, String title, String message, boolean forceRefresh) {
		Logger.info(TAG, String.format("In exitModule, loading the home fragment and optionally showing a dialog and/or refreshing. PCMID: %s Title: %s Message: %s UserNeedsRefresh: %s",
				pcmid, title, message, forceRefresh));

		// Cleared before the pcmid match, so even an exit from an off-screen module empties the
		// module history.
		moduleBackStack.clear();

		if (FragmentUtility.isModuleOrNotificationShowing() && FragmentUtility.getCurrentModuleFragment().getPartnerClientModule().getID() == pcmid) {

			if (FragmentUtility.isCommerceTransactionShowing()) {
				Logger.warn(TAG, "In exitModule but we are on the commerce transaction fragment! Cannot exit module while entering commerce data.");
				return;
			}

			FragmentUtility.getCurrentModuleFragment().closeModule();
			// Notification screens were pushed with a back-stack entry, so they are popped; a
			// normal module goes to a pending login redirect or to home.
			if (FragmentUtility.isNotificationShowing()) {

				// Navigate back to where you came from if it is a notification.
				backFromOtherFragment();
			} else {
				// Navigate back to the home page if you came from a normal module.
				// See if we should open a login redirect module, and open it, or in other words, we detected they have left the login module
				// and should then open a module they are supposed to be redirected to.
				if (!loadLoginRedirectModuleIfValid(pcmid))
					loadHomePage(true);
			}

			// The message dialog opens after navigation, so it sits above the new screen; an empty
			// message shows nothing.
			if (message != null && !message.isEmpty())
				showAlertDialog(title, message);

			// The refresh runs last and leaves the system home showing in its loading state.
			if (forceRefresh)
				refreshPayload();
		} else {
			Logger.info(TAG, String.format("In exitModule but not on module fragment or the module fragment we ARE on isn't the one that triggered this exit! Clearing module view model but that's all we can do. PCMID: %s, isOnCordovaModuleFragment: %s, currentFragmentTag: %s",
					pcmid, FragmentUtility.isModuleOrNotificationShowing(), FragmentUtility.getCurrentFragmentTag()));
			ModuleRegistry.clearModule(pcmid);
		}
	}

	/**
	 * Returns the shown dialog so callers such as showAboutDialog can restyle its message view.
	 */
	private AlertDialog showAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.alert_dialog_default_ok_button_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.show();
		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);

		return dialog;
	}

	@Override
	public void navigateToModuleByAlias(String alias) {
		Logger.info(TAG, "In navigateToModule, about to navigate to module with this alias: " + alias);

		final PartnerClientModule module = currentPartnerClient().getPartnerClientModuleByAlias(alias);
		navigateToModule(module, true);
	}

	@Override
	public void navigateToModuleById(int pcmid) {
		Logger.info(TAG, "In navigateToModule, about to navigate to module with this pcmid: " + pcmid);

		final PartnerClientModule module = currentPartnerClient().getPartnerClientModuleById(pcmid);
		navigateToModule(module, true);
	}

	/**
	 * With showCurrent true, the current module is put at index 0 of moduleBackStack. Example: on
	 * A, going to B gives [A]; going to C gives [B, A]. Back then opens B, then A, then home.
	 */
	private void navigateToModule(PartnerClientModule module, boolean showCurrent) {
		if (showCurrent) {
			moduleBackStack.add(0, FragmentUtility.getCurrentModuleFragment().getPartnerClientModule());
		}

		if (FragmentUtility.isCommerceTransactionShowing()) {
			Logger.warn(TAG, "In navigateToModule but we are on the commerce transaction fragment! Cannot navigateToModule while entering commerce data.");
			return;
		}

		// Drops the leaving module's view model before the new module loads.
		if (FragmentUtility.isModuleOrNotificationShowing())
			ModuleRegistry.clearModule(FragmentUtility.getCurrentModuleFragment().getPartnerClientModule().getID());

		InputMethodHelper.hideKeyboard(this);

		if (FragmentUtility.isNotificationShowing()) {
			// A notification screen sits on the fragment back stack, so it is popped before the
			// new module opens.
			backFromOtherFragment();
		}

		loadModule(module);
	}

	@Override
	public void shareContent(String text, String url) {
		if (url != null && !url.isEmpty()) {
			sharePhoto(url, text);
		} else {
			final String title = "Share...";
			shareText(title, text);
		}
	}

	@Override
	public void setActionBarTitle(String title) {
		setTitle(title);
	}

	@Override
	public void refreshOptionsMenu() {
		invalidateOptionsMenu();
	}

	@Override
	public void onModuleStateUpdated() {
		if (FragmentUtility.isModuleOrNotificationShowing())
			ModuleRegistry.setActiveModule(FragmentUtility.getCurrentModuleFragment().getPartnerClientModule().getID());
		else
			ModuleRegistry.clear();

		onStateChange();
		invalidateOptionsMenu();
	}

	@Override
	public void onNavigationItemSelected(NavigationItemType type) {
		switch (type) {
			case HOME:
				if (FragmentUtility.isHomeShowing()) return;
				loadHome();
				break;
			case SETTINGS:
				showSettings();
				break;
			case DEBUG:
				showDebugFragment();
				break;
			case HELP:
				showHelp();
				break;
			case REFRESH:
				refreshPayload();
				break;
			case ABOUT:
				showAboutDialog();
				break;
			case LOGOUT:
				logout();
				break;
			case SANDBOX_LOGOUT:
				sandboxLogout();
				break;
			default:
				break;
		}

		navigationDrawerFragment.refreshSelection();
	}

	@Override
	public void showLicenses() {
		new LicenseDialog(this).show();
	}

	/**
	 * A module's own non-empty share text from ModuleRegistry replaces the payload's default text
	 * and uses the "Share..." chooser title.
	 */
	private void shareDefaultText() {
		String title = getString(R.string.share_title);
		String defaultShareText = AppSession.getCurrentPayload().getAppSettings().getDefaultShareText();

		if (FragmentUtility.isModuleOrNotificationShowing()) {
			final int pcmid = FragmentUtility.getCurrentModuleFragment().getPartnerClientModule().getID();
			final String moduleShareText = ModuleRegistry.getShareText(pcmid);

			if (moduleShareText != null && !moduleShareText.isEmpty()) {
				title = "Share...";
				defaultShareText = moduleShareText;
			}
		}

		shareText(title, defaultShareText);
	}

	private void shareText(String title, String body) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, title));
	}

	private void sharePhoto(String url, String body) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		sendIntent.setType("image/*");
		startActivity(Intent.createChooser(sendIntent, "Share photo with..."));
	}

	/**
	 * The pcmid is stored as text, for example 42 becomes "42".
	 */
	private void setCurrentPcmidTag(int pcmid) {
		NotificationCenter.getInstance().setCurrentTag(Integer.toString(pcmid));
	}

	/**
	 * Module download errors open the retry dialog; assets errors, below, are only logged.
	 */
	private class ModuleReadyListener implements ReadyCallback {
		@Override
		public void onReady() {
			Logger.info("ModuleReadyListener", "In ModuleReadyListener onReady...");
			onStateChange();
		}

		@Override
		public void onError(String message, Throwable error) {
			showErrorDialog();
			Logger.error("ModuleReadyListener", "Error downloading module files. Message: " + message, error);
		}
	}

	private class AssetsReadyListener implements ReadyCallback {
		@Override
		public void onReady() {
			Logger.info("AssetsReadyListener", "In AssetsReadyListener onReady...");
			onStateChange();
		}

		@Override
		public void onError(String message, Throwable error) {
			Logger.error("AssetsReadyListener", "Error getting assets. Message: " + message, error);
		}
	}

	/**
	 * Opens the tapped home-list item's module, reloading it.
	 */
	private class NavigationItemClickListener implements NavigationItemCallback {
		@Override
		public void onItemClick(NavigationItem item, int position) {
			loadModule(item.getPartnerClientModule());
		}
	}

	/**
	 * Start disables drawer navigation and the main menu. Failure and success re-enable
	 * navigation, go back to the module, and pass the result JSON to the module's script, for
	 * example Essenza.onCommerceSuccess({...}). Cancel goes back and calls
	 * Essenza.onCommerceCancel().
	 */
	private class CommerceTransactionListener implements CommerceCallback {
		@Override
		public void onTransactionStarted() {
			navigationDrawerFragment.setNavigationEnabled(false);
			setMainMenuEnabled(false);
		}

		@Override
		public void onFailure(CommerceTransactionResult result) {
			navigationDrawerFragment.setNavigationEnabled(true);
			backFromOtherFragment();
			// backFromOtherFragment runs first so that the module fragment is current again before
			// the script is evaluated.
			FragmentUtility.getCurrentModuleFragment().evaluateJavascript(String.format("Essenza.onCommerceFailure(%s);", result.toJsonString()));
		}

		@Override
		public void onSuccess(CommerceTransactionResult result) {
			navigationDrawerFragment.setNavigationEnabled(true);
			backFromOtherFragment();
			FragmentUtility.getCurrentModuleFragment().evaluateJavascript(String.format("Essenza.onCommerceSuccess(%s);", result.toJsonString()));
		}

		@Override
		public void onCancel() {
			backFromOtherFragment();
			FragmentUtility.getCurrentModuleFragment().evaluateJavascript("Essenza.onCommerceCancel();");
		}
	}
	// endregion

	// region EventBus Responders
	public void onEventMainThread(PayloadErrorEvent event) {
		showErrorDialog();
		Logger.error(TAG, "PayloadErrorEvent. Message: " + event.getMessage(), event.getThrowable());
	}

	public void onEventMainThread(SandboxLoginErrorEvent event) {
		showSandboxLoginErrorDialog();
		Logger.error(TAG, "SandboxAppLoginPayloadErrorEvent. Message: " + event.getMessage(), event.getThrowable());
	}

	/**
	 * Re-runs the whole payload-ready path; the promptDialog guards keep a second prompt from
	 * stacking.
	 */
	public void onEventMainThread(ModuleChangeEvent event) {
		onPayloadReady();
	}

	public void onEventMainThread(ModuleLoadedEvent event) {
		onModuleStateUpdated();
	}

	public void onEventMainThread(MenuRefreshEvent event) {
		invalidateOptionsMenu();
	}

	/**
	 * A sandbox state change hides the keyboard and returns to home in its loading state.
	 */
	public void onEventMainThread(SandboxStateEvent event) {
		InputMethodHelper.hideKeyboard(this);

		reloadAfterPayloadUpdate();
	}

	/**
	 * Sets the static flag before calling needsWalkthrough, which returns false while the flag is
	 * unset.
	 */
	public void onEventMainThread(WalkthroughCompletedEvent event) {
		WalkthroughCompletedEvent.completed = true;
		invalidateOptionsMenu();

		if (needsWalkthrough()) showHelp();
	}
	// endregion
}
