/*
 * Binds the rows of a grouped list that mixes trade orders and custody transactions to one shared
 * row layout. AbstractGroupListAdapter draws the divider, loader and no-content rows itself and
 * passes every other row to getDataView, which picks a mapper from the item's type. Both mappers
 * fill the same five text fields, blank any field they have no value for, and format dates through
 * getFormattedDate. The nested item class holds at most one of the two payloads; divider, loader
 * and no-content items carry only a label.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.DateFormatHelper;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.investment.model.OrderType;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.model.TradeType;
import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

import java.text.DateFormat;
import java.util.Date;

public class TradeOrderAdapter extends AbstractGroupListAdapter<TradeOrderAdapter.TradeOrderAdapterListItem, TradeOrderAdapterGroup> {

	@Override
	protected View getDataView(int position, View convertView, ViewGroup parent) {
		TradeOrderAdapterListItem item = getItem(position);
		// Both data types use this same layout, so a recycled row of either type already has the
		// expected fields and is filled again without inflating.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custody_movement_list_item, parent, false);
		}

		int type = item.getType();
		switch (type) {
		case TradeOrderAdapterListItem.TYPE_ORDER:
			mapOrderView(item.getTradeOrderListItem(), convertView);
			break;
		case TradeOrderAdapterListItem.TYPE_CUSTODY_TRANSACTION:
			mapCustodyTransactionView(item.getCustodyTransaction(), convertView);
			break;
		// The base getView handles types 0 to 2, so only types 3 and 4 reach this switch; any
		// other type returns the view unfilled.
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Each field is looked up and skipped if the layout lacks it. Every branch writes a value,
	 * possibly empty, so no text from the row this view showed before is left behind.
	 */
	private void mapCustodyTransactionView(CustodyTransaction custodyTransaction, View root) {
		Context context = root.getContext();

		TextView action = (TextView) root.findViewById(R.id.custody_movement_list_item_action);
		if (action != null) {
			switch (custodyTransaction.getTransactionType()) {
			case SELL:
				action.setText(context.getString(R.string.investment_trade_sell));
				break;
			case BUY:
				action.setText(context.getString(R.string.investment_trade_buy));
				break;
			// OTHER gets no buy or sell word here; the amount field shows its description instead.
			case OTHER:
			default:
				action.setText(context.getString(R.string.emptyString));
				break;
			}
		}

		TextView subject = ViewHolder.getTextView(root, R.id.custody_movement_List_item_name);
		if (subject != null) {
			subject.setText(custodyTransaction.getSecurityName());
		}

		TextView value = (TextView) ViewHolder.get(root, R.id.custody_movement_List_item_value);
		if (value != null) {
			if (custodyTransaction.getTransactionPrice() != null) {
				value.setText(custodyTransaction.getTransactionPrice().getLocalizedValueWithCurrency());
			} else {
				// Set to "" rather than left alone, which clears a price left over from a recycled
				// row.
				value.setText("");
			}
		}

		TextView amount = (TextView) ViewHolder.get(root, R.id.custody_movement_List_item_amount);
		if (amount != null) {
			// For OTHER the amount slot shows the transaction type text instead of a stock price,
			// even when a price exists.
			if (CustodyTransaction.TransactionType.OTHER.equals(custodyTransaction.getTransactionType())) {
				amount.setText(custodyTransaction.getTransactionTypeText());
			} else {
				if (custodyTransaction.getStockPrice() != null) {
					amount.setText(custodyTransaction.getStockPrice().getLocalizedValueWithCurrency());
				} else {
					amount.setText("");
				}
			}
		}

		TextView date = (TextView) ViewHolder.get(root, R.id.custody_movement_List_item_date);
		if (date != null) {
			date.setText(getFormattedDate(custodyTransaction.getTransactionDate().getTimestamp()));
		}

	}

	/**
	 * Uses the DateFormat from DateFormatHelper when it returns one, and falls back to the app
	 * configuration's formatDate when it returns null.
	 */
	private String getFormattedDate(Date custodyMovementDate) {
		DateFormat formatter = DateFormatHelper.getDateFormat();
		if (formatter != null) {
			return formatter.format(custodyMovementDate);
		} else {
			return MobilebankConfiguration.getInstance().formatDate(custodyMovementDate);
		}
	}

	/**
	 * Fills the same fields as the custody mapper from a trade order: buy or sell word, security
	 * name, price, amount or quantity, and expiry.
	 */
	private void mapOrderView(TradeOrderListItem orderItem, View root) {
		Context context = root.getContext();
		TradeType trade = orderItem.getTradeType();

		TextView type = (TextView) root.findViewById(R.id.custody_movement_list_item_action);
		// Unlike the other fields, the action field has no null check, so the layout must contain
		// it; any trade type other than BUY or SELL shows blank.
		switch (trade) {
		case BUY:
			type.setText(context.getString(R.string.investment_trade_buy));
			break;
		case SELL:
			type.setText(context.getString(R.string.investment_trade_sell));
			break;
		default:
			type.setText("");
			break;
		}

		TextView subject = ViewHolder.getTextView(root, R.id.custody_movement_List_item_name);
		if (subject != null) {
			subject.setText(orderItem.getSecurity().getName());
		}

		TextView value = (TextView) ViewHolder.get(root, R.id.custody_movement_List_item_value);
		if (value != null) {
			// The price is blank for an ORDER that is not completed, and whenever the price or its
			// localized text is null. Short-circuit evaluation means getLocalizedValueWithCurrency
			// is only called after the price is known to be non-null.
			if ((OrderType.ORDER.equals(orderItem.getOrderType()) && !orderItem.isCompleted()) || (orderItem.getOrderAmount().getPrice() == null)
					|| (orderItem.getOrderAmount().getPrice().getLocalizedValueWithCurrency() == null)) {
				value.setText("");
			} else {
				value.setText(orderItem.getOrderAmount().getPrice().getLocalizedValueWithCurrency());
			}
		}

		TextView amount = (TextView) ViewHolder.get(root, R.id.custody_movement_List_item_amount);
		if (amount != null) {
			// Amount wins over quantity: an order with both shows the investment_amount label, ":
			// " and the amount. Only when the amount or its localized text is null does it show
			// the number label and quantity; with neither, the field is blank.
			if ((orderItem.getOrderAmount().getAmount() != null) && (orderItem.getOrderAmount().getAmount().getLocalizedValueWithCurrency() != null)) {
				amount.setText(context.getString(R.string.investment_amount) + ": " + orderItem.getOrderAmount().getAmount().getLocalizedValueWithCurrency());
			} else if ((orderItem.getOrderAmount().getQuantity() != null) && (orderItem.getOrderAmount().getQuantity().getLocalizedQuantity() != null)) {
				amount.setText(context.getString(R.string.investment_number_label) + ": " + orderItem.getOrderAmount().getQuantity().getLocalizedQuantity());
			} else {
				amount.setText("");
			}
		}

		TextView date = (TextView) ViewHolder.get(root, R.id.custody_movement_List_item_date);
		if (date != null) {
			// Shows the investment_expires label followed by ": " and the formatted expiration
			// date, or blank for an order with no expiration.
			if (orderItem.getExpiration() != null) {
				String formmattedDate = getFormattedDate(orderItem.getExpiration().getTimestamp());
				date.setText(context.getString(R.string.investment_expires) + ": " + formmattedDate);
			} else {
				date.setText("");
			}
		}
	}

	/**
	 * Counts TYPE_ORDER and TYPE_CUSTODY_TRANSACTION; the base adds three for its own rows, giving
	 * five view types, numbered 0 to 4.
	 */
	@Override
	protected int getSubViewTypeCount() {
		return 2;
	}

	/**
	 * Wraps either a custody transaction or a trade order as one list row; the row type set at
	 * construction decides which getter getDataView reads.
	 */
	public static class TradeOrderAdapterListItem extends ListItem {
		/**
		 * These continue after the base types 0, 1 and 2, so every type stays unique and below
		 * getViewTypeCount, which ListView requires of getItemViewType.
		 */
		public static final int TYPE_ORDER = 3;
		public static final int TYPE_CUSTODY_TRANSACTION = 4;
		/**
		 * One shared instance: every TradeOrderAdapterGroup returns it as its loader row.
		 */
		public static final TradeOrderAdapterListItem LOADER_ITEM = new TradeOrderAdapterListItem(null, null, null, TYPE_LOADER);

		private final CustodyTransaction custodyTransaction;
		private final TradeOrderListItem tradeOrderListItem;

		public TradeOrderAdapterListItem(CustodyTransaction custodyTransaction) {
			this(custodyTransaction, null, null, TYPE_CUSTODY_TRANSACTION);
		}

		public TradeOrderAdapterListItem(TradeOrderListItem tradeOrderListItem) {
			this(null, tradeOrderListItem, null, TYPE_ORDER);
		}

		public static TradeOrderAdapterListItem createNoContentItem(String noContentText) {
			return new TradeOrderAdapterListItem(null, null, noContentText, TYPE_NO_CONTENT);
		}

		public static TradeOrderAdapterListItem createHeaderDividerItem(String headerText) {
			return new TradeOrderAdapterListItem(null, null, headerText, TYPE_DIVIDER);
		}

		/**
		 * Single place where fields are set; the public constructors and factories each fix the
		 * type that matches the payload they pass.
		 */
		private TradeOrderAdapterListItem(CustodyTransaction custodyTransaction, TradeOrderListItem tradeOrderListItem, String label, int type) {
			super(label, type);
			this.custodyTransaction = custodyTransaction;
			this.tradeOrderListItem = tradeOrderListItem;
		}

		public TradeOrderListItem getTradeOrderListItem() {
			return tradeOrderListItem;
		}

		public CustodyTransaction getCustodyTransaction() {
			return custodyTransaction;
		}
	}

}
