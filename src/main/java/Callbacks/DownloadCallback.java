/*
 * Events one download reports back: finished video, error code, stop and progress.
 */
package Callbacks;

import utils.Video;

public interface DownloadCallback {
    void onDownloadFinished(Video video);
    void onError(int error);
    void onStopped();
    void onProgress(int progress);
}
