package com.hihonor.hiviewtunnel;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Keeps every broadcast the app sends together with the permission its receivers must hold, which
 * Robolectric's own record drops. Enabled for every test in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BroadcastRecorder extends ShadowContextImpl {
    /** One sent broadcast. */
    public static final class Sent {
        public final Intent intent;

        public final String receiverPermission;

        Sent(Intent intent, String receiverPermission) {
            this.intent = intent;
            this.receiverPermission = receiverPermission;
        }
    }

    private static final List<Sent> SENT = new ArrayList<>();

    /** The broadcasts sent so far, in order. */
    public static synchronized List<Sent> sent() {
        return new ArrayList<>(SENT);
    }

    /** The first broadcast of this action sent so far, or null. */
    public static synchronized Sent first(String action) {
        for (Sent sent : SENT) {
            if (action.equals(sent.intent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    /** Forgets what was sent; tests that read the record call it first. */
    public static synchronized void reset() {
        SENT.clear();
    }

    private static synchronized void record(Intent intent, String permission) {
        SENT.add(new Sent(intent, permission));
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        record(intent, null);
        super.sendBroadcast(intent);
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent, String receiverPermission) {
        record(intent, receiverPermission);
        super.sendBroadcast(intent, receiverPermission);
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent, String receiverPermission, Bundle options) {
        record(intent, receiverPermission);
        super.sendBroadcast(intent, receiverPermission, options);
    }
}
