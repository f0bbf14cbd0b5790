/*
 * Scrambles a string, typically a serial number, with two character rotations and two XOR passes.
 * decode rotates the input left by 4 characters, XORs it with en2, rotates that right by 7
 * characters and finally XORs with en1, which the two-argument overload reads from system config.
 * A null at any step carries through as a null result.
 */
package com.hihonor.idaptunnel.security;

import android.text.TextUtils;

import com.hihonor.common.HiViewSysConfigManager;
import com.hihonor.idaptunnel.common.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Encrypt an input string ,and extract the partial data
 */
public class PartialDecoder {
    private static final String TAG = "PartialDecoder";
    private static final Charset CHARSET = Charset.forName("UTF-8");
    /**
     * LEFT_FOOT is used as the right-rotation count and RIGHT_FOOT as the left one.
     */
    private static final int LEFT_FOOT = 7;
    private static final int RIGHT_FOOT = 4;

    private PartialDecoder() {
    }

    /**
     * @param target 待加密字符串（一般SN值）
     * @param en2 配置TypeEn2（固定值）
     * @return 密文
     */
    public static String decode(String target, String en2) {
        String initialKey = HiViewSysConfigManager.getInstance().getPartialDecoderEn1();
        // Returns null without scrambling when the config has no first key.
        if (TextUtils.isEmpty(initialKey)) {
            Logger.error(TAG, "failed to get the initial key");
            return null;
        }
        return decode(target, initialKey, en2);
    }

    /**
     * @param target 待加密字符串（一般SN值）
     * @param en1 配置TypeEn1（一般为Key字符串）
     * @param en2 配置TypeEn2（固定值）
     * @return 密文
     */
    public static String decode(String target, String en1, String en2) {
        String sn = target;
        // Steps run innermost first: "abcdefgh" is rotated left by 4 to "efghabcd" before the
        // first XOR with en2.
        return getEncrypt(moveRight(getEncrypt(moveLeft(sn, RIGHT_FOOT), en2), LEFT_FOOT), en1);
    }

    /**
     * @param encryptedStr 待移位字符串
     * @param steps 移动的位数
     * @return 移动后的字符串
     */
    private static String moveLeft(String encryptedStr, int steps) {
        // Rotates left by steps: moveLeft("abcdef", 4) moves a-d to the end and gives "efabcd".
        // The string must be empty or at least steps long, or the wrap index goes negative and
        // throws ArrayIndexOutOfBoundsException.
        if (encryptedStr == null) {
            return null;
        }
        char[] keys = encryptedStr.toCharArray();
        char[] temp = encryptedStr.toCharArray();
        for (int i = 0; i < keys.length; i++) {
            if (i - steps < 0) {
                temp[(keys.length - steps) + i] = keys[i];
            } else {
                temp[i - steps] = keys[i];
            }
        }

        return new String(temp);
    }

    /**
     * @param encryptedStr 待移位字符串
     * @param steps 移动的位数
     * @return 移动后的字符串
     */
    private static String moveRight(String encryptedStr, int steps) {
        // Rotates right by steps: with steps 7, "0123456789" becomes "3456789012". A string
        // exactly steps long comes back unchanged, and a non-empty shorter one overflows the
        // array.
        if (encryptedStr == null) {
            return null;
        }
        char[] keys = encryptedStr.toCharArray();
        char[] temp = encryptedStr.toCharArray();
        for (int i = 0; i < keys.length; i++) {
            if (i + steps >= keys.length) {
                temp[(steps + i) - keys.length] = keys[i];
            } else {
                temp[i + steps] = keys[i];
            }
        }
        return String.valueOf(temp);
    }

    /**
     * 计算加密值
     *
     * @param dec    待解码值
     * @param sn     配置ID
     * @return 加密值
     */
    public static String getEncrypt(String dec, String sn) {
        // data and original are the same array, so each inner pass XORs the already changed byte
        // and every byte ends up XORed with all key bytes in turn; for key "ab" (0x61, 0x62) that
        // equals XOR with 0x03. The result is decoded as UTF-8 again, so bytes that are not valid
        // UTF-8 are replaced and the output length can differ from the input.
        if (dec == null || sn == null) {
            return null;
        }
        try {
            byte[] keyBytes = sn.getBytes(CHARSET);
            byte[] data = dec.getBytes(CHARSET);
            byte[] original = data;
            int size = original.length;
            for (int index = 0; index < size; index++) {
                for (byte item : keyBytes) {
                    data[index] = (byte) (original[index] ^ item);
                }
            }
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "Catch UnsupportedEncodingException");
        }
        return null;
    }
}
