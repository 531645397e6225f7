/*
 * Robolectric tests that act as the Dart side of MainActivity's platform channels and check each
 * answer's text, error code or value against what Android recorded, such as started intents,
 * vibration patterns, tones and media player state. A fresh activity is built and resumed before
 * each test. Calls that open a picker, a biometric prompt or a permission request come back
 * pending; the test inspects the request and then completes it with DartSide.respond, which fills
 * in the same answer object.
 */
package com.obrano.obrano_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.VibratorManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String UPDATER = "com.obrano.app/updater";
    private static final String DEVICE = "com.obrano.app/device";
    private static final String BIOMETRICS = "com.obrano.app/biometrics";
    private static final String PERMISSIONS = "com.obrano.app/permissions";
    private static final String SPEECH = "com.obrano.app/speech";
    /**
     * Both paths resolve against the working directory, so the tests expect to run where target/
     * holds the packaged app resources and a second APK. OWN_APK is expected to carry this app's
     * package, build number 1 and version 1.0.0. OTHER_APK is expected to give PACKAGE_MISMATCH in
     * the version checks, yet installApk accepts it.
     */
    private static final String OWN_APK = new File("target/resources.ap_").getAbsolutePath();
    private static final String OTHER_APK = new File("target/other.apk").getAbsolutePath();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start, postCreate, resume and visible in order, so whatever
        // MainActivity registers while being created is in place before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Pairs the varargs into the argument map: call(UPDATER, "getApkVersion", "filePath", p) sends
     * {filePath=p}. An odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException. No pairs send an empty map rather than null, so a missing argument is an
     * absent key.
     */
    private DartSide call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return DartSide.call(activity, channel, method, arguments);
    }

    /**
     * Each file gets its own temporary directory, so equal names never clash. The bytes are all 7,
     * so the file is no valid APK, audio or image; only its name and size matter.
     */
    private File file(String name, int size) throws Exception {
        File file = new File(Files.createTempDirectory("dart").toFile(), name);
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) 7);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void assertAnswer(String expected, DartSide answer) {
        assertEquals(expected, answer.toString());
    }

    @Test
    public void startSecuresTheWindowAndLeavesThePrinterUnregistered() {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertAnswer("notImplemented", call("com.obrano.app/printer", "print"));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Each listed channel has a handler, yet an unknown method on it is expected to answer
        // notImplemented rather than an error.
        for (String channel : new String[] {UPDATER, DEVICE, BIOMETRICS, PERMISSIONS, SPEECH}) {
            assertAnswer("notImplemented", call(channel, "unknown"));
        }
    }

    @Test
    public void installedFlavorBuildNumberAndVersion() {
        assertAnswer("success: universal", call(UPDATER, "getInstalledFlavor"));
        assertAnswer("success: 1", call(UPDATER, "getInstalledBuildNumber"));
        assertAnswer("success: 1.0.0", call(UPDATER, "getInstalledVersion"));
    }

    @Test
    public void apkBuildNumberAndVersion() {
        assertAnswer("success: 1", call(UPDATER, "getApkBuildNumber", "filePath", OWN_APK));
        assertAnswer("success: 1.0.0", call(UPDATER, "getApkVersion", "filePath", OWN_APK));
    }

    @Test
    public void apkChecksRefuseMissingPathsOtherPackagesAndNonApks() throws Exception {
        // This 2000-byte file gets past the path check, as the read-error codes below show, but it
        // is no archive. Each method then reports its own code with the message Invalid APK
        // archive.
        String notApk = file("notes.apk", 2000).getAbsolutePath();
        for (String method : new String[] {"getApkBuildNumber", "getApkVersion"}) {
            assertEquals("INVALID_PATH", call(UPDATER, method, "filePath", "").code);
            assertEquals("PACKAGE_MISMATCH", call(UPDATER, method, "filePath", OTHER_APK).code);
        }
        assertAnswer("error: APK_BUILD_NUMBER_READ_ERROR: Invalid APK archive", call(UPDATER, "getApkBuildNumber", "filePath", notApk));
        assertAnswer("error: APK_VERSION_READ_ERROR: Invalid APK archive", call(UPDATER, "getApkVersion", "filePath", notApk));
    }

    @Test
    public void cacheDirectoryAndInstallPermission() {
        assertAnswer("success: " + activity.getExternalCacheDir().getAbsolutePath(), call(UPDATER, "getCacheDirectory"));
        // Robolectric's package manager starts with installs not allowed, and the answer is
        // expected to follow the shadow's setting.
        assertAnswer("success: false", call(UPDATER, "canInstallPackages"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertAnswer("success: true", call(UPDATER, "canInstallPackages"));
    }

    @Test
    public void openInstallPermissionSettingsStartsTheUnknownSourcesScreen() {
        assertAnswer("success: true", call(UPDATER, "openInstallPermissionSettings"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals(Uri.parse("package:com.obrano.obrano_app"), started.getData());
    }

    @Test
    public void installApkHandsTheInstallerAReadableContentUri() throws Exception {
        File apk = new File(activity.getExternalCacheDir(), "update.apk");
        Files.copy(new File(OTHER_APK).toPath(), apk.toPath());
        assertAnswer("success: true", call(UPDATER, "installApk", "filePath", apk.getAbsolutePath()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The authority is the package id plus .fileprovider. The rest of the path is
        // external_cache followed by the file's path relative to that folder.
        assertEquals("content://com.obrano.obrano_app.fileprovider/external_cache/update.apk", started.getData().toString());
        // Reading through the content resolver checks that the provider is registered and that the
        // Uri maps back to the same bytes.
        try (InputStream input = activity.getContentResolver().openInputStream(started.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), input.readAllBytes());
        }
    }

    @Test
    public void installApkRefusesMissingPathsAndIncompleteFiles() throws Exception {
        // With no filePath key the call answers INVALID_PATH. An existing 999-byte file is
        // expected to answer FILE_NOT_FOUND, the same code as no file at all.
        assertEquals("INVALID_PATH", call(UPDATER, "installApk").code);
        assertEquals("FILE_NOT_FOUND", call(UPDATER, "installApk", "filePath", file("part.apk", 999).getAbsolutePath()).code);
    }

    @Test
    public void vibrateRunsThePattern() {
        assertAnswer("success: true", call(DEVICE, "vibrate"));
        // The pattern is in milliseconds: start at once, vibrate 300, pause 150, vibrate 400.
        long[] pattern = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator()).getPattern();
        assertArrayEquals(new long[] {0L, 300L, 150L, 400L}, pattern);
    }

    @Test
    public void playNotificationAlertBeeps() {
        assertAnswer("success: true", call(DEVICE, "playNotificationAlert"));
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void pickNotificationSoundCopiesThePickedAudio() throws Exception {
        File picked = file("ding.mp3", 3000);
        // The picker is still open, so the answer is pending here.
        DartSide answer = call(DEVICE, "pickNotificationSound");
        assertEquals("audio/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        assertEquals("PICKER_BUSY", call(DEVICE, "pickNotificationSound").code);
        // Completing the pick fills the first answer with a map holding the picked name and the
        // path of a copy under the app's files/notification_sounds folder.
        DartSide.respond(activity, picked.getAbsolutePath());
        Map<?, ?> sound = (Map<?, ?>) answer.value;
        assertEquals("ding.mp3", sound.get("name"));
        File copy = new File((String) sound.get("path"));
        assertEquals(new File(activity.getFilesDir(), "notification_sounds"), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void pickNotificationSoundRefusesOtherFilesAndAnswersNullOnCancel() throws Exception {
        DartSide answer = call(DEVICE, "pickNotificationSound");
        // A picked .txt file is refused with UNSUPPORTED_AUDIO. The next pick is then accepted
        // rather than refused with PICKER_BUSY, so a refused pick frees the picker.
        DartSide.respond(activity, file("notes.txt", 10).getAbsolutePath());
        assertEquals("UNSUPPORTED_AUDIO", answer.code);
        answer = call(DEVICE, "pickNotificationSound");
        DartSide.respond(activity, null);
        assertAnswer("success: null", answer);
    }

    @Test
    public void playNotificationSoundFallsBackToABeepWhereTheTrackCannotPlay() {
        // The preset is expected to sound as the BEEP2 tone on the tone generator, which the
        // activity keeps in a field this package can read.
        assertAnswer("success: true", call(DEVICE, "playNotificationSound", "type", "preset", "preset", "double_beep"));
        assertNotNull(activity.toneGenerator);
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void toneWaveformIsASineWithBit0x80AndATriangleWithout() {
        // 11025 Hz at 44100 samples a second: a quarter period a sample
        float[] sine = new float[4];
        float[] triangle = new float[4];
        // 384 is 0x180 and has bit 0x80 set, while 256 is 0x100 and has not; per the test name,
        // that bit picks a sine over a triangle. Four samples at a quarter period each make one
        // whole period, with amplitude 0.5.
        MainActivity.addToneWaveform(4, sine, 11025.0, 0.0f, 1.0f, 0.5f, 384);
        MainActivity.addToneWaveform(4, triangle, 11025.0, 0.0f, 1.0f, 0.5f, 256);
        // At sample 1 the sine is at a quarter period, where sin is 1. It is therefore expected to
        // be 0.5 times (1 - 1/44100) squared, about 0.99995, which gives about 0.49998.
        float fade = (1.0f - 1.0f / 44100) * (1.0f - 1.0f / 44100);
        assertEquals(0.5f * fade, sine[1], 1e-4f);
        // The triangle starts at -0.5 at phase 0 and climbs to 0 at a quarter period, where a sine
        // would be at its peak instead.
        assertEquals(0.0f, triangle[1], 1e-4f);
        assertEquals(-0.5f, triangle[0], 1e-4f);
    }

    @Test
    public void playNotificationSoundPlaysACustomFileAndDestroyReleasesIt() throws Exception {
        File sound = file("ding.mp3", 100);
        // Registers this path as a 1000 ms track with no preparation delay, so the shadow player
        // can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertAnswer("success: true", call(DEVICE, "playNotificationSound", "type", "custom", "path", sound.getAbsolutePath()));
        ShadowMediaPlayer player = shadowOf(activity.mediaPlayer);
        assertTrue(player.isReallyPlaying());
        // Destroying the activity is expected to release the player, leaving the kept shadow in
        // END, and to clear the activity's field.
        controller.pause().stop().destroy();
        assertNull(activity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void playNotificationSoundFailsForAMissingCustomFile() {
        assertEquals("SOUND_PLAY_ERROR", call(DEVICE, "playNotificationSound", "type", "custom", "path", "/no/such.mp3").code);
    }

    @Test
    public void pickPaymentQrImageCopiesTheImageIntoTheCache() throws Exception {
        File picked = file("qr.png", 5000);
        DartSide answer = call(DEVICE, "pickPaymentQrImage");
        assertEquals("PICKER_BUSY", call(DEVICE, "pickPaymentQrImage").code);
        DartSide.respond(activity, picked.getAbsolutePath());
        // The answer's value is a plain path to a copy placed directly in the internal cache
        // folder, not the external one.
        File copy = new File((String) answer.value);
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void pickPaymentQrImageRefusesLargeImagesAndAnswersNullOnCancel() throws Exception {
        DartSide answer = call(DEVICE, "pickPaymentQrImage");
        // 6 * 1024 * 1024 + 1 is 6291457 bytes, one byte over 6 MiB. It is expected to give
        // IMAGE_TOO_LARGE, while the 5000-byte image above passes.
        DartSide.respond(activity, file("big.png", 6 * 1024 * 1024 + 1).getAbsolutePath());
        assertEquals("IMAGE_TOO_LARGE", answer.code);
        answer = call(DEVICE, "pickPaymentQrImage");
        DartSide.respond(activity, null);
        assertAnswer("success: null", answer);
    }

    @Test
    public void authenticateAnswersThePrompt() throws Exception {
        assertAnswer("success: true", call(BIOMETRICS, "isAvailable"));
        DartSide answer = call(BIOMETRICS, "authenticate", "reason", "Buka laci kas");
        // A failed attempt leaves the prompt open, so the answer must still be pending, with kind
        // null.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertNull(answer.kind);
        DartSide.respond(activity, "success");
        assertAnswer("success: true", answer);
        answer = call(BIOMETRICS, "authenticate");
        // A null completion answers false rather than an error. Any other text becomes
        // BIOMETRIC_ERROR with that text as its message.
        DartSide.respond(activity, null);
        assertAnswer("success: false", answer);
        answer = call(BIOMETRICS, "authenticate");
        DartSide.respond(activity, "Sidik jari tidak dikenali");
        assertAnswer("error: BIOMETRIC_ERROR: Sidik jari tidak dikenali", answer);
    }

    @Test
    public void biometricsUnavailableWithoutEnrolment() {
        ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // With authentication refused by the manager, authenticate fails at once with
        // BIOMETRIC_UNAVAILABLE instead of leaving a pending answer.
        manager.setCanAuthenticate(false);
        assertAnswer("success: false", call(BIOMETRICS, "isAvailable"));
        assertEquals("BIOMETRIC_UNAVAILABLE", call(BIOMETRICS, "authenticate").code);
    }

    @Test
    public void requestPermissionsAnswersWhetherAllAreGranted() throws Exception {
        List<String> names = Arrays.asList("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        DartSide answer = call(PERMISSIONS, "requestPermissions", "permissions", names);
        DartSide.respond(activity, "granted");
        assertAnswer("success: true", answer);
        answer = call(PERMISSIONS, "requestPermissions", "permissions", names);
        DartSide.respond(activity, "denied");
        assertAnswer("success: false", answer);
    }

    @Test
    public void startListeningAnswersTheWordsHeard() throws Exception {
        DartSide answer = call(SPEECH, "startListening", "locale", "id-ID");
        assertEquals("id-ID", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        DartSide.respond(activity, "dua kopi susu");
        assertAnswer("success: dua kopi susu", answer);
        answer = call(SPEECH, "startListening");
        // Without a locale, a null result answers an empty string, not null.
        DartSide.respond(activity, null);
        assertAnswer("success: ", answer);
    }
}
