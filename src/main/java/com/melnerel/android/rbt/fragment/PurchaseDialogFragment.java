/*
 * Shows a full-screen purchase card for one melody, where the user can preview it, share it and
 * buy it. The factories store the category and item as JSON in the arguments. onCreateDialog binds
 * the views, parses the item and then fills the texts and picks which buttons to show. A purchase
 * click leads through requestPhonePermissions, an optional permission round trip and authorize
 * into PurchaseHelper, and onAuthLibResult then starts the purchase and handles its result code.
 * For a free item, a completed share, reported through onActivityResult or onResume, starts the
 * purchase itself. The fields purchaseStarted, selectedSocialNetwork and smsPermissionRequested
 * carry state between these callbacks.
 */
package com.melnerel.android.rbt.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnerel.android.rbt.App;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.activity.UserAgreementActivity;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.IAuthLibResponseListener;
import com.melnerel.android.rbt.data.MemoryCacheManager;
import com.melnerel.android.rbt.data.PriceInfoHelper;
import com.melnerel.android.rbt.data.PurchaseHelper;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager;
import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.mediaplayer.Player;
import com.melnerel.android.rbt.share.SocialNetworksManager;
import com.melnerel.android.rbt.ui.PlayProgressButton;
import com.melnerel.android.rbt.ui.PurchaseButtonsLayout;
import com.melnerel.android.rbt.util.ImageBlurringUtils;
import com.melnerel.android.rbt.util.Log;
import com.melnerel.android.rbt.util.StatisticsEvents;
import com.melnerel.authlib.AuthHelper;
import com.melnerel.statisticslib.Statistics;

/**
 * Implements IAuthLibResponseListener because it passes itself to PurchaseHelper.auth and
 * PurchaseHelper.purchase and handles both outcomes in onAuthLibResult.
 */
public class PurchaseDialogFragment extends DialogFragment implements IAuthLibResponseListener {

    /**
     * One shared fallback category for every instance; setBackgroundPicture recognises it by
     * identity, not by content.
     */
    private static final Category defaultCategory = new Category();

    static {
        // Becomes categoryTitle, and so appears in the purchase statistics, when neither the
        // arguments nor the cache yield a category.
        defaultCategory.name = "N/A";
    }

    /**
     * Static, so the authorization statistic is logged at most once per process, across every
     * instance of this dialog.
     */
    private static boolean authStatisticsLogged = false;

    /**
     * Set in fillInfo to the search-result label when a search query was passed, otherwise to the
     * category name; it is used only in statistics.
     */
    String categoryTitle;
    private Category category;
    private TextView closeButton;
    private TextView purchasedLabel;
    private TextView agreementTextView;
    // Выбранная соцсеть в режиме шеринга
    private SocialNetworksManager.SocialNetwork selectedSocialNetwork = null;
    // Покупка была инициирована
    private boolean purchaseStarted = false;
    // Доп параметр покупки
    private String purchaseParam = null;
    // Флаг запроса разрешения на чтение SMS
    private boolean smsPermissionRequested = false;
    protected ImageView imgCategoryLogo;
    /**
     * Parsed from the arguments in initData; while it is null, fillInfo does nothing.
     */
    protected Item item;
    protected TextView priceInfo;
    private TextView titleView;
    private TextView artistView;
    private TextView paymentNoteView;
    private PlayProgressButton playButton;
    /**
     * Built in fillInfo from the parent_section argument, e.g. "Top" gives "Карточка мелодии
     * (Top)", and reported as the place in statistics.
     */
    String sectionName;

    /**
     * Made visible by showPurchased only for paid items; it also holds the share buttons for paid
     * items.
     */
    private LinearLayout paidButtonsLayout;
    /**
     * Holds the share buttons for free items, shown instead of the purchase buttons until a share
     * unlocks the purchase.
     */
    private LinearLayout freeButtonsLayout;
    PurchaseButtonsLayout purchaseButtons;

    /**
     * Stays null until setBackgroundPicture runs, and is then passed to every share preview.
     */
    String backgroundImageUrl;
    String searchQuery = null;

    /**
     * Reuses the other factory's Bundle and adds the query; a null query is stored as null, so
     * fillInfo treats the card as not coming from search.
     */
    public static PurchaseDialogFragment newInstance(Category category, Item item, String sectionName, @Nullable String searchQuery) {
        PurchaseDialogFragment fragment = newInstance(category, item, sectionName);
        Bundle args = fragment.getArguments();
        args.putString("search_query", searchQuery);
        fragment.setArguments(args);
        return fragment;
    }

    public static PurchaseDialogFragment newInstance(@Nullable Category category, @NonNull Item item, @Nullable String sectionName) {
        PurchaseDialogFragment fragment = new PurchaseDialogFragment();
        setFragmentArguments(fragment, category, item, sectionName);
        return fragment;
    }

    /**
     * A null category is stored as an empty string rather than as Gson output, so fillInfo falls
     * back to the cache lookup; the item is always serialized.
     */
    protected static void setFragmentArguments(@NonNull PurchaseDialogFragment fragment, @Nullable Category category, @Nullable Item item, String parentSection) {
        Bundle args = new Bundle();
        String catJson = GsonHelper.getDefaultGson().toJson(category);
        args.putString("category_json", category == null ? "" : catJson);
        args.putString("melody_item_json", GsonHelper.getDefaultGson().toJson(item));
        args.putString("parent_section", parentSection);
        fragment.setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Protected, so a subclass can supply a differently styled Dialog while keeping the same
        // setup below.
        Dialog dialog = createStyledDialog();
        // Window features have to be requested before setContentView, so this call must stay ahead
        // of the layout inflation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_purchase);

        // Order matters: views must be bound before fillInfo writes to them, and initData must
        // parse the item first because fillInfo returns early when the item is null.
        initElements(dialog);
        initData();
        fillInfo();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Sends the stop message to the shared Player, so a preview started from this card does
        // not keep playing after the dialog closes.
        Player.getInstance().getFromHandler().sendEmptyMessage(Player.STOP_PLAYING);
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult logs VK and FB shares at once and clears the selection, so this path
        // covers the other networks once the fragment resumes.
        if (selectedSocialNetwork != null)
            logSocialShare();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code -101 with result code 1 and a non-null Intent is handled; every other
        // result is ignored.
        if (requestCode == -101 && resultCode == 1 && data != null) {
            int nt = data.getIntExtra("extra_network_type", 0);
            // A missing extra defaults to 0, the first constant, and an out-of-range value returns
            // without changing the selection; e.g. with four constants, 4 or -1 is rejected.
            if (nt < 0 || nt >= SocialNetworksManager.SocialNetwork.values().length) {
                return;
            }

            selectedSocialNetwork = SocialNetworksManager.SocialNetwork.values()[nt];
            // VK and FB shares are logged here right away; any other network stays selected until
            // onResume.
            if (selectedSocialNetwork == SocialNetworksManager.SocialNetwork.SN_VK ||
                    selectedSocialNetwork == SocialNetworksManager.SocialNetwork.SN_FB) {
                logSocialShare();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Undoes the registration made in requestPhonePermissions, so the activity stops
        // forwarding later permission results to this fragment.
        if (getActivity() instanceof IPermissionRequestResultListener) {
            ((IPermissionRequestResultListener) getActivity()).setPermissionResultListener(null);
        }

        // Starts as true only when there is at least one result, so an empty array counts as
        // denied; e.g. [GRANTED, DENIED] ends false.
        boolean allPermissionsGranted = grantResults.length > 0;
        for (int res : grantResults) {
            allPermissionsGranted &= res == PackageManager.PERMISSION_GRANTED;
        }

        switch (requestCode) {
            // Code 10 comes from the SMS-only request, which is made only when phone state is
            // already granted, so authorization proceeds whether or not SMS was granted.
            case 10: {
                if (allPermissionsGranted) {
                    authorize();
                } else {
                    authorize();
                    Toast.makeText(getActivity(), R.string.msg_sms_permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Code 11 comes from the request for all three permissions; if it is denied,
            // authorization can still go ahead when phone state alone is granted.
            case 11: {
                if (allPermissionsGranted) {
                    authorize();
                } else {
                    // Даже если пользователь запретил чтение SMS можно оплачивать
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED)
                        authorize();
                    else {
                        // Without phone state no authorization starts, so the loading state is
                        // cleared here, posted on the button layout's queue with a 400 ms delay.
                        purchaseButtons.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                purchaseButtons.setLoadingCancelled();
                            }
                        }, 400);

                        Toast.makeText(getActivity(), R.string.msg_permissions_denied, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            default: {
                // Any other request code is only logged and changes no state.
                Log.e("PurchaseDialogFragment", "Unhandled permission request result for requestCode = " + requestCode);
                break;
            }
        }

    }

    /**
     * Thanks the user, unlocks the purchase for a free item and logs the share under a readable
     * network name, with "-" for any network not listed.
     */
    private void logSocialShare() {
        if (selectedSocialNetwork == null)
            return;

        Toast.makeText(getActivity(), R.string.msg_thanks_for_share, Toast.LENGTH_SHORT).show();

        // purchaseStarted is set only in showPurchased, so after a finished purchase a later share
        // no longer starts a new one.
        if (!purchaseStarted && item.isFree()) {
            setSinglePurchaseButtonViewMode();
            performSetButtonClick();
        }

        String name = "-";

        if (selectedSocialNetwork == SocialNetworksManager.SocialNetwork.SN_FB) {
            name = "Facebook";
        } else if (selectedSocialNetwork == SocialNetworksManager.SocialNetwork.SN_VK) {
            name = "Вконтакте";
        } else if (selectedSocialNetwork == SocialNetworksManager.SocialNetwork.SN_TW) {
            name = "Twitter";
        } else if (selectedSocialNetwork == SocialNetworksManager.SocialNetwork.SN_OK) {
            name = "Одноклассники";
        }

        Statistics.getInstance().log("Покупка за лайк",
                name,
                item.statisticsInfo());
        // Clearing the selection keeps onResume from logging and acting on the same share a second
        // time.
        selectedSocialNetwork = null;
    }

    protected void performSetButtonClick() {
        // The runnable goes onto the view's message queue, so the loading state and the permission
        // check run later on the main thread rather than inside the current callback.
        purchaseButtons.post(new StartPurchaseRunnable(this));
    }

    protected void performMelodyPurchase() {
        // purchaseParam is whatever setParam2 stored last; in this class initData always resets it
        // to null.
        PurchaseHelper.purchase(getActivity(), this, item.melodyId, purchaseParam);

        // The search statistics are logged only for a non-empty query, so a card opened outside
        // search skips both events.
        if (searchQuery != null && searchQuery.length() > 0) {
            Statistics.getInstance().log("Поисковый запрос", searchQuery, item.statisticsInfo());
            Statistics.getInstance().log("Поиск", StatisticsEvents.param("Покупка", item.statisticsInfo()));
        }
    }

    /**
     * Начало авторизации пользователя.
     */
    private void authorize() {
        // Passing false hides the close text button and shows the purchase buttons layout.
        setPurchaseButtonsVisible(false);
        // The outcome arrives through onAuthLibResult, where request code 8900 without an error
        // starts the purchase.
        PurchaseHelper.auth(getActivity(), this);
        // The static flag limits this event to the first authorization in the process.
        if (!authStatisticsLogged) {
            Statistics.getInstance().log("Авторизация", "Место", "Карточка мелодии");
            authStatisticsLogged = true;
        }
    }

    /**
     * Проверка разрешений на телефон и SMS, их запрос при необходимости и запуск авторизации.
     */
    final void requestPhonePermissions() {
        // Three cases: all three permissions granted authorizes at once; phone state granted and
        // SMS already asked once authorizes without SMS; anything else falls through to a
        // permission request.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED) {

            // Доступ к SMS дан, авторизуемся
            authorize();
            return;
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED && smsPermissionRequested) {

            // Разрешения на SMS уже запрашивались, авторизуемся без них
            authorize();
            return;
        }


        // Подписываемся на результат запроса разрешений
        if (getActivity() instanceof IPermissionRequestResultListener) {
            ((IPermissionRequestResultListener) getActivity()).setPermissionResultListener(this);
        }

        // Доступ к телефону есть, запрашиваем только SMS
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            // The rationale toast is only an extra hint; the request below is made whether or not
            // it is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_SMS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.RECEIVE_SMS)) {

                Toast.makeText(getActivity(),
                        R.string.msg_rationale_sms,
                        Toast.LENGTH_SHORT).show();
            }

            // Request code 10 selects the SMS-only branch in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{
                            Manifest.permission.READ_SMS,
                            Manifest.permission.RECEIVE_SMS
                    },
                    10);

            // Set as soon as the request is made, so the next click with phone state granted skips
            // straight to authorize even if SMS was denied.
            smsPermissionRequested = true;

        } else {

            // Any one of the three permissions needing a rationale is enough to show the combined
            // toast.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_PHONE_STATE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_SMS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.RECEIVE_SMS)) {

                Toast.makeText(getActivity(),
                        R.string.msg_rationale_phone_and_sms,
                        Toast.LENGTH_SHORT).show();
            }

            // Code 11 selects the three-permission branch; smsPermissionRequested is not set here,
            // so after a denial the next click asks again.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_SMS,
                            Manifest.permission.RECEIVE_SMS
                    },
                    11);
        }
    }

    @NonNull
    protected Dialog createStyledDialog() {
        // The dialog uses PurchaseDialogTheme; subclasses may override this to supply another
        // Dialog.
        return new Dialog(getActivity(), R.style.PurchaseDialogTheme);
    }

    protected void initData() {
        // Without arguments or without item JSON the dialog dismisses itself, and item stays null
        // so fillInfo does nothing.
        if (getArguments() != null && getArguments().getString("melody_item_json", null) != null) {
            String itemJson = getArguments().getString("melody_item_json");
            item = GsonHelper.getDefaultGson().fromJson(itemJson, Item.class);
        } else {
            dismissAllowingStateLoss();
            return;
        }
        // Resets the purchase parameter on every creation; a subclass can call setParam2
        // afterwards to pass its own value.
        setParam2(null);
    }

    protected void fillInfo() {
        if (item == null)
            return;

        // The category is chosen in this order: the JSON argument, then the cache by
        // item.categoryId, then the shared defaultCategory.
        String catJson = getArguments().getString("category_json");
        if (catJson == null || "".equals(catJson)) {
            if (item.categoryId != null) {
                category = MemoryCacheManager.instance().getCategory(item.categoryId);
            }

            if (category == null) {
                category = defaultCategory;
            }
        } else {
            category = GsonHelper.getDefaultGson().fromJson(catJson, Category.class);
        }

        sectionName = getArguments().getString("parent_section", "");
        sectionName = "Карточка мелодии (" + sectionName + ")";

        searchQuery = getArguments().getString("search_query", null);
        // A search query, even an empty one, replaces the category name with the search-result
        // label.
        categoryTitle = searchQuery != null ? getResources().getString(R.string.cat_search_result) : category.name;

        titleView.setText(item.title);

        boolean hideArtistName;
        // When the item has a category id, the cached flag wins even over a category passed in the
        // arguments; otherwise a null flag on the category counts as false.
        if (item.categoryId != null) {
            hideArtistName = MemoryCacheManager.instance().getCategoryHideArtistName(item.categoryId);
        } else if (category.hideArtistName == null) {
            hideArtistName = false;
        } else {
            hideArtistName = category.hideArtistName;
        }

        // INVISIBLE rather than GONE keeps the artist line's space, so the layout does not shift.
        artistView.setVisibility(hideArtistName ? View.INVISIBLE : View.VISIBLE);
        if (!hideArtistName) {
            artistView.setText(item.getArtistName());
        }

        playButton.setMusicUrl(item.musicUrl);
        playButton.setFragmentManager(getFragmentManager());
        playButton.setButtonClickListener(new PlayButtonClickListener(this));
        // When this button is not already playing, any current playback is stopped, so an old
        // preview does not carry over into this card.
        if (!playButton.isPlaying()) {
            Player.getInstance().getFromHandler().sendEmptyMessage(Player.STOP_PLAYING);
        }

        // When the AuthHelper check passes, prices and purchase options are shown; otherwise only
        // the msg_bln_only text is shown and every purchase control is hidden.
        if (AuthHelper.isBeeline(getActivity())) {
            PurchaseHelper.logoutIfSIMCardChanged(getActivity());

            String paymentNote;
            // A free item first offers only the share buttons and keeps the purchase buttons
            // hidden until logSocialShare reveals them; a paid item shows its price with the
            // purchase buttons.
            if (item.isFree()) {
                setupShareButtons(freeButtonsLayout);
                priceInfo.setText(getString(R.string.price_info_without_prolong_price, item.period));
                freeButtonsLayout.setVisibility(View.VISIBLE);
                purchaseButtons.setVisibility(View.INVISIBLE);
                paymentNote = getString(R.string.msg_payment_note_free, item.prolongatePrice, item.period);
            } else {
                setupShareButtons(paidButtonsLayout);
                priceInfo.setText(getString(R.string.price_info, item.price, item.period));
                paymentNote = getString(R.string.msg_payment_note);
            }

            paymentNoteView.setText(paymentNote);
            // Text from PriceInfoHelper comes first; an empty string falls back to a resource that
            // embeds the user agreement string, so the underline below still finds it.
            String priceInfoMessage = PriceInfoHelper.instance().getPriceInfo();
            if (priceInfoMessage.length() <= 0) {
                priceInfoMessage = getString(R.string.price_info_prolong_without_price, getString(R.string.user_agreement));
            }

            SpannableString s = new SpannableString(priceInfoMessage);
            final String userAgreement = getString(R.string.user_agreement);
            // Only the first occurrence is underlined; e.g. if it starts at index 5 and is 14
            // characters long, the span covers 5 to 19, and -1 leaves the text plain.
            int start = priceInfoMessage.indexOf(userAgreement);
            if (start > -1) {
                s.setSpan(new UnderlineSpan(), start, start + userAgreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            agreementTextView.setText(s);
        } else {
            priceInfo.setText(R.string.msg_bln_only);
            paymentNoteView.setVisibility(View.INVISIBLE);
            agreementTextView.setVisibility(View.INVISIBLE);

            paidButtonsLayout.setVisibility(View.INVISIBLE);
            freeButtonsLayout.setVisibility(View.INVISIBLE);
            // Passing true shows the close button and hides the purchase buttons, so no purchase
            // can start from this card.
            setPurchaseButtonsVisible(true);
        }
        setBackgroundPicture();
    }

    protected void setBackgroundPicture() {
        // Screen size in pixels, used to request a background sized for this display.
        int backgroundImageWidth = getResources().getDisplayMetrics().widthPixels;
        int backgroundImageHeight = getResources().getDisplayMetrics().heightPixels;

        // Identity check: a category from the arguments with the name "N/A" is a different object,
        // so it still gets its background.
        if (category == defaultCategory) {
            imgCategoryLogo.setImageResource(R.drawable.logo_category_placeholder);
        } else {
            setBackgroundImageUrl(category.getSizedBackgroundUrl(backgroundImageWidth, backgroundImageHeight));
            // When the category yields no sized URL, the placeholder is shown and
            // backgroundImageUrl stays null for the share previews.
            if (backgroundImageUrl != null) {
                ImageBlurringUtils.getInstance().setBlurredImage(getActivity(), imgCategoryLogo, backgroundImageUrl);
            } else {
                imgCategoryLogo.setImageResource(R.drawable.logo_category_placeholder);
            }
        }
    }

    /**
     * Every ID used here must exist in fragment_purchase; the static listener classes hold the
     * fragment through an explicit field.
     */
    protected void initElements(Dialog dialog) {
        ImageView btnClose = (ImageView) dialog.findViewById(R.id.btnClose);
        playButton = (PlayProgressButton) dialog.findViewById(R.id.btnPlay);
        purchasedLabel = (TextView) dialog.findViewById(R.id.purchase_purchased_label);

        titleView = (TextView) dialog.findViewById(R.id.tv_song_title);
        artistView = (TextView) dialog.findViewById(R.id.tv_song_artist);
        priceInfo = (TextView) dialog.findViewById(R.id.tv_purchase_info);
        paymentNoteView = (TextView) dialog.findViewById(R.id.msg_payment);

        purchaseButtons = (PurchaseButtonsLayout) dialog.findViewById(R.id.set_purchase_buttons);
        paidButtonsLayout = (LinearLayout) dialog.findViewById(R.id.ll_paid_buttons);
        freeButtonsLayout = (LinearLayout) dialog.findViewById(R.id.set_purchase_buttons_layout);
        imgCategoryLogo = (ImageView) dialog.findViewById(R.id.imgCategoryLogo);
        closeButton = (TextView) dialog.findViewById(R.id.btn_close);
        agreementTextView = (TextView) dialog.findViewById(R.id.tv_agreement);

        btnClose.setOnClickListener(new CloseClickListener(this));

        // The initial button starts the permission and authorization flow, the left one sets the
        // melody as default, and the right one opens the melody settings.
        purchaseButtons.setOnInitialButtonListener(new PurchaseClickListener(this));

        purchaseButtons.setOnLeftButtonListener(new SetDefaultMelodyClickListener(this));

        purchaseButtons.setOnRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is dismissed first, and the settings dialog is then shown on the
                // activity's fragment manager.
                dismissAllowingStateLoss();
                openMelodySettings();
            }
        });

        // This close control and btnClose both dismiss the dialog; authorize and
        // setPurchaseButtonsVisible also switch this one's visibility.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        agreementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAgreementActivity.show(getActivity());
            }
        });
    }

    /**
     * Used when a share unlocks a free item: the share layout is swapped for the purchase buttons.
     */
    protected void setSinglePurchaseButtonViewMode() {
        freeButtonsLayout.setVisibility(View.INVISIBLE);
        purchaseButtons.setVisibility(View.VISIBLE);
    }

    protected void setBackgroundImageUrl(String url) {
        this.backgroundImageUrl = url;
    }

    protected String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    /**
     * Дополнительный параметр покупки.
     *
     * @param param дополнительный параметр
     */
    protected void setParam2(String param) {
        // Stored and later passed to PurchaseHelper.purchase by performMelodyPurchase.
        this.purchaseParam = param;
    }

    /**
     * The two views always toggle in opposite directions: true shows close and hides the purchase
     * buttons, false does the reverse.
     */
    private void setPurchaseButtonsVisible(boolean visible) {
        closeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        purchaseButtons.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Sets purchaseStarted, which stops later shares from starting another purchase, ends the
     * loading state and replaces the price texts with the purchased label.
     */
    private void showPurchased() {

        purchaseStarted = true;
        purchaseButtons.setLoadingFinished();

        agreementTextView.setVisibility(View.INVISIBLE);
        paymentNoteView.setVisibility(View.INVISIBLE);
        priceInfo.setVisibility(View.INVISIBLE);
        purchasedLabel.setVisibility(View.VISIBLE);

        // Paid items get their share buttons back after the purchase; free items leave the paid
        // layout hidden.
        if (!item.isFree())
            paidButtonsLayout.setVisibility(View.VISIBLE);

    }

    protected boolean hasPurchased() {
        // Derives the state from the label, which only showPurchased makes visible in this class.
        return purchasedLabel.getVisibility() == View.VISIBLE;
    }

    /**
     * Buttons are looked up inside the given layout, so both the free and the paid layouts must
     * contain all four share button IDs.
     */
    private void setupShareButtons(View dialogView) {
        dialogView.findViewById(R.id.btnShareFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharePreviewDialogFragment.share(PurchaseDialogFragment.this, item, SocialNetworksManager.SocialNetwork.SN_FB, backgroundImageUrl);
            }
        });

        dialogView.findViewById(R.id.btnShareVK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharePreviewDialogFragment.share(PurchaseDialogFragment.this, item, SocialNetworksManager.SocialNetwork.SN_VK, backgroundImageUrl);
            }
        });

        dialogView.findViewById(R.id.btnShareTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharePreviewDialogFragment.share(PurchaseDialogFragment.this, item, SocialNetworksManager.SocialNetwork.SN_TW, backgroundImageUrl);
            }
        });

        // Odnoklassniki goes through a static listener class, but makes the same share call as the
        // anonymous listeners above.
        dialogView.findViewById(R.id.btnShareOK).setOnClickListener(new ShareToOdnoklassnikiClickListener(this));
    }

    /**
     * A melody already in the purchased list is opened by its purchased id, anything else by the
     * item itself; a null item opens nothing.
     */
    final void openMelodySettings() {
        if (item != null) {
            PurchasedMelodyDetailed purchasedMelodyDetailed = PurchasedMelodiesManager.instance().getMelodyById(item.melodyId);
            if (purchasedMelodyDetailed == null) {
                MelodyParametersDialogFragment
                        .newInstance(item, "Карточка мелодии", true)
                        .show(getActivity()
                                        .getSupportFragmentManager(),
                                "melody_settings");
            } else {
                // Мелодия уже есть среди купленных
                MelodyParametersDialogFragment
                        .newInstance(purchasedMelodyDetailed.id, "Карточка мелодии", true)
                        .show(getActivity()
                                        .getSupportFragmentManager(),
                                "melody_settings");
            }
        }
    }

    @Override
    public void onAuthLibResult(Intent result, int requestCode) {
        Log.d("PurchaseDialogFragment", "onAuthLibResult");
        // A missing ERROR_CODE gives -1 and counts as no error; any value from 0 up is treated as
        // an error, so 0 is an error too.
        int errorCode = result.getIntExtra("ERROR_CODE", -1);
        if (errorCode > -1) {
            PurchaseHelper.showAuthErrorMessage(getActivity(), errorCode);
            purchaseButtons.setLoadingCancelled();
        } else {
            // 8900 is handled as a finished authorization and 7890 as a finished purchase; other
            // request codes without an error are ignored.
            if (requestCode == 8900) {
                Log.d("PurchaseDialogFragment", "Auth success, purchase");
                //авторизация прошла успешно, можно выполнять покупку
                performMelodyPurchase();
                // The price info is reloaded right after authorization succeeds.
                PriceInfoHelper.instance().initPriceInfo(getActivity());
            } else if (requestCode == 7890) {
                //покупка завершена, можно проверить результат оплаты
                String resultCode = result.getStringExtra("result_code");

                // Joins the raw code and its verbalized form with a space; the joined string goes
                // to both the log and the statistics.
                String fullCode = resultCode + " " + StatisticsEvents.getPurchaseCodeVerbalized(resultCode);
                Log.d("PurchaseDialogFragment", "Purchase result: " + fullCode);

                // Only success logs the full purchase details and the category event; every other
                // code logs just the result string.
                if ("000".equals(resultCode)) {
                    Statistics.getInstance().log("Покупка",
                            StatisticsEvents.param(
                                    "Тип", item.isFree() ? "Бесплатная" : "Платная",
                                    "Категория", categoryTitle,
                                    "Мелодия", item.statisticsInfo(),
                                    "Результат", fullCode,
                                    "Место", sectionName));
                    Statistics.getInstance().log("Категория", StatisticsEvents.param("Покупка", categoryTitle));
                } else {
                    Statistics.getInstance().log("Покупка", StatisticsEvents.param("Результат", fullCode));
                }
                
                
                // "000" and "102" both reload the purchased list and show the purchased state;
                // every other code shows its own error toast and cancels the loading state.
                switch (resultCode) {
                    // generic success
                    case "000":
                        PurchasedMelodiesManager.instance().loadData(getActivity());
                        showPurchased();
                        break;

                    case "102": // мелодия уже есть в списке абонента
                        App.showErrorToast(getActivity(), R.string.error_message_melody_already_purchased);
                        PurchasedMelodiesManager.instance().loadData(getActivity());
                        showPurchased();
                        break;

                    case "190": // не хватает средств
                        App.showErrorToast(getActivity(), R.string.error_message_insufficient_funds_for_purchase);
                        purchaseButtons.setLoadingCancelled();
                        break;

                    case "108":
                        // повторная покупка
                        App.showErrorToast(getActivity(), R.string.error_message_melody_already_purchased);
                        purchaseButtons.setLoadingCancelled();
                        break;

                    case "1001":
                        App.showErrorToast(getActivity(), R.string.error_message_prolongation);
                        purchaseButtons.setLoadingCancelled();
                        break;

                    default:
                        App.showErrorToast(getActivity(), R.string.error_message_purchase);
                        purchaseButtons.setLoadingCancelled();
                        break;
                }
            }
        }
    }

    /**
     * Like the other nested listeners, a static class holding the fragment explicitly instead of
     * an anonymous inner class.
     */
    private static class ShareToOdnoklassnikiClickListener implements View.OnClickListener {
        final PurchaseDialogFragment fragment;

        ShareToOdnoklassnikiClickListener(PurchaseDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            SharePreviewDialogFragment.share(this.fragment, this.fragment.item, SocialNetworksManager.SocialNetwork.SN_OK, this.fragment.backgroundImageUrl);
        }
    }

    private static class StartPurchaseRunnable implements Runnable {
        final PurchaseDialogFragment fragment;

        StartPurchaseRunnable(PurchaseDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // The loading state is shown before the permission check, since that check can run
            // through asynchronous requests before authorization begins.
            this.fragment.purchaseButtons.showLoadingState();
            this.fragment.requestPhonePermissions();
        }
    }

    private static class PlayButtonClickListener implements PlayProgressButton.IPlayProgressButtonClickListener {
        final PurchaseDialogFragment fragment;

        PlayButtonClickListener(PurchaseDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onButtonClicked(PlayProgressButton sender, boolean isPlaying) {
            // Statistics are logged only when the callback reports isPlaying as false; the search
            // event is added only for a non-empty query.
            if (!isPlaying) {
                StatisticsEvents.logMelodyPlayCommon(this.fragment.item.statisticsInfo(), this.fragment.categoryTitle, this.fragment.sectionName);
                if (this.fragment.searchQuery != null && this.fragment.searchQuery.length() > 0) {
                    Statistics.getInstance().log("Поиск", StatisticsEvents.param("Прослушивание", this.fragment.item.statisticsInfo()));
                }
            }
        }
    }

    private static class CloseClickListener implements View.OnClickListener {
        final PurchaseDialogFragment fragment;

        CloseClickListener(PurchaseDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            this.fragment.dismissAllowingStateLoss();
        }
    }

    private static class PurchaseClickListener implements View.OnClickListener {
        final PurchaseDialogFragment fragment;

        PurchaseClickListener(PurchaseDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // Goes straight to the permission check without showing the loading state, unlike
            // StartPurchaseRunnable.
            this.fragment.requestPhonePermissions();
        }
    }

    private static class SetDefaultMelodyClickListener implements View.OnClickListener {
        final PurchaseDialogFragment fragment;

        SetDefaultMelodyClickListener(PurchaseDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // The numeric melody id is converted to a String for PurchasedMelodiesManager; the
            // card closes right after the default is set.
            PurchasedMelodiesManager.instance().setDefaultMelody(String.valueOf(this.fragment.item.melodyId));
            Statistics.getInstance().log("Установка мелодии", StatisticsEvents.param("На всех", "Карточка мелодии"));
            this.fragment.dismissAllowingStateLoss();
        }
    }
}
