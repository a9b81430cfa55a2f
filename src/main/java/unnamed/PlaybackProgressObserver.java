/*
 * Polls the shared media player on a background thread about every 200 ms. While it plays, each
 * pass posts the percentage played to the handler's thread, where PlaybackProgressRunnable reports
 * it for currentPlayer. start replaces any earlier polling thread and stop interrupts the current
 * one.
 */
package unnamed;

import android.os.Handler;

import com.melnerel.android.rbt.mediaplayer.Player;
import com.melnerel.android.rbt.util.Log;

/**
 * Класс для отслеживания прогресса воспроизведения мелодии
 **/
public class PlaybackProgressObserver implements Runnable {

    private Handler handler;
    private Thread thread;

    final Player ownerPlayer;
    Player currentPlayer;

    public PlaybackProgressObserver(Player parent) {

        this.ownerPlayer = parent;
        // A Handler created this way is bound to the constructing thread's looper, so progress
        // reports run on that thread.
        handler = new Handler();
        thread = null;

    }

    /**
     * Запускает трекер прогресса воспроизведения
     * трек задан объектом Player
     **/
    public void start(Player player) {

        Log.i("SOUND_PLAYER", "MediaObserver start");

        currentPlayer = player;

        // Interrupting the old thread ends its loop, at the latest when its sleep is interrupted.
        if (thread != null && thread.isAlive())
            thread.interrupt();

        thread = new Thread(this);
        thread.start();

    }

    /**
     * Останавливает трекер
     */
    public void stop() {

        Log.i("SOUND_PLAYER", "MediaObserver stop");

        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

    }

    @Override
    public void run() {

        while (!Thread.interrupted())
            try {

                if (currentPlayer != null) {

                    if (Player.getMediaPlayer() != null && Player.getMediaPlayer().isPlaying()) {

                        int pos = Player.getMediaPlayer().getCurrentPosition();
                        int total = Player.getMediaPlayer().getDuration();

                        if (total != 0) {
                            // Integer percent, truncated: pos 45000 ms of total 180000 ms gives
                            // 25; the total check avoids dividing by zero.
                            int progress = pos * 100 / total;
                            handler.post(new PlaybackProgressRunnable(this, progress));
                        }

                    }

                }

                Thread.sleep(200);

            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                // Any other exception, such as one from the media player, also ends the loop;
                // polling resumes only when start is called again.
                break;
            }

    }


}
