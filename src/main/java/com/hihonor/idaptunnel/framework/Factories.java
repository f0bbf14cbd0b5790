/*
 * Process-wide factory for URL connections, kept as a static singleton that setFactories can swap
 * for another instance, such as a subclass with different create methods. Each create method
 * parses the string and casts what openConnection returns; a malformed URL surfaces as an
 * IOException. The URL scheme must match the returned type, or the cast throws ClassCastException.
 */
package com.hihonor.idaptunnel.framework;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 所有工厂类，构造工厂类的工厂
 */
@SuppressWarnings("PMD.UnnecessaryFullyQualifiedName")
public class Factories {
    private static Factories factories = new Factories();

    public static Factories getInstance() {
        return factories;
    }

    /**
     * Replaces the instance every later getInstance call returns.
     */
    public static void setFactories(Factories factory) {
        factories = factory;
    }

    public HttpURLConnection createHttpConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        return (HttpURLConnection) url.openConnection();
    }

    public HttpsURLConnection createHttpsConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        return (HttpsURLConnection) url.openConnection();
    }

    public HttpsURLConnection createHttpsCertifConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        return (HttpsURLConnection) url.openConnection();
    }
}
