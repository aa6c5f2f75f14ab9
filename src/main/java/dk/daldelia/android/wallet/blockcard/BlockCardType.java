package dk.daldelia.android.wallet.blockcard;

import android.view.Menu;

/**
 * Abstract interface class for generating the phone menu. This allows for each state to create their own type.
 */
public interface BlockCardType {
	/**
	 * Each state calls exactly one of these to fill the phone menu.
	 */
	void generatePhoneDKList(Menu menu);
	void generatePhoneNOList(Menu menu);
	void generatePhoneSEList(Menu menu);
	void generatePhoneEikaList(Menu menu);

}
