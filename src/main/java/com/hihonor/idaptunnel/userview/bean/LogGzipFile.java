/*
 * Extends the zip handling to gzip streams, which hold one compressed file rather than a set of
 * entries. unCompress derives an output file path under /data/log/temp/ from this file's canonical
 * path, then calls the overridden unzip to inflate the whole stream into that single file. It
 * wraps the path in a LogFile only if that succeeds. Failures are logged and reported as a null
 * result or false rather than thrown.
 */
package com.hihonor.idaptunnel.userview.bean;

import android.text.TextUtils;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * gzip File

 **/
public class LogGzipFile extends LogZipFile {
    /**
     * Gzip file suffix
     */
    private static final String GZ = ".gz";

    /**
     * Read file symbol
     */
    private static final int READ_FINISH_SYMBOL = -1;

    /**
     * Kb Bytes of conversion
     */
    private static final int LENGTH_1K = 1024;

    /**
     * Name of the class
     */
    private static final String TAG = LogGzipFile.class.getSimpleName();

    /**
     * Construction
     *
     * @param path
     */
    public LogGzipFile(File path) {
        super(path);
    }

    /**
     * Construction
     *
     * @param path
     */
    public LogGzipFile(String path) {
        super(path);
    }

    /**
     * Decompressing Files
     *
     * @return
     */
    @Override
    public LogFile unCompress() {
        // Stays null unless unzip succeeds, so callers must null-check the result.
        LogFile logFile = null;

        String filePath = CommonUtils.getCanonicalPath(this);

        if (filePath == null) {
            Logger.error(TAG, "filePath is null.");
            return logFile;
        }

        // The user-view prefix is matched as a regular expression and replaced by the temp root,
        // so the output is written away from the source tree.
        String outPathFile = filePath.replaceAll(CommonConstantValues.USER_VIEW_PATH,
                "/data/log/temp/");

        if (TextUtils.isEmpty(outPathFile)) {
            Logger.error(TAG, "unCompress outPathFile is null.");
        } else {
            // Cuts at the first ".gz", e.g. /data/log/temp/a/k.log.gz becomes
            // /data/log/temp/a/k.log, which names the single output file.
            outPathFile = outPathFile.substring(0, outPathFile.indexOf(GZ));

            if (unzip(new File(outPathFile))) {
                logFile = new LogFile(outPathFile);
            }
        }

        return logFile;
    }

    /**
     * Gzip file decompression
     *
     * @param pathFile
     * @return
     */
    @Override
    public boolean unzip(File pathFile) {
        boolean unzipSuc = false;

        if (pathFile == null) {
            return unzipSuc;
        }

        FileInputStream fis = null;
        GZIPInputStream gzipInputStream = null;
        FileOutputStream fos = null;

        try {
            // Reads this gzip file itself; pathFile is only the destination, and an existing file
            // there is overwritten.
            fis = new FileInputStream(this);
            gzipInputStream = new GZIPInputStream(fis);
            fos = new FileOutputStream(pathFile);
            byte[] buf = new byte[LENGTH_1K];

            // Copies in 1 KB chunks until read returns -1 at end of stream; num may be smaller
            // than the buffer, so only num bytes are written each time.
            int num = gzipInputStream.read(buf, 0, buf.length);
            while (num != READ_FINISH_SYMBOL) {
                fos.write(buf, 0, num);
                num = gzipInputStream.read(buf, 0, buf.length);
            }

            // Set only after the whole stream is copied; a bad header or truncated data throws
            // IOException and leaves this false, though a partial output file may remain.
            unzipSuc = true;
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found");
        } catch (IOException e) {
            Logger.error(TAG, "IOException in unzip.");
        } finally {
            FileUtils.safeClose(gzipInputStream);
            FileUtils.safeClose(fos);
            FileUtils.safeClose(fis);
        }

        return unzipSuc;
    }
}
