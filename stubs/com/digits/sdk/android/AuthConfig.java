// Stand-in for the Digits SDK's com.digits.sdk.android.AuthConfig (a field type of unnamed.LoginVerificationRequest).
package com.digits.sdk.android;

public class AuthConfig {
}
