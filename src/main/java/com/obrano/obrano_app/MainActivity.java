/*
 * Connects a Flutter front end to Android features over named method channels: the updater
 * handler, device handler, biometrics handler, permissions handler and speech handler each take
 * the activity, the call and its result. Most calls answer at once, but permission requests,
 * speech recognition and the two file pickers park their result in a pending field and finish it
 * later in onRequestPermissionsResult or onActivityResult, matched by request code. Notification
 * sounds are either copied files played with MediaPlayer or short clips synthesised into a float
 * buffer by addToneSamples, converted to 16-bit PCM and played through a static AudioTrack.
 * playSound and onDestroy share the mediaPlayer, toneGenerator and audioTrack fields and release
 * whatever is still playing.
 */
package com.obrano.obrano_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import callbacks.AuthenticationCallback;
import callbacks.CancelClickListener;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class MainActivity extends FlutterActivity {
    /**
     * Channel names are matched by string against the channels the Dart side opens, so renaming
     * one here silently breaks that feature.
     */
    public final String updaterChannel = "com.obrano.app/updater";
    public final String deviceChannel = "com.obrano.app/device";
    public final String permissionsChannel = "com.obrano.app/permissions";
    public final String speechChannel = "com.obrano.app/speech";
    public final String printerChannel = "com.obrano.app/printer";
    public final String biometricsChannel = "com.obrano.app/biometrics";
    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell which pending call an
     * incoming result belongs to; they must stay distinct from each other.
     */
    public final int permissionRequestCode = 2001;
    public final int speechRequestCode = 2002;
    public final int paymentQrRequestCode = 2003;
    public final int notificationSoundRequestCode = 2004;
    /**
     * Each pending result holds a Dart call still waiting for an asynchronous answer; it is
     * cleared as soon as that answer is taken, and for the two pickers a non-null value acts as a
     * busy flag.
     */
    public MethodChannel.Result pendingPermissionResult;
    public MethodChannel.Result pendingSpeechResult;
    public MethodChannel.Result pendingQrResult;
    public MethodChannel.Result pendingSoundResult;
    /**
     * Playback objects of the sound currently playing; playSound releases all three before
     * starting a new sound, so at most one sound plays at a time.
     */
    public MediaPlayer mediaPlayer;
    public ToneGenerator toneGenerator;
    public AudioTrack audioTrack;

    /**
     * Answers vibration, alert, sound and image-picker calls; the picker cases only start an
     * activity and are finished in onActivityResult.
     */
    public static void handleDeviceCall(
            MainActivity activity,
            MethodCall call,
            MethodChannel.Result result
    ) {
        switch (call.method) {
            case "vibrate": {
                try {
                    Vibrator vibrator;
                    // From API 31 the default vibrator is reached through VibratorManager; earlier
                    // versions get it directly; either path leaves vibrator null if the service is
                    // not of the expected type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Object service = activity.getSystemService(
                                Context.VIBRATOR_MANAGER_SERVICE
                        );
                        VibratorManager manager = service instanceof VibratorManager
                                ? (VibratorManager) service
                                : null;
                        vibrator = manager != null
                                ? manager.getDefaultVibrator()
                                : null;
                    } else {
                        Object service = activity.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator = service instanceof Vibrator
                                ? (Vibrator) service
                                : null;
                    }

                    // Waveform timings in milliseconds, alternating off and on: no delay, buzz
                    // 300, pause 150, buzz 400; the -1 repeat index plays it once.
                    long[] pattern = new long[] {0L, 300L, 150L, 400L};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (vibrator != null) {
                            vibrator.vibrate(
                                    VibrationEffect.createWaveform(
                                            pattern,
                                            -1
                                    )
                            );
                        }
                    } else if (vibrator != null) {
                        vibrator.vibrate(pattern, -1);
                    }
                    // Reports true even when no vibrator was found, since a null vibrator only
                    // skips the vibrate call.
                    result.success(true);
                } catch (Exception ignored) {
                    result.success(false);
                }
                return;
            }
            case "playNotificationAlert": {
                try {
                    Uri alertUri = RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION
                    );
                    // The default notification ringtone and the generated beep below start
                    // together, so the user hears both.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            activity.getApplicationContext(),
                            alertUri
                    );
                    if (ringtone != null) ringtone.play();
                    // The inner try keeps a ToneGenerator failure from turning an already playing
                    // ringtone into a false result.
                    try {
                        ToneGenerator generator = new ToneGenerator(
                                AudioManager.STREAM_NOTIFICATION,
                                ToneGenerator.MAX_VOLUME
                        );
                        generator.startTone(ToneGenerator.TONE_PROP_BEEP2, 350);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The generator is released 500 ms later, after the 350 ms beep has
                        // finished, so the tone is not cut short.
                        handler.postDelayed(generator::release, 500L);
                    } catch (Exception ignored) {
                    }
                    result.success(true);
                } catch (Exception ignored) {
                    result.success(false);
                }
                return;
            }
            case "pickNotificationSound": {
                // Only one audio pick may be outstanding because a single field holds its result;
                // a second call is rejected rather than overwriting the first.
                if (activity.pendingSoundResult != null) {
                    result.error(
                            "PICKER_BUSY",
                            "Pemilih audio sedang digunakan.",
                            null
                    );
                    return;
                }
                activity.pendingSoundResult = result;
                try {
                    Intent pickerIntent = new Intent(
                            Intent.ACTION_OPEN_DOCUMENT
                    );
                    pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    pickerIntent.setType("audio/*");
                    activity.startActivityForResult(
                            pickerIntent,
                            activity.notificationSoundRequestCode
                    );
                } catch (Exception error) {
                    // Clearing the pending result when the picker cannot start keeps later calls
                    // from being refused as busy forever.
                    activity.pendingSoundResult = null;
                    result.error(
                            "PICKER_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            case "playNotificationSound": {
                try {
                    // Missing arguments default to the preset type and the preset id "clear";
                    // "clear" matches no case in playSound, so it gets the fallback 0.8 s clip
                    // with an 880 Hz tone gliding towards 440 Hz.
                    String source = call.argument("type");
                    if (source == null) source = "preset";
                    String soundId = call.argument("preset");
                    if (soundId == null) soundId = "clear";
                    String path = call.argument("path");
                    // Any exception from playSound, including a missing custom file, is reported
                    // as SOUND_PLAY_ERROR instead of crashing the channel.
                    activity.playSound(source, soundId, path);
                    result.success(true);
                } catch (Exception error) {
                    result.error(
                            "SOUND_PLAY_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            case "pickPaymentQrImage": {
                // Same single-pick rule as the audio picker, with its own pending field, so an
                // image pick and an audio pick can run side by side.
                if (activity.pendingQrResult != null) {
                    result.error(
                            "PICKER_BUSY",
                            "Pemilih gambar sedang digunakan.",
                            null
                    );
                    return;
                }
                activity.pendingQrResult = result;
                try {
                    Intent pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    pickerIntent.setType("image/*");
                    activity.startActivityForResult(pickerIntent, activity.paymentQrRequestCode);
                } catch (Exception error) {
                    // Reset on launch failure so the next image pick is not rejected as busy.
                    activity.pendingQrResult = null;
                    result.error(
                            "PICKER_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            default:
                result.notImplemented();
        }
    }

    public static void handlePermissionsCall(
            MainActivity activity,
            MethodCall call,
            MethodChannel.Result result
    ) {
        // The result is stored and answered later in onRequestPermissionsResult with one boolean
        // for the whole list.
        if (call.method.equals("requestPermissions")) {
            List<String> permissions = call.argument("permissions");
            activity.pendingPermissionResult = result;
            activity.requestPermissions(
                    permissions.toArray(new String[0]),
                    activity.permissionRequestCode
            );
            return;
        }
        result.notImplemented();
    }

    public static void handleSpeechCall(
            MainActivity activity,
            MethodCall call,
            MethodChannel.Result result
    ) {
        if (call.method.equals("startListening")) {
            // Free-form language model suits dictation rather than short commands; an optional
            // locale argument narrows recognition to that language.
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechIntent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            );
            String locale = call.argument("locale");
            if (locale != null) {
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
            }
            // Answered in onActivityResult with the first transcript, or an empty string on cancel
            // or failure.
            activity.pendingSpeechResult = result;
            activity.startActivityForResult(speechIntent, activity.speechRequestCode);
            return;
        }
        result.notImplemented();
    }

    public static void handleBiometricsCall(
            MainActivity activity,
            MethodCall call,
            MethodChannel.Result result
    ) {
        String method = call.method;
        // isAvailable reports whether authentication could run now, using the same check that
        // gates authenticate below.
        if (method.equals("isAvailable")) {
            result.success(activity.isBiometricAvailable());
            return;
        }
        if (method.equals("authenticate")) {
            // A missing reason falls back to a fixed prompt subtitle.
            String reason = call.argument("reason");
            if (reason == null) {
                reason = "Verifikasi biometrik untuk melanjutkan";
            }
            // BiometricPrompt exists only from API 28; isBiometricAvailable also returns false
            // below it, so both conditions route older devices to BIOMETRIC_UNAVAILABLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity.isBiometricAvailable()) {
                try {
                    // The same result object is handed to both the negative-button listener and
                    // the authentication callback, which are built with it so that the answer to
                    // Dart comes from those objects after the prompt closes.
                    BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                            .setTitle("Verifikasi Acme POS")
                            .setSubtitle(reason)
                            .setNegativeButton(
                                    "Batal",
                                    activity.getMainExecutor(),
                                    new CancelClickListener(result)
                            )
                            .build();
                    // The CancellationSignal is not kept, so the prompt cannot be cancelled from
                    // here once shown.
                    prompt.authenticate(
                            new CancellationSignal(),
                            activity.getMainExecutor(),
                            new AuthenticationCallback(result)
                    );
                } catch (Exception error) {
                    result.error(
                            "BIOMETRIC_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            result.error(
                    "BIOMETRIC_UNAVAILABLE",
                    "Tidak ada biometrik perangkat yang terdaftar.",
                    null
            );
            return;
        }
        result.notImplemented();
    }

    public static void handleUpdaterCall(
            MainActivity activity,
            MethodCall call,
            MethodChannel.Result result
    ) {
        // Answers queries about this install and about downloaded update files, and hands an APK
        // to the system installer.
        switch (call.method) {
            case "getInstalledFlavor": {
                String packageName = activity.getPackageName();
                // The flavor comes from the package name suffix, checked in order; for example a
                // package ending in ".laundry" yields "laundry", and any package matching none of
                // the six suffixes yields "universal".
                result.success(
                        packageName.endsWith(".fnb") ? "fnb"
                                : packageName.endsWith(".laundry") ? "laundry"
                                : packageName.endsWith(".ritel") ? "ritel"
                                : packageName.endsWith(".rental") ? "rental"
                                : packageName.endsWith(".bimbel") ? "bimbel"
                                : packageName.endsWith(".kost") ? "kost"
                                : "universal"
                );
                return;
            }
            case "getInstalledBuildNumber": {
                try {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                            activity.getPackageName(),
                            0
                    );
                    // getLongVersionCode exists from API 28 and includes the major part; older
                    // devices only have the int versionCode, which is widened to long so Dart
                    // always receives the same type.
                    long buildNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? packageInfo.getLongVersionCode()
                            : packageInfo.versionCode;
                    result.success(buildNumber);
                } catch (Exception error) {
                    result.error(
                            "BUILD_NUMBER_READ_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            case "getInstalledVersion": {
                try {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                            activity.getPackageName(),
                            0
                    );
                    result.success(packageInfo.versionName);
                } catch (Exception error) {
                    result.error(
                            "VERSION_READ_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            case "getApkBuildNumber": {
                // An empty or missing path is rejected before touching PackageManager.
                String filePath = call.argument("filePath");
                if (
                    filePath == null ||
                        filePath.length() == 0
                ) {
                    result.error(
                            "INVALID_PATH",
                            "APK file path is required",
                            null
                    );
                    return;
                }

                try {
                    PackageManager packageManager = activity.getPackageManager();
                    // getPackageArchiveInfo parses the file without installing it and returns null
                    // for something that is not a readable APK; that null is turned into an
                    // exception so it lands in the error branch below.
                    PackageInfo packageInfo =
                            packageManager.getPackageArchiveInfo(filePath, 0);
                    if (packageInfo == null) {
                        throw new IllegalArgumentException(
                                "Invalid APK archive"
                        );
                    }
                    // An APK for another package is refused, so only updates to this app pass;
                    // comparison is by package name only.
                    if (!Objects.equals(
                            packageInfo.packageName,
                            activity.getPackageName()
                    )) {
                        result.error(
                                "PACKAGE_MISMATCH",
                                "APK ini bukan pembaruan untuk aplikasi yang sedang terpasang",
                                null
                        );
                        return;
                    }

                    // Same version-code rule as getInstalledBuildNumber, so the two numbers can be
                    // compared directly on the Dart side.
                    long buildNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? packageInfo.getLongVersionCode()
                            : packageInfo.versionCode;
                    result.success(buildNumber);
                } catch (Exception error) {
                    result.error(
                            "APK_BUILD_NUMBER_READ_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            case "getApkVersion": {
                // Same validation and package check as getApkBuildNumber, but reports the version
                // name string.
                String filePath = call.argument("filePath");
                if (
                        filePath == null ||
                                filePath.length() == 0
                ) {
                    result.error(
                            "INVALID_PATH",
                            "APK file path is required",
                            null
                    );
                    return;
                }

                try {
                    PackageManager packageManager = activity.getPackageManager();
                    PackageInfo packageInfo =
                            packageManager.getPackageArchiveInfo(filePath, 0);
                    if (packageInfo == null) {
                        throw new IllegalArgumentException(
                                "Invalid APK archive"
                        );
                    }
                    if (!Objects.equals(
                            packageInfo.packageName,
                            activity.getPackageName()
                    )) {
                        result.error(
                                "PACKAGE_MISMATCH",
                                "APK ini bukan pembaruan untuk aplikasi yang sedang terpasang",
                                null
                        );
                        return;
                    }

                    result.success(packageInfo.versionName);
                } catch (Exception error) {
                    result.error(
                            "APK_VERSION_READ_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            case "getCacheDirectory": {
                try {
                    // getExternalCacheDir returns null when shared storage is unavailable, in
                    // which case the internal cache directory is used.
                    File cacheDirectory = activity.getExternalCacheDir();
                    if (cacheDirectory == null) {
                        cacheDirectory = activity.getCacheDir();
                    }
                    result.success(cacheDirectory.getAbsolutePath());
                } catch (Exception error) {
                    result.error(
                            "CACHE_DIR_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            case "canInstallPackages": {
                // From API 26 installing APKs needs a per-app user grant; earlier versions have no
                // such grant, so true is reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    result.success(
                            activity.getPackageManager()
                                    .canRequestPackageInstalls()
                    );
                } else {
                    result.success(true);
                }
                return;
            }
            case "openInstallPermissionSettings": {
                // Opens the unknown-sources screen for this package only; it resolves true
                // immediately without waiting for the user, and on versions below API 26 it does
                // nothing but still resolves true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent settingsIntent = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
                    );
                    settingsIntent.setData(
                            Uri.parse("package:" + activity.getPackageName())
                    );
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(settingsIntent);
                }
                result.success(true);
                return;
            }
            case "installApk": {
                String filePath = call.argument("filePath");
                if (
                    filePath == null ||
                        filePath.length() == 0
                ) {
                    result.error(
                            "INVALID_PATH",
                            "File path is required",
                            null
                    );
                    return;
                }

                try {
                    File apkFile = new File(filePath);
                    // A file under 1000 bytes is treated as an incomplete download rather than
                    // handed to the installer.
                    if (
                            !apkFile.exists() ||
                                apkFile.length() < 1000L
                    ) {
                        result.error(
                                "FILE_NOT_FOUND",
                                "APK file not found or incomplete: " + filePath,
                                null
                        );
                        return;
                    }

                    apkFile.setReadable(true, false);

                    // FileProvider turns the file into a content URI; it throws when the file lies
                    // outside the paths the provider shares, which ends in INSTALL_ERROR.
                    Uri contentUri = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".fileprovider",
                            apkFile
                    );

                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(
                            contentUri,
                            "application/vnd.android.package-archive"
                    );
                    // NEW_TASK lets the installer run in its own task; CLEAR_TOP and the
                    // not-unknown-source extra are hints passed along with the intent.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    installIntent.putExtra(
                            Intent.EXTRA_NOT_UNKNOWN_SOURCE,
                            true
                    );

                    // Every activity that can open the intent is granted read access to the URI
                    // explicitly, in addition to the flag on the intent, so whichever installer
                    // the system picks can read the file.
                    List<ResolveInfo> installerProviders = activity.getPackageManager()
                            .queryIntentActivities(
                                    installIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY
                            );
                    for (ResolveInfo installerProvider : installerProviders) {
                        activity.grantUriPermission(
                                installerProvider.activityInfo.packageName,
                                contentUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );
                    }
                    activity.startActivity(installIntent);
                    // Success means only that the installer was launched, not that the update was
                    // installed.
                    result.success(true);
                } catch (Exception error) {
                    result.error(
                            "INSTALL_ERROR",
                            error.getLocalizedMessage(),
                            null
                    );
                }
                return;
            }
            default:
                result.notImplemented();
        }
    }

    // Mixes a tone with a quadratic fade-out into buffer; a triangle-like wave when
    // triangle is set, a sine wave otherwise, optionally gliding towards endFrequency.
    public static final void addToneSamples(
            int sampleLimit,
            float[] buffer,
            double frequency,
            float start,
            float duration,
            float gain,
            boolean triangle,
            Double endFrequency
    ) {
        // Fixed at 44100 Hz to match the sample rate playSound builds its track with; changing one
        // without the other shifts pitch and timing.
        float rate = 44100;
        // Start and length are converted from seconds to samples and truncated; for example start
        // 0.0 and duration 0.5 cover samples 0 to 22049.
        int startSample = (int) (start * rate);
        int sampleCount = (int) (rate * duration);
        // Tones reaching past the buffer are clipped at sampleLimit instead of writing out of
        // bounds.
        int endSample = Math.min(sampleLimit, startSample + sampleCount);
        for (int index = startSample; index < endSample; index++) {
            int offset = index - startSample;
            double time = (double) offset / rate;
            // progress runs from 0 at the tone's start towards 1 at its end, and the squared
            // remainder gives a fade that is fast at first: at the midpoint the envelope is 0.25.
            float progress = (float) offset / sampleCount;
            float remaining = 1.0f - progress;
            float envelope = remaining * remaining;
            // With an end frequency the pitch glides exponentially: frequency times (end/start) to
            // the power progress; for 1174.66 Hz gliding to 880 Hz the midpoint is about 1016.7
            // Hz.
            double currentFrequency = endFrequency != null
                    ? Math.pow(
                            endFrequency / frequency,
                            progress
                    ) * frequency
                    : frequency;
            double rawSample;
            if (triangle) {
                // phase minus its nearest integer lies in -0.5 to 0.5; doubling, taking the
                // absolute value and mapping to -1..1 gives -1 at whole phases and +1 at half
                // phases.
                double phase = time * currentFrequency;
                rawSample = Math.abs(
                        (phase - Math.floor(0.5 + phase)) * 2.0
                ) * 2.0 - 1.0;
            } else {
                rawSample = Math.sin(2 * Math.PI * currentFrequency * time);
            }
            // Samples are added, not assigned, so overlapping tones mix; sums above 1 are clamped
            // later when converting to 16-bit.
            buffer[index] +=
                    (float) rawSample *
                            gain *
                            envelope;
        }
    }

    // Bit 0x80 of defaultsMask selects the sine wave; without it a triangle-like wave is used.
    public static void addToneWaveform(
            int sampleLimit,
            float[] buffer,
            double frequency,
            float start,
            float duration,
            float gain,
            int defaultsMask
    ) {
        // The presets pass 384 or 256: 384 has bit 128 set and gives a sine, 256 lacks it and
        // gives the triangle-like wave; no glide is used here.
        addToneSamples(
                sampleLimit,
                buffer,
                frequency,
                start,
                duration,
                gain,
                (defaultsMask & 128) == 0,
                null
        );
    }

    @Override
    public final void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        // Handles three request codes in turn: audio pick, image pick, then speech; any other code
        // falls through to the speech check and returns there.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == notificationSoundRequestCode) {
            // The pending result is taken and cleared before any work, so a failure below never
            // leaves the picker marked busy.
            MethodChannel.Result result = pendingSoundResult;
            pendingSoundResult = null;
            if (result == null) return;
            Uri uri = data != null ? data.getData() : null;
            // A cancelled picker or missing URI answers null rather than an error, letting Dart
            // treat it as no choice.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                result.success(null);
                return;
            }

            String displayName = "notifikasi";
            File destination = null;
            try {
                // The display name is read from the content provider because the URI itself
                // carries no reliable file name; the literal default is kept when the provider
                // gives none.
                try (Cursor cursor = getContentResolver().query(
                        uri,
                        null,
                        null,
                        null,
                        null
                )) {
                    if (cursor != null) {
                        int nameIndex =
                                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (cursor.moveToFirst() && nameIndex >= 0) {
                            String name = cursor.getString(nameIndex);
                            if (name != null) {
                                displayName = name;
                            }
                        }
                    }
                }

                // The extension is the text after the last dot, lower-cased; for example
                // "Alert.MP3" gives "mp3", while a name without a dot gives "" and is refused.
                String extension = "";
                int separator = displayName.lastIndexOf('.');
                if (separator != -1) {
                    extension = displayName.substring(separator + 1);
                }
                extension = extension.toLowerCase(Locale.ROOT);
                if (!java.util.Arrays.asList("mp3", "wav", "ogg").contains(extension)) {
                    result.error(
                            "UNSUPPORTED_AUDIO",
                            "Pilih file audio MP3, WAV, atau OGG.",
                            null
                    );
                    return;
                }

                File directory = new File(
                        getFilesDir(),
                        "notification_sounds"
                );
                // mkdirs can fail without throwing, so its return value is checked and turned into
                // an exception.
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IllegalStateException(
                            "Folder suara notifikasi tidak dapat dibuat."
                    );
                }
                // A millisecond timestamp in the name keeps each picked sound as a separate file
                // inside app storage, so later playback does not depend on the original URI still
                // being readable.
                destination = new File(
                        directory,
                        "sound_" + System.currentTimeMillis() + "." + extension
                );

                try (
                        java.io.InputStream input =
                                getContentResolver().openInputStream(uri);
                        java.io.FileOutputStream output =
                                new java.io.FileOutputStream(destination)
                ) {
                    if (input == null) {
                        throw new IllegalStateException(
                                "File audio tidak dapat dibuka."
                        );
                    }
                    byte[] buffer = new byte[8192];
                    long total = 0L;
                    int count;
                    // The running total caps the copy at 10 MB, which is 10485760 bytes; exceeding
                    // it throws, and the catch below removes the partial file.
                    while ((count = input.read(buffer)) >= 0) {
                        total += count;
                        if (total > 10L * 1024L * 1024L) {
                            throw new IllegalArgumentException(
                                    "Ukuran audio maksimal 10 MB."
                            );
                        }
                        output.write(buffer, 0, count);
                    }
                }
                // The map gives Dart both the stored path to play later and the original name to
                // show.
                Map<String, String> picked = new LinkedHashMap<>();
                picked.put("path", destination.getAbsolutePath());
                picked.put("name", displayName);
                result.success(picked);
            } catch (Exception error) {
                // Streams are closed by try-with-resources before this catch runs, so the partial
                // file is deleted after it is no longer open.
                if (destination != null) {
                    destination.delete();
                }
                result.error(
                        "AUDIO_READ_ERROR",
                        error.getLocalizedMessage(),
                        null
                );
            }
            return;
        }
        if (requestCode == paymentQrRequestCode) {
            MethodChannel.Result result = pendingQrResult;
            pendingQrResult = null;
            if (result == null) return;
            Uri selectedImage = data != null ? data.getData() : null;
            if (resultCode != Activity.RESULT_OK || selectedImage == null) {
                result.success(null);
                return;
            }
            // The copy goes to the cache directory with a timestamped name and no extension; Dart
            // receives only its absolute path.
            File destination = new File(
                    getCacheDir(),
                    "payment_qr_" + System.currentTimeMillis()
            );
            try (
                    java.io.InputStream input =
                            getContentResolver().openInputStream(selectedImage);
                    java.io.FileOutputStream output =
                            new java.io.FileOutputStream(destination)
            ) {
                if (input == null) {
                    throw new IllegalStateException("Gambar tidak dapat dibuka.");
                }
                byte[] buffer = new byte[8192];
                int read;
                long copied = 0L;
                boolean tooLarge = false;
                while ((read = input.read(buffer)) >= 0) {
                    copied += read;
                    // The image limit is 6 MB, 6291456 bytes; unlike the audio copy, exceeding it
                    // breaks out and reports IMAGE_TOO_LARGE instead of a generic read error.
                    if (copied > 6L * 1024L * 1024L) {
                        tooLarge = true;
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                if (tooLarge) {
                    destination.delete();
                    result.error(
                            "IMAGE_TOO_LARGE",
                            "Ukuran gambar maksimal 6 MB.",
                            null
                    );
                    return;
                }
                result.success(destination.getAbsolutePath());
            } catch (Exception error) {
                destination.delete();
                result.error(
                        "IMAGE_READ_ERROR",
                        error.getLocalizedMessage(),
                        null
                );
            }
            return;
        }

        // Speech is handled last and still clears its pending result, even when no Dart call is
        // waiting.
        if (requestCode != speechRequestCode) return;
        MethodChannel.Result result = pendingSpeechResult;
        pendingSpeechResult = null;
        // Cancellation or missing data answers an empty string, the same value as an empty
        // recognition, so Dart does not need an error path here.
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (result != null) result.success("");
            return;
        }
        java.util.ArrayList<String> matches =
                data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS
                );
        String transcript = null;
        if (matches != null && !matches.isEmpty()) {
            // Recognizer results are ordered by confidence, so only the first match is returned.
            transcript = matches.get(0);
        }
        if (transcript == null) transcript = "";
        if (result != null) {
            result.success(transcript);
        }
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Each channel forwards to its static handler with this activity, so handlers can reach
        // the pending fields and system services.
        new MethodChannel(flutterEngine.getDartExecutor(), updaterChannel)
                .setMethodCallHandler((call, result) -> handleUpdaterCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor(), deviceChannel)
                .setMethodCallHandler((call, result) -> handleDeviceCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor(), biometricsChannel)
                .setMethodCallHandler((call, result) -> handleBiometricsCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor(), permissionsChannel)
                .setMethodCallHandler((call, result) -> handlePermissionsCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor(), speechChannel)
                .setMethodCallHandler((call, result) -> handleSpeechCall(this, call, result));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE keeps the window out of screenshots, screen recording and non-secure
        // displays; it is set before the window content is created.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE
        );
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        // Releases any sound still playing so native audio resources do not outlive the activity.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        toneGenerator = null;
        // stop throws IllegalStateException on a track that never initialised; swallowing it lets
        // release and super.onDestroy still run.
        try {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
        } catch (Exception ignored) {
        }
        audioTrack = null;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );
        // Permission results from other request codes are ignored here.
        if (requestCode != permissionRequestCode) return;
        // granted is true only when the array is non-empty and every entry is PERMISSION_GRANTED;
        // for example [GRANTED, DENIED] gives false, and an empty array from an interrupted
        // request also gives false.
        boolean granted = false;
        int length = grantResults.length;
        int i = 0;
        if (length != 0) {
            granted = true;
            while (true) {
                if (i >= length) {
                    granted = true;
                    break;
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
                i++;
            }
        }

        // The pending result is answered once and cleared, so a repeated callback cannot answer
        // the same Dart call twice.
        if (pendingPermissionResult != null) {
            pendingPermissionResult.success(granted);
        }
        pendingPermissionResult = null;
    }

    /**
     * Availability means usable right now: hardware present and at least one biometric enrolled.
     */
    public final boolean isBiometricAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        try {
            // API 29 added BiometricManager, whose canAuthenticate covers every biometric type;
            // API 28 falls back to FingerprintManager and checks fingerprints only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Object value = getSystemService(Context.BIOMETRIC_SERVICE);
                BiometricManager manager = value instanceof BiometricManager
                        ? (BiometricManager) value
                        : null;
                return manager != null &&
                        manager.canAuthenticate() ==
                                BiometricManager.BIOMETRIC_SUCCESS;
            }
            Object value = getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintManager manager = value instanceof FingerprintManager
                    ? (FingerprintManager) value
                    : null;
            return manager != null &&
                    manager.isHardwareDetected() &&
                    manager.hasEnrolledFingerprints();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Plays either a custom file previously copied by the audio picker or a synthesised preset;
     * exceptions propagate to the playNotificationSound handler.
     */
    public final void playSound(
            String type,
            String preset,
            String path
    ) throws java.io.IOException {
        // Stopping the previous sound first means quick repeated calls replace each other instead
        // of overlapping.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        toneGenerator = null;
        try {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
        } catch (Exception ignored) {
        }
        audioTrack = null;

        // Only the type "custom" uses the path; any other type, including a missing one, is
        // treated as a preset.
        if ("custom".equals(type)) {
            File file = path != null ? new File(path) : null;
            // The file must exist, be a regular file and be readable, otherwise the call fails
            // before a MediaPlayer is created.
            if (file == null || !file.isFile() || !file.canRead()) {
                throw new IllegalStateException(
                        "File suara kustom tidak ditemukan."
                );
            }
            MediaPlayer player = new MediaPlayer();
            try {
                player.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(
                                        AudioAttributes.CONTENT_TYPE_SONIFICATION
                                )
                                .build()
                );
                player.setDataSource(file.getAbsolutePath());
                // When playback ends the player releases itself and clears the field, so the next
                // playSound has nothing left to release.
                player.setOnCompletionListener(mp -> {
                    mp.release();
                    mediaPlayer = null;
                });
                // prepare runs synchronously; the field is assigned only after it succeeds, so a
                // failed player is released here and never stored.
                player.prepare();
                mediaPlayer = player;
                player.start();
            } catch (Exception error) {
                player.release();
                throw error;
            }
            return;
        }

        int sampleRate = 44100;
        // Shared glide target for formal_bell and the fallback preset: both fall from 880 Hz to
        // 440 Hz, one octave, passing about 622 Hz halfway.
        Double endFrequency = 440.0;
        float duration;

        // The first switch fixes only the buffer length; ids not listed, such as "clear" or
        // "bell", get 0.8 s.
        switch (preset) {
            case "happy_bell":
                duration = 1.1f;
                break;
            case "broadcast_horn":
            case "chime_gentle":
            case "kitchen_bell":
            case "order_chime":
                duration = 1.0f;
                break;
            case "crystal_tone":
                duration = 1.3f;
                break;
            case "formal_bell":
                duration = 0.9f;
                break;
            default:
                duration = 0.8f;
                break;
        }

        // For example 0.8 s gives 35280 samples; every tone below is clipped to this length by
        // addToneSamples.
        int sampleCount = (int) (sampleRate * duration);
        float[] waveform = new float[sampleCount];
        // Each case mixes one or more tones into the same buffer; start offsets stagger notes so
        // they overlap into a chord or arpeggio.
        switch (preset) {
            case "double_beep":
                addToneWaveform(sampleCount, waveform, 800.0, 0.0f, 0.12f, 0.45f, 384);
                addToneWaveform(sampleCount, waveform, 1000.0, 0.14f, 0.15f, 0.45f, 384);
                break;
            case "alert_urgent":
                addToneWaveform(sampleCount, waveform, 880.0, 0.0f, 0.15f, 0.5f, 384);
                addToneWaveform(sampleCount, waveform, 1760.0, 0.18f, 0.35f, 0.55f, 384);
                break;
            case "happy_bell":
                addToneWaveform(sampleCount, waveform, 523.25, 0.0f, 0.45f, 0.4f, 384);
                addToneWaveform(sampleCount, waveform, 659.25, 0.1f, 0.45f, 0.4f, 384);
                addToneWaveform(sampleCount, waveform, 783.99, 0.2f, 0.5f, 0.4f, 384);
                addToneWaveform(sampleCount, waveform, 1046.5, 0.3f, 0.6f, 0.45f, 384);
                break;
            case "bell":
                addToneWaveform(sampleCount, waveform, 880.0, 0.0f, 0.6f, 0.5f, 384);
                break;
            case "broadcast_horn":
                addToneWaveform(sampleCount, waveform, 440.0, 0.0f, 0.5f, 0.45f, 256);
                addToneWaveform(sampleCount, waveform, 554.37, 0.12f, 0.5f, 0.45f, 256);
                addToneWaveform(sampleCount, waveform, 659.25, 0.24f, 0.6f, 0.45f, 256);
                break;
            case "chef_ding":
                addToneWaveform(sampleCount, waveform, 1200.0, 0.0f, 0.5f, 0.5f, 384);
                addToneWaveform(sampleCount, waveform, 1500.0, 0.12f, 0.6f, 0.5f, 384);
                break;
            case "chime_gentle":
                addToneWaveform(sampleCount, waveform, 523.25, 0.0f, 0.6f, 0.45f, 384);
                addToneWaveform(sampleCount, waveform, 659.25, 0.15f, 0.7f, 0.45f, 384);
                break;
            case "cash_register":
                addToneWaveform(sampleCount, waveform, 987.77, 0.0f, 0.45f, 0.5f, 256);
                addToneWaveform(sampleCount, waveform, 1318.51, 0.08f, 0.5f, 0.5f, 256);
                break;
            case "kitchen_bell":
                // kitchen_bell glides down from 1174.66 Hz to 880 Hz with a sine wave, which
                // addToneWaveform cannot do because it always passes no end frequency.
                addToneSamples(sampleCount, waveform, 1174.66, 0.0f, 0.7f, 0.6f, false, 880.0);
                break;
            case "classic":
                addToneWaveform(sampleCount, waveform, 659.25, 0.0f, 0.5f, 0.5f, 384);
                break;
            case "crystal_tone":
                addToneWaveform(sampleCount, waveform, 1046.5, 0.0f, 1.2f, 0.55f, 384);
                break;
            case "synth_pulse":
                addToneWaveform(sampleCount, waveform, 440.0, 0.0f, 0.6f, 0.5f, 256);
                break;
            case "formal_bell":
                addToneSamples(sampleCount, waveform, 880.0, 0.0f, 0.8f, 0.6f, false, endFrequency);
                break;
            case "order_chime":
                addToneWaveform(sampleCount, waveform, 659.25, 0.0f, 0.6f, 0.55f, 384);
                addToneWaveform(sampleCount, waveform, 523.25, 0.2f, 0.7f, 0.55f, 384);
                break;
            default:
                addToneSamples(sampleCount, waveform, 880.0, 0.0f, 0.7f, 0.5f, false, endFrequency);
                break;
        }

        short[] samples = new short[sampleCount];
        // Values are clamped to -1..1 before scaling so mixed tones cannot wrap around in the
        // short cast; for example 0.5 becomes 16383 after truncation.
        for (int index = 0; index < sampleCount; index++) {
            float sample = waveform[index];
            if (sample < -1.0f) {
                sample = -1.0f;
            } else if (sample > 1.0f) {
                sample = 1.0f;
            }
            samples[index] = (short) (sample * Short.MAX_VALUE);
        }

        if (sampleCount == 0) return;
        try {
            // Static mode needs the whole clip in the track's buffer: two bytes per 16-bit mono
            // sample, so 35280 samples need 70560 bytes, or the platform minimum if that is
            // larger.
            int bufferSize = Math.max(
                    AudioTrack.getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    ),
                    samples.length * 2
            );
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(
                                            AudioAttributes.CONTENT_TYPE_SONIFICATION
                                    )
                                    .build()
                    )
                    .setAudioFormat(
                            new AudioFormat.Builder()
                                    .setEncoding(
                                            AudioFormat.ENCODING_PCM_16BIT
                                    )
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(
                                            AudioFormat.CHANNEL_OUT_MONO
                                    )
                                    .build()
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            // In static mode the data must be written before play is called.
            track.write(samples, 0, samples.length);
            track.play();
            audioTrack = track;
            Handler handler = new Handler(Looper.getMainLooper());
            // Clip length in milliseconds; for 35280 samples that is 800 ms, and the extra 300 ms
            // lets playback finish before release, here at 1100 ms.
            long lengthMillis =
                    (long) (samples.length / (float) sampleRate * 1000);
            Runnable release = () -> {
                track.release();
                // The identity check keeps a newer sound's track from being cleared when this
                // older release runs late.
                if (audioTrack == track) {
                    audioTrack = null;
                }
            };
            handler.postDelayed(
                    release,
                    lengthMillis + 300
            );
        } catch (Exception ignored) {
            // If the track cannot be built or played, a 300 ms system beep is played instead and
            // released after 500 ms, again clearing the field only if it still holds this
            // generator.
            ToneGenerator generator = new ToneGenerator(
                    AudioManager.STREAM_NOTIFICATION,
                    ToneGenerator.MAX_VOLUME
            );
            toneGenerator = generator;
            generator.startTone(ToneGenerator.TONE_PROP_BEEP2, 300);
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable release = () -> {
                generator.release();
                if (toneGenerator == generator) {
                    toneGenerator = null;
                }
            };
            handler.postDelayed(release, 500L);
        }
    }
}
