/*
 * Starts the accelerating decrement when the minus button is long-pressed. It resets the
 * activity's shared long-press counters and runs a MinusRepeatTask on a new Timer, and that task
 * hands each tick to MinusRepeatStep on the UI thread.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities;

import android.view.View;
import android.widget.EditText;

import java.util.Timer;

class MinusLongPressListener implements View.OnLongClickListener {
    final PumpPriceVolumeActivity activity;
    final double step;
    final EditText priceView;

    MinusLongPressListener(PumpPriceVolumeActivity pumpPriceVolumeActivity, double d, EditText editText) {
        this.activity = pumpPriceVolumeActivity;
        this.step = d;
        this.priceView = editText;
    }

    @Override
    public boolean onLongClick(View v) {
        this.activity.errorAlerted = false;
        if (v.isEnabled()) {
            Timer timer = new Timer();
            this.activity.tickCount = 0;
            this.activity.stepMultiplier = 1;
            this.activity.ticksPerStep = 8;
            this.activity.longPressActive = true;
            // The first tick runs at once and then every 300 ms; the task cancels this Timer when
            // the button is released or longPressActive is cleared.
            timer.schedule(new MinusRepeatTask(this, v, timer), 0, 300);
        }
        try {
            this.priceView.setEnabled(true);
        } catch (Exception e) {
        }
        // Returning false reports the long click as not consumed.
        return false;
    }
}
