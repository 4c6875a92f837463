/*
 * Timer-thread side of the minus long press. On each 300 ms tick it either stops the whole Timer
 * and restores the shared counters, or posts a MinusRepeatStep to the UI thread.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

class MinusRepeatTask extends TimerTask {
    final MinusLongPressListener longPressListener;
    final View pressedView;
    final Timer timer;

    MinusRepeatTask(MinusLongPressListener minusLongPressListener, View view, Timer timer) {
        super();
        this.longPressListener = minusLongPressListener;
        this.pressedView = view;
        this.timer = timer;
    }

    @Override
    public void run() {
        // The repeat stops once the button is no longer pressed or a step has cleared
        // longPressActive after a rejected value.
        if (!this.pressedView.isPressed() || !this.longPressListener.activity.longPressActive) {
            this.timer.cancel();
            this.longPressListener.activity.tickCount = 0;
            this.longPressListener.activity.stepMultiplier = 1;
            this.longPressListener.activity.ticksPerStep = 8;
            return;
        }
        // The view work is posted to the UI thread because Android views may only be changed
        // there. The task passes itself so the step can cancel it.
        this.longPressListener.activity.runOnUiThread(new MinusRepeatStep(this, this));
    }
}
