/*
 * Loads a fragment's data through an async task only once the fragment has started and is visible
 * to the user, and cancels that task when the fragment is hidden or destroyed. onStart and
 * setUserVisibleHint both lead to innerLoadData, which keeps at most one active task and shows a
 * progress indicator that the listener hides again. Subclasses supply the task provider and report
 * through isLoaded whether data is still needed.
 */
package dk.daldelia.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import dk.daldelia.android.task.AbstractAsync;

public abstract class TaskManagerFragment<P, T> extends AbstractTaskFragment {

	private static final String TAG = TaskManagerFragment.class.getSimpleName();

	private boolean fragmentVisible;

	private boolean activityCreated = false;

	private AbstractAsync.AsyncTaskWrapper<P, T> task;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here and set only in onStart, so a visibility change before the fragment starts
		// cannot begin a load.
		activityCreated = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		activityCreated = true;
		if (isFragmentVisible() && !isLoaded()) {
			innerLoadData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (taskIsActive()) {
			// A task that outlived a pause is still running, so its indicator is shown again.
			showProgressIndicator();
		}
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		fragmentVisible = isVisibleToUser;
		if (!isVisibleToUser && taskIsActive()) {
			Log.i(TAG,
					"Cancelling task for " + getClass().getSimpleName()
							+ " Id: " + System.identityHashCode(task)
							+ " State: " + task.getStatus());
			task.doCancel(false);
		} else if (isVisibleToUser && activityCreated && !isLoaded()) {
			innerLoadData();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (taskIsActive()) {
			task.doCancel(false);
		}
	}

	private void innerLoadData() {
		if (taskIsActive()) {
			return;
		}
		showProgressIndicator();
		final TaskProvider<P, T> taskProvider = getTaskProvider();
		task = taskProvider
				.loadData(new AbstractResponseListener<T>(TaskManagerFragment.this) {

					@Override
					public void success(final T result) {
						taskProvider.dataLoaded(result);
					}

					@Override
					public void cancel() {
						super.cancel();
						TaskManagerFragment.this.hideProgressIndicator();
					}

					@Override
					public void done() {
						// The cancel path has already hidden the indicator, so it is hidden here
						// only for tasks that were not cancelled.
						if (!isCanceled()) {
							TaskManagerFragment.this.hideProgressIndicator();
						}
					}
				});
	}

	private boolean taskIsActive() {
		// Pending and running tasks count as active; cancelled or finished ones let a new load
		// start.
		return task != null && !task.isCancelled()
				&& task.getStatus() != AsyncTask.Status.FINISHED;
	}

	protected boolean isFragmentVisible() {
		return fragmentVisible;
	}

	protected void reload() {
		if (isFragmentVisible() && activityCreated) {
			innerLoadData();
		}
	}

	protected abstract TaskProvider<P, T> getTaskProvider();

	protected abstract boolean isLoaded();
}
