/*
 * Robolectric tests of UpdateConfigService against a ReplacementServer on a free local HTTPS port,
 * whose answers the test can change through downloadStatus and downloadLink. Each request goes
 * through run: a fresh service gets one UPDATE_CONFIG intent carrying a JSON
 * configUpdateParameter. The test waits for the UPDATE_CONFIG_RESULT broadcast that
 * BroadcastRecorder keeps and for the service to stop itself, then destroys the service. Action
 * 1002 downloads desFile into desDir when the server's version, which is the file's last-modified
 * time, is newer than localFileTime. Action 1005 reads the server addresses from the properties
 * file named by grs.routes. In the result, updateResult 0 means success, -2 means already at the
 * latest version, and -1 means failure.
 */
package com.hihonor.updateconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hihonor.common.GrsConfigManager;
import com.hihonor.hiviewtunnel.BroadcastRecorder;
import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.shadows.ShadowNetworkInfo;

import replacement.ReplacementServer;

/**
 * The config-update service's two jobs, downloading a newer config file and fetching the server
 * addresses, as a client starts them, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateConfigServiceTest {
    /**
     * The action of the result broadcast, which findResult looks up in BroadcastRecorder.
     */
    private static final String RESULT = "com.hihonor.lcagent.UPDATE_CONFIG_RESULT";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The folder the downloads go to, allowed to take unpacked zips. */
    private final File desDir = new File("/data/system/hiview/cfgtest" + System.nanoTime());

    /**
     * The folder "server/config" inside the temporary folder. Its parent is the server's root, and
     * serve writes files into it.
     */
    private File serverConfig;

    private ReplacementServer server;

    /**
     * The port the system picked, returned by start(0). Both the parameter and the routes file use
     * it.
     */
    private int port;

    /** What the config server answers to a download, and the link it hands out in place of its own. */
    private volatile int downloadStatus = 200;

    /**
     * Declared volatile because the server's threads read these fields while the test thread
     * writes them.
     */
    private volatile String downloadLink;

    /**
     * Kept in a field so that tearDown can destroy a service left running by a failed test. run
     * sets it back to null after destroying it.
     */
    private ServiceController<UpdateConfigService> controller;

    @Before
    public void setUp() throws Exception {
        BroadcastRecorder.reset();
        DeviceState.setUpDefault();
        desDir.mkdirs();
        serverConfig = folder.newFolder("server", "config");
        server = new ReplacementServer(serverConfig.getParentFile(), new File("target/server-cert/server.p12")) {
            @Override
            protected Response handle(String method, String path, String query, byte[] body) throws IOException {
                // When downloadStatus is not 200, every download under /config/ gets that status
                // and an empty body.
                if (path.startsWith("/config/") && downloadStatus != 200) {
                    return new Response(downloadStatus, "text/plain", new byte[0]);
                }
                // When downloadLink is set, the /config query answers with one JSON entry: resCode
                // 200, ver 5 and that link. Any other request falls through to the server's normal
                // handling.
                if ("/config".equals(path) && downloadLink != null) {
                    return new Response(200, "application/json", ("[{\"resCode\":200,\"ver\":5,\"downloadUrl\":\""
                        + downloadLink + "\"}]").getBytes(StandardCharsets.UTF_8));
                }
                return super.handle(method, path, query, body);
            }
        };
        port = server.start(0);
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
        // The property is global to the JVM, so it is cleared before the next test.
        System.clearProperty("grs.routes");
        deleteTree(desDir);
    }

    @Test
    public void newerConfigFileIsDownloadedAndItsVersionBroadcast() throws Exception {
        long version = serve("c1.xml", "<config v=\"2\"/>".getBytes(StandardCharsets.UTF_8));
        // A local time one below the server's version makes the server's copy newer, so it is
        // downloaded.
        Intent result = update(1002, "c1.xml", version - 1);
        // The result echoes the action id and carries the server's version as configFileVersion.
        assertEquals(1002, result.getIntExtra("actionId", 0));
        assertEquals(0, result.getIntExtra("updateResult", 99));
        assertEquals(version, result.getLongExtra("configFileVersion", 0));
        assertEquals("<config v=\"2\"/>", read(new File(desDir, "c1.xml")));
    }

    @Test
    public void serverAddressesComeFromTheRoutesAndServeTheLogService() throws Exception {
        File routes = folder.newFile("routes.properties");
        String host = "localhost:" + port;
        Files.write(routes.toPath(), ("com.hihonor.hiview.cloudservice.betalogserver=https://" + host + "/log\n"
            + "com.hihonor.hiview.cloudservice.configserver=https://" + host + "/config\n"
            + "com.hihonor.hiview.cloudservice.biserver=https://" + host + "/bi\n"
            + "com.hihonor.hiview.cloudservice.pushtokenservice=https://" + host + "/push\n"
            + "com.hihonor.hiview.mssservice.ROOT=https://" + host + "/mss\n").getBytes(StandardCharsets.UTF_8));
        // The service reads the routes file named by this property.
        System.setProperty("grs.routes", routes.getPath());
        // Action 1005 needs no file, so desFile is empty and localFileTime is 0.
        Intent result = update(1005, "", 0);
        assertEquals(0, result.getIntExtra("updateResult", 99));
        // The log, config and push addresses come back in the broadcast, and the bi and MSS
        // addresses are read from shared preferences.
        assertEquals("https://" + host + "/log", result.getStringExtra("GrsLogServiceUrl"));
        assertEquals("https://" + host + "/config", result.getStringExtra("GrsConfigServerUrl"));
        assertEquals("https://" + host + "/push", result.getStringExtra("GrsPushTokenUrl"));
        assertEquals("https://" + host + "/bi", SharedPrefsUtils.getStringValue("GrsBiServiceUrl"));
        assertEquals("https://" + host + "/mss", SharedPrefsUtils.getStringValue("GrsMssServiceUrl"));
        // What the history's server delete asks for its host.
        assertEquals(host + "/log", GrsConfigManager.getInstance().getLogServiceUrl(false));
    }

    @Test
    public void localVersionAtOrAboveTheServersIsAlreadyLatestAndUnknownFileFails() throws Exception {
        long version = serve("c2.xml", new byte[] {1});
        // A local version equal to or above the server's gives -2, and a name the server lacks
        // gives -1. None of these writes a file.
        assertEquals(-2, update(1002, "c2.xml", version).getIntExtra("updateResult", 99));
        assertEquals(-2, update(1002, "c2.xml", version + 1).getIntExtra("updateResult", 99));
        assertEquals(-1, update(1002, "absent.xml", 0).getIntExtra("updateResult", 99));
        assertFalse(new File(desDir, "c2.xml").exists());
    }

    @Test
    public void zipIsUnpackedOverTheOldFilesThroughTheirBackup() throws Exception {
        Files.write(new File(desDir, "a.xml").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Local time 0 is below any real last-modified time, so the pack is always downloaded.
        serve("pack.zip", zip("a.xml", "new a", "b.xml", "new b"));
        assertEquals(0, update(1002, "pack.zip", 0).getIntExtra("updateResult", 99));
        assertEquals("new a", read(new File(desDir, "a.xml")));
        assertEquals("new b", read(new File(desDir, "b.xml")));
        // The zip is unpacked in place and not kept, so only its two entries remain in desDir.
        assertArrayEquals(new String[] {"a.xml", "b.xml"}, sortedNames());

        // The event list stays packed.
        serve("ue_event_list.zip", zip("c.xml", "c"));
        assertEquals(0, update(1002, "ue_event_list.zip", 0).getIntExtra("updateResult", 99));
        assertArrayEquals(new String[] {"a.xml", "b.xml", "ue_event_list.zip"}, sortedNames());

        // An entry that can't be installed fails, and the old file comes back from its backup.
        new File(desDir, "ue_event_list.zip").delete();
        // A plain file named "sub" in desDir means the entry sub/d.xml can't be written below it.
        Files.write(new File(desDir, "sub").toPath(), "old sub".getBytes(StandardCharsets.UTF_8));
        serve("bad.zip", zip("sub/d.xml", "d"));
        assertEquals(-1, update(1002, "bad.zip", 0).getIntExtra("updateResult", 99));
        // After the failure, the old file is back and its "sub_back" backup is gone.
        assertEquals("old sub", read(new File(desDir, "sub")));
        assertFalse(new File(desDir, "sub_back").exists());
    }

    @Test
    public void downloadFailsUnlessHttpsAnswers200() throws Exception {
        serve("c4.xml", new byte[] {1});
        // 204 is still a success code in HTTP, but only 200 counts as a successful download.
        downloadStatus = 204;
        assertEquals(-1, update(1002, "c4.xml", 0).getIntExtra("updateResult", 99));
        assertFalse(new File(desDir, "c4.xml").exists());

        // A plain-http link is refused, though the file is there.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with status 200 and one byte.
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(1);
            exchange.close();
        });
        plain.start();
        try {
            downloadStatus = 200;
            // The config answer now points the download at the plain-http server.
            downloadLink = "http://localhost:" + plain.getAddress().getPort() + "/c4.xml";
            assertEquals(-1, update(1002, "c4.xml", 0).getIntExtra("updateResult", 99));
            assertFalse(new File(desDir, "c4.xml").exists());
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void badRequestsFailAndNoWifiDropsTheRequest() throws Exception {
        // Truncated JSON can't be parsed, so the result reports -1 as both the actionId and the
        // updateResult.
        Intent broken = run("{\"actionId\":1002,");
        assertEquals(-1, broken.getIntExtra("actionId", 0));
        assertEquals(-1, broken.getIntExtra("updateResult", 99));

        // A restart with no intent, and a request with no extras, stop the service.
        controller = Robolectric.buildService(UpdateConfigService.class).create();
        // onStartCommand is called directly so that a null intent can be passed in; the start ids
        // are 1, then 2.
        controller.get().onStartCommand(null, 0, 1);
        assertTrue(DeviceState.await(() -> shadowOf(app).getNextStoppedService() != null, 5000));
        controller.get().onStartCommand(new Intent("com.hihonor.lcagent.UPDATE_CONFIG"), 0, 2);
        assertTrue(DeviceState.await(() -> shadowOf(app).getNextStoppedService() != null, 5000));
        controller.destroy();

        serve("c3.xml", new byte[] {1});
        // With desDir removed, the download has nowhere to go and fails with -1. The folder is
        // made again for the rest of the test.
        desDir.delete();
        assertEquals(-1, update(1002, "c3.xml", 0).getIntExtra("updateResult", 99));
        desDir.mkdirs();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes mobile data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        BroadcastRecorder.reset();
        controller = Robolectric.buildService(UpdateConfigService.class).create();
        controller.get().onStartCommand(request(parameter(1002, "c3.xml", 0)), 0, 1);
        // The stop is checked at once, without waiting, so the service must stop within
        // onStartCommand.
        assertTrue(shadowOf(app).getNextStoppedService() != null);
        // A short wait of 500 shows that no result broadcast comes and no file is written.
        assertFalse(DeviceState.await(() -> findResult() != null, 500));
        assertFalse(new File(desDir, "c3.xml").exists());
    }

    /** Puts a file on the config server; its version is its last-modified time. */
    private long serve(String name, byte[] content) throws IOException {
        File file = new File(serverConfig, name);
        Files.write(file.toPath(), content);
        return file.lastModified();
    }

    private String parameter(int actionId, String file, long localFileTime) {
        return "{\"actionId\":" + actionId + ",\"url\":\"https://localhost:" + port + "/config\",\"desDir\":\""
            + desDir + "/\",\"desFile\":\"" + file + "\",\"localFileTime\":" + localFileTime
            + ",\"content\":\"fileName=" + file + "\"}";
    }

    private Intent request(String parameter) {
        // The parameter travels as the string extra configUpdateParameter on the UPDATE_CONFIG
        // action.
        return new Intent(app, UpdateConfigService.class).setAction("com.hihonor.lcagent.UPDATE_CONFIG")
            .putExtra("configUpdateParameter", parameter);
    }

    private Intent update(int actionId, String file, long localFileTime) {
        return run(parameter(actionId, file, localFileTime));
    }

    /** One request to a new service: its result, after the service stopped itself. */
    private Intent run(String parameter) {
        // Resetting first keeps a result from an earlier request from being taken for this one.
        BroadcastRecorder.reset();
        controller = Robolectric.buildService(UpdateConfigService.class).create();
        controller.get().onStartCommand(request(parameter), 0, 1);
        // Waits up to 30000 for the result, then up to 10000 for the service to stop.
        Intent result = waitForResult();
        assertTrue("the service did not stop itself",
            DeviceState.await(() -> shadowOf(app).getNextStoppedService() != null, 10000));
        controller.destroy();
        // Setting it to null keeps tearDown from destroying the service a second time.
        controller = null;
        return result;
    }

    private Intent waitForResult() {
        assertTrue("no " + RESULT, DeviceState.await(() -> findResult() != null, 30000));
        return findResult();
    }

    private static Intent findResult() {
        BroadcastRecorder.Sent sent = BroadcastRecorder.first(RESULT);
        if (sent == null) {
            return null;
        }
        // The result found must have been sent with the USES_HW_LOG_SERVICE receiver permission.
        assertEquals("android.permission.USES_HW_LOG_SERVICE", sent.receiverPermission);
        return sent.intent;
    }

    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // The arguments alternate entry name and text, so their count must be even.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private String[] sortedNames() {
        String[] names = desDir.list();
        // File.list gives no fixed order, so the names are sorted before they are compared.
        Arrays.sort(names);
        return names;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which counts as no children.
        // Children are deleted first because a folder must be empty before it can be deleted.
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        file.delete();
    }

}
