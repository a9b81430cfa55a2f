/*
 * An abstract activity that runs an authorization flow and, depending on the requested task,
 * follows it with a subscription check, a subscribe or an unsubscribe. onCreate reads its settings
 * from the launching intent and builds an AuthActivityHandler and an AuthHelper. onStart then
 * checks stored consent and starts authorization. Asynchronous results come back through the
 * static dispatchMessage into handleMessage, which either calls one of the abstract callbacks or
 * starts the next operation. Every close overload packs the outcome, the task type and the token
 * into an Intent, sends it back as an activity result or, in silent mode, as a package-local
 * broadcast, and finishes.
 */
package com.melnerel.authlib;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.oper.PrefsHelper;
import com.melnerel.authlib.oper.Utils;
import com.melnerel.statisticslib.Statistics;

import unnamed.AuthActivityHandler;

/**
 * Subclasses supply the screens and the reactions to each outcome. This class owns the flow order
 * and the way results are delivered.
 */
public abstract class AAuthActivity extends ActionBarActivity{

    /**
     * Read from the "task_type" extra, with auth-only as the default. The type only matters after
     * a token success (9003 or 9009), where it picks which follow-up call runs.
     */
    public static final int TASK_TYPE_AUTH_ONLY = 8900;
    public static final int TASK_TYPE_AUTH_AND_SUBSCRIBE = 8901;
    public static final int TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS = 8902;
    public static final int TASK_TYPE_AUTH_AND_UNSUBSCRIBE = 8903;

    public static final String AUTH_RESULT_KEY = "auth_result";
    public static final String AUTH_SUBSCRIPTION_KEY = "subscription";
    public static final String AUTH_SUBSCRIPTION_STATUS_KEY = "subscription_status";
    public static final String AUTH_UNSUBSCRIPTION_KEY = "unsubscription";

    /**
     * Has the same value as TASK_TYPE_AUTH_ONLY, 8900.
     */
    public static final int AUTH_ACTICITY_CODE = TASK_TYPE_AUTH_ONLY;

    /**
     * Set on the result Intent only in silent mode, where the result is broadcast instead of
     * returned through setResult.
     */
    public static final String BROADCAST_ACTION = "com.melnerel.authlib.AUTH_RESULT";

    /**
     * Key under which close reports 99999 when consent is refused, or when consent is missing in
     * silent mode.
     */
    public static final String ERROR_CODE = "ERROR_CODE";

    private int taskType = TASK_TYPE_AUTH_ONLY;

    private String flurryId = "";
    private String googleAnalyticsId = "";

    private String preferencesName;

    private String clientId;
    private String clientSecret;

    private String orderingChannel = "AppAndroid";
    private String beenumberToSubscribe;
    private String beenumberToUnsubscribe;
    /**
     * Used when the "confirmation_type" extra is absent and passed unchanged to
     * authHelper.subscribe.
     */
    private int confirmationType = 9502;
    
    /**
     * Length in days of the window in which an earlier successful subscription is still accepted
     * without a network check. The "days_of_unchecked_success" extra can override it.
     */
    private static int defaultDaysOfUncheckedSuccess = 5;
    private int daysOfUncheckedSuccess = defaultDaysOfUncheckedSuccess;

    /**
     * Static, so its value outlives this activity. It is written only by the offline branch of
     * onCreate.
     */
    public static boolean IS_SUBSCRIBED = false;
    
    public boolean silentMode = false;
    
    /**
     * Set in onCreate and consumed by the first checkPermissionAndAuthorize, so authorization
     * starts at most once per creation even when onStart runs again.
     */
    private boolean authStarted = false;
    
    public AAuthActivity() {
    	super();
    }
    
    public abstract void onAuthSuccess();
    public abstract void onAuthError(int errorCode);
    
    public abstract void onVerificationSuccess();
    public abstract void onVerificationError();
    
    public abstract void onCheckTokenSuccess();
    public abstract void onCheckTokenError(int errorCode);
    
    public abstract void onNoCode();
    
    public abstract void onCheckSubscriptionStatusSuccess(int status);
    public abstract void onCheckSubscriptionStatusError(String message);
    
    public abstract void onSubscriopionSuccess();
    public abstract void onSubscriptionError(String message);
    
    public abstract void onUnsubscriptionSuccess();
    public abstract void onUnsubscriptionError(String message);
    
    public abstract void onRegistrationError(int errorCode);
    public abstract void onRegistrationCannotFindMsisdn();

    public abstract void onError(int errorCode);

    public abstract void showPermissionDialog();

    private AuthActivityHandler client;
    private AuthHelper authHelper;
    private PrefsHelper prefsHelper;

    /**
     * Static bridge to the private handleMessage, so code outside this class can deliver messages
     * without handleMessage being public.
     */
    public static void dispatchMessage(AAuthActivity activity, Message msg) {
        activity.handleMessage(msg);
    }

    /**
     * The SMS is marked as received even for a null or empty code, but verify runs only for a
     * non-empty one. The helper is closed in both cases.
     */
    private void verifyCode(String code) {
    	authHelper.setSmsReceived();
    	if(code!=null && code.length()!=0) {
        	authHelper.verify(code);
    	}
    	authHelper.close();
    }

    /**
     * Dispatches on msg.what. Any code not listed here is ignored. The error codes are read with
     * getInt, which gives 0 when "error_code" is absent.
     */
    private void handleMessage(Message msg) {

        if (msg.what == 9001) {
        	Log.i("AAuthActivity", "ON_REGISTRATION_SUCCESS");
        	
        } else if (msg.what == 9000) {
        	int errorCode = msg.getData().getInt("error_code");
        	onRegistrationError(errorCode);
        
        } else if (msg.what == 9003) {

            // Stores the time of the token success, then chains by task type. An unrecognised task
            // type ends here with no callback.
            new PrefsHelper(this, preferencesName).saveLastGetTokenDate(System.currentTimeMillis());

            if (taskType == TASK_TYPE_AUTH_ONLY) {
                onVerificationSuccess();

            } else if (taskType == TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS) {
                // The status check reuses the number given for subscribing. No separate extra
                // exists for it.
                authHelper.checkSubscriptionStatus(beenumberToSubscribe, client);

            } else if (taskType == TASK_TYPE_AUTH_AND_SUBSCRIBE) {
                authHelper.subscribe(beenumberToSubscribe, orderingChannel, confirmationType, client);

            } else if (taskType == TASK_TYPE_AUTH_AND_UNSUBSCRIBE) {
                authHelper.unsubscribe(beenumberToUnsubscribe, client);
            }

        } else if (msg.what == 9002) {
            onVerificationError();

        } else if (msg.what == 9004) {

            onRegistrationCannotFindMsisdn();

        } else if (msg.what == 9007) {
            onAuthSuccess();
        
        } else if (msg.what == 9008) {
        	int errorCode = msg.getData().getInt("error_code");
            onAuthError(errorCode);
        
        } else if (msg.what == 9009) {

            // Same chaining as for 9003, except that auth-only reports onCheckTokenSuccess instead
            // of onVerificationSuccess.
            new PrefsHelper(this, preferencesName).saveLastGetTokenDate(System.currentTimeMillis());
            
            Log.i("AAuthActivity", "ON_CHECK_TOKEN_SUCCESS taskType="+taskType);

            if (taskType == TASK_TYPE_AUTH_ONLY) {
                onCheckTokenSuccess();

            } else if (taskType == TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS) {
                authHelper.checkSubscriptionStatus(beenumberToSubscribe, client);

            } else if (taskType == TASK_TYPE_AUTH_AND_SUBSCRIBE) {
                authHelper.subscribe(beenumberToSubscribe, orderingChannel, confirmationType, client);

            } else if (taskType == TASK_TYPE_AUTH_AND_UNSUBSCRIBE) {
                authHelper.unsubscribe(beenumberToUnsubscribe, client);
            }

        } else if (msg.what == 9010) {
        	int errorCode = msg.getData().getInt("error_code");
        	onCheckTokenError(errorCode);
        
        } else if(msg.what == 9005) {
        	onError(1);

        } else if(msg.what == 9006) {
            // Uses the untyped get with a cast, so a non-String value under "code" throws
            // ClassCastException.
            String code = (String) msg.getData().get("code");
            verifyCode(code);

        } else if (msg.what == 9011) {
        	
        	Log.i("AAuthActivity", "AuthHelper.NO_CODE");
            onNoCode();

        } else if (msg.what == 9012) {
        	
        	// This date is what isTrustablePeriodInProgress2 later measures the offline window
        	// from.
        	new PrefsHelper(this, preferencesName).saveLastCheckStatusDate(System.currentTimeMillis());
        	
            int status = msg.getData().getInt("status");
            onCheckSubscriptionStatusSuccess(status);

        } else if (msg.what == 9013) {
            String message = msg.getData().getString("message");
            onCheckSubscriptionStatusError(message);

        } else if (msg.what == 9014) {
            onSubscriopionSuccess();

        } else if (msg.what == 9015) {
            String message = msg.getData().getString("message");
            onSubscriptionError(message);

        } else if (msg.what == 9016) {
            onUnsubscriptionSuccess();

        } else if (msg.what == 9017) {
            String message = msg.getData().getString("message");
            onUnsubscriptionError(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Must come before super.onCreate and before any content is set, or the framework rejects
    	// the window feature request.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);

        flurryId = getIntent().getStringExtra("flurry_id");
        googleAnalyticsId = getIntent().getStringExtra("google_analytics_id");
        
        preferencesName = getIntent().getStringExtra("preferences_storage_name");
        
        taskType = getIntent().getIntExtra("task_type", TASK_TYPE_AUTH_ONLY);

        clientId = getIntent().getStringExtra("client_id");
        clientSecret = getIntent().getStringExtra("client_secret");

        beenumberToSubscribe = getIntent().getStringExtra("beenumber_to_subscribe");
        beenumberToUnsubscribe = getIntent().getStringExtra("beenumber_to_unsubscribe");

        // The default "AppAndroid" is kept unless the extra is present. A present but null extra
        // replaces it with null.
        if (getIntent().hasExtra("ordering_channel")) orderingChannel = getIntent().getStringExtra("ordering_channel");
        confirmationType = getIntent().getIntExtra("confirmation_type", 9502);

        daysOfUncheckedSuccess = getIntent().getIntExtra("days_of_unchecked_success",
                defaultDaysOfUncheckedSuccess);

        // Defaults to true, so without the extra a stored status never short-circuits the check
        // while online.
        boolean force = getIntent().getBooleanExtra("force_check_status", true);

        silentMode = getIntent().getBooleanExtra("silent_mode", false);

        // These are static fields on AuthHelper, so the values stay shared by every helper in the
        // process.
        AuthHelper.appName = getIntent().getStringExtra("app_name");
        AuthHelper.appPackage = getApplicationContext().getPackageName();
        AuthHelper.appVersion = getAppVersionName();
        AuthHelper.androidVersion = getAndroidVersion();

        Log.enableLogs(getIntent().getBooleanExtra("show_logs", false));

        Statistics.getInstance().init(flurryId, googleAnalyticsId, getApplicationContext());

        // The handler is created first because AuthHelper is constructed with it, and init must
        // run before any auth call.
        client = new AuthActivityHandler(this);
        authHelper = new AuthHelper(client, AAuthActivity.this);
        authHelper.init(preferencesName, clientId, clientSecret);
        
        prefsHelper = new PrefsHelper(this, preferencesName);

        authStarted = true;
        
        //without internet, or when no forced check is needed and nothing is stored, close at once from the stored status
        if (taskType == TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS) {

            boolean internet = new Utils().checkInternetConnection(AAuthActivity.this);
            Log.i("AAuthActivity", "internet="+internet+ " , helper.getStoredSubscriptionStatus()="+authHelper.getStoredSubscriptionStatus());

            // Example: online with force=true, authorization proceeds. Offline, the status is 6507
            // inside the trust window and 6500 outside it. Online with force=false and no stored
            // subscription, the result is 6500 without any request.
            if ((!force && !authHelper.getStoredSubscriptionStatus()) || !internet) {
            	
            	Log.i("AAuthActivity", "no internet " + " isTrustablePeriodInProgress() = "+ isTrustablePeriodInProgress2());
                if (!internet && isTrustablePeriodInProgress2()) {
                	IS_SUBSCRIBED = true;
                	close(AAuthActivity.AUTH_SUBSCRIPTION_STATUS_KEY, 6507);
                } else {
                	IS_SUBSCRIBED = false;
                	close(AAuthActivity.AUTH_SUBSCRIPTION_STATUS_KEY, 6500);
                	Log.i("AAuthActivity", "no internet cannot check status");
                }
                // Clearing the flag keeps onStart from starting authorization for an activity that
                // is already finishing.
                authStarted = false;
            } 
            
        }
    }

    /**
     * The flag is cleared before branching, so neither the dialog nor authorization repeats on
     * later starts.
     */
    private void checkPermissionAndAuthorize() {
    	if(authStarted) {
    		authStarted = false;
        	if (isPermissionAgreed()) {
        		beginAuthorization();
        	} else {
        		if(silentMode) {
        			// Silent mode cannot show a dialog, so missing consent ends the task with
        			// 99999.
        			close(ERROR_CODE, 99999);
        		} else {
        			showPermissionDialog();
        		}
        	}
    	}
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Opens the statistics session that onStop closes, which is why Statistics is initialised
        // in onCreate first.
        Statistics.getInstance().open(this);
        checkPermissionAndAuthorize();
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    private String getAppVersionName() {

        String version = "";

        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AAuthActivity", e);
        }

        return version;
    }

    /**
     * Produces the release name followed by the API level in parentheses, for example "5.1(22)".
     */
    private String getAndroidVersion() {
        StringBuilder builder = new StringBuilder();
        builder.append(android.os.Build.VERSION.RELEASE).append("(")
                .append(android.os.Build.VERSION.SDK_INT).append(")");
        return builder.toString();
    }

    public void beginAuthorization() {
		authHelper.auth();
	}
    
    /**
     * The choice is saved first, so a later launch reads it in isPermissionAgreed. A refusal is
     * saved as false and the question comes back next time.
     */
    public void setPermissionGranted(boolean granted) {
    	prefsHelper.saveUserAgreedAgreement(granted);
    	if(granted) {
    		beginAuthorization(); 
			Statistics.getInstance().log("Auth. Разрешение на отправку персональных данных", "Согласие пользователя", "Разрешено");
    	} else {
    		close(ERROR_CODE, 99999);
			Statistics.getInstance().log("Auth. Разрешение на отправку персональных данных", "Согласие пользователя", "Отказано");
    	}
    }
    
    private boolean isPermissionAgreed() {
    	return prefsHelper.getUserAgreedAgreement();
    }
    
    /**
     * Counts whole days by integer division. With a window of 5, a check 4.9 days ago gives 4 and
     * is accepted, while 5.2 days ago gives 5 and is rejected. A user never marked as subscribed
     * always gets false.
     */
    private boolean isTrustablePeriodInProgress2() {
    	
    	long lastCheckDate = prefsHelper.getLastCheckStatusDate();
    	Log.i("AAuthActivity", "no internet prefs.wasSubscribed()="+prefsHelper.wasSubscribed());
    	
    	if(prefsHelper.wasSubscribed()) {
    		Log.i("AAuthActivity", "no internet lastCheckDate="+lastCheckDate);
        	long deltaDays = (System.currentTimeMillis() - lastCheckDate)/(1000L*60L*60L*24L);
            return (deltaDays < daysOfUncheckedSuccess);

    	} else {
    		return false;
    	}
    }
    
    /**
     * Each overload skips entries whose key is null and always adds "task_type" and the token. It
     * delivers the result before finish, because setResult has no effect once the activity has
     * finished.
     */
    public void close(String key, boolean value) {
        Intent intent = new Intent();
        if(key!=null) {
        	intent.putExtra(key, value);
        }
        intent.putExtra("task_type", taskType);
        intent.putExtra("token", authHelper.getToken());
        sendResult(intent, silentMode);
        finish();
    }
    
    /**
     * Same as above, with a boolean and an optional int extra.
     */
    public void close(String key, boolean value, String key1, int value1) {
        Intent intent = new Intent();
        if(key!=null) {
        	intent.putExtra(key, value);
        }
        if(key1!=null) {
        	intent.putExtra(key1, value1);
        }
        
        intent.putExtra("task_type", taskType);
        intent.putExtra("token", authHelper.getToken());
        
        sendResult(intent, silentMode);
        finish();
    }
    
    /**
     * Used by onCreate and the consent paths with an int result under a single key.
     */
    public void close(String key, int value) {
        Intent intent = new Intent();
        if(key!=null) {
        	intent.putExtra(key, value);
        }
        intent.putExtra("task_type", taskType);
        intent.putExtra("token", authHelper.getToken());
        sendResult(intent, silentMode);
        finish();
    }
    
    /**
     * Same pattern, with an int and an optional String extra.
     */
    public void close(String key, int value, String key1, String value1) {
    	Intent intent = new Intent();
    	
    	if(key!=null) {
    		intent.putExtra(key, value);
    	}
    	if(key1!=null) {
    		intent.putExtra(key1, value1);
    	}
    	intent.putExtra("task_type", taskType);
    	intent.putExtra("token", authHelper.getToken());
    	
    	sendResult(intent, silentMode);
    	finish();
    }
    /**
     * Same pattern, with two optional int extras.
     */
    public void close(String key, int value, String key1, int value1) {
        Intent intent = new Intent();
        if(key!=null) {
        	intent.putExtra(key, value);
        }
    	if(key1!=null) {
    		intent.putExtra(key1, value1);
    	}
        intent.putExtra("task_type", taskType);
        intent.putExtra("token", authHelper.getToken());
        sendResult(intent, silentMode);
        finish();
    }
    
    public void setMsisdn(String msisdn) {
    	authHelper.setMsisdn(msisdn);
    }
    
    public void setCode(String code) {
    	authHelper.setCode(code);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // authHelper.close may already have run in verifyCode, so it can be called twice.
        authHelper.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts a fixed string entry into outState before the superclass saves its own state.
        final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * In silent mode the Intent becomes a broadcast limited by setPackage to this application's
     * package. Otherwise it is set as a RESULT_OK (-1) result for the caller.
     */
    private void sendResult(Intent intent, boolean silentMode) {
    	Log.w("AAuthActivity", "sendResult silentMode="+silentMode);
        if(silentMode) {
            intent.setAction(BROADCAST_ACTION);
            intent.setPackage(getApplicationContext().getPackageName());
            AAuthActivity.this.sendBroadcast(intent);
            Log.w("AAuthActivity", "sendResult broadcast sent");
        } else {
        	Log.w("AAuthActivity", "sendResult resultCode=-1");
        	setResult(RESULT_OK, intent);
        }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
		// Ends the statistics session opened in onStart.
		Statistics.getInstance().close(AAuthActivity.this);
    }

}
