// Stand-in for the vendor's GRS SDK GrsApi (com.hihonor.framework.network.grs.GrsApi), so the app runs
// off-device: routes come from a local properties file instead of the route service.
package com.hihonor.framework.network.grs;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Route lookup: the URL of a service's address key. The route file (system property grs.routes, by default
 * stubs/grs_routes.properties below the working directory) has one line per route,
 * {@code <service>.<key>=<url>}, where the key is the part after the last dot. A missing file or key gives an
 * empty answer, as an SDK without routes would.
 */
public final class GrsApi {
    private static final String TAG = "GrsApi";

    private static final String ROUTES_PROPERTY = "grs.routes";

    private static final String DEFAULT_ROUTES_PATH = "stubs/grs_routes.properties";

    private static final int INIT_SUCCESS = 0;

    private static final int INIT_FAIL = -1;

    private static Properties routes;

    private GrsApi() {
    }

    /**
     * Init the SDK: read the route file.
     *
     * @param context context
     * @param baseInfo who asks, and for which country
     * @return 0 when routes were read, -1 when the route file is missing or empty
     */
    public static synchronized int grsSdkInit(Context context, GrsBaseInfo baseInfo) {
        routes = loadRoutes();
        Log.i(TAG, "init " + baseInfo + ", " + routes.size() + " routes");
        return routes.isEmpty() ? INIT_FAIL : INIT_SUCCESS;
    }

    /**
     * Get the URL of one address key of a service.
     *
     * @param service service name, e.g. com.hihonor.hiview.cloudservice
     * @param key address key, e.g. betalogserver
     * @return the URL, or "" when there is no such route
     */
    public static synchronized String synGetGrsUrl(String service, String key) {
        if (service == null || key == null) {
            return "";
        }
        return getRoutes().getProperty(service + "." + key, "");
    }

    /**
     * Get the URLs of every address key of a service.
     *
     * @param service service name
     * @return address key to URL; empty when the service has no routes
     */
    public static synchronized Map<String, String> synGetGrsUrls(String service) {
        Map<String, String> urls = new HashMap<>();
        if (service == null) {
            return urls;
        }
        String prefix = service + ".";
        Properties current = getRoutes();
        for (String name : current.stringPropertyNames()) {
            String key = name.startsWith(prefix) ? name.substring(prefix.length()) : "";
            if (!key.isEmpty() && key.indexOf('.') < 0) {
                urls.put(key, current.getProperty(name));
            }
        }
        return urls;
    }

    /**
     * Drop the cached routes; the next lookup reads the route file again.
     *
     * @return true
     */
    public static synchronized boolean forceExpire() {
        routes = null;
        return true;
    }

    private static Properties getRoutes() {
        if (routes == null) {
            routes = loadRoutes();
        }
        return routes;
    }

    private static Properties loadRoutes() {
        Properties loaded = new Properties();
        File file = new File(System.getProperty(ROUTES_PROPERTY, DEFAULT_ROUTES_PATH));
        if (!file.isFile()) {
            Log.w(TAG, "no route file " + file.getAbsolutePath());
            return loaded;
        }
        try (InputStream in = Files.newInputStream(file.toPath());
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            loaded.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "cannot read route file " + file.getAbsolutePath() + ": " + e.getMessage());
            loaded.clear();
        }
        return loaded;
    }
}
