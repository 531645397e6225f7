/*
 * Drives the app under Robolectric the way the Dart caller and the user would. start builds
 * MainActivity and runs it through setup. call sends a method call on a named channel and records
 * the answer in a fresh DartSide. respond completes whichever screen the previous call opened.
 * Each step idles the main looper, so queued callbacks run before the caller reads the result.
 */
package com.obrano.obrano_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

/** The Dart side and the person at the device, for the start and the tests: calls a channel, answers a screen. */
final class DartSide implements MethodChannel.Result {
    /**
     * Null until an answer arrives, then "success", "error" or "notImplemented"; a later answer
     * overwrites an earlier one.
     */
    String kind;
    Object value;
    String code;
    String message;

    @Override
    public void success(Object result) {
        kind = "success";
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        kind = "error";
        code = errorCode;
        // errorDetails is dropped; only the code and message are kept.
        message = errorMessage;
    }

    @Override
    public void notImplemented() {
        kind = "notImplemented";
    }

    @Override
    public String toString() {
        // Prints a call that has not been answered yet, for example one waiting on a screen, as
        // "no answer yet".
        if (kind == null) return "no answer yet";
        if (kind.equals("success")) return "success: " + value;
        if (kind.equals("error")) return "error: " + code + ": " + message;
        return kind;
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static DartSide call(MainActivity activity, String channel, String method, Object arguments) {
        DartSide answer = new DartSide();
        // The answer comes back through this DartSide, possibly only after the looper runs or a
        // screen is answered.
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), answer);
        // Runs pending main-thread work, so a handler that answers at once has done so before call
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /**
     * What the person does on the screen the call opened: the file to pick, the words heard, "granted" or
     * "denied", "success" or an error's text for the biometric prompt; null cancels the screen.
     */
    static void respond(MainActivity activity, String answer) throws Exception {
        // A biometric prompt on screen takes precedence over any activity that was started.
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null) {
            if (answer == null) {
                // Reaches the negative button's listener through the private fields
                // mNegativeButtonInfo and listener, then clicks it as the user would.
                Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
                DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
                listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            } else if (answer.equals("success")) {
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            } else {
                // Any other text becomes the error message, sent with the code for no enrolled
                // biometrics.
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, answer);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // The screen to answer is the next activity that the app started for a result.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        switch (screen.intent.getAction()) {
            case Intent.ACTION_OPEN_DOCUMENT:
                if (answer != null) {
                    // Copies the chosen file into picked/ under the external cache, so the
                    // package's .fileprovider authority can hand it out as a content URI.
                    File picked = new File(activity.getExternalCacheDir(), "picked/" + new File(answer).getName());
                    picked.getParentFile().mkdirs();
                    Files.copy(new File(answer).toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", picked);
                    data.setData(uri);
                }
                break;
            case RecognizerIntent.ACTION_RECOGNIZE_SPEECH:
                if (answer != null) {
                    data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(answer)));
                }
                break;
            default: {
                // Any other action is handled as a permission request: every requested permission
                // gets 0 (granted) for "granted" and -1 otherwise.
                String[] names = screen.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                int[] grants = new int[names.length];
                Arrays.fill(grants, "granted".equals(answer) ? 0 : -1);
                data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
            }
        }
        // A null answer returns RESULT_CANCELED with empty data; any other answer, including
        // "denied", returns RESULT_OK.
        shadowOf(activity).receiveResult(screen.intent, answer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        // Lets the activity's result handling, and any answer it sends, run before respond
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
