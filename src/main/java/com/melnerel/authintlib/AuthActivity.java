/*
 * Turns the callbacks of the inherited AAuthActivity flow into results or dialogs. Each callback
 * either closes the activity with a result key and value, or adds a dialog fragment for phone
 * number entry, code entry, messages, the agreement or permission. When silentMode is set, errors
 * and requests for input close the activity at once instead. The fragments call back into this
 * activity, so an AuthActivity must host them.
 */
package com.melnerel.authintlib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnerel.authlib.AAuthActivity;
import com.melnerel.authlib.log.Log;

public class AuthActivity extends AAuthActivity {

	public static final int AUTH_ACTICITY_CODE = TASK_TYPE_AUTH_ONLY;

	/**
	 * Hides Activity.RESULT_OK (-1), so an unqualified RESULT_OK in this class means 100.
	 */
	public static final int RESULT_OK = 100;
	public static final int RESULT_ERROR = 101;


	private String agreement;

	/**
	 * Code 500 reopens phone number entry instead of showing a message, and any code other than
	 * 200, 600 and 500 gets error_unknown; e.g. 404 shows error_unknown with error_code 404
	 * attached.
	 */
	private void showErrorDialog(int errorCode) {
		String text;
		switch (errorCode) {
			case 200:
				text = getResources().getString(R.string.error_user_not_found);
				break;
			case 600:
				text = getResources().getString(R.string.error_not_beeline_user);
				break;
			case 500:
				showEnterMsisdn();
				return;
			default:
				text = getResources().getString(R.string.error_unknown);
				break;
		}

		Log.v("AuthActivity", "showInfoDialog errCode = " + errorCode);

		showInfoDialog(text, errorCode);
	}

	/**
	 * In silent mode the failure is reported at once as auth_result false plus ERROR_CODE;
	 * otherwise showErrorDialog takes over. onAuthError and onCheckTokenError follow the same
	 * split.
	 */
	@Override
	public void onRegistrationError(int errorCode) {
		Log.i("AuthActivity", "ON_REGISTRATION_ERROR errCode=" + errorCode);
		if (silentMode)
			close("auth_result", false, "ERROR_CODE", errorCode);
		else
			showErrorDialog(errorCode);
	}

	@Override
	public void onVerificationSuccess() {
		Log.i("AuthActivity", "ON_VERIFICATION_SUCCESS");

		close("auth_result", true);
	}

	@Override
	public void onVerificationError() {
		Log.i("AuthActivity", "ON_VERIFICATION_ERROR");

		showEnterCode();
	}

	@Override
	public void onRegistrationCannotFindMsisdn() {
		showEnterMsisdn();
	}

	@Override
	public void onAuthSuccess() {
		Log.i("AuthActivity", "ON_AUTH_SUCCESS");
	}

	@Override
	public void onAuthError(int errorCode) {
		if (silentMode)
			close("auth_result", false, "ERROR_CODE", errorCode);
		else
			showErrorDialog(errorCode);
	}

	@Override
	public void onCheckTokenSuccess() {
		Log.i("AuthActivity", "onCheckTokenSuccess AUTH_RESULT_KEY=true");

		close("auth_result", true);
	}

	@Override
	public void onCheckTokenError(int errorCode) {
		if (silentMode){
			close("auth_result", false, "ERROR_CODE", errorCode);
		} else {
			showErrorDialog(errorCode);
		}
	}

	/**
	 * Ignores silentMode and passes the int RESULT_ERROR, not a boolean, under auth_result.
	 */
	@Override
	public void onError(int errorCode) {
		close("auth_result", RESULT_ERROR, "ERROR_CODE", errorCode);
	}

	@Override
	public void onNoCode() {
		Log.i("AuthActivity", "ON_NO_CODE");
		showEnterCode();
	}

	@Override
	public void onCheckSubscriptionStatusSuccess(int status) {
		Log.w("AuthActivity", "onCheckSubscriptionStatusSuccess status="+ status);
		// Only these two statuses set IS_SUBSCRIBED; any other status leaves it as it was, and
		// every status is returned under subscription_status.
		if (status == 6507 || status == 6503){
			IS_SUBSCRIBED = true;
		}
		close("subscription_status", status);
	}

	@Override
	public void onCheckSubscriptionStatusError(String error) {
		Log.w("AuthActivity", "onCheckSubscriptionStatusError error="+ error);
		close("subscription_status", 6505, "message", error);
	}

	@Override
	public void onSubscriopionSuccess() {
		Log.i("AuthActivity", "onSubscriopionSuccess");
		IS_SUBSCRIBED = true;
		close("subscription", RESULT_OK);
	}

	@Override
	public void onSubscriptionError(String error) {
		Log.i("AuthActivity", "onSubscriptionError");
		close("subscription", RESULT_ERROR, "message", error);
	}

	@Override
	public void onUnsubscriptionSuccess() {
		IS_SUBSCRIBED = false;
		Log.i("AuthActivity", "onUnsubscriptionSuccess");
		close("unsubscription", RESULT_OK);
	}

	@Override
	public void onUnsubscriptionError(String error) {
		Log.i("AuthActivity", "onUnsubscriptionError");
		close("unsubscription", RESULT_ERROR, "message", error);
	}

	public String getAgreement() {
		return agreement;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// This window takes no focus or touches and does not hold touches outside it, so input
		// goes to the dialog windows or to whatever lies behind.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		agreement = getIntent().getStringExtra("agreement");
		final ProgressBar pbProgress = (ProgressBar) findViewById(R.id.progress);
		final TextView tvProgressText = (TextView) findViewById(R.id.progress_text);

		if (silentMode) {
			pbProgress.setVisibility(View.GONE);
			tvProgressText.setVisibility(View.GONE);
		}

		Log.v("AuthActivity", "init");
	}

	public void showUserAgreementDialog() {
		AgreementFragment agrFragment = new AgreementFragment();
		Bundle agrBundle = new Bundle();
		agrBundle.putString("agreement", agreement);
		agrFragment.setArguments(agrBundle);
		showFragment(agrFragment, "user_agreement");
	}

	private void showInfoDialog(String text, int errCode) {
		Log.i("AuthActivity", ">>>>text = " + text);
		InfoFragmentDialog info = new InfoFragmentDialog();
		Bundle b = new Bundle();
		b.putString("text", text);
		b.putInt("error_code", errCode);
		info.setArguments(b);
		showFragment(info, "info");
	}

	private void showEnterMsisdn() {

		// No input can be asked for in silent mode, so the activity closes with ERROR_CODE 99999,
		// as showEnterCode does.
		if (silentMode) {
			close("ERROR_CODE", 99999);
			return;
		}
		EnterMsisdnFragment fragment = new EnterMsisdnFragment();
		showFragment(fragment, "enter_msisdn");
	}

	private void showEnterCode() {
		Log.i("AuthActivity", "showEnterCode silentMode=" + silentMode);
		if (silentMode) {
			close("ERROR_CODE", 99999);
		} else {
			EnterCodeFragment fragment = new EnterCodeFragment();
			showFragment(fragment, "enter_code");
		}
	}

	/**
	 * Fragments are added by tag with no container, since the dialog fragments draw their own
	 * windows; commitAllowingStateLoss lets a callback that arrives after state is saved still add
	 * its dialog instead of throwing IllegalStateException.
	 */
	private void showFragment(Fragment fragment, String which) {
		FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		ft.add(fragment, which);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void showPermissionDialog() {
		PermissionDialog per = new PermissionDialog();
		per.setCancelable(false);
		showFragment(per, "permission");
	}
}
