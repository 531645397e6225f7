/*
 * Drives one platform-channel call from the command line through the same DartSide helper the
 * tests use. Arguments are turned from JSON into plain maps and lists, and a downloaded file is
 * staged where the app looks for it. After the call the code prints any started activity,
 * completes a waiting picker or biometric prompt with -Danswer, and then prints the answer.
 */
package com.obrano.obrano_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The start (README): launches MainActivity under Robolectric and plays one call of the Dart side,
 * -Dchannel=... -Dmethod=... [-Darguments=JSON] [-Danswer=...] [-Ddownload=FILE], printing the answer and any
 * activity started. FILE is what the Dart side downloaded: copied into the app's cache directory, its path there
 * is the call's filePath argument.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        MainActivity activity = DartSide.start();
        String json = System.getProperty("arguments");
        // Without -Darguments the map is empty, so -Ddownload can still add filePath. With
        // -Ddownload, the JSON must be an object, or the cast at the put throws
        // ClassCastException.
        Object arguments = json == null ? new LinkedHashMap<String, Object>() : fromJson(new JSONTokener(json).nextValue());
        String download = System.getProperty("download");
        if (download != null) {
            File copy = new File(activity.getExternalCacheDir(), new File(download).getName());
            Files.copy(new File(download).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ((Map<String, Object>) arguments).put("filePath", copy.getAbsolutePath());
        }
        DartSide answer = DartSide.call(activity, System.getProperty("channel"), System.getProperty("method"), arguments);
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) System.out.println("started: " + started.toUri(0));
        // Responds only while the answer is still pending and an activity-for-result or a
        // biometric prompt waits. A missing -Danswer passes null, which the tests treat as a
        // cancel.
        if (answer.kind == null && (shadowOf(activity).peekNextStartedActivityForResult() != null
                || ShadowBiometricPrompt.getCurrentPrompt() != null)) {
            DartSide.respond(activity, System.getProperty("answer"));
        }
        System.out.println("answer: " + answer);
    }

    /**
     * Converts an org.json tree recursively into LinkedHashMaps, which keep key order, and
     * ArrayLists. For example, {"permissions":["a","b"]} becomes {permissions=[a, b]}.
     */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
