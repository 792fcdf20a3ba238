package shadow.edu.vanderbilt.grader.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;

import shadow.org.apache.commons.codec.EncoderException;

/**
 * Encrypts grading results for submission with AES-GCM under the key held in this class.
 */
public class SecurityUtils {

    private static final byte[] KEY = "ixderel-grader-k".getBytes(StandardCharsets.UTF_8);

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Encrypts the text with a fresh IV and returns a JSON object holding the Base64 "IV" and
     * "CipherText".
     */
    public static String encryptToJson(String text) throws EncoderException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("IV", Base64.getEncoder().encodeToString(iv));
            jsonObject.addProperty("CipherText", Base64.getEncoder().encodeToString(cipherText));
            return jsonObject.toString();
        } catch (GeneralSecurityException e) {
            throw new EncoderException("Unable to encrypt the results: " + e);
        }
    }
}
