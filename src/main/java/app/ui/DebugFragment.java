/*
 * Builds a debug screen that shows the logger's text and flips the app-wide debug switches.
 * Console logging and saving logs are static Logger flags, and WebView debugging is the static
 * flag on CordovaModuleFragment. Each toggle follows one order: flip the flag, log the new value,
 * show a toast, then redraw the button labels. Other buttons reload or empty the log text, share
 * the log file, show or hide the control panel, and sign the user out.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyretra.essenzaapp.EssenzaApplication;

import org.hope.mobileup.R;

import app.download.Logger;

public class DebugFragment extends Fragment {
    /**
     * Null until onCreateView runs, which is why updateDebugOutput checks it first.
     */
    private TextView debugOutput;
    private Button webviewToggleButton;
    private Button consoleToggleButton;
    private Button saveLogsToggleButton;

    /**
     * Empties the stored log and then redraws the output, so the view shows the emptied text.
     */
    private void refreshLog() {
        Logger.clearLog();

        updateDebugOutput();
    }

    private void updateToggleLabels() {
        // Each label names the action a tap will take, the opposite of the current state; with
        // console logging on, the button reads "Disable Console Logs".
        consoleToggleButton.setText(String.format("%s Console Logs", (Logger.isConsoleLoggingEnabled()? "Disable": "Enable")));
        webviewToggleButton.setText(String.format("%s Webview Debugging", (CordovaModuleFragment.isWebViewDebuggingEnabled() ? "Disable" : "Enable")));
        // Same inverted wording: "Enable" appears only while saving is off.
        saveLogsToggleButton.setText(String.format("%s Save Logs For Debug", ((!Logger.isSaveLogsEnabled()) ? "Enable" : "Disable")));
    }

    private void updateDebugOutput() {
        if(debugOutput == null) {
            return;
        }

        debugOutput.setText(Logger.getLogText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        View v = inflater.inflate(R.layout.fragment_debug, container, false);

        // selected views
        debugOutput = (TextView) v.findViewById(R.id.debug_output);

        Button refreshLogButton = (Button) v.findViewById(R.id.refresh_debug_log_button);
        Button clearLogButton = (Button) v.findViewById(R.id.clear_debug_log_button);
        Button shareLogButton = (Button) v.findViewById(R.id.share_debug_log_button);

        consoleToggleButton = (Button) v.findViewById(R.id.toggle_console_logs_button);
        webviewToggleButton = (Button) v.findViewById(R.id.toggle_webview_debugging_button);
        Button toggleDebugControlsButton = (Button) v.findViewById(R.id.toggle_controls_button);
        saveLogsToggleButton = (Button) v.findViewById(R.id.toggle_save_logs_button);

        final View debugControlsContainer = v.findViewById(R.id.debug_controls_container);

        Button clearUserAuthButton = (Button) v.findViewById(R.id.clear_user_auth_button);

        // initialized views
        updateDebugOutput();
        // Labels are drawn before any listener is attached, so they match the flags as they stand
        // when the view is created.
        updateToggleLabels();

        // assign listeners
        refreshLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDebugOutput();
            }
        });

        clearLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLog();
                updateDebugOutput();
            }
        });

        shareLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // create the share intent
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Attaches the log file as a file Uri; the chooser lets the user pick which app
                // receives it.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Logger.getLogFile()));
                shareIntent.setType("text/plain");

                // show the intent picker chooser
                startActivity(Intent.createChooser(shareIntent, "Share log..."));
            }
        });

        consoleToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads, negates and writes back the flag, so each tap flips it once.
                Logger.setConsoleLoggingEnabled(!Logger.isConsoleLoggingEnabled());
                Logger.debug("DebugFragment", "toggling console logging enabled: " + Logger.isConsoleLoggingEnabled());
                Toast.makeText(getActivity(), (Logger.isConsoleLoggingEnabled()? "Enabled": "Disabled"), Toast.LENGTH_SHORT).show();
                updateToggleLabels();
            }
        });

        webviewToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean toggledValue = !CordovaModuleFragment.isWebViewDebuggingEnabled();
                // CordovaModuleFragment reads this flag in its constructor through
                // enableDebugging, so the change takes effect for module fragments built
                // afterwards. Turning it off does not call
                // WebView.setWebContentsDebuggingEnabled(false).
                CordovaModuleFragment.setWebViewDebuggingEnabled(toggledValue);
                Logger.debug("DebugFragment", "toggling webview debugging enabled: " + CordovaModuleFragment.isWebViewDebuggingEnabled());
                Toast.makeText(getActivity(), (CordovaModuleFragment.isWebViewDebuggingEnabled() ? "Enabled" : "Disabled"), Toast.LENGTH_SHORT).show();
                updateToggleLabels();
            }
        });

        saveLogsToggleButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Logger.setSaveLogsEnabled(!Logger.isSaveLogsEnabled());

                                            Logger.debug("DebugFragment", "toggling save logs for debug enabled: " + Logger.isSaveLogsEnabled());
                                            Toast.makeText(getActivity(), (Logger.isSaveLogsEnabled() ? "Enabled" : "Disabled"), Toast.LENGTH_SHORT).show();

                                            updateToggleLabels();
                                            // The output is redrawn as well as the labels because
                                            // the saving setting may change the log text.
                                            updateDebugOutput();
                                        }
                                    });
        toggleDebugControlsButton.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // toggle the visibility of the debug controls container
                                                debugControlsContainer.setVisibility((debugControlsContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
                                            }
                                        });

        clearUserAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // clear the user's authentication
                ((EssenzaApplication) getActivity().getApplication()).logout(null);

            }
        });

        // return the inflated view
        return v;
    }
}
