/*
 * Inherits everything from ResendTask: the same grouping, sending and result report to the
 * activity passed in.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors;

import android.app.Activity;

import app.tasks.ResendTask;

/**
 * The resend of the unsent prices under the name the master data screen uses.
 */
public class ResendUnsentTask extends ResendTask {

    public ResendUnsentTask(Activity activity) {
        super(activity);
    }
}
