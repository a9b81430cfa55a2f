/*
 * Collects a phone number in a dialog, regrouping the typed characters on each edit as 3, 3, 2 and
 * the rest. On submit, a fully grouped entry becomes an 11-character number starting with "7" and
 * goes to AuthActivity.setMsisdn before the dialog closes. The dialog scrolls to its bottom when
 * the window shrinks, and its agreement link opens the host's agreement dialog.
 */
package com.melnerel.authintlib;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class EnterMsisdnFragment extends DialogFragment{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_enter_msisdn);

        final Button b = (Button) dialog.findViewById(R.id.enter_btn);
        final ScrollView sv = (ScrollView) dialog.findViewById(R.id.scroll);
        // This is the same view as sv, so the listener measures and scrolls one ScrollView.
        final View content = dialog.findViewById(R.id.scroll);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = content.getRootView().getHeight() - content.getHeight();
                if (heightDiff > 100) { // a large height difference is most likely the keyboard
                    sv.fullScroll(sv.FOCUS_DOWN);
                }
            }
        });
        final EditText input = (EditText) dialog.findViewById(R.id.input_field);
        // formats the number as "XXX XXX-XX-XX" while typing
        input.addTextChangedListener(new TextWatcher() {
            // Holds the last text this watcher wrote. setText below fires onTextChanged again, and
            // the equality check against this value ends that nested pass instead of reformatting
            // without end.
            private String previousText = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !s.toString().trim().equals("")) {
                    if (!previousText.equals(s.toString().trim())) {
                        // Only spaces and dashes are stripped before regrouping, so any other
                        // character is grouped as if it were a digit.
                        String c = s.toString().trim().replace(" ", "").replace("-", "");
                        StringBuilder builder = new StringBuilder();
                        // e.g. "903" stays "903", "90312" becomes "903 12", "9031234" becomes "903
                        // 123-4", "9031234567" becomes "903 123-45-67"; characters past the tenth
                        // join the last group.
                        if (c.length() > 3){
                            builder.append(c.substring(0,3)).append(" ");
                            if (c.length() > 6){
                                builder.append(c.substring(3,6)).append("-");
                                if (c.length() > 8){
                                    builder.append(c.substring(6,8)).append("-").append(c.substring(8,c.length()));
                                } else {
                                    builder.append(c.substring(6,c.length()));
                                }
                            } else {
                                builder.append(c.substring(3,c.length()));
                            }
                        } else
                            builder.append(c);

                        previousText = builder.toString();
                        input.setText(builder.toString());
                        input.setSelection(previousText.length());
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly 13 characters means the full "XXX XXX-XX-XX" shape of ten grouped
                // characters; e.g. "903 123-45-67" yields "79031234567". Longer or shorter entries
                // ignore the tap.
                if (input.getText() != null && !input.getText().toString().equals("")
                        && input.getText().toString().length() == 13){
                    String msisdn = "7"+input.getText().toString().replace(" ", "").replace("-", "");
                    b.setEnabled(false);
                    ((AuthActivity)getActivity()).setMsisdn(msisdn);
                    dismiss();
                }
            }
        });

        TextView agreement = (TextView) dialog.findViewById(R.id.agreement);
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity)getActivity()).showUserAgreementDialog();
            }
        });
        return dialog;
    }
}
