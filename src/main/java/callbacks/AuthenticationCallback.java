/*
 * Reports how a biometric prompt ended through a method channel result: success answers true, and
 * an error answers the code BIOMETRIC_ERROR with the prompt's message.
 */
package callbacks;

import android.hardware.biometrics.BiometricPrompt;

import io.flutter.plugin.common.MethodChannel;

public final class AuthenticationCallback extends BiometricPrompt.AuthenticationCallback {
    public final MethodChannel.Result result;

    public AuthenticationCallback(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        result.success(true);
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        // A null errString gives a null message; no error details are ever sent.
        result.error(
                "BIOMETRIC_ERROR",
                errString != null ? errString.toString() : null,
                null
        );
    }
}
