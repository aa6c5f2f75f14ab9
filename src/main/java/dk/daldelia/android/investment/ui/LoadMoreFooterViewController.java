/*
 * Manages a load-more list footer with a retry button and a progress area through a four-state
 * machine. onCreateView must be called first: it inflates the footer, wires the button to the
 * listener, and restores any saved state before applying it, and every later call reads or changes
 * the cached views. Each state change updates visibility: INITIAL and DONE hide the footer, IDLE
 * shows the retry button, and LOADING shows the progress area.
 */
package dk.daldelia.android.investment.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.investment.R;

public class LoadMoreFooterViewController {

	public enum State {
		INITIAL,
		LOADING,
		IDLE,
		DONE
	}

	/**
	 * Bundle key built from the class name, so it doesn't clash with the host's other saved keys.
	 */
	private static final String DATA_STATE = LoadMoreFooterViewController.class.getName() + ".DATA_STATE";

	private OnLoadMoreListener mOnLoadMoreListener;

	private View mLoadmoreView;

	private TextView mButton;

	private TextView mLable;

	private View mLoadmoreContainer;

	private State mState = State.INITIAL;

	public void onCreateView(ViewGroup root, OnLoadMoreListener onLoadMoreListener, Bundle savedInstanceState) {
		mOnLoadMoreListener = onLoadMoreListener;

		// Inflated with attachToRoot false; the caller fetches it through getLoadmoreView and adds
		// it where needed.
		mLoadmoreView = LayoutInflater.from(root.getContext()).inflate(R.layout.load_more_footer_with_retry, root, false);
		mButton = mLoadmoreView.findViewById(R.id.retryButton);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnLoadMoreListener != null) {
					mOnLoadMoreListener.onLoadMoreRequested();
				}
			}
		});

		mLable = mLoadmoreView.findViewById(R.id.load_more_footer_text);
		mLoadmoreContainer = mLoadmoreView.findViewById(R.id.loadMoreProgress);

		// Without a saved bundle, or if the bundle holds no state, the footer starts INITIAL and
		// stays hidden.
		if (savedInstanceState != null) {
			State state = (State) savedInstanceState.getSerializable(DATA_STATE);
			if (state != null) {
				mState = state;
			}
		}
		setState(mState);
	}

	public View getLoadmoreView() {
		return mLoadmoreView;
	}

	public void setLoadLoadingLable(String label) {
		mLable.setText(label);
	}

	public void setButtonLabel(String label) {
		mButton.setText(label);
	}

	/**
	 *  Loading has finished normally.
	 */
	public void loadMoreDone() {
		setState(State.DONE);
		onStateChanged();
	}

	public void loadMoreIdle() {
		// Once DONE, an idle signal is ignored, so a finished list doesn't show the retry button
		// again.
		if (mState != State.DONE) {
			setState(State.IDLE);
			onStateChanged();
		}
	}

	public void loadMore() {
		setState(State.LOADING);
		onStateChanged();
	}

	public boolean isLoading() {
		return mState == State.LOADING;
	}

	private void onStateChanged() {
		switch (mState) {
			case INITIAL:
			case DONE:
				mLoadmoreView.setVisibility(View.GONE);
			break;
			case IDLE:
				mLoadmoreView.setVisibility(View.VISIBLE);
				mButton.setVisibility(View.VISIBLE);
				mLoadmoreContainer.setVisibility(View.GONE);
			break;
			case LOADING:
				mLoadmoreView.setVisibility(View.VISIBLE);
				mButton.setVisibility(View.GONE);
				mLoadmoreContainer.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void setState(State state) {
		mState = state;
		onStateChanged();
	}

	public State getState() {
		return mState;
	}

	public void onSaveInstanceState(Bundle outState) {
	    // The enum is stored as a Serializable and read back by onCreateView.
	    outState.putSerializable(DATA_STATE, mState);
	}

	public interface OnLoadMoreListener {
		void onLoadMoreRequested();
	}
}
