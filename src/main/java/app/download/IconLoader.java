package app.download;

import android.content.Context;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

/**
 * Shows a Font Awesome icon, named like "fa-home", as the text of a view.
 */
public class IconLoader {
    public static void load(Context context, TextView view, String icon) {
        // Null or empty clears the text, so a reused view shows no earlier icon.
        if (icon == null || icon.isEmpty()) {
            view.setText("");
            return;
        }
        view.setText(Iconify.compute(context, "{" + icon + "}", view));
    }
}
