package dk.daldelia.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.daldelia.android.ui.PullToLoadMoreProgressBar;

/**
 * This class is a wrapper around: -the circular progress bar (for the grey bar
 * shown during pull to load more) -the cocentric progress bar (shown when
 * loading more). This is done so that the footer for load more section does not
 * need to contain all the logic for this as well. Additionally we can wrap
 * around the other elements of the view e.g. TextView.
 *
 *
 */
public class PullToloadMoreTransformer {

    private PullToLoadMoreProgressBar mPullToRefreshProgressBar;
    private ProgressBar mProgressBar;
    private TextView textView;
    private View container = null;
    private final Interpolator mInterpolator = new AccelerateInterpolator();
    private boolean running = false;

    /**
     * Inflates the footer views and sets the footer text.
     * 
     * @param context
     * @param text
     */
    public void init ( Context context, String text) {

        LayoutInflater inflater = LayoutInflater.from(context);
        container = inflater.inflate(R.layout.load_more_footer, null);
        textView = (TextView) container.findViewById(R.id.load_more_footer_text);
        textView.setText(text);
        mProgressBar = (ProgressBar) container.findViewById(R.id.load_more_footer_progress_bar);

        // The pull bar is inflated outside the footer container. getFooters returns both views, so
        // each can be added separately.
        mPullToRefreshProgressBar = (PullToLoadMoreProgressBar) inflater.inflate(R.layout.pull_to_load_more_progressbar, null);
        mPullToRefreshProgressBar.setProgressBarColor(context.getResources().getColor(R.color.default_progress_bar_color));
        mPullToRefreshProgressBar.setProgressBarCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.default_corner_radius));
        prepare();
    }

    /**
     * Hiding all the elements of the footer except for the pull to refresh bar.
     */
    public void prepare () {
        // While a load is running, leave the spinner and text visible instead of swapping the pull
        // bar back in.
        if (!running) {
            mProgressBar.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            mPullToRefreshProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Will advance the pull to load more bar
     *
     * @param pullProgress
     */
    public void onPulled (float pullProgress){

        // The pull bar is null until init has run. All other methods assume init was called first.
        if (mPullToRefreshProgressBar != null) {
            float newProgress = mInterpolator.getInterpolation(pullProgress);
            // The accelerating curve makes the bar start slowly. For example, with a max of 100, a
            // pull of 0.5 interpolates to 0.25 and shows 25.
            mPullToRefreshProgressBar.setProgress(Math.round((mPullToRefreshProgressBar.getMax() * newProgress)));
        }
    }

    /**
     * Sets progress to 0 resulting in the progress not being displayed
     */
    public void cancel () {
        mPullToRefreshProgressBar.setProgress(0);
    }

    /**
     * Called when a load more operation is started.
     */
    public void beginLoadMore () {
        mProgressBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        mPullToRefreshProgressBar.setProgress(0);
        // INVISIBLE rather than GONE keeps the bar's space in the list.
        mPullToRefreshProgressBar.setVisibility(View.INVISIBLE);
        running = true;
    }

    public void hide () {
        container.setVisibility(View.GONE);
        mPullToRefreshProgressBar.setVisibility(View.INVISIBLE);
    }

    public void show () {
        container.setVisibility(View.VISIBLE);
        mPullToRefreshProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing running lets the next prepare() show the pull bar again.
     */
    public void reset () {
        textView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        running = false;
    }

    public boolean isRunning () {
        return running;
    }

    public void setText (String text){
        textView.setText(text);
    }

    public View[] getFooters (){
        return new View[] { container, mPullToRefreshProgressBar };
    }

}
