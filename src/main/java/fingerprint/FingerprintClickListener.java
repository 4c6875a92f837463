/*
 * Click handler that starts fingerprint authentication on its dialog, but only while the dialog
 * reports fingerprint mode; in any other mode the tap is ignored.
 */
package fingerprint;

import android.view.View;

class FingerprintClickListener implements View.OnClickListener {
    final FingerprintDialog dialog;

    FingerprintClickListener(FingerprintDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.getMode() == FingerprintDialog.Mode.FINGERPRINT) {
            dialog.startFingerprintAuth();
        }
    }
}
