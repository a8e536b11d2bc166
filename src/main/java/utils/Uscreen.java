package utils;

import android.content.res.Resources;

/**
 * Screen size in pixels.
 */
public class Uscreen {
    /**
     * Read once, when the class loads. Later rotation or display changes are not reflected.
     */
    public static int width = Resources.getSystem().getDisplayMetrics().widthPixels;
}
