/*
 * Asks the user to accept the agreement before continuing, with a checkbox, an underlined label
 * that opens the agreement dialog, and two buttons. Both buttons report their outcome to the host
 * AuthActivity through setPermissionGranted; accepting needs the box ticked, declining does not.
 */
package com.melnerel.authintlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class PermissionDialog extends DialogFragment{
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView, so the XML root's layout parameters are not applied.
        View view = inflater.inflate(R.layout.fragment_permission, null);

        TextView tv = (TextView) view.findViewById(R.id.checkbox_txt);
        final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
        Button button1 = (Button) view.findViewById(R.id.button1);
        Button button2 = (Button) view.findViewById(R.id.button2);

        String text = getResources().getString(R.string.i_do_accept_agreement);
        SpannableString content = new SpannableString(text);
        // Underlines every character of the label, which is the tap target for the agreement
        // dialog.
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        tv.setText(content);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity)getActivity()).showUserAgreementDialog();
            }
        });

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity)getActivity()).setPermissionGranted(false);
                dismiss();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unticked box keeps the dialog open and shows a toast, so true is reported
                // only after the box is ticked.
                if (cb.isChecked()) {
                    ((AuthActivity) getActivity()).setPermissionGranted(true);
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.attention_toast_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
