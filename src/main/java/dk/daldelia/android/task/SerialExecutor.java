package dk.daldelia.android.task;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one after the other on the AsyncTask thread pool. One instance per name, so the
 * requests of one kind never overtake each other while other kinds run beside them.
 */
public class SerialExecutor implements Executor {

    private static final String DEFAULT_NAME = SerialExecutor.class.getName();
    private static final Map<String, SerialExecutor> instances = new HashMap<String, SerialExecutor>();

    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private Runnable active;

    public static SerialExecutor getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static synchronized SerialExecutor getInstance(String name) {
        SerialExecutor executor = instances.get(name);
        if (executor == null) {
            executor = new SerialExecutor();
            instances.put(name, executor);
        }
        return executor;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
        }
    }
}
