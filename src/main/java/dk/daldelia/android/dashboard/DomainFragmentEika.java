/*
 * A dashboard domain fragment that fetches a menu list in the background and turns each entry into
 * a web-link widget appended after the existing widgets. When the activity is created it restores
 * the menu array and the ids of the widgets it added from saved state, and starts a load through
 * ThirdPartyMenuService only if no menu is held. The success callback stores the menu and
 * rebuilds: widgets recorded by id are removed first, then one widget per menu entry is added with
 * a fade-in. onStop cancels a load still in flight, and mRunning blocks a second load until the
 * listener's done() runs.
 */
package dk.daldelia.android.dashboard;

import android.animation.ObjectAnimator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.entities.Menus;
import dk.daldelia.android.task.AbstractAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DomainFragmentEika extends DomainFragment {
	/**
	 * Bundle key under which getInstance stores the tab position argument.
	 */
	private final static String TAG_ARGUMENT_DOMAIN_POSITION = DomainFragmentEika.
			class.getName() + ".TAG_DOMAIN_TAB";

	/**
	 * Saved-state keys for the fetched menu and the ids of the widgets built from it.
	 */
	private final static String DATA_MENU_ITEMS = DomainFragmentEika.class.
			getName() + "DATA_MENU_ITEMS";
	private final static String DATA_WIDGET_ID_LIST = DomainFragmentEika.class.
			getName()
			+ "DATA_WIDGET_ID_LIST";

	private final static String TAG = DomainFragmentEika.class
			.getSimpleName();

	private Menus[] mMenuItems = null;

	/**
	 * Ids of the widgets this fragment added, so a rebuild removes exactly those and leaves other
	 * widgets alone.
	 */
	private ArrayList<String> mThirdPartyWidgetIds = null;

	/**
	 * True from the start of a load until the listener's done() callback, which stops overlapping
	 * loads.
	 */
	private boolean mRunning = false;

	private AbstractAsync.AsyncTaskWrapper<?, ?> mTask = null;

	public static DomainFragmentEika getInstance(int tabPosition) {
		DomainFragmentEika shortcutFragment = new DomainFragmentEika();
		shortcutFragment.setArguments(new Bundle());
		shortcutFragment.getArguments().putInt(TAG_ARGUMENT_DOMAIN_POSITION,
				tabPosition);
		return shortcutFragment;
	}

	/**
	 * True only while a task exists, is not cancelled and has not finished, so onStop never
	 * cancels a completed task.
	 */
	private boolean taskIsActive() {
		return mTask != null &&
				!mTask.isCancelled() &&
				mTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			mMenuItems = (Menus[]) savedInstanceState.getSerializable(
					DATA_MENU_ITEMS);
			mThirdPartyWidgetIds = (ArrayList<String>)
					savedInstanceState.getSerializable(DATA_WIDGET_ID_LIST);
		}
		// Guarantees a non-null list for removeThirdPartyWidget and addWidget, even on first
		// creation.
		if (mThirdPartyWidgetIds == null) {
			mThirdPartyWidgetIds = new ArrayList<>();
		}
		// A menu restored from saved state skips the network load.
		if (mMenuItems == null) {
			loadThirdPartyMenu();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (taskIsActive()) {
			mTask.doCancel(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putSerializable(DATA_MENU_ITEMS, mMenuItems);
		state.putSerializable(DATA_WIDGET_ID_LIST, mThirdPartyWidgetIds);
	}

	private void loadThirdPartyMenu() {
		if (mRunning) {
			return;
		}
		mRunning = true;
		mTask = ThirdPartyMenuService.getThirdPartyMenu(new AbstractResponseListener<Menus[]>(this) {
			@Override
			public void success(Menus[] result) {
				mMenuItems = result;
				// Widgets are built on the callback, after the result has been stored in
				// mMenuItems.
				buildWidgets();
			}

			@Override
			public void done() {
				mRunning = false;
			}
		});
	}

	private void buildWidgets() {
		// A null or empty menu returns early, so the widgets already shown stay in place.
		if (mMenuItems == null || mMenuItems.length < 1) {
			return;
		}
		// Clearing the earlier widgets first stops a second successful load from adding
		// duplicates.
		removeThirdPartyWidget();
		for (Menus m : mMenuItems) {
			HashMap<String, Object> data = new HashMap<>();
			data.put("webLinkTitle", m.getTitle());
			data.put("webLinkUrl", m.getEndpoint());
			data.put("webLinkImageUrl", m.getImageUrl());
			addWidget(data, m.getTitle());
		}
	}

	private void removeThirdPartyWidget() {
		for (String id : mThirdPartyWidgetIds) {
			removeWidget(id, true);
		}
		mThirdPartyWidgetIds.clear();
	}

	@Override
	protected int getDomainWidgetIndex(String title, List<DomainWidget> widgetList) {
		// Ignores both arguments and returns the current child count, so each new widget lands at
		// the end; with 3 views present it is inserted at index 3.
		return mWidgetList.getChildCount();
	}

	public void addWidget(HashMap<String, Object> data, String title) {
		DomainWidget domainWidget = new DomainWidget(null,
				DomainWidget.Type.EIKA_WEB_LINK, data, false, true);
		IDashboardWidget widget = attachWidget(domainWidget);
		// The view is built only when attachWidget returned a widget that is registered in
		// mWidgets.
		if (widget != null && mWidgets.containsValue(widget)) {
			View widgetView = widget.onCreateWidgetView(mWidgetList, null);
			if (widgetView != null) {
				// The id is recorded only when a view was created, so removeThirdPartyWidget
				// touches only widgets that were shown.
				mThirdPartyWidgetIds.add(domainWidget.getId());
				int index = getDomainWidgetIndex(title, mDomainWidgetsList);
				mDomainWidgetsList.add(index, domainWidget);
				mWidgetList.addView(widgetView, index);
				// Fades the new view in from fully transparent to opaque over 2000 ms.
				ObjectAnimator alpha = ObjectAnimator.ofFloat(widgetView,
						"alpha", 0f, 1f);
				alpha.setDuration(2000);
				alpha.start();
			}
			widget.onFragmentCreated(null);
		}
	}
}
