package dk.daldelia.android.investment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;

/**
 * The fragment display the supplied HTML help text
 */
public class HelpFragment extends AbstractTaskFragment {

	private static final String ARG_HELP_TEXT_HTML = "ARG_HELP_TEXT_HTML";

	/**
	 * Create an instance of the fragment
	 * 
	 * @param helpTextHtml
	 *            The help text HTML to be displayed
	 * @return An instance of the fragment
	 */
	public static HelpFragment newInstance(final String helpTextHtml) {
		final HelpFragment frag = new HelpFragment();
		final Bundle args = new Bundle();
		// Stored as Serializable but read back with getString; this works because the value is a
		// String.
		args.putSerializable(ARG_HELP_TEXT_HTML, helpTextHtml);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(final LayoutInflater layoutInflater,
			final ViewGroup parent, final Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.help_text, parent, false);
	}

	/**
	 * Text is set here, once the view exists; a layout without helpText is skipped rather than
	 * failing.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Add the HTML text
		final TextView helpText = (TextView) findViewById(R.id.helpText);
		if (helpText != null) {
			helpText.setText(Html.fromHtml(getArgHelpTextHtml()));
			// Makes links in the HTML respond to taps; Html.fromHtml alone only styles them.
			helpText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private String getArgHelpTextHtml() {
		return getArguments().getString(ARG_HELP_TEXT_HTML);
	}
}
