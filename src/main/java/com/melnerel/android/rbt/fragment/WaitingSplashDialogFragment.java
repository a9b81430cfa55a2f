/*
 * Full-screen, title-less variant of the waiting dialog whose background is chosen at random from
 * three drawables. The choice is made once, when the instance is created, so getBackgroundId gives
 * the same id before and after the dialog is built.
 */
package com.melnerel.android.rbt.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.util.CompatibilityUtils;

import java.util.Random;

public class WaitingSplashDialogFragment extends WaitingTransparentDialogFragment {

    /**
     * Фоновые рисунки диалогового окна ожидания, из которых случайно выбирается один
     */
    private final int[] backgroundIds = {
            R.drawable.dialog_background_xhdpi,
            R.drawable.dialog_background_hdpi,
            R.drawable.dialog_background_mdpi
    };

    // Фон выбирается один раз при создании фрагмента
    private int backgroundId = backgroundIds[new Random().nextInt(backgroundIds.length)];


    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public WaitingSplashDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.WaitingSplashDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background leaves only the splash layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.activity_splash);

        View background = dialog.findViewById(R.id.image_background);
        // If the layout has no image_background view, the chosen drawable is not applied, but its
        // id is still reported.
        if (background != null) {
            CompatibilityUtils.setViewBackground(background, CompatibilityUtils.getDrawable(getActivity(), backgroundId));
        }

        return dialog;
    }

    public int getBackgroundId() {
        return backgroundId;
    }
}
