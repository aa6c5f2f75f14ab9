package dk.daldelia.android.wallet.blockcard;

/**
 * Configuration of the block card screens, set through {@link BlockcardConfigurationProvider}.
 */
public interface BlockcardConfiguration {

	/**
	 * The market specific state that decides the offline layout, the phone numbers and the images
	 * of the block card widget and screen.
	 * @return the state of the configured bank
	 */
	BlockCardState getBlockCardState();
}
