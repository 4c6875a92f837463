/*
 * Starts a mail to one address with a given subject through the system chooser.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the user's mail app on a new mail to the support address with the given subject.
 */
public class SupportEmailHelper {

    private final Context context;

    public SupportEmailHelper(Context context) {
        this.context = context;
    }

    public void sendEmail(Activity activity, String address, String subject) {
        // A mailto URI with ACTION_SENDTO limits the choice to mail apps; the address is also
        // passed as EXTRA_EMAIL, and the subject becomes the chooser's title.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(email, subject));
    }
}
