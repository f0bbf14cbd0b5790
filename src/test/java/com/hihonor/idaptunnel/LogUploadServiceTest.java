/*
 * Runs LogUploadService in Robolectric against a local ReplacementServer and observes its results
 * only through broadcasts and files. The server subclass counts requests for new upload links and
 * lets each test replace any answer through the answer field. A null answer falls through to the
 * server's own handling. Each test writes a uniquely named file under /data/log/hiview. It then
 * starts the service with intents built by uploadIntent and waits for the UPLOAD_RESULT broadcast
 * that BroadcastRecorder captured. It finally checks what the server kept under its data root:
 * patches under "uploads", and assembled files under "files/<device folder>".
 */
package com.hihonor.idaptunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.hihonor.hiviewtunnel.BroadcastRecorder;
import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.idaptunnel.data.LogUploadInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import replacement.ReplacementServer;

/**
 * The upload service's uploads, retries, cancels and post requests against the replacement server, as a
 * client starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadServiceTest {
    /**
     * Result broadcasts must be addressed to this class; waitForResult asserts it.
     */
    private static final String FEEDBACK_CLASS = "com.example.Receiver";

    /**
     * This is the server's data root, fresh for each test.
     */
    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The server's request thread increments this while the test thread reads it, so the counter
     * is atomic.
     */
    private final AtomicInteger newLinkRequests = new AtomicInteger();

    private ReplacementServer server;

    private int port;

    private File upload;

    private ServiceController<LogUploadService> controller;

    /** How the server answers; by default as it is. */
    private Answer answer = (method, path, body) -> null;

    /**
     * A null reply keeps the server's normal answer. An object holding "status" becomes an empty
     * text/plain reply with that HTTP status; any other object is sent back as JSON.
     */
    interface Answer {
        JsonObject replace(String method, String path, byte[] body);
    }

    @Before
    public void setUp() throws Exception {
        // The recorder and the device state persist between tests, so both are reset before each
        // one.
        BroadcastRecorder.reset();
        DeviceState.setUpDefault();
        // The upload gate needs this property to be non-empty; mistakesKeepTheAnswersTheCodeGives
        // clears it to see the gate refuse.
        DeviceState.setProperty("msc.config.optb", "156");
        server = new ReplacementServer(serverData.getRoot(), new File("target/server-cert/server.p12")) {
            @Override
            protected Response handle(String method, String path, String query, byte[] body) throws IOException {
                if (path.endsWith("/getNewUploadInfo")) {
                    newLinkRequests.incrementAndGet();
                }
                JsonObject replaced = answer.replace(method, path, body);
                if (replaced != null) {
                    return replaced.has("status") ? new Response(replaced.get("status").getAsInt(), "text/plain",
                        new byte[0]) : Response.json(replaced);
                }
                return super.handle(method, path, query, body);
            }
        };
        // Port 0 lets the server pick a free port, and that port goes into every URL the intents
        // carry.
        port = server.start(0);
        new File("/data/log/hiview").mkdirs();
        // nanoTime keeps the file name unique, because /data/log is shared by every test in the
        // run.
        upload = new File("/data/log/hiview/upload_test_" + System.nanoTime() + ".zip");
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) {
            // The service is destroyed before the server stops, so that the upload threads it
            // started stop first.
            controller.destroy();
        }
        server.stop();
        upload.delete();
        // A successful upload leaves a copy under /data/log/UserViewer, so that copy is removed
        // too.
        new File("/data/log/UserViewer", upload.getName()).delete();
    }

    @Test
    public void uploadsFileInPatchesAndMovesItToHistory() throws Exception {
        byte[] content = writeUpload(300000);
        Intent result = runUpload(uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", false));
        // The default 99 matches no real result, so a missing extra fails the assertion.
        assertEquals(0, result.getIntExtra("uploadResult", 99));
        assertEquals(upload.getPath(), result.getStringExtra("filePath"));
        assertEquals(7L, result.getLongExtra("id", 0));
        assertArrayEquals(content, Files.readAllBytes(serverFile().toPath()));
        // The server makes one folder per upload, and each patch it receives there is a file whose
        // name starts with "patch". A 300000-byte file gives five.
        assertEquals(5, new File(serverData.getRoot(), "uploads").listFiles()[0].list((d, n) -> n.startsWith("patch"))
            .length);
        assertTrue(new File("/data/log/UserViewer", upload.getName()).exists());
    }

    @Test
    public void encryptedUploadIsDecryptedByTheServerToTheInput() throws Exception {
        // The intent asks for encryption with its fixed key. The server's file matching the clear
        // bytes shows that the server decrypted each patch.
        byte[] content = writeUpload(200000);
        Intent intent = uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", true);
        assertEquals(0, runUpload(intent).getIntExtra("uploadResult", 99));
        assertArrayEquals(content, Files.readAllBytes(serverFile().toPath()));
    }

    @Test
    public void retryRequestUploadsTheUploadItCarries() throws Exception {
        byte[] content = writeUpload(100000);
        Intent intent = uploadIntent("com.hihonor.lcagent.RETRY_UPLOAD_REQUEST", false);
        // The retry action reads the upload from this extra. Here it is built from the same
        // intent's extras.
        intent.putExtra("log_upload_info_key", LogUploadInfo.getLogUploadInfo(intent.getExtras()));
        assertEquals(0, runUpload(intent).getIntExtra("uploadResult", 99));
        assertArrayEquals(content, Files.readAllBytes(serverFile().toPath()));
    }

    @Test
    public void cancelStopsRunningUploadAndDeletesTheFile() throws Exception {
        // 2000000 bytes give many patches, so the upload is still running when the cancel arrives.
        writeUpload(2_000_000);
        // Each patch is answered slowly, so the cancel always meets a running upload.
        answer = (method, path, body) -> {
            // Paths under /storage/ are the patch requests.
            if (path.startsWith("/storage/")) {
                pause(300);
            }
            return null;
        };
        Intent start = uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", false);
        // create() does not deliver the intent, so onStartCommand is called directly, with startId
        // 1.
        controller = Robolectric.buildService(LogUploadService.class, start).create();
        controller.get().onStartCommand(start, 0, 1);
        File uploads = new File(serverData.getRoot(), "uploads");
        // At least two files in the first upload folder show that patches are already flowing.
        assertTrue("upload never started", DeviceState.await(() -> uploads.list() != null && uploads.list().length > 0
            && uploads.listFiles()[0].list().length >= 2, 20000));
        Intent cancel = new Intent(app, LogUploadService.class).setAction("com.hihonor.hiviewtunnel.CANCEL_UPLOAD_FILE");
        cancel.putExtra("zipFile", upload);
        // The cancel goes to the same service instance, with the next startId, and names the same
        // file.
        controller.get().onStartCommand(cancel, 0, 2);
        // A cancel ends with -6 and removes the file it names.
        assertEquals(-6, waitForResult().getIntExtra("uploadResult", 99));
        assertFalse(upload.exists());
    }

    @Test
    public void postRequestIsRelayedAndItsAnswerBroadcast() throws Exception {
        Intent post = new Intent(app, LogUploadService.class).setAction("com.hihonor.lcagent.SEND_POST_REQ");
        // The service sends the post to ipport with method appended as the path. The ack broadcast
        // echoes method and carries the server's reply.
        post.putExtra("ipport", "https://localhost:" + port);
        post.putExtra("method", "/v2/relay");
        post.putExtra("entity", "a=1&b=2");
        post.putExtra("appid", "1001");
        post.putExtra("deltatime", 0L);
        post.putExtra("feedBackPackageName", "com.example");
        post.putExtra("feedBackClassName", FEEDBACK_CLASS);
        start(post);
        Intent ack = waitForBroadcast("com.hihonor.lcagent.RCV_POST_ACK");
        assertEquals("/v2/relay", ack.getStringExtra("method"));
        assertEquals(0, ack.getIntExtra("connectStatus", 99));
        // The check passes only if the service appended a timestamp parameter after the entity it
        // was given.
        assertTrue(ack.getStringExtra("ack"), ack.getStringExtra("ack").contains("\"query\":\"a=1&b=2&timestamp="));

        // An error status and a refused connection are answered too, with connectStatus -1.
        answer = (method, path, body) -> {
            JsonObject failure = new JsonObject();
            failure.addProperty("status", 500);
            return failure;
        };
        // The first address is the live server answering 500, and the second has nothing
        // listening, so the connection is refused.
        for (String ipport : new String[] {"https://localhost:" + port, "https://localhost:1"}) {
            // Each round clears the recorder, so waitForBroadcast sees only this round's ack.
            BroadcastRecorder.reset();
            post.putExtra("ipport", ipport);
            controller.get().onStartCommand(post, 0, 2);
            Intent failed = waitForBroadcast("com.hihonor.lcagent.RCV_POST_ACK");
            assertEquals(-1, failed.getIntExtra("connectStatus", 99));
            assertNull(failed.getStringExtra("ack"));
        }
    }

    @Test
    public void patchesThatCannotBeEncryptedAreNotSent() throws Exception {
        writeUpload(1000);
        // The external storage is reported with one block, none of it free. The encrypted patches
        // cannot be written, so the result is -1 and the server never creates its "uploads"
        // folder.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 0, 0);
        Intent result = runUpload(uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", true));
        assertEquals(-1, result.getIntExtra("uploadResult", 99));
        assertNull(new File(serverData.getRoot(), "uploads").list());
    }

    @Test
    public void crashedUploadsFreeTheirTurns() throws Exception {
        writeUpload(1000);
        // A plain-http interface address ends the upload thread with an exception; after three
        // of them a fourth upload still gets its turn.
        controller = Robolectric.buildService(LogUploadService.class).create();
        File[] crashing = new File[3];
        for (int i = 0; i < 3; i++) {
            crashing[i] = new File(upload.getPath() + ".crash" + i + ".zip");
            Files.write(crashing[i].toPath(), new byte[] {1});
            Intent crash = uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", false);
            // Each crashing upload uses its own one-byte file, so the good upload's file is left
            // alone.
            crash.putExtra("filepath", crashing[i].getPath());
            crash.putExtra("url", "{\"url\":\"http://localhost:" + port + "\"}");
            controller.get().onStartCommand(crash, 0, 2 + i);
        }
        // The fifth start, with startId 5, succeeds only if the three crashed uploads gave up
        // their turns.
        controller.get().onStartCommand(uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", false), 0, 5);
        assertEquals(0, waitForResult().getIntExtra("uploadResult", 99));
        for (File file : crashing) {
            file.delete();
        }
    }

    @Test
    public void failedPatchIsSentAgainThroughNewUploadLinks() throws Exception {
        byte[] content = writeUpload(300000);
        AtomicInteger puts = new AtomicInteger();
        answer = (method, path, body) -> {
            // Only the first patch request whose path ends in "/1" fails with 500. The counter is
            // read only once the path matches, so later requests to that path pass.
            if (path.endsWith("/1") && path.startsWith("/storage/") && puts.getAndIncrement() == 0) {
                JsonObject failure = new JsonObject();
                failure.addProperty("status", 500);
                return failure;
            }
            return null;
        };
        assertEquals(0, runUpload(uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", false))
            .getIntExtra("uploadResult", 99));
        // The one failure leads to exactly one request for new upload links.
        assertEquals(1, newLinkRequests.get());
        assertArrayEquals(content, Files.readAllBytes(serverFile().toPath()));
    }

    @Test
    public void refusedNotificationEndsWithItsMappedCode() throws Exception {
        writeUpload(1000);
        answer = (method, path, body) -> {
            if (path.endsWith("/notifyUploadSucc")) {
                JsonObject refusal = new JsonObject();
                refusal.addProperty("resCode", 200002);
                return refusal;
            }
            return null;
        };
        Intent result = runUpload(uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", false));
        // The code maps a refused notification (200002) to -4.
        assertEquals(-4, result.getIntExtra("uploadResult", 99));
        // The server's resCode is passed on unchanged in errorCode.
        assertEquals(200002, result.getIntExtra("errorCode", 0));
    }

    @Test
    public void mistakesKeepTheAnswersTheCodeGives() throws Exception {
        writeUpload(1000);
        Intent noPath = uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", false);
        // An empty file path ends at once with -1.
        noPath.putExtra("filepath", "");
        assertEquals(-1, runUpload(noPath).getIntExtra("uploadResult", 99));
        // The service is torn down and the recorder cleared, so the next case starts a new service
        // and finds no earlier broadcast.
        controller.destroy();
        controller = null;
        BroadcastRecorder.reset();

        // An unknown protocol has no state machine: nothing is uploaded and no result is sent.
        Intent unknown = uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", false);
        unknown.putExtra("connectionType", "BogusProtocol");
        start(unknown);
        // Waiting 2 seconds and getting false shows that no result broadcast came.
        assertFalse(DeviceState.await(() -> findBroadcast("com.hihonor.lcagent.UPLOAD_RESULT") != null, 2000));
        assertTrue(upload.exists());
        controller.destroy();
        controller = null;

        // Without a country code the upload gate refuses and deletes the file.
        DeviceState.setProperty("msc.config.optb", "");
        // The gate's refusal is seen only as the file disappearing, because it sends no result.
        start(uploadIntent("com.hihonor.lcagent.UPLOAD_REQUEST", false));
        assertTrue(DeviceState.await(() -> !upload.exists(), 10000));
        assertNull(findBroadcast("com.hihonor.lcagent.UPLOAD_RESULT"));
    }

    /**
     * The seed is the size, so the same size always gives the same bytes. The bytes are returned
     * so tests can compare them with what the server kept.
     */
    private byte[] writeUpload(int size) throws IOException {
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        Files.write(upload.toPath(), content);
        return content;
    }

    /**
     * Every test starts from these extras. url is a JSON object whose "url" points at the local
     * server, and encryption adds a 16-character key.
     */
    private Intent uploadIntent(String action, boolean encrypt) {
        Intent intent = new Intent(app, LogUploadService.class).setAction(action);
        intent.putExtra("filepath", upload.getPath());
        intent.putExtra("id", 7L);
        intent.putExtra("flags", 1);
        intent.putExtra("ttp_channelId", 1001);
        intent.putExtra("feedBackPackageName", "com.example");
        intent.putExtra("feedBackClassName", FEEDBACK_CLASS);
        intent.putExtra("ttp_productName", "TEST-AL00");
        intent.putExtra("ttp_romVersion", "1.0.0.1");
        intent.putExtra("ttp_mcc", "460");
        intent.putExtra("sn", "SN0001");
        intent.putExtra("connectionType", "HttpAuthProtocol");
        intent.putExtra("url", "{\"url\":\"https://localhost:" + port + "\"}");
        if (encrypt) {
            intent.putExtra("encrypt", true);
            intent.putExtra("encryptKey", "0123456789abcdef");
        }
        return intent;
    }

    private void start(Intent intent) {
        controller = Robolectric.buildService(LogUploadService.class, intent).create();
        controller.get().onStartCommand(intent, 0, 1);
    }

    /**
     * Besides the result, the service must stop itself within 10 seconds; getNextStoppedService
     * shows that it called stop.
     */
    private Intent runUpload(Intent intent) {
        start(intent);
        Intent result = waitForResult();
        assertTrue("the service did not stop itself",
            DeviceState.await(() -> shadowOf(app).getNextStoppedService() != null, 10000));
        return result;
    }

    private Intent waitForResult() {
        Intent result = waitForBroadcast("com.hihonor.lcagent.UPLOAD_RESULT");
        assertEquals(FEEDBACK_CLASS, result.getComponent().getClassName());
        return result;
    }

    private Intent waitForBroadcast(String action) {
        // Up to 60 seconds are allowed, because an upload runs on the service's own threads.
        assertTrue("no " + action, DeviceState.await(() -> findBroadcast(action) != null, 60000));
        return findBroadcast(action);
    }

    /**
     * Each found broadcast must have been sent with the SEND_RESULT receiver permission, so the
     * recorder would fail any result sent without it.
     */
    private static Intent findBroadcast(String action) {
        BroadcastRecorder.Sent sent = BroadcastRecorder.first(action);
        if (sent == null) {
            return null;
        }
        assertEquals("com.hihonor.idaptunnel.SEND_RESULT", sent.receiverPermission);
        return sent.intent;
    }

    private File serverFile() {
        // The server keeps finished files under files/<device folder>. Each test uploads from one
        // device, so the first folder is taken.
        File[] devices = new File(serverData.getRoot(), "files").listFiles();
        assertNotNull("the server kept no file", devices);
        return new File(devices[0], upload.getName());
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the server thread that called pause can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
