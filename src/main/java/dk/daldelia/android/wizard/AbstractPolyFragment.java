package dk.daldelia.android.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.R;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Support fragment that will manager polymorphic fragments. first time this
 * fragment is added to the back stack, an array of pages are loaded into cache
 * as well as the sub fragments. Change of dataset will recolate state of ui
 * from the data.
 *
 * @param <T> type
 * @param <P> pages
 */
public abstract class AbstractPolyFragment<T extends Serializable, P extends Serializable>
        extends AbstractTaskFragment implements ResetFragment {

    /**
     * Same key for the arguments and the saved state, so either can supply the dataset in
     * onActivityCreated.
     */
    private static final String DATA_GENERIC_DATASET = AbstractPolyFragment.class
            .getName() + ".genericDataset";

    /**
     * Created in onActivityCreated with one fragment per page. Calls that read it, such as reset
     * and setGenericDataset, rely on that having run.
     */
    private HashMap<P, Fragment> fragmentMap;
    private P currentPage;
    private T genericDataset;

    /**
     * onActivityCreated falls back to getArguments(), so the fragment's arguments should come from
     * this bundle.
     */
    public static <T extends Serializable> Bundle newBundle(final T genericDataset) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_GENERIC_DATASET, genericDataset);
        return bundle;
    }

    protected abstract P[] getPages();

    /**
     * Called when the given page should update its dato to reflect the new
     * dataset.
     *
     * @param page    the page
     * @param oldT    the old dat aset
     * @param newT    the new dataset
     * @param visible flag indicating wether the given current page is the
     *                currently visible one.
     * @param f       fragment to update
     */
    protected abstract void updateFragment(P page, T oldT, T newT,
                                           final Fragment f, boolean visible);

    /**
     * Passes the hint on to the visible sub fragment so it gets the same visibility as this
     * container.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        final Fragment activeFragment = getActiveFragment();
        if (activeFragment != null) {
            getActiveFragment().setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Only sub fragments that implement ResetFragment are reset. A page with no entry gives null,
     * which fails the instanceof test and is skipped.
     */
    @Override
    public void reset() {
        for (final P page : getPages()) {
            final Fragment f = fragmentMap.get(page);
            if (f instanceof ResetFragment) {
                ((ResetFragment) f).reset();
            }
        }
    }

    /**
     * Get the visible fragment.
     *
     * @return the {@link Fragment} that is currently visible in this ui.
     */
    private Fragment getActiveFragment() {
        // The field is assigned in onActivityCreated and in setGenericDataset.
        if (currentPage == null) {
            return null;
        }

        return fragmentMap.get(currentPage);
    }

    /**
     * Inflates the container layout for the sub fragments.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.abstract_poly_fragment, container,
                false);
    }

    /**
     * Calculate current page and create sub fragments.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentMap = new HashMap<P, Fragment>(2);

        // A dataset already given by setGenericDataset is kept. Otherwise saved state wins over
        // the arguments.
        if (genericDataset == null) {
            if (savedInstanceState != null
                    && savedInstanceState.containsKey(DATA_GENERIC_DATASET)) {
                genericDataset = (T) savedInstanceState
                        .getSerializable(DATA_GENERIC_DATASET);
            } else {
                genericDataset = (T) getArguments().getSerializable(
                        DATA_GENERIC_DATASET);
            }
        }

        // Only the fragment for this page goes into the container. The other pages are created and
        // cached but not added.
        currentPage = getCurrentPage(genericDataset);
        final FragmentTransaction transaction = this.getChildFragmentManager()
                .beginTransaction();
        for (final P p : getPages()) {
            Fragment f = fragmentMap.get(p);
            if (f == null) {
                f = getNewFragment(p, genericDataset);
                fragmentMap.put(p, f);
            }

            // Pages are compared by identity, so P should have exactly one instance per page, as
            // enum constants do.
            if (p == currentPage) {
                transaction.replace(R.id.container, f);
            }
        }
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dataset is written into the arguments, not into outState. On recreation the
        // arguments branch in onActivityCreated reads it back.
        getArguments().putSerializable(DATA_GENERIC_DATASET, genericDataset);
    }

    /**
     * Polymorphicaly create fragment.
     *
     * @param page        the page
     * @param genericData dataset
     *
     * @return new fragment
     */
    protected abstract Fragment getNewFragment(P page, T genericData);

    /**
     * Called to calculate what current page the state is on. This function is
     * where discrimenation must take place based on the diven dataset type.
     *
     * @param dataset dataset
     *
     * @return the page type calculated
     */
    protected abstract P getCurrentPage(T dataset);

    /**
     * Set dataset.
     *
     * @param genericDataset the new dataset
     */
    public void setGenericDataset(final T genericDataset) {
        // The container is only replaced when the page actually changes. Every page is still told
        // about the new dataset.
        final P newPage = getCurrentPage(genericDataset);

        if (newPage != currentPage) {
            final FragmentTransaction transaction = this.getChildFragmentManager()
                    .beginTransaction();
            // The page's toString() becomes the fragment tag.
            transaction.replace(R.id.container, fragmentMap.get(newPage),
                    newPage.toString()
            );

            transaction.addToBackStack(null);
            transaction.commit();
            currentPage = newPage;
        }

        for (final P page : getPages()) {
            updateFragment(page, this.genericDataset, genericDataset,
                    fragmentMap.get(page), newPage == page
            );
        }
        // Assigned last, so updateFragment above still receives the previous dataset as oldT.
        this.genericDataset = genericDataset;
    }
}
