// Stand-in for the Digits SDK's com.digits.sdk.android.DigitsApiClient (named by unnamed.DelegatingCallback only).
package com.digits.sdk.android;

public class DigitsApiClient {
}
