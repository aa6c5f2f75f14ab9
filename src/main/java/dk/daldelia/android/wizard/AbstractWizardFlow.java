package dk.daldelia.android.wizard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageCounter;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.R;
import dk.daldelia.android.util.MobilbankPageFragmentStatePagerAdapter;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Abstract base class for creating a wizard flow.
 *
 * @param <T> the dataset type
 * @param <P> the pages
 */
public abstract class AbstractWizardFlow<T extends Serializable, P extends Serializable> extends AbstractSignActivity implements OnNavigationListener, EditDoneInterface {

    /**
     * questionOk tells the back confirmation apart by this code, so other confirmation dialogs
     * must use different codes.
     */
    private static final int DATA_BACK_DIALOG_REQUEST_CODE = 456;
    private static final String DATA_PAGE = AbstractWizardFlow.class.getName()
            + ".Page";
    private static final String DATA_VALID_PAGE_MAP = AbstractWizardFlow.class
            .getName() + ".ValidPageMap";
    private static final String DATA_GENERIC_OBJECT = AbstractWizardFlow.class
            .getName() + ".dataGenericObject";
    private static final String DATA_FRAGMENT_PAGE_TAG = AbstractWizardFlow.class
            .getName() + ".pageTag";
    /**
     * True until the user first moves forward with onEditNext. While true, back leaves without
     * asking for confirmation.
     */
    private static final String DATA_EMTHY_REQUEST = AbstractWizardFlow.class
            .getName() + ".emthyRequest";

    private T genericDataset;
    private P currentPage;
    /**
     * Maps each page to its validity. A missing entry counts as invalid. getCount uses this map to
     * limit how far the pager reaches.
     */
    private HashMap<P, Boolean> validPageMap;
    private AbstractWizardAdapter adapter;
    private boolean emthyRequest = true;

    /**
     * Get all pages. The order of the elements returned decides the order of
     * the pages during a normal pre-sequential flow.
     *
     * @return an array of the pages. Use an enum.
     */
    protected abstract P[] getPages();

    /**
     * Called when the onPageSelected is called on the ViewPager.
     *
     * @param position the position that was selected
     */
    protected void onPageSelected(final int position) {

    }


    /**
     * Get subtitile text resource id.
     *
     * @param currentPage the page
     *
     * @return the text resource
     */
    protected abstract int getSubTitleId(P currentPage);

    /**
     * Reset the complete dataset.
     */
    protected final void reset() {
        // The order matters: return to the first page, start a new dataset, reset the fragments,
        // then clear validity so only the first page is counted before notifying the adapter.
        getViewPager().setCurrentItem(0);
        genericDataset = onCreateNewDataset();
        for (P page : getPages()) {
            final Fragment f = getRegisteredPage(page);
            if (f instanceof ResetFragment) {
                ((ResetFragment) f).reset();
            }
        }
        validPageMap.clear();
        notifyDataSetChanged();
        getViewPager().setScrollable(true);
    }

    @Override
    protected final AbstractTaskActivity.PagerType getPagerType() {
        return AbstractTaskActivity.PagerType.LineIndicator;
    }

    /**
     * Defines if the page is valid or not. A page is invalid by default. Set
     * the page to valid and the page will show up in the flow.
     *
     * @param page  the page
     * @param valid valid state of page
     */
    protected final void setValidPage(final P page, final boolean valid) {
        // Ignored until the adapter exists. The adapter is only notified on a real change, and an
        // unset page counts as false.
        if (adapter == null) {
            return;
        }

        Boolean previous = adapter.setValidPage(page, valid);
        if (previous == null) {
            previous = false;
        }

        if (previous != valid) {
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Anything missing from the saved state is filled by the defaults below. A missing
        // emthyRequest becomes false, not the field's initial true.
        if (savedInstanceState != null) {
            genericDataset = (T) savedInstanceState
                    .getSerializable(DATA_GENERIC_OBJECT);
            currentPage = (P) savedInstanceState.getSerializable(DATA_PAGE);
            validPageMap = (HashMap<P, Boolean>) savedInstanceState
                    .getSerializable(DATA_VALID_PAGE_MAP);
            emthyRequest = savedInstanceState.getBoolean(DATA_EMTHY_REQUEST, false);
        }

        if (genericDataset == null) {
            genericDataset = onCreateNewDataset();
        }

        if (currentPage == null) {
            currentPage = getPages()[0];
        }

        if (validPageMap == null) {
            validPageMap = new HashMap<P, Boolean>();
        }

        // Runs after restoring currentPage, because the adapter setup uses it for the start
        // position and subtitle.
        initViewPagerAdapter();

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_GENERIC_OBJECT, genericDataset);
        outState.putSerializable(DATA_PAGE, currentPage);
        outState.putSerializable(DATA_VALID_PAGE_MAP, validPageMap);
        outState.putBoolean(DATA_EMTHY_REQUEST, emthyRequest);
    }

    /**
     * Create the initial dataset.
     *
     * @return the dataset
     */
    protected abstract T onCreateNewDataset();

    /**
     * Get the generic dataset.
     *
     * @return the generic dataset
     */
    protected final T getGenericDataset() {
        return genericDataset;
    }

    /**
     * Get the fragment that is registered on the given page.
     *
     * @param p the page of the fragment
     *
     * @return the {@link Fragment} or null.
     */
    protected final Fragment getRegisteredPage(final P p) {
        if (adapter == null) {
            return null;
        }

        return adapter.getRegisteredPage(p);
    }

    /**
     * Init view pager adapter.
     */
    protected void initViewPagerAdapter() {
        // Does nothing once the pager has an adapter. The adapter is created only once, and
        // onAdapterCreated runs just after that.
        if (getViewPager().getAdapter() != null) {
            return;
        }

        if (adapter == null) {
            adapter = onCreateNewAdapter();
            onAdapterCreated();
        }

        getViewPager().setAdapter(adapter);
        getLinePageIndicator().setViewPager(getViewPager());
        getViewPager().setCurrentItem(getPageIndex(currentPage));
        getSupportActionBar().setSubtitle(getSubTitleId(currentPage));
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Pager positions are indexes into getPages(), so the adapter must keep the same
                // page order.
                currentPage = getPages()[position];
                getSupportActionBar().setSubtitle(getSubTitleId(currentPage));
                AbstractWizardFlow.this.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(final int arg0) {
            }
        });
    }

    /**
     * @see dk.daldelia.android.wizard.OnNavigationListener#isFirstPage(androidx.fragment.app.Fragment)
     */
    @Override
    public boolean isFirstPage(final Fragment f) {
        // Reads the page tag set in getItem and compares it by identity. f must come from this
        // adapter and have arguments.
        return f.getArguments().getSerializable(DATA_FRAGMENT_PAGE_TAG) == getPages()[0];
    }

    /**
     * @see dk.daldelia.android.wizard.OnNavigationListener#isLastPage(androidx.fragment.app.Fragment)
     */
    @Override
    public boolean isLastPage(final Fragment f) {
        return f.getArguments().getSerializable(DATA_FRAGMENT_PAGE_TAG) == getPages()[getPages().length - 1];
    }

    @Override
    public void onEditNext() {
        // After the first forward step, back asks for confirmation before leaving.
        emthyRequest = false;
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
    }

    @Override
    public void onEditDoneOrNext() {
        // Moves the pager one page back.
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() - 1);
    }

    protected void nextPage() {
        onEditNext();
    }

    protected void prevPage() {
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() - 1);
    }

    @Override
    public void errorDismissed(final int requestCode, final int id) {
        super.errorDismissed(requestCode, id);
        getViewPager().setScrollable(true);
        // With no current page there is nothing to return to, so the activity finishes.
        if (currentPage == null) {
            finish();
        }
    }

    /**
     * Notify the viewpager that the dataset has changed.
     */
    private void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Get the index of a given page.
     *
     * @param currentPage the page
     *
     * @return the index
     */
    private int getPageIndex(final P currentPage) {
        // Returns 0 for null or for a page not in getPages().
        if (currentPage == null) {
            return 0;
        }

        final P[] pages = getPages();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == currentPage) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Always show the up navigation in the action bar.
     *
     * @return true
     */
    @Override
    protected final boolean showActionbarUp() {
        return true;
    }

    /**
     * Called when the viewpager adapter has been created.
     */
    protected void onAdapterCreated() {

    }

    /**
     * creae a new adapter.
     *
     * @return the adapter
     */
    protected abstract AbstractWizardAdapter onCreateNewAdapter();

    @Override
    public void onBackPressed() {
        // Confirmation is skipped only while no forward step has been made.
        if (emthyRequest) {
            super.onBackPressed();
        } else {
            showConfirmationDialog(R.string.app_closeWizardQuestion_title,
                    R.string.app_closeWizard_label,
                    DATA_BACK_DIALOG_REQUEST_CODE
            );
        }
    }

    @Override
    public void questionOk(final int requestCode) {
        if (DATA_BACK_DIALOG_REQUEST_CODE == requestCode) {
            super.onBackPressed();
            return;
        }

        super.questionOk(requestCode);
    }


    /**
     * Adapter responsible for the pages.
     */
    protected abstract class AbstractWizardAdapter extends
            MobilbankPageFragmentStatePagerAdapter<P, Fragment> implements
            LinePageCounter {

        /**
         * Create new adapter.
         *
         * @param fm the fragment mgr
         */
        public AbstractWizardAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Set flag to indicate the validity of the given page.
         *
         * @param p  the page
         * @param vk flag indicating the value
         */
        Boolean setValidPage(final P p, final boolean vk) {
            // Returns the previous value, or null if the page was never set.
            return validPageMap.put(p, vk);
        }

        @Override
        public final Fragment getItem(final int position) {
            // Tags the fragment with its page so isFirstPage and isLastPage can identify it.
            // getFragment must return a fragment with non-null arguments.
            final P p = getPages()[position];
            Fragment f = getFragment(p);
            addPage(f, p);
            f.getArguments().putSerializable(DATA_FRAGMENT_PAGE_TAG, p);
            return f;
        }

        /**
         * Get the fragment that is responsible for the given page.
         *
         * @param page the page, implementer should have a switch statement to
         *             instantiate the correct fragment here.
         *
         * @return the created fragment
         */
        protected abstract Fragment getFragment(P page);

        @Override
        public int getCount() {
            // Counts up to and including the first invalid page. With pages A, B, C where only A
            // is valid, it returns 2. With none valid it returns 1. With all valid it returns 3.
            final P[] pages = getPages();
            for (int i = 0; i < pages.length; i++) {
                if (validPageMap.get(pages[i]) == null
                        || !validPageMap.get(pages[i])) {
                    return ++i;
                }
            }

            // if we make it here all pages are valid!
            return pages.length;
        }

        @Override
        public int getLinePageCount() {
            // The total number of pages. In a normal flow this is
            // getPages().length,
            // however in a flow where each page is valid only if a previous
            // page is valid we need to calculate a more precise number of
            // pages. However we do that in getCount. So the two number then
            // differ from each other.
            return getPages().length;
        }
    }
}
