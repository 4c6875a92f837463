/*
 * Runs one repeat tick on the UI thread: raises the price by a step that grows tenfold while the
 * button is held, and stops the timer at the first validation error.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors;

import app.core.StringUtils;

class PlusRepeatStep implements Runnable {
	final PlusRepeatTask task;

	PlusRepeatStep(PlusRepeatTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		PlusLongClickListener listener = task.listener;
		EditCompetitorActivity activity = listener.activity;

		task.listener.activity.repeatCount++;
		// With threshold 8 the count climbs to 8 on the eighth tick and resets to 1, so the step
		// grows tenfold after 8 ticks and then every 7 more: a base of 0.001 becomes 0.01, then
		// 0.1.
		if (task.listener.activity.repeatCount % task.listener.activity.repeatThreshold == 0) {
			task.listener.activity.repeatMultiplier *= 10;
			task.listener.activity.repeatCount = 1;
		}
		double step = listener.step * activity.repeatMultiplier;
		String result = task.listener.activity.validateStep(task.listener.input, EditCompetitorActivity.getLowerLimits(task.listener.activity)[(int) task.listener.input.getTag()], EditCompetitorActivity.getUpperLimits(task.listener.activity)[(int) task.listener.input.getTag()], StringUtils.InputMode.BTN_PLUS, step);
		if (!StringUtils.isEmpty(result)) {
			// Setting silent keeps steps already queued from alerting again.
			task.listener.activity.silent = true;
			task.timer.cancel();
		}

		task.view.setEnabled(true);
	}
}
