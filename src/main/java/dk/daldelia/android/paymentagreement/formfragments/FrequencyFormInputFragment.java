/*
 * A form step for a regular transfer where the user picks a frequency, a next payment date and, if
 * wanted, a last payment date, then hands them to the host activity in server format.
 * onActivityCreated fills the fields from the fragment arguments. Each field click fetches the
 * options from RegularTransferService and opens a frequency, day or month picker, whose callback
 * writes the choice into the field's text and tag. The tags (a Frequency, and a Calendar for each
 * date field) are the shared state that hasErrors and the OK toolbar action read, not the text.
 * The end of month frequency switches both date fields to a month and year picker and format.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.FrequencyModelList;
import dk.daldelia.android.paymentagreement.model.RegularTransferOptions;
import dk.daldelia.android.paymentagreement.regulartransfer.EndOfMonthPickerDialog;
import dk.daldelia.android.paymentagreement.regulartransfer.FrequencyPickerDialog;
import dk.daldelia.android.paymentagreement.service.RegularTransferService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The fragment is itself the listener of all three picker kinds, so each picker result comes back
 * through the methods below.
 */
public class FrequencyFormInputFragment extends AbstractFormInputFragment
    implements
        DatePickerDialog.OnDateSetListener,
        FrequencyPickerDialog.FrequencyPickerDialogListener,
        EndOfMonthPickerDialog.EndOfMonthPickerDialogListener {
  /**
   * These tags name the dialogs in the fragment manager and also route results: onDateSet switches
   * on the picker's tag, and endOfMonthSelected switches on the type handed back to it.
   */
  private static final String DIALOGUE_FREQUENCYPICKER = "DIALOGUE_FREQUENCYPICKER";
  private static final String DIALOGUE_NEXTPAYMENT_DATEPICKER =
      "DIALOGUE_NEXTPAYMENT_DATEPICKER";
  private static final String DIALOGUE_LASTPAYMENT_DATEPICKER =
      "DIALOGUE_LASTPAYMENT_DATEPICKER";
  private static final String DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER =
      "DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER";
  private static final String DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER =
      "DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER";
  /**
   * Argument dates and banking days are parsed with this format, and the OK action sends dates in
   * it.
   */
  public static final String DATE_FORMAT_SERVER = "yyyy-MM-dd";
  public static final String END_OF_MONTH = "MONTHLY_ULTIMO";
  /**
   * Built once when the class loads, from the configured separator; for example, March 2025 shows
   * as "03", the separator, then "2025".
   */
  public static final String DATE_FORMAT_END_OF_MONTH =
      "MM" + MobilebankConfiguration.getInstance().getDateSeparator() + "yyyy";

  /**
   * Argument keys carry the class name as a prefix.
   */
  private static final String DATA_FREQUENCY = FrequencyFormInputFragment.class.getName() + "DATA_FREQUENCY";
  private static final String DATA_NEXTPAYMENT = FrequencyFormInputFragment.class.getName() + "DATA_NEXTPAYMENT";
  private static final String DATA_LASTPAYMENT = FrequencyFormInputFragment.class.getName() + "DATA_LASTPAYMENT";

  /**
   * These views are looked up by setupClickListeners, and findViewById is called on them again in
   * several places; their tags hold the real values.
   */
  private EditText mFrequencyView;
  private EditText mNextPaymentView;
  private TableRow mLastPaymentRow;
  private CheckBox mIsLastPaymentCheckbox;
  private EditText mLastPaymentView;
  private SimpleDateFormat mServerDateFormat;

  private Callback mListener;

  /**
   * Filled only after a frequency picker load succeeds, and null until then.
   */
  private ArrayList<FrequencyModelList> mFrequencies;

  /**
   * When this is true, each field's click listener removes itself after one click. The dialog
   * callbacks (a cancelled date picker too) call setupClickListeners to put the listeners back; a
   * load that opens no dialog, and the end date checkbox, which opens none, put them back at once.
   */
  private boolean mTouchExplorationEnabled ;

  /**
   * Both dates are expected as yyyy-MM-dd strings, and an empty last date means no end date.
   */
  public static FrequencyFormInputFragment newInstance(Frequency regularTransferFrequency, String nextRegularTransferPaymentDate,
                                                           String lastRegularTransferPaymentDate) {
    FrequencyFormInputFragment fragment = new FrequencyFormInputFragment();

    Bundle bundle = new Bundle();
    bundle.putSerializable(DATA_FREQUENCY, regularTransferFrequency);
    bundle.putString(DATA_NEXTPAYMENT, nextRegularTransferPaymentDate);
    bundle.putString(DATA_LASTPAYMENT, lastRegularTransferPaymentDate);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement Callback, or this cast throws ClassCastException.
    mListener = (FrequencyFormInputFragment.Callback) activity;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The server format must exist before updateView parses the argument dates, and
    // setupClickListeners must find the views before updateView writes to them.
    mServerDateFormat = new SimpleDateFormat(DATE_FORMAT_SERVER);
    setupBottomToolbar();
    setupClickListeners();
    updateView(getFrequency(), getNextPaymentDate(), getLastPaymentDate());
    // After a recreation, a frequency picker that was showing is removed and a new one is created
    // with this instance as its listener.
    DialogFragment frequencyDialogue = (DialogFragment) getFragmentManager().findFragmentByTag(DIALOGUE_FREQUENCYPICKER);
    // Is the fragment visible.
    if (frequencyDialogue != null) {
      // Remove the previous instance.
      getFragmentManager().beginTransaction().remove(frequencyDialogue).commit();
      showFrequencyPicker(mFrequencies);
    }

    AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    // Is touch exploration enabled
    mTouchExplorationEnabled = am.isTouchExplorationEnabled();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.payment_agreement_frequency_fragment, container, false);
  }

  @Override
  public int getTitle() {
    return R.string.payment_agreements_frequency_title;
  }

  @Override
  public void frequencySelected(Frequency selectedFrequency) {
    mFrequencyView.setText(selectedFrequency.getLabel());
    mFrequencyView.setTag(selectedFrequency);
    setupClickListeners();
  }

  @Override
  public void frequencyPickerCancelled() {
    setupClickListeners();
  }

  @Override
  public void onDateSet(DatePickerDialog derpicker, int year, int month, int day) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(year, month, day);
    switch (derpicker.getTag()) {
      case DIALOGUE_NEXTPAYMENT_DATEPICKER:
        setViewDate(mNextPaymentView, calendar, null);
        break;

      case DIALOGUE_LASTPAYMENT_DATEPICKER:
        setViewDate(mLastPaymentView, calendar, null);
        break;
    }
    setupClickListeners();
  }

  /**
   * Day 1 of the chosen month is stored; the month goes into Calendar.set unchanged, where January
   * is 0.
   */
  @Override
  public void endOfMonthSelected(int month, int year, String type) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(year, month, 1);
    switch (type) {
      case DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER:
        setViewDate(mNextPaymentView, calendar, DATE_FORMAT_END_OF_MONTH);
        break;

      case DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER:
        setViewDate(mLastPaymentView, calendar, DATE_FORMAT_END_OF_MONTH);
        break;
    }
    setupClickListeners();
  }

  @Override
  public void endOfMonthPickerCancelled() {
    setupClickListeners();
  }

  /**
   * When mFrequencies is loaded, the label and tag come from the list entry whose id matches, and
   * no match leaves the field as it was. An empty next date leaves its field untouched, and an
   * empty last date unchecks the box and hides the row. A date that fails to parse shows as now.
   */
  public void updateView(Frequency frequency, String nextPaymentDate, String lastPaymentDate) {
    String dateFormat = null;
    if (frequency != null) {
      if (mFrequencies != null) {
      for (FrequencyModelList frequencyModel: mFrequencies) {
        if (frequencyModel.getFrequency().getId().equals(frequency.getId())) {
          mFrequencyView.setText(frequencyModel.getFrequency().getLabel());
          mFrequencyView.setTag(frequencyModel.getFrequency());
        } }
      } else {
      mFrequencyView.setText(frequency.getLabel());
      mFrequencyView.setTag(frequency);
      }

      if (frequency.getId().equals(END_OF_MONTH)) {
        dateFormat = DATE_FORMAT_END_OF_MONTH;
      }
    }

    if (!TextUtils.isEmpty(nextPaymentDate)) {
      setViewDate(mNextPaymentView, getCalendarFromString(nextPaymentDate), dateFormat);
    }

    if (TextUtils.isEmpty(lastPaymentDate)) {
      enableEndDate(false);
    } else {
      setViewDate(mLastPaymentView, getCalendarFromString(lastPaymentDate), dateFormat);
      enableEndDate(true);
    }
  }

  /**
   * The current selection is the field's tag, or the argument frequency if no tag is set yet.
   */
  private void showFrequencyPicker(ArrayList<FrequencyModelList> frequencies) {
    FrequencyPickerDialog frequencyDialog = FrequencyPickerDialog.newInstance(frequencies, getFrequency(), this);
    frequencyDialog.show(getFragmentManager(), DIALOGUE_FREQUENCYPICKER);
  }

  /**
   * The picker opens on the field's stored date or on today, and only banking days can be chosen.
   * Cancelling puts the click listeners back.
   */
  private void showDatePicker(Calendar[] bankingDays, String type) {
    Calendar date;
    if (type.equals(DIALOGUE_NEXTPAYMENT_DATEPICKER) && mNextPaymentView.getTag() != null) {
      date = (Calendar) mNextPaymentView.getTag();
    } else if (type.equals(DIALOGUE_LASTPAYMENT_DATEPICKER) && mLastPaymentView.getTag() != null) {
      date = (Calendar) mLastPaymentView.getTag();
    } else {
      date = Calendar.getInstance();
    }

    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
        date.get(Calendar.YEAR),
        date.get(Calendar.MONTH),
        date.get(Calendar.DATE));
    datePickerDialog.setSelectableDays(bankingDays);
    datePickerDialog.setOkText(R.string.app_ok_action);
    datePickerDialog.setCancelText(R.string.app_cancel_action);
    datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        setupClickListeners();
      }
    });

    // This picker goes into the activity's support fragment manager with the type as its tag,
    // which onDateSet reads back to choose the field.
    datePickerDialog.show(getActivity().getSupportFragmentManager(), type);
  }

  private void showEndOfMonthPicker(ArrayList<String> bankingDays, String type) {
    String month = "";
    String year = "";
    switch (type) {
      case DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER:
        if (mNextPaymentView.getTag() != null) {
          // Month (1-based) and year come from the Calendar in the tag, as the text may still be
          // in the full display format of a day-based frequency: March 2025 gives "3" and "2025".
          // A field without a date passes empty strings.
          month = String.valueOf(((Calendar) mNextPaymentView.getTag()).get(Calendar.MONTH) + 1);
          year = String.valueOf(((Calendar) mNextPaymentView.getTag()).get(Calendar.YEAR));
        }
        break;

      case DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER:
        if (mLastPaymentView.getTag() != null) {
          month = String.valueOf(((Calendar) mLastPaymentView.getTag()).get(Calendar.MONTH) + 1);
          year = String.valueOf(((Calendar) mLastPaymentView.getTag()).get(Calendar.YEAR));
        }
        break;
    }
    // The type is handed back in endOfMonthSelected to choose which field receives the month.
    EndOfMonthPickerDialog endOfMonthPickerDialog =
        EndOfMonthPickerDialog.newInstance(bankingDays, month, year, type, this);
    endOfMonthPickerDialog.show(getFragmentManager(), type);
  }

  /**
   * The text is for display only; the tag Calendar is what validation and the OK action read.
   */
  private void setViewDate(EditText view, final Calendar c, String dateFormat) {
    if (dateFormat == null) {
      view.setText(MobilebankConfiguration.getInstance().formatDate(c.getTime()));
    } else {
      SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
      view.setText(sdf.format(c.getTime()));
    }
    view.setTag(c);
  }

  /**
   * Unchecking only hides the row and keeps the last date's tag, but the OK action sends an empty
   * last date while the box is unchecked.
   */
  private void enableEndDate(boolean enable) {
    if (enable) {
      mIsLastPaymentCheckbox.setChecked(true);
      mLastPaymentRow.setVisibility(View.VISIBLE);
    } else {
      mIsLastPaymentCheckbox.setChecked(false);
      mLastPaymentRow.setVisibility(View.GONE);
    }
  }

  /**
   * The view is looked up here too, so this works before setupClickListeners has set the field.
   */
  private Frequency getFrequency() {
    mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequency );
    return (Frequency) (mFrequencyView.getTag() == null ?
        getArguments().getSerializable(DATA_FREQUENCY) : mFrequencyView.getTag());
  }

  private String getNextPaymentDate() {
    return getArguments().getString(DATA_NEXTPAYMENT);
  }

  private String getLastPaymentDate() {
    return getArguments().getString(DATA_LASTPAYMENT);
  }

  /**
   * Only one load runs at a time; a click during a running load starts nothing.
   */
  private void loadOptionsAndShowDialogue(final String dialogueTag) {
    if (isRunning()) {
      return;
    }

    runAndShowProgressIndicator();

    // Options are fetched every time a dialog opens. A null response or a failure opens nothing
    // and puts back the click listeners, and done() hides the progress indicator in every case.
    RegularTransferService.getRegularTransferOptions(new AbstractResponseListener<RegularTransferOptions>(this) {
      @Override
      public void success(RegularTransferOptions response) {
        if (null != response) {
          switch (dialogueTag) {
            case DIALOGUE_NEXTPAYMENT_DATEPICKER:
            case DIALOGUE_LASTPAYMENT_DATEPICKER:
              showDatePicker(getBankingDays(response), dialogueTag);
              break;
            case DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER:
            case DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER:
              showEndOfMonthPicker(response.getBankingDaysModel().getBankingDays(), dialogueTag);
              break;
            case DIALOGUE_FREQUENCYPICKER:
              // Kept so updateView can take labels from this list and a recreated picker can reuse
              // it.
              mFrequencies = response.getFrequencyModelList();
              showFrequencyPicker(mFrequencies);
              break;
            default:
              break;
          }
        } else {
          setupClickListeners();
        }
      }

      @Override
      public void error(NetworkError e, RegularTransferOptions data) {
        super.error(e, data);
        setupClickListeners();
      }

      @Override
      public void apiException(RestApiException e) {
        setupClickListeners();
      }

      @Override
      public void done() {
        stopAndHideProgressIndicator();
      }
    });
  }

  /**
   * The array keeps the server's order, and an entry that fails to parse becomes the current time.
   */
  private Calendar[] getBankingDays(RegularTransferOptions options) {
    Calendar[] bankingDays = new Calendar[options.getBankingDaysModel().getBankingDays().size()];
    int index = 0;
    for (String day : options.getBankingDaysModel().getBankingDays()) {
      bankingDays[index] = getCalendarFromString(day);
      index++;
    }
    return bankingDays;
  }

  /**
   * Needs mServerDateFormat, which is set in onActivityCreated. On a parse failure the error is
   * logged and a Calendar holding now is returned instead of null.
   */
  private Calendar getCalendarFromString(String bankingDay) {
    Calendar c = Calendar.getInstance();
    try {
      c.setTime(mServerDateFormat.parse(bankingDay));
    } catch (ParseException e) {
      Log.d("Error converting date", e.toString());
    }
    return c;
  }

  /**
   * OK sends the tag dates as yyyy-MM-dd: 14 March 2025 gives "2025-03-14", and an end of month
   * pick gives the first day, such as "2025-03-01". A missing next date gives "", and so does a
   * last date with no tag or an unchecked box. Every menu item returns true, and only action_ok
   * does anything.
   */
  private void setupBottomToolbar() {
    Toolbar mToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
    mToolbar.setVisibility(View.VISIBLE);
    mToolbar.inflateMenu(R.menu.payment_agreement_regulartransfer_frequency_bottom_toolbar);
    mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_ok) {
          // Validate user input is there any errors
          if (!hasErrors()) {
            // Get dates in server format
            String nextPaymentDate = mNextPaymentView.getTag() == null ? "" :
                mServerDateFormat.format((((Calendar) mNextPaymentView.getTag())).getTime());

            String lastPaymentDate =
                mLastPaymentView.getTag() == null || !mIsLastPaymentCheckbox.isChecked() ? "" :
                    mServerDateFormat.format((((Calendar) mLastPaymentView.getTag())).getTime());

            mListener.onFrequencyAndDatesSelected((Frequency) mFrequencyView.getTag(),
                nextPaymentDate,
                lastPaymentDate);
          }
        }
        return true;
      }
    });
  }

  /**
   * Each call looks the views up again and replaces all four listeners; it runs at start and after
   * every picker result, cancel or failed load.
   */
  public void setupClickListeners() {
    mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequency );
    // Setup open frequency dialogue when active with touch or disabled so we can show error message when validating.
    mFrequencyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeError(mFrequencyView);
        loadOptionsAndShowDialogue(DIALOGUE_FREQUENCYPICKER);
        // With touch exploration enabled the listener is removed after one click
        if (mFrequencyView != null && mTouchExplorationEnabled) {
          mFrequencyView.setOnClickListener(null);
        }
      }
    });

    mNextPaymentView = (EditText) findViewById(R.id.reqularTransfer_nextPayment );
    // Setup open next payment datepicker dialogue when active with touch or disabled so we can show error message when validating.
    mNextPaymentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeError(mNextPaymentView);
        mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequency );
        // With no frequency chosen yet, the day picker opens.
        if (mFrequencyView.getTag() == null || !((Frequency) mFrequencyView.getTag()).getId().equals(END_OF_MONTH)) {
          loadOptionsAndShowDialogue(DIALOGUE_NEXTPAYMENT_DATEPICKER);
        } else {
          loadOptionsAndShowDialogue(DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER);
        }
        // With touch exploration enabled the listener is removed after one click
        if (mNextPaymentView != null && mTouchExplorationEnabled) {
          mNextPaymentView.setOnClickListener(null);
        }
      }
    });

    mLastPaymentRow = (TableRow) findViewById(R.id.reqularTransfer_lastPayment_row);

    mIsLastPaymentCheckbox = (CheckBox) findViewById(R.id.reqularTransfer_setEndDate);
    // Setup enabling lastPaymentOfMonth datepicker dialogue when active with touch or disabled so we can show error message when validating.
    mIsLastPaymentCheckbox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeError(mLastPaymentView);
        enableEndDate(mIsLastPaymentCheckbox.isChecked());
        // With touch exploration enabled the listener is removed after one click
        if (mIsLastPaymentCheckbox != null && mTouchExplorationEnabled) {
          mIsLastPaymentCheckbox.setOnClickListener(null);
          // No dialog opens here whose callback could put the listener back, so it is put back now.
          setupClickListeners();
        }
      }
    });

    mLastPaymentView = (EditText) findViewById(R.id.reqularTransfer_lastPayment );
    // Setup open lastPaymentOfMonth datepicker dialogue when active with touch or disabled so we can show error message when validating.
    mLastPaymentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeError(mLastPaymentView);
        mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequency );
        if (mFrequencyView.getTag() == null || !((Frequency) mFrequencyView.getTag()).getId()
            .equals(END_OF_MONTH)) {
          loadOptionsAndShowDialogue(DIALOGUE_LASTPAYMENT_DATEPICKER);
        } else {
          loadOptionsAndShowDialogue(DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER);
        }
        // With touch exploration enabled the listener is removed after one click
        if (mLastPaymentView != null && mTouchExplorationEnabled) {
          mLastPaymentView.setOnClickListener(null);
        }
      }
    });
  }

  /**
   * The dates are in yyyy-MM-dd form or empty.
   */
  public interface Callback extends AbstractFormInputFragment.Callback {
    void onFrequencyAndDatesSelected(Frequency selectedRegularTransferFrequency,
                                     String nextRegularTransferPaymentDate,
                                     String lastRegularTransferPaymentDate);
  }

  /**
   * After clearing old errors, three things are checked: a frequency is chosen, a next date is
   * set, and, with an end date enabled, the next date is not after the last. The first failing
   * field in that order gets focus, and the result is true if any check failed. For example, next
   * 2025-03-14 and last 2025-03-01 marks the last field. Stored times of day are compared too.
   */
  public boolean hasErrors() {
    removeAllErrors();
    Frequency frequency = (Frequency) mFrequencyView.getTag();
    Calendar nextPaymentTag = (Calendar) mNextPaymentView.getTag();
    Calendar lastPaymentTag = (Calendar) mLastPaymentView.getTag();
    EditText viewToFocus = null;
    if (frequency == null) {
      viewToFocus = registerError(mFrequencyView.getId(), viewToFocus, R.string.payment_agreements_frequency_error);
    }

    if (nextPaymentTag == null) {
      viewToFocus = registerError(mNextPaymentView.getId(),
          viewToFocus,
          R.string.payment_agreements_frequency_nextPaymentDate_error);
    }

    if ((nextPaymentTag != null) && (mIsLastPaymentCheckbox.isChecked()) && (lastPaymentTag != null)
        && (nextPaymentTag.getTimeInMillis() > lastPaymentTag.getTimeInMillis())) {
      viewToFocus = registerError(mLastPaymentView.getId(),
          viewToFocus,
          R.string.payment_agreements_regulartransfer_datepicker_negativeRange_error);
    }

    if (viewToFocus != null) {
      showError(viewToFocus);
    }

    return viewToFocus != null;
  }

  /**
   * Every failing field gets its error text, but the first failed field stays the one to focus.
   */
  private EditText registerError(int viewId, EditText currentViewToFocus, int error) {
    EditText viewToFocus = setErrorOnTextView(viewId, error);
    if (currentViewToFocus == null) {
      currentViewToFocus = viewToFocus;
    }
    return currentViewToFocus;
  }


  /**
   * Each error view takes focus in turn, and showError then moves focus back to the first.
   */
  private EditText setErrorOnTextView(int viewId, int errorMessageId) {
    EditText editText = (EditText) getView().findViewById(viewId);
    editText.requestFocus();
    editText.setError(getString(errorMessageId));
    return editText;
  }

  /**
   * Focus is requested while focusable in touch mode is on, and then that setting is turned off.
   */
  private void showError(EditText editText) {
    editText.setFocusableInTouchMode(true);
    editText.requestFocus();
    editText.setFocusableInTouchMode(false);
  }

  private void removeAllErrors() {
    mFrequencyView.setError(null);
    mNextPaymentView.setError(null);
    mLastPaymentView.setError(null);

    mFrequencyView.clearFocus();
    mNextPaymentView.clearFocus();
    mLastPaymentView.clearFocus();
  }

  private void removeError(EditText view) {
    view.setError(null);
    view.clearFocus();
  }
}
