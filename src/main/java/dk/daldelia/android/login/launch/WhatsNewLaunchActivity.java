/*
 * Shows the what's-new pages in a fixed layout and turns the login button tap into a
 * WHATSNEW_DISMISSED event, passing the resulting state to StateMachine.handleNextState with this
 * activity.
 */
package dk.daldelia.android.login.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import dk.daldelia.android.login.R;
import dk.daldelia.android.login.statemachine.StateMachine;

public class WhatsNewLaunchActivity extends AbstractLaunchActivity {

	public static Intent getLauncherIntent(Context context) {
		return new Intent(context, WhatsNewLaunchActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.firstlaunch_login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(
						StateMachine.Event.WHATSNEW_DISMISSED), WhatsNewLaunchActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only notifies the current state; the state returned is not acted on.
		StateMachine.getInstance().getCurrentState().process(StateMachine.Event.WHATS_NEW_ONRESUME);
	}


	@Override
	protected int getMainLayoutResourceId() {
		// Adds the layout-in-screen window flag before returning the fixed what's-new layout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		return R.layout.launch_whatsnew_activity;
	}

	@Override
	protected void setAdapterData(FirstLaunchPagerAdapter adapter) {
		adapter.setPageData(getWhatsNewPageList());
	}
}
