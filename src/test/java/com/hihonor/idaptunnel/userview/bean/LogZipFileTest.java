/*
 * Checks where the history's archives unpack. A zip entry whose path climbs out of the output
 * folder makes unzip return false and writes nothing outside. A .gz file in the history folder
 * unpacks into the temp folder under its name minus ".gz".
 */
package com.hihonor.idaptunnel.userview.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where the history's archives are unpacked.
 */
@RunWith(RobolectricTestRunner.class)
public class LogZipFileTest {
    /**
     * nanoTime keeps the names unique, because both folders are shared paths.
     */
    private final String tag = "lzt" + System.nanoTime();

    @Test
    public void entryLeavingTheOutputFolderStopsTheUnzip() throws IOException {
        DeviceState.setFreeSpace();
        File out = new File(CommonConstantValues.USER_VIEW_TEMP_PATH + tag);
        File zip = new File(out.getPath() + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../" resolves beside the output folder, inside USER_VIEW_TEMP_PATH, which is
            // exactly the path checked below.
            stream.putNextEntry(new ZipEntry("../" + tag + "-outside.txt"));
            stream.write(1);
            stream.closeEntry();
        }
        try {
            assertFalse(new LogZipFile(zip).unzip(out));
            // The check looks where the entry would have landed, to show that unzip wrote nothing
            // there before it stopped.
            assertFalse(new File(CommonConstantValues.USER_VIEW_TEMP_PATH + tag + "-outside.txt").exists());
        } finally {
            zip.delete();
            out.delete();
        }
    }

    @Test
    public void gzOfTheHistoryUnpacksIntoTheTempFolderWithoutItsSuffix() throws IOException {
        // The temp folder is created up front, so the test does not rely on unCompress creating
        // it.
        new File(CommonConstantValues.USER_VIEW_TEMP_PATH).mkdirs();
        File gz = new File(CommonConstantValues.USER_VIEW_PATH + tag + ".log.gz");
        gz.getParentFile().mkdirs();
        try (OutputStream stream = new GZIPOutputStream(new FileOutputStream(gz))) {
            stream.write("inside".getBytes(StandardCharsets.UTF_8));
        }
        LogFile unpacked = new LogGzipFile(gz).unCompress();
        try {
            // "<tag>.log.gz" in USER_VIEW_PATH becomes "<tag>.log" in USER_VIEW_TEMP_PATH.
            assertEquals(CommonConstantValues.USER_VIEW_TEMP_PATH + tag + ".log", unpacked.getPath());
            assertEquals("inside", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
        } finally {
            gz.delete();
            unpacked.delete();
        }
    }
}
