/*
 * Carries login verification data that Gson maps to and from the JSON keys named by each
 * SerializedName annotation.
 */
package unnamed;

import com.digits.sdk.android.AuthConfig;
import com.google.gson.annotations.SerializedName;

public class LoginVerificationRequest {

    @SerializedName("phone_number")
    public String phoneNumber;

    @SerializedName("login_verification_request_id")
    public String loginVerificationRequestId;

    @SerializedName("login_verification_user_id")
    public long loginVerificationUserId;

    @SerializedName("config")
    public AuthConfig authConfig;

    /**
     * Package-private no-argument constructor, which Gson can call reflectively when
     * deserializing.
     */
    LoginVerificationRequest() {}
}
