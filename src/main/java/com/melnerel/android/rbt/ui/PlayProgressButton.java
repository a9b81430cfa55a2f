/*
 * Play/pause button that mirrors the shared Player's state for one music URL and draws playback
 * progress on a wheel around its icon. setMusicUrl attaches the button as a player event listener
 * only when its URL is the current one. A click sends START_PLAYING with the URL, or STOP_PLAYING,
 * to the player's handler. The player's onStarted, onLoading, onProgress and onStopped callbacks
 * then update the icon, the wheel and the loading spinner. A registered click listener hears every
 * click before any command is sent.
 */
package com.melnerel.android.rbt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.mediaplayer.IMediaPlayerEventsListener;
import com.melnerel.android.rbt.mediaplayer.Player;
import com.melnerel.android.rbt.util.Log;

/**
 * Кнопка плеера плей/пауза с возможностью отображения прогресса воспроизведения
 */
public class PlayProgressButton extends RelativeLayout implements IMediaPlayerEventsListener {

	private static final String TAG = "PlayProgressButton";

	/**
	 * Read by index in the constructor: 0 is the icon drawable, 1 the rim width, 2 the bar width
	 * and 3 the rim colour.
	 */
	private static final int[] styleAttrs = {android.R.attr.src, 
		R.attr.playProgressButtonRimWidth, 
		R.attr.playProgressButtonBarWidth, 
		R.attr.playProgressButtonRimColor};

	private ProgressWheel progressWheel;
	ProgressBar loadingBar;
	ImageView playIcon;

    private Player player = Player.getInstance();
    private String musicUrl = null;

	/**
	 * Last state applied through setPlaying. Clicks use it to choose between start and stop, and
	 * progress updates are ignored while it is false.
	 */
	boolean playing = false;
	private int rimColor;

    /**
     * Используется ли показ со скрытием колеса прогресса при воспроизведении?
	 */
	private boolean hideRimOnProgress = false;

	/**
	 * Инициализация
	 *
	 * @param context
	 * @param attrs
	 */
	public PlayProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In layout editors nothing below runs, so the child views stay null and the button is
		// left empty.
		if (isInEditMode()) return;

		// Сначала производим инициализацию и определяемся с состоянием кнопки
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.play_progress_button, this, true);

		progressWheel = (ProgressWheel) findViewById(R.id.wheel);
		loadingBar = (ProgressBar) findViewById(R.id.progress_bar);
		playIcon = (ImageView) findViewById(R.id.play_image);

		assert progressWheel != null;
		assert playIcon != null;

		TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs);

		// Falls back to ic_play_selector when no src attribute is given.
		int resId = ta.getResourceId(0, R.drawable.ic_play_selector);
		playIcon.setImageResource(resId);

		// Получаем настройки ProgressWheel
		rimColor = ta.getColor(3, progressWheel.getRimColor());
		progressWheel.setRimWidth(ta.getDimensionPixelOffset(1, progressWheel.getRimWidth()));
		progressWheel.setBarWidth(ta.getDimensionPixelOffset(2, progressWheel.getBarWidth()));

		ta.recycle();

		ta = context.obtainStyledAttributes(attrs, R.styleable.PlayProgressButton);
		setHideRimOnProgress(ta.getBoolean(0, false));
		ta.recycle();

        Log.w(TAG, "btn ctor");

        // Starts in the stopped look with an empty wheel.
        setPlaying(false);
		setProgress(0);

        Log.w(TAG, "CTOR");
	}

	public PlayProgressButton(Context context) {
		this(context, null);
	}

    /**
     * Сообщение кнопке, для какого файла она будет использоваться, т.е. в каком состоянии
     * появиться, например, при возвращении к списку треков из другого экрана.
     *
     * Если текущая в плеере композиция соответствует musicUrl, то цепляем к ней обработчик
     * событий плеера. Иначе обработчики, которые мог подцепить, ранее отцепляются.
     *
     * @param musicUrl Музыкальный файл, на который указывает url
     */
    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;

        // musicUrl must not be null here, or equals throws.
        if (musicUrl.equals(Player.getCurrentUrl())) {
            player.attachEventsListener(this);
        }
        else {
            player.detachEventListener(this);
        }
    }

    /**
     * Передаёт менеджер фрагментов плееру
     *
     * @param fm Менеджер фрагментов
     */
    public void setFragmentManager(FragmentManager fm) {
        player.setFragmentManager(fm);
    }

	public interface IPlayProgressButtonClickListener {

		void onButtonClicked(PlayProgressButton button, boolean active);
	}

	private IPlayProgressButtonClickListener buttonClickListener;


	public void setButtonClickListener(IPlayProgressButtonClickListener listener) {
		buttonClickListener = listener;
	}

	/**
	 * Устанавливает состояние кнопки: играет или не играет
	 */
	protected void setPlaying(boolean on) {
		Log.i(TAG, "setPlaying isPlaying=" + on);

		applyPlayState(on);
		playing = on;
	}

	/**
	 * Вынесенная код-реализация меняния состояния кнопки
	 */
	private void applyPlayState(boolean play) {
		loadingBar.setVisibility(View.GONE);
		playIcon.setVisibility(View.VISIBLE);
		// Image level 1 while playing and 0 otherwise. While playing the rim also takes the accent
		// colour, and the stored colour returns when playback stops.
		playIcon.setImageLevel(play?1:0);
        progressWheel.setRimColor(play ? ContextCompat.getColor(getContext(), R.color.colorAccent) : rimColor);
        // Rim visibility changes only when hideRimOnProgress is on; otherwise it is left as it
        // was.
        if (isHideRimOnProgress()) {
            progressWheel.setRimVisible(!play);
        }
	}

	/**
	 * Установка прогресса проигрывания композиции
	 */
	protected void setProgress(int progress) {
		// Converts a percentage to wheel degrees with integer arithmetic: 25 gives 25 * 360 / 100
		// = 90, and 33 gives 118, with 118.8 truncated.
		progressWheel.setProgress(progress * 360 / 100);
	}

	protected void setLoading() {
		// Shows the playing look at once. The spinner replaces the icon only if, after 500 ms, the
		// button still isn't playing and the player is still preparing, so short loads never show
		// the spinner.
		applyPlayState(true);
		playIcon.postDelayed( new Runnable() {
			@Override
			public void run() {
				if (!playing && Player.isPreparing()) {
					playIcon.setVisibility(View.INVISIBLE);
					loadingBar.setVisibility(View.VISIBLE);
				}
			}
		}, 500);
	}
	
	
	public boolean isPlaying() {
		return playing;
	}


	@Override
	public boolean performClick() {
		boolean result;
		Log.v(TAG, "performClick isPlaying = " + playing);

		// The listener receives the state from before this click takes effect.
		if (buttonClickListener != null) {
			Log.v(TAG, "performClick: extraOnClickListener.onClick(); isPlaying = " + playing);
			buttonClickListener.onButtonClicked(this, playing);
		}

		// While the player is preparing, a click sends no command and only runs the normal click
		// handling.
		if (Player.isPreparing()) {
			result = super.performClick();
		} else {
			if (playing) {
				Player.getInstance().getFromHandler().sendEmptyMessage(Player.STOP_PLAYING);
			} else {
				// Starting a different track first detaches every listener, so buttons bound to
				// other tracks stop getting events; this button then attaches itself.
				if (!Player.getCurrentUrl().equals(musicUrl)) {
                    player.detachAllEventListeners();
                }
                player.attachEventsListener(this);

				// The URL travels in the message bundle under the key trackPath.
				Bundle data = new Bundle();
				data.putString("trackPath", musicUrl);
				Message message = Player.getInstance().getFromHandler().obtainMessage(Player.START_PLAYING);
				message.setData(data);
				Player.getInstance().getFromHandler().sendMessage(message);
			}
			result = super.performClick();
		}
		return result;
	}


	@Override
	public void onStopped() {
		Log.w(TAG, "onStopped");
		// Returns to the stopped look and empties the wheel.
		setPlaying(false);
		setProgress(0);
	}

	@Override
	public void onStarted() {
		setPlaying(true);
	}

	@Override
	public void onLoading() {
		setLoading();
	}

	@Override
	public void onProgress(int percentage) {
		// Progress events that arrive while not playing, such as during loading, leave the wheel
		// unchanged.
		if (playing) {
			setProgress(percentage);
		}
	}

	public boolean isHideRimOnProgress() {
		return hideRimOnProgress;
	}

	public void setHideRimOnProgress(boolean hideRimOnProgress) {
		this.hideRimOnProgress = hideRimOnProgress;
	}

}
