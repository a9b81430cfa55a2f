/*
 * Routes share requests to per-network provider singletons chosen by the SocialNetwork enum, and
 * passes lifecycle events on to them. Callers must run initSocialNetworks first, because share and
 * processOnActivityResultEvent skip any provider whose isInitialized is false. share posts at once
 * when the provider is already authorized. Otherwise it authorizes first and posts from the
 * success callback, handing failure and cancel to the caller's listener. Resume and pause events
 * go to the Facebook provider alone.
 */
package com.melnerel.android.rbt.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.melnerel.android.rbt.R;

import java.net.URL;

import unnamed.FacebookShareProvider;
import unnamed.OdnoklassnikiShareProvider;
import unnamed.TwitterShareProvider;
import unnamed.VkShareProvider;

public class SocialNetworksManager {

    public enum SocialNetwork {
        SN_FB, SN_VK, SN_TW, SN_OK
    }

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static SocialNetworksManager instance;

    private SocialNetworksManager() {

    }

    public static SocialNetworksManager getInstance() {
        if (instance == null) {
            instance = new SocialNetworksManager();
        }
        return instance;
    }

    /**
     * Maps each enum value to its provider's singleton. Every current value has a case, so the
     * default throw is reached only by a value added to the enum without a matching case.
     */
    private static IShareProviderService serviceFor(SocialNetwork socialNetwork) {
        switch (socialNetwork) {
            case SN_FB:
                return FacebookShareProvider.getInstance();
            case SN_VK:
                return VkShareProvider.getInstance();
            case SN_TW:
                return TwitterShareProvider.getInstance();
            case SN_OK:
                return OdnoklassnikiShareProvider.getInstance();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Share something
     *
     * @return true if network was initialized, false otherwise
     */
    public boolean share(@NonNull final Activity activity,
                         @NonNull final SocialNetwork socialNetwork,
                         @NonNull final String textBody, @NonNull final URL shareUrl,
                         @NonNull final IShareProviderService.INetworkResponseListener listener) {
        // Stays false only when the provider isn't initialized. True means a post or an
        // authorization was started, not that sharing succeeded; the real outcome arrives through
        // the listener.
        boolean result = false;
        final IShareProviderService service = serviceFor(socialNetwork);
        if (service != null && service.isInitialized()) {
            if (service.isAuthorized()) {
                result = true;
                service.post(activity, textBody, shareUrl, listener);
            } else {
                // Wraps the caller's listener. A successful authorization leads straight to the
                // post, which then reports to the caller's listener itself, while failure and
                // cancel are forwarded unchanged.
                service.authorize(activity, new IShareProviderService.INetworkResponseListener() {
                    @Override
                    public void onSuccess() {
                        service.post(activity, textBody, shareUrl, listener);
                    }

                    @Override
                    public void onFail() {
                        listener.onFail();
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }
                });
                result = true;
            }
        }
        return result;
    }


    public void initSocialNetworks(Context context) {
        for (SocialNetwork sn : SocialNetwork.values()) {
            final IShareProviderService service = serviceFor(sn);
            if (service != null) {
                // Every provider except SN_OK uses the one-argument init. SN_OK gets the context
                // plus its app id and app key read from string resources.
                if (sn != SocialNetwork.SN_OK) {
                    service.init(context);
                } else {
                    service.init(context,
                            context.getString(R.string.ok_appid),
                            context.getString(R.string.ok_app_key));
                }
            }
        }
    }

    /**
     * В случае обработки действия, вызванного SDK социальной сети, которое возвращает результат,
     * вызывающая Activity должна в методе onActivityResult() вызывать этот метод.
     */
    public void processOnActivityResultEvent(int requestCode, int resultCode, Intent data) {
        // Every initialized provider receives each result, whatever requestCode it carries; none
        // is picked out by code.
        for (SocialNetwork sn : SocialNetwork.values()) {
            final IShareProviderService service = serviceFor(sn);
            if (service != null && service.isInitialized()) {
                service.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Эмулируем определённые события в работе Facebook SDK
     */
    public void onActivityResume(@NonNull final Activity activity) {
        FacebookShareProvider.activateApp(activity);
    }

    /**
     * Counterpart of onActivityResume, also sent only to the Facebook provider.
     */
    public void onActivityPause(final Activity activity) {
        FacebookShareProvider.deactivateApp(activity);
    }
}
