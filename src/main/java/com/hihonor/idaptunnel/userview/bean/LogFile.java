package com.hihonor.idaptunnel.userview.bean;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * file
 *
 **/

public class LogFile extends File {
    /**
     * Appended to a directory name to find its archive sibling; the subclasses also cut their
     * output paths at the first occurrence of this suffix.
     */
    static final String ZIP = ".zip";

    /**
     * Compressed format: The file type used to determine whether it is a compressed format takes the first 4 bytes.
     */
    private static final int ZIP_HEAD_LENGTH = 4;

    /**
     * Class Name
     */
    private static final String TAG = LogFile.class.getSimpleName();

    /**
     * Compressed file byte stream header
     */
    private static final byte[] ZIP_HEADER_1
            = new byte[] {0x50, 0x4b, 0x03, 0x04}; // Normal format detection
    private static final byte[] ZIP_HEADER_2
            = new byte[] {0x50, 0x4b, 0x05, 0x06}; // For special format inspection

    /**
     * Child files
     */
    private List<LogFile> childList;

    /**
     * File type
     */
    private FileType fileType = FileType.DIRECTORY;

    /**
     * Log file type
     *
     */
    public enum FileType {
        /**
         * Directory
         */
        DIRECTORY,

        /**
         * Compressed file
         */
        ZIP_FILE,

        /**
         * Ordinary file
         */
        NORMAL_FILE
    }

    /**
     * LogFile constructor
     */
    public LogFile(File path) {
        super(CommonUtils.getCanonicalPath(path));
    }

    /**
     * LogFile constructor
     */
    public LogFile(String path) {
        super(path);
    }

    /**
     * Get the property childList
     *
     * @return List<LogFile>: Returns childList
     */
    public List<LogFile> getChildList() {
        return childList;
    }

    /**
     * Set childList's properties
     *
     * @param childList The feature to be childList, with type List<LogFile>
     */
    public void setChildList(List<LogFile> childList) {
        this.childList = childList;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * Delete a file together with the folder
     *
     * @param file File to be deleted
     */
    public void deleteFileDir(File file) {
        // Deletion is depth-first because File.delete fails on a non-empty directory, so children
        // go before their parent. Failures are only logged, and the walk carries on with the
        // remaining entries.
        if (file == null) {
            return;
        }

        if (file.isFile()) // If it is a file, delete it and exit
        {
            if (!file.delete()) {
                Logger.info(TAG, "deleteFileDir delete file fail.");
            }
        } else if (file.isDirectory()) // If it is a folder
        {
            File[] childFile = file.listFiles();
            // listFiles returns null when the directory cannot be read; that case is handled like
            // an empty directory.
            if (childFile == null || childFile.length == 0) // Empty folder, delete and exit
            {
                if (!file.delete()) {
                    Logger.info(TAG, "deleteFileDir delete dir fail.");
                }
                return;
            }

            for (File fl : childFile) {
                deleteFileDir(fl); // Recursive deletion
            }

            if (!file.delete()) {
                Logger.info(TAG, "deleteFileDir delete dir fail");
            }
        }
    }

    /**
     * Judging a file type
     *
     * @param checkFile
     * @return Log.Boolean true: zip compressed format, other formats false
     */
    public boolean isArchiveFile(File checkFile) {
        boolean isArchiveFile = false;
        // Null input and directories are never reported as archives, and no stream is opened for
        // them.
        if (checkFile == null || checkFile.isDirectory()) {
            return isArchiveFile;
        }

        InputStream is = null;

        try {
            is = new FileInputStream(checkFile);
            byte[] buffer = new byte[ZIP_HEAD_LENGTH];
            // A file shorter than four bytes, or a read that returns fewer, counts as not an
            // archive.
            int byteCount = is.read(buffer, 0, ZIP_HEAD_LENGTH);

            // Compare the file header with the standard header
            if (byteCount == ZIP_HEAD_LENGTH) {
                isArchiveFile = (Arrays.equals(ZIP_HEADER_1, buffer)
                        || Arrays.equals(ZIP_HEADER_2, buffer));
            }
        } catch (IOException e) {
            // On a read failure the result stays false.
            Logger.error(TAG, "isArchiveFile IOException in isArchiveFile.");
        } finally {
            FileUtils.safeClose(is);
        }

        return isArchiveFile;
    }

    /**
     * True only when the parent directory holds a file named this name plus ".zip", e.g. "logs"
     * beside "logs.zip". A missing, unreadable or empty parent gives false.
     */
    public boolean isExistZip() {
        boolean isExistZip = false;
        File parentFile = this.getParentFile();
        File[] files;

        if (parentFile == null || (files = parentFile.listFiles()) == null || files.length == 0) {
            return isExistZip;
        }

        for (File file : files) {
            if (file != null && file.getName().equals(this.getName() + ZIP)) {
                Logger.info(TAG, "directory from unzip ");
                isExistZip = true;
                break;
            }
        }

        return isExistZip;
    }
}
