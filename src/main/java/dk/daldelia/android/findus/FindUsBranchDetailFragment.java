package dk.daldelia.android.findus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.findus.model.Branch;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class is responsible for displaying information  about a branch
 * 
 */
public class FindUsBranchDetailFragment extends AbstractTaskFragment {

	/***
	 * The kind of action button shown next to a value.
	 */
	public enum OnClickType {
		EMAIL, TELEPHONE, WEBVIEW, NONE
	};

	/**
	 * Constant used as key for bitmap in the attached arguments
	 */
	private static final String DATA_BRANCH_DETAIL_BITMAP = FindUsBranchDetailFragment.class.getName() + "DATA_BRANCH_DETAIL_BITMAP";

	/**
	 * Constant used as key for branch in the attached arguments
	 */
	private static final String DATA_BRANCH = FindUsBranchDetailFragment.class.getName() + "DATA_BRANCH";

	/** The branch chosen by the user */
	private Branch branch;
	/** The base layout where the header and content are placed */
	private LinearLayout mainLayout;
	/** The bitmap with the zoomed map */
	private Bitmap bitmap;
	/** The byte[] which is the base for the bitmap */
	private byte[] bytes;

	/**
	 * Creates a new FindUsBranchDetailFragment object.
	 * @param bitmapData The bitmap needed in this fragment
	 * @param branch The branch to use in this fragment
	 * @return A newly created FindUsBranchDetailFragment instance
	 */
	static FindUsBranchDetailFragment newInstance(byte[] bitmapData, Branch branch) {
		// Arguments are kept by the framework and handed back when the fragment is recreated, so
		// the bitmap bytes and branch stay available after a configuration change.
		FindUsBranchDetailFragment f = new FindUsBranchDetailFragment();
		Bundle args = new Bundle();
		args.putByteArray(DATA_BRANCH_DETAIL_BITMAP, bitmapData);
		args.putSerializable(DATA_BRANCH, branch);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Requires arguments set by newInstance, with non-null bitmap bytes: decodeByteArray reads
		// bytes.length.
		Bundle bundle = getArguments();
		branch = (Branch) bundle.getSerializable(DATA_BRANCH);

		bytes = bundle.getByteArray(DATA_BRANCH_DETAIL_BITMAP);
		bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		ImageButton mapButton = (ImageButton) this.findViewById(R.id.findus_mapImage);
		mapButton.setImageBitmap(bitmap);
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens turn-by-turn navigation to the branch's coordinates, written as
				// "google.navigation:q=lat,lng".
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" 
						+ branch.getLatitude() + "," + branch.getLongitude()));
				startActivity(i);
			}
		});
		mainLayout = (LinearLayout) findViewById(R.id.findus_branch_details_layout);

		final String title = this.getString(R.string.findus_information_title);

		ArrayList<ViewData> list = new ArrayList<ViewData>();

		// Builds one line in the form "Street 1, 1000 City" from address, zip code and city.
		String address = branch.getAddress() + ", " + branch.getZipcode() + " " + branch.getCity();
		list.add(new ViewData(address , getString(R.string.findus_address_label), OnClickType.NONE, false));

		list.add(new ViewData(branch.getStringDistance(), getString(R.string.findus_distance_label), OnClickType.NONE, false));

		String tempEmail = branch.getEmail();

		if (!TextUtils.isEmpty(tempEmail)) {
			list.add(new ViewData(tempEmail, getString(R.string.findus_email_label), OnClickType.EMAIL, false));
		}

		// The variable is reused for the telephone number, formatted nationally; the row is added
		// only when formatting yields a non-empty string.
		tempEmail = MobilebankConfiguration.getInstance().formatTelephoneNumber(null, branch.getTelephone(), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
		if (!TextUtils.isEmpty(tempEmail)) {
			list.add(new ViewData(tempEmail, getString(R.string.findus_telephone_label), OnClickType.TELEPHONE, false));
		}

		tempEmail = branch.getTelefax();
		// A telefax of "NaN" in any letter case counts as missing, so no row is shown for it.
		if (!TextUtils.isEmpty(tempEmail) && !tempEmail.equalsIgnoreCase("NaN")) {
			list.add(new ViewData(tempEmail, getString(R.string.findus_telefax_label), OnClickType.NONE, false));
		}

		final String titleOpeningHours = this.getString(R.string.findus_openingHours_title);
		ArrayList<ViewData> listOpeningHours = new ArrayList<ViewData>();
		ViewData openingHoursData;

		// The day of week comes from the device's default time zone and locale; only today's row
		// is set bold.
		Calendar cal = Calendar.getInstance(); 
		int day = cal.get(Calendar.DAY_OF_WEEK);

		String MondayOpeningHours = branch.getOpeningHoursMonday();
		String MondayOpeningHoursForCash = branch.getOpeningHoursMondayForCash();
		// Each weekday row appears if either the regular hours or the cash hours exist. The
		// regular hours go in the first table row and the cash hours in the second.
		if (!TextUtils.isEmpty(MondayOpeningHours) || !TextUtils.isEmpty(MondayOpeningHoursForCash)) {
			listOpeningHours.add(new ViewData(MondayOpeningHours, 
					MondayOpeningHoursForCash, 
					getString(R.string.app_weekday_monday_label), 
					OnClickType.NONE, 
					(day == Calendar.MONDAY), true));
		}

		String TuesdayOpeningHours = branch.getOpeningHoursTuesday();
		String TuesdayOpeningHoursForCash = branch.getOpeningHoursTuesdayForCash();
		if (!TextUtils.isEmpty(TuesdayOpeningHours) || !TextUtils.isEmpty(TuesdayOpeningHoursForCash)) {
			listOpeningHours.add(openingHoursData = new ViewData(TuesdayOpeningHours, 
					TuesdayOpeningHoursForCash, 
					getString(R.string.app_weekday_tuesday_label), 
					OnClickType.NONE, 
					(day == Calendar.TUESDAY), true));
		}

		String WednesdayOpeningHours = branch.getOpeningHoursWednesday();
		String WednesdayOpeningHoursForCash = branch.getOpeningHoursWednesdayForCash();
		if (!TextUtils.isEmpty(WednesdayOpeningHours) || !TextUtils.isEmpty(WednesdayOpeningHoursForCash)) {
			listOpeningHours.add(openingHoursData = new ViewData(WednesdayOpeningHours, 
					WednesdayOpeningHoursForCash, 
					getString(R.string.app_weekday_wednesday_label), 
					OnClickType.NONE, 
					(day == Calendar.WEDNESDAY), true));
		}

		String ThursdayOpeningHours = branch.getOpeningHoursThursday();
		String ThursdayOpeningHoursForCash = branch.getOpeningHoursThursdayForCash();
		if (!TextUtils.isEmpty(ThursdayOpeningHours) || !TextUtils.isEmpty(ThursdayOpeningHoursForCash)) {
			listOpeningHours.add(openingHoursData = new ViewData(ThursdayOpeningHours, 
					ThursdayOpeningHoursForCash, 
					getString(R.string.app_weekday_thursday_label), 
					OnClickType.NONE, 
					(day == Calendar.THURSDAY), true));
		}

		String FridayOpeningHours = branch.getOpeningHoursFriday();
		String FridayOpeningHoursForCash = branch.getOpeningHoursFridayForCash();
		if (!TextUtils.isEmpty(FridayOpeningHours) || !TextUtils.isEmpty(FridayOpeningHoursForCash)) {
			listOpeningHours.add(openingHoursData = new ViewData(FridayOpeningHours, 
					FridayOpeningHoursForCash, 
					getString(R.string.app_weekday_friday_label), 
					OnClickType.NONE, 
					(day == Calendar.FRIDAY), true));
		}

		String SaturdayOpeningHours = branch.getOpeningHoursSaturday();
		String SaturdayOpeningHoursForCash = branch.getOpeningHoursSaturdayForCash();
		if (!TextUtils.isEmpty(SaturdayOpeningHours) || !TextUtils.isEmpty(SaturdayOpeningHoursForCash)) {
			listOpeningHours.add(openingHoursData = new ViewData(SaturdayOpeningHours, 
					SaturdayOpeningHoursForCash, 
					getString(R.string.app_weekday_saturday_label), 
					OnClickType.NONE, 
					(day == Calendar.SATURDAY), true));
		}

		String SundayOpeningHours = branch.getOpeningHoursSunday();
		String SundayOpeningHoursForCash = branch.getOpeningHoursSundayForCash();
		if (!TextUtils.isEmpty(SundayOpeningHours) || !TextUtils.isEmpty(SundayOpeningHoursForCash)) {
			listOpeningHours.add(openingHoursData = new ViewData(SundayOpeningHours, 
					SundayOpeningHoursForCash, 
					getString(R.string.app_weekday_sunday_label), 
					OnClickType.NONE, 
					(day == Calendar.SUNDAY), true));
		}

		// HOLIDAY
		tempEmail = branch.getOpeningHoursHolidayUrl();
		if (!TextUtils.isEmpty(tempEmail)) {
			// The holiday URL row is not marked as an opening hour, so its label text is hidden
			// and only the value and the web button show.
			listOpeningHours.add(new ViewData(tempEmail, getString(R.string.findus_openingHoursHolidays_label), OnClickType.WEBVIEW, false));
		}


		// One listener serves both EMAIL and TELEPHONE rows. It chooses mailto versus tel only by
		// whether the value contains "@", so a phone value must never contain "@".
		final View viewInformationHeader = this.createView(title, list, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ViewData vdata = (ViewData) view.getTag();
				Intent intent;
				if(vdata.getValue().contains("@")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + vdata.getValue()));
				}
				else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + vdata.getValue()));
				}
				startActivity(intent);
			}
		});

		View viewOpeningHoursHeader = this.createView(titleOpeningHours, listOpeningHours, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ViewData vdata = (ViewData) view.getTag();
				String url = vdata.getValue();
				if(!url.contains("://") && url.contains("www")) {
					url = "http://" + url;
				}
				if(url.contains("http://") || url.contains("https://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			}
		});

		// Order matters: the information section is placed above the opening hours section.
		mainLayout.addView(viewInformationHeader);
		mainLayout.addView(viewOpeningHoursHeader);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.findus_branch_details, container, false);
	}

	/**
	 * This method is responsible for creating the layout for the fragment.
	 * All contents to display are added to the list, the result is a two column list.
	 * @param header The header for content
	 * @param array The content
	 * @param onclickHandler Listener for the action buttons, may be null
	 * @return Return the newly created view
	 */
	public View createView(String header, ArrayList<ViewData> array, View.OnClickListener onclickHandler) {
		// Builds one titled section holding one inflated row per entry in array, with dividers
		// between rows.
		View headerView = this.getActivity().getLayoutInflater().inflate(R.layout.findus_branch_details_header_item, null);

		((HeaderOneLine) headerView.findViewById(R.id.findus_branch_details_item_title)).setTextFirst(header);

		LinearLayout contentParent = (LinearLayout) headerView.findViewById(R.id.findus_branch_details_item_layout);

		for (int i = 0; i < array.size(); i++) {
			ViewData currentArray = array.get(i);

			// A fresh row view is inflated for each entry, so buttons and texts are never shared
			// between entries.
			View contentView = this.getActivity().getLayoutInflater().inflate(R.layout.findus_branch_details_content_item, null);

			ImageButton imageButton = null;

			// Only one of the three action buttons is chosen, by type. NONE leaves imageButton
			// null, so no button is made visible.
			if (currentArray.useOnClickListener == OnClickType.EMAIL) {
				imageButton = (ImageButton) contentView.findViewById(R.id.findus_branch_details_email_action);
			} 
			else if (currentArray.useOnClickListener == OnClickType.TELEPHONE) {
				imageButton = (ImageButton) contentView.findViewById(R.id.findus_branch_details_phone_action);
			} 
			else if (currentArray.useOnClickListener == OnClickType.WEBVIEW) {
				imageButton = (ImageButton) contentView.findViewById(R.id.findus_branch_details_web_action);
			}

			if (imageButton != null) {
				// The shared listener reads the entry back from the view tag to learn which value
				// was tapped.
				imageButton.setTag(currentArray);
				imageButton.setVisibility(View.VISIBLE);
			}

			// A null handler still shows the button but attaches no listener to it.
			if (imageButton != null && onclickHandler != null && (currentArray.useOnClickListener == OnClickType.EMAIL
					|| currentArray.isUseOnClickListener() == OnClickType.TELEPHONE
					|| currentArray.isUseOnClickListener() == OnClickType.WEBVIEW)) {
				imageButton.setOnClickListener(onclickHandler);
			}

			TextView content = (TextView) contentView.findViewById(R.id.findus_branch_details_content_item_value);
			TextView content2 = (TextView) contentView.findViewById(R.id.findus_branch_details_content_item_value2);

			// A row's first line stays at its layout default unless value is non-empty.
			// Non-opening-hour rows hide the inline label text.
			if (!TextUtils.isEmpty(currentArray.value)) {
				TableRow tr = (TableRow) contentView.findViewById(R.id.findus_branch_details_content_item_row0);
				tr.setVisibility(View.VISIBLE);
				if(!currentArray.isOpeningHour){
					tr.findViewById(R.id.findus_branch_details_content_item_text).setVisibility(View.GONE);
				}

				content = (TextView) contentView.findViewById(R.id.findus_branch_details_content_item_value);
				content.setText(currentArray.value);
			}

			// The second line appears only for a non-empty value2. Only the opening-hours
			// constructor sets it, so other rows show just one line.
			if (!TextUtils.isEmpty(currentArray.value2)) {
				TableRow tr = (TableRow) contentView.findViewById(R.id.findus_branch_details_content_item_row1);
				tr.setVisibility(View.VISIBLE);
				if(!currentArray.isOpeningHour){
					tr.findViewById(R.id.findus_branch_details_content_item_text2).setVisibility(View.GONE);
				}

				content2 = (TextView) contentView.findViewById(R.id.findus_branch_details_content_item_value2);
				content2.setText(currentArray.value2);
			}

			// Bold applies to both value lines of the row.
			if(currentArray.isBold()) {
				content.setTypeface(content.getTypeface(), Typeface.BOLD);
				content2.setTypeface(content.getTypeface(), Typeface.BOLD);
			}

			TextView type = (TextView) contentView.findViewById(R.id.findus_branch_details_content_item_hint);
			type.setText(currentArray.hint);

			contentParent.addView(contentView);

			// Dividers go between rows only, so three entries give two dividers and a single entry
			// gives none.
			if (!(i == array.size() - 1)) {
				contentParent.addView(
						this.getActivity().getLayoutInflater().inflate(R.layout.findus_branch_details_divider, null));
			}
		}
		return headerView;
	}

	/**
	 * Simple data class used for holding info about the view to display
	 * 
	 */
	public class ViewData {
		/** The value, e.g. the telephone number or address */
		private String value;
		/** The hint of the value, e.g. Telephone or Address */
		private String hint;
		/** Decides which action button is shown and whether the listener is attached */
		private OnClickType useOnClickListener;
		/** Define if field should be bold */
		private boolean setBold;
		/** Define if field is part of the openinghours */
		private boolean isOpeningHour;
		/** The second value, e.g. the opening hours for cash */
		private String value2;

		/**
		 * Creates a new ViewData object.
		 * @param value Value of the field
		 * @param hint Hint for the field
		 * @param useOnClickListener The kind of action for the field
		 * @param isBold Flag for telling if the field should be bold
		 */
		public ViewData(String value, String hint, OnClickType useOnClickListener, boolean isBold) {
			// This constructor leaves value2 null and isOpeningHour false, so the row shows one
			// line without the inline label text.
			this.value = value;
			this.hint = hint;
			this.useOnClickListener = useOnClickListener;
			this.setBold = isBold;
		}

		/**
		 * Creates a new ViewData object.
		 * @param value Value of the field
		 * @param value2 Second value of the field
		 * @param hint Hint for the field
		 * @param useOnClickListener The kind of action for the field
		 * @param isBold Flag for telling if the field should be bold
		 * @param isOpeningHour Flag for telling if the field is an opening hour
		 */
		public ViewData(String value, String value2, String hint, OnClickType useOnClickListener, boolean isBold, boolean isOpeningHour) {
			this.value = value;
			this.value2 = value2;
			this.hint = hint;
			this.useOnClickListener = useOnClickListener;
			this.setBold = isBold;
			this.setOpeningHour(isOpeningHour);
		}

		/**
		 * @return Value of the field.
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @param value Value of the field.
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * @return Second value of the field.
		 */
		public String getValue2() {
			return value2;
		}

		/**
		 * @param value2 Second value of the field.
		 */
		public void setValue2(String value2) {
			this.value2 = value2;
		}

		/**
		 * @return Hint for the field
		 */
		public String getHint() {
			return hint;
		}

		/**
		 * @param hint Hint for the field
		 */
		public void setHint(String hint) {
			this.hint = hint;
		}

		/**
		 * @return The kind of action for the field.
		 */
		public OnClickType isUseOnClickListener() {
			return useOnClickListener;
		}

		/**
		 * @param useOnClickListener The kind of action for the field
		 */
		public void setUseOnClickListener(OnClickType useOnClickListener) {
			this.useOnClickListener = useOnClickListener;
		}

		/**
		 * @return Flag for letting call know if field should be in bold.
		 */
		public boolean isBold() {
			return setBold;
		}

		/**
		 * @param setBold Flag for letting call know if field should be in bold.
		 */
		public void setIsBold(boolean setBold) {
			this.setBold = setBold;
		}

		/**
		 * @return Flag for letting call know if field is part of openinghours
		 */
		public boolean isOpeningHour() {
			return isOpeningHour;
		}

		/**
		 * @param isOpeningHour Flag for letting call know if field is part of openinghours
		 */
		public void setOpeningHour(boolean isOpeningHour) {
			this.isOpeningHour = isOpeningHour;
		}
	}
}
