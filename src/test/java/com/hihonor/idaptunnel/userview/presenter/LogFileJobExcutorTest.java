/*
 * Drives the history screen's delete with its box ticked, through UserViewActivity. The test picks
 * menu item 1, ticks ckb_is_delete in the dialog, confirms, and runs the main looper.
 * GrsConfigManager's log service URL points the delete at a ReplacementServer, which keeps each
 * device's files under files/<SHA-256 hex of its serial>. A reachable server removes only this
 * device's folder, and then the local history file goes and the no-data view appears. An
 * unreachable server or no network leaves the history file in place and shows a toast.
 */
package com.hihonor.idaptunnel.userview.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.hihonor.common.GrsConfigManager;
import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;
import com.hihonor.idaptunnel.userview.view.UserViewActivity;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/**
 * Deleting the history with the box ticked: the log server deletes the device's data first, then the local history goes.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFileJobExcutorTest {
    @Rule
    public TemporaryFolder serverData = new TemporaryFolder(new File("target"));

    private File history;

    private ReplacementServer server;

    @Before
    public void setUp() throws IOException {
        DeviceState.setUpDefault();
        // The country property is set, as the delete path needs one.
        DeviceState.setProperty("msc.config.optb", "36");
        // The history file name follows the "a_b_c_sdt" pattern with nanoTime added, so runs do
        // not share a file.
        history = new File(CommonConstantValues.USER_VIEW_PATH + "a_b_c_sdt" + System.nanoTime() + ".txt");
        history.getParentFile().mkdirs();
        Files.write(history.toPath(), new byte[] {1});
    }

    @After
    public void tearDown() throws IOException {
        if (server != null) {
            server.stop();
        }
        // GrsConfigManager is a singleton, so its URL is cleared to keep this test's server
        // address from reaching later tests.
        GrsConfigManager.getInstance().setLogServiceUrl("");
        history.delete();
    }

    @Test
    public void tickedDeleteRemovesTheDeviceDataOnTheServerThenTheHistory() throws Exception {
        File mine = serverFile(sha256(Build.getSerial()));
        // Another device's folder has to survive, which shows that the server deletes by this
        // device's SHA-256 only.
        File others = serverFile(sha256("another device"));
        server = new ReplacementServer(serverData.getRoot(), new File("target/server-cert/server.p12"));
        UserViewActivity activity = tickedDelete("https://localhost:" + server.start(0));
        View noData = activity.findViewById(R.id.no_data_view);
        // The boolean await returns is ignored; the assertion below reports the failure instead.
        DeviceState.await(() -> noData.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertFalse(mine.exists());
        assertFalse(history.exists());
        assertTrue(others.exists());
    }

    @Test
    public void unreachableServerOrNoNetworkKeepsTheHistory() throws Exception {
        // Nothing listens on port 1, so the delete fails with the delete_fail toast.
        UserViewActivity activity = tickedDelete("https://localhost:1");
        DeviceState.await(() -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals(activity.getString(R.string.delete_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(history.exists());

        DeviceState.setNoNetwork();
        // With no network the toast comes without waiting. The first activity is still used only
        // to look up the string.
        tickedDelete("https://localhost:1");
        assertEquals(activity.getString(R.string.no_internet_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(history.exists());
    }

    /** Opens the history with the log server at this address, ticks the box in the delete dialog and confirms. */
    private static UserViewActivity tickedDelete(String logServiceUrl) {
        UserViewActivity activity = Robolectric.buildActivity(UserViewActivity.class).setup().get();
        // The URL is set after the activity is built but before the menu click that starts the
        // delete.
        GrsConfigManager.getInstance().setLogServiceUrl(logServiceUrl);
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ckb_is_delete).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work carries the confirm through to its result.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A file the server holds for the device with this shaSN, laid out as its notifyUploadSucc leaves it. */
    private File serverFile(String shaSN) throws IOException {
        // This is the folder layout that notifyUploadSucc leaves on the server: one folder per
        // shaSN.
        File file = new File(serverData.getRoot(), "files/" + shaSN + "/log.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {2});
        return file;
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // "%064x" pads with zeros to 64 hex digits, keeping the leading zeros that BigInteger
        // drops.
        return String.format("%064x", new BigInteger(1, digest));
    }

}
