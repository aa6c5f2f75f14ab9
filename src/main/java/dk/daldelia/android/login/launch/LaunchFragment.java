/*
 * Displays one launch page. newInstance stores the LaunchPage as a Serializable in the fragment's
 * arguments, onCreateView inflates the layout, and onActivityCreated reads the page back to fill
 * the title and the HTML-formatted description.
 */
package dk.daldelia.android.login.launch;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.model.LaunchPage;

/**
 * Handle Launch Fragment part
 */
public class LaunchFragment extends AbstractTaskFragment {
    private static final String DATA_OBJECT = LaunchFragment.class.getName() + "DATA_OBJECT";

    /**
     * The framework keeps a fragment's arguments when it recreates the fragment, so the page
     * survives rotation without extra state saving.
     */
    public static LaunchFragment newInstance(LaunchPage pageData) {
        LaunchFragment firstLaunchFragment = new LaunchFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_OBJECT, pageData);
        firstLaunchFragment.setArguments(bundle);
        return firstLaunchFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.launch_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are set only by newInstance; a fragment created any other way reaches this
        // line with no arguments and fails here.
        LaunchPage data = (LaunchPage) getArguments().getSerializable(DATA_OBJECT);

        TextView title = (TextView) findViewById(R.id.firstlaunch_fragment_title);
        TextView description = (TextView) findViewById(R.id.firstlaunch_fragment_description);
        title.setText(data.getTitle());
        description.setText(Html.fromHtml(data.getDescription()));
    }

}
