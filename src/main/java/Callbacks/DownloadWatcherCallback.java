/*
 * Download events, plus start, that the service forwards to its single UI watcher.
 */
package Callbacks;

import utils.Video;

public interface DownloadWatcherCallback {
    void onDownloadStart(Video video);
    void onDownloadFinished(Video video);
    void onError(int error);
    void onStopped();
    void onProgress(int progress);

}
