package com.obrano.obrano_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
 * -Dchannel=... -Dmethod=... [-Darguments=JSON] [-Danswer=...], printing the answer and any activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = DartSide.start();
        String arguments = System.getProperty("arguments");
        DartSide answer = DartSide.call(
                activity,
                System.getProperty("channel"),
                System.getProperty("method"),
                arguments == null ? null : fromJson(new JSONTokener(arguments).nextValue())
        );
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) System.out.println("started: " + started + " " + started.getExtras());
        if (answer.kind == null && (shadowOf(activity).peekNextStartedActivityForResult() != null
                || ShadowBiometricPrompt.getCurrentPrompt() != null)) {
            DartSide.respond(activity, System.getProperty("answer"));
        }
        System.out.println("answer: " + answer);
    }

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
        return json == JSONObject.NULL ? null : json;
    }
}
