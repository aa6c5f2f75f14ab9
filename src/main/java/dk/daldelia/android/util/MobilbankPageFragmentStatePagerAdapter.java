/*
 * Adds a second registry keyed by a serializable page value that is stored inside each fragment's
 * argument bundle. addPage must tag the fragment before the pager instantiates it, because
 * getPage(position) reads the value back from the arguments. instantiateItem calls super first so
 * that the position lookup finds the fragment. destroyItem reads the page before super removes the
 * position entry, since the page cannot be found afterwards.
 */
package dk.daldelia.android.util;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class MobilbankPageFragmentStatePagerAdapter<P extends Serializable, F extends Fragment> extends MobilbankFragmentStatePagerAdapter<F> {
	private static final String DATA_PAGE = MobilbankPageFragmentStatePagerAdapter.class.getName() + ".Page";
	private Map<P, F> registeredPages = new HashMap<P, F>();

	public MobilbankPageFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public void clearRegisteredFragments() {
		super.clearRegisteredFragments();
		registeredPages = new HashMap<P, F>();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		F fragment = (F) super.instantiateItem(container, position);
		registeredPages.put(getPage(position), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		P page = getPage(position);
		if (page == null) {
			throw new IllegalStateException("How can this be null?");
		}
		super.destroyItem(container, position, object);
		registeredPages.remove(page);
	}

	public F getRegisteredPage(P page) {
		return registeredPages.get(page);
	}

	public F addPage(F fragment, P page) {
		// The fragment must already have an arguments bundle; with none, getArguments() returns
		// null and this call throws.
		fragment.getArguments().putSerializable(DATA_PAGE,  page);
		return fragment;
	}
	
	public P getPage(int position) {
		return getRegisteredFragment(position) != null ? (P)getRegisteredFragment(position).getArguments().getSerializable(DATA_PAGE) : null;
	}

	/**
	 * A linear scan that compares by identity (==) rather than equals; it returns null when the
	 * fragment is not registered.
	 */
	public P getPage(F fragment) {
		for (P page : registeredPages.keySet()) {
			if (registeredPages.get(page) == fragment) {
				return page;
			}
		}
		return null;
	}
}
