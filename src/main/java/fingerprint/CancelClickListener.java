/*
 * Click handler that closes the fingerprint dialog it was given by calling its dismiss method,
 * whichever view was tapped.
 */
package fingerprint;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final private FingerprintDialog dialog;

    CancelClickListener(FingerprintDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
