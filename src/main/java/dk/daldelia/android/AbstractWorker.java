/*
 * Retained fragment base that keeps a typed callback to the context it is attached to and a
 * running flag. The callback is set in onAttach and cleared in onDetach, so it is null between a
 * detach and the next attach. start() runs each time the host activity is created.
 */
package dk.daldelia.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.integration.ActivityProvider;

public abstract class AbstractWorker<T> extends Fragment implements ActivityProvider {

	private T callback;

	private boolean running;

	protected T getCallback() {
		return callback;
	}

	protected boolean hasCallback() {
		if(callback == null){
			Log.w(getClass().getSimpleName(),"Callback was null!!"+getClass().getSimpleName());
		}
		return callback != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the running flag across configuration changes while the
		// callback is swapped to the new context.
		setRetainInstance(true);

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		start();
	}

	protected void start(){}


	@Override
	@SuppressWarnings("unchecked")
	public void onAttach(Context activity) {

		super.onAttach(activity);

		// The cast to T is unchecked and erased, so a context of the wrong type only fails later,
		// at the point where the callback is used as T.
		this.callback = (T) activity;

	}

	@Override
	public void onDetach() {

		super.onDetach();
		callback = null;
	}


	@Override
	public AbstractTaskActivity getTaskActivity() {

		return (AbstractTaskActivity) getActivity();
	}

	public boolean isRunning() {

		return running;
	}

	protected void running() {

		running = true;
	}

	protected void stopped() {

		running = false;
	}

	protected MobilebankApplication getMobilbankApplication() {

		return MobilebankApplication.getMobilbankApplication();
	}

}
