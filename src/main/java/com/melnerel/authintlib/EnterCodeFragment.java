/*
 * Asks for a numeric confirmation code in a dialog. The enter button stays enabled only while
 * parseCode accepts the text, and a click hands the accepted code to AuthActivity.setCode before
 * the dialog closes. The form scrolls to its bottom when the window shrinks. The agreement link
 * opens the host's agreement dialog, so the host must be an AuthActivity.
 */
package com.melnerel.authintlib;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melnerel.authlib.log.Log;

public class EnterCodeFragment extends DialogFragment {

    public EnterCodeFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_enter_code);
        // This sets the soft-input mode of the host activity's window, not of this dialog's
        // window, and it stays set after the dialog closes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // scroll to the button when the soft keyboard shows
        final ScrollView sv = (ScrollView) dialog.findViewById(R.id.scroll);
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener runs on every layout pass; e.g. a 1200 px root over a 700 px scroll
                // view gives 500, above the threshold, so the form scrolls to the bottom.
                int heightDiff = sv.getRootView().getHeight() - sv.getHeight();
                if (heightDiff > 100) { // a large height difference is most likely the keyboard
                    sv.fullScroll(sv.FOCUS_DOWN);
                }
            }
        });
        final Button b = (Button) dialog.findViewById(R.id.enter_btn);
        final EditText input = (EditText) dialog.findViewById(R.id.input_field);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("EnterCodeFragment", "onTextChanged s=" + s);
                // The whole field is parsed again on each change, so "123" disables the button and
                // "1234" enables it.
                String parsed = parseCode(input.getText());
                if (parsed == null) {
                    b.setEnabled(false);
                } else {
                    b.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String parsed = parseCode(input.getText());
                // The text is checked again on click because the watcher only runs after an edit;
                // the button is disabled before dismissing, so further taps do nothing.
                if (parsed != null) {
                    ((AuthActivity) getActivity()).setCode(parsed);
                    b.setEnabled(false);
                    dismiss();
                }
            }
        });
        TextView agreement = (TextView) dialog.findViewById(R.id.agreement);
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity) getActivity()).showUserAgreementDialog();
            }
        });
        return dialog;
    }

    // returns the trimmed code if it is a 4 to 6 digit number, otherwise null
    final String parseCode(Editable editable) {
        String code = null;
        // Whitespace-only text passes this check but trims to "" and then fails the length test.
        // For example, " 12345 " returns "12345", while "12a4" and "1234567" return null.
        if (editable != null && !editable.toString().equals("")) {
            String inputCode = editable.toString().trim();
            if (inputCode.length() > 3 && inputCode.length() < 7 && inputCode.matches("[0-9]+")) {
                try {
                    Integer.parseInt(inputCode);
                    code = inputCode;
                } catch (NumberFormatException e) {
                    Log.e("EnterCodeFragment", e);
                }
            }
        }
        return code;
    }
}
