package com.melrivex.util;

import android.os.AsyncTask;

/**
 * Async task that sleeps for the interval given by the interface it was passed,
 * over and over, until the task is cancelled.
 */
public class SetInterval extends
		AsyncTask<SetInterval.SetIntervalInterface, Integer, Boolean> {

	/**
	 * Cancelling the task is the only way to end the loop; run() on the interface is never called
	 * here.
	 */
	private SetIntervalInterface owner;

	private final String TAG = "SetInterval";

	@Override
	protected Boolean doInBackground(SetIntervalInterface... params) {

		owner = params[0];

		// Loop
		while (!this.isCancelled()) {
			try {

				Thread.sleep(owner.getInterval()); // Sleep interval

			} catch (InterruptedException e) {
				// An interrupt ends the loop by cancelling, and the task then returns null instead
				// of a Boolean.
				this.cancel(true);
			}

		}

		return null;
	}

	public interface SetIntervalInterface {

		public long getInterval();

		public void run();
	}

}
