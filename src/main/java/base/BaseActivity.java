package base;

import androidx.appcompat.app.AppCompatActivity;

import com.cyretra.essenzaapp.EssenzaApplication;

/**
 * The base of the app's activities: an AppCompat activity that reaches the application's state.
 */
public class BaseActivity extends AppCompatActivity {
    public EssenzaApplication getSession() {
        // The cast holds only while EssenzaApplication is the app's application class.
        return (EssenzaApplication) getApplication();
    }
}
