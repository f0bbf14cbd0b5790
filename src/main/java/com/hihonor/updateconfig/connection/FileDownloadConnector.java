/*
 * Downloads one file over HTTPS into destDir + fileName, returning 0 on success and -1 on any
 * failure. download() rejects http and any other scheme, refuses a response whose declared length
 * exceeds the limit, and copies the body in 1 KiB chunks. checkFile prepares the target by
 * creating the directory and deleting any previous file. The finally block closes both streams on
 * every return path.
 */
package com.hihonor.updateconfig.connection;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 配置文件下载
 *
 */

public class FileDownloadConnector {
    private static final String TAG = "FileDownloadConnector";

    private static final int DOWNLOAD_CONFIG_FILE_FAIL = -1;

    private static final int DOWNLOAD_CONFIG_FILE_OK = 0;

    private static final int CONNECTION_STATUS_SUC = 200;

    private static final int MAX_BYTE = 1024;

    private static final int READ_END_FLAG = -1;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final long MAX_DOWNLOAD_CONFIG_SIZE = 10 * 1024 * 1024;

    private String mFileUrl;
    private String mDestDir;
    private String mFileName;

    public FileDownloadConnector(String url, String destDir, String fileName) {
        this.mFileUrl = url;
        this.mDestDir = destDir;
        this.mFileName = fileName;
    }

    public int download() {
        URL url;
        InputStream in = null;
        OutputStream out = null;
        try {
            url = new URL(mFileUrl);
            String protocol = url.getProtocol();
            HttpURLConnection urlConnection;
            if ("http".equals(protocol)) {
                Logger.error(TAG, "plain http is not allowed, not support download");
                return DOWNLOAD_CONFIG_FILE_FAIL;
            } else if ("https".equals(protocol)) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                Logger.error(TAG, "unknown protocol ", protocol, ", not support download");
                return DOWNLOAD_CONFIG_FILE_FAIL;
            }
            urlConnection.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            in = urlConnection.getInputStream();
            // getContentLength returns -1 when the server sends no length, and -1 passes the size
            // check below.
            long downloadSize = urlConnection.getContentLength();
            Logger.info(TAG, "downloadSize ", downloadSize);
            if (downloadSize > MAX_DOWNLOAD_CONFIG_SIZE) {
                Logger.info(TAG, "download config file failure ,"
                        + " because of beyond the max size");
                return DOWNLOAD_CONFIG_FILE_FAIL;
            }
            int code = urlConnection.getResponseCode();
            Logger.info(TAG, "the response code :", code);
            // For any other code, checkFile is never called, so a previously downloaded file stays
            // untouched.
            if (code == CONNECTION_STATUS_SUC) {
                byte[] bytes = new byte[MAX_BYTE];
                int readLength;
                // The old file is deleted before the stream opens, so an IOException during the
                // copy returns -1 and leaves only a partial file.
                out = new FileOutputStream(checkFile(mDestDir, mFileName));
                readLength = in.read(bytes);
                while (readLength != READ_END_FLAG) {
                    out.write(bytes, 0, readLength);
                    readLength = in.read(bytes);
                }
                out.flush();
                Logger.info(TAG, "file download ok ");
            } else {
                return DOWNLOAD_CONFIG_FILE_FAIL;
            }
        } catch (MalformedURLException me) {
            Logger.error(TAG, "MalformedURLException");
            return DOWNLOAD_CONFIG_FILE_FAIL;
        } catch (IOException e) {
            Logger.error(TAG, "IOException");
            return DOWNLOAD_CONFIG_FILE_FAIL;
        } finally {
            // Runs on the early returns too; streams that were never opened are passed as null.
            closeStream(in, out);
        }
        return DOWNLOAD_CONFIG_FILE_OK;
    }

    private void closeStream(InputStream in, OutputStream out) {
        FileUtils.safeClose(in);
        FileUtils.safeClose(out);
    }

    /**
     * Directory creation and delete failures are only logged; if the directory is still missing,
     * the FileOutputStream constructor throws, and download() catches that as an IOException.
     */
    private String checkFile(String destDir, String fileName) {
        String filePath = destDir + fileName;
        File dir = new File(mDestDir);
        if (!dir.exists()) {
            boolean isMkdirs = dir.mkdirs();
            if (!isMkdirs) {
                Logger.error(TAG, "mkdirs error");
            }
        }

        File downFile = new File(filePath);
        if (downFile.exists()) {
            boolean isDeleted = downFile.delete();
            if (!isDeleted) {
                Logger.error(TAG, "file delete error");
            }
        }

        return filePath;
    }
}
