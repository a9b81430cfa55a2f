/*
 * Plays one audio track at a time through a single shared MediaPlayer and reports its state.
 * Callers get the lazily created singleton, start its thread, and send command messages to the
 * handler from getFromHandler, passing the path as a "trackPath" bundle string. Starting a track
 * creates the MediaPlayer if needed and prepares it asynchronously; playback begins in the
 * prepared callback. Completion, errors and stops all end in setStopped. State changes go out as
 * status codes posted to a main-looper handler and as listener callbacks posted to the main
 * thread. The MediaPlayer, the progress observer and the preparing and playing flags are static,
 * so the whole process shares them.
 */
package com.melnerel.android.rbt.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;

import com.melnerel.android.rbt.util.Log;
import com.melnerel.android.rbt.util.RateUsHelper;

import java.util.ArrayList;
import java.util.List;

import unnamed.PlaybackProgressObserver;

public class Player extends Thread {

    private static final String TAG = "SOUND_PLAYER";
    /**
     * Shared player; null until createPlayer runs and again after releasePlayer.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * True from the start of startPlaying until the track is prepared, an error is reported or
     * setup throws; while it is set, START_PLAYING and stopPlaying are ignored.
     */
    static boolean preparing = false;
    static boolean playing;
    /**
     * Command codes 0 to 5 are handled by the switch in the handler field.
     */
    public static final int START_PLAYING = 0;
    public static final int STOP_PLAYING = 1;
    public static final int PAUSE = 2;
    public static final int RESUME = 3;
    public static final int CHANGE_TRACK = 4;
    public static final int CLOSE = 5;
    /**
     * Status codes 101 and up are posted to mainHandler through sendMessage.
     */
    public static final int TRACK_COMPLETED = 101;
    public static final int TRACK_STOPPED = 102;
    public static final int PLAYING_STARTED = 106;
    public static final int PLAYER_ERROR = 105;

    /**
     * Last reported position; replayed to newly attached listeners and reset to 0 by setStopped.
     */
    private int progress = 0;

    /**
     * Set only by pausePlaying, so RESUME does nothing unless a pause actually happened.
     */
    private boolean paused = false;
    private List<IMediaPlayerEventsListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so posted listener callbacks and status messages run on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Player instance = null;

    public static MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void onComplete() {
        Log.i(TAG, "sound stop, OnComplete");
        sendMessage(TRACK_COMPLETED, null);
    }

    /**
     * Returns true only when a MediaPlayer exists and either it reports playing or the playing
     * flag is set; an exception from the query is logged and yields false.
     */
    public static boolean isPlaying() {
        boolean playing = false;
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    return true;
                if (Player.playing)
                    return true;
            }
            playing = false;
        } catch (Exception e) {
            Log.e(TAG, "isPlaying exception", e);
        }
        return playing;
    }

    public Handler getFromHandler() {
        return handler;
    }

    /**
     * Running count handed to RateUsHelper and replaced by the value it returns.
     */
    private static int melodyCount = 0;

    private MediaPlayer.OnErrorListener errorListener;

    /**
     * Path of the last requested track; empty before any request and after stopPlaying stops a
     * track.
     */
    static String currentUrl = "";

    public static String getCurrentUrl() {
        return currentUrl;
    }

    private FragmentManager fragmentManager;


    private static PlaybackProgressObserver progressUpdater = null;

    private Player() {

    }

    /**
     * Creates the instance lazily without starting the thread; run only prepares its Looper once a
     * caller invokes start().
     */
    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    /**
     * Send simple message
     *
     * @param what message identifier
     * @param data data bundle
     */
    private void sendMessage(int what, Bundle data) {
        Message message = Message.obtain();
        message.what = what;
        if (data != null) {
            message.setData(data);
        }
        // Targets mainHandler rather than this player's command handler, so status codes never
        // re-enter the command switch.
        message.setTarget(mainHandler);
        message.sendToTarget();
        Log.i(TAG, "msg " + what + " to gallery probably sent");
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the Player, which is the first caller of getInstance.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                // Ignored while a track is preparing; otherwise the current track is stopped
                // before the new path is stored and started.
                case START_PLAYING:
                    if (!preparing) {
                        Log.w(TAG, "START_PLAYING");
                        Player.this.stopPlaying();
                        currentUrl = msg.getData().getString("trackPath");
                        Player.this.startPlaying(currentUrl);
                    }
                    break;

                case STOP_PLAYING:
                    Log.w(TAG, "STOP_PLAYING");
                    Player.this.stopPlaying();
                    break;

                case CHANGE_TRACK:
                    bundle = msg.getData();
                    currentUrl = bundle.getString("trackPath");
                    Player.this.changeTrack(currentUrl);
                    break;

                case PAUSE:
                    Player.this.pausePlaying();
                    break;

                case RESUME:
                    Player.this.resumePlaying();
                    break;


                // Releases the MediaPlayer and stops the progress observer, then interrupts this
                // thread.
                case CLOSE:
                    Log.w(TAG, "CLOSE");
                    Player.this.releasePlayer();
                    Player.this.interrupt();
                    Log.w(TAG, "player interrupted");
                    break;

                default:
                    break;
            }
        }


    };

    /**
     * Static entry point that stores a progress value on the given player and fans it out to the
     * listeners.
     */
    public static void reportProgress(Player player, int progress) {
        player.setProgress(progress);
    }


    @Override
    public void run() {
        super.run();
        // Gives this thread its own message queue; loop blocks here until the looper quits.
        Looper.prepare();
        Looper.loop();
    }

    /**
     * Releases, then recreates, the MediaPlayer and the progress observer; setError uses it when
     * the media server dies.
     */
    public void reset() {
        this.releasePlayer();
        this.createPlayer();
    }

    /**
     * Each call builds a fresh MediaPlayer and a new progress observer, starts the observer at
     * once and replaces the previous static references.
     */
    private void createPlayer() {
        mediaPlayer = new MediaPlayer();
        progressUpdater = new PlaybackProgressObserver(this);
        progressUpdater.start(Player.this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "onError");
                Player.this.setError(what, extra);
                preparing = false;
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    /**
     * A dead media server needs a fresh MediaPlayer, so it is rebuilt before the stopped state is
     * broadcast; the outside error listener receives null in place of the MediaPlayer.
     */
    private void setError(int what, int extra) {
        Log.e(Player.TAG, "setError what=" + what + ", extra=" + extra);
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            reset();
        }
        setStopped();
        if (errorListener != null) {
            errorListener.onError(null, what, extra);
        }
    }

    /**
     * Posts one callback per listener to the main thread; onStopped, onStarted and onProgress use
     * the same pattern.
     */
    protected void onLoading() {
        for (final IMediaPlayerEventsListener listener : listeners)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoading();
                }
            });

    }

    protected void onStopped() {
        for (final IMediaPlayerEventsListener listener : listeners)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStopped();
                }
            });
    }

    protected void onStarted() {
        for (final IMediaPlayerEventsListener listener : listeners)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted();
                    // Runs once per attached listener, so with two listeners each start checks the
                    // rate-us prompt twice.
                    showRateUsIfNeeded();
                }
            });

    }

    /**
     * Acts only while RateUsHelper reports that the first showing has not expired; it passes the
     * current count and the fragment manager and keeps the returned count.
     */
    final void showRateUsIfNeeded() {
        if (!RateUsHelper.getInstance().firstShowExpired())
            melodyCount = RateUsHelper.getInstance().showDuringMelodyIfNeeded(melodyCount, fragmentManager);
    }

    protected void onProgress(final int progress) {
        for (final IMediaPlayerEventsListener listener : listeners)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(progress);
                }
            });

    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }


    /**
     * Closing player, release resources
     */
    final void releasePlayer() {
        try {
            Log.v(TAG, "closing player");
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (progressUpdater != null)
                progressUpdater.stop();
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * PLAYING_STARTED is sent here before preparation and again from onPrepared once audio
     * actually starts.
     */
    final void startPlaying(final String trackPath) {
        preparing = true;
        sendMessage(PLAYING_STARTED, null);
        // Repeats until createPlayer has left a non-null MediaPlayer.
        while (Player.mediaPlayer == null) {
            createPlayer();
        }

        try {
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            sendMessage(TRACK_COMPLETED, null);
                            Player.playing = false;
                            setStopped();
                        }
                    });

            // reset returns a reused MediaPlayer to the idle state, which setDataSource requires.
            mediaPlayer.reset();
            try {
                Log.w(TAG, "set data source =" + trackPath);
                mediaPlayer.setDataSource(trackPath);
            } catch (IllegalStateException e) {
                Log.e(TAG, "set data source error", e);
                releasePlayer();
                createPlayer();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(trackPath);
            }
            // Preparation finishes asynchronously, so listeners hear loading now and started only
            // from the prepared callback.
            mediaPlayer.prepareAsync();
            onLoading();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    preparing = false;
                    Player.getMediaPlayer().start();
                    progressUpdater.start(Player.this);
                    playing = true;
                    sendMessage(PLAYING_STARTED, null);
                    Player.this.notifyStarted();
                    Log.i(TAG, "playing started ");
                }
            });
        } catch (Exception e) {
            // Clearing preparing lets later START_PLAYING commands be accepted again after a
            // failed setup.
            Log.e(TAG, "setting data source failed on track path=" + trackPath, e);
            preparing = false;

            sendMessage(PLAYER_ERROR, null);
        }
    }

    /**
     * Does nothing while a track is preparing or when nothing is playing; only a real stop clears
     * currentUrl and sends TRACK_STOPPED.
     */
    final void stopPlaying() {
        try {
            if (!preparing) {
                Log.i(TAG, "stopPlaying");
                if (Player.mediaPlayer != null && Player.mediaPlayer.isPlaying()) {
                    Player.mediaPlayer.stop();
                    currentUrl = "";
                    this.setStopped();
                    Log.i(TAG, "playing stopped");
                    sendMessage(TRACK_STOPPED, null);
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "exception on stopping", e);
        }
    }

    final void changeTrack(final String trackPath) {
    }

    /**
     * Pauses only a playing track; the paused flag lets resumePlaying tell a pause from a stop.
     */
    final void pausePlaying() {
        try {
            if (Player.mediaPlayer != null && Player.mediaPlayer.isPlaying()) {
                Log.i(TAG, "pausePlaying");
                paused = true;
                Player.mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "pausing error", e);
        }
    }

    /**
     * Restarts playback and the progress observer only after a pause; paused is cleared either
     * way, so a second RESUME does nothing.
     */
    final void resumePlaying() {
        try {
            if (Player.mediaPlayer != null && paused) {
                Log.i(TAG, "resumePlaying");
                Player.mediaPlayer.start();
                progressUpdater.start(this);
            }

            paused = false;
        } catch (IllegalStateException e) {
            Log.e(TAG, "resuming error", e);
        }
    }

    public static boolean isPreparing() {
        return preparing;
    }


    /**
     * Storing the value first lets attachEventsListener replay the latest position.
     */
    private void setProgress(int progress) {
        this.progress = progress;
        this.onProgress(progress);
    }

    final void notifyStarted() {
        this.onStarted();
    }

    /**
     * Common end state for stop, completion and errors: clears playing, stops the observer, then
     * sends progress 0 and onStopped to every listener.
     */
    final void setStopped() {
        Log.w(TAG, "setStopped");
        playing = false;
        progressUpdater.stop();
        this.setProgress(0);
        this.onStopped();
    }

    public void setErrorListener(MediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Updates the new listener synchronously, on the caller's thread, with the current started or
     * stopped state and the last progress; later events arrive through the main thread.
     */
    public void attachEventsListener(IMediaPlayerEventsListener listener) {
        listeners.add(listener);
        Log.i(TAG, "attachEventsListener isPlaying()=" + isPlaying());
        if (isPlaying())
            listener.onStarted();
        else
            listener.onStopped();
        listener.onProgress(this.progress);

    }

    /**
     * Resets the listener to stopped at position 0 before removing it; a listener not in the list
     * still receives these calls.
     */
    public void detachEventListener(IMediaPlayerEventsListener listener) {
        listener.onProgress(0);
        listener.onStopped();
        listeners.remove(listener);
    }

    public void detachAllEventListeners() {
        // Iterates over a copy because detachEventListener removes from listeners, which would
        // break iteration over the live list.
        List<IMediaPlayerEventsListener> list = new ArrayList<>(listeners);
        for (IMediaPlayerEventsListener listener : list)
            this.detachEventListener(listener);
    }


}
