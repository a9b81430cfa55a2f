/*
 * Subscription answer: a success flag, the server's message and the status code set by
 * ResponseParser.
 */
package unnamed;

public class SubscriptionResult {
    public boolean success;
    public String message;
    public int status;
}
