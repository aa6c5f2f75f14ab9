package dk.daldelia.android.sharedpayment.outbox;

import android.content.Context;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.StyledText;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * An outbox payment as a list row: label, amount, sub-label and payment date. The dashboard
 * widget shows the four texts; the outbox list reads them through the getters. The domain model
 * is kept for the tap handlers.
 */
public class OutboxListItem extends ListItemModel<OutboxPaymentListItem> implements Serializable {

	private OutboxListItem(CharSequence text1, CharSequence text2, CharSequence text3, CharSequence text4, OutboxPaymentListItem model) {
		super(text1, text2, text3, text4, model);
	}

	/**
	 * The row of the payment in plain text.
	 */
	public OutboxListItem(OutboxPaymentListItem model) {
		this(model.getLabel(), getAmountText(model), model.getSubLabel(), getPayDate(model), model);
	}

	/**
	 * Row layout: bold label, bold formatted amount, sub-label, formatted payment date. The
	 * domain model is kept for the tap handler.
	 */
	public static OutboxListItem createOutboxListItem(OutboxPaymentListItem model, Context context) {

		CharSequence text1 = new StyledText(model.getLabel()).makeBold();
		CharSequence text2 = StyledText.getAmountInstance(context, model.getAmount()).makeBold();
		CharSequence text3 = model.getSubLabel();
		CharSequence text4 = MobilebankConfiguration.getInstance().formatDate(model.getPaymentDate());

		return new OutboxListItem(text1, text2, text3, text4, model);
	}

	private static String getAmountText(OutboxPaymentListItem model) {
		return MobilebankConfiguration.getInstance().formatAmount(model.getAmount(), true);
	}

	private static String getPayDate(OutboxPaymentListItem model) {
		return MobilebankConfiguration.getInstance().formatDate(model.getPaymentDate());
	}

	public OutboxPaymentListItem getOutboxPayment() {
		return domainModel;
	}

	public String getListPresentationName() {
		return domainModel.getLabel();
	}

	public String getAmountText() {
		return getAmountText(domainModel);
	}

	public String getPayDate() {
		return getPayDate(domainModel);
	}

	public String getSubLabel() {
		return domainModel.getSubLabel();
	}

	/**
	 * A payment can be paid from the outbox only on or after today; one whose date has passed must
	 * be edited first.
	 */
	public boolean isPayDateValid() {
		LocalDate paymentDate = domainModel.getPaymentDate();
		return paymentDate == null || !paymentDate.isBefore(LocalDate.now());
	}
}
