package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * Result for list of subscriptions
 * 
 */
public class MessageServiceSubscriptionList implements RestApiModel {

	private static final long serialVersionUID = 1L;

	/**
	 * All three lists start empty rather than null, so a new instance never returns null from the
	 * getters. The setters still accept null.
	 */
	private ArrayList<Action> actions = new ArrayList<Action>();
	private ArrayList<MessageServiceSubscription> notifications = new ArrayList<MessageServiceSubscription>();
	private ArrayList<MessageServiceSubscription> convertable = new ArrayList<MessageServiceSubscription>();
	/**
	 * Null until set. No default is created, unlike the lists.
	 */
	private AccountBase  feeAccount;

	/**
	 * @return the actions
	 */
	public ArrayList<Action> getActions() {
		// Returns the stored list itself, not a copy. Changes made by callers change this object.
		return this.actions;
	}

	/**
	 * @param actions
	 *            the actions to set
	 */
	public void setActions(final ArrayList<Action> actions) {
		this.actions = actions;
	}

	public AccountBase getFeeAccount(){
		return feeAccount;
	}

	public void setFeeAccount(AccountBase account){
		this.feeAccount = account;
	}
	
	/**
	 * @return the notifications
	 */
	public ArrayList<MessageServiceSubscription> getNotifications() {
		return this.notifications;
	}

	/**
	 * @param notifications
	 *            the notifications to set
	 */
	public void setNotifications(final ArrayList<MessageServiceSubscription> notifications) {
		this.notifications = notifications;
	}

	/**
	 * @return the convertable subscriptions
	 */
	public ArrayList<MessageServiceSubscription> getConvertable() {
		return this.convertable;
	}

	/**
	 * @param convertable
	 *            the convertable subscriptions to set
	 */
	public void setConvertable(final ArrayList<MessageServiceSubscription> convertable) {
		this.convertable = convertable;
	}
}
