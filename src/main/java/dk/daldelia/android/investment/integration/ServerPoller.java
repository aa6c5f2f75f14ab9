/*
 * Calls a Callback repeatedly on a java.util.Timer thread with a fixed delay of mInterval ms,
 * passing the configured response code. A pollback is skipped while the previous one is marked
 * running, so the caller must call done() after handling each pollback or no further pollback
 * happens. run() picks a start delay that keeps the interval since the last pollback. run(long)
 * starts the timer only when none exists, and suspend() stops it and clears the running flag so a
 * later run() can start again.
 */
package dk.daldelia.android.investment.integration;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ServerPoller
{
    private static final String TAG = ServerPoller.class.getSimpleName();

    private Timer mTimer;

    private Callback mListener;

    private int mInterval;

    private int mResponseCode;

    private volatile boolean mRunning = false;

    private long mTimeLastRun = 0;

    private long mTimeFirstRun = 0;

    public ServerPoller(Callback listener, int interval, int responseCode)
    {
        super();
        mListener = listener;
        mInterval = interval;
        mResponseCode = responseCode;
    }

    public ServerPoller(Callback listener, int interval)
    {
        this(listener, interval, 0);
    }

    public void run()
    {
        long timeSinceLastRun = 0;
        long executionDelay;

        long currentTime = System.currentTimeMillis();
        // mTimeFirstRun lies in the future when the timer was started and suspended before its
        // first pollback; the remaining wait is kept.
        if (mTimeFirstRun > currentTime)
        {
            executionDelay = mTimeFirstRun - currentTime;
        }
        else
        {
            timeSinceLastRun = currentTime - mTimeLastRun;
            // Example: with an interval of 30000 and the last pollback 12000 ms ago, the delay is
            // 18000. While mTimeLastRun is still 0 the gap is huge and the delay is 0.
            executionDelay = (timeSinceLastRun < mInterval) ? mInterval - timeSinceLastRun : 0;
        }

        Log.d(TAG, String
                .format(
                        "currentTime: %s, mTimeFirstRun: %s, mTimeLastRun: %s, timeSinceLastRun: %s, executionDelay: %s",
                        currentTime,
                        mTimeFirstRun,
                        mTimeLastRun,
                        timeSinceLastRun,
                        executionDelay));

        run(executionDelay);
    }

    public void run(long initialExecutionDelay)
    {
        if (mTimer == null)
        {
            // Recorded so that a run() after suspend() does not fire earlier than this first
            // scheduled time.
            mTimeFirstRun = System.currentTimeMillis() + initialExecutionDelay;

            mTimer = new Timer();
            // Timer.schedule with a period runs at fixed delay. mInterval must be positive or
            // Timer throws.
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (mListener != null)
                    {
                        // Held while polling, so a done() from another thread waits until the
                        // flag is set and is not lost.
                        synchronized (ServerPoller.this)
                        {
                            if (!isRunning())
                            {
                                mListener.pollback(mResponseCode);
                                // Time of this pollback, read by run() to work out the next start
                                // delay.
                                mTimeLastRun = System.currentTimeMillis();
                                mRunning = true;
                            }
                        }
                    }
                }
            }, initialExecutionDelay, mInterval);
        }
    }

    public synchronized void done()
    {
        mRunning = false;
    }

    public boolean isRunning()
    {
        return mRunning;
    }

    public void suspend()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        // Clears the running flag too, so the first pollback after a restart is not skipped.
        done();
    }

    public interface Callback
    {
        void pollback(int responseCode);
    }
}
