/*
 * Callbacks that report playback loading, start, stop and progress.
 */
package com.melnerel.android.rbt.mediaplayer;

public interface IMediaPlayerEventsListener {
    void onLoading();

    void onStopped();

    void onStarted();

    void onProgress(int progress);
}
