/*
 * Shows one e-payment's debtor account, amount, date and creditor message in read-only fields, and
 * runs its deletion, outbox transfer, payment and invoice download through EPaymentService. The
 * fragment starts from a summary view model in its arguments; the full details arrive later
 * through setDetails, from the subclass loader, from the host when the page becomes visible, or
 * from saved state. Once details are set, the fields act as edit buttons and the payable flag is
 * worked out. Each server action returns early if a task is already running, then marks itself
 * running, disables controls and reports progress and outcome to the EPaymentCallback host.
 * Subclasses supply pay and the data loader.
 */
package dk.daldelia.android.payment.epayment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.responses.EPaymentInvoiceLinkResponse;
import dk.daldelia.android.sharedpayment.AccountFormatter;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.sharedpayment.outbox.EPaymentCallback;

import org.joda.time.LocalDate;

abstract public class AbstractEPaymentDetailsFragment extends
    TaskManagerFragment<Void, EPaymentViewModel> {

  /**
   * Host activity, set in onAttach; it stays null until the fragment is attached, which is why
   * setUserVisibleHint checks getCallback first.
   */
  EPaymentCallback callback;

  /**
   * Full details of the e-payment, null until loaded; isLoaded is true exactly when this is
   * non-null, and it is kept across recreation through DATA_DETAILS.
   */
  EPaymentViewModel details;

  /**
   * True when the loaded details allow payment; it is computed when details arrive and saved in
   * instance state.
   */
  protected boolean payable;

  /**
   * Bundle keys for the arguments and saved state, all prefixed with the DK subclass's class name,
   * so they are the same whichever subclass is used.
   */
  private final static String DATA_EPAYMENT = DKEPaymentDetailsFragment.class.getName() + ".Epayment";

  private static final String DATA_DETAILS = DKEPaymentDetailsFragment.class.getName() + ".Details";

  private static final String DATA_PAYABLE = DKEPaymentDetailsFragment.class.getName() + ".Payable";

  private static final String DATA_TRANSFERMODE = DKEPaymentDetailsFragment.class.getName() + ".DATA_TRANSFERMODE";

  private TextView account;

  private TextView amount;

  private TextView date;

  /**
   * Summary passed in the arguments, read lazily by getEPayment.
   */
  private EPaymentViewModel epayment;

  static Bundle newArguments(EPaymentViewModel epayment) {
    Bundle arguments = new Bundle();
    arguments.putSerializable(DATA_EPAYMENT, epayment);
    return arguments;
  }

  /**
   * Also stores the edit mode under DATA_TRANSFERMODE; nothing in this class reads it back.
   */
  static Bundle newArguments(EPaymentViewModel epayment, EditMode editMode) {
    Bundle arguments = newArguments(epayment);
    arguments.putSerializable(DATA_TRANSFERMODE, editMode);
    return arguments;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the host activity does not implement EPaymentCallback.
    callback = (EPaymentCallback) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.epayment_details_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
    // Each field's tag is the page that EditOnClickListener passes to the host when the field is
    // tapped.
    account = getEditText(R.id.account);
    account.setTag(DefaultEPaymentEditDetailsActivity.Page.ACCOUNT);
    amount = getEditText(R.id.amount);
    amount.setTag(DefaultEPaymentEditDetailsActivity.Page.AMOUNT);
    date = getEditText(R.id.date);
    date.setTag(DefaultEPaymentEditDetailsActivity.Page.DATE);

    HeaderOneLine title = (HeaderOneLine) getView().findViewById(R.id.title);
    title.setTextFirst(getEPayment().getLabel());
    amount.setText(getBankConfiguration().formatAmount(getEPayment().getAmount(), false));
    date.setText(getBankConfiguration().formatDate(getEPayment().getPaymentDate()));

    // A summary with no debtor gets the default payment account before the account text is shown;
    // if it is still null, an empty id is formatted.
    if (getEPayment().getDebtorResource() == null){
      getEPayment().setDebtorResourceId(AccountService.getDefaultPaymentAccountId());
    }
    account.setText(AccountFormatter.getAccountText(getEPayment().getDebtorResource() != null ? getEPayment().getDebtorResource().getId() : ""));

    // Details and payable are restored, then re-applied through setDetails so the click listeners
    // and texts come back.
    if (savedInstanceState != null) {
      details = (EPaymentViewModel) savedInstanceState.getSerializable(DATA_DETAILS);
      payable = savedInstanceState.getBoolean(DATA_PAYABLE);
    }
    if (details != null)
      setDetails(details);
    // A running task with details already loaded means an action such as delete or pay is in
    // progress, so the form is disabled again after recreation.
    if (isRunning() && isLoaded()) {
      disableControls();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A task that is running before details are loaded is the initial load, so the progress
    // indicator is shown.
    if (isRunning() && !isLoaded())
      showProgressIndicator();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && getCallback() != null && getCallback().getEPaymentDetails(getEPayment().getEcardNumber()) != null) {
      setDetails(getCallback().getEPaymentDetails(getEPayment().getEcardNumber()));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(DATA_DETAILS, details);
    outState.putBoolean(DATA_PAYABLE, payable);
  }

  protected EditText getEditText(int id) {
    EditText editText = (EditText) getView().findViewById(id);
    // TYPE_NULL keeps the soft keyboard from opening, so the fields only act as buttons.
    editText.setInputType(InputType.TYPE_NULL);
    return editText;
  }

  EPaymentViewModel getEPayment() {
    if (epayment == null)
      epayment = (EPaymentViewModel) getArguments().getSerializable(DATA_EPAYMENT);
    return epayment;
  }

  private boolean isDetailsMissing() {
    return details == null;
  }

  protected void attachListener(int id, OnClickListener listener) {
    if (getView() != null) {
      View view = getView().findViewById(id);
      // Enables the view as well as attaching the listener; does nothing when the fragment has no
      // view yet.
      view.setEnabled(true);
      view.setOnClickListener(listener);
    }
  }

  protected class EditOnClickListener implements OnClickListener {

    @Override
    public void onClick(View view) {
      // Hands the host the tapped field's page and the current details, which may be null.
      callback.onEditClick((DefaultEPaymentEditDetailsActivity.Page) view.getTag(), details);
    }
  }

  public void setEPaymentDetails(EPaymentViewModel epayment) {
    setDetails(epayment);

    // Payable needs a debtor id, no AftaleGiro, a date that is null or not in the past, a non-zero
    // amount and a receipt; for example, an amount of 0 leaves it false even when everything else
    // holds.
    payable = (epayment.getDebtorResource().getId() != null
        && !epayment.isAftaleGiro() //not aftalegiro
        && isPaydateValid(epayment.getPaymentDate()) //payment date valid
        && epayment.getAmount().getValue() != 0 //amount not 0
        && epayment.getReceipt() != null //has received a receipt on a selected account
    );

    if (isPayable())
      getCallback().epaymentPayable(getEPayment());
  }

  /**
   * Requires a created view because the message view is looked up directly; with null details, no
   * listeners are attached and the message is cleared.
   */
  protected void setDetails(EPaymentViewModel details) {
    this.details = details;
    if (details != null) {
      EditOnClickListener editOnClickListener = new EditOnClickListener();
      attachListener(R.id.account, editOnClickListener);
      attachListener(R.id.amount, editOnClickListener);
      attachListener(R.id.date, editOnClickListener);
    }

    TextView message = (TextView) getView().findViewById(R.id.message);
    if(details != null){
      updateView();
    }
    message.setText(details != null ? details.getCreditorResource().getMessage() : "");
  }

  protected void updateView() {
    PaymentResource debtorResource = details.getDebtorResource();
    // Falls back to the default payment account when the details have no debtor or no debtor id,
    // so the account text has an id to format.
    if(debtorResource == null || debtorResource.getId() == null){
      details.setDebtorResourceId(AccountService.getDefaultPaymentAccountId());
    }
    account.setText(AccountFormatter.getAccountText(details.getDebtorResource().getId()));
    amount.setText(getBankConfiguration().formatAmount(details.getAmount(), false));
    date.setText(getBankConfiguration().formatDate(details.getPaymentDate()));
  }

  EPaymentCallback getCallback() {
    return callback;
  }

  boolean isPayable() {
    return payable;
  }

  void confirmDeletion() {
    // The host shows the dialog and answers through confirmationConfirmed or
    // confirmationCancelled.
    callback.confirmDeletionDialog(R.string.otp_authentication_title, R.string.epayment_confirmDelete_label);
  }

  EPaymentViewModel getDetails() {
    return details;
  }

  /**
   * Ignored while another task runs; marking the fragment running before deleting makes a second
   * confirmation return early.
   */
  protected void confirmationConfirmed() {
    if(isRunning()){
      return;
    }
    running();
    disableControls();
    deleteEPayment();
  }

  /**
   * Delete an ECard from the server.
   */
  void deleteEPayment() {
    EPaymentService.deleteEPayment(getEPayment().getEcardNumber(), new AbstractTransactionResponseListener(this) {
      @Override
      public void success(StatusMessage object) {
        // With touch exploration on, success is shown in a dialog that must be acknowledged before
        // the host is told; otherwise the host is told at once.
        if (((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
          builder.setMessage(AbstractEPaymentDetailsFragment.this.getString(R.string.epayment_ekort_delete_success_label) + ".").setCancelable(false)
                  .setPositiveButton(getContext().getResources().getString(R.string.app_ok_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      callback.epaymentUpdated(getEPayment());
                    }
                  });
          AlertDialog alert = builder.create();
          alert.show();
        } else {
          callback.epaymentUpdated(getEPayment());
        }
      }

      @Override
      public void error(NetworkError error, StatusMessage object) {
        // On failure the host is told, and done clears the running state in both outcomes.
        super.error(error, object);
        callback.epaymentUpdatingFailed(getEPayment());
      }

      @Override
      public void done() {
        stopped();
      }
    });
  }

  protected void confirmationCancelled() {
    stopped();
    enableControls();
  }

  void enableControls() {
    // For AftaleGiro payments the form stays disabled and the progress indicator stays visible.
    if (!getEPayment().isAftaleGiro()) {
      enableForm(getView(), true);
      hideProgressIndicator();
    }
  }

  void disableControls() {
    // Tells the host an update has started before the form is disabled.
    callback.epaymentUpdating(getEPayment());
    enableForm(getView(), false);
  }
  void disableForm() {
    enableForm(getView(), false);
  }

  /**
   * Shows the loading pdf dialog and opens the invoice.
   */
  void openInvoice() {
    showProgressDialog(R.string.epayment_welcome_downloadAndOpenPDF_label);
    openEPaymentInvoice();
  }

  /**
   * Fetches the invoice link and opens it in a web view.
   */
  void openEPaymentInvoice() {
    EPaymentService.getInvoiceDetails(getDetails().getEcardNumber(), new AbstractResponseListener<EPaymentInvoiceLinkResponse>(this) {
      @Override
      public void success(EPaymentInvoiceLinkResponse object) {
        // An empty link gives a toast; otherwise the web view is opened with the link, the payment
        // label and the response ticket.
        if (object.getLink() == null || TextUtils.isEmpty(object.getLink())) {
          cancelProgressDialog();
          DefaultToast.createText(AbstractEPaymentDetailsFragment.this.getActivity(), R.string.epayment_welcome_openPDF_empty_label, Toast.LENGTH_LONG).show();
        } else {
        cancelProgressDialog();
        Intent intent = WebViewActivity.getLauncherIntent(AbstractEPaymentDetailsFragment.this.getActivity(),
                WebViewActivity.WebViewConfiguration.getNormalConfiguration(object.getLink(), getDetails().getLabel(),
                        object.getTicket()));
        startActivity(intent);
      }
    }

      @Override
      public void error(NetworkError error, EPaymentInvoiceLinkResponse object) {
        super.error(error, object);
        cancelProgressDialog();
      }
    });
  }

  /**
   * A null date counts as valid, and so does today; for example, with today as the 10th, a date of
   * the 9th gives false and the 10th gives true.
   */
  protected boolean isPaydateValid(LocalDate paydate) {
    LocalDate now = new LocalDate();
    return paydate == null || !paydate.isBefore(now);
  }

  protected boolean isAmountValid(Amount amount) {
    return amount != null && amount.getValue() != 0;
  }

  @Override
  protected boolean isLoaded() {
    return !isDetailsMissing();
  }

  protected void addToOutbox() {
    // Only details that are an EPayment can go to the outbox; any other view model leaves this
    // method without doing anything.
    EPayment epaymentFromDetails = details instanceof EPayment ? (EPayment)details : null;
    if (epaymentFromDetails == null){
      return;
    }

    if(isRunning()){
      return;
    }

    running();
    disableControls();
    EPaymentService.outboxEPayment(epaymentFromDetails, new AbstractResponseListener<Void>(this) {
      @Override
      public void success(Void object) {
        callback.epaymentUpdated(getEPayment());
        DefaultToast.createText(getContext(), R.string.epayment_toOutbox_label, Toast.LENGTH_LONG).show();
      }

      @Override
      public void error(NetworkError error, Void object) {
        super.error(error, object);
        // Controls are only re-enabled on error; on success the host is told the payment was
        // updated.
        enableControls();
        getCallback().epaymentUpdatingFailed(getEPayment());
      }

      @Override public void done() {
        stopped();
      }
    });
  }
  /**
   * Performs the payment of the e-payment.
   */
  void sign() {
    // As in addToOutbox, only EPayment details can be paid, and a running task blocks a second
    // request.
    EPayment epaymentFromDetails = details instanceof EPayment ? (EPayment)details : null;
    if (epaymentFromDetails == null){
      return;
    }
    if(isRunning()){
      return;
    }
    running();
    disableControls();
    EPaymentService.payEPayment(epaymentFromDetails, new AbstractTransactionResponseListener(this) {
      @Override
      public void success(StatusMessage object) {
        callback.epaymentUpdated(getEPayment());
        // A status message from the server is shown before the generic success toast.
        if (object != null && !TextUtils.isEmpty(object.getStatusMsg())) {
          DefaultToast.showLongToast(object.getStatusMsg());
        }
        DefaultToast.createText(AbstractEPaymentDetailsFragment.this.getTaskActivity(), R.string.epayment_success_label, Toast.LENGTH_LONG).show();
      }

      @Override
      public void error(NetworkError error, StatusMessage object) {
        super.error(error, object);
        getCallback().epaymentUpdatingFailed(getEPayment());
      }

      @Override public void done() {
        // Controls are re-enabled and running is cleared after success and after failure alike.
        super.done();
        enableControls();
        stopped();
      }
    });
  }

  /**
   * Subclasses decide how a payment is carried out.
   */
  abstract void pay();

}
