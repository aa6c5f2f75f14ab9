package dk.daldelia.android.task;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Starts the app's tasks, at most MAX_RUNNING at a time; the others wait in order of arrival.
 * Every task reports done() once it has finished, been cancelled or lost its activity. Used from
 * the main thread only.
 */
public class TaskQueue {

    private static final int MAX_RUNNING = 4;
    private static final TaskQueue instance = new TaskQueue();

    private final LinkedList<Task> tasks = new LinkedList<Task>();
    private final LinkedList<Executor> executors = new LinkedList<Executor>();
    private int running;

    public static TaskQueue getInstance() {
        return instance;
    }

    /**
     * @param executor the executor to run the task on, or null for the task's own
     */
    public void add(Task task, Executor executor) {
        tasks.add(task);
        executors.add(executor);
        startNext();
    }

    public void done() {
        running--;
        startNext();
    }

    private void startNext() {
        while (running < MAX_RUNNING && !tasks.isEmpty()) {
            Task task = tasks.removeFirst();
            Executor executor = executors.removeFirst();
            running++;
            // A task cancelled while it waited reports done() from its cancellation, so it is
            // counted but not started.
            if (task.isCancelled()) {
                continue;
            }
            if (executor == null) {
                task.execute();
            } else {
                task.executeOnExecutor(executor);
            }
        }
    }

    /**
     * A task the queue can start.
     */
    public interface Task {

        Object execute();

        Object executeOnExecutor(Executor executor);

        boolean isCancelled();
    }
}
