/*
 * Checked exception whose only constructor takes a message and no cause.
 */
package shadow.org.apache.commons.codec;

public class DecoderException extends Exception {
    public DecoderException(String message) { super(message); }
}
