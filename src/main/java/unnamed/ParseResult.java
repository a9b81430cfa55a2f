/*
 * Parsed auth answer: a success flag, an error code and a token that may be null.
 */
package unnamed;

public class ParseResult {
    public boolean success;
    public int errorCode;
    public String token;
}
