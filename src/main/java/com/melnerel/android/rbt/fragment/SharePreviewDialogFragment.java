/*
 * Posts a melody item to a social network. For SN_FB and SN_VK it first shows a full-screen
 * preview; for SN_TW and SN_OK it posts straight away. The static entry point stores the item as
 * JSON, the network's ordinal and an optional background image in the arguments and makes the
 * caller the target fragment. When the dialog is shown, onCreateDialog restores these fields and
 * fills the layout. Its share button then sends the displayed message through the same posting
 * method the immediate path uses. A successful post is delivered to the target fragment's
 * onActivityResult with the network ordinal, and a failure or cancel re-enables the share button.
 */
package com.melnerel.android.rbt.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.share.IShareProviderService;
import com.melnerel.android.rbt.share.SocialNetworksManager;
import com.melnerel.android.rbt.share.SocialNetworksManager.SocialNetwork;
import com.melnerel.android.rbt.util.CompatibilityUtils;
import com.melnerel.android.rbt.util.ImageBlurringUtils;
import com.melnerel.authlib.log.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Диалоговое окно с предпросмотром поста и подтверждением для публикации.
 *
 * При успешной публикации передает результат в целевой фрагмент через onActivityResult.
 */
public class SharePreviewDialogFragment extends DialogFragment {

    /**
     * Used both as the target request code and as the request code in the result passed back on
     * success.
     */
    public static final int REQUEST_CODE_SHARE = -101;
    /**
     * RESULT_FIRST_USER is the first result code the platform leaves free for custom use.
     */
    public static final int RESULT_CODE_SUCCESS = Activity.RESULT_FIRST_USER;
    /**
     * Public because the target fragment reads the network ordinal from the result Intent under
     * this key.
     */
    public static final String EXTRA_NETWORK_TYPE = "extra_network_type";
    private static final String EXTRA_MELODY_ITEM = "extra_melody_item";
    private static final String EXTRA_BACKGROUND_IMAGE = "extra_background_image";
    /**
     * Stays null on the immediate path, where populateDialog never runs; the failure and cancel
     * callbacks check for that.
     */
    View shareButton;
    /**
     * Filled from the arguments in onCreateDialog on the preview path; the immediate path passes
     * the network as a parameter instead.
     */
    SocialNetworksManager.SocialNetwork network;
    private Item item;
    private String backgroundImage;

    /**
     * Публикация в соцсеть: для FB и VK показывает диалог предпросмотра, для TW и OK публикует сразу
     */
    public static void share(@NonNull final DialogFragment caller,
                             @NonNull Item mMelody,
                             @NonNull final SocialNetworksManager.SocialNetwork network,
                             @Nullable String backgroundImage) {

        // The instance is built even for networks that post at once, because shareToNetwork's
        // callbacks need a fragment with a target to report to.
        SharePreviewDialogFragment previewDialog = createInstance(mMelody, network, backgroundImage);
        previewDialog.setTargetFragment(caller, REQUEST_CODE_SHARE);

        FragmentActivity hostActivity = caller.getActivity();

        URL shareUrl = hostActivity != null ? getShareUrl(hostActivity) : null;

        // Without a host activity, or when the share URL resource fails to parse, nothing is shown
        // or posted.
        if (hostActivity == null || shareUrl == null) return;

        // The four cases listed are the only ones that act; any other network value does nothing.
        switch (network) {
            case SN_FB:
            case SN_VK:
                previewDialog.show(hostActivity.getSupportFragmentManager(), "share_preview");
                break;
            case SN_TW:
                // Uses the same template and description as the preview's message text, so both
                // paths post the same wording.
                String twitter = caller.getString(R.string.share_message_template_common,
                        mMelody.getDescription());

                previewDialog.shareToNetwork(hostActivity, network, twitter, shareUrl);
                break;
            case SN_OK:
                String okText = caller.getString(R.string.share_message_template_common, mMelody.getDescription());

                previewDialog.shareToNetwork(hostActivity, network, okText, shareUrl);
                break;
        }
    }

    private static SharePreviewDialogFragment createInstance(Item item,
                                                             SocialNetworksManager.SocialNetwork network,
                                                             @Nullable String backgroundImage) {
        SharePreviewDialogFragment sharePreviewDialogFragment = new SharePreviewDialogFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_MELODY_ITEM, GsonHelper.getDefaultGson().toJson(item));
        // Stored as an ordinal; onCreateDialog checks it against the enum's range before
        // converting it back.
        args.putInt(EXTRA_NETWORK_TYPE, network.ordinal());
        args.putString(EXTRA_BACKGROUND_IMAGE, backgroundImage);

        sharePreviewDialogFragment.setArguments(args);

        return sharePreviewDialogFragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog previewDialog = new Dialog(getActivity(), R.style.ShareDialog);

        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        previewDialog.setContentView(R.layout.dialog_share_preview);

        Bundle args = getArguments();
        // With no arguments, the dialog is returned with its layout unfilled.
        if (args != null) {

            String serializedMelody = args.getString(EXTRA_MELODY_ITEM, null);

            int networkOrdinal = args.getInt(EXTRA_NETWORK_TYPE, -1);

            // A missing key yields -1 for the ordinal, and an out-of-range value or missing JSON
            // dismisses the dialog instead of filling it.
            if (serializedMelody == null
                    || networkOrdinal < 0
                    || networkOrdinal >= SocialNetworksManager.SocialNetwork.values().length) {
                dismissAllowingStateLoss();
            } else {
                // Gson builds a new Item from the stored JSON, separate from the caller's object.
                item = GsonHelper.getDefaultGson().fromJson(serializedMelody, Item.class);
                network = SocialNetworksManager.SocialNetwork.values()[networkOrdinal];
                backgroundImage = args.getString(EXTRA_BACKGROUND_IMAGE, null);

                // Called only after item, network and backgroundImage are set, since
                // populateDialog reads all three.
                populateDialog(previewDialog);
            }
        }

        return previewDialog;
    }

    /**
     * Заполняет диалог: текст сообщения, иконка и название соцсети, размытый фон и кнопки
     */
    private void populateDialog(Dialog previewDialog) {

        final TextView messageText = (TextView) previewDialog.findViewById(R.id.melody_name);
        // This text is what the share button posts, read back from the view at click time.
        messageText.setText(getString(R.string.share_message_template_common, item.getDescription()));

        final ImageView networkIcon = (ImageView) previewDialog.findViewById(R.id.im_potencial_share);
        final TextView networkTextSmall = (TextView) previewDialog.findViewById(R.id.tv_potencial_share);

        // The blurred background is applied only when an image was passed to share().
        if (backgroundImage != null) {
            ImageView background = (ImageView) previewDialog.findViewById(R.id.img_user_avatar);
            ImageBlurringUtils.getInstance().setBlurredImage(getActivity(), background, backgroundImage);
        }

        // Resolved again here because the preview path needs its own copy; a parse failure
        // dismisses the dialog before any buttons are wired.
        final URL shareUrl = getShareUrl(getActivity());

        if (shareUrl == null) {
            dismissAllowingStateLoss();
            return;
        }

        switch (network) {
            case SN_FB:
                networkIcon.setImageDrawable(CompatibilityUtils.getDrawable(getActivity(), R.drawable.ic_share_fb));
                networkTextSmall.setText(R.string.share_gadu);
                break;
            case SN_VK:
                networkIcon.setImageDrawable(CompatibilityUtils.getDrawable(getActivity(), R.drawable.ic_share_vk));
                networkTextSmall.setText(R.string.share_vk);
                break;
            case SN_TW:
                networkIcon.setImageDrawable(CompatibilityUtils.getDrawable(getActivity(), R.drawable.ic_share_tw));
                networkTextSmall.setText(R.string.share_gaer);
                break;
            case SN_OK:
                networkIcon.setImageDrawable(CompatibilityUtils.getDrawable(getActivity(), R.drawable.ic_share_ok));
                networkTextSmall.setText(R.string.share_ok);
                break;
        }

        shareButton = previewDialog.findViewById(R.id.share_button);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToNetwork(getActivity(), network, messageText.getText().toString(), shareUrl);
                // Disabled right after the post starts so repeated taps don't post twice; onFail
                // and onCancel turn it back on.
                shareButton.setEnabled(false);
            }
        });

        View closeButton = previewDialog.findViewById(R.id.action_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * @return URL для постинга
     */
    @Nullable
    private static URL getShareUrl(Context context) {

        // Returns null when the string resource is not a valid URL; the error is logged and both
        // callers then stop.
        URL url = null;

        try {
            url = new URL(context.getString(R.string.share_url));
        } catch (MalformedURLException e) {
            Log.e("MelodyParametersDialogFragment", "Incorrect URL", e);
        }

        return url;
    }

    /**
     * Выполнение публикации, вызывается как сразу из {@link #share}, так и по нажатию кнопки
     */
    final void shareToNetwork(@NonNull final Activity activity,
                              @NonNull final SocialNetworksManager.SocialNetwork network,
                              @NonNull final String shareMessage,
                              @NonNull final URL shareURL) {


        SocialNetworksManager.getInstance().share(activity, network, shareMessage, shareURL, new IShareProviderService.INetworkResponseListener() {
            @Override
            public void onSuccess() {

                Intent result = new Intent();
                result.putExtra(EXTRA_NETWORK_TYPE, network.ordinal());

                // The result is delivered by calling the target's onActivityResult directly, using
                // the target set in share().
                getTargetFragment().onActivityResult(REQUEST_CODE_SHARE, RESULT_CODE_SUCCESS, result);

                // On the immediate path the dialog was never added, so it is not dismissed there.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onFail() {
                //Не выводим ошибку для FB
                if (network != SocialNetworksManager.SocialNetwork.SN_FB) {
                    Toast.makeText(activity, R.string.share_error_message, Toast.LENGTH_SHORT).show();

                    if (shareButton != null)
                        shareButton.setEnabled(true);
                }
            }

            @Override
            public void onCancel() {
                // A cancelled post re-enables the button so the user can try again from the
                // preview.
                if (shareButton != null)
                    shareButton.setEnabled(true);
            }
        });
    }
}
