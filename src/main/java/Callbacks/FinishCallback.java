/*
 * A no-argument notice the service sends after each finished download.
 */
package Callbacks;

public interface FinishCallback {
    void onFinish();
}
