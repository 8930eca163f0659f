/*
 * Computes the Base64 HMAC-SHA256 of a text with a Base64-encoded secret and reports failures
 * through the appender.
 */
package de.valvilio.logback.usecase;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GenerateSignature {

    private AppenderBase<ILoggingEvent> appender;

    public GenerateSignature(AppenderBase<ILoggingEvent> appender) {
        this.appender = appender;
    }

    /**
     * The secret is Base64-decoded before it is used as the key, and the 32-byte MAC is encoded to
     * 44 Base64 characters. An invalid Base64 secret raises IllegalArgumentException, which is
     * caught like the crypto errors. On any failure an error is added to the appender and the
     * initial empty value is returned.
     */
    public String execute(String stringToHash, String secret) {
        Base64.Encoder encoder = Base64.getEncoder();
        Base64.Decoder decoder = Base64.getDecoder();

        String hashedSignature = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            byte[] decodedSecret = decoder.decode(secret);
            SecretKeySpec secret_key = new SecretKeySpec(decodedSecret, "HmacSHA256");
            sha256_HMAC.init(secret_key);

            hashedSignature = new String(encoder.encode(sha256_HMAC.doFinal(stringToHash.getBytes("UTF-8"))));
        } catch ( NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            appender.addError("An error occurred when trying to encode the signature. There can be any key related problem or the encoding can be unsupported");
        }

        return hashedSignature;
    }

}
