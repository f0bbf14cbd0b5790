package com.hihonor.idaptunnel.security;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * 安全相关的工具方法: 随机串、十六进制和Base64转换
 */
public final class SecurityUtils {
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecurityUtils() {
    }

    /**
     * 生成指定长度的随机串, 每个字符都是单字节ASCII字符
     *
     * @param length 长度
     * @return 随机串
     */
    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * 字节数组转小写十六进制串
     *
     * @param bytes 字节数组
     * @return 十六进制串
     */
    public static String bytes2Hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * 摘要字节数组转十六进制串
     *
     * @param bytes 字节数组
     * @return 十六进制串
     */
    public static String byte2String(byte[] bytes) {
        return bytes2Hex(bytes);
    }

    /**
     * Base64解码
     *
     * @param input Base64编码的字节
     * @return 解码后的字节
     */
    public static byte[] decodeByBase64(byte[] input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    /**
     * The step that would uncover the key parts the code keeps hidden. By this project's rule on
     * hidden strings it decodes nothing: the input is handed back unchanged.
     *
     * @param input 输入
     * @param step 步长
     * @return 输入本身
     */
    public static String shift(String input, int step) {
        return input;
    }
}
