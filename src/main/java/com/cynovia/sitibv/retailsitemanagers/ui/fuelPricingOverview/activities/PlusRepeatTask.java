/*
 * Timer-thread side of the plus long press. While the button stays pressed, it posts a
 * PlusRepeatStep to the UI thread every 300 ms; on release, it restores the shared counters and
 * cancels the Timer.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

class PlusRepeatTask extends TimerTask {
    final PlusLongPressListener longPressListener;
    final View pressedView;
    final Timer timer;

    PlusRepeatTask(PlusLongPressListener plusLongPressListener, View view, Timer timer) {
        super();
        this.longPressListener = plusLongPressListener;
        this.pressedView = view;
        this.timer = timer;
    }

    @Override
    public void run() {
        // Only the pressed state is checked here; longPressActive is checked inside
        // PlusRepeatStep, which cancels this task itself after a rejected value.
        if (this.pressedView.isPressed()) {
            this.longPressListener.activity.runOnUiThread(new PlusRepeatStep(this, this));
            return;
        }
        this.longPressListener.activity.tickCount = 0;
        this.longPressListener.activity.stepMultiplier = 1;
        this.longPressListener.activity.ticksPerStep = 8;
        this.timer.cancel();
    }
}
