/*
 * Runs one increment tick on the UI thread. It advances the shared tick counter and grows the step
 * tenfold on schedule. While the long press is active, it applies the step to the price field
 * within that item's bounds and stops repeating on the first rejected value.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities;

import app.core.StringUtils;

import java.util.TimerTask;

class PlusRepeatStep implements Runnable {
    final PlusRepeatTask repeatTask;
    final TimerTask task;

    PlusRepeatStep(PlusRepeatTask plusRepeatTask, TimerTask timerTask) {
        this.repeatTask = plusRepeatTask;
        this.task = timerTask;
    }

    @Override
    public void run() {
        this.repeatTask.longPressListener.activity.tickCount = this.repeatTask.longPressListener.activity.tickCount + 1;
        // Every few ticks the step grows tenfold
        if (this.repeatTask.longPressListener.activity.tickCount % this.repeatTask.longPressListener.activity.ticksPerStep == 0) {
            // Resetting to 1 rather than 0 means the first growth comes on tick 8 and each later
            // one every 7 ticks. With a step of 0.01, the field moves by 0.01 for 7 ticks, then by
            // 0.1 for 7 ticks, then by 1.0.
            this.repeatTask.longPressListener.activity.stepMultiplier = this.repeatTask.longPressListener.activity.stepMultiplier * 10;
            this.repeatTask.longPressListener.activity.tickCount = 1;
        }
        double effectiveStep = this.repeatTask.longPressListener.step * ((double) this.repeatTask.longPressListener.activity.stepMultiplier);
        if (this.repeatTask.longPressListener.activity.longPressActive) {
            // The price field's tag is its item index into the activity's bounds arrays.
            double min = PumpPriceVolumeActivity.getLowerBounds(this.repeatTask.longPressListener.activity)[((Integer) this.repeatTask.longPressListener.priceView.getTag()).intValue()];
            double max = PumpPriceVolumeActivity.getUpperBounds(this.repeatTask.longPressListener.activity)[((Integer) this.repeatTask.longPressListener.priceView.getTag()).intValue()];
            // applyValue returns 0 only when it rejects the value and shows an alert. Setting
            // errorAlerted stops later alerts, and cancelling this TimerTask ends its repeats.
            if (this.repeatTask.longPressListener.activity.applyValue(this.repeatTask.longPressListener.priceView, max, min, StringUtils.InputMode.BTN_PLUS, effectiveStep) == 0) {
                this.repeatTask.longPressListener.activity.errorAlerted = true;
                this.repeatTask.longPressListener.activity.longPressActive = false;
                this.task.cancel();
            }
        }
    }
}
