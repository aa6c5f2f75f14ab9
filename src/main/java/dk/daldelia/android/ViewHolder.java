/*
 * Caches child views and arbitrary key-value pairs on a view by storing a holder object as its
 * tag, created on first access. A lookup by id falls back to findViewById once and reuses the
 * stored result afterwards.
 */
package dk.daldelia.android;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ViewHolder {

	public static <T extends View> T get(final View v, final int id) {
		final SparseArray<View> viewHolder = getViewAndValueHolder(v).viewHolder;
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = v.findViewById(id);
			viewHolder.put(id, childView);
		}
		// Unchecked, so if the caller's expected type does not match the view, the
		// ClassCastException surfaces at the call site.
		@SuppressWarnings("unchecked")
		final T view = (T) childView;
		return view;
	}

	private static ViewAndValueHolder getViewAndValueHolder(final View v) {
		// The view's tag must be unset or already a holder; any other tag object makes this cast
		// fail.
		ViewAndValueHolder holder = (ViewAndValueHolder) v.getTag();
		if (holder == null) {
			holder = new ViewAndValueHolder();
			v.setTag(holder);
		}
		return holder;
	}

	private static class ViewAndValueHolder {
		final SparseArray<View> viewHolder;
		final Map<String, Object> values;

		public ViewAndValueHolder() {
			viewHolder = new SparseArray<>();
			values = new HashMap<>();
		}
	}

	public static TextView getTextView(final View v, final int id) {
		return get(v, id);
	}

	public static void setValue(final View view, final String key,
			final Object value) {
		getViewAndValueHolder(view).values.put(key, value);
	}

	public static Object getValue(final View view, final String key) {
		return getViewAndValueHolder(view).values.get(key);
	}

	public static Map<String, Object> getAllValues(final View view) {
		// Returns the live map, so edits by the caller change the stored values.
		return getViewAndValueHolder(view).values;
	}
}
