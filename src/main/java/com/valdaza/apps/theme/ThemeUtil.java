/*
 * Static UI helpers: color constants, dp and pixel conversion, random opaque colors, Roboto
 * typeface loading and applying, and Toast shortcuts. The three Roboto getters load a font from
 * assets on the first call and keep it in a static field, so later calls reuse that Typeface
 * whether they pass a Context or an AssetManager. All setTypeface overloads funnel into
 * setTypeface(Typeface, View...), after first building the typeface from an asset path or
 * resolving views by id. Each Toast helper either shows at once on the calling thread or posts the
 * same work to a given Handler.
 */
package com.valdaza.apps.theme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Random;

public class ThemeUtil {

    /**
     * Colors are packed ARGB ints with alpha in the top byte, so values starting 0xFF are fully
     * opaque.
     */
    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_BLACK = 0xFF000000;
    public static final int COLOR_TRANSPARENT = 0x00000000;
    public static final int TRANSLUCENT_GRAY = 0x20000000;
    public static final int TRANSLUCENT_BLACK = 0x10000000;

    public static final int COLOR_HOLO_BLUE = 0xFF0099CC;
    public static final int COLOR_DIVIDER = 0xFF4D4D4D;

    public static final int COLOR_ROW_ODD_DARK_THEME = 0xFF404040;
    public static final int COLOR_ROW_EVEN_DARK_THEME = 0xFF171616;


    public static final int COLOR_ROW_ODD_LIGHT_THEME = 0xFFFFFFFF;
    public static final int COLOR_ROW_EVEN_LIGHT_THEME = 0xFFECECEC;

    public static final int SUCCESS_TEXT_COLOR = 0xFF429848;
    public static final int LINK_TEXT_COLOR = 0xFF037C92;
    public static final int INFO_TEXT_COLOR = 0xFFE0C800;
    public static final int WARNING_TEXT_COLOR = 0xFFCA0000;

    public static final int TITLE_DIVIDER_HOLO = COLOR_HOLO_BLUE;
    public static final int TITLE_DIVIDER_GRAY = COLOR_DIVIDER;

    public static final int BACKGROUND_LIGHT = 0xFF191919;

    public static final int BACKGROUND_BLACK = 0xFF191919;

    public final static String ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
    public final static String ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
    public final static String ROBOTO_THIN = "fonts/Roboto-Thin.ttf";

    /**
     * Cached typefaces shared by all callers, filled on first request and never cleared; access is
     * unsynchronized.
     */
    private static Typeface robotoRegular;
    private static Typeface robotoLight;
    private static Typeface robotoThin;

    /**
     * One stateless listener that serves any dialog button by simply closing its dialog.
     */
    public static final DialogInterface.OnClickListener DIALOG_DISMISS_LISTENER = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
        }
    };

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale relative to a 160-dpi screen: at 320 dpi, 10 dp becomes 10
        // * 2 = 20 px.
        return dp * (metrics.densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 240 dpi the factor is 1.5, so 30 px gives 20 dp.
        return px / (metrics.densityDpi / 160f);
    }

    public static int dpToPx(float dp, Context context) {
        // The cast truncates toward zero instead of rounding: at 240 dpi, 3 dp is 4.5 px and this
        // returns 4.
        return (int) convertDpToPixel(dp, context);
    }

    public static int getRandomColor() {
        Random r = new Random();
        int red = r.nextInt(256);
        int green = r.nextInt(256);
        int blue = r.nextInt(256);

        // Each channel is 0..255; multiplying by 65536 and 256 moves red and green into their
        // bytes and 0xFF000000 sets full alpha, so red 1, green 2, blue 3 gives 0xFF010203.
        return 0xFF000000 + red * 256 * 256 + green * 256 + blue;
    }

    public static Typeface getRobotoLight(Context context) {
        // The first caller's context decides where the font is loaded from; later calls return the
        // cached object whatever they pass.
        if (robotoLight == null)
            robotoLight = getTypeface(context, ROBOTO_LIGHT);
        return robotoLight;
    }

    public static Typeface getRobotoLight(AssetManager assetManager) {
        // Shares the robotoLight cache with the Context overload, so whichever runs first loads
        // the font.
        if (robotoLight == null)
            robotoLight = getTypeface(assetManager, ROBOTO_LIGHT);
        return robotoLight;
    }

    public static Typeface getRobotoRegular(Context context) {
        if (robotoRegular == null)
            robotoRegular = getTypeface(context, ROBOTO_REGULAR);
        return robotoRegular;
    }

    public static Typeface getRobotoRegular(AssetManager assetManager) {
        if (robotoRegular == null)
            robotoRegular = getTypeface(assetManager, ROBOTO_REGULAR);
        return robotoRegular;
    }

    public static Typeface getRobotoThin(Context context) {
        if (robotoThin == null)
            robotoThin = getTypeface(context, ROBOTO_THIN);
        return robotoThin;
    }

    public static Typeface getRobotoThin(AssetManager assetManager) {
        if (robotoThin == null)
            robotoThin = getTypeface(assetManager, ROBOTO_THIN);
        return robotoThin;
    }

    public static Typeface getTypeface(Context context, String assetPath) {
        // Not cached: each call builds a new Typeface, unlike the Roboto getters.
        return Typeface.createFromAsset(context.getAssets(), assetPath);
    }

    public static Typeface getTypeface(AssetManager assetManager, String assetPath) {
        return Typeface.createFromAsset(assetManager, assetPath);
    }

    public static Typeface getTypeface(File file) {
        // Loads from the file system rather than from the APK's assets.
        return Typeface.createFromFile(file);
    }

    public static Typeface getTypeface(String path) {
        return Typeface.createFromFile(path);
    }

    public static int pxToDp(float px, Context context) {
        return (int) convertPixelsToDp(px, context);
    }

    public static void setTypeface(Activity activity, Typeface typeface, int... viewIds) {
        // Searches from the window's top-level view, the same root BaseData's Activity constructor
        // uses.
        setTypeface((ViewGroup) activity.findViewById(android.R.id.content).getRootView(), typeface, viewIds);
    }

    public static void setTypeface(Context context, String assetPath, View... views) {
        setTypeface(getTypeface(context, assetPath), views);
    }

    public static void setTypeface(AssetManager assetManager, String assetPath, View... views) {
        setTypeface(getTypeface(assetManager, assetPath), views);
    }

    public static void setTypeface(Typeface typeface, View... views) {
        // A null typeface leaves every view unchanged.
        if (typeface == null)
            return;

        for (View v : views) {
            // Null entries, such as ids that findViewById did not find, are skipped.
            if (v != null) {
                // An exception from one view is swallowed so the loop goes on to the remaining
                // views; views not of a listed widget type are left alone.
                try {
                    if (v instanceof TextView) {
                        ((TextView) v).setTypeface(typeface);
                    } else if (v instanceof Button) {
                        ((Button) v).setTypeface(typeface);
                    } else if (v instanceof EditText) {
                        ((EditText) v).setTypeface(typeface);
                    } else if (v instanceof RadioButton) {
                        ((RadioButton) v).setTypeface(typeface);
                    } else if (v instanceof CheckBox) {
                        ((CheckBox) v).setTypeface(typeface);
                    } else if (v instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) v).setTypeface(typeface);
                    } else if (v instanceof ToggleButton) {
                        ((ToggleButton) v).setTypeface(typeface);
                    }
                } catch (RuntimeException re) {
                } catch (Exception e) {
                }
            }
        }
    }

    public static void setTypeface(ViewGroup parent, Typeface typeface, int... viewIds) {
        // The array keeps one slot per id in order, holding null where the id is not under parent;
        // an empty id list makes an empty array and nothing changes.
        View[] views = new View[viewIds.length];
        for (int i = 0; i < viewIds.length; i++)
            views[i] = parent.findViewById(viewIds[i]);
        setTypeface(typeface, views);
    }

    public static void showLongToast(Context context, int resid) {
        Toast.makeText(context, resid, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, int resid, String formatValue) {
        // The resource string is formatted with formatValue as its only argument before the Toast
        // is built.
        Toast.makeText(context, context.getString(resid, formatValue), Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Handler handler, final Context context, final int resid) {
        // Posting runs the Toast on the Handler's thread, so a background thread can show one by
        // passing a Handler on the main thread; the parameters are final so the Runnable can
        // capture them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resid, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showLongToast(Handler handler, final Context context, final int resid, final String formatValue) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The string is resolved when the Runnable runs, not when it is posted.
                Toast.makeText(context, context.getString(resid, formatValue), Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showLongToast(Handler handler, final Context context, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showShortToast(Context context, int resid) {
        // Same set of variants as showLongToast, differing only in LENGTH_SHORT.
        Toast.makeText(context, resid, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, int resid, String formatValue) {
        Toast.makeText(context, context.getString(resid, formatValue), Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Handler handler, final Context context, final int resid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resid, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showShortToast(Handler handler, final Context context, final int resid, final String formatValue) {
        // As with the long variant, formatting happens on the Handler's thread at run time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(resid, formatValue), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showShortToast(Handler handler, final Context context, final String message) {
        // Only the message reference is captured; the Toast is created when the Handler runs the
        // Runnable.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
