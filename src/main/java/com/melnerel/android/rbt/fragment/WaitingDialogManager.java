package com.melnerel.android.rbt.fragment;

import android.app.Activity;
import android.os.Handler;

import com.melnerel.android.rbt.util.Log;

/**
 * Управляет ожидающим диалогом, отображаемым над всем UI или поверх Splash screen.
 * <p/>
 * Для полупрозрачного диалога {@link #showTransparentDialog(Activity, boolean)}
 * используется {@link WaitingTransparentDialogFragment},
 * {@link #showSplashDialog} использует {@link WaitingSplashDialogFragment} со случайно выбранным фоном.
 * <p/>
 * При вызове {@code showXXXDialog(Activity, autoDismiss=true)} диалог будет убран через 5 секунд,
 * если к тому времени он еще отображается.
 * При вызове {@code showXXXDialog(Activity, autoDismiss=false}
 * диалоговое окно не скроется, пока не будет явно вызван метод {@link #dismissDialog()}.
 * <p/>
 */

public class WaitingDialogManager {

    private static final String TAG = "WaitingDialogManager";

    private static WaitingDialogManager instance;

    /**
     * Lazily created singleton. Synchronized so concurrent first calls still create only one
     * instance.
     */
    public static synchronized WaitingDialogManager getInstance() {
        if (instance == null) {
            instance = new WaitingDialogManager();
        }
        return instance;
    }

    /**
     * Non-null exactly while a waiting dialog is managed, so at most one is shown at a time.
     */
    WaitingTransparentDialogFragment dialogFragment;

    private WaitingDialogManager() {
        /* NOP - singleton */
    }

    /**
     * Precondition: the caller has already assigned dialogFragment.
     */
    private void showDialog(Activity activity, boolean autoDismiss) {

        // Back press cannot close it. Only dismissDialog or the timeout removes it.
        dialogFragment.setCancelable(false);
        dialogFragment.show(activity.getFragmentManager(), "waiting_screen");

        if (autoDismiss) {

            // Если диалог не был убран после таймаута, уберем принудительно

            final WaitingTransparentDialogFragment fragment = dialogFragment;

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Убираем только если все еще показан тот же диалог
                    if (fragment == dialogFragment) {
                        Log.v(TAG, "Dismiss due to timeout");
                        dismissDialog();
                    }
                }
            }, 5000);
        }
    }


    /**
     * Показать полупрозрачный диалог, если никакой диалог еще не показан.
     */
    public synchronized void showTransparentDialog(Activity activity, final boolean autoDismiss) {
        // A null activity or an already managed dialog makes this a no-op.
        if (activity != null && dialogFragment == null) {
            dialogFragment = new WaitingTransparentDialogFragment();
            showDialog(activity, autoDismiss);
        }
    }

    /**
     * Показывает диалог ожидания со случайно выбранным фоновым рисунком.
     *
     * @return id фонового рисунка,
     * если используемый диалог имеет тип {@link WaitingSplashDialogFragment}, иначе 0
     */
    public synchronized int showSplashDialog(Activity activity, final boolean autoDismiss) {
        int backgroundId = 0;
        Log.v(TAG, "showSplashDialog request");
        if (activity != null && dialogFragment == null) {

            Log.v(TAG, "showSplashDialog: autoDismissOnTimeout = " + autoDismiss);

            WaitingSplashDialogFragment fragment = new WaitingSplashDialogFragment();
            backgroundId = fragment.getBackgroundId();

            dialogFragment = fragment;

            showDialog(activity, autoDismiss);

        } else if (dialogFragment instanceof WaitingSplashDialogFragment) {
            backgroundId = ((WaitingSplashDialogFragment) dialogFragment).getBackgroundId();
        }

        return backgroundId;
    }

    public synchronized void dismissDialog() {

        if (dialogFragment != null) {
            Log.v(TAG, "Dismissing dialog");
            dialogFragment.dismissAllowingStateLoss();
            // Cleared so the next show call proceeds and any pending timeout no longer matches.
            dialogFragment = null;
        }
    }
}
