/*
 * Shows the placeholder screen for a user with no purchased melodies, with its text and main
 * button chosen by the screen type that newInstance stores in the arguments. On the not-authorized
 * screen, the button checks phone-state and SMS permissions and requests any that are missing. It
 * then starts authorization through PurchaseHelper and hides the root view until onAuthLibResult
 * restores it. After a successful authorization, and after a pull-to-refresh, it reloads purchased
 * melodies and notifies the host activity through onUserMelodiesLoaded. It listens to
 * PurchasedMelodiesManager only between onStart and onStop.
 */
package com.melnerel.android.rbt.fragment;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.IAuthLibResponseListener;
import com.melnerel.android.rbt.data.PriceInfoHelper;
import com.melnerel.android.rbt.data.PurchaseHelper;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.util.Log;
import com.melnerel.statisticslib.Statistics;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

public class NoPurchasedMelodiesFragment extends Fragment implements IAuthLibResponseListener, IPurchasedMelodiesLoadingListener, PtrHandler {

   public static final int OPEN_CATEGORY_RESULT_CODE = 1;

   public static final String ARG_SHOW_CATEGORY_ITEM = "arg_show_category_item";

   /**
    * Only the ordinal is stored in the arguments, so reordering these constants changes which
    * screen an existing argument bundle selects.
    */
   public enum ScreenType {
      ST_NOT_AUTHORIZED,
      ST_AUTHORIZED_NOT_SUBSCRIBED,
      ST_SUBSCRIBED_NO_MELODIES,
   }

   /**
    * Set after any permission request is issued, so a later check can authorize with only
    * READ_PHONE_STATE once the SMS permissions have been asked for, even if they were refused.
    */
   private boolean permissionRequested = false;
   /**
    * Kept so authorize can hide the whole screen and onAuthLibResult can show it again.
    */
   private View rootView;
   private PtrClassicFrameLayout ptrLayout;
   private ScreenType screenType;

   /**
    * The enum is passed as its ordinal under "arg_screen_type"; for example,
    * ST_SUBSCRIBED_NO_MELODIES is stored as 2.
    */
   public static NoPurchasedMelodiesFragment newInstance(ScreenType screenType) {
      NoPurchasedMelodiesFragment fragment = new NoPurchasedMelodiesFragment();

      Bundle bundle = new Bundle();
      bundle.putInt("arg_screen_type", screenType.ordinal());
      fragment.setArguments(bundle);

      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
      final View view = inflater.inflate(R.layout.frg_no_melodies, container, false);
      rootView = view;

      final TextView btnGo = (TextView) view.findViewById(R.id.btn_go);
      final TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);
      final TextView tvHelpLink = (TextView) view.findViewById(R.id.tv_help_link);

      ptrLayout = (PtrClassicFrameLayout) view.findViewById(R.id.drag_layout);
      ptrLayout.setPtrHandler(this);

      Bundle args = getArguments();
      if (args != null) {
         // A missing key gives 0, which is ST_NOT_AUTHORIZED. An index at or past the number of
         // constants leaves screenType unchanged.
         int screenTypeI = args.getInt("arg_screen_type", 0);
         if (screenTypeI < ScreenType.values().length) {
            screenType = ScreenType.values()[screenTypeI];
         }
      }

      // Only the not-authorized button starts the permission and authorization flow; the other two
      // buttons finish the host activity.
      switch(screenType) {
         case ST_NOT_AUTHORIZED: {
            tvDescription.setText(R.string.desc_not_authorized);
            btnGo.setText(getString(R.string.btn_do_authorization));
            btnGo.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  checkAndRequestPermissions();
               }
            });
         } break;
         case ST_AUTHORIZED_NOT_SUBSCRIBED: {
            tvDescription.setText(R.string.desc_no_active_subscription);
            btnGo.setText(getString(R.string.btn_get_subscription));
            btnGo.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  getActivity().finish();
               }
            });
         } break;
         case ST_SUBSCRIBED_NO_MELODIES: {
            tvDescription.setText(R.string.desc_no_purchased_melodies);
            btnGo.setText(getString(R.string.btn_go_to_catalogue));
            btnGo.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  getActivity().finish();
               }
            });
         } break;
      }

      tvHelpLink.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            PurchaseHelper.openWebPage(getActivity());
         }
      });


      return view;
   }


   @Override
   public void onStart() {
      super.onStart();

      // Paired with the removal in onStop, so the manager calls this fragment back only while it
      // is started.
      PurchasedMelodiesManager.instance().addListener(this);

   }

   @Override
   public void onStop() {
      PurchasedMelodiesManager.instance().removeListener(this);

      super.onStop();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      // The host activity forwards permission results only while this fragment is registered with
      // it. Clearing the registration here means each forwarded result answers one request made in
      // checkAndRequestPermissions.
      if (getActivity() instanceof IPermissionRequestResultListener) {
         ((IPermissionRequestResultListener) getActivity()).setPermissionResultListener(null);
      }

      // This ANDs every grant result together, so an empty results array leaves it true.
      boolean allPermissionsWasGranted = true;
      for (int result : grantResults) {
         allPermissionsWasGranted &= (result == PERMISSION_GRANTED);
      }


      // Both codes go back into checkAndRequestPermissions. Because permissionRequested is now
      // true, a granted READ_PHONE_STATE is enough for that call to authorize, even when the SMS
      // permissions were denied.
      switch (requestCode) {
         // READ_SMS and RECEIVE_SMS only
         case 10: {
            if (allPermissionsWasGranted) {
               checkAndRequestPermissions();
            } else {
               checkAndRequestPermissions();
               Toast.makeText(getActivity(), R.string.err_user_not_granted_permissions, Toast.LENGTH_LONG).show();
            }
         } break;
         // READ_PHONE_STATE, READ_SMS and RECEIVE_SMS
         case 11: {
            if (allPermissionsWasGranted) {
               checkAndRequestPermissions();
            } else {
               // Without READ_PHONE_STATE no further request or authorization is made; the user
               // only sees the message.
               if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PERMISSION_GRANTED) {
                  checkAndRequestPermissions();
               } else {
                  Toast.makeText(getActivity(), R.string.err_user_not_granted_permission_READ_PHONE_STATE, Toast.LENGTH_LONG).show();
               }
            }
         } break;
         default: {
            Log.e("NoPurchasedMelodiesFragment", "Unhandled permission request result for requestCode = " + requestCode);
         } break;
      }
   }

   /**
    * Logs a statistics event and starts authorization with this fragment as the listener, so the
    * outcome comes back through onAuthLibResult.
    */
   private void authorize() {
      Statistics.getInstance().log("\u0410\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u044f",
              "\u041c\u0435\u0441\u0442\u043e",
              "\u041b\u0438\u0447\u043d\u044b\u0439 \u043a\u0430\u0431\u0438\u043d\u0435\u0442");

      PurchaseHelper.auth(getActivity(), this);

      //hide UI while authorizing
      rootView.setVisibility(View.INVISIBLE);
   }

   /**
    * Example: on the first tap with nothing granted, the last branch requests all three
    * permissions with code 11. If the user then grants only READ_PHONE_STATE, the result handler
    * calls this method again, and the second branch authorizes because permissionRequested is
    * true.
    */
   final void checkAndRequestPermissions() {
      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PERMISSION_GRANTED &&
         ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS) == PERMISSION_GRANTED &&
         ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) == PERMISSION_GRANTED) {
         authorize();
      } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PERMISSION_GRANTED && permissionRequested) {
         authorize();
      } else {
         // ActivityCompat.requestPermissions delivers results to the activity, so this fragment
         // registers with the host to have them forwarded to onRequestPermissionsResult.
         if (getActivity() instanceof IPermissionRequestResultListener) {
            ((IPermissionRequestResultListener) getActivity()).setPermissionResultListener(this);
         }

         // When phone state is already held, only the two SMS permissions are requested, using
         // code 10.
         if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PERMISSION_GRANTED) {
            //Grant READ_SMS and RECEIVE_SMS
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_SMS) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECEIVE_SMS)) {
               // Show an explanation to the user without blocking the request
               Toast.makeText(getActivity(), R.string.err_rationale_message_READ_PHONE_STATE_only, Toast.LENGTH_SHORT).show();
            }

            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 10);
            permissionRequested = true;
         } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_SMS) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECEIVE_SMS)) {
               // Show an explanation to the user without blocking the request
               Toast.makeText(getActivity(), R.string.err_rationale_message, Toast.LENGTH_LONG).show();
            }

            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 11);
            permissionRequested = true;
         }
      }
   }

   @Override
   public void onAuthLibResult(Intent data, int requestCode) {
      Log.d("NoPurchasedMelodiesFragment", "onPurchaseResult");

      //show UI again after authorization
      rootView.setVisibility(View.VISIBLE);

      // A missing ERROR_CODE gives -1, so any value of 0 or more is treated as an error. With no
      // error, only request code 8900 counts as success; any other code only restores the view.
      int authError = data.getIntExtra("ERROR_CODE", -1);
      if (authError > -1) {
         PurchaseHelper.showAuthErrorMessage(getActivity(), authError);
      } else if (requestCode == 8900) {
         Log.d("NoPurchasedMelodiesFragment", "Auth success, update screen");

         // Starts the melody reload and price setup, then notifies the host activity at once with
         // a null list instead of waiting for the loaded data, so the receiver must accept null.
         PurchasedMelodiesManager.instance().loadData(getActivity());
         PriceInfoHelper.instance().initPriceInfo(getActivity());

         onUserMelodiesLoaded(null);
      }
   }

   @Override
   public void onUserMelodiesLoaded(ArrayList<PurchasedMelodyDetailed> purchasedMelodies) {
      // This is reached both from the manager while the fragment is registered and directly from
      // this fragment. The call is dropped when the host activity does not implement the
      // interface.
      if (getActivity() instanceof IPurchasedMelodiesLoadingListener) {
         ((IPurchasedMelodiesLoadingListener)getActivity()).onUserMelodiesLoaded(purchasedMelodies);
      }
   }

   /**
    * Allows the refresh only while purchased melodies are not being loaded.
    */
   @Override
   public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
      return !PurchasedMelodiesManager.instance().isLoadingData();
   }

   /**
    * When refresh begin
    *
    * @param frame
    */
   @Override
   public void onRefreshBegin(PtrFrameLayout frame) {
      // refreshComplete runs right after the load is started, so the pull indicator closes without
      // waiting for the data; the host activity is then notified with null.
      PurchasedMelodiesManager.instance().loadData(getActivity());

      ptrLayout.refreshComplete();
      onUserMelodiesLoaded(null);
   }
}
