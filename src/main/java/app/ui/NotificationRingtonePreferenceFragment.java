/*
 * Shows the settings screen and handles the notification ringtone entry itself.
 * onCreatePreferences inflates the base preferences. It adds location preferences only for a
 * logged-in session that allows offline GPS. It then sets the ringtone summary. Tapping the
 * ringtone entry opens the system ringtone picker, preselected from the stored value. The picked
 * URI comes back in onActivityResult and is stored as a string through PreferenceStore, and the
 * summary is refreshed. An empty string stands for silent throughout.
 */
package app.ui;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.download.PreferenceStore;
import session.AppSession;

import org.hope.mobileup.R;

public class NotificationRingtonePreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Reads from the preference's SharedPreferences with an empty default, so a key that was never
     * stored reads the same as silent.
     */
    private String getRingtoneUri() {
        Preference ringtonePreference = findPreference(getRingtonePrefKey());
        return ringtonePreference.getSharedPreferences().getString(ringtonePreference.getKey(), "");
    }

    /**
     * The summary is refreshed right after writing so the shown title follows the new choice.
     */
    private void saveRingtone(String uriString) {
        PreferenceStore.putString(getRingtonePrefKey(), uriString);
        updateRingtoneSummary();
    }

    /**
     * Returns when the ringtone preference is not on this screen.
     */
    private void updateRingtoneSummary() {
        Preference ringtonePreference = findPreference(getRingtonePrefKey());
        if (ringtonePreference == null) {
            return;
        }

        setRingtoneSummary(ringtonePreference, getRingtoneUri());
    }

    /**
     * An empty value shows the silent label; any other value is resolved through RingtoneManager
     * and its title is shown.
     */
    private void setRingtoneSummary(Preference pref, String uriString) {
        if (uriString.isEmpty()) {
            pref.setSummary(getString(R.string.ringToneSilent));
        }
        else {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(uriString));
            pref.setSummary(ringtone.getTitle(getActivity()));
        }
    }

    private void addLocationPreferences() {
        // Both conditions must hold, and the session payload is read only when logged in.
        if (AppSession.isLoggedIn() && AppSession.getCurrentPayload().getAppSettings().isAllowOfflineGPS()) {
            addPreferencesFromResource(R.xml.preferences_location);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The base preferences go first, so location preferences are appended after them.
        addPreferencesFromResource(R.xml.preferences);

        // add location settings when gps offline is allowed
        addLocationPreferences();

        updateRingtoneSummary();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Only the ringtone key is handled here; every other preference gets the default click
        // handling.
        if (preference.getKey().equals(getRingtonePrefKey())) {
            Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            // The picker lists both a default entry and a silent entry; the default entry maps to
            // the system default notification sound.
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

            String ringtoneUri = getRingtoneUri();
            if (ringtoneUri != null) {
                // An empty stored value means silent, so a null existing URI makes the picker
                // preselect silent.
                if (ringtoneUri.isEmpty()) {
                    // String is empty when user selected silent ringtone
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                }
                else {
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
                }
            }
            else {
                // Without a stored value, the picker preselects the system default notification
                // sound.
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            // The request code must match the one checked in onActivityResult.
            startActivityForResult(ringtoneIntent, 8949);
            return true;
        }
        else {
            return super.onPreferenceTreeClick(preference);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked here, so any result for this request that carries data is
        // stored; results without data go to the superclass.
        if (requestCode == 8949 && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                saveRingtone(uri.toString());
            } else {
                saveRingtone("");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The same string-resource key is used for the lookup, the click check and storage.
     */
    private String getRingtonePrefKey() {
        return getString(R.string.pref_notificationRingtone);
    }

}
