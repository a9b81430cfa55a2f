/*
 * Shows a full-screen settings dialog for one purchased melody, where the user can play a preview,
 * make it the default for all callers, assign it to picked contacts, see its groups and delete it.
 * It is built from arguments that hold either a purchased melody id or a just-purchased Item as
 * JSON. It resolves the detailed melody through the PurchasedMelodiesManager singleton, listening
 * to it from onCreateDialog until onDismiss. Each change calls the manager and shows a shared
 * waiting overlay, and the next onUserMelodiesLoaded callback refreshes the views or, after a
 * delete, closes the dialog. Adding a contact goes through the READ_CONTACTS permission request,
 * the system contact picker and a query of the picked row's phone number.
 */
package com.melnerel.android.rbt.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.MemoryCacheManager;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager;
import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.Group;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.mediaplayer.Player;
import com.melnerel.android.rbt.ui.PlayProgressButton;
import com.melnerel.android.rbt.util.Log;
import com.melnerel.android.rbt.util.StatisticsEvents;
import com.melnerel.statisticslib.Statistics;

import java.util.ArrayList;

public class MelodyParametersDialogFragment extends DialogFragment implements PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener {
    private LinearLayout contactsHeader;
    /**
     * Statistics label, set in onCreateDialog to the passed location wrapped in a fixed label and
     * sent as the parameter of the set-melody events.
     */
    private String location;
    private String melodyId;
    /**
     * Stays null until the manager can return the detailed record for melodyId; most actions check
     * it and do nothing while it is null.
     */
    PurchasedMelodyDetailed melody;

    private Switch defaultSwitch;
    private LinearLayout groupsHeader;
    private LinearLayout contactsList;
    private LinearLayout groupsList;


    /**
     * Creates the dialog for an already purchased melody.
     */
    public static MelodyParametersDialogFragment newInstance(@NonNull String purchasedMelodyId, String location, boolean openContactPicker) {
        // Only the id goes into the arguments; onCreateDialog reads this key before the
        // just-purchased key.
        MelodyParametersDialogFragment dialog = new MelodyParametersDialogFragment();
        Bundle args = new Bundle();
        args.putString("extra_purchased_melody_id", purchasedMelodyId);
        args.putBoolean("extra_open_contact_picker", openContactPicker);
        args.putString("extra_location", location);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Creates the dialog for a just purchased melody item.
     */
    public static MelodyParametersDialogFragment newInstance(Item justPurchasedItem, String location, boolean openContactPicker) {
        MelodyParametersDialogFragment dialog = new MelodyParametersDialogFragment();
        Bundle args = new Bundle();
        // The item is stored as JSON text so it fits in the Bundle; onCreateDialog parses it back
        // with the same Gson and takes its melodyId.
        args.putString("extra_melody_item_just_purchased", GsonHelper.getDefaultGson().toJson(justPurchasedItem));
        args.putBoolean("extra_open_contact_picker", openContactPicker);
        args.putString("extra_location", location);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * True while code sets the default switch, so the switch listener ignores that change;
     * bindViews sets it and updateDefaultSwitch clears it.
     */
    boolean updatingSwitch;




    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.dialog_fragment_melody_params);

        // Registered before any load is started below, so the load callback reaches this fragment;
        // onDismiss removes it.
        PurchasedMelodiesManager.instance().addListener(this);


        if (getArguments() != null) {
            melodyId = getArguments().getString("extra_purchased_melody_id", null);
            // With no purchased id the just-purchased item is tried, and with neither argument the
            // dialog dismisses itself.
            if (melodyId == null) {
                // check for just purchased melody info
                String justPurchasedMelodyStr = null;
                justPurchasedMelodyStr = getArguments().getString("extra_melody_item_just_purchased", null);
                if (justPurchasedMelodyStr != null) {
                    justPurchasedItem = GsonHelper.getDefaultGson().fromJson(justPurchasedMelodyStr, Item.class);
                    melodyId = justPurchasedItem.melodyId;
                } else
                    dismissAllowingStateLoss();
            } else {
                // get melody from manager
                melody = PurchasedMelodiesManager.instance().getMelodyById(melodyId);
            }

            // Runs even when melody is still null, so a just-purchased item's artist, title and
            // preview show at once.
            bindViews(dialog);

            // Melody is null when the manager has not loaded it yet or on the just-purchased path;
            // a load starts unless one is already running, and onUserMelodiesLoaded later binds
            // the views again.
            if (melody == null) {
                // wait for melodies loading (update dialog in onUserMelodiesLoaded())
                if (!PurchasedMelodiesManager.instance().isLoadingData())
                    PurchasedMelodiesManager.instance().loadData(getActivity());
                showWaitingDialog();
            }

            location = getArguments().getString("extra_location", "");
            // The raw location from the arguments, or an empty string, is wrapped in a fixed label
            // used by the statistics calls.
            location = "Настройки мелодии (" + location + ")";
        }

        return dialog;
    }

    /**
     * Shared by every contact row's remove button, which carries the contact id as its tag; a tag
     * of 0 is ignored.
     */
    private View.OnClickListener contactRemoveListener = new View.OnClickListener() {
        public void onClick(View view) {
            int contactId = (int) view.getTag();
            if (contactId != 0) {
                removeContact(contactId);
                // The button's parent is the row inflated in addContactRow, so the row disappears
                // at once while the manager deletes the contact.
                contactsList.removeView((View) view.getParent());
            }
        }
    };


    /**
     * Set only when the dialog was opened with an Item; it fills the views until the detailed
     * melody is loaded.
     */
    private Item justPurchasedItem;


    /**
     * Can run twice: from onCreateDialog, and again from onUserMelodiesLoaded when the melody
     * first arrives, each time finding the views and attaching listeners again.
     */
    private void bindViews(Dialog dialog) {
        // Keeps the switch listener silent until updateDefaultSwitch clears the flag; on paths
        // that never call it the listener stays muted.
        updatingSwitch = true;
        defaultSwitch = (Switch) dialog.findViewById(R.id.default_switch);
        contactsHeader = (LinearLayout) dialog.findViewById(R.id.contacts_btn);
        groupsHeader = (LinearLayout) dialog.findViewById(R.id.groups_header);

        contactsList = (LinearLayout) dialog.findViewById(R.id.contacts_list);
        groupsList = (LinearLayout) dialog.findViewById(R.id.groups_list);

        PlayProgressButton button = (PlayProgressButton) dialog.findViewById(R.id.play_progress_button1);


        defaultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!updatingSwitch)
                    applyDefaultMelody();
            }
        });

        dialog.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteMelody(melody);
            }
        });

        dialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        dialog.findViewById(R.id.add_contact_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickContact();
            }
        });




        // Headers start hidden; updateLists shows them according to the default state and the
        // groups.
        contactsHeader.setVisibility(View.GONE);
        groupsHeader.setVisibility(View.GONE);

        if (getActivity() != null)
            button.setFragmentManager(getActivity().getSupportFragmentManager());

        if (melody != null) {
            ((TextView)dialog.findViewById(R.id.singer_name)).setText(melody.artist);
            ((TextView)dialog.findViewById(R.id.song_name)).setText(melody.title);

            button.setMusicUrl(melody.music_url);

            button.setButtonClickListener(new PlayProgressButton.IPlayProgressButtonClickListener() {
                @Override
                public void onButtonClicked(PlayProgressButton playProgressButton, boolean isPlaying) {
                    // A play event is logged only when the button reports isPlaying false; the
                    // category name comes from the melody, or from the cached category by id when
                    // the melody has none.
                    if (!isPlaying) {
                        String categoryName = melody.categoryName;
                        if (categoryName == null && melody.categoryId != null) {
                            Category category = MemoryCacheManager.instance().getCategory(melody.categoryId);
                            if (category != null)
                                categoryName = category.name;
                        }

                        StatisticsEvents.logMelodyPlayCommon(melody.statisticsInfo(), categoryName, "Настройки мелодии");
                    }
                }
            });

            updateLists();

            // The picker is opened only here, where melody is known to exist, since pickContact
            // needs melody.id.
            if (getArguments() != null && getArguments().getBoolean("extra_open_contact_picker", false)) {
                pickContact();
            }
        } else if (justPurchasedItem != null){
            // init views using data passed for the just purchased item
            ((TextView)dialog.findViewById(R.id.singer_name)).setText(justPurchasedItem.artist);
            ((TextView)dialog.findViewById(R.id.song_name)).setText(justPurchasedItem.title);

            button.setMusicUrl(justPurchasedItem.musicUrl);

            // With melody still null, updateDefaultSwitch shows the switch checked.
            updateDefaultSwitch();
        }
    }

    /**
     * Rebuilds the switch, headers and rows from the current melody; called after each load
     * callback and on first bind.
     */
    private void updateLists() {
        Log.v("MelodyParametersDialogFragment","updateLists");
        if (melody != null) {
            boolean isDefaultMelody = updateDefaultSwitch();

            // show lists headers
            contactsHeader.setVisibility(isDefaultMelody ? View.GONE : View.VISIBLE);
            // The groups header needs both a non-default melody and at least one group, e.g. a
            // non-default melody with an empty group list shows the contacts header but hides the
            // groups header.
            groupsHeader.setVisibility(isDefaultMelody || (melody.groups == null || melody.groups.isEmpty()) ? View.GONE : View.VISIBLE);

            // clear old rows
            contactsList.removeAllViews();
            groupsList.removeAllViews();

            // add contacts & groups
            if (!defaultSwitch.isChecked() && melody != null) {
                // Rows come only from melody.contacts and melody.groups, so after any change the
                // refreshed melody decides what is listed.
                for (Contact contact : melody.contacts) {
                    addContactRow(contact);
                }
                for (Group group : melody.groups) {
                    addGroupRow(group);
                }
            }
        }
    }


    /**
     * update "make default" switch
     * @return is current melody default
     */
    private boolean updateDefaultSwitch() {
        updatingSwitch = true;
        // The melody is default when its id equals the manager's default id, e.g. id "42" against
        // default "42" gives true; with no melody the result is true.
        boolean isDefault = melody != null ? melody.id.equals(PurchasedMelodiesManager.instance().getDefaultMelodyId()) : true;
        defaultSwitch.setChecked(isDefault);
        updatingSwitch = false;
        return isDefault;
    }

    private void addGroupRow(Group group) {
        View row = View.inflate(getActivity(), R.layout.simple_spinner_dropdown_item_no_indent, null);
        TextView text = (TextView)row.findViewById(android.R.id.text1);
        text.setText(group.name);

        ImageView removeBtn = (ImageView)row.findViewById(R.id.remove_button);
        // Group rows get no remove button; only contacts can be removed in this dialog.
        removeBtn.setVisibility(View.GONE);

        groupsList.addView(row);
    }

    private void addContactRow(Contact contact) {
        View row = View.inflate(getActivity(), R.layout.simple_spinner_dropdown_item_no_indent, null);
        TextView text = (TextView)row.findViewById(android.R.id.text1);
        text.setText(contact.name);

        ImageView removeBtn = (ImageView)row.findViewById(R.id.remove_button);
        // The tag carries the contact id that contactRemoveListener reads back.
        removeBtn.setTag(contact.id);
        removeBtn.setOnClickListener(contactRemoveListener);

        contactsList.addView(row);
    }

    // intent constants
    private final static int CONTACT_PICKER_RESULT = 101;
    /**
     * Distinct codes keep the picker result apart from the permission result.
     */
    private final static int CONTACTS_READ_PERMISSION_REQUEST_CODE = 102;
    /**
     * Does nothing without a melody; with the permission it starts the picker, otherwise it may
     * show an explanation toast and requests the permission.
     */
    final void pickContact() {
        if (melody != null) {
            int permissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                Intent contactPickerIntent =
                        new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Setting the phone content type makes the picker return a phone data row, so
                // handleContactPicked can read a number column from it.
                contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
            } else {
                // give app chance to explain the necessity of permission
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    Toast.makeText(getActivity(), R.string.contacts_read_permission_explanation, Toast.LENGTH_SHORT).show();
                }

                // The request goes through the activity, which receives the result; registering
                // this fragment lets an activity implementing the listener pass the result on to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CONTACTS},
                        CONTACTS_READ_PERMISSION_REQUEST_CODE);

                // route the permission result to this fragment
                if (getActivity() instanceof IPermissionRequestResultListener) {
                    ((IPermissionRequestResultListener)getActivity()).setPermissionResultListener(this);
                }
            }
        }
    }

    private void removeContact(int contactId) {
        if (melody != null) {
            showWaitingDialog();
            // The overlay stays up until the next load callback refreshes the lists.
            PurchasedMelodiesManager.instance().deleteContact(contactId);
        }
    }

    private void confirmDeleteMelody(final PurchasedMelodyDetailed melody) {
        if (melody != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.delete_melody_dialog_title))
                    .setMessage(getString(R.string.delete_melody_dialog_text, melody.toString()))
                    .setCancelable(true)
                    .setPositiveButton(R.string.delete_melody_dialog_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showWaitingDialog();
                                    PurchasedMelodiesManager.instance().deleteMelody(melody);

                                    // Tells onUserMelodiesLoaded to close the dialog instead of
                                    // refreshing it after the delete.
                                    dismissOnLoad = true;
                                }
                            })
                    .setNegativeButton(R.string.delete_melody_dialog_cancel, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    final void applyDefaultMelody() {
        if (melody != null) {
            // update view
            contactsHeader.setVisibility(defaultSwitch.isChecked() ? View.INVISIBLE : View.VISIBLE);

            // apply changes
            showWaitingDialog();
            // A null id clears the default when the switch is turned off; only turning it on is
            // logged.
            PurchasedMelodiesManager.instance().setDefaultMelody(
                    defaultSwitch.isChecked() ? melody.id : null);

            // send stats event
            if (defaultSwitch.isChecked()) {
                Statistics.getInstance().log("Установка мелодии", StatisticsEvents.param("На всех", location));
            }
        }
    }

    /**
     * Adds the picked contact's phone number to the melody.
     */
    private void handleContactPicked(Intent data) {
        // Reads the first row of the picked contact; if the query gives no row, nothing is added.
        Uri contactData = data.getData();
        Cursor cursor =  getActivity().getContentResolver().query(contactData, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // column name depending on sdk version
            String numberColName = Build.VERSION.SDK_INT >= 16 ?
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER : ContactsContract.CommonDataKinds.Phone.NUMBER;
            // NORMALIZED_NUMBER exists from API 16, so older systems read the plain NUMBER column.
            int numberIndex = cursor.getColumnIndex(numberColName);

            String number = cursor.getString(numberIndex);
            if (number != null) {
                // stats
                Statistics.getInstance().log("Установка мелодии", StatisticsEvents.param("На номер", location));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                }
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // The number is turned into digits, e.g. "+1 555-0100" loses the plus to "1
                // 555-0100" and then all non-digits to 15550100.
                if (number.startsWith("+"))
                    number = number.substring(1, number.length());
                Long phoneNumber = Long.valueOf(number.replaceAll("[^0-9]", ""));
                Log.v("MelodyParametersDialogFragment", "onContactSelected phoneNo = " + number);

                // The name and number are sent with the melody id, and the overlay stays until the
                // load callback.
                PurchasedMelodiesManager.instance().addContactForMelody(name, phoneNumber, melody.id);
                showWaitingDialog();
            } else {
                Toast.makeText(getActivity(), getString(R.string.contact_hasnt_valid_phone), Toast.LENGTH_LONG).show();
            }
        }
        // The cursor is closed whether or not a row was read.
        if (cursor != null) {
            cursor.close();
        }
    }

    final void showWaitingDialog() {
        // The overlay is a shared singleton; onDismiss and onUserMelodiesLoaded hide it.
        WaitingDialogManager.getInstance().showTransparentDialog(getActivity(), true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides any overlay left open, stops listening to the manager and stops preview playback
        // through the player's handler.
        WaitingDialogManager.getInstance().dismissDialog();
        PurchasedMelodiesManager.instance().removeListener(this);
        Player.getInstance().getFromHandler().sendEmptyMessage(Player.STOP_PLAYING);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick or any other request code is ignored.
        if (requestCode == CONTACT_PICKER_RESULT &&
                resultCode == Activity.RESULT_OK) {
            handleContactPicked(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // remove callback
        if (getActivity() instanceof  IPermissionRequestResultListener) {
            ((IPermissionRequestResultListener)getActivity()).setPermissionResultListener(null);
        }

        // The forwarding callback is cleared first; on grant pickContact runs again and now starts
        // the picker, otherwise a toast explains the denial.
        if (requestCode == CONTACTS_READ_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickContact();
            } else {
                Toast.makeText(getActivity(), R.string.contacts_read_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Set by the delete confirmation and read by onUserMelodiesLoaded.
     */
    boolean dismissOnLoad = false;

    /// Purchased melodies loading callbacks

    @Override
    public void onUserMelodiesLoaded(ArrayList<PurchasedMelodyDetailed> result) {
        // Synchronized on the fragment so two callbacks cannot interleave their melody and view
        // updates.
        synchronized (this) {
            // After a delete the dialog closes rather than looking up a melody that was removed.
            if (dismissOnLoad) {
                dismissAllowingStateLoss();
            } else if (!PurchasedMelodiesManager.instance().isLoadingData()){
                // When the melody was null before this load, the views were bound without it, so
                // they are bound again in full; otherwise only the lists change.
                boolean initializeViews = melody == null;

                // get melody from manager
                melody = PurchasedMelodiesManager.instance().getMelodyById(melodyId);

                // make preparations
                if (initializeViews) {
                    // rebindViews after initializing melody
                    bindViews(getDialog());
                } else {
                    // just update lists
                    updateLists();
                }
                // hide wait dialog
                WaitingDialogManager.getInstance().dismissDialog();
            } else {
                // While another load is still running only the lists are refreshed, and the
                // overlay stays until a callback arrives with loading finished.
                updateLists();
            }
        }
    }
}
