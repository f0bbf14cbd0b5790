/*
 * Builds the credentials for the tunnel's HTTP requests. derivePbkdf2Key stretches a secret into a
 * 64-byte key with PBKDF2-HMAC-SHA256, using an iteration count read from the system config
 * manager. getAuthToken uses that key to AES-decrypt a token whose salt and Base64 ciphertext both
 * come from one config value. getReqUrlSign turns a method, URI, body and secret into an
 * HMAC-SHA256 authorization header value, and relies on the nested CanonicalQueryString to parse
 * the query and reorder it by key. All methods are static and keep no state between calls.
 */
package com.hihonor.idaptunnel.security;

import android.text.TextUtils;

import com.hihonor.common.HiViewSysConfigManager;
import com.hihonor.idaptunnel.common.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Signature {
    private static final String TAG = "Signature";

    private static final String UTF_8 = "UTF-8";

    /**
     * Starting size of the StringBuilders; they grow as needed, so this only affects how often
     * they reallocate.
     */
    private static final int INIT_CAPACITY = 16;

    private static final int DOUBLE_RATE = 2;

    private static final int ILLEGAL_INDEX = -1;

    private static final String PBKDF2_WITH_HMAC_SHA256 = "PBKDF2WithHmacSHA256";

    /**
     * Number of leading characters of the auth init value taken as the salt; the rest is the
     * ciphertext.
     */
    private static final int INIT_KEY_POS = 20;

    private static final String AMPERSAND = "&";

    /**
     * Length of "//", skipped so that the URI continues at the host.
     */
    private static final int SEPARATOR_LENGTH = 2;

    /**
     * Derived key length in bits, so the encoded key is 64 bytes.
     */
    private static final int KEY_LENGTH = 512;

    /**
     * MessageFormat pattern where {0} is the appID and {1} is the Base64 signature, e.g.
     * HMAC-SHA256 appID=1001, signature="...".
     */
    private static final String AUTH_FORMAT = "HMAC-SHA256 appID={0}, signature=\"{1}\"";

    private Signature() {

    }

    /**
     * 获取PBKDF2密钥
     *
     * @param secretKey 服务器提供的密钥
     * @param salt      密钥salt值
     * @return 秘钥
     */
    public static byte[] derivePbkdf2Key(String secretKey, String salt) {
        // Stays null when either argument is null or key derivation throws, so callers must check
        // for null.
        byte[] retPassword = null;
        if (secretKey != null && salt != null) {
            try {
                char[] password = secretKey.toCharArray();
                // The salt bytes use the platform default charset, not UTF-8.
                byte[] saltBytes = salt.getBytes(Charset.defaultCharset());
                // The iteration count comes from configuration, so the same secret and salt give
                // the same key only while that setting is unchanged.
                int iterateCount = HiViewSysConfigManager.getInstance().getIterateCalculateCount();
                PBEKeySpec spec = new PBEKeySpec(password, saltBytes, iterateCount, KEY_LENGTH);
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(PBKDF2_WITH_HMAC_SHA256);
                retPassword = secretKeyFactory.generateSecret(spec).getEncoded();
            } catch (InvalidKeySpecException e) {
                Logger.error(TAG, "InvalidKeySpecException.");
            } catch (NoSuchAlgorithmException e) {
                Logger.error(TAG, "NoSuchAlgorithmException.");
            }
        }
        return retPassword;
    }

    /**
     * 获取AUTH_TOKEN
     *
     * @return token值
     */
    public static String getAuthToken() {
        // An empty string, not null, is returned when the init value or secret key is missing,
        // when key derivation fails, or when the encoding is unsupported.
        String authToken = "";
        String authInitValue = HiViewSysConfigManager.getInstance().getAuthInitInput();
        if (TextUtils.isEmpty(authInitValue)) {
            Logger.error(TAG, "failed to get the auth init value");
        } else {
            // The first 20 characters are the PBKDF2 salt and the remainder is the Base64
            // ciphertext; a value shorter than 20 characters makes substring throw
            // StringIndexOutOfBoundsException.
            String salt = authInitValue.substring(0, INIT_KEY_POS);
            String secretKeyCipher = authInitValue.substring(INIT_KEY_POS);
            try {
                String secretKey = Encrypter.getSecretKeyValue();
                if (TextUtils.isEmpty(secretKey)) {
                    Logger.error(TAG, "failed to get the secret key");
                } else {
                    byte[] pbkKey = derivePbkdf2Key(secretKey, salt);
                    if (pbkKey != null) {
                        // The ciphertext is Base64-decoded first and then decrypted with the
                        // derived key, and the plaintext bytes are read as UTF-8.
                        Encrypter encrypter = Encrypter.getEncrypter("AES");
                        byte[] cryptTokenBytes = encrypter
                                .decrypt(SecurityUtils.decodeByBase64(secretKeyCipher.getBytes(UTF_8)), pbkKey);
                        authToken = new String(cryptTokenBytes, UTF_8);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, "UnsupportedEncodingException.");
            }
        }
        return authToken;
    }

    /**
     * 获取请求头的签名
     *
     * @param httpMethod http 请求方法
     * @param resourceUri http请求路径
     * @param bodyMsg 请求的包体
     * @param secretKey 秘钥
     * @return 签名认证值
     */
    public static String getReqUrlSign(String httpMethod, String resourceUri, String bodyMsg, String secretKey) {
        String retSign = "";
        // Without a secret or a URI no header can be built, so an empty string is returned instead
        // of a partial signature.
        if (TextUtils.isEmpty(secretKey) || TextUtils.isEmpty(resourceUri)) {
            return retSign;
        }

        String uri = resourceUri;
        // 把请求urlString中request部分生成CanonicalQueryString
        CanonicalQueryString canonicalQueryString = null;

        // Only a URI with a query string is reduced to its path; without '?', the URI is signed
        // exactly as given, scheme and host included.
        int beginIndex = uri.indexOf('?');
        // 存在参数
        if (beginIndex != ILLEGAL_INDEX) {
            canonicalQueryString = new CanonicalQueryString(uri.substring(beginIndex + 1));
            // 取得path部分
            uri = uri.substring(0, beginIndex);
            beginIndex = uri.indexOf("//");
            if (beginIndex != ILLEGAL_INDEX) {
                // 去掉"http://"前缀,若没有 uri 则认为已经先去掉 "http://";
                uri = uri.substring(beginIndex + SEPARATOR_LENGTH);
            }
            // 去掉主机字段. Without a path after the host, the path is "/".
            int pathIndex = uri.indexOf('/');
            uri = pathIndex == ILLEGAL_INDEX ? "/" : uri.substring(pathIndex);
        }
        String appId = null;

        try {
            // With no query string the appID defaults to the literal 1001; otherwise it is read
            // from the appID parameter and is null if that parameter is absent.
            if (canonicalQueryString == null) {
                appId = URLDecoder.decode("1001", UTF_8);
            } else {
                appId = canonicalQueryString.getParameter("appID");
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "URLDecoder UnsupportedEncodingException");
        }

        StringBuilder sb = new StringBuilder(INIT_CAPACITY);
        sb.append(httpMethod).append(AMPERSAND).append(uri).append(AMPERSAND);
        sb.append(canonicalQueryString).append(AMPERSAND).append(bodyMsg).append(AMPERSAND);
        sb.append("appID=").append(appId);
        // The secret's UTF-8 bytes are the HMAC key for the algorithm name HmacSHA256, and the
        // Base64 result goes into the header with the same appID.
        String signature = MessageDigestUtils
                .digest2Base64(sb.toString(), secretKey.getBytes(Charset.forName(UTF_8)), "HmacSHA256");
        retSign = MessageFormat.format(AUTH_FORMAT, appId, signature);
        return retSign;
    }

    /**
     * 字段拼接
     */
    public static class CanonicalQueryString {
        /**
         * TreeMap keeps keys in case-sensitive natural String order, so toString emits parameters
         * sorted by key whatever their order in the URL; a repeated key keeps its last value.
         */
        private SortedMap<String, String> params = new TreeMap<String, String>();
        /**
         * 添加参数
         *
         * @param queryString url Encoder后的参数部分
         */
        public CanonicalQueryString(String queryString) {
            if (!TextUtils.isEmpty(queryString)) {
                String[] parameters = queryString.split(AMPERSAND);
                for (String param : parameters) {
                    // An empty segment, as from "&&", is skipped. A segment without '=' is a key
                    // with an empty value.
                    if (param.isEmpty()) {
                        continue;
                    }
                    // Keys and values are stored still URL-encoded, exactly as they appear in the
                    // query.
                    int equalIndex = param.indexOf("=");
                    String key = equalIndex == ILLEGAL_INDEX ? param : param.substring(0, equalIndex);
                    String value = equalIndex == ILLEGAL_INDEX ? "" : param.substring(equalIndex + 1);
                    params.put(key, value);
                }
            }
        }

        /**
         * 重载toString方法
         *
         * @return key=value形式字符串
         */
        @Override
        public String toString() {
            // Rebuilds key=value pairs joined by '&' in sorted key order, so z=2&a=1 becomes
            // a=1&z=2; an empty map gives an empty string.
            StringBuilder builder = new StringBuilder(INIT_CAPACITY);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String name = entry.getKey();
                if (builder.length() > 0) {
                    builder.append(AMPERSAND);
                }
                builder.append(name).append("=").append(entry.getValue());
            }
            return builder.toString();
        }

        /**
         * 获取请求参数的value
         *
         * @param key 参数名
         * @return 参数值
         */
        public String getParameter(String key) throws UnsupportedEncodingException {
            // Stored keys are still encoded, so the lookup key is encoded the same way before get
            // and only the found value is decoded; a missing parameter returns null.
            String encodeKey = URLEncoder.encode(key, UTF_8);
            String value = params.get(encodeKey);
            return value == null ? null
                    : URLDecoder.decode(value, UTF_8);
        }
    }
}
