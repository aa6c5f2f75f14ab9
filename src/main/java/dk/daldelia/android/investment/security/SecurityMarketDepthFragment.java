/*
 * Draws a security's order book as rows of bid and ask depth bars inside a LinearLayout. Details
 * arrive from the arguments in onActivityCreated or later through updateChart, and createChart
 * rebuilds every row each time, scaling all bars by the largest bid or ask quantity.
 */
package dk.daldelia.android.investment.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.OrderDepth;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.ui.DepthGraphAdapter;

public class SecurityMarketDepthFragment extends Fragment {

    /**
     * Argument key prefixed with the class name.
     */
    private static final String DATA_INVESTMENT_SECURITY_DETAILS = SecurityMarketDepthFragment.class.getName() + "DATA_INVESTMENT_SECURITY_DETAILS";
    private SecurityDetailsModel details;
    private LinearLayout chartContainer;

    public static SecurityMarketDepthFragment newInstance(SecurityDetailsModel details) {
        SecurityMarketDepthFragment fragment = new SecurityMarketDepthFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_INVESTMENT_SECURITY_DETAILS, details);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.security_market_depth_fragment, container, false);
        chartContainer = (LinearLayout) root.findViewById(R.id.marketDepthChart);

        // details is only set by onActivityCreated and updateChart, so this draws only when the
        // view is rebuilt while the fragment still holds its details.
        if(details != null) {
        	createChart();
        }
        
        return root;
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	Bundle data = getArguments();
    	if(data != null && data.containsKey(DATA_INVESTMENT_SECURITY_DETAILS)) {
    		details = (SecurityDetailsModel) data.getSerializable(DATA_INVESTMENT_SECURITY_DETAILS);
    	}
    	
    	// Runs even without details, in which case createChart does nothing.
    	createChart();
    }


    /**
     * Replaces the details and redraws; before the view exists the maximum is still computed but
     * no rows are added.
     */
    public void updateChart(SecurityDetailsModel details) {
        this.details = details;
        createChart();
    }

    private void createChart() {
		if(details != null && details.getOrderDepth() != null) {
			// Both maxima start at 0, so the scale is never negative; e.g. bids 100 and 250 with
			// asks 300 give a scale of 300.
			double depthMaxSale = 0.0;
			double depthMaxBuy = 0.0;
			DepthGraphAdapter adapter = new DepthGraphAdapter(getActivity(), details.getOrderDepth());
			for(int i=0; i < details.getOrderDepth().size(); i++) {
				OrderDepth od = details.getOrderDepth().get(i);
				double tempBid = od.getBid().getQuantity().getQuantity();
				if(tempBid > depthMaxBuy) {
					depthMaxBuy = tempBid;
				}
				double tempAsk = od.getAsk().getQuantity().getQuantity();
				if(tempAsk > depthMaxSale) {
					depthMaxSale = tempAsk;
				}
			}
	
			// One shared scale keeps bid and ask bars comparable.
			adapter.setDepthGraphMax(Math.max(depthMaxSale, depthMaxBuy));
			
			if(chartContainer != null) {
				// Old rows are removed first so redraws don't add duplicates.
				chartContainer.removeAllViews();
				for(int i = 0; i < details.getOrderDepth().size(); i++) {
					// A null convertView makes the adapter build a fresh row for each position,
					// added straight to the container.
					chartContainer.addView(adapter.getView(i, null, chartContainer));
				}
				chartContainer.invalidate();
			}
		}
	}
}
