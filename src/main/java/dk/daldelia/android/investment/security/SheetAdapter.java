/*
 * List adapter that shows the title of each Link and opens its URL with an ACTION_VIEW intent when
 * a row is tapped.
 */
package dk.daldelia.android.investment.security;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.Link;

import java.util.ArrayList;
import java.util.List;

public class SheetAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Held by reference, not copied; addItems appends to this same list.
	 */
	private List<Link> data = null;

	public SheetAdapter(Context c, List<Link> data) {
		this.context = c;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return data == null ? 0 : data.size();
	}

	public void addItems(ArrayList<Link> items) {
		// Does nothing if the adapter was built with a null list; otherwise appends and notifies
		// observers to refresh.
		if (data != null && items != null) {
			data.addAll(items);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public Link getItem(int pos) {
		// Expects a non-null list; positions come from getCount.
		return data.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates a new row only when no recycled view is supplied.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.link_list_item, parent, false);
		}

		final Link link = getItem(position);
		final TextView name = ViewHolder.getTextView(view, R.id.link_list_item_title);
		name.setText(link.getTitle());
		// The Link is stored on the title view so the click handler reads the row's current link
		// even after the view is reused for another position.
		name.setTag(link);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Link url = (Link) name.getTag();
				// Builds the intent from the tag at click time, not from the position captured
				// when the row was bound.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.getUrl()));
				context.startActivity(intent);
			}
		});

		return view;
	}
}
