/*
 * Extracts a zip archive of log files into a directory derived from its own path under
 * /data/log/temp/. unCompress builds the output directory path and hands it to unzip, which walks
 * the entries with ZipInputStream and writes each file entry below that directory. Before writing,
 * each target path is canonicalised and must stay inside the output directory and under one of
 * three allowed roots. Free space on the data partition and the bytes written per entry are also
 * bounded. A path or size violation ends the whole extraction with false, while an entry whose
 * folder cannot be created is skipped.
 */
package com.hihonor.idaptunnel.userview.bean;

import android.os.Environment;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip File

 **/
public class LogZipFile extends LogFile implements UnZipable {
    /**
     * Read file symbol
     */
    private static final int READ_FINISH_SYMBOL = -1;

    /**
     * Readable buffer size
     */
    private static final int READ_ZIP_BYTE_BUFFER_LENGTH_10KB = 1024 * 10;

    /**
     * Limited space for unzipping
     */
    private static final long MAX_UNZIP_SIZE_200M = 1024 * 1024 * 200;

    /**
     * Name of the class
     */
    private static final String TAG = LogZipFile.class.getSimpleName();

    /**
     * Construction
     *
     * @param path
     */
    public LogZipFile(File path) {
        super(path);
    }

    /**
     * Construction
     *
     * @param path
     */
    public LogZipFile(String path) {
        super(path);
    }

    /**
     * Decompressing Files
     *
     * @return
     */
    @Override
    public LogFile unCompress() {
        LogFile logFile = null;

        String filePath = CommonUtils.getCanonicalPath(this);

        if (filePath == null) {
            return logFile;
        }

        // The user-view prefix is matched as a regular expression and replaced by the temp root,
        // e.g. <prefix>x/b.zip maps to /data/log/temp/x/b.zip.
        String outPathFile = filePath.replaceAll(CommonConstantValues.USER_VIEW_PATH, "/data/log/temp/");

        int position = outPathFile.indexOf(ZIP);
        // -1 means there is no ".zip" in the path, and 0 would give an empty name, so both yield
        // null. The first ".zip" is the cut point, so /data/log/temp/x/b.zip becomes the directory
        // /data/log/temp/x/b.
        if (position <= 0) {
            return logFile;
        }

        outPathFile = outPathFile.substring(0, position);

        if (unzip(new File(outPathFile))) {
            logFile = new LogFile(outPathFile);
        }

        return logFile;
    }

    /**
     * Decompressing Files
     *
     * @param pathFile
     * @return
     */
    public boolean unzip(File pathFile) {
        boolean unzipSuc = false;

        if (pathFile == null) {
            return unzipSuc;
        }

        // Checked once before the archive is opened, so low space fails without creating any
        // output.
        if (CommonUtils.getStatAvailableSize(Environment.getDataDirectory())
                < CommonConstantValues.LIMIT_DATA_SIZE) { // at least 100 MB must be free
            return unzipSuc;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipInputStream zipInputStream = null;

        try {
            fis = new FileInputStream(this);
            zipInputStream = new ZipInputStream(fis);
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            // Canonical form is needed because isInsideDirectory compares it against canonical
            // entry paths; resolving symlinks or .. on only one side would break the prefix test.
            String tempPath = pathFile.getCanonicalPath(); // Canonical path of the output directory

            // Directory entries are skipped; the folders of the files are made below
            while (zipEntry != null) {
                if (zipEntry.isDirectory()) {
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }
                // Backslashes in the entry name are turned into slashes so that segments such as
                // .. in them are resolved by the canonical checks that follow.
                String outPath = (tempPath + File.separator + zipEntry.getName()).replace("\\", "/");

                File outFile = new File(outPath);
                // An entry whose canonical path escapes tempPath (e.g. a name like ../../x) or
                // falls outside the allowed roots aborts the whole extraction; files already
                // written stay on disk.
                if (!isInsideDirectory(outFile, tempPath) || !isAllowUnZipFile(outFile)) {
                    return unzipSuc;
                }
                if (outFile.getParentFile() != null && !outFile.getParentFile()
                        .exists()) // If the directory does not exist, create
                {
                    // If the folder cannot be created, the entry is skipped rather than failing
                    // the extraction, and the loop moves to the next entry.
                    boolean ret = outFile.getParentFile().mkdirs();
                    if (!ret) {
                        zipEntry = zipInputStream.getNextEntry();
                        continue;
                    }
                }

                // A new stream pair is opened for each entry and closed after it, so the finally
                // block only has to close the last pair left open by an early return or exception.
                fos = new FileOutputStream(outFile);
                bos = new BufferedOutputStream(fos);

                byte[] buf = new byte[READ_ZIP_BYTE_BUFFER_LENGTH_10KB];
                int readLength = zipInputStream.read(buf, 0, buf.length);
                // The counter restarts for each entry, so the 200 MB bound applies per entry.
                // Writing stops once the bytes written plus one 10,240-byte buffer exceed
                // 209,715,200, i.e. after more than 209,704,960 bytes of that entry are written.
                long totalUnzipSize = 0;

                while (readLength != READ_FINISH_SYMBOL) {
                    bos.write(buf, 0, readLength);

                    // Determine if it has exceeded 200 MB of unzipping
                    totalUnzipSize += readLength;
                    if (totalUnzipSize + READ_ZIP_BYTE_BUFFER_LENGTH_10KB
                            > MAX_UNZIP_SIZE_200M) {
                        Logger.info(TAG, "unzip config file failure , because of beyond 200M");
                        // Flushes what was already written before returning false, leaving a
                        // truncated file on disk.
                        bos.flush();
                        return unzipSuc;
                    }
                    readLength = zipInputStream.read(buf, 0, buf.length);
                }

                bos.flush();
                FileUtils.safeClose(bos);
                FileUtils.safeClose(fos);

                zipEntry = zipInputStream.getNextEntry();
            }

            // Reached only when getNextEntry returned null, meaning every entry was processed;
            // only then is success reported.
            zipInputStream.closeEntry();
            unzipSuc = true;
        } catch (IOException e) {
            Logger.error(TAG, "unZipFiles IOException");
        } finally {
            FileUtils.safeClose(fis);
            FileUtils.safeClose(zipInputStream);
            FileUtils.safeClose(bos);
            FileUtils.safeClose(fos);
        }
        return unzipSuc;
    }

    /**
     * Check that a file resolves to a location below the given directory
     *
     */
    private static boolean isInsideDirectory(File file, String dirPath) throws IOException {
        // Appending the separator stops a sibling such as /data/log/temp/ab from passing as inside
        // /data/log/temp/a.
        String base = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Check decompression directory
     *
     */
    private boolean isAllowUnZipFile(File outFile) {
        boolean isValidFile = false;
        // The accepted roots are hiview and dubai under the data directory, plus the temp root
        // used by unCompress; a canonical path outside all three is rejected.
        String hiViewPath = Environment.getDataDirectory().getPath() + "/system/hiview";
        String dubaiConfigPath = Environment.getDataDirectory().getPath() + "/system/dubai";
        String filePath = "";
        try {
            filePath = outFile.getCanonicalPath();
            if (filePath.startsWith(hiViewPath) || filePath.startsWith(dubaiConfigPath) || filePath
                    .startsWith("/data/log/temp/")) {
                isValidFile = true;
            } else {
                Logger.error(TAG, "Invalid file path");
            }
        } catch (IOException e) {
            // A path that cannot be canonicalised is treated as not allowed.
            Logger.error(TAG, "IOException, not allow unZip File");
        }

        return isValidFile;
    }
}
