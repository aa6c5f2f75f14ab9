package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.util.BankDaysHandler;
import dk.daldelia.android.util.CalendarUtils;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;

/**
 * Base fragment showing a date picker.
 * 
 */
public abstract class AbstractDateFragment extends AbstractTaskFragment {

	/**
	 * Log tag for the warning written when the date picker dividers cannot be recoloured.
	 */
	private final String TAG_DATE_DIVIDERS_ERROR = AbstractDateFragment.class.getName();
	private static final String DATA_DATE = AbstractDateFragment.class.getName() + ".date";

	private static final String DATA_PURE_WIZARD = AbstractDateFragment.class.getName() + ".Purewizard";

	/**
	 * State interface.
	 */
	public interface State {
		/**
		 * Retrieves the layout id to be used for this date screen.
		 */
		int getLayoutId();
	}

	/**
	 * Default interface implementation
	 */
	public static class DefaultState implements State {
		@Override
		public int getLayoutId() {
			return R.layout.date_layout;
		}
	}

	/**
	 * Change listener interface.
	 */
	public interface OnDateChangedListener {

		/**
		 * Callback on changed date
		 * 
		 * @param date
		 *            New date selected
		 * @param valid
		 *            Date validity
		 */
		void onChanged(final LocalDate date, final boolean valid);
	}

	/**
	 * Date picker
	 */
	DatePicker datePicker;
	
	/**
	 * Creates
	 * 
	 * @param date
	 *            Date available on start, or null if the system should find the
	 *            default value.
	 * @param isPureWizard If true 'back' and 'ok' are contained on the screen, otherwise they are placed in the action bar.
	 * @return Arguments to the dialog
	 */
	public static final Bundle newArguments(final Date date, final boolean isPureWizard) {
		final Bundle args = new Bundle();
		args.putSerializable(DATA_DATE, CalendarUtils.newCalendar(date));
		args.putBoolean(DATA_PURE_WIZARD, isPureWizard);
		
		return args;
	}
	
	/**
	 * Creates
	 * 
	 * @param date
	 *            Date available on start.
	 * @return Arguments to the dialog
	 */
	public static final Bundle newArguments(final Date date) {
		return newArguments(date, false);
	}

	/**
	 * Date available on start.
	 */
	private Calendar date;

	/**
	 * Listener used by this class
	 */
	private OnDateChangedListener changedListener;

	/**
	 * Listener for the navigation
	 */
	private OnNavigationListener navigationListener;
	
	/**
	 * Handling of navigation buttons (bottom bar)
	 */
	private NavigationButtonHandling navigationButtons;
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// The hosting activity must implement both OnDateChangedListener and OnNavigationListener,
		// otherwise attaching throws ClassCastException.
		changedListener = (OnDateChangedListener) activity;
		navigationListener = (OnNavigationListener)activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// The configured layout must contain R.id.datepicker and R.id.statusText, because
		// onActivityCreated and updateText look both up without null checks.
		final int layoutId = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration().
				getWizardDateState().getLayoutId();
		return inflater.inflate(layoutId, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If the savedInstanceState is not of the expected class we ignore it
		final Bundle content = isCorrectSavedInstanceState(savedInstanceState) ? savedInstanceState : null;

		// This must run before dateChanged, which uses navigationButtons in pure wizard mode. It
		// also needs getView(), so it cannot move before onCreateView.
		initializeNavigation();
		
		/* Setup default date if none */
		if (date == null) {
			// dateChanged writes the picked date back into the arguments, so a recreated fragment
			// resumes from the last picked date rather than the original one.
			final Serializable dateArg = getArguments().getSerializable(DATA_DATE);

			if (dateArg != null) {
				date = (Calendar) dateArg;
			} else {
				/* Take the default date (today) */
				date = getDefaultDate();
			}
		}
		
		/* Assert date is valid */
		final Calendar now = Calendar.getInstance();
		// Any earlier instant, including an earlier time today, is replaced by the current time.
		if (date.before(now)) {
			date = now;
		}

		final View view = getView();

		/* Setup fields */
		datePicker = (DatePicker) view.findViewById(R.id.datepicker);
		
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		/* Set colors of the true selection lines above or below the selected value*/
		try {
			/* Find the number pickers inside the date picker layout. The layout path may differ on some devices. */
			final LinearLayout layoutA = (LinearLayout)datePicker.getChildAt(0);
			// This assumes the first child holds a LinearLayout whose children are all
			// NumberPickers. Any other hierarchy throws, and the catch below keeps the default
			// dividers.
			final LinearLayout layoutB = (LinearLayout)layoutA.getChildAt(0);
			for (int i = 0; i<layoutB.getChildCount(); i++) {
				final NumberPicker number = (NumberPicker) layoutB.getChildAt(i);
				// The divider is a private field reached by reflection. If no field has that name,
				// nothing changes.
				for (final Field f : NumberPicker.class.getDeclaredFields()) {
					if (f.getName().equals("mSelectionDivider")) {
						f.setAccessible(true);
						final Drawable drawable = getResources().getDrawable(R.drawable.datePickerLineColor);
						f.set(number, drawable);
						break;
					}
				}
			}
		} catch (Throwable t) {
			/* Keep the default dividers */
			Log.w(TAG_DATE_DIVIDERS_ERROR, "Error finding correct divider element for date picker");
		}
		final BankDaysHandler bankDays = BankDayService.getBankDaysHandler();

		final DatePicker.OnDateChangedListener onDateChanged = new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(final DatePicker picker, final int year, final int monthOfYear,
					final int dayOfMonth) {
				// Only year, month and day change, so the time of day is kept. monthOfYear is
				// 0-based, like Calendar.MONTH.
				date.set(year, monthOfYear, dayOfMonth);

				dateChanged();
			}
		};

		// init does not call the listener, so dateChanged is called explicitly further down to
		// publish the starting date.
		datePicker.init(date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH),
                onDateChanged);
		
		/* Disallow picking past dates */
		datePicker.setMinDate(now.getTimeInMillis()-1000l);
		
		/* Limit to the last bank day */
		datePicker.setMaxDate(bankDays.getLastBankDay().toDate().getTime());
		
		updateText();

		dateChanged();

		// The subclass receives null instead of the saved state when isCorrectSavedInstanceState
		// rejects it.
		onCreateView(content);
	}

	/**
	 * Date was changed (gui callback method)
	 */
	private void dateChanged(){
		// The same Calendar instance is stored, so the arguments follow later picks.
		getArguments().putSerializable(DATA_DATE, date);
		if (getArguments().getBoolean(DATA_PURE_WIZARD, false)) {
			navigationButtons.getRight().setEnabled(isValid());
		}

		// The LocalDate is derived from the instant in the default time zone.
		changedListener.onChanged(new LocalDate(date.getTime()), isValid());

		updateText();
	}

	/**
	 * Resets the date to the default date.
	 */
	public void resetDate() {
		// This local shadows the field. The new date reaches the field and the listeners only
		// through the picker's change callback.
		final Calendar date = getDefaultDate();
		datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Sets up the navigation buttons in wizard or form style.
	 */
	protected void initializeNavigation() {
		if (getArguments().getBoolean(DATA_PURE_WIZARD, false)) {
			navigationButtons = NavigationButtonHandling.newWizardStyle(getView(), this, navigationListener);
		} else {
			navigationButtons = NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
		}
	}
	
	/**
	 * Retrieves the default date (this is today)
	 */
	protected Calendar getDefaultDate() {
		return Calendar.getInstance();
	}
	
	public void reset() {
		/* Nothing to reset here */
	}

	/**
	 * Date is validated against the bank accounts bank days.
	 * 
	 * @return <code>true</code> if the day is a valid BankDay.
	 */
	protected boolean isValid() {
		if (date != null) {
			// With no date there is nothing to check, so the date counts as invalid.
			return BankDayService.getBankDaysHandler().isValid(date.getTime());
		}

		return false;
	}

	/**
	 * Update the text labels.
	 */
	private void updateText() {
		final TextView statusText = (TextView) getView().findViewById(R.id.statusText);

		/* Update the status text */
		statusText.setText(MobilebankConfiguration.getInstance().formatWeekday(date.getTime()));
	}
	
	/**
	 * Sub-classed event when view is created.
	 * 
	 * @param savedInstanceState
	 *            see onActivityCreated
	 */
	protected abstract void onCreateView(final Bundle savedInstanceState);

}
