/*
 * Drives UploadFilesAction.execute with a connection whose connects succeed or fail in a scripted
 * order, to count how many times each patch is retried. Writes and sends always succeed and the
 * response is "200", so only the connect results decide the outcome. The result is 0 when every
 * patch goes through and 101 when a patch runs out of retries. The same action instance is reused
 * across three uploads to check that the retry count starts again for each upload.
 */
package com.hihonor.idaptunnel.action;

import static org.junit.Assert.assertEquals;

import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.idaptunnel.util.BusinessUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The retries of a patch whose storage connection fails.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFilesActionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Whether each connect in turn succeeds. */
    private final Deque<Boolean> connects = new ArrayDeque<>();

    /**
     * The setup gives BusinessUtils a context before the action is built.
     */
    @Test
    public void everyPatchGetsThreeRetries() throws Exception {
        DeviceState.setUpDefault();
        BusinessUtils.setContext(RuntimeEnvironment.getApplication());
        UploadFilesAction action = new UploadFilesAction(new ScriptedConn());
        // The first patch takes two retries, the second all three.
        connects.addAll(Arrays.asList(false, false, true, false, false, false, true));
        assertEquals(0, action.execute(info(2)));

        // An upload that used up its retries leaves the next one on this action all of them.
        connects.addAll(Arrays.asList(false, false, false, false));
        assertEquals(101, action.execute(info(1)));
        // One failure and one success. This passes only if the retry count was reset after the
        // upload that ran out.
        connects.addAll(Arrays.asList(false, true));
        assertEquals(0, action.execute(info(1)));
    }

    /**
     * Builds an upload of a new empty main file with flags 1, plus the given number of three-byte
     * patches, each with a localhost upload URL.
     */
    private LogUploadInfo info(int patches) throws Exception {
        LogUploadInfo info = new LogUploadInfo();
        info.setFilePath(folder.newFile().getPath());
        info.setFlags(1);
        List<LogUploadInfo.PatchUploadInfo> list = new ArrayList<>();
        for (int i = 0; i < patches; i++) {
            File patch = folder.newFile();
            Files.write(patch.toPath(), new byte[] {1, 2, 3});
            list.add(new LogUploadInfo.PatchUploadInfo().setFilePath(patch.getPath()).setUploadUrl("https://localhost/"));
        }
        info.setPatchUploadInfoList(list);
        return info;
    }

    /** A storage connection whose connects succeed or fail as scripted, and that answers 200. */
    private class ScriptedConn extends Conn {
        @Override
        public int connect(ConnInfo connInfo) {
            // A connect beyond the script fails, because the queue is empty. poll() then takes the
            // next scripted outcome in order.
            return connects.isEmpty() || !connects.poll() ? CONNECT_FAIL : CONNECT_SUCCESS;
        }

        @Override
        public boolean write(byte[] data) {
            return true;
        }

        @Override
        public boolean write(byte[] data, int offset, int len) {
            return true;
        }

        @Override
        public void sendOut() {
        }

        @Override
        public String getResponse() {
            return "200";
        }

        @Override
        public HashMap<String, Object> getErrorInfo() {
            return new HashMap<>();
        }
    }
}
