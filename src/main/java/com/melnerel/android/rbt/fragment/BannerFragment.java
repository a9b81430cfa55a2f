/*
 * Shows one banner image and opens its app link when tapped. newInstance serializes the BannerInfo
 * to JSON in the arguments bundle, and onCreateView parses it back with the same Gson instance. It
 * loads the image URL through ImageLoader and keeps the app URL in appUrl, which the image click
 * handler reads. Without arguments or the JSON string, no image is loaded and taps do nothing.
 */
package com.melnerel.android.rbt.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.model.BannerInfo;

public class BannerFragment extends Fragment {

    private static final String ARG_BANNER_INFO = "arg_banner_info";

    private String appUrl;

    public static BannerFragment newInstance(@NonNull BannerInfo bannerInfo) {
        Bundle args = new Bundle();
        // Storing the banner as a JSON string in the arguments lets a recreated fragment rebuild
        // it from the bundle alone.
        args.putString(ARG_BANNER_INFO, GsonHelper.getDefaultGson().toJson(bannerInfo));
        BannerFragment fragment = new BannerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public BannerFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_banner_layout, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.iv_banner);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppUrl();
            }
        });

        Bundle args = getArguments();
        if(args != null) {
            String bannerItemInfo = args.getString(ARG_BANNER_INFO, null);
            if(bannerItemInfo != null) {
                BannerInfo bannerInfo = GsonHelper.getDefaultGson().fromJson(bannerItemInfo, BannerInfo.class);
                String imageUrl = bannerInfo.getImageUrl();
                // appUrl is assigned even when it is null; openAppUrl then ignores clicks.
                appUrl = bannerInfo.getAppUrl();
                if (imageUrl != null) ImageLoader.getInstance().displayImage(imageUrl, imageView);
            }
        }

        return view;
    }

    /**
     * Does nothing while appUrl is null; otherwise it starts an ACTION_VIEW intent for the parsed
     * URI.
     */
    final void openAppUrl() {
        if(appUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            this.startActivity(intent);
        }

    }

}
