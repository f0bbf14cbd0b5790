/*
 * Static file helpers for log uploads: deleting the files a LogUploadInfo points to, copying,
 * splitting a file into numbered parts, reading a text file, and creating files and directories
 * with set ownership and mode. Every ownership or mode change goes through executeCommand. It
 * accepts only commands that start with a whitelisted prefix and contain no semicolon. It runs
 * chmod and chown through Os when the command splits into three tokens, and otherwise falls back
 * to Runtime.exec. splitFileBySize names its parts from generateFilePrefix, and deleteSplitFiles
 * rebuilds the same names to remove parts after a failure. Apart from constants, no state is
 * shared between calls.
 */
package com.hihonor.idaptunnel.util;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class FileUtils {
    /**
     * These two names are the only user or group names getUsrGrpId maps to an id; any other name
     * makes executeChown return false, so the chown is run through exec instead.
     */
    public static final String USR_SYSTEM = "system";
    public static final String USR_LOG = "log";
    private static final String TAG = FileUtils.class.getSimpleName();
    /**
     * Chunk size for splitFileBySize reads; copyToFileOrThrow uses the smaller READ_BYTES_LENGTH
     * instead.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final int READ_BYTES_LENGTH = 4096;
    private static final int PROCESS_WAIT_SECOND = 5;
    /**
     * Returned by splitFileBySize for a null file, a failed output directory or an IOException.
     */
    private static final int ILLEGAL_SPLIT_NUM = -1;
    /**
     * Radix for executeChmod, so a mode token such as "770" is read as octal digits.
     */
    private static final int OCTAL_VALUE = 8;
    private static final int COUNT_UID_GID = 2;
    private static final int LOG_ID = 1007;
    private static final int SYSTEM_ID = 1000;
    /**
     * Split limit for commands: token 0 is the command, MODE_IDX holds the mode or owner, and
     * FILEPATH_IDX holds the rest of the line as the path.
     */
    private static final int COMMAND_LENGTH = 3;
    private static final int FILEPATH_IDX = 2;
    private static final int MODE_IDX = 1;
    /**
     * Matched with startsWith against the trimmed command; the trailing space in each prefix means
     * a bare "chmod" or a word like "chmodx" does not match.
     */
    private static final String[] CMD_WHITELIST = {"screencap ", "chown ", "chmod ", "hi110x_dump ", "dumpsys ",
            "logcat ", "dumpstate ", "bugreport "};
    private static final int ABNORMAL_VALUE = -1;
    private static final int READ_FINISH_SYMBOL = -1;

    private FileUtils() {
    }

    /**
     * Returns null for null or empty input, "" if UTF-8 is reported unsupported, and otherwise the
     * form-encoded text, so "a b/c" becomes "a+b%2Fc".
     */
    public static String urlEncode(String uploadPath) {
        String urlPath = null;
        if (uploadPath != null && uploadPath.length() != 0) {
            urlPath = "";
            try {
                urlPath = URLEncoder.encode(uploadPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, "UnsupportedEncodingException.");
            }
        }
        return urlPath;
    }

    /**
     * Null info or a blank encrypted path does nothing; a missing file and a failed delete both
     * end in the error log.
     */
    public static void deleteEncryptedFile(LogUploadInfo logUploadInfo) {
        if (logUploadInfo != null) {
            String encryptedFilePath = logUploadInfo.getEncryptFile();
            if (encryptedFilePath != null && !"".equals(encryptedFilePath)) {
                File encryptedFile = new File(encryptedFilePath);
                Logger.debug(TAG, "encryfilePath", encryptedFile.getName());
                if (encryptedFile.exists() && encryptedFile.delete()) {
                    Logger.debug(TAG, "delete success");
                } else {
                    Logger.error(TAG, "delete fail");
                }
            }
        }
    }

    /**
     * Same flow as deleteEncryptedFile but for getFilePath, with the failure logged only at debug
     * level.
     */
    public static void deleteFile(LogUploadInfo logUploadInfo) {
        if (logUploadInfo != null) {
            String filePath = logUploadInfo.getFilePath();
            if (filePath != null && !"".equals(filePath)) {
                File file = new File(filePath);
                Logger.debug(TAG, "filePath", file.getName());
                if (file.exists() && file.delete()) {
                    Logger.debug(TAG, "delete success");
                } else {
                    Logger.debug(TAG, "delete fail");
                }
            }
        }
    }

    /**
     * Swallows a close IOException with an info log; safeClose does the same but logs at error
     * level.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.info(TAG, "IOException in closeStream.");
            }
        }
    }

    public static void createSystemFileDir(File userViewPath) {
        if (userViewPath != null) {
            // Ownership and mode are applied whether the directory already existed or was just
            // created; the path is appended through File.toString, so a relative path stays
            // relative.
            if (userViewPath.isDirectory() || userViewPath.mkdirs()) {
                String cmdUser = "chown system.system " + userViewPath;
                executeCommand(cmdUser);
                String cmdDir = "chmod 770 " + userViewPath;
                executeCommand(cmdDir);
            } else {
                Logger.error(TAG, "createUserViewFileDir fail");
            }
        }
    }

    /**
     * Walks depth-first, so each subdirectory is emptied before its own delete; failures are
     * logged and the walk goes on. For a plain file listFiles gives null and the file is deleted
     * directly.
     */
    public static void deleteDirectory(File file) {
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File singleFile : files) {
                    if (!singleFile.isDirectory()) {
                        deleteFileInDir(singleFile);
                    } else {
                        deleteDirectory(singleFile);
                    }
                }
            }
            // This delete can only succeed once every child above has been removed.
            boolean isDirDeleteSuc = file.delete();
            if (!isDirDeleteSuc) {
                Logger.error(TAG, "directory delete fail");
            }
        }
    }

    private static void deleteFileInDir(File singleFile) {
        boolean isFileDeleteSuc = singleFile.delete();
        if (!isFileDeleteSuc) {
            Logger.error(TAG, "file delete fail");
        }
    }

    /**
     * Any IOException from opening, reading or writing reaches the caller; the input stream is
     * closed in the finally block either way.
     */
    public static void copyFileOrThrow(File sourceFile, File destFile) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(sourceFile);
            copyToFileOrThrow(in, destFile);
        } finally {
            safeClose(in);
        }
    }

    private static void copyToFileOrThrow(InputStream inputStream, File destFile) throws IOException {
        // A null destination writes nothing and throws nothing.
        if (destFile != null) {
            if (destFile.exists()) {
                // A failed delete is only logged; the FileOutputStream below then truncates the
                // existing file anyway.
                boolean isDeleteSuc = destFile.delete();
                if (!isDeleteSuc) {
                    Logger.error(TAG, "destFile delete fail");
                }
            }
            FileOutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[READ_BYTES_LENGTH];
                int readLen;
                // Copies READ_BYTES_LENGTH chunks until read signals end of stream with a negative
                // count.
                while (true) {
                    readLen = inputStream.read(buffer);
                    if (readLen < 0) {
                        break;
                    }
                    out.write(buffer, 0, readLen);
                }
            } finally {
                // Flush and fsync run in finally so whatever was written reaches disk even when
                // the copy throws; their own errors are logged, not rethrown, so the copy's
                // exception still propagates.
                try {
                    out.flush();
                    out.getFD().sync();
                } catch (IOException e) {
                    Logger.error(TAG, "IOException in copyToFileOrThrow.");
                }
                safeClose(out);
            }
        }
    }

    /**
     * the file is divided into file.length()/SpliSize parts, so you have to check
     * if any error occurs
     */
    public static int splitFileBySize(File file, long splitSize, String outDirPath) {
        if (file == null) {
            return ILLEGAL_SPLIT_NUM;
        }
        long sourceSize = file.length();
        // Returns 1 without writing any part when splitSize is not positive or exceeds the file,
        // so the caller treats the source as a single piece.
        if (splitSize <= 0L || splitSize > sourceSize) {
            return 1;
        }
        // Example: a 20000-byte file with splitSize 8192 gives 2 full parts and a remainder of
        // 3616, so 3 parts.
        int numSplits = (int) (sourceSize / splitSize);
        long remainFileSize = sourceSize % splitSize;
        if (remainFileSize > 0L) {
            numSplits++;
        }
        // Reached when splitSize equals the file length: one part, and no files are written.
        if (numSplits <= 1) {
            return 1;
        }
        String splitFilePrefix = generateFilePrefix(file, outDirPath);
        // An empty prefix means generateFilePrefix could not create the output directory.
        if (TextUtils.isEmpty(splitFilePrefix)) {
            return ILLEGAL_SPLIT_NUM;
        }
        FileInputStream fis = null;
        BufferedOutputStream bw = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(file);
            // One buffer is reused for every part.
            byte[] rwBuffer = new byte[BUFFER_SIZE];
            for (int destIx = 0; destIx < numSplits; destIx++) {
                // Parts are named prefix plus ".000", ".001" and so on. deleteSplitFiles
                // rebuilds the same names, so the two formats must stay identical.
                fos = new FileOutputStream(
                        splitFilePrefix + String.format(Locale.ENGLISH, ".%03d", destIx));
                bw = new BufferedOutputStream(fos);
                // Every part takes splitSize bytes except the last, which takes the remainder when
                // there is one.
                long fileSize = splitSize;
                if (destIx == numSplits - 1 && remainFileSize > 0) {
                    fileSize = remainFileSize;
                }
                writeSplitFiles(fis, bw, fileSize, rwBuffer);
                // Each part's streams are closed before the next part opens; the finally block
                // closes them again in case an exception left the last ones open.
                bw.flush();
                safeClose(bw);
                safeClose(fos);
            }
            return numSplits;
        } catch (IOException e) {
            Logger.error(TAG, "IOException.");
            // Removes whatever parts were written, checking every index below numSplits and
            // skipping names that do not exist.
            deleteSplitFiles(numSplits, splitFilePrefix);
            return ILLEGAL_SPLIT_NUM;
        } finally {
            safeClose(bw);
            safeClose(fis);
            safeClose(fos);
        }
    }

    private static void writeSplitFiles(FileInputStream fis, BufferedOutputStream bw,
            long fileSize, byte[] rwBuffer) throws IOException {
        // Breaks a part into full BUFFER_SIZE reads plus one trailing read; for a 20000-byte part
        // that is two reads of 8192 and one of 3616.
        if (fileSize > BUFFER_SIZE) {
            long numReads = fileSize / BUFFER_SIZE;
            long numRemaining = fileSize % BUFFER_SIZE;
            for (int i = 0; i < numReads; i++) {
                readWrite(fis, bw, BUFFER_SIZE, rwBuffer);
            }
            if (numRemaining > 0) {
                readWrite(fis, bw, numRemaining, rwBuffer);
            }
        } else {
            readWrite(fis, bw, fileSize, rwBuffer);
        }
    }

    private static String generateFilePrefix(File file, String outDirPath) {
        // The prefix is outDirPath plus the source file's name, so splitting two files with the
        // same name into one directory reuses the same part names.
        String splitFilePrefix = file.getName();
        File splitDir = new File(outDirPath);
        // mkdir makes only the last path level, so the parent of outDirPath must already exist;
        // the lock serializes the exists check and mkdir among callers in this process.
        synchronized (FileUtils.class) {
            if (!splitDir.exists() && !splitDir.mkdir()) {
                Logger.error(TAG, "make split dir failed");
                return "";
            }
        }
        splitFilePrefix = splitDir.getPath() + File.separator + splitFilePrefix;
        return splitFilePrefix;
    }

    private static void deleteSplitFiles(int numSplits, String splitFilePrefix) {
        for (int i = 0; i < numSplits; i++) {
            String patchPath = splitFilePrefix + String.format(Locale.ENGLISH, ".%03d", i);
            File patchFile = new File(patchPath);
            if (patchFile.exists()) {
                if (patchFile.delete()) {
                    Logger.debug(TAG, "deleteSplitFiles delete success");
                } else {
                    Logger.error(TAG, "deleteSplitFiles delete fail: " + patchPath);
                }
            }
        }
    }

    private static void readWrite(FileInputStream fis, BufferedOutputStream bw, long numBytes,
            byte[] buf) throws IOException {
        // One read of at most numBytes; exactly the count read returns is written, and nothing is
        // written at end of stream.
        int bytesRead = fis.read(buf, 0, (int) numBytes);
        if (bytesRead != READ_FINISH_SYMBOL) {
            bw.write(buf, 0, bytesRead);
        }
    }

    public static void cleanFilesGeneratedWhenUploading(LogUploadInfo logUploadInfo) {
        if (logUploadInfo != null) {
            List<LogUploadInfo.PatchUploadInfo> patchUploadInfoList =
                    logUploadInfo.getPatchUploadInfoList();
            // Patch files are deleted only when the list has more than one entry; a single-entry
            // list is left in place. Failed deletes are logged at info level.
            if (patchUploadInfoList != null && patchUploadInfoList.size() > 1) {
                for (LogUploadInfo.PatchUploadInfo patchUploadInfo: patchUploadInfoList) {
                    File patchFile = new File(patchUploadInfo.getFilePath());
                    if (patchFile.exists() && !patchFile.delete()) {
                        Logger.info(TAG, "delete failed: ",
                                patchUploadInfo.getFilePath());
                    }
                }
            }
        }
    }

    /**
     * read file, deal with every line
     */
    public static String readFileByLines(File file) {
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            String tempString = null;
            // Each line is appended followed by the platform separator, so the text always ends
            // with one extra separator.
            StringBuilder sb = new StringBuilder(16);
            while ((tempString = reader.readLine()) != null) {
                sb.append(tempString);
                sb.append(System.lineSeparator());
            }
            if (!TextUtils.isEmpty(sb.toString())) {
                // Strips that final separator: a file holding "a", "b" returns "a" + separator +
                // "b". A missing file raises FileNotFoundException, an IOException, and so also
                // returns "".
                int index = sb.toString().lastIndexOf(System.lineSeparator());
                return sb.toString().substring(0, index);
            }
            return "";
        } catch (IOException e) {
            Logger.error(TAG, "IOException in readFileByLines.");
            return "";
        } finally {
            safeClose(reader);
            safeClose(fileReader);
        }
    }

    /**
     * close stream
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.error(TAG, "IOException close error");
            }
        }
    }

    /**
     * Errors are logged and swallowed, so the callers cannot tell whether a command ran.
     */
    private static void executeCommand(String cmd) {
        try {
            if (cmd != null && !"".equals(cmd)) {
                // forbid to execute cmd with ";"
                if (cmd.contains(";")) {
                    Logger.error(TAG, "cmd not allow contains semicolon.");
                    return;
                }
                // Trimming lets leading spaces pass the startsWith check against the whitelist.
                String cmdTrim = cmd.trim();
                boolean isCmdLegal = false;
                for (String whiteCmd : CMD_WHITELIST) {
                    if (cmdTrim.startsWith(whiteCmd)) {
                        isCmdLegal = true;
                        break;
                    }
                }
                if (!isCmdLegal) {
                    Logger.error(TAG, "the cmd to be execute is illegal, ignore it");
                    return;
                }
                // Split into at most three tokens, command, mode or owner, then path, so a path
                // containing whitespace stays one argument, for Os and for exec alike.
                String[] params = cmdTrim.split("\\s+", COMMAND_LENGTH);
                // chmod and chown are done through Os; a failed chown falls back to the native command
                if (params.length == COMMAND_LENGTH) {
                    if (cmdTrim.startsWith("chmod")) {
                        executeChmod(params);
                        return;
                    }
                    // When executeChown returns false, control falls through to exec with the same
                    // tokens.
                    if (cmdTrim.startsWith("chown")) {
                        if (executeChown(params)) {
                            return;
                        }
                    }
                }
                // exec with an array passes the tokens as separate arguments without a shell.
                Process process = Runtime.getRuntime().exec(params);
                // Process.waitFor with a timeout needs API level 26, so on older releases the
                // process is not waited on and its streams are closed at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // wait for the process and kill it once the timeout has passed
                    boolean isOver = process.waitFor(PROCESS_WAIT_SECOND, TimeUnit.SECONDS);
                    if (!isOver) {
                        process.destroy();
                    }
                }
                // Closing all three pipes releases the handles whether or not the process has
                // finished.
                safeClose(process.getOutputStream());
                safeClose(process.getInputStream());
                safeClose(process.getErrorStream());
            }
        } catch (IOException ioe) {
            Logger.error(TAG, "IOException.");
        } catch (InterruptedException ie) {
            Logger.error(TAG, "InterruptedException.");
        }
    }

    /**
     * An existing file is left untouched, ownership included. Otherwise the parent directory is
     * created and authorized first, and only a newly created file is passed to authorizeFile.
     */
    public static void createFileIfNotExist(File destFile, String usr, String grp) {
        if (destFile == null) {
            Logger.warn(TAG, "destFile is null");
            return;
        }
        if (destFile.exists()) {
            return;
        }
        // getParent returns null for a bare name, and createIfNotExistDir rejects that, so the
        // file is not created.
        boolean isCreateSuccess = createIfNotExistDir(destFile.getParent(), usr, grp);
        if (!isCreateSuccess) {
            return;
        }
        try {
            boolean successCreateNew = destFile.createNewFile();
            if (successCreateNew) {
                authorizeFile(destFile, usr, grp);
            } else {
                Logger.warn(TAG, "createNewFile failed");
            }
        } catch (IOException e) {
            Logger.warn(TAG, "createFileIfNotExist IOException");
        }
    }

    /**
     * Returns true when path is already a directory or mkdirs succeeds; false for an empty path or
     * a failed mkdirs.
     */
    public static boolean createIfNotExistDir(String path, String usr, String grp) {
        boolean result = false;
        if (TextUtils.isEmpty(path)) {
            Logger.error(TAG, "path is null or empty, cannot create");
            return result;
        }
        File file = new File(path);
        if (!file.isDirectory()) {
            boolean isMkdirsSuc = file.mkdirs();
            if (!isMkdirsSuc) {
                Logger.error(TAG, "create dir failed, dir is ", file.getName());
                return result;
            }
            // Only the deepest directory is authorized; parents that mkdirs created along the way
            // keep their default owner and mode.
            authorizeFile(file, usr, grp);
        }
        result = true;
        return result;
    }

    /**
     * authorize file
     */
    public static void authorizeFile(File file, String usr, String grp) {
        // A missing file does nothing. Directories get mode 770 and files 640, both applied to the
        // canonical path.
        if (file.exists()) {
            String tempPath = CommonUtils.getCanonicalPath(file);
            if (TextUtils.isEmpty(tempPath)) {
                Logger.error(TAG, "tempPath is null");
                return;
            }
            // Owner is written as "usr.grp", which executeChown splits on a dot or a colon.
            executeCommand("chown " + usr + "." + grp + " " + tempPath);
            if (file.isDirectory()) {
                executeCommand("chmod 770 " + tempPath);
            } else {
                executeCommand("chmod 640 " + tempPath);
            }
        }
    }

    /**
     * Returns true only when both names map to known ids and Os.chown succeeds; "system.log" gives
     * uid 1000 and gid 1007.
     */
    private static boolean executeChown(String[] params) {
        boolean result = false;
        String[] usrGrpName = params[MODE_IDX].split("\\.|:");
        // A token with no separator, or with more than one, fails here and leads to the exec
        // fallback.
        if (usrGrpName.length == COUNT_UID_GID) {
            int uid = getUsrGrpId(usrGrpName[0]);
            int gid = getUsrGrpId(usrGrpName[1]);
            if (uid != ABNORMAL_VALUE && gid != ABNORMAL_VALUE) {
                try {
                    Os.chown(params[FILEPATH_IDX], uid, gid);
                    result = true;
                } catch (ErrnoException error) {
                    Logger.error(TAG, "ErrnoException.");
                }
            }
        }
        return result;
    }

    private static int getUsrGrpId(String usrGrpName) {
        if (USR_SYSTEM.equals(usrGrpName)) {
            return SYSTEM_ID;
        } else if (USR_LOG.equals(usrGrpName)) {
            return LOG_ID;
        } else {
            return ABNORMAL_VALUE;
        }
    }

    private static void executeChmod(String[] params) {
        // The mode token must be plain octal digits; "770" parses to 504 and "640" to 416.
        int mode = Integer.parseInt("00" + params[MODE_IDX], OCTAL_VALUE);
        try {
            Os.chmod(params[FILEPATH_IDX], mode);
        } catch (ErrnoException error) {
            Logger.error(TAG, "ErrnoException.");
        }
    }
}
