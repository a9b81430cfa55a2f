/*
 * Plain mutable holder with three public fields: a success flag, a token string and an integer
 * error code, all set directly by whoever fills it.
 */
package unnamed;

public class VerifyResult {
    public boolean success;
    public String token;
    public int errorCode;
}
