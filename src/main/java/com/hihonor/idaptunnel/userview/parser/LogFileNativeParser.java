/*
 * Turns a binary log file into text through the native convertToText routine of the userview-jni
 * library, loaded once in a static block. After a successful native call, it reads the file at the
 * input's canonical path plus .txt into a StringBuilder and then deletes it. convertTo reports
 * progress through the listener and the status field, and setNativeLib supplies the name passed to
 * the native call.
 */
package com.hihonor.idaptunnel.userview.parser;

import android.text.TextUtils;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * use so to parse bin.
 */
public class LogFileNativeParser implements LogFileParser {
    private static final String TAG = "LogFileNativeParser";
    private static final String CONVERTED_FILE_SUFFIX = ".txt";

    private ParserListener mListener;
    /**
     * Zero until the first convertTo, which matches none of the STATUS constants.
     */
    private int mStatus;
    /**
     * Passed unchanged to the native call and used in failure messages; it stays null until
     * setNativeLib is called.
     */
    private String mNativeLib;

    static {
        // A load failure is only logged, so a later call to the native method would throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("userview-jni");
            Logger.info(TAG, "load libuserview-jni.so");
        } catch (UnsatisfiedLinkError e) {
            Logger.error(TAG, "UnsatisfiedLinkError load libuserview-jni.so");
            Logger.error(TAG, "UnsatisfiedLinkError.");
        }
    }

    @Override
    public StringBuilder convertTo(File binFile) {
        // A null file returns at once, with no listener calls and no status change.
        if (binFile == null) {
            return new StringBuilder(0);
        }
        mStatus = STATUS_PARSE_BEGIN;
        if (mListener != null) {
            mListener.onBegin(binFile);
        }
        StringBuilder stringBuilder = new StringBuilder(16);
        // A missing file reports onFailed after onBegin and returns an empty builder.
        if (!binFile.exists()) {
            mStatus = STATUS_PARSE_FAILED;
            if (mListener != null) {
                mListener.onFailed(binFile, "the file not exist");
            }
            return stringBuilder;
        }
        // The native routine receives this canonical path, and the converted file is looked up at
        // the same path plus .txt; for example, /data/log/x.bin gives /data/log/x.bin.txt.
        String binFilePath = CommonUtils.getCanonicalPath(binFile);
        if (TextUtils.isEmpty(binFilePath)) {
            Logger.error(TAG, "binFilePath is null");
            return new StringBuilder(0);
        }

        // When the native call returns false, or leaves no converted file, the failure is
        // reported and the method ends with STATUS_PARSE_FAILED and an empty builder.
        if (convertToText(binFilePath, mNativeLib)) {
            binFilePath += CONVERTED_FILE_SUFFIX;
            File convertedFile = new File(binFilePath);
            if (!convertedFile.exists()) {
                mStatus = STATUS_PARSE_FAILED;
                if (mListener != null) {
                    mListener.onFailed(binFile, mNativeLib + " convert failed");
                }
                return stringBuilder;
            } else {
                // After a read error, the lines already appended are kept and the method still
                // ends with STATUS_PARSE_END.
                boolean result = stringBuilderFromFile(stringBuilder, convertedFile);
                if (!result) {
                    Logger.error(TAG, "convertedFile delete fail");
                }
                // The converted file is deleted whether or not reading succeeded.
                boolean isDeleteSuc = convertedFile.delete();
                if (!isDeleteSuc) {
                    Logger.error(TAG, "convertedFile delete fail");
                }
            }
        } else {
            mStatus = STATUS_PARSE_FAILED;
            if (mListener != null) {
                mListener.onFailed(binFile, mNativeLib + " convert failed");
            }
            return stringBuilder;
        }
        mStatus = STATUS_PARSE_END;
        if (mListener != null) {
            mListener.onEnd(binFile);
        }
        return stringBuilder;
    }

    /**
     * Appends each line followed by the platform line separator, so a last line without a newline
     * still gains one. FileReader decodes with the platform default charset.
     */
    private boolean stringBuilderFromFile(StringBuilder stringBuilder, File cvtFile) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(cvtFile));
            String lineString = null;
            while ((lineString = bufferedReader.readLine()) != null) {
                stringBuilder.append(lineString);
                stringBuilder.append(System.lineSeparator());
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "IOException in stringBuilderFromFile.");
            return false;
        } finally {
            FileUtils.safeClose(bufferedReader);
        }
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public void setListener(ParserListener listener) {
        mListener = listener;
    }

    /**
     * Package-private, so only classes in this package can set the library name used by convertTo.
     */
    void setNativeLib(String nativeLib) {
        mNativeLib = nativeLib;
    }

    /**
     * Returns whether the native conversion succeeded; the text itself is read back on the Java
     * side from the .txt file.
     */
    private native boolean convertToText(String binFilePath, String nativeLib);
}
