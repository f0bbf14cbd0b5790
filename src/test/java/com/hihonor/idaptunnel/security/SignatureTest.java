/*
 * Checks Signature.getReqUrlSign against an HMAC-SHA256 computed here with the key "token". The
 * signed text is the method, the path, the sorted query, the body and the appID from the query,
 * joined by "&". Also checks that an empty token gives no header, and that the AES Encrypter turns
 * text back into the same bytes.
 */
package com.hihonor.idaptunnel.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    @Test
    public void signsMethodPathSortedQueryBodyAndAppId() throws Exception {
        // The query's parameters are sorted by name, so appID=7 comes before zeta=1. The body
        // follows, and then appID again.
        String sign = Signature.getReqUrlSign("POST", "https://localhost:8443/v2/getUploadInfo?zeta=1&appID=7",
            "shaSN=ab", "token");
        assertEquals(expected("POST&/v2/getUploadInfo&appID=7&zeta=1&shaSN=ab&appID=7"), sign.trim());
    }

    @Test
    public void bareFlagsDoubledAmpersandsAndNoPathAreSigned() throws Exception {
        // A bare flag is signed as "flag=" and the empty pair between "&&" is dropped. In the
        // second case, a URL with no path is signed with "/".
        assertEquals(expected("POST&/v2/x&appID=7&flag=&shaSN=ab&appID=7"),
            Signature.getReqUrlSign("POST", "https://localhost:8443/v2/x?flag&&appID=7", "shaSN=ab", "token").trim());
        assertEquals(expected("POST&/&appID=7&shaSN=ab&appID=7"),
            Signature.getReqUrlSign("POST", "https://localhost:8443?appID=7", "shaSN=ab", "token").trim());
    }

    @Test
    public void shortByteKeyEncryptsAndDecrypts() {
        // A 16-byte key is used, both to encrypt and to decrypt.
        Encrypter encrypter = Encrypter.getEncrypter("AES");
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] clear = "log text".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(clear, encrypter.decrypt(encrypter.encrypt(clear, key), key));
    }

    /** The header for the signed text, with the key "token". */
    private static String expected(String signed) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("token".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The expected header names appID 7 and quotes the Base64 of the MAC over the signed text.
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        return "HMAC-SHA256 appID=7, signature=\"" + signature + "\"";
    }

    @Test
    public void noTokenMeansNoSignature() {
        // With an empty token no MAC is made and the result is the empty string.
        assertEquals("", Signature.getReqUrlSign("POST", "https://localhost/v2/getServerDomain?appID=1", "a=b", ""));
    }
}
