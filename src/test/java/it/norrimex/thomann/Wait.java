/*
 * Polls a condition while pumping the Robolectric main looper, and fails the test once the bounded
 * wait runs out.
 */
package it.norrimex.thomann;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * AsyncTasks run on real threads and post their results to the main looper: this runs the looper
 * until the condition holds, for 20 seconds at most.
 */
public final class Wait {

	public static void until(BooleanSupplier done) throws InterruptedException {
		// 800 rounds with a 25 ms sleep give the 20 second limit; the looper is idled before each
		// check so results posted since the last round are delivered first.
		for (int i = 0; i < 800; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}

}
