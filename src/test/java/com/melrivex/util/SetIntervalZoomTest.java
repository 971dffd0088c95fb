/*
 * Tests SetInterval's repeated runs and its cancel against real time, and ZoomLayout's scaling of
 * a child's transformation. Runs are counted through Counter, whose interval is 50 ms.
 * runMainThreadFor keeps draining the main looper while wall time passes, so anything posted to
 * the main thread runs as it would on a device.
 */
package com.melrivex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetIntervalZoomTest {

	private static class Counter implements SetInterval.SetIntervalInterface {
		int runs = 0;

		public long getInterval() {
			return 50;
		}

		public void run() {
			runs++;
		}
	}

	/**
	 * Idles the main looper every 5 ms until millis of wall time have gone by.
	 */
	private static void runMainThreadFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
	}

	@Test
	public void setIntervalRunsItsOwnerEachIntervalUntilCancelled() throws Exception {
		Counter counter = new Counter();
		SetInterval interval = new SetInterval();
		long start = System.currentTimeMillis();
		interval.execute(counter);
		// Waits for three runs, giving up after five seconds so a stalled interval fails instead
		// of hanging.
		while (counter.runs < 3 && System.currentTimeMillis() - start < 5000) {
			runMainThreadFor(5);
		}
		assertTrue(counter.runs >= 3);
		// With 50 ms between runs and the first after one interval, three runs take at least 150
		// ms.
		assertTrue(System.currentTimeMillis() - start >= 150);
		interval.cancel(true);
		// The 20 ms lets a run already under way land before the count is taken; then no run may
		// follow in 200 ms, four intervals.
		runMainThreadFor(20);
		int runs = counter.runs;
		runMainThreadFor(200);
		assertEquals(runs, counter.runs);
	}

	@Test
	public void zoomLayoutScalesEachChildByItsFactor() {
		ZoomLayout layout = new ZoomLayout(RuntimeEnvironment.getApplication());
		layout.setScaling(2.5f);
		Transformation transformation = new Transformation();
		// True means a static transformation applies to the child.
		assertTrue(layout.getChildStaticTransformation(new View(RuntimeEnvironment.getApplication()), transformation));
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		// The 3x3 matrix in row order: x and y scaled by 2.5, no translation.
		assertArrayEquals(new float[] { 2.5f, 0, 0, 0, 2.5f, 0, 0, 0, 1 }, values, 0);
	}
}
