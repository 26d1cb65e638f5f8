/*
 * Loads a fixed set of typefaces from the app's assets into a static map keyed by short names,
 * then hands them out by name. init has to run before getFont can return anything, and it loads
 * only on its first call. A font that fails to load is skipped without any report, so getFont
 * returns null for its name.
 */
package com.android.fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontUtils {

    /**
     * The map is shared by every caller in the process, and loadFont with a name already present
     * replaces the earlier typeface.
     */
    private static final HashMap<String, Typeface> fontList = new HashMap<>();

    public static void loadFont(Context context, String name, String fontPath) {
        // Any failure here, such as a wrong asset path, is swallowed and leaves the map without
        // this name.
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            fontList.put(name, typeface);
        } catch (Exception ex) {

        }

    }

    /**
     * This is set after all eight loads are attempted, even if some failed, so later init calls
     * never retry them.
     */
    static boolean initialize = false;

    public static void init(Context context) {
        if (!initialize) {
            loadFont(context, "neosanspro-light", "fonts/neosanspro-light.ttf");
            loadFont(context, "neosanspro-bold", "fonts/neosanspro-bold.ttf");
            loadFont(context, "neosanspro-medium", "fonts/neosanspro-medium.ttf");
            loadFont(context, "neosanspro-italic", "fonts/neosanspro-italic.ttf");
            loadFont(context, "neosanspro-mediumitalic", "fonts/neosanspro-mediumitalic.ttf");
            loadFont(context, "neosanspro", "fonts/neosanspro.ttf");
            loadFont(context, "neosansstd-tr", "fonts/NeoSansStd-TR.otf");
            loadFont(context, "MyriadPro-Regular", "fonts/MYRIADPRO-REGULAR.OTF");

            initialize = true;
        }
    }

    /**
     * Returns null for a name that was never loaded and for one whose load failed.
     */
    public static Typeface getFont(String name){
        if(fontList.containsKey(name)){
            return fontList.get(name);
        }
        return null;
    }
}
