/*
 * Base activity for a multi-page wizard that edits one Serializable dataset across fragments in a
 * ViewPager, one page per constant of the enum P. The dataset and current page come from saved
 * state first, then from the launching intent built with newArguments, and the page falls back to
 * the first entry of getPages. initViewPagerAdapter attaches the subclass adapter, whose getItem
 * tags each fragment's arguments with its page so getPage, isFirstPage and isLastPage can look it
 * up. Moving past the last page, the done action and back all put the dataset into a RESULT_OK
 * intent that parseTransfer reads back.
 */
package dk.daldelia.android.sharedpayment.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageCounter;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.util.MobilbankPageFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.io.Serializable;

public abstract class AbstractWizardFormActivity<T extends Serializable, P extends Enum<?>> extends AbstractSignActivity
        implements OnNavigationListener {
    /**
     * The page and dataset keys are shared by launch arguments, saved state and the result intent;
     * the tag key is written into each fragment's own arguments instead.
     */
    private static final String DATA_PAGE = AbstractWizardFormActivity.class.getName() + ".Page";
    private static final String DATA_OBJECT = AbstractWizardFormActivity.class.getName() + ".dataObject";
    private static final String DATA_FRAGMENT_PAGE_TAG = AbstractWizardFormActivity.class.getName() + ".pageTag";
    private P currentPage;
    private T dataset;

    /**
     * Created once by onCreateNewAdapter and kept, so a later initViewPagerAdapter call reattaches
     * the same adapter rather than building a new one.
     */
    private AbstractWizardFormActivity<T, P>.AbstractEditFormAdapter adapter;

    /**
     * Uses the same keys onCreate reads from the intent extras, so the bundle is meant to be added
     * to the launching Intent; a null page makes the wizard open on the first page.
     */
    protected static <T extends Serializable, P extends Enum<?>> Bundle newArguments(T dataset, P currentPage) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_PAGE, currentPage);
        arguments.putSerializable(DATA_OBJECT, dataset);
        return arguments;
    }

    /**
     * Reads the dataset written by saveResult; the cast is unchecked, so a mismatched T only fails
     * with ClassCastException where the caller assigns the result.
     */
    public static <T extends Serializable> T parseTransfer(Intent data) {
        return (T) data.getSerializableExtra(DATA_OBJECT);
    }

    @Override
    protected final AbstractTaskActivity.PagerType getPagerType() {
        return AbstractTaskActivity.PagerType.LineIndicator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read before the intent, so a recreated activity keeps the page the user
        // was on and the edits made so far.
        if (savedInstanceState != null) {
            dataset = (T) savedInstanceState.getSerializable(DATA_OBJECT);
            currentPage = (P) savedInstanceState.getSerializable(DATA_PAGE);
        }

        if (dataset == null) {
            dataset = (T) getIntent().getSerializableExtra(DATA_OBJECT);
        }

        if (currentPage == null) {
            currentPage = (P) getIntent().getSerializableExtra(DATA_PAGE);
            // No page was given anywhere, so the wizard starts on the first page; this requires
            // getPages to return at least one entry.
            if (currentPage == null) {
                currentPage = getPages()[0];
            }
        }
        initViewPagerAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_OBJECT, dataset);
        outState.putSerializable(DATA_PAGE, currentPage);
    }

    protected final T getDataset() {
        return dataset;
    }

    //never store the fragment that is returned from this method as the fragment may not be the instance
    protected final Fragment getRegisteredPage(P currentPage) {
        // Returns null until initViewPagerAdapter has created the adapter.
        if (this.adapter == null) {
            return null;
        }
        return this.adapter.getRegisteredPage(currentPage);
    }

    protected void initViewPagerAdapter() {
        // Returns early when the pager already has an adapter, so repeated calls neither reset the
        // position nor register a second page listener.
        if (getViewPager().getAdapter() != null) {
            return;
        }
        if (this.adapter == null) {
            this.adapter = onCreateNewAdapter();
            onAdapterCreated();
        }
        getViewPager().setAdapter(this.adapter);
        getLinePageIndicator().setViewPager(getViewPager());
        // getPageIndex maps a page missing from getPages to index 0.
        getViewPager().setCurrentItem(getPageIndex(currentPage));
        getSupportActionBar().setSubtitle(getSubTitleId(currentPage));
        // The listener keeps currentPage and the subtitle in step with swipes, so
        // onSaveInstanceState stores the page actually shown; subclasses react through
        // onPageSelected after both are updated.
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = getPages()[position];
                ActionBar supportActionBar = getSupportActionBar();
                supportActionBar.setSubtitle(getSubTitleId(currentPage));
                AbstractWizardFormActivity.this.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    protected abstract AbstractEditFormAdapter onCreateNewAdapter();

    protected void onAdapterCreated() {
    }

    protected void onPageSelected(int position) {
    }

    protected abstract P[] getPages();

    protected abstract int getSubTitleId(P currentPage);

    @Override
    public final void onEditNext() {
        // Example with three pages: at index 1 the pager moves to 2; at index 2, 3 is not less
        // than 3, so the dataset is returned and the activity finishes.
        if (getViewPager().getCurrentItem() + 1 < getPages().length) {
            getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);

        } else {
            saveResult();
            finish();
        }
    }

    @Override
    public void onEditDoneOrNext() {
        // Unlike onEditNext this finishes from any page, returning the dataset as it stands.
        this.saveResult();
        this.finish();
    }

    protected void nextPage() {
        this.onEditNext();
    }

    @Override
    public boolean isFirstPage(Fragment editFragment) {
        return getPage(editFragment) == getPages()[0];
    }

    @Override
    public boolean isLastPage(Fragment editFragment) {
        return getPage(editFragment) == getPages()[getPages().length - 1];
    }

    public P getPage(Fragment editFragment) {
        // Reads the tag written by the adapter's getItem; when the tag is absent this yields null,
        // and isFirstPage and isLastPage then compare null with a page and return false.
        return (P) editFragment.getArguments().getSerializable(DATA_FRAGMENT_PAGE_TAG);
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default back handling runs, so leaving by back still
        // reports RESULT_OK with the edited dataset.
        this.saveResult();
        super.onBackPressed();
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    private int getPageIndex(P page) {
        if (page == null) {
            return 0;
        }
        // Identity comparison works because enum constants are singletons; example with pages A,
        // B, C: page C gives 2, and a null or unknown page gives 0.
        for (int i = 0; i < getPages().length; i++) {
            if (getPages()[i] == page) {
                return i;
            }
        }
        return 0;
    }

    private void saveResult() {
        // setResult only records the result, which reaches the caller once the activity finishes;
        // each caller here follows it with finish or the default back handling.
        Intent data = new Intent();
        data.putExtra(DATA_OBJECT, this.dataset);
        this.setResult(Activity.RESULT_OK, data);
    }

    public abstract class AbstractEditFormAdapter extends MobilbankPageFragmentStatePagerAdapter<P, Fragment>
            implements LinePageCounter {
        public AbstractEditFormAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // The position picks the page from getPages; the fragment is registered with the base
            // adapter through addPage and then tagged, so getFragment must return a fragment that
            // already has an arguments bundle.
            P page = getPages()[position];
            Fragment fragment = getFragment(page);
            addPage(fragment, page);
            fragment.getArguments().putSerializable(DATA_FRAGMENT_PAGE_TAG, page);
            return fragment;
        }

        protected abstract Fragment getFragment(P page);

        @Override
        public int getCount() {
            // Both the pager count and the line indicator count come from getPages, so the two
            // always match.
            return getPages().length;
        }

        @Override
        public int getLinePageCount() {
            return getPages().length;
        }
    }
}
