/*
 * Shows several keyed groups as one flat list. Each ListGroup keeps its own rows: a header
 * divider, then a loader while loading or a no-content row once loading ended with no data, then
 * its data items. The adapter joins these in the order the groups were added. Callers move each
 * group through loading, addData or setData, and done; a call naming a known group, or one
 * covering all groups, then calls notifyDataSetChanged. getView draws the three base row kinds and
 * hands the rest to the subclass's getDataView.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractGroupListAdapter<LI extends AbstractGroupListAdapter.ListItem, LG extends AbstractGroupListAdapter.ListGroup<LI>> extends BaseAdapter {

	/**
	 * LinkedHashMap keeps groups in insertion order, which is their order on screen; putting an
	 * existing id again replaces that group but keeps its position.
	 */
	private Map<String, LG> tradeOrderGroups = null;
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

	public AbstractGroupListAdapter() {
		tradeOrderGroups = new LinkedHashMap<String, LG>();
	}

	/**
	 * A null id or group is ignored and no change is signalled.
	 */
	public void addGroup(String id, LG listGroup) {
		if (id != null && listGroup != null) {
			tradeOrderGroups.put(id, listGroup);
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends to the group's data; an id with no group is ignored.
	 */
	public void addData(String id, List<LI> items) {
		ListGroup<LI> orderGroup = tradeOrderGroups.get(id);
		if (orderGroup != null) {
			orderGroup.addData(items);
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the group's data instead of appending; an id with no group is ignored.
	 */
	public void setData(String id, List<LI> items) {
		ListGroup<LI> orderGroup = tradeOrderGroups.get(id);
		if (orderGroup != null) {
			orderGroup.setData(items);
			notifyDataSetChanged();
		}
	}

	public boolean isLoading(String id) {
		ListGroup<LI> orderGroup = tradeOrderGroups.get(id);
		if (orderGroup.isLoading()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True while at least one group is loading.
	 */
	public boolean isLoading() {
		for (LG orderGroup : tradeOrderGroups.values()) {
			if (orderGroup.isLoading())
				return true;
		}
		return false;
	}

	public void loading(String id) {
		ListGroup<LI> orderGroup = tradeOrderGroups.get(id);
		if (orderGroup != null) {
			orderGroup.loading();
			notifyDataSetChanged();
		}
	}

	public void loading() {
		if (tradeOrderGroups != null && tradeOrderGroups.size() > 0) {
			for (LG orderGroup : tradeOrderGroups.values()) {
				orderGroup.loading();
			}
			notifyDataSetChanged();
		}
	}

	public void done() {
		if (tradeOrderGroups != null && tradeOrderGroups.size() > 0) {
			for (LG orderGroup : tradeOrderGroups.values()) {
				orderGroup.done();
			}
			notifyDataSetChanged();
		}
	}

	public void done(String id) {
		ListGroup<LI> orderGroup = tradeOrderGroups.get(id);
		if (orderGroup != null) {
			orderGroup.done();
			notifyDataSetChanged();
		}
	}

    /**
     * An id with no group counts as empty.
     */
    public boolean isEmpty(String id) {
        ListGroup<LI> orderGroup = tradeOrderGroups.get(id);
        if (orderGroup != null) {
            return orderGroup.isEmpty();
        }
        return true;
    }

	@Override
	public int getCount() {
		return getAllItems().size();
	}

	@Override
	public LI getItem(int position) {
		return getAllItems().get(position);
	}

	/**
	 * Converts a ListView position to an adapter position by removing header rows; with one header
	 * view, a click at position 3 maps to item 2.
	 */
	public LI getSelectedItem(ListView listView, int position) {
		return getItem(position - listView.getHeaderViewsCount());
	}

	/**
	 * Builds a new flat list on every call, so getCount, getItem and getView each walk all groups.
	 */
	private List<LI> getAllItems() {
		List<LI> items = new ArrayList<LI>();
		for (LG orderGroup : tradeOrderGroups.values()) {
			items.addAll(orderGroup.getItems());
		}
		return items;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		LI item = getItem(position);
		return item.getType();
	}

	protected abstract int getSubViewTypeCount();

	@Override
	public int getViewTypeCount() {
		// divider, loader and no-content types plus the subclass types
		return getSubViewTypeCount() + 3;
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItem(position).getType();
		return type > ListItem.TYPE_NO_CONTENT;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LI listItem = getItem(position);
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int type = listItem.getType();
		switch (type) {
		case ListItem.TYPE_DIVIDER: {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.trade_order_divider, parent, false);
			}
			HeaderOneLine header = (HeaderOneLine) convertView;

			header.setTextFirst(listItem.getLabel());
		}
			break;
		case ListItem.TYPE_LOADER: {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.loadmore_listitem, parent, false);
			}
		}
			break;

		case ListItem.TYPE_NO_CONTENT: {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.empty_item, parent, false);
			}
			// Visibility is set on every bind, so a recycled empty row is always shown.
			convertView.setVisibility(View.VISIBLE);
			TextView empty = ViewHolder.getTextView(convertView, android.R.id.empty);
			empty.setText(listItem.getLabel());

		}
			break;

		default: {
			convertView = getDataView(position, convertView, parent);
		}
		}

		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	protected abstract View getDataView(int position, View convertView, ViewGroup parent);

	/**
	 * Holds one group's data and the list of rows shown for it. The rows are rebuilt in
	 * dataChanged after every change to state or data, so getItems always returns the current
	 * list.
	 */
	public abstract static class ListGroup<T extends ListItem> {

		private List<T> items;
		private final T loaderItem;
		private T noContent;
		private boolean loading = false;
		private List<T> data = new ArrayList<T>();
		private final T dividerHeader;
		private final String emptyLabel;

		/**
		 * The abstract factories are called here, before the subclass's fields are set, so
		 * overrides must not depend on them.
		 */
		public ListGroup(String headerText, String emptyText) {
			items = new ArrayList<T>();
			dividerHeader = getHeaderDividerListItem(headerText);
			loaderItem = getLoaderListItem();
			emptyLabel = emptyText;
			// The first build holds only the divider, because the group is not loading and
			// noContent is still null.
			dataChanged();
		}

		public List<T> getItems() {
			return items;
		}

		public boolean isLoading() {
			return loading;
		}

        public boolean isEmpty() {
            return data == null || data.isEmpty();
        }

		public void loading() {
			loading = true;
			dataChanged();
		}

		/**
		 * Only done creates the no-content row, so an empty group shows it only after loading has
		 * finished; if data exists at that point, the row is dropped.
		 */
		public void done() {
			loading = false;
			if (data == null || data.size() == 0) {
				noContent = getNoContentListItem(emptyLabel);
			} else {
				noContent = null;
			}
			dataChanged();
		}

		public void addData(List<T> newItems) {
			if (newItems != null) {
				data.addAll(newItems);
				dataChanged();
			}
		}

		/**
		 * Starts a fresh data list, then reuses addData to fill it and rebuild the rows.
		 */
		public void setData(List<T> newItems) {
			data = new ArrayList<T>();
			addData(newItems);
		}

		/**
		 * Row order is divider, then loader or no-content, then data. A loading group holding two
		 * items gives divider, loader, item, item; a finished empty group gives divider,
		 * no-content.
		 */
		private void dataChanged() {
			items = new ArrayList<T>();

			items.add(dividerHeader);

			if (isLoading()) {
				items.add(loaderItem);
			} else if (noContent != null && data.isEmpty()) {
				items.add(noContent);
			}

			items.addAll(data);
		}

		protected abstract T getLoaderListItem();

		protected abstract T getNoContentListItem(String text);

		protected abstract T getHeaderDividerListItem(String headerText);
	}

	public static class ListItem {
		public static final int TYPE_DIVIDER = 0;
		public static final int TYPE_LOADER = 1;
		public static final int TYPE_NO_CONTENT = 2;

		public static final ListItem LOADER_ITEM = new ListItem(null, TYPE_LOADER);

		private final String label;
		private final int type;

		public ListItem(String label) {
			this(label, TYPE_DIVIDER);
		}

		public static ListItem createNoContentItem(String noContentText) {
			return new ListItem(noContentText, TYPE_NO_CONTENT);
		}

		public ListItem(String label, int type) {
			this.label = label;
			this.type = type;
		}

		public String getLabel() {
			return label;
		}

		public int getType() {
			return type;
		}

	}
}
