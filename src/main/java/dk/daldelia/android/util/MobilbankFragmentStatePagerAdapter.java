/*
 * Keeps a record of the fragments a FragmentStatePagerAdapter currently has alive, keyed by pager
 * position, so callers can fetch one by position, iterate over all of them, or look up a
 * fragment's position. instantiateItem records each fragment after the superclass creates or
 * restores it, and destroyItem drops that position, so the record follows what the pager holds.
 */
package dk.daldelia.android.util;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Iterator;

public abstract class MobilbankFragmentStatePagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {
	private SparseArray<T> registeredFragments = new SparseArray<T>();

	public MobilbankFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void clearRegisteredFragments() {
		registeredFragments = new SparseArray<T>();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		T fragment = (T)super.instantiateItem(container, position);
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

	/**
	 * Walks the live fragments in ascending position order by array index. The size is re-read on
	 * every hasNext call. remove is not supported.
	 */
	public Iterator<T> iterator() {
		return new Iterator<T>(){
			int index = 0;

			@Override
			public boolean hasNext() {
				return registeredFragments.size() > index;
			}

			@Override
			public T next() {
				return registeredFragments.valueAt(index++);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	public int getPosition(T fragment) {
		// Returns the pager position of the fragment, or -1 if absent.
		int index = registeredFragments.indexOfValue(fragment);
		// indexOfValue matches by identity, so only the exact registered instance is found.
		return index < 0 ? -1 : registeredFragments.keyAt(index);
	}
}
