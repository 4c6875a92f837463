/*
 * Timer tick for a held plus button: while it stays pressed, a PlusRepeatStep is posted to the UI
 * thread; once released, the shared repeat counters are reset and the timer is cancelled.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

class PlusRepeatTask extends TimerTask {
	final PlusLongClickListener listener;
	final View view;
	final Timer timer;

	PlusRepeatTask(PlusLongClickListener listener, View view, Timer timer) {
		this.listener = listener;
		this.view = view;
		this.timer = timer;
	}

	public void run() {
		if (view.isPressed()) {
			listener.activity.runOnUiThread(new PlusRepeatStep(this));
		} else {
			listener.activity.repeatCount = 0;
			listener.activity.repeatMultiplier = 1;
			listener.activity.repeatThreshold = 8;
			timer.cancel();
		}
	}
}
