package dk.daldelia.android.wallet.blockcard;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.wallet.R;
import dk.daldelia.android.wallet.model.CallHolder;

import java.util.List;

/**
 * Abstract class for declaring state specific objects and methods for generating views.
 */
public abstract class BlockCardState {

	/**
	 * Returns the offline layout to be used.
	 * @return layoutId
	 */
	abstract int getWidgetOfflineLayout();

	/**
	 * Adds the states specific phone numbers to the menu
	 * @param blockCardType
	 * @param menu
	 */
	abstract void setupCorrectPhoneNumbers(BlockCardType blockCardType, Menu menu);

	/**
	 * Generates the correct list of call holders.
	 * @param context
	 * @param appConfigurationModel
	 * @return List with the callholders
	 */
	abstract List<CallHolder> getCallHolderList(Context context, AppConfigurationModel appConfigurationModel);

	/**
	 * Generates the offline label text. There is a default label but some states need a specific text. 
	 * @param view
	 * @param label
	 * @param appConfigurationModel
	 */
	abstract void formatMessage(View view, int label, AppConfigurationModel appConfigurationModel);

	/**
	 * Adds the correct images for the state.
	 * @param view
	 */
	abstract void setupCorrectImages(View view);

	/**
	 * Base state: default offline layout, DK phone menu, DK/FO call list, no body formatting and
	 * no images. FOState and FroesState inherit its layout and menu.
	 */
	public static class DKState extends BlockCardState {

		@Override
		public int getWidgetOfflineLayout() {
			return R.layout.blockcard_widget_offline;
		}

		@Override
		public void setupCorrectPhoneNumbers(BlockCardType blockCardType, Menu menu) {
			blockCardType.generatePhoneDKList(menu);
		}

		@Override
		List<CallHolder> getCallHolderList(Context context, AppConfigurationModel appConfigurationModel) {
			return CallHolderFactory.createDKFOList(context, appConfigurationModel);
		}

		@Override
		void formatMessage(View view, int label, AppConfigurationModel appConfigurationModel) {
			// Nothing to format for default implementation 
		}
		
		@Override
		void setupCorrectImages(View view) {
			// No images for this state
		}
	}

	/**
	 * Uses the same call list and layout as DKState. It differs only by putting the bank service
	 * number into the offline label.
	 */
	public static class FOState extends DKState {
		
		@Override
		List<CallHolder> getCallHolderList(Context context, AppConfigurationModel appConfigurationModel) {
			return CallHolderFactory.createDKFOList(context, appConfigurationModel);
		}
		
		@Override
		void formatMessage(View view, int label, AppConfigurationModel appConfigurationModel) {
			// Other view types are ignored and keep their static text. The label needs a
			// placeholder for the number; with more than one placeholder, String.format throws.
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setText(String.format(textView.getContext().getString(label), 
								 CallHolderFactory.createDKFOBankService(textView.getContext(), appConfigurationModel).getNumber()));
			}
		}
	}
	
	/**
	 * Keeps the DK layout, menu and no-op formatting; only the call list differs.
	 */
	public static class FroesState extends DKState {

		@Override
		List<CallHolder> getCallHolderList(Context context, AppConfigurationModel appConfigurationModel) {
			return CallHolderFactory.createFroesList(context, appConfigurationModel);
		}
		
	}
	
	/**
	 * Shares the offline layout with NOState but fills the Eika phone menu.
	 */
	public static class EikaState extends BlockCardState {

		@Override
		public int getWidgetOfflineLayout() {
			return R.layout.blockcard_widget_offline_no;
		}

		@Override
		public void setupCorrectPhoneNumbers(BlockCardType blockCardType, Menu menu) {
			blockCardType.generatePhoneEikaList(menu);
		}

		@Override
		List<CallHolder> getCallHolderList(Context context, AppConfigurationModel appConfigurationModel) {
			return CallHolderFactory.createEikaList(context, appConfigurationModel);
		}

		@Override
		void formatMessage(View view, int label, AppConfigurationModel appConfigurationModel) {
			// Nothing to format for default implementation 
		}

		@Override
		void setupCorrectImages(View view) {
			// No images for this state
		}
	}

	public static class NOState extends BlockCardState {

		@Override
		public int getWidgetOfflineLayout() {
			return R.layout.blockcard_widget_offline_no;
		}

		@Override
		public void setupCorrectPhoneNumbers(BlockCardType blockCardType, Menu menu) {
			blockCardType.generatePhoneNOList(menu);
		}

		@Override
		List<CallHolder> getCallHolderList(Context context, AppConfigurationModel appConfigurationModel) {
			return CallHolderFactory.createNOList(context, appConfigurationModel);
		}

		@Override
		void formatMessage(View view, int label, AppConfigurationModel appConfigurationModel) {
			// Nothing to format for default implementation 
		}
		
		@Override
		void setupCorrectImages(View view) {
			// No images for this state
		}
		
	}
	
	/**
	 * Base for NAFState and TwoCardsState: its own layout, the Eika menu and the NO call list. The
	 * subclasses each reveal one card image.
	 */
	public static class EikaCreditState extends BlockCardState {

		@Override
		public int getWidgetOfflineLayout() {
			return R.layout.blockcard_widget_offline_eikacredit;
		}

		@Override
		public void setupCorrectPhoneNumbers(BlockCardType blockCardType, Menu menu) {
			blockCardType.generatePhoneEikaList(menu);
		}

		@Override
		List<CallHolder> getCallHolderList(Context context, AppConfigurationModel appConfigurationModel) {
			return CallHolderFactory.createNOList(context, appConfigurationModel);
		}

		@Override
		void formatMessage(View view, int label, AppConfigurationModel appConfigurationModel) {
			// Nothing to format for default implementation 
		}
		
		@Override
		void setupCorrectImages(View view) {
			// Nothing needs to be done in the base class, that will be implemented further down.
		}
		
	}

	public static class NAFState extends EikaCreditState {
		
		@Override
		void setupCorrectImages(View view) {
			// The image must exist in the view passed in. Otherwise findViewById returns null and
			// setVisibility throws.
			View view_naf = view.findViewById(R.id.blockcard_image_naf);
			view_naf.setVisibility(View.VISIBLE);
		}
	}
	
	public static class TwoCardsState extends EikaCreditState {
		
		@Override
		void setupCorrectImages(View view) {
			// Works like NAFState but reveals the two-cards image instead.
			View view_naf = view.findViewById(R.id.blockcard_image_twocards);
			view_naf.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Base for EkoBankState: its own layout, plus the SE menu and call list.
	 */
	public static class SEState extends BlockCardState {

		@Override
		int getWidgetOfflineLayout() {
			return R.layout.blockcard_widget_offline_se;
		}

		@Override
		void setupCorrectPhoneNumbers(BlockCardType blockCardType, Menu menu) {
			blockCardType.generatePhoneSEList(menu);
		}

		@Override
		List<CallHolder> getCallHolderList(Context context, AppConfigurationModel appConfigurationModel) {
			return CallHolderFactory.createSEList(context, appConfigurationModel);
		}

		@Override
		void formatMessage(View view, int label, AppConfigurationModel appConfigurationModel) {
			// Nothing to format for default implementation 
		}
		
		@Override
		void setupCorrectImages(View view) {
			// No images for this state
		}
	}
	
	/**
	 * Inherits everything from SEState except the layout.
	 */
	public static class EkoBankState extends SEState {

		@Override
		int getWidgetOfflineLayout() {
			return R.layout.blockcard_widget_offline_ekobank;
		}
		
	}

}
