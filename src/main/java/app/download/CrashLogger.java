package app.download;

import android.content.Context;

import com.cyretra.essenzaapp.data.models.core.User;

import config.DefaultSettings;

import crash.CrashReporter;

import sdk.SdkInitializer;

import session.AppSession;

public class CrashLogger
{

    /**
     * Init crash reporting.
     * @param context context
     */
    public static void initCrashReporting(Context context)
    {

        // While crash reporting is disabled, every method in this class returns at once.
        if (!DefaultSettings.crashReportingEnabled)
        {
            return;
        }

        SdkInitializer.initialize(context, new CrashReporter());

        // Tag reports with the build suffix.
        CrashReporter.setString("VersionSuffix", "r");


    }

    /**
     * Log a message to the crash reporter as an exception.
     * @param msg message to log
     */
    public static void logMessage(String msg){
        if (!DefaultSettings.crashReportingEnabled)
        {
            return;
        }

        // Wraps the message in a new Exception so it is recorded like a thrown error, with the
        // stack trace of this call.
        CrashReporter.logException(new Exception(msg));
    }

    /**
     * Log a throwable to the crash reporter.
     * @param th throwable to log
     */
    public static void logThrowable(Throwable th){
       if (!DefaultSettings.crashReportingEnabled)
       {
            return;
        }

        CrashReporter.logException(th);
    }

    /**
     * Thread to set some user parameters as keys on the crash event
     * @param user current user, may be null
     */
    public static void setUserCrashKeys(User user)
    {

        if (!DefaultSettings.crashReportingEnabled)
        {
            return;
        }

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if(user!= null) {
                            CrashReporter.setString("UserName", user.getName());
                            CrashReporter.setString("UserId", user.getId());
                            CrashReporter.setString("UserRoles", user.getRolesString());
                        }

                        // Device and partner client are only known once the payload is loaded.
                        if(AppSession.isPayloadReady())
                        {
                            CrashReporter.setString("EssenzaUniqueDeviceId", AppSession.getCurrentPayload().getDevice().getEssenzaUniqueId().toString());
                            CrashReporter.setUserIdentifier(AppSession.getCurrentPayload().getDevice().getEssenzaUniqueId().toString());
                            CrashReporter.setValue("PartnerClientId", AppSession.getCurrentPayload().getPartnerClient().getID());
                        }
                    }
                }).start();

                }

}
