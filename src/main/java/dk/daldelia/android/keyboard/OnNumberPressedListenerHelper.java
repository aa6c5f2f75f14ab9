/*
 * Implements every keyboard callback as a no-op, so a subclass overrides only the presses it
 * handles; being abstract, it must be subclassed.
 */
package dk.daldelia.android.keyboard;

public abstract class OnNumberPressedListenerHelper implements NumericKeyboard.OnNumberPressedListener {

	@Override
	public void onNumericPressed(int value, String secondaryValue, String search) {
	}

	@Override
	public void onPrimaryPressed() {
	}

	@Override
	public void onSecondaryPressed() {
	}

	@Override
	public void onNumericLongPressed(int value, String secondaryValue, String search) {
	}

	@Override
	public void onSecondaryLongPressed() {
	}

}
