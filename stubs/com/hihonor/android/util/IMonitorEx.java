// Stand-in for the vendor framework's IMonitorEx (com.hihonor.android.util.IMonitorEx), so the app runs
// off-device: the device's event monitor is not here, so events are written to android.util.Log.
package com.hihonor.android.util;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Event monitor: open a stream for an event id, set its parameters, send it, close it.
 */
public final class IMonitorEx {
    private static final String TAG = "IMonitorEx";

    private IMonitorEx() {
    }

    /**
     * Open an event stream.
     *
     * @param eventId event id
     * @return a new, empty stream
     */
    public static EventStreamEx openEventStream(int eventId) {
        return new EventStreamEx(eventId);
    }

    /**
     * Send an event; here it is logged at info level.
     *
     * @param eventStream stream to send
     */
    public static void sendEvent(EventStreamEx eventStream) {
        if (eventStream == null) {
            return;
        }
        Log.i(TAG, "event " + eventStream.eventId + " " + eventStream.params);
    }

    /**
     * Close an event stream and drop its parameters.
     *
     * @param eventStream stream to close
     */
    public static void closeEventStream(EventStreamEx eventStream) {
        if (eventStream != null) {
            eventStream.params.clear();
        }
    }

    /**
     * Parameters of one event, kept in the order they are set.
     */
    public static final class EventStreamEx {
        private final int eventId;

        private final Map<String, Object> params = new LinkedHashMap<>();

        private EventStreamEx(int eventId) {
            this.eventId = eventId;
        }

        /**
         * Set an int parameter.
         *
         * @param eventStream stream that takes the value; this stream when null
         * @param key parameter name
         * @param value parameter value
         * @return this stream, for chaining
         */
        public EventStreamEx setParam(EventStreamEx eventStream, String key, int value) {
            target(eventStream).params.put(key, value);
            return this;
        }

        /**
         * Set a String parameter.
         *
         * @param eventStream stream that takes the value; this stream when null
         * @param key parameter name
         * @param value parameter value
         * @return this stream, for chaining
         */
        public EventStreamEx setParam(EventStreamEx eventStream, String key, String value) {
            target(eventStream).params.put(key, value);
            return this;
        }

        private EventStreamEx target(EventStreamEx eventStream) {
            return eventStream == null ? this : eventStream;
        }
    }
}
