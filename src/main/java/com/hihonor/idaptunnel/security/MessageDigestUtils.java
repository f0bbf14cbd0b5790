/*
 * Computes message digests of strings and files and HMAC signatures of strings with the standard
 * MessageDigest and Mac classes. The string and file digests are turned into text through
 * SecurityUtils helpers, while the HMAC comes back raw or Base64-encoded on a single line.
 * Failures inside the try blocks are reported as null rather than thrown. All members are static
 * and the private constructor blocks instances.
 */
package com.hihonor.idaptunnel.security;

import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 信息摘要算法
 */
public class MessageDigestUtils {
    /**
     * sha - 256
     */
    public static final String SHA256 = "SHA-256";

    /**
     * HmacSHA256
     */
    public static final String HMAC_SHA256 = "HmacSHA256";
    /**
     * md5
     */
    public static final String MD5 = "MD5";

    private static final String UTF_8 = "UTF-8";
    private static final String TAG = MessageDigestUtils.class.getSimpleName();
    /**
     * File digests are read in 2 KB chunks, so memory use does not grow with file size.
     */
    private static final int BYTE_LENGTH_2K = 2048;
    private static final int READ_FINISH_SYMBOL = -1;
    private static final int FLAG_ALL_BIT_ON = 0xff;

    private MessageDigestUtils() {
    }

    /**
     * 信息-->byte[]-->摘要->byte[]->String
     *
     * @param strSrc    need messageDigest string
     * @param algorithm algorithm
     * @return String messageDigest
     */
    public static String messageDigest(String strSrc, String algorithm) {
        // The string is encoded with the platform default charset, so the same text can digest
        // differently on a device whose default is not UTF-8, unlike the HMAC methods, which
        // always use UTF-8.
        String encName;
        if (strSrc == null) {
            return null;
        }
        // 需要加密的字节数组
        byte[] bt = strSrc.getBytes(Charset.defaultCharset());
        String algo = algorithm;
        try {
            // A null or empty algorithm falls back to SHA-256; an unknown name returns null.
            if (TextUtils.isEmpty(algo)) {
                algo = SHA256;
            }
            // 指定加密方式
            MessageDigest md = MessageDigest.getInstance(algo);
            // 加密
            md.update(bt);
            // Now we can return the Hex String
            encName = SecurityUtils.bytes2Hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return encName;
    }

    /**
     * 对文件进行签名
     *
     * @param file      file
     * @param algorithm algorithm
     * @return String
     */
    public static String messageDigest(File file, String algorithm) {
        // Unlike the string version, the algorithm is not defaulted and the digest is formatted by
        // byte2String rather than bytes2Hex.
        if (file == null || !file.exists()) {
            Logger.error(TAG, "file not exist");
            return null;
        }
        String encName = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[BYTE_LENGTH_2K];
            MessageDigest md = MessageDigest.getInstance(algorithm);
            boolean isUpdate = false;
            for (int len = fis.read(buffer); len != READ_FINISH_SYMBOL; len = fis.read(buffer)) {
                md.update(buffer, 0, len);
                isUpdate = true;
            }
            // An empty file never sets isUpdate, so it yields null rather than the digest of zero
            // bytes.
            if (isUpdate) {
                byte[] dig = md.digest();
                encName = SecurityUtils.byte2String(dig);
            } else {
                Logger.error(TAG, "isUpdate is false");
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "NoSuchAlgorithmException in messageDigest.");
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found");
        } catch (IOException e) {
            Logger.error(TAG, "IOException in messageDigest.");
        } finally {
            FileUtils.safeClose(fis);
        }
        return encName;
    }

    /**
     * 对data进行HMAC签名返回Base64编码结果
     *
     * @param data      待签名数据
     * @param secretKey 密钥字节数组
     * @param algorithm 摘要算法
     * @return Base64编码结果
     */
    public static String digest2Base64(String data, byte[] secretKey, String algorithm) {
        // Returns null whenever digest2Byte does, that is for null data, an unknown algorithm or a
        // key the Mac rejects; NO_WRAP keeps the Base64 text free of line breaks.
        byte[] macData = digest2Byte(data, secretKey, algorithm);
        if (null != macData) {
            byte[] base64Byte = Base64.encode(macData, Base64.NO_WRAP);
            if (null != base64Byte) {
                return new String(base64Byte, Charset.forName(UTF_8));
            }
        }
        return null;
    }

    /**
     * 对data进行HMAC签名
     *
     * @param data      待签名数据
     * @param secretKey 密钥字节数组
     * @param algorithm 摘要算法
     * @return 签名结果
     */
    public static byte[] digest2Byte(String data, byte[] secretKey, String algorithm) {
        byte[] digest = null;
        if (null == data) {
            Logger.error(TAG, "data is null");
            return digest;
        }
        byte[] bytes = data.getBytes(Charset.forName(UTF_8));
        // The key spec is built outside the try, so a null or empty key array makes the
        // SecretKeySpec constructor throw IllegalArgumentException to the caller instead of
        // returning null.
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, algorithm);
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKeySpec);
            digest = mac.doFinal(bytes);
        } catch (GeneralSecurityException e) {
            Logger.error(TAG, "encrypt error! UnsupportedEncodingException.");
        }
        return digest;
    }

    /**
     * 对data进行HMAC签名
     *
     * @param data      待签名数据
     * @param key       密钥字符串
     * @param algorithm 摘要算法
     * @return 签名结果
     */
    public static byte[] digest2Byte(String data, String key, String algorithm) {
        if (null == data) {
            return null;
        }
        // Only data is checked for null; the key string becomes UTF-8 bytes, so digest2Byte("msg",
        // "k", HMAC_SHA256) signs "msg" with the one-byte key 0x6B.
        byte[] byteCode = key.getBytes(Charset.forName(UTF_8));
        return digest2Byte(data, byteCode, algorithm);
    }
}
