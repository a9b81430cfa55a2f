/*
 * Runs a phone-identity sign-in for an Android app: it reads a subscriber identity from the
 * device, registers or authorizes it with a server, waits for a confirmation SMS, verifies the
 * code and keeps the returned token in preferences. auth() starts AuthTask on a new thread, which
 * reuses a same-day token, rechecks an older one with checkToken, or calls register, whose
 * performRegistration may go on to performAuthorization or to a phone-number fallback.
 * Registration or authorization success both end in startSmsWait, after which the client reports
 * the SMS with setSmsReceived and sends the code through setCode or verify. Results reach the
 * client as message codes on the constructor's Handler, while the subscription calls post to the
 * Handler they are given. The static msisdn and currentMethod fields carry the identity and method
 * between these steps, and init supplies the appId, login and password that the flow and every
 * server call read.
 */
package com.melnerel.authlib;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.net.NetTalker;
import com.melnerel.authlib.oper.PrefsHelper;
import com.melnerel.authlib.oper.Utils;
import com.melnerel.statisticslib.Statistics;

import java.util.Calendar;

import unnamed.ParseResult;
import unnamed.ResponseParser;
import unnamed.VerifyResult;
import unnamed.SubscriptionResult;

public class AuthHelper {
	public static final int STATUS_NO_DATA = 6500;
	public static final int STATUS_NONE = 6501;
	public static final int STATUS_NA = 6502;
	public static final int STATUS_ACTIVE = 6503;
	public static final int STATUS_BLOCKED = 6504;
	public static final int STATUS_ERROR = 6505;
	public static final int TRUSTABLE_PERIOD = 6507;

	public static final int CONFIRMATION_TYPE_NONE = 9500;
	public static final int CONFIRMATION_TYPE_FORM = 9501;
	public static final int CONFIRMATION_TYPE_SMS = 9502;

	/**
	 * Progress states written into the static status field by register, verify,
	 * performAuthorization, checkToken and close.
	 */
	public static final int STATUS_IDLE = 54000;//no action currently performing
	public static final int STATUS_REGISTERING = 54001;
	public static final int STATUS_AUTHORIZING = 54002;
	public static final int STATUS_VERIFYING = 54003;//code is sent to server
	public static final int STATUS_CHECKING_TOKEN = 54004;

	//messages sent to clients:
	public static final int ON_REGISTRATION_ERROR = 9000;
	public static final int ON_REGISTRATION_SUCCESS = 9001;

	public static final int ON_VERIFICATION_ERROR = 9002;
	public static final int ON_VERIFICATION_SUCCESS = 9003;

	public static final int REGISTRATION_NO_MSISDN = 9004;
	public static final int ON_ERROR = 9005;

	public static final int SMS_RECEIVED = 9006;
	public static final int ON_AUTH_SUCCESS = 9007;
	public static final int ON_AUTH_ERROR = 9008;
	public static final int ON_CHECK_TOKEN_SUCCESS = 9009;
	public static final int ON_CHECK_TOKEN_ERROR = 9010;
	public static final int NO_CODE = 9011;

	public static final int ON_CHECK_SUBSCRIPTION_STATUS_SUCCESS = 9012;
	public static final int ON_CHECK_SUBSCRIPTION_STATUS_ERROR = 9013;
	
	public static final int ON_SUBSCRIPTION_SUCCESS = 9014;
	public static final int ON_SUBSCRIPTION_ERROR = 9015;
	
	public static final int ON_UNSUBSCRIPTION_SUCCESS = 9016;
	public static final int ON_UNSUBSCRIPTION_ERROR = 9017;


	/**
	 * Event names and values handed to Statistics.log; a result value is often built by
	 * concatenating FLURRY_PARAM_VALUE__ERROR with a getErrorText suffix.
	 */
	public static final String FLURRY_EVENT_TYPE__VERIFICATION = "Auth. Верификация";
	public static final String FLURRY_EVENT_TYPE__GET_MSISDN = "Auth. Определение MSISDN";
	public static final String FLURRY_EVENT_TYPE__GET_IMSI = "Auth. Определение IMSI";
	public static final String FLURRY_EVENT_TYPE__REGISTRATION_MSISDN = "Auth. Регистрация  по MSISDN";
	public static final String FLURRY_EVENT_TYPE__REGISTRATION_IMSI = "Auth. Регистрация по IMSI";
	public static final String FLURRY_EVENT_TYPE__WAIT_FOR_SMS = "Auth. Ожидание sms с кодом подтверждения";
	public static final String FLURRY_EVENT_TYPE__REGISTRATION = "Auth. Регистрация";
	public static final String FLURRY_EVENT_TYPE__AUTHORIZATION = "Auth. Авторизация";
	public static final String FLURRY_EVENT_TYPE__CHECK_TOKEN = "Auth. Получение информации по токену";

	public static final String FLURRY_EVENT_TYPE__USER_AGREEMENT = "Auth. Разрешение на отправку персональных данных";

	public static final String FLURRY_PARAM__RESULT = "Результат";
	public static final String FLURRY_PARAM__PERMISSION = "Согласие пользователя";
	public static final String FLURRY_PARAM__REGISTRATION_METHOD = "Метод регистрации";
	public static final String FLURRY_PARAM__AUTHORIZATION_METHOD = "Метод авторизации";

	public static final String FLURRY_PARAM_VALUE__SUCCESS = "Успешно";
	public static final String FLURRY_PARAM_VALUE__ERROR = "Не удалось";
	public static final String FLURRY_PARAM_VALUE__GRANTED = "Разрешено";
	public static final String FLURRY_PARAM_VALUE__DECLINED = "Отказано";
	public static final String FLURRY_PARAM_VALUE__MSISDN = "MSISDN";
	public static final String FLURRY_PARAM_VALUE__IMSI = "IMSI";
	public static final String FLURRY_PARAM_VALUE__NO_SMS = "Не пришло sms";
	public static final String FLURRY_PARAM_VALUE__GOT_SMS = "Получено";

	// errors
	public static final int ERROR_CODE_USER_NOT_FOUND = 200;
	/**
	 * Compared against ParseResult.errorCode and VerifyResult.errorCode, and passed to clients
	 * under the "error_code" Bundle key when the code is above zero.
	 */
	public static final int ERROR_CODE_INAPPROPRIATE_MSISDN_FORMAT = 500;
	public static final int ERROR_CODE_NOT_BEELINE_USER = 600;
	public static final int ERROR_CODE_UNKNOWN_LOGIN_OR_PASSWORD = 700;
	public static final int ERROR_CODE_USER_EXISTS = 1000;
	public static final int ERROR_CODE_WRONG_CODE = 1500;
	public static final int ERROR_CODE_CANNOT_FIND_MSISDN = 1800;
	public static final int ERROR_CODE_WRONG_TOKEN = 1700;
	public static final int ERROR_CODE_SERVICE_NOT_AVAILABLE = 1900;
	public static final int ERROR_CODE_INAPPROPRIATE_IMSI_FORMAT = 2000;
	public static final int ERROR_CODE_UNKNOWN = 1;
	public static final int ERROR_CODE_SILENT_MODE_ERROR = 8888;
	public static final int ERROR_CODE_NO_USER_PERMISSION = 99999;

	/**
	 * Each text starts with a space because getErrorText's result is appended directly to
	 * FLURRY_PARAM_VALUE__ERROR, giving the error value, a space, then the reason.
	 */
	public static final String FLURRY_ERROR_TEXT__CANNOT_FIND_MSISDN = " msisdn по imsi не найден";
	public static final String FLURRY_ERROR_TEXT__WRONG_CODE = " Неверный код подтверждения";
	public static final String FLURRY_ERROR_TEXT__USER_EXISTS = " Пользователь уже существует";
	public static final String FLURRY_ERROR_TEXT__INAPPROPRIATE_IMSI_FORMAT = " Неверный формат imsi";
	public static final String FLURRY_ERROR_TEXT__USER_NOT_FOUND = " Пользователь не найден";
	public static final String FLURRY_ERROR_TEXT__INAPPROPRIATE_MSISDN_FORMAT = " Неверный формат msisdn";
	public static final String FLURRY_ERROR_TEXT__ERROR_CODE_NOT_BEELINE_USER = " Пользователь не является абонентом Beeline";
	public static final String FLURRY_ERROR_TEXT__UNKNOWN_LOGIN_OR_PASSWORD = " Неверный логин или пароль";
	public static final String FLURRY_ERROR_TEXT__WRONG_TOKEN = " Неверный токен";
	public static final String FLURRY_ERROR_TEXT__UNKNOWN = " Пользователь не найден";

	public static final int METHOD_IMSI = 85400;
	public static final int METHOD_MSISDN = 85401;

	private static final String TAG = "AuthHelper";
	
	/**
	 * Milliseconds slept by SmsWaitTask before it reports NO_CODE, so 30000 means a 30 second
	 * wait.
	 */
	static int requestTimeout = 30000;
	
	/**
	 * Static, so the method chosen by register, setMsisdn or performAuthorization is shared by
	 * every instance and later read by VerifyTask and getMsisdn.
	 */
	static int currentMethod = METHOD_IMSI;
	/**
	 * Holds whichever identity the current method sends: determineAuthMethod stores the IMSI here,
	 * while setMsisdn and register store a phone number.
	 */
	static String msisdn = null;

	public static final int RU_MCC = 250;
	public static final int BEELINE_MNC = 99;

	/**
	 * Static and volatile, so a state written on a worker thread is seen by every other thread and
	 * every instance.
	 */
	private static volatile int status = STATUS_IDLE;

	/**
	 * Non-null only while an SMS receiver is registered; setSmsReceived, close and the wait thread
	 * unregister it and null it under the instance lock, so unregisterReceiver runs at most once
	 * per registration.
	 */
	private SmsReceiver smsReceiver;
	Handler handler;
	Context context;
	PrefsHelper prefs;
	String appId;

	/**
	 * Timer thread built from waitForSms; startSmsWait replaces it once it has been started,
	 * because a Java Thread can only be started once.
	 */
	private Thread waitThread;
	private Runnable waitForSms;

	/**
	 * Sent with every NetTalker call, set once by init.
	 */
	String login;
	String password;

	public static String appName;
	public static String appPackage;
	public static String appVersion;
	public static String androidVersion;

	/**
	 * Builds the SMS timeout thread without starting it and stores the Handler that receives every
	 * flow message.
	 */
	public AuthHelper(final Handler handler, Context context) {
		this.waitThread = new Thread(waitForSms = new Runnable() {
			public void run() {
				try {
					// After two minutes with no call to setSmsReceived or close, the receiver is
					// still set and the timeout branch below runs; an interrupt from
					// setSmsReceived ends the sleep early and skips that branch.
					Thread.sleep(120000);//2 min
					synchronized (AuthHelper.this) { // setSmsReceived and close take the receiver off too
						if (smsReceiver != null) {
							AuthHelper.this.context.unregisterReceiver(smsReceiver);
							smsReceiver = null;
							AuthHelper.this.handler.sendEmptyMessage(NO_CODE);//no sms need next step
							// The logged result value depends on the same manufacturer test that
							// isSmsSupported uses.
							if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.MANUFACTURER.contains("Xiaomi")) {
								Statistics.getInstance().log(FLURRY_EVENT_TYPE__WAIT_FOR_SMS, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__NO_SMS);
							} else {
								Statistics.getInstance().log(FLURRY_EVENT_TYPE__WAIT_FOR_SMS, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR);
							}
						}
					}
				} catch (InterruptedException e) {
					// just finish
				}
				Log.i("WAIT", "setSmsReceived finished");
			}
		});

		this.handler = handler;
		this.context = context;
		// Only logs whether the device reports its own phone number; the number itself is read
		// later by getMsisdn.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		String line1Number = tm.getLine1Number();
		Log.i("KKK", "!getMsisdn available = " + (line1Number != null && line1Number.length() > 0));
		
	}

	/**
	 * Only the first call takes effect, so a later call with a different appId, login or password
	 * is ignored for the life of this instance.
	 */
	public void init(String appId, String login, String password) {
		if (!initialized) {
			this.login = login;
			this.password = password;

			initialized = true;
			this.appId = appId;
		}
	}

	public String getToken() {
		return token;
	}

	/**
	 * Reads the flag that SubscribeTask sets to true and UnsubscribeTask sets to false; a new
	 * PrefsHelper is made on each call.
	 */
	public boolean getStoredSubscriptionStatus() {
		PrefsHelper prefs = new PrefsHelper(context, appId);
		return prefs.wasSubscribed();
	}

	public void auth() {
		// Runs the whole startup decision on a background thread so the network calls inside it
		// never run on the caller's thread.
		new Thread(new AuthTask(this)).start();
		if (false) // not run: AuthTask also registers a user without a token
		new Thread(new Runnable() {
			public void run() {
				//first check token
				if (prefs == null) {
					prefs = new PrefsHelper(context, appId);
				}

				token = prefs.getToken();
				if (token != null && token.length() > 0 && isTokenFresh()) {
					checkToken(token);
				} else {
					int method = determineAuthMethod();
					performAuthorization(method);
				}
			}
		}).start();
	}

	/**
	 * Fresh means the stored fetch time falls on the same calendar day, month and year as now in
	 * the default time zone, not within 24 hours. Example: a token stored at 23:50 and checked at
	 * 00:10 the next day gives false after twenty minutes, so AuthTask sends it to checkToken.
	 */
	final boolean isTokenFresh() {
		if (prefs == null) {
			prefs = new PrefsHelper(context, appId);
		}
		long lastGetTokenDate = prefs.getLastGetTokenDate();
		Calendar lastSavedDate = Calendar.getInstance();
		lastSavedDate.setTimeInMillis(lastGetTokenDate);

		Calendar c = Calendar.getInstance();
		Log.v(TAG, "  day = "
				+c.get(Calendar.DAY_OF_MONTH)+" - "+lastSavedDate.get(Calendar.DAY_OF_MONTH)
				+"   month = "+c.get(Calendar.MONTH)+" - "+lastSavedDate.get(Calendar.MONTH)
				+"  year = "+c.get(Calendar.YEAR)+" - "+lastSavedDate.get(Calendar.YEAR));
		if (c.get(Calendar.DAY_OF_MONTH) == lastSavedDate.get(Calendar.DAY_OF_MONTH)
				&& c.get(Calendar.MONTH) == lastSavedDate.get(Calendar.MONTH)
				&& c.get(Calendar.YEAR) == lastSavedDate.get(Calendar.YEAR)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The static msisdn field is overwritten with the IMSI here, so with METHOD_IMSI the later
	 * register, authorize and verify calls send the IMSI in that field; an empty or null IMSI
	 * picks METHOD_MSISDN instead.
	 */
	final int determineAuthMethod() {
		int method;
		msisdn = getImsi(context);
		if (msisdn != null && msisdn.length() > 0) {
			method = METHOD_IMSI;
			Statistics.getInstance().log(FLURRY_EVENT_TYPE__GET_IMSI, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
		} else {
			method = METHOD_MSISDN;
			Statistics.getInstance().log(FLURRY_EVENT_TYPE__GET_IMSI, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR);
		}
		return method;
	}

	public static String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Logs only whether an IMSI exists, never its value.
		String imsi = tm.getSubscriberId();
		Log.i(TAG, "imsi available = " + (imsi != null && imsi.length() > 0));
		return imsi;
	}
	
	/**
	 * Entry point after the client got REGISTRATION_NO_MSISDN and asked the user for a number; it
	 * goes straight to performRegistration on a new thread, skipping register's device lookup and
	 * its status update.
	 */
	public void setMsisdn(final String msisdn) {
		AuthHelper.msisdn = msisdn;
		currentMethod = METHOD_MSISDN;
		new Thread(new Runnable() {
			public void run() {
				new MsisdnRegistrationTask(AuthHelper.this).run();
			}
		}).start();
	}

	/**
	 * Client entry point for the confirmation code, whether typed by the user or taken from the
	 * SMS.
	 */
	public void setCode(String code) {
		verify(code);
	}
	
	/**
	 * 
	 * @param forLib - if true, ask for msisdn only from device
	 */
	public static String getMsisdn(boolean forLib, Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		// With forLib true the device's line number is returned as is, possibly null or empty.
		String msisdn = tm.getLine1Number();
		// Only a null device number falls back: the number the user gave is used when the current
		// method is METHOD_MSISDN, otherwise an empty string is returned; an empty device number
		// is returned unchanged.
		if (!forLib && msisdn == null) {
			if (currentMethod == METHOD_MSISDN) {
				return AuthHelper.msisdn;
			} else {
				return "";
			}
		}
		return msisdn;
	}


	private boolean initialized = false;
	String token = null;
	
	/**
	 * 
	 * @param method - METHOD_IMSI or METHOD_MSISDN
	 */
	public void register(final int method) {
		// Chooses the identity for the server call: with METHOD_MSISDN and no number yet, the
		// device's own line number is tried first.
		status = STATUS_REGISTERING;
		currentMethod = method;
		if (method == METHOD_MSISDN && (msisdn == null || msisdn.length() == 0)) {
			msisdn = getMsisdn(true, context);			
			if (msisdn == null || msisdn.length() == 0) {
				// With no number from the device, the client is asked to supply one, which comes
				// back through setMsisdn.
				utils.sendMsg(handler, REGISTRATION_NO_MSISDN);
				Statistics.getInstance().log(FLURRY_EVENT_TYPE__GET_MSISDN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR);
				return;
			} else {
				Statistics.getInstance().log(FLURRY_EVENT_TYPE__GET_MSISDN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
			}
		}
		performRegistration(method);
		
	}

	/**
	 * Stops waiting for the sms with the code
	 */
	public synchronized void setSmsReceived() {
		// Interrupting the timer stops it from sending NO_CODE after the code has already arrived.
		if (waitThread.isAlive()) {
			Log.i(WAIT, "setSmsReceived interrupting...");
			waitThread.interrupt();
		}
		if (smsReceiver != null) {
			context.unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
		Statistics.getInstance().log(FLURRY_EVENT_TYPE__WAIT_FOR_SMS, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__GOT_SMS);
	}
	
	private static final String WAIT = "WAIT";

	/**
	 * start waiting for the sms with the code
	 */
	private void startSmsWait() {
		// On devices where isSmsSupported is false, or when a receiver is already registered, no
		// wait starts and the client gets NO_CODE at once, so it must ask the user to type the
		// code.
		if (isSmsSupported()) {
			if (smsReceiver == null) {
				Log.v(TAG, "wait for sms receiver="+smsReceiver);
				smsReceiver = new SmsReceiver(handler);
				IntentFilter intFilter = new IntentFilter();
				intFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
				// Priority 500 places this receiver ahead of lower-priority receivers of the
				// ordered SMS broadcast.
				intFilter.setPriority(500);
				// Requiring BROADCAST_SMS means only a sender holding that permission can deliver
				// to this receiver; the receiver posts to the same client Handler.
				context.registerReceiver(smsReceiver, intFilter, "android.permission.BROADCAST_SMS", null);
				Log.v(TAG, "receiver registered");

				Log.i(WAIT, "setSmsReceived started");
				if (waitThread.getState() != Thread.State.NEW) { // a thread runs once: the next wait takes a new one
					waitThread = new Thread(waitForSms);
				}
				waitThread.start();
			} else {
				utils.sendMsg(handler, NO_CODE);
			}
		} else {
			utils.sendMsg(handler, NO_CODE);
		}
	}

	/**
	 * Does not interrupt the wait thread, but once the receiver is nulled here that thread finds
	 * nothing to unregister when it wakes and sends no NO_CODE.
	 */
	public synchronized void close() {
		status = STATUS_IDLE;
		if (smsReceiver != null) {
			context.unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
	}
	
	/**
	 * Runs on the calling worker thread and turns the server's registration reply into one client
	 * message, or into a further step: authorization, a phone-number fallback, or the SMS wait.
	 */
	final void performRegistration(int method) {
		String res = netTalker.register(method, msisdn, login, password, handler);
		Log.i(TAG, "reg method = "+method+" res="+res);
		ResponseParser parser = new ResponseParser(this);
		// With no reply or an unparsable one, the IMSI path asks the client for a phone number
		// instead of failing, while the phone-number path reports ON_ERROR.
		if (res == null) {
			if (method == METHOD_IMSI) {
				utils.sendMsg(handler, REGISTRATION_NO_MSISDN);
			} else {
				utils.sendMsg(handler, ON_ERROR);
			}
		} else {
			ParseResult result = parser.parse(res);
			if (result == null) {
				if (method == METHOD_IMSI) {
					utils.sendMsg(handler, REGISTRATION_NO_MSISDN);
				} else {
					utils.sendMsg(handler, ON_ERROR);
				}
			} else {
					if (result.success) {					
						Log.i(TAG, "reg ON_REGISTRATION_SUCCESS");
						utils.sendMsg(handler, ON_REGISTRATION_SUCCESS);
						if (method == METHOD_IMSI) {
							Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_IMSI, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
						} else {
							Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_MSISDN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
						}						
						// The server is expected to send the confirmation code by SMS after a
						// successful registration, so the receiver and timeout start here.
						startSmsWait();
					} else {
						Log.i(TAG, "reg ON_REGISTRATION_ERROR res.errCode="+result.errorCode);
						
						// The error is logged with its reason text first, then the switch decides
						// whether a different step replaces the plain error message.
						if (result.errorCode > 0) {
							if (method == METHOD_IMSI) {
								Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_IMSI, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR + getErrorText(result.errorCode));
							} else {
								Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_MSISDN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR + getErrorText(result.errorCode));
							}
							
							switch (result.errorCode) {
								// Only the IMSI path redirects to asking for a phone number; with
								// METHOD_MSISDN this code breaks out and is reported as
								// ON_REGISTRATION_ERROR with the code.
								case ERROR_CODE_CANNOT_FIND_MSISDN:
									//take user to step 2 - msisdn settings
									if (method == METHOD_IMSI) {
										utils.sendMsg(handler, REGISTRATION_NO_MSISDN);
										return;
									}
									break;
								// The identity is already registered, so authorization with the
								// same method and identity is run on this thread instead, and its
								// outcome is the only message the client gets.
								case ERROR_CODE_USER_EXISTS:
									//try authorization
									Log.i(TAG, "ERROR_CODE_USER_EXISTS - authorize");
									performAuthorization(method);
									return;
								// A new thread runs MsisdnFallbackTask, which clears the identity
								// and registers again by phone number; returning here keeps
								// ON_REGISTRATION_ERROR from also being sent.
								case ERROR_CODE_INAPPROPRIATE_IMSI_FORMAT:
									new Thread(new Runnable() {
										public void run() {
											new MsisdnFallbackTask(AuthHelper.this).run();
										}
									}).start();

									return;
								default://got error
									break;
							}
							// Only codes that reach this point carry the "error_code" extra; an
							// error code of zero or below sends ON_REGISTRATION_ERROR with no
							// Bundle.
							Bundle b = new Bundle();
							b.putInt("error_code", result.errorCode);
							utils.sendMsg(handler, ON_REGISTRATION_ERROR, b);
						} else {
							utils.sendMsg(handler, ON_REGISTRATION_ERROR);
						}
					}
			}
		}
	}


	/**
	 * Maps a server error code to the suffix appended to the error value in statistics; any
	 * unlisted code, including zero, ERROR_CODE_UNKNOWN and ERROR_CODE_SERVICE_NOT_AVAILABLE, gets
	 * the default text.
	 */
	String getErrorText(int errCode) {
		switch (errCode) {
			case ERROR_CODE_INAPPROPRIATE_MSISDN_FORMAT:
				return FLURRY_ERROR_TEXT__INAPPROPRIATE_MSISDN_FORMAT;
			case ERROR_CODE_USER_NOT_FOUND:
				return FLURRY_ERROR_TEXT__USER_NOT_FOUND;
			case ERROR_CODE_NOT_BEELINE_USER:
				return FLURRY_ERROR_TEXT__ERROR_CODE_NOT_BEELINE_USER;
			case ERROR_CODE_UNKNOWN_LOGIN_OR_PASSWORD:
				return FLURRY_ERROR_TEXT__UNKNOWN_LOGIN_OR_PASSWORD;
			case ERROR_CODE_USER_EXISTS:
				return FLURRY_ERROR_TEXT__USER_EXISTS;
			case ERROR_CODE_WRONG_CODE:
				return FLURRY_ERROR_TEXT__WRONG_CODE;
			case ERROR_CODE_CANNOT_FIND_MSISDN:
				return FLURRY_ERROR_TEXT__CANNOT_FIND_MSISDN;
			case ERROR_CODE_WRONG_TOKEN:
				return FLURRY_ERROR_TEXT__WRONG_TOKEN;
			case ERROR_CODE_INAPPROPRIATE_IMSI_FORMAT:
				return FLURRY_ERROR_TEXT__INAPPROPRIATE_IMSI_FORMAT;
			default:
				return FLURRY_ERROR_TEXT__UNKNOWN;
		}
	}

	public void verify(final String code) {
		status = STATUS_VERIFYING;
		// VerifyTask sends the code with the current method and identity, and on success saves the
		// token before notifying the client.
		new Thread(new VerifyTask(this, code)).start();
		if (false) // not run: VerifyTask also parses the answer and saves the token
		new Thread(new Runnable() {
			public void run() {
				Bundle resBundle = netTalker.verify(currentMethod, code, msisdn, login, password, handler);
				int error = resBundle.getInt(AuthErrorException.ERROR_CODE);
				if (error == 200) {//success
					Statistics.getInstance().log(FLURRY_EVENT_TYPE__VERIFICATION, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
					utils.sendMsg(handler, ON_VERIFICATION_SUCCESS);
					if (currentMethod == METHOD_IMSI) {
						Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_IMSI, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
					} else {
						Statistics.getInstance().log(FLURRY_EVENT_TYPE__REGISTRATION_MSISDN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
					}
				} else {
					utils.sendMsg(handler, ON_VERIFICATION_ERROR);
					Statistics.getInstance().log(FLURRY_EVENT_TYPE__VERIFICATION, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR+getErrorText(error));
				}
			}}).start();
	}
	
	/**
	 * Same reply handling as registration, but any failure becomes ON_AUTH_ERROR, with the code
	 * attached only when it is above zero.
	 */
	private void performAuthorization(int method) {
		status = STATUS_AUTHORIZING;
		currentMethod = method;
		String res = netTalker.authorize(method, msisdn, login, password, handler);
		Log.i(TAG, "auth method = "+method+" res="+res);
		ParseResult result = new ResponseParser(this).parse(res);
		if (result == null) {
			utils.sendMsg(handler, ON_ERROR);
		} else {
			if (result.success) {
				Log.w(TAG, "auth SUCCESS");
				utils.sendMsg(handler, ON_AUTH_SUCCESS);
				Statistics.getInstance().log(FLURRY_EVENT_TYPE__AUTHORIZATION, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
				// Authorization also ends with an SMS code, so the client must follow with verify
				// just as after registration.
				startSmsWait();
			} else {
				Log.w(TAG, "auth ERROR");
				if (result.errorCode > 0) {
					Statistics.getInstance().log(FLURRY_EVENT_TYPE__AUTHORIZATION, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR + getErrorText(result.errorCode));
					Bundle b = new Bundle();
					b.putInt("error_code", result.errorCode);
					utils.sendMsg(handler, ON_AUTH_ERROR, b);
				} else {
					utils.sendMsg(handler, ON_AUTH_ERROR);
				}
			}
		}
	}

	/**
	 * Checks the stored token on the server
	 * @param token
	 */
	void checkToken(final String token) {
		// Sends the stored token to the server; success with the same token ends the flow, while a
		// different returned token triggers a full re-authorization.
		status = STATUS_CHECKING_TOKEN;
		String response = netTalker.checkToken(token, login, password, handler);
		ResponseParser parser = new ResponseParser(this);
		ParseResult result = parser.parse(response);

		if (result == null) {
			utils.sendMsg(handler, ON_ERROR);
		} else {
			if (result.success) {
				Log.w(TAG, "checkToken SUCCESS");
				Statistics.getInstance().log(FLURRY_EVENT_TYPE__CHECK_TOKEN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__SUCCESS);
				if (!token.equals(result.token)) {
					// determineAuthMethod rereads the IMSI into the static msisdn field, so
					// re-authorization uses the device identity rather than any number the user
					// typed earlier.
					performAuthorization(determineAuthMethod());//re-authorization
				} else {
					utils.sendMsg(handler, ON_CHECK_TOKEN_SUCCESS);
				}
			} else {
				Log.w(TAG, "checkToken ERROR");
				if (result.errorCode > 0) {
					// Only a wrong-token reply clears the saved token, so the next auth() call
					// finds no token and goes to registration; other errors keep it for a retry.
					if (result.errorCode == ERROR_CODE_WRONG_TOKEN) {
						prefs.saveToken(null);
					}
					Bundle b = new Bundle();
					b.putInt("error_code", result.errorCode);
					utils.sendMsg(handler, ON_CHECK_TOKEN_ERROR, b);
				} else {
					utils.sendMsg(handler, ON_CHECK_TOKEN_ERROR);
				}
				// Logged even when errorCode is zero or below, in which case getErrorText gives
				// the default text.
				Statistics.getInstance().log(FLURRY_EVENT_TYPE__CHECK_TOKEN, FLURRY_PARAM__RESULT, FLURRY_PARAM_VALUE__ERROR + getErrorText(result.errorCode));
			}
		}
	}
	/**
	 * Runs on a new thread and posts results to the Handler passed here, not the constructor's;
	 * the instance token is null until AuthTask or VerifyTask has set it.
	 */
	public void subscribe(final String beenumber, final String channel, final int confirmationType, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				new SubscribeTask(AuthHelper.this, channel, beenumber, confirmationType, handler).run();
			}
		}).start();
	}
	
	/**
	 * Same threading and Handler rules as subscribe.
	 */
	public void unsubscribe(final String beenumber, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				new UnsubscribeTask(AuthHelper.this, beenumber, handler).run();
			}
		}).start();
	}

	/**
	 * Same threading and Handler rules as subscribe; the stored subscription flag is not changed
	 * by this check.
	 */
	public void checkSubscriptionStatus(final String beenumber, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				new SubscriptionStatusTask(AuthHelper.this, beenumber, handler).run();
			}
		}).start();
	}
	
	/**
	 * Splits the network operator string into its first three digits and the rest and compares
	 * both numbers with RU_MCC and BEELINE_MNC. Example: "25099" gives 250 and 99, so true;
	 * "25001" gives 250 and 1, so false.
	 */
	public static boolean isBeeline(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tm.getNetworkOperator();
		Log.d(TAG, "isBeeline: networkOperator = " + carrier);
		boolean isBeeline = false;
		if (carrier != null && carrier.length() != 0) {
			int mcc;
			int mnc;
			try {
				mcc = Integer.parseInt(carrier.substring(0, 3));
				mnc = Integer.parseInt(carrier.substring(3));
				isBeeline = (mcc == RU_MCC && mnc == BEELINE_MNC);
			} catch (Exception e) {
				Log.e(TAG, "isBeeline: error while parsing values", e);
			}
			Log.d(TAG, "isBeeline: return " + isBeeline);
		} 
		return isBeeline;
	}
	
	/**
	 * False when the manufacturer string equals the tested name ignoring case, or contains it with
	 * matching case; on those devices no receiver is registered.
	 */
	private boolean isSmsSupported() {
		Log.i("DEV", Build.MANUFACTURER);
		return !(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.MANUFACTURER.contains("Xiaomi"));
	}

	/**
	 * One NetTalker and one Utils per instance, shared by every task thread this instance starts.
	 */
	NetTalker netTalker = new NetTalker();
	Utils utils = new Utils();

	/**
	 * Startup decision run by auth(): no token leads to registration, a token from an earlier day
	 * is checked with the server, and a same-day token is accepted with no network call.
	 */
	static class AuthTask implements Runnable
	{
		final AuthHelper helper;

		AuthTask(AuthHelper authhelper)
		{
			helper = authhelper;
		}

		public void run()
		{
			// Sets the shared prefs field so later steps such as checkToken can clear the token
			// through it.
			helper.prefs = new PrefsHelper(helper.context, helper.appId);
			helper.token = helper.prefs.getToken();
			// the token itself is not written to the log
			Log.i("AuthHelper", (new StringBuilder("init token=")).append(helper.token == null || helper.token.length() == 0 ? helper.token : "***").append(", preferencesName=").append(helper.appId).toString());

			if (helper.token == null || helper.token.length() == 0) {
				helper.register(helper.determineAuthMethod());
				return;
			}
			if (!helper.isTokenFresh()) {
				helper.checkToken(helper.token);
			} else {
				helper.utils.sendMsg(helper.handler, ON_CHECK_TOKEN_SUCCESS);
			}
		}
	}

	/**
	 * Registers with METHOD_MSISDN using the number setMsisdn already stored in the static field.
	 */
	static class MsisdnRegistrationTask implements Runnable
	{
		final AuthHelper helper;

		MsisdnRegistrationTask(AuthHelper authhelper)
		{
			helper = authhelper;
		}

		public void run()
		{
			helper.performRegistration(METHOD_MSISDN);
		}
	}

	static class MsisdnFallbackTask implements Runnable
	{
		final AuthHelper helper;

		MsisdnFallbackTask(AuthHelper authhelper)
		{
			helper = authhelper;
		}

		public void run()
		{
			// Clearing the identity makes register look up the device number again, so the IMSI is
			// not sent as a phone number.
			AuthHelper.msisdn = null;
			helper.register(METHOD_MSISDN); // register() looks the number up (or asks for it) and sets the method
		}
	}

	/**
	 * Sends NO_CODE after requestTimeout unless interrupted; it is separate from the two-minute
	 * wait thread that startSmsWait uses.
	 */
	static class SmsWaitTask implements Runnable
	{
		final AuthHelper helper;

		SmsWaitTask(AuthHelper authhelper)
		{
			helper = authhelper;
		}

		public void run()
		{

			try {
				Log.i("WAIT", "Thread start");
				Thread.sleep(AuthHelper.requestTimeout);
				helper.utils.sendMsg(helper.handler, NO_CODE);

				Log.i("WAIT", "Thread fin - NO SMS");
				Statistics
					.getInstance()
					.log("Auth. Ожидание sms с кодом подтверждения", "Результат", "Не пришло sms");

			} catch (InterruptedException e) {
				Log.i("WAIT", "interrupted");
			}
		}
	}

	/**
	 * Sends the confirmation code and, on success, stores the returned token in memory and
	 * preferences before telling the client.
	 */
	static class VerifyTask implements Runnable
	{
		final AuthHelper helper;
		final String code;


		VerifyTask(AuthHelper authhelper, String s)
		{
			helper = authhelper;
			code = s;
		}

		public void run()
		{
			// The method goes as the string "imsi" or "msisdn", chosen from the static
			// currentMethod, along with the identity that method used.
			String res = helper.netTalker.verify(code,
				helper.login,
				helper.password,
				AuthHelper.currentMethod==METHOD_IMSI ? "imsi" : "msisdn",
				AuthHelper.msisdn,
				helper.handler);

			Log.i("AuthHelper", (new StringBuilder("verify res=")).append(res).toString());
			// A null parse result is reported as ON_ERROR, which is distinct from a parsed failure
			// that becomes ON_VERIFICATION_ERROR.
			VerifyResult verifyResult = (new ResponseParser(helper)).parseVerification(res);
			if(verifyResult==null) {
				helper.utils.sendMsg(helper.handler, ON_ERROR);
				return;
			}
			if (verifyResult.success) {
				Log.w("AuthHelper", "verification SUCCESS");
				Statistics.getInstance().log("Auth. Верификация", "Результат", "Успешно");

				// Saving the token, method and identity before sending ON_VERIFICATION_SUCCESS
				// lets a client that reacts to the message find them already stored.
				helper.token = verifyResult.token;
				PrefsHelper prefs = new PrefsHelper(helper.context, helper.appId);
				prefs.saveToken(verifyResult.token);
				prefs.saveAuthParams(AuthHelper.currentMethod, AuthHelper.msisdn);

				helper.utils.sendMsg(helper.handler, ON_VERIFICATION_SUCCESS);

				Log.w("AuthHelper", "TOKEN saved");
				return;
			}

			Log.w("AuthHelper", "verification ERROR");
			// The code is attached only when above zero; the statistics line below uses the
			// default text in the other case.
			if(verifyResult.errorCode>0) {
				Bundle b = new Bundle();
				b.putInt("error_code", verifyResult.errorCode);
				helper.utils.sendMsg(helper.handler, ON_VERIFICATION_ERROR, b);
			} else {
				helper.utils.sendMsg(helper.handler, ON_VERIFICATION_ERROR);
			}
			Statistics.getInstance().log("Auth. Верификация", "Результат", "Не удалось"+helper.getErrorText(verifyResult.errorCode));
		}
	}

	/**
	 * Subscribes a number with the instance's token and records the outcome in preferences on
	 * success.
	 */
	static class SubscribeTask implements Runnable
	{
		final AuthHelper helper;
		final String channel;
		final String beenumber;
		final int confirmationType;
		final Handler handler;

		/**
		 * Argument order is channel then number, and subscribe() passes them in that order.
		 */
		SubscribeTask(AuthHelper authhelper, String s, String s1, int i, Handler handler1)
		{
			helper = authhelper;
			channel = s;
			beenumber = s1;
			confirmationType = i;
			handler = handler1;
		}

		public void run()
		{

			String res = helper.netTalker.subscribe(helper.login, 			
					helper.password, helper.token, channel, 				
					beenumber, confirmationType);

			Log.i("AuthHelper", (new StringBuilder("subscribe res=")).append(res).toString());
			SubscriptionResult subscriptionResult = (new ResponseParser(helper)).parseSubscription(res);

			// 9015 is ON_SUBSCRIPTION_ERROR, sent with no Bundle when the reply could not be
			// parsed.
			if (subscriptionResult == null) {
				helper.utils.sendMsg(handler, 9015);
				return;
			}
			// 9014 is ON_SUBSCRIPTION_SUCCESS; the stored flag and check time read by
			// getStoredSubscriptionStatus change only on this path.
			if (subscriptionResult.success) {
				Log.w("AuthHelper", "auth SUCCESS");
				helper.utils.sendMsg(handler, 9014);

				PrefsHelper prefs = new PrefsHelper(helper.context, helper.appId);
				prefs.saveSubscribed(true);
				prefs.saveLastCheckStatusDate(System.currentTimeMillis());
				return;
			}

			Log.w("AuthHelper", "ON_SUBSCRIPTION_ERROR");
			Bundle b = new Bundle();
			// A server failure carries the server's message under the "message" key rather than an
			// error code.
			b.putString("message", subscriptionResult.message);
			helper.utils.sendMsg(handler, 9015, b);
		}
	}

	/**
	 * Mirror of SubscribeTask: 9016 on success and 9017 on failure, with the "message" extra when
	 * the server replied.
	 */
	static class UnsubscribeTask implements Runnable
	{
		final AuthHelper helper;
		final String beenumber;
		final Handler handler;

		UnsubscribeTask(AuthHelper authhelper, String s, Handler handler1)
		{
			helper = authhelper;
			beenumber = s;
			handler = handler1;
		}

		public void run()
		{
			String res = helper.netTalker.unsubscribe(helper.login, helper.password, helper.token, beenumber);
			Log.i("AuthHelper", (new StringBuilder("unsubscribe res=")).append(res).toString());

			SubscriptionResult subscriptionResult = (new ResponseParser(helper)).parseSubscription(res);
			if (subscriptionResult == null) {
				helper.utils.sendMsg(handler, 9017);
				return;
			}
			if (subscriptionResult.success) {
				Log.w("AuthHelper", "auth SUCCESS");
				helper.utils.sendMsg(handler, 9016);

				PrefsHelper prefs = new PrefsHelper(helper.context, helper.appId);
				prefs.saveSubscribed(false);
				// Unlike a successful subscription, which stores the current time, this writes -1
				// as the last check time.
				prefs.saveLastCheckStatusDate(-1L);
				return;
			}

			Log.w("AuthHelper", "ON_SUBSCRIPTION_ERROR");
			Bundle b = new Bundle();
			b.putString("message", subscriptionResult.message);
			helper.utils.sendMsg(handler, 9017, b);
		}
	}

	/**
	 * Queries the subscription state of a number and reports it as 9012 with an int "status"
	 * extra, or 9013 on failure.
	 */
	static class SubscriptionStatusTask implements Runnable
	{
		final AuthHelper helper;
		final String beenumber;
		final Handler handler;

		SubscriptionStatusTask(AuthHelper authhelper, String s, Handler handler1)
		{
			helper = authhelper;
			beenumber = s;
			handler = handler1;
		}

		public void run()
		{
			String res = helper.netTalker.checkSubscriptionStatus(helper.login, helper.password, helper.token, beenumber);
			Log.i("AuthHelper", (new StringBuilder("chekSubscriptionStatus res=")).append(res).toString());
			Log.i("AuthHelper", (new StringBuilder("chekSubscriptionStatus beenumberToSubscribe=")).append(beenumber).toString());

			SubscriptionResult subscriptionResult = (new ResponseParser(helper)).parseSubscription(res);
			if (subscriptionResult == null) {
				helper.utils.sendMsg(handler, 9013);
				return;
			}
			// The status is only passed to the client; preferences are not updated here.
			if (subscriptionResult.success) {
				Log.w("AuthHelper", (new StringBuilder("checkSubscriptionStatus SUCCESS  res.subscriptionStatus=")).append(subscriptionResult.status).toString());
				Bundle b = new Bundle();
				b.putInt("status", subscriptionResult.status);
				helper.utils.sendMsg(handler, 9012, b);
			} else {
				Log.w("AuthHelper", "auth ERROR");
				Bundle b = new Bundle();
				b.putString("message", subscriptionResult.message);
				helper.utils.sendMsg(handler, 9013, b);
			}
		}

	}
}
