/*
 * Builds the about screen. It fills a version label from the installed package info and wires two
 * rate-us buttons to one listener that opens the store and logs a statistics event. It underlines
 * the terms label, which opens the user agreement on tap, and fills the price info text. The
 * details toggle flips the expanded flag and redraws its own label through updateToggleText, which
 * also runs once at the end of onCreateView so the label starts collapsed; toggleView must be
 * assigned before that first call.
 */
package com.melnerel.android.rbt.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.activity.UserAgreementActivity;
import com.melnerel.android.rbt.data.PriceInfoHelper;
import com.melnerel.android.rbt.util.Log;
import com.melnerel.android.rbt.util.RateUsHelper;
import com.melnerel.android.rbt.util.StatisticsEvents;
import com.melnerel.statisticslib.Statistics;

public class AboutFragment extends Fragment {

    private TextView toggleView;

    boolean expanded = false;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_about_layout, container, false);

        final TextView versionView = (TextView) view.findViewById(R.id.lb_version_text);
        try {
            // The version name comes from the package info of the app's own package, looked up
            // with flags 0; if the lookup fails, the label is hidden instead of showing an
            // incomplete string.
            versionView.setText(getString(R.string.about_version, getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AboutFragment", "Error while getting package info", e);
            versionView.setVisibility(View.GONE);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUsHelper.goToMarket(getActivity());
                Statistics.getInstance().log("Оцените нас",
                        StatisticsEvents.param("Место", "Личный кабинет"));
            }
        };
        // Both buttons share one listener instance, so they log the same event with the same
        // location parameter.
        view.findViewById(R.id.btn_rate_us_1).setOnClickListener(listener);
        view.findViewById(R.id.btn_rate_us_2).setOnClickListener(listener);

        TextView termsView = (TextView) view.findViewById(R.id.lb_terms);
        String termsText = termsView.getText().toString();
        SpannableString content = new SpannableString(termsText);
        // The underline covers the whole text from index 0 to its length; an empty label gets a
        // zero-length span.
        content.setSpan(new UnderlineSpan(), 0, termsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsView.setText(content);
        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAgreementActivity.show(getActivity());
            }
        });

        toggleView = (TextView) view.findViewById(R.id.lb_toggle_details);
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                updateToggleText();
            }
        });

        TextView priceInfoView = (TextView) view.findViewById(R.id.lb_prices_info);
        priceInfoView.setText(getString(R.string.about_prices_info, PriceInfoHelper.instance().getPriceInfo()));

        updateToggleText();

        return view;
    }

    /**
     * In the collapsed state the label is about_show_price formatted with the arrow string; in the
     * expanded state it is about_hide_price. Only the first occurrence of the arrow is underlined,
     * for example an arrow of length 1 found at index 12 gets a span of 12 to 13. When indexOf
     * returns -1, as it may for the expanded text, no span is added.
     */
    final void updateToggleText() {
        String arrow = getString(R.string.arrow_right);
        String text;
        if (expanded) {
            text = getString(R.string.about_hide_price);
        }
        else {
            text = getString(R.string.about_show_price, arrow);
        }
        SpannableString content = new SpannableString(text);
        int start = text.indexOf(arrow);
        if (start > -1) content.setSpan(new UnderlineSpan(), start, start + arrow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        toggleView.setText(content);
    }
}
