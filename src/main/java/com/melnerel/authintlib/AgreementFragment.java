/*
 * Shows the text in the "agreement" argument in a dialog with a WebView and a close control. The
 * argument is loaded as a page when URLUtil accepts it as a URL, and as HTML body content
 * otherwise.
 */
package com.melnerel.authintlib;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.TextView;

public class AgreementFragment extends DialogFragment {

    public AgreementFragment() {
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_agreement);

        TextView tvBtn = (TextView) dialog.findViewById(R.id.close_btn);
        tvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        WebView wvAgreementText = (WebView) dialog.findViewById(R.id.wvAgreementText);
        // Arguments must be set, as AuthActivity.showUserAgreementDialog does; a null agreement
        // leaves the WebView blank.
        String agreement = getArguments().getString("agreement");

        // the agreement is either a URL or inline HTML body text
        if (agreement!=null){
            if (URLUtil.isValidUrl(agreement)){

                wvAgreementText.loadUrl(agreement);

            } else {
                // Any text that fails isValidUrl, including an address without a scheme prefix,
                // lands here; e.g. "<b>Terms</b>" becomes
                // "<html><body><b>Terms</b></body></html>".
                String data = "<html><body>" + agreement + "</body></html>";

                wvAgreementText.loadData(data, "text/html; charset=UTF-8", null);
            }
        }

        return dialog;
    }
}
