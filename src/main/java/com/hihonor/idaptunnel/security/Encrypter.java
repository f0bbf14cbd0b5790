/*
 * Encrypts and decrypts byte arrays with a block cipher in CBC mode with PKCS5 padding, and
 * encrypts whole files in 1 KB pieces into a fixed folder on external storage. Each instance holds
 * only the algorithm name, which is joined to "/CBC/PKCS5Padding" to pick the cipher; the key
 * specs built here are AES keys, so they match it when the name is ALGORITHM_AES. Key and IV come
 * either from one packed byte array, split by the private getCipher, or from a SecretKeySpec made
 * by getKey plus a separate IV. Cipher failures are logged and turned into an empty array, or null
 * for files, instead of being thrown. A separate static key string is built lazily from system
 * config and cached in a static field.
 */
package com.hihonor.idaptunnel.security;

import android.os.Environment;
import android.text.TextUtils;

import com.hihonor.common.HiViewSysConfigManager;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {
    /**
     * AES算法密钥长度
     */
    public static final int AES256_KEY_LEN = 32;

    /**
     * AES算法密钥长度
     */
    public static final int AES128_KEY_LEN = 16;

    /**
     * HMAC算法密钥长度
     */
    public static final int HMAC_KEY_LEN = 16;

    /**
     * 算法类型:AES
     */
    public static final String ALGORITHM_AES = "AES";

    private static final String TAG = Encrypter.class.getSimpleName();
    private static final String PKCS5_CIPHER_ALGORITHM = "/CBC/PKCS5Padding";
    /**
     * Both key and IV are cut or zero-padded to this many bytes, 16, which is also the AES block
     * size, so getKey and the packed getCipher always yield a 128-bit key whatever the input
     * length.
     */
    private static final int KEY_BYTE_LENGTH = 16;
    /**
     * Fixed parts joined around the configured value in initKeyFromConfig; each of the three parts
     * is shifted with its own step from the constants below.
     */
    private static final String KM_PRIMARY = "KM_PRIMARY_PLACEHOLDER";
    private static final String KM_FINALLY = "KM_FINALLY_PLACEHOLDER";
    private static final int KEY_SHIFT_PRIMARY_STEP = -1;
    private static final int KEY_SHIFT_NEXT_STEP = -2;
    private static final int KEY_SHIFT_FINALLY_STEP = -3;
    /**
     * 加密后文件存放文件夹名字
     */
    private static final String ENCRYPT_OUTPUT_DIR_NAME = "phoneservice";

    private static final String FILE_NAME_PREFIXION = "0123456789abcdef";
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final int ENCRYPT_BUFFER_SIZE = 1 * 1024;
    /**
     * Static, so one lock is shared by all instances; it serializes the exists and mkdirs check on
     * the output folder.
     */
    private static final Object LOCK = new Object();
    /**
     * Cached result of initKeyFromConfig, shared by all instances; it stays empty until the config
     * returns a non-empty value, so each call retries until then.
     */
    private static String keyValue;
    private String algorithm;

    private Encrypter(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * @return Encrypter
     */
    public static Encrypter getEncrypter(String algorithm) {
        return new Encrypter(algorithm);
    }

    private static void initKeyFromConfig() {
        // Builds keyValue only while it is empty: the first fixed part shifted with step -2, the
        // configured part with step -3 and the last fixed part with step -1, concatenated in that
        // order. Once set it is not rebuilt, so later config changes have no effect while the
        // class stays loaded.
        if (TextUtils.isEmpty(keyValue)) {
            String configuredKey = HiViewSysConfigManager.getInstance().getSplitKmC2();
            if (!TextUtils.isEmpty(configuredKey)) {
                keyValue = SecurityUtils.shift(KM_PRIMARY, KEY_SHIFT_NEXT_STEP)
                    + SecurityUtils.shift(configuredKey, KEY_SHIFT_FINALLY_STEP)
                    + SecurityUtils.shift(KM_FINALLY, KEY_SHIFT_PRIMARY_STEP);
            }
        }
    }

    /**
     * getSecretKeyValue
     *
     * @return 机密密钥值
     */
    public static String getSecretKeyValue() {
        // May return null or empty when the config has no value; after the first success every
        // call returns the same cached string.
        initKeyFromConfig();
        return keyValue;
    }

    /**
     * 校验秘钥，并返回秘钥
     *
     * @param strKey    秘钥字符串
     * @param algorithm 算法名
     * @return 秘钥, 字符串为null时返回空
     */
    public static SecretKeySpec getKey(String strKey, String algorithm) {
        // Takes the UTF-8 bytes of strKey, copies at most the first 16 and leaves the rest zero:
        // "abc" gives 3 key bytes followed by 13 zero bytes, and a 20-byte string keeps only its
        // first 16. The algorithm name is passed through unchecked.
        SecretKeySpec spec = null;
        if (strKey == null) {
            Logger.error(TAG, "strKey or null.");
            return null;
        }
        try {
            byte[] tmp = strKey.getBytes("UTF-8");
            byte[] aesKey = new byte[KEY_BYTE_LENGTH];
            System.arraycopy(tmp, 0, aesKey, 0, tmp.length > aesKey.length ? aesKey.length : tmp.length);
            spec = new SecretKeySpec(aesKey, algorithm);
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "UnsupportedEncodingException.");
        }
        return spec;
    }

    /**
     * 解密
     *
     * @param encrypted  encrypted
     * @param encryptPbk encryptPbk
     * @return byte encrypted
     */
    public byte[] decrypt(byte[] encrypted, byte[] encryptPbk) {
        byte[] bs;
        try {
            // The packed array supplies both key and IV (see the private getCipher); a setup
            // failure, a wrong block size or bad padding, as from a wrong key or truncated input,
            // all yield an empty array rather than null or an exception.
            Cipher cipher = this.getCipher(Cipher.DECRYPT_MODE, encryptPbk);
            if (cipher == null) {
                Logger.error(TAG, "cipher is null in decrypt.");
                bs = new byte[0];
            } else {
                bs = cipher.doFinal(encrypted);
            }
        } catch (IllegalBlockSizeException e) {
            Logger.error(TAG, "IllegalBlockSizeException.");
            bs = new byte[0];
        } catch (BadPaddingException e) {
            Logger.error(TAG, "BadPaddingException.");
            bs = new byte[0];
        }
        return bs;
    }

    /**
     * 解密, 可设置iv和key
     *
     * @param encrypted  encrypted
     * @param seed       seed
     * @param encryptIv 向量
     * @return byte encrypted
     */
    public byte[] decrypt(byte[] encrypted, SecretKeySpec seed, byte[] encryptIv) {
        byte[] bs;
        try {
            // Same contract as the packed overload, but the IV must be non-null, or getCipher
            // returns null and the result is empty.
            Cipher cipher = this.getCipher(Cipher.DECRYPT_MODE, seed, encryptIv);
            if (cipher == null) {
                Logger.error(TAG, "cipher is null");
                bs = new byte[0];
            } else {
                bs = cipher.doFinal(encrypted);
            }
        } catch (IllegalBlockSizeException e) {
            Logger.error(TAG, "IllegalBlockSizeException");
            bs = new byte[0];
        } catch (BadPaddingException e) {
            Logger.error(TAG, "BadPaddingException");
            bs = new byte[0];
        }
        return bs;
    }

    /**
     * 创建加密后的文件名
     *
     * @param extStorageDir ExternalStorageDir
     * @param inputFile     需要加密的日志文件
     * @return 加密后文件File
     */
    private File createEncryptedFileName(File extStorageDir, File inputFile) {
        File encryptedFile = null;

        // The canonical storage path is resolved first and the output folder is built from it; an
        // empty result aborts with null.
        String storageDirPath = CommonUtils.getCanonicalPath(extStorageDir);
        if (TextUtils.isEmpty(storageDirPath)) {
            Logger.error(TAG, "storageDirPath is null");
            return encryptedFile;
        }
        // Output goes to <storage>/HonorSystem/com.hihonor.hiviewtunnel/phoneservice and keeps the
        // input file's name, so log.zip becomes .../phoneservice/log.zip.
        File outFileParent =
            new File(storageDirPath + File.separator + "HonorSystem" + File.separator
                    + "com.hihonor.hiviewtunnel" + File.separator + ENCRYPT_OUTPUT_DIR_NAME);

        // The exists check and mkdirs run under the shared lock so that two threads creating the
        // folder at once do not see the other thread's mkdirs as a failure, since mkdirs returns
        // false for a folder that already exists.
        synchronized (LOCK) {
            if (!outFileParent.exists() && !outFileParent.mkdirs()) {
                Logger.error(TAG, "mkdirs output fail");
                return encryptedFile;
            }
        }

        String outFileParentPath = CommonUtils.getCanonicalPath(outFileParent);
        if (TextUtils.isEmpty(outFileParentPath)) {
            Logger.error(TAG, "outFileParentPath is null");
            return encryptedFile;
        }
        encryptedFile = new File(outFileParentPath + File.separator + inputFile.getName());
        Logger.info(TAG, "encrypt file:", encryptedFile.getName());
        // An earlier output with the same name is deleted; if deletion fails the file is still
        // returned, and the FileOutputStream opened later overwrites it.
        if (encryptedFile.exists()) {
            if (encryptedFile.delete()) {
                Logger.info(TAG, "the old encrypted file is deleted successfully!");
            } else {
                Logger.error(TAG, "encrypted file is deleted failed!");
            }
        }
        return encryptedFile;
    }

    /**
     * 加密指定文件
     *
     * @param inputFile 需要加密的文件
     * @param key       加密key
     * @param encryptIv 向量
     * @return 加密后文件, 失败返回null
     */
    public File encryptFile(File inputFile, SecretKeySpec key, byte[] encryptIv) {
        // Null input or key returns null at once; the IV is not checked here and is passed through
        // to encrypt for every chunk.
        if (inputFile == null || key == null) {
            return null;
        }

        long inputFileSize = inputFile.length();
        File extStorageDir = Environment.getExternalStorageDirectory();
        long statAvailableSize = CommonUtils.getStatAvailableSize(extStorageDir);
        // Requires free space strictly greater than the input size; exactly equal space already
        // fails.
        if (statAvailableSize <= inputFileSize) {
            Logger.error(TAG, "Ext storage available size is low than needed");
            return null;
        }
        File encryptedFile = createEncryptedFileName(extStorageDir, inputFile);
        if (encryptedFile == null) {
            return null;
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(encryptedFile);
            // blockSize is the number of 1 KB chunks rounded up: a 2500-byte file gives 2 full
            // chunks plus a 452-byte remainder, so 3 chunks.
            long blockSize = inputFileSize / ENCRYPT_BUFFER_SIZE;
            long remainSize = inputFileSize % ENCRYPT_BUFFER_SIZE;
            if (remainSize != 0) {
                blockSize += 1;
            }
            byte[] buffer = new byte[ENCRYPT_BUFFER_SIZE];
            for (int i = 0; i < blockSize; i++) {
                // The last partial chunk gets a buffer of exactly the remaining size, so padding
                // is applied to the real tail and no bytes left over from the previous chunk are
                // encrypted.
                if ((i == blockSize - 1) && remainSize > 0) {
                    buffer = new byte[(int) remainSize];
                }

                // A read of zero bytes or end of stream stops the loop early, for example when the
                // file is shorter than the length taken before opening it.
                if (in.read(buffer) <= 0) {
                    break;
                }

                // Each chunk is encrypted as a separate CBC message with the same key and IV, so
                // with AES each full 1 KB chunk becomes 1040 bytes (a whole padding block is
                // added) and a 452-byte tail becomes 464; reading the file back means decrypting
                // chunk by chunk, not as one stream.
                byte[] encryptBuf = encrypt(buffer, key, encryptIv);
                if (encryptBuf != null) {
                    out.write(encryptBuf, 0, encryptBuf.length);
                }
            }
        } catch (FileNotFoundException e) {
            Logger.info(TAG, "file not found");
            encryptedFile = null;
        } catch (IOException e) {
            Logger.info(TAG, "IOException");
            encryptedFile = null;
        } finally {
            closeIoStream(in, out);
        }
        Logger.info(TAG, "encrypt file finished");
        return encryptedFile;
    }

    /**
     * @param clear      clear
     * @param encryptPbk encryptPbk
     * @return byte
     */
    public byte[] encrypt(byte[] clear, byte[] encryptPbk) {
        byte[] bs;
        try {
            // Mirror of the packed decrypt: the same array layout gives key and IV, and failures
            // give an empty array.
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, encryptPbk);
            if (cipher == null) {
                Logger.error(TAG, "cipher is null in encrypt.");
                bs = new byte[0];
            } else {
                bs = cipher.doFinal(clear);
            }
        } catch (IllegalBlockSizeException e) {
            Logger.error(TAG, "IllegalBlockSizeException in encrypt.");
            bs = new byte[0];
        } catch (BadPaddingException e) {
            Logger.error(TAG, "BadPaddingException in encrypt.");
            bs = new byte[0];
        }

        return bs;
    }

    /**
     * 加密 , 可设置iv和key
     *
     * @param clear     明文字节数组
     * @param key       加密key
     * @param encryptIv 加密向量
     * @return byte 加密后字节数组
     */
    public byte[] encrypt(byte[] clear, SecretKeySpec key, byte[] encryptIv) {
        byte[] bs;
        try {
            // Mirror of the three-argument decrypt; an empty result means setup or encryption
            // failed, since PKCS5 padding makes real ciphertext at least one block long even for
            // empty input.
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key, encryptIv);
            if (cipher == null) {
                Logger.error(TAG, "cipher is null");
                bs = new byte[0];
            } else {
                bs = cipher.doFinal(clear);
            }
        } catch (IllegalBlockSizeException e) {
            Logger.error(TAG, "IllegalBlockSizeException");
            bs = new byte[0];
        } catch (BadPaddingException e) {
            Logger.error(TAG, "BadPaddingException");
            bs = new byte[0];
        }

        return bs;
    }

    /**
     * Splits one array into key and IV: bytes 0-15 become the key and bytes 16-31 the IV, each
     * zero-padded when short. A 32-byte array fills both, a 20-byte array gives a full key and an
     * IV of 4 bytes followed by 12 zeros, and bytes past 32 are ignored. A null array returns null
     * before any cipher is made.
     */
    private Cipher getCipher(int opmode, byte[] encryptPbk) {
        Cipher cipher;
        if (encryptPbk == null) {
            return null;
        }
        try {
            byte[] tmpKey = new byte[KEY_BYTE_LENGTH];
            int keyLength = encryptPbk.length > tmpKey.length ? tmpKey.length : encryptPbk.length;
            System.arraycopy(encryptPbk, 0, tmpKey, 0, keyLength);
            // The key spec here is always AES whatever the algorithm field says; the field only
            // selects the cipher transformation below.
            SecretKeySpec keySpec = new SecretKeySpec(tmpKey, ALGORITHM_AES);

            byte[] tmpIv = new byte[KEY_BYTE_LENGTH];
            // Zero or negative when the array is 16 bytes or shorter, in which case nothing is
            // copied and the IV is left as zeros.
            int ivLength = encryptPbk.length - KEY_BYTE_LENGTH;
            if (ivLength > 0) {
                System.arraycopy(encryptPbk, KEY_BYTE_LENGTH,
                    tmpIv, 0, ivLength > tmpIv.length ? tmpIv.length : ivLength);
            }
            // With algorithm "AES" the transformation requested below is "AES/CBC/PKCS5Padding";
            // every checked setup exception is logged and mapped to a null cipher.
            IvParameterSpec paramSpec = new IvParameterSpec(tmpIv);

            // 创建密码器
            cipher = Cipher.getInstance(algorithm + PKCS5_CIPHER_ALGORITHM);
            cipher.init(opmode, keySpec, paramSpec);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "NoSuchAlgorithmException");
            return null;
        } catch (NoSuchPaddingException e) {
            Logger.error(TAG, "NoSuchPaddingException");
            return null;
        } catch (InvalidKeyException e) {
            Logger.error(TAG, "InvalidKeyException");
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            Logger.error(TAG, "InvalidAlgorithmParameterException");
            return null;
        }

        return cipher;
    }

    /**
     * 获取加解密算法
     *
     * @param opmode     加解密模式
     * @param key        加解密key
     * @param encryptIv 加解密向量
     * @return 密码器, 失败返回null
     */
    public Cipher getCipher(int opmode, SecretKeySpec key, byte[] encryptIv) {
        Cipher cipher;
        // Unlike the packed overload, the IV is used exactly as given, so its length must match
        // the cipher's block size or init throws InvalidAlgorithmParameterException and null is
        // returned; a null IV also returns null.
        try {
            // 创建密码器
            cipher = Cipher.getInstance(algorithm + PKCS5_CIPHER_ALGORITHM);
            if (encryptIv != null) {
                cipher.init(opmode, key, new IvParameterSpec(encryptIv));
            } else {
                Logger.info(TAG, "getCipher iV is null");
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "NoSuchAlgorithmException");
            return null;
        } catch (NoSuchPaddingException e) {
            Logger.error(TAG, "NoSuchPaddingException");
            return null;
        } catch (InvalidKeyException e) {
            Logger.error(TAG, "InvalidKeyException");
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            Logger.error(TAG, "InvalidAlgorithmParameterException");
            return null;
        }

        return cipher;
    }

    private void closeIoStream(FileInputStream in, FileOutputStream out) {
        // Called from finally, where out may still be null if opening the output failed.
        FileUtils.closeStream(in);
        FileUtils.closeStream(out);
    }
}
