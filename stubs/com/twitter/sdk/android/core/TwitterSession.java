// Stand-in for the Twitter SDK's com.twitter.sdk.android.core.TwitterSession (a signed-in user's session).
package com.twitter.sdk.android.core;

public class TwitterSession {
}
