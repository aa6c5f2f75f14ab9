/*
 * Shows one getting-started page. newInstance stores the page's title, text and image values in
 * the argument bundle. onCreateView inflates the layout and reads those values back as resource
 * ids for one image view and two text views. Because the values live in the arguments rather than
 * in fields, the FragmentManager can recreate the fragment through its no-argument constructor and
 * the page still renders.
 */
package dk.daldelia.android.videomeeting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.videomeeting.model.GettingStartedPage;

public class GettingStartedPageFragment extends Fragment {
	private static final String ARGUMENTS_TITLE = GettingStartedPageFragment.class.getSimpleName() + ".ARGUMENTS_TITLE";
	private static final String ARGUMENTS_TEXT = GettingStartedPageFragment.class.getSimpleName() + ".ARGUMENTS_TEXT";
	private static final String ARGUMENTS_IMAGE = GettingStartedPageFragment.class.getSimpleName() + ".ARGUMENTS_IMAGE";

	public static GettingStartedPageFragment newInstance(GettingStartedPage gettingStartedPage) {
		GettingStartedPageFragment fragment = new GettingStartedPageFragment();

		Bundle arguments = new Bundle();
		// The values are stored with putSerializable and onCreateView casts them back to int, so
		// getTitle, getText and getImage must yield Integer resource ids.
		arguments.putSerializable(ARGUMENTS_TITLE, gettingStartedPage.getTitle());
		arguments.putSerializable(ARGUMENTS_TEXT, gettingStartedPage.getText());
		arguments.putSerializable(ARGUMENTS_IMAGE, gettingStartedPage.getImage());
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gettingstarted_page_layout, container, false);
		((AppCompatImageView) view.findViewById(R.id.gettingstarted_image_view)).setImageResource((int) getArguments().getSerializable(ARGUMENTS_IMAGE));
		((TextView) view.findViewById(R.id.gettingstarted_page_title)).setText((int) getArguments().getSerializable(ARGUMENTS_TITLE));
		((TextView) view.findViewById(R.id.gettingstarted_page_text)).setText((int) getArguments().getSerializable(ARGUMENTS_TEXT));

		return view;
	}
	
	/**
	 * Declares a single dismissal hook for whatever hosts these pages.
	 */
	public interface Callback {
		void gettingStartedPagesDismissed();
	}
}
