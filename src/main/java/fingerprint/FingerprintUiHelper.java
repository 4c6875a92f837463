/*
 * Receives fingerprint authentication callbacks and turns them into icon and status-text updates,
 * then tells a Callback about success or failure after a short delay. startListening begins
 * authentication with a fresh cancellation signal. stopListening cancels it and sets
 * selfCancelled, so an error callback that arrives after that cancel shows nothing. Errors, help
 * hints and failed matches all go through showError, which posts retryRunnable to restore the hint
 * after 1.6 seconds, and a success removes any pending restore. Instances come from Factory, which
 * holds the FingerprintManager and supplies it to each helper.
 */
package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import app.config2.LocalizationUtils;

import com.cynovia.sitibv.retailsitemanager.R;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {
    private Context context;
    private String language;

    /**
     * Cleared by each startListening and set by stopListening, so it tells onAuthenticationError
     * whether the current session was ended on purpose.
     */
    boolean selfCancelled;

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView statusText;
    private final Callback callback;
    /**
     * Null whenever no authentication is running, which lets stopListening tell whether there is
     * anything to cancel.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Both conditions are required: hardware without enrolled fingerprints counts as unavailable.
     */
    public boolean isAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // When fingerprints are unavailable, nothing happens: the icon stays as it is and no
        // callback is ever fired.
        if (!isAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        // Flags are 0. A null handler makes the framework deliver the callbacks on the main
        // looper, which is why they can touch the views directly.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        icon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        // The null check makes repeated calls harmless; after the first cancel the signal is
        // dropped, so later calls do nothing.
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // Only unexpected errors are shown. The delayed onFailure matches showError's 1600 ms, so
        // the message stays visible until the failure is reported.
        if (!selfCancelled) {
            showError(errString);
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure();
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        String msg = helpString.toString();
        // Only these two help codes get localized replacement text; every other code shows the
        // framework's own help string.
        if (helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST) {
            msg = LocalizationUtils.getFingerprintString(context, language, "finger_help_string_too_fast");
        } else if (helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_IMAGER_DIRTY) {
            msg = LocalizationUtils.getFingerprintString(context, language, "finger_help_string_sensor_dirty");
        }
        showError(msg);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(LocalizationUtils.getFingerprintString(context, language, "fingerprint_not_recognized"));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The pending hint restore is removed so it cannot overwrite the success text during the
        // 1300 ms before onSuccess runs.
        statusText.removeCallbacks(retryRunnable);
        icon.setImageResource(R.drawable.ic_fingerprint_success);
        statusText.setTextColor(statusText.getResources().getColor(R.color.success_color, null));
        statusText.setText(LocalizationUtils.getFingerprintString(context, language, "fingerprint_success"));
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        }, 1300);
    }

    private void showError(CharSequence error) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setText(error.toString());
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.warning_color, null));
        // Removing the runnable before posting it again restarts the timer. For example, with
        // errors at 0 s and 1 s, the hint comes back at 2.6 s rather than at 1.6 s.
        statusText.removeCallbacks(retryRunnable);
        statusText.postDelayed(retryRunnable, 1600);
    }

    /**
     * Puts back the hint colour, the localized hint text and the idle icon, which is the same icon
     * startListening sets.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(R.color.hint_color, null));
            String initialText = LocalizationUtils.getFingerprintString(context, language, "fingerprint_hint");
            statusText.setText(initialText);
            icon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    /**
     * Receives the outcome after the delay used for each case: 1300 ms for success and 1600 ms for
     * a non-cancelled error.
     */
    public interface Callback {

        void onSuccess();

        void onFailure();
    }

    private FingerprintUiHelper(FingerprintManager fingerprintManager,
                                ImageView icon, TextView errorTextView, Callback callback, Context context, String language) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = errorTextView;
        this.callback = callback;
        this.context = context;
        this.language = language;
    }

    /**
     * Factory for {@link FingerprintUiHelper} that holds the {@link FingerprintManager}
     * and takes the other arguments in the {@link #create} method.
     */
    public static class Factory {

        private final FingerprintManager fingerprintManager;

        public Factory(FingerprintManager fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        /**
         * Creates a {@link FingerprintUiHelper} instance.
         */
        public FingerprintUiHelper create(ImageView icon, TextView errorTextView, Callback callback, Context context, String language) {
            return new FingerprintUiHelper(fingerprintManager, icon, errorTextView, callback, context, language);
        }
    }
}
