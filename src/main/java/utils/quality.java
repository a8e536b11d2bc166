/*
 * Holds a quality label and its link, logging each one when it is created; size stays 0 unless it
 * is assigned.
 */
package utils;

import android.util.Log;

public class quality {
    public String quality,link;
    public int size;
    public quality(String quality, String link){
        this.quality = quality;
        this.link = link;
        Log.e("tag1","quality found " + quality +"   " + link);
    }
}
