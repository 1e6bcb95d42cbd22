/*
 * The helpers make a 2048-bit RSA key pair, its base64 X.509 public key and a base64 SHA1withRSA
 * signature, which are the formats Security.verifyPurchase reads; PluginTest reuses them to sign
 * purchases. The test walks verifyPurchase through each way it can answer: true, false, and a
 * thrown IOException.
 */
package dml.iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static String publicKey(KeyPair pair) {
        // NO_WRAP keeps the key on one line; verifyPurchase decodes it with Base64.DEFAULT, which
        // accepts it either way.
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    static String sign(KeyPair pair, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        // Signs the UTF-8 bytes, the same bytes that verifyPurchase feeds to the verifier, so any
        // change to the text fails verification.
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void acceptsOnlyDataSignedByTheKeyPair() throws Exception {
        KeyPair pair = keyPair();
        String data = "{\"orderId\":\"GPA.1\"}";
        String signature = sign(pair, data);
        assertTrue(Security.verifyPurchase(publicKey(pair), data, signature));
        // One trailing space changes the signed bytes, so the signature no longer matches.
        assertFalse(Security.verifyPurchase(publicKey(pair), data + " ", signature));
        assertFalse(Security.verifyPurchase(publicKey(keyPair()), data, signature));
        // Valid base64 that is not a signature is answered with false. An empty signature or an
        // empty key stops earlier, at the missing-data check.
        assertFalse(Security.verifyPurchase(publicKey(pair), data, "bm90IGEgc2lnbmF0dXJl"));
        assertFalse(Security.verifyPurchase(publicKey(pair), data, ""));
        assertFalse(Security.verifyPurchase("", data, signature));
        // Valid base64 that is not an X.509 key throws IOException instead of returning false.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", data, signature));
    }
}
