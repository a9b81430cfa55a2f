/*
 * Shows the "text" argument with an OK button. Tapping OK dismisses the dialog and closes the host
 * AuthActivity with the "error_code" argument under ERROR_CODE, or with auth_result false when
 * that argument is missing or negative.
 */
package com.melnerel.authintlib;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class InfoFragmentDialog extends DialogFragment {

    public InfoFragmentDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the default dialog theme, unlike the other dialogs here, which use customDialog.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_info_dialog);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // -1 stands for a missing argument; zero and any positive code take the ERROR_CODE
                // branch.
                int errCode = getArguments().getInt("error_code", -1);
                if (errCode>-1) {
                    ((AuthActivity) getActivity()).close("ERROR_CODE", errCode);
                } else {
                    ((AuthActivity) getActivity()).close("auth_result", false);
                }
            }
        });
        TextView infoTxt = (TextView) dialog.findViewById(R.id.txt);
        infoTxt.setText(getArguments().getString("text"));
        return dialog;
    }
}
