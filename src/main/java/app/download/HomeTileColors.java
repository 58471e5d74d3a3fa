/*
 * Resolves the app's theme colours by use name. Each of sixteen uses is looked up in the current
 * payload's app settings and parsed, and falls back to a resource default. init must run first to
 * fill the defaults map; before that, color() and getDefaultColor unbox a null and throw. Besides
 * the per-use getters, the class scales colours and builds the pressed and normal state lists and
 * drawables for tiles and badges.
 */
package app.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.hope.mobileup.R;

import session.AppSession;

/**
 * The app's colours: those of the payload's app settings, each with a default from the app's
 * resources for when the payload is not ready or gives no valid colour.
 */
public class HomeTileColors {
    /**
     * USES and DEFAULT_COLORS are parallel: the use at index i has its default at index i, so both
     * arrays must keep the same order and length when a use is added.
     */
    private static final String[] USES = {"actionbar", "icon", "background", "primary", "secondary", "progress",
            "badgeBackground", "badgeText", "tileBackground", "tileReverseBackground", "tileForeground",
            "tileReverseForeground", "buttonStart", "buttonEnd", "buttonTextStart", "buttonTextEnd"};
    private static final int[] DEFAULT_COLORS = {R.color.default_actionbar, R.color.default_icon, R.color.default_background,
            R.color.default_primary, R.color.default_secondary, R.color.default_progress, R.color.default_badge_background,
            R.color.default_badge_text, R.color.default_tile_background, R.color.default_tile_reverse_background,
            R.color.default_tile_foreground, R.color.default_tile_reverse_foreground, R.color.default_button_start,
            R.color.default_button_end, R.color.default_button_text_start, R.color.default_button_text_end};

    /**
     * Filled by init. The keys are the USES strings and the values are resolved ARGB ints.
     */
    private static final Map<String, Integer> defaults = new HashMap<>();

    public static void init(Context context) {
        for (int i = 0; i < USES.length; i++) {
            // ContextCompat.getColor turns each resource id into a colour int once, so later
            // lookups need no context.
            defaults.put(USES[i], ContextCompat.getColor(context, DEFAULT_COLORS[i]));
        }
    }

    private static String payloadColor(String use) {
        // Without a ready payload every use reads as null, and so as its default.
        return AppSession.isPayloadReady() ? AppSession.getCurrentPayload().getAppSettings().getColor(use) : null;
    }

    private static int color(String use) {
        return parse(payloadColor(use), defaults.get(use));
    }

    /**
     * A null or empty string returns the fallback without logging. A string such as "#FF0000" or
     * "red" goes through Color.parseColor. A string it rejects, such as "#12", is logged as a
     * warning and also returns the fallback.
     */
    private static int parse(String color, int fallback) {
        if (color == null || color.isEmpty()) {
            return fallback;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Logger.warn("Essenza.HomeTileColors", "Not a colour: " + color);
            return fallback;
        }
    }

    /**
     * The payload's action bar colour string, null when it gives none.
     */
    public static String getActionbarColor() {
        return payloadColor("actionbar");
    }

    /**
     * The colour a string names, or the default colour when it names none.
     */
    public static int resolveColor(String color) {
        // An unusable string falls back to the actionbar default, not to the default of any other
        // use.
        return parse(color, getDefaultColor());
    }

    public static int getDefaultColor() {
        // Reads the actionbar resource default only and ignores the payload.
        return defaults.get("actionbar");
    }

    /**
     * Multiplies the red, green and blue parts by the factor, keeping the alpha.
     */
    public static int scaleColor(int color, float factor) {
        // Example: a grey of 100 per channel scaled by 1.5 becomes 150 per channel with the alpha
        // unchanged. A channel of 200 scaled by 1.5 would be 300 and is capped at 255.
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    public static int getIconColor() {
        return color("icon");
    }

    public static int getBackgroundColor() {
        return color("background");
    }

    public static int getPrimaryColor() {
        return color("primary");
    }

    public static int getSecondaryColor() {
        return color("secondary");
    }

    public static int getProgressColor() {
        return color("progress");
    }

    public static int getBadgeBackgroundColor() {
        return color("badgeBackground");
    }

    public static int getBadgeTextColor() {
        return color("badgeText");
    }

    /**
     * Despite the getter's name, this reads the payload's tileBackground colour first and uses the
     * resource only as the fallback. The other getDefault getters below work the same way.
     */
    public static int getDefaultBackgroundColor() {
        return color("tileBackground");
    }

    public static int getDefaultReverseBackgroundColor() {
        return color("tileReverseBackground");
    }

    public static int getDefaultForegroundColor() {
        return color("tileForeground");
    }

    public static int getDefaultReverseForegroundColor() {
        return color("tileReverseForeground");
    }

    public static int getButtonStartColor() {
        return color("buttonStart");
    }

    public static int getButtonEndColor() {
        return color("buttonEnd");
    }

    public static int getButtonTextStartColor() {
        return color("buttonTextStart");
    }

    public static int getButtonTextEndColor() {
        return color("buttonTextEnd");
    }

    /**
     * The normal colour, and the reverse colour while pressed.
     */
    public static ColorStateList getTextColor(int color, int pressedColor) {
        // A state list takes the first entry that matches. The empty set matches every state, so
        // it must stay after the pressed entry.
        return new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressedColor, color});
    }

    /**
     * A rounded badge shaded from the start colour to the end colour.
     */
    public static Drawable getBackgroundDrawable(int startColor, int endColor) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
        // The radius is in pixels, not dp, so the corners look smaller on denser screens.
        drawable.setCornerRadius(12f);
        return drawable;
    }

    /**
     * The tile's background colour, and its reverse colour while pressed.
     */
    public static Drawable getLayoutBackground(int color, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        // Added last for the same reason: the empty state set would also match while pressed if it
        // came first.
        drawable.addState(new int[]{}, new ColorDrawable(color));
        return drawable;
    }
}
