package dk.daldelia.mobilebank.configuration;

import android.content.Context;

import dk.daldelia.android.wallet.blockcard.BlockCardState;

/**
 * Configuration of the Froes bank (bank id 9740): the Danish configuration whose card blocking
 * lists the bank's own numbers (BlockCardState.FroesState).
 */
public class FroesConfiguration extends DanishBaseConfiguration {

    public FroesConfiguration(Context context) throws Exception {
        super(context);
    }

    @Override
    public BlockCardState getBlockCardState() {
        return new BlockCardState.FroesState();
    }
}
