package com.melrivex.util;

import android.os.AsyncTask;

/**
 * Async task that sleeps for the interval given by the interface it was passed,
 * over and over, until the task is cancelled, and runs the interface's run() on
 * the main thread after each sleep.
 */
public class SetInterval extends
		AsyncTask<SetInterval.SetIntervalInterface, Integer, Boolean> {

	/**
	 * Cancelling the task is the only way to end the loop; after that run() is no longer called.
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
				publishProgress();

			} catch (InterruptedException e) {
				// An interrupt ends the loop by cancelling, and the task then returns null instead
				// of a Boolean.
				this.cancel(true);
			}

		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		owner.run();
	}

	public interface SetIntervalInterface {

		public long getInterval();

		public void run();
	}

}
