package dk.daldelia.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.R;

/**
 * Extend ListView with a LoadMoreFooter in button mode (has button to load more -> retry). Provide
 * methods to set LoadMoreFooter in stopped, running or done mode, depending on if there is new data
 * or an error occurred. The text can be set if the running mode is active
 */
public class LoadMoreListView extends ListView {

    private View mLoadMoreProgress;
    private TextView mFooterLabel;
    private String mFooterText;
    private View mFooterView;

    private View mButtonRetry;

    /**
     * Status values for the LoadMoreFooter. NEW = just created, STOPPED = LoadMore status, RUNNING =
     * Fetching data from server, DONE = No more data, don't show LoadMoreFooter anymore, ERROR =
     * Server error, Footer shows retry button
     */
    private enum Status {NEW, RUNNING, STOPPED, DONE, ERROR}

    /**
     * Stays NEW, with the footer hidden, until one of the state methods is called.
     */
    private Status mStatus = Status.NEW;

    // parcelable state keys
    private static final String SUPER_INSTANCE_STATE = LoadMoreListView.class.getName()
            + "SUPER_INSTANCE_STATE";
    private static final String FOOTER_TEXT_STATE = LoadMoreListView.class.getName()
            + "FOOTER_TEXT_STATE";
    private static final String FOOTER_STATUS_STATE = LoadMoreListView.class.getName()
            + "FOOTER_VISIBLE_STATE";

    /**
     * Retry listener interface
     */
    public interface OnRetryClickListener
    {
        /**
         * This callback is invoked when user press retry button.
         */
        void onRetryClicked();
    }

    private OnRetryClickListener onRetryClickListener;


    public LoadMoreListView(Context context) {
        super(context);
        addLoadmoreFooterView();
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addLoadmoreFooterView();
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addLoadmoreFooterView();
    }

    private void addLoadmoreFooterView() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated against this list for layout params but not attached; addFooterView attaches
        // it.
        mFooterView = layoutInflater.inflate(R.layout.load_more_footer_with_retry, this, false);
        mLoadMoreProgress = mFooterView.findViewById(R.id.loadMoreProgress);
        mFooterLabel = mFooterView.findViewById(R.id.load_more_footer_text);
        mButtonRetry = mFooterView.findViewById(R.id.retryButton);
        // The retry button stays hidden until the ERROR state.
        mButtonRetry.setVisibility(GONE);

        mButtonRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onRetryClickListener != null) onRetryClickListener.onRetryClicked();
            }
        });

        // Footer rows are not selectable. The footer is added in the constructor, before any
        // adapter.
        addFooterView(mFooterView, null, false);
        setupLoadmoreFooterView();
    }

    /**
     * Applies mStatus to the footer. Called after every status change and after a restore.
     */
    private void setupLoadmoreFooterView() {
        switch (mStatus) {
            case NEW: {
                mFooterView.setVisibility(View.GONE);
                break;
            }
            case STOPPED: {
                mFooterView.setVisibility(View.GONE);
                break;
            }
            case RUNNING: {
                mFooterView.setVisibility(View.VISIBLE);
                mLoadMoreProgress.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the button's space in the layout.
                mButtonRetry.setVisibility(INVISIBLE);

                // mFooterText is replaced on every running call. When it is null, the label keeps
                // its previous text.
                if (mFooterText != null && mFooterLabel != null) {
                    mFooterLabel.setText(mFooterText);
                }

                break;
            }
            case DONE: {
                // Only reset re-adds the footer after this.
                removeFooterView(mFooterView);
                break;
            }
            case ERROR: {
                // Without a listener the footer is removed, as in DONE, but the status stays
                // ERROR. Reset re-adds it while no listener is set, but a listener set later does
                // not bring it back.
                if(onRetryClickListener == null) removeFooterView(mFooterView);
                else {
                    mFooterView.setVisibility(View.VISIBLE);
                    mLoadMoreProgress.setVisibility(INVISIBLE);
                    mButtonRetry.setVisibility(VISIBLE);
                }
                break;
            }
        }
    }

    // Public methods to setup LoadMoreFooter
    @SuppressWarnings("unused")
    public void setLoadMoreEnabled(boolean enabled) {
        // Passing true does nothing; only disabling changes state.
        if (!enabled) {
            done();
        }
    }


    /**
     * Set loadmore footer to running and show progress spinner and label (default text)
     */
    public void running(int stringRes) {
        running(getResources().getString(stringRes));
    }

    /**
     * Set loadmore Footer to running and show progress spinner. Show text for specific running state
     *
     * @param footerText Text to show progressbar for specific action
     */
    public void running(String footerText) {
        mStatus = Status.RUNNING;
        mFooterText = footerText;
        setupLoadmoreFooterView();
    }

    /**
     * Set loadmore Footer to stopped and hide it.
     */
    public void stopped() {
        mStatus = Status.STOPPED;
        setupLoadmoreFooterView();
    }

     /**
     * Set LoadMoreFooter to Error.
     */
    public void error()
    {
        mStatus = Status.ERROR;
        setupLoadmoreFooterView();
    }

    /**
     * Set loadmore Footer to New. Adds Footer if it was removed
     */
    public void reset() {
        // DONE, and ERROR without a listener, remove the footer, so only then must it be added
        // again.
        if (mStatus == Status.DONE || (mStatus == Status.ERROR && onRetryClickListener == null)) {
            addFooterView(mFooterView, null, false);
        }
        mStatus = Status.NEW;
        setupLoadmoreFooterView();
    }

    /**
     * Remove LoadMoreFooter
     */
    public void done() {
        mStatus = Status.DONE;
        setupLoadmoreFooterView();
    }

    /**
     * @return if the LoadMoreFooter is running
     */
    public boolean isRunning() {
        return mStatus == Status.RUNNING;
    }


    public void setOnRetryClickListener(OnRetryClickListener listener)
    {
       this.onRetryClickListener = listener;
    }


    /**
     * Save parcelable state, add current text and status to state
     *
     * @return Bundle with parcelable from superclass
     */
    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();

        Bundle stateBundle = new Bundle();

        stateBundle.putParcelable(SUPER_INSTANCE_STATE, superState);
        stateBundle.putString(FOOTER_TEXT_STATE, mFooterText);
        stateBundle.putSerializable(FOOTER_STATUS_STATE, mStatus);

        return stateBundle;
    }

    /**
     * Restore footer text, footer status and standard parcelable state stored on savedState
     *
     * @param state bundle with parcelable to restore
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {

        if (state instanceof Bundle) {
            Bundle stateBundle = (Bundle) state;

            super.onRestoreInstanceState(stateBundle.getParcelable(SUPER_INSTANCE_STATE));
            mFooterText = stateBundle.getString(FOOTER_TEXT_STATE);
            // The new view's footer is brought to the saved status, so a saved DONE removes it
            // again.
            mStatus = (Status) stateBundle.getSerializable(FOOTER_STATUS_STATE);

            setupLoadmoreFooterView();

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Override removeFooterView to check if adapter is not null
     *
     * @param view View to remove
     * @return true if removing the footer was ok.
     */
    @Override
    public boolean removeFooterView(View view)
    {
        // With no adapter nothing is removed and false is returned. A DONE set before setAdapter
        // therefore leaves the footer in place.
        if (this.getAdapter() != null) {
            return super.removeFooterView(view);
        }
        return false;
    }

}
