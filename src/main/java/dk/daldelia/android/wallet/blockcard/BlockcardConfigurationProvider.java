package dk.daldelia.android.wallet.blockcard;

/**
 * Simple class that allows for setting specific methods for the Blockcard screen.
 */
public class BlockcardConfigurationProvider {
	/**
	 * Null until set. Every blockcard screen and widget dereferences it at once, so it must be set
	 * before any of them is created.
	 */
	private static BlockcardConfiguration mBlockcardConfiguration;

	public static void setBlockcardConfiguration(BlockcardConfiguration blockcardConfiguration) {
		// A second assignment throws, so the state cannot change under views already built from
		// it.
		if (mBlockcardConfiguration != null) {
			throw new IllegalStateException("BlockcardConfiguration already defined");
		}
		mBlockcardConfiguration = blockcardConfiguration;
	}
	
	public static BlockcardConfiguration getBlockcardConfiguration() {
		return mBlockcardConfiguration;
	}
}
