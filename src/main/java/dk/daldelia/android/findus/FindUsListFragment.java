/*
 * Lists ATMs and branches sorted by distance, narrowed by a type filter and by search text. The
 * hosting activity must implement Callback: it receives item selections and the search-listener
 * handoff. The lists are supplied through done and shown through onFilterChanged. Data flows from
 * atmList and branchList into adapterList via refillAdapterList. Search text then filters
 * adapterList into queryList, which replaces the adapter's list. Only the filter type survives
 * state saving, and done only stores lists, so the adapter changes only when onFilterChanged or a
 * query runs.
 */
package dk.daldelia.android.findus;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.findus.FindUsActivity.FilterType;
import dk.daldelia.android.findus.model.Atm;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.findus.model.FindUsEntityInterface;
import dk.daldelia.android.findus.service.FindUsAbstractService.TypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FindUsListFragment extends AbstractTaskFragment implements FilterChangedListener ,SearchView.OnQueryTextListener {

    /**
     * Keys are prefixed with the class name so they do not clash with other entries in the same
     * bundle.
     */
    private static final String DATA_FINDUS_BRANCHLIST = FindUsListFragment.class.getName() + "DATA_FINDUS_BRANCHLIST";
    private static final String DATA_FINDUS_ATMLIST = FindUsListFragment.class.getName() + "DATA_FINDUS_ATMLIST";
    private static final String DATA_FINDUS_CURRENTFILTERTYPE = FindUsListFragment.class.getName() + "DATA_FINDUS_CURRENTFILTERTYPE";
    private static final String DATA_USER_LOCATION_ENABLED = FindUsListFragment.class.getName() + "DATA_USER_LOCATION_ENABLED";

	private ArrayList<Atm> atmList;
	private ArrayList<Branch> branchList;
	private FindUsListAdapter adapter;
	private FilterType currentFilterType;
	private ArrayList<FindUsEntityInterface> adapterList;
	private ArrayList<FindUsEntityInterface> queryList;
	private Callback listener;
	

	/**
	 * The location flag goes into the arguments and is read back by isUserLocationEnabled on each
	 * row render.
	 */
	static FindUsListFragment newInstance(boolean userLocationEnabled) {
        final FindUsListFragment fragment = new FindUsListFragment();
        final Bundle args = new Bundle();
        args.putBoolean(DATA_USER_LOCATION_ENABLED, userLocationEnabled);
        
        fragment.setArguments(args);
        return fragment;
    }
	
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement Callback.
		listener = (Callback) activity;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.findus_list_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        final ListView listView = (ListView) getView().findViewById(R.id.findus_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
            public void onItemClick(AdapterView<?> adapterView, View target, int position, long id) {
                // The row position indexes the adapter's current list, sorted and possibly
                // search-filtered; both branches differ only in the TypeEnum passed.
                final FindUsEntityInterface clickedItem = (FindUsEntityInterface) listView.getAdapter().getItem(position);
                if (clickedItem.isAtm()) {
					listener.onAtmOrBranchSelected(clickedItem.getName(), clickedItem.getLatitude(), clickedItem.getLongitude(),
							TypeEnum.ATM);
                } else {
					listener.onAtmOrBranchSelected(clickedItem.getName(), clickedItem.getLatitude(), clickedItem.getLongitude(),
							TypeEnum.BRANCH);
                }
            }
        });
        // Adapter and lists are created once per fragment instance and reused when only the view
        // is recreated.
        if (adapter == null) {
	        adapter = new FindUsListAdapter();
	        queryList = new ArrayList<FindUsEntityInterface>();
	        adapterList = new ArrayList<FindUsEntityInterface>();
        }
        listView.setAdapter(adapter);
        if (savedInstanceState != null) {
	        final FilterType savedFilterType = (FilterType) savedInstanceState.getSerializable(DATA_FINDUS_CURRENTFILTERTYPE);
	        // On restore, the saved filter is applied at once if both lists are already present;
	        // otherwise it is only remembered.
	        if (atmList != null && branchList != null) {
		        onFilterChanged(savedFilterType);
	        } else {
		        currentFilterType = savedFilterType;
	        }
        }
		// Hands this fragment to the activity so search text reaches onQueryTextChange.
		listener.queryTextListenerReady(this);
	}
	
	@Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the filter type is saved; the ATM and branch lists are not.
        bundle.putSerializable(DATA_FINDUS_CURRENTFILTERTYPE, currentFilterType);
    }
    
	@Override
	public void onFilterChanged(FilterType newFilterType) {
		if (newFilterType == null) {
			// A null filter, e.g. from saved state where none was ever set, falls back to showing
			// everything.
			newFilterType = FilterType.ALL;
		}
		currentFilterType = newFilterType;
		refillAdapterList(newFilterType);
	}

	/**
	 * Requires done to have run first so both lists are non-null; any type other than ALL or ATM
	 * shows branches only.
	 */
	private void refillAdapterList(FilterType type) {
		adapterList.clear();
		if (type == FilterType.ALL) {
			adapterList.addAll(getAtmList());
			adapterList.addAll(getBranchList());
		} else if (type == FilterType.ATM) {
			adapterList.addAll(getAtmList());
		} else {
			adapterList.addAll(getBranchList());
		}
		// The adapter keeps this same list object and sorts it in place.
		adapter.setList(adapterList);
	}

	public void done(final ArrayList<Atm> atmList, final ArrayList<Branch> branchList) {
		// Null inputs become empty lists; nothing is displayed until onFilterChanged runs.
		setAtmList(atmList != null ? atmList : new ArrayList<Atm>());
		setBranchList(branchList != null ? branchList : new ArrayList<Branch>());
	}
	
    private class FindUsListAdapter extends BaseAdapter {

        private List<FindUsEntityInterface> list;
        
        
        /**
         * Sorts ascending by getDistance; Collections.sort is stable, so equal distances keep
         * insertion order, ATMs before branches under ALL.
         */
        private void sortByDistance() {
    		final Comparator<FindUsEntityInterface> mComparator = new Comparator<FindUsEntityInterface>() {	
    			public int compare(FindUsEntityInterface selectedPlace, FindUsEntityInterface nextPlace) {
    				return selectedPlace.getDistance().compareTo(nextPlace.getDistance());
    			}
    		};
	    	 Collections.sort(list,mComparator);
    	}
    	@Override
        public int getCount() {
            // Reports zero rows until setList has been called.
            return list == null ? 0 : list.size();
        }

        @Override
		public FindUsEntityInterface getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View target, final ViewGroup container) {
            // Inflates a row only when no recycled view is offered.
            if (target == null) {
                target = getActivity().getLayoutInflater().inflate(R.layout.findus_list_item, container, false);
            }

            final FindUsEntityInterface fuei = list.get(position);
            final TextView name = (TextView) ViewHolder.get(target, android.R.id.text1);
            final TextView address = (TextView) ViewHolder.get(target, android.R.id.text2);
            final TextView distance = (TextView) ViewHolder.get(target, R.id.findUs_Distance);
            name.setText(fuei.getName());
			address.setText(fuei.getAddress());
			if (isUserLocationEnabled()) {
				distance.setText(fuei.getStringDistance());
			} else {
				// Without user location the distance field is hidden.
				distance.setVisibility(View.GONE);
			}

            return target;
        }
		/**
		 * Takes the caller's list by reference, sorts it in place and redraws.
		 */
		public void setList(ArrayList<FindUsEntityInterface> adapterList) {
			this.list = adapterList;
			sortByDistance();
			notifyDataSetChanged();
		}
    }
    
    /**
     * Implemented by the hosting activity; onAttach casts to it.
     */
    interface Callback {
    	public void onAtmOrBranchSelected(String title, float latitude, float longitude, TypeEnum atmOrBranch);
		public void queryTextListenerReady(SearchView.OnQueryTextListener queryTextListener);
    }
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView.
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		queryTextChanged(newText);
		return false;
	}

	/**
	 * Does nothing before onActivityCreated has created adapterList. Each query restarts from
	 * adapterList, so the active type filter still applies.
	 */
	public void queryTextChanged(String query) {
		if (adapterList != null) {
			queryList.clear();
			final Locale locale = Locale.getDefault();
			for (FindUsEntityInterface fuei : adapterList) {
				final String name = fuei.getName().toLowerCase(locale);
				final String address = fuei.getAddress().toLowerCase(locale);
				final String queryParam = query.toString().toLowerCase(locale);
				// Case-insensitive substring match on name or address, e.g. query "Main" matches
				// address "12 main street"; an empty query matches every item.
				if (name.contains(queryParam) || address.contains(queryParam)) {
					queryList.add(fuei);
				}
			}
			// The adapter now shows queryList; the next refillAdapterList swaps it back to
			// adapterList.
			adapter.setList(queryList);
		}
	}

	public ArrayList<Atm> getAtmList() {
		return atmList;
	}
	private void setAtmList(ArrayList<Atm> atmList) {
		this.atmList = atmList;
	}

	public ArrayList<Branch> getBranchList() {
		return branchList;
	}
	private void setBranchList(ArrayList<Branch> branchList) {
		this.branchList = branchList;
	}
	private boolean isUserLocationEnabled() {
		// Reads the flag stored by newInstance.
		return getArguments().getBoolean(DATA_USER_LOCATION_ENABLED);
	}
}
