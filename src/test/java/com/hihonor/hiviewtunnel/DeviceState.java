package com.hihonor.hiviewtunnel;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import replacement.DeviceCaStore;

/**
 * The device's part of a run: what a phone has before the app's components start.
 */
public final class DeviceState {
    /** The device data files shipped with the main code, laid out as on the device. */
    private static final Path DEVICE_FILES = Paths.get("src/main/device");

    private static final int FREE_BLOCKS = 1 << 20;

    private DeviceState() {
    }

    /** Copies the shipped device data files to their device paths; makes the data folder of config updates. */
    public static void installDeviceFiles() throws IOException {
        Files.createDirectories(Paths.get(Environment.getDataDirectory().getPath(), "system/hiview"));
        if (!Files.isDirectory(DEVICE_FILES)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(DEVICE_FILES)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = Paths.get("/").resolve(DEVICE_FILES.relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A phone that has finished its setup guide. */
    public static void setProvisioned(boolean provisioned) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, provisioned ? 1 : 0);
        Settings.Secure.putInt(resolver, "user_setup_complete", provisioned ? 1 : 0);
    }

    /** An active, connected Wi-Fi network. */
    public static void setWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** No network at all. */
    public static void setNoNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Free space on the data and external storage volumes. */
    public static void setFreeSpace() {
        for (File dir : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            dir.mkdirs();
            ShadowStatFs.registerStats(dir, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        }
    }

    /** A system property, as the device's build sets it. */
    public static void setProperty(String key, String value) {
        ShadowSystemProperties.override(key, value);
    }

    /**
     * Lets the main looper and the app's worker threads run until the condition holds or the time is up.
     *
     * @return whether the condition holds
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    /** The default device of a run: provisioned, on Wi-Fi, with free space, its data files and CA store. */
    public static void setUpDefault() throws IOException {
        installDeviceFiles();
        DeviceCaStore.register();
        setProvisioned(true);
        setWifi();
        setFreeSpace();
    }
}
