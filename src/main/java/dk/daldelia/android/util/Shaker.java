/*
 * Detects a shake from sensor readings and notifies a listener. An event counts as a direction
 * change when the sum of its three axes differs from the stored previous sum by more than
 * MIN_FORCE. Once five changes have arrived, each less than MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE ms
 * after the one before and all within MAX_TOTAL_DURATION_OF_SHAKE ms of the first, onShake fires
 * and all state resets. setOnShakeListener must be called first, because onShake is invoked
 * without a null check.
 */
package dk.daldelia.android.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class Shaker implements SensorEventListener {
	private static final int MIN_FORCE = 20;
	private static final int MIN_DIRECTION_CHANGE = 5;
	private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 1000;
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 1000;

	private long mFirstDirectionChangeTime = 0L;
	private long mLastDirectionChangeTime;
	private int mDirectionChangeCount = 0;
	private ShakerListener mShakeListener;
	private float lastX = 0, lastY = 0, lastZ = 0;

	public void setOnShakeListener(ShakerListener listener) {
		this.mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		float x = se.values[0];
		float y = se.values[1];
		float z = se.values[2];
		float f = x + y + z;
		// Only the sums are compared. For example, readings (10, 5, 9) after a reset, where the
		// stored values are (0, 0, 0), give d = 24, which is above 20 and counts.
		float d = Math.abs(f - lastX - lastY - lastZ);
		if (d > MIN_FORCE) {
			long curTime = System.currentTimeMillis();

			// store first time of a direction change
			if (mFirstDirectionChangeTime == 0) {
				// The first qualifying event sets both timestamps to now, so the pause test below
				// sees 0 < 1000 and counts it as change one.
				mFirstDirectionChangeTime = curTime;
				mLastDirectionChangeTime = curTime;
			}

			// if within 1 sec
			if (curTime - mLastDirectionChangeTime < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {
				mLastDirectionChangeTime = curTime;
				mDirectionChangeCount++;

				lastX = x;
				lastY = y;
				lastZ = z;

				// check if the direction changes are many and fast enough
				if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE
						&& curTime - mFirstDirectionChangeTime < MAX_TOTAL_DURATION_OF_SHAKE) {
					mShakeListener.onShake();
					resetShakeParameters();
				}

			} else {
				// A gap of 1000 ms or more discards the whole sequence, and this event itself is
				// not counted.
				resetShakeParameters();
			}
		}
	}

	private void resetShakeParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface ShakerListener {
		void onShake();
	}
}
