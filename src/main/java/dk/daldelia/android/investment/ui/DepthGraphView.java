/*
 * Shows one order-depth row as a bar graph comparing bid and ask quantities, plus their localized
 * quantity and price texts. The constructor inflates depth_graph_item into this layout and caches
 * its child views. setDepthGraphMax stores the scale, and setData then hands the two quantities
 * and that scale to the GraphCanvas and fills the four text views. The scale must be set before
 * setData, since setData reads it only at that moment.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.OrderDepth;

public class DepthGraphView extends LinearLayout {

	private TextView bidQuantityView;
	private TextView bidPriceView;

	private TextView offerQuantityView;
	private TextView offerPriceView;

	private GraphCanvas canvas;

	/**
	 * Scale passed to the canvas on each setData call; it stays 0 until setDepthGraphMax is
	 * called.
	 */
	private double maxValue;

	public DepthGraphView(Context context) {
		this(context, null);
	}

	public DepthGraphView(Context context, AttributeSet atts) {
		super(context, atts);
		setup(context);
	}

	private void setup(Context context) {
		LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflator.inflate(R.layout.depth_graph_item, this, true);

		canvas = findViewById(R.id.depth_graph_bar_canvas);
		bidQuantityView = findViewById(R.id.depth_graph_bid_quantity);
		bidPriceView = findViewById(R.id.depth_graph_bid_price);
		offerQuantityView = findViewById(R.id.depth_graph_offer_quantity);
		offerPriceView = findViewById(R.id.depth_graph_offer_price);
	}

	public void setDepthGraphMax(double maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setData(OrderDepth orderDepth) {
		// The bid quantity becomes the canvas's left bar and the ask quantity its right bar.
		canvas.setBarValues(orderDepth.getBid().getQuantity().getQuantity(), orderDepth.getAsk().getQuantity().getQuantity());
		canvas.setMaxValue(maxValue);

		bidQuantityView.setText(orderDepth.getBid().getQuantity().getLocalizedQuantity());
		bidPriceView.setText(orderDepth.getBid().getPrice().getLocalizedValue());
		offerQuantityView.setText(orderDepth.getAsk().getQuantity().getLocalizedQuantity());
		offerPriceView.setText(orderDepth.getAsk().getPrice().getLocalizedValue());
	}
}
