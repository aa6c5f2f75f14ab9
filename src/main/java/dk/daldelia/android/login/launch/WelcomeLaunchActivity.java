/*
 * Shows the welcome pages in the pager and turns sign-up and login taps into state machine events,
 * passing the resulting state to StateMachine.handleNextState with this activity. The layout comes
 * from the configured first-launch state object: DefaultState returns launch_welcome_activity,
 * while SEState and EikaCreditState return launch_welcome_activity_no_signup.
 */
package dk.daldelia.android.login.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.statemachine.StateMachine;

public class WelcomeLaunchActivity extends AbstractLaunchActivity {

	public static Intent getLauncherIntent(Context context) {
		return new Intent(context, WelcomeLaunchActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The sign-up tap processes SIGN_UP_SELECTED in the current state and lets handleNextState
		// act on the state returned.
		findViewById(R.id.firstlaunch_signup_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(
						StateMachine.Event.SIGN_UP_SELECTED), WelcomeLaunchActivity.this);
			}
		});

		findViewById(R.id.firstlaunch_login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(
						StateMachine.Event.LOGIN_SELECTED), WelcomeLaunchActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only notifies the current state; the state it returns is not passed to handleNextState.
		StateMachine.getInstance().getCurrentState().process(StateMachine.Event.WELCOME_ONRESUME);
	}


	@Override
	protected int getMainLayoutResourceId() {
		// Adds the layout-in-screen window flag as a side effect before returning the layout id.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// The configured first-launch state picks the layout resource.
		return LoginConfigurationProvider.getLoginConfiguration().getFirstLaunchState().inflateCorrectView();
	}

	@Override
	protected void setAdapterData(FirstLaunchPagerAdapter adapter) {
		adapter.setPageData(getWelcomePageList());
	}

	public static class DefaultState implements State {
		@Override
		public int inflateCorrectView() {
			return R.layout.launch_welcome_activity;
		}
	}

	public static class SEState extends DefaultState {
		@Override
		public int inflateCorrectView() {
			return R.layout.launch_welcome_activity_no_signup;
		}
	}

	public static class EikaCreditState extends DefaultState {
		@Override
		public int inflateCorrectView() {
			return R.layout.launch_welcome_activity_no_signup;
		}
	}
}
