/*
 * Stand-in for the OneSignal push SDK, whose tag calls work only against OneSignal's own server.
 * It keeps the device's tags in this process, as the server keeps them: a value of "" removes its
 * key, any other value is stored as text. Handlers are called at once, on the caller's thread.
 */
package com.onesignal;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class OneSignal {

    private static final Map<String, String> storedTags = new TreeMap<>();

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface ChangeTagsUpdateHandler {
        void onSuccess(JSONObject tags);

        void onFailure(SendTagsError error);
    }

    public static class SendTagsError {
    }

    /** Hands over the stored tags, or null when none are stored. */
    public static void getTags(GetTagsHandler handler) {
        handler.tagsAvailable(storedTags.isEmpty() ? null : storedTagsAsJson());
    }

    public static void sendTags(JSONObject tags) {
        sendTags(tags, null);
    }

    public static void sendTags(JSONObject tags, ChangeTagsUpdateHandler handler) {
        synchronized (storedTags) {
            for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = String.valueOf(tags.opt(key));
                if (value.isEmpty()) {
                    storedTags.remove(key);
                } else {
                    storedTags.put(key, value);
                }
            }
        }
        reportSuccess(handler);
    }

    public static void deleteTags(Collection<String> keys, ChangeTagsUpdateHandler handler) {
        synchronized (storedTags) {
            storedTags.keySet().removeAll(keys);
        }
        reportSuccess(handler);
    }

    private static void reportSuccess(ChangeTagsUpdateHandler handler) {
        if (handler != null) {
            handler.onSuccess(storedTagsAsJson());
        }
    }

    private static JSONObject storedTagsAsJson() {
        synchronized (storedTags) {
            return new JSONObject(storedTags);
        }
    }
}
