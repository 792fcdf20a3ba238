/*
 * Checked exception built from a message alone, so callers must catch or declare it.
 */
package shadow.org.apache.commons.codec;

public class EncoderException extends Exception {
    public EncoderException(String message) { super(message); }
}
