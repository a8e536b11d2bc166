/*
 * Serializable holder for a video's download fields, with no behaviour of its own.
 */
package utils;

import java.io.Serializable;

public class DownloadVideo implements Serializable {
    public boolean chunked;
    public String link;
    public String name;
    public String page;
    public String size;
    public String type;
    public String website;
}
