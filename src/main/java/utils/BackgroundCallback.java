/*
 * Callback pair: onBackground produces a result that onPost then receives.
 */
package utils;

public interface BackgroundCallback {
    Object onBackground(Object o);

    void onPost(Object o);
}
