package app.com.ems.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts passwords for the server with its RSA public key (X.509, Base64). Only the server holds
 * the private key.
 */
public class RSAEncrypt {

    private RSAEncrypt() {}

    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCq9z/7l0w/d3WP5aBDxYPbR+14Gzb64KV5Nz5SgmOI6EiP8us7czxjn+YabBJlOiZFaYMXEQk6vgtt63W5trKJWwGPmsPHpzNmWyP98prChuWvihdY0YkWL+yBpQxiqI3Uuc6MOTdDSqdGp1v46+PN9iFFFgRo+7OLDUIy5habpwIDAQAB";

    /**
     * RSA/ECB/PKCS1Padding over the UTF-8 bytes, returned as Base64 text on one line. The padding is
     * random, so the same text gives a different result each time. "" if encryption fails.
     */
    public static String getRSAEncode(String text) {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e("RSAEncrypt", "getRSAEncode : " + e);
            return "";
        }
    }
}
