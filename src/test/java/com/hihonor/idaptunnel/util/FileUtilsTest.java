/*
 * Tests of FileUtils on real temporary files. splitFileBySize must cut a file into numbered
 * patches that join back into it, and authorizeFile must hand a file whose path has spaces to
 * another owner.
 */
package com.hihonor.idaptunnel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void splitPatchesPutTogetherGiveTheFile() throws Exception {
        byte[] content = new byte[20000];
        // Seed 1 makes the content the same on every run.
        new Random(1).nextBytes(content);
        File file = folder.newFile("log.zip");
        Files.write(file.toPath(), content);
        File out = folder.newFolder("split");
        // 20000 bytes in patches of 8192 make three patches of 8192, 8192 and 3616 bytes, named
        // log.zip.000 to log.zip.002.
        assertEquals(3, FileUtils.splitFileBySize(file, 8192, out.getPath()));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            joined.write(Files.readAllBytes(new File(out, String.format("log.zip.%03d", i)).toPath()));
        }
        assertArrayEquals(content, joined.toByteArray());
        // A patch size larger than the file still counts as one patch.
        assertEquals("larger than the file: one patch, nothing written", 1,
            FileUtils.splitFileBySize(file, 30000, folder.newFolder("none").getPath()));
    }

    @Test
    public void authorizingAPathWithASpaceChangesThatFile() throws Exception {
        File file = new File(folder.newFolder("log dir"), "a b.txt");
        Files.write(file.toPath(), new byte[] {1});
        // A user the app doesn't resolve itself goes to the native chown.
        FileUtils.authorizeFile(file, "nobody", "nogroup");
        // The owner is read back from the file system, so the change must have reached the file
        // despite the spaces in its path.
        assertEquals("nobody", Files.getOwner(file.toPath()).getName());
    }
}
