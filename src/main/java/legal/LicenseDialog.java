/*
 * Shows a licence list from a string-array resource in an alert with one closing button.
 */
package legal;

import android.app.Activity;
import android.app.AlertDialog;

import org.hope.mobileup.R;

/**
 * Lists the libraries the app ships with and their licences.
 */
public class LicenseDialog {
    private final Activity activity;

    public LicenseDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the dialog already shown; the null item listener leaves the rows inert.
     */
    public AlertDialog show() {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.licenses_title)
                .setItems(R.array.licenses, null)
                .setPositiveButton(R.string.alert_dialog_default_ok_button_text, null)
                .show();
    }
}
