/*
 * Carries one progress percentage to the handler's thread and reports it for the observer's
 * currentPlayer, read when it runs rather than when it was posted.
 */
package unnamed;

import com.melnerel.android.rbt.mediaplayer.Player;

class PlaybackProgressRunnable implements Runnable {

    private final int progress;
    final PlaybackProgressObserver observer;

    PlaybackProgressRunnable(PlaybackProgressObserver observer, int progress) {
        this.observer = observer;
        this.progress = progress;
    }

    @Override
    public void run() {
        Player.reportProgress(observer.currentPlayer, progress);
    }

}
