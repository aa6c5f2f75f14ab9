package dk.daldelia.android.util;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Like MobilbankFragmentStatePagerAdapter, but the pages stay in the fragment manager
 * (FragmentPagerAdapter). Keeps the fragments the pager currently holds, keyed by position.
 */
public abstract class MobilbankFragmentPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {
	private SparseArray<T> registeredFragments = new SparseArray<T>();

	public MobilbankFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		T fragment = (T) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		registeredFragments.remove(position);
	}

	public T getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}
}
