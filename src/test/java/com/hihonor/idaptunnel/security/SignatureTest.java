package com.hihonor.idaptunnel.security;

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
        String sign = Signature.getReqUrlSign("POST", "https://localhost:8443/v2/getUploadInfo?zeta=1&appID=7",
            "shaSN=ab", "token");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("token".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(
            mac.doFinal("POST&/v2/getUploadInfo&appID=7&zeta=1&shaSN=ab&appID=7".getBytes(StandardCharsets.UTF_8)));
        assertEquals("HMAC-SHA256 appID=7, signature=\"" + expected + "\"", sign.trim());
    }

    @Test
    public void noTokenMeansNoSignature() {
        assertEquals("", Signature.getReqUrlSign("POST", "https://localhost/v2/getServerDomain?appID=1", "a=b", ""));
    }
}
