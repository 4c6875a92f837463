/*
 * Starts auto-repeat when a plus button is held: it enables submit, clears silent, resets the
 * activity's shared repeat counters and schedules a PlusRepeatTask on a new Timer that fires at
 * once and then every 300 ms.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors;

import android.view.View;
import android.widget.EditText;

import java.util.Timer;

class PlusLongClickListener implements View.OnLongClickListener {
	final EditCompetitorActivity activity;
	final double step;
	final EditText input;

	PlusLongClickListener(EditCompetitorActivity activity, double step, EditText input) {
		this.activity = activity;
		this.step = step;
		this.input = input;
	}

	@Override
	public boolean onLongClick(View v) {
		EditCompetitorActivity.enableSubmitFor(activity);
		activity.silent = false;
		Timer timer = new Timer();
		activity.repeatCount = 0;
		activity.repeatMultiplier = 1;
		activity.repeatThreshold = 8;
		timer.schedule(new PlusRepeatTask(this, v, timer), 0, 300);

		try {
			input.setEnabled(true);
		} catch (Exception e) {

		}

		// Returning false leaves the long press unconsumed, so the normal click may also fire on
		// release.
		return false;
	}
}
