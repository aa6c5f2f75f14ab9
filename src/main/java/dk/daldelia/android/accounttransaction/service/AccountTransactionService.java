/*
 * Wraps three account-transaction REST POST calls so a caller can run each one in the background
 * and get the typed result through an IResponseListener. Each public method builds an
 * AbstractAsync whose background step calls a static method of the same name. That method posts
 * the request map to its endpoint and maps the JSON reply to the model class. The detail and
 * search tasks share one SerialExecutor looked up by a common name, while the credit card search
 * uses the task's no-argument execute.
 */
package dk.daldelia.android.accounttransaction.service;

import dk.daldelia.android.accounttransaction.model.AccountMovements;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import java.util.Map;

public class AccountTransactionService {
	/**
	 * Name passed to SerialExecutor.getInstance to get the executor shared by the detail and
	 * search tasks.
	 */
	private static final String ACCOUNT_TRANSACTION_EXECUTOR = "ACCOUNT_TRANSACTION_EXECUTOR";
	
	/**
	 * Returns the wrapper of the started task. The key map is captured by the anonymous task
	 * instead of being passed as a task parameter, so execute receives no params.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, TransactionDetailsImpl> getAccountMovementDetail(final IResponseListener<TransactionDetailsImpl> listener, final Map<String, Object> transactionKey) {
		return new AbstractAsync<Void, TransactionDetailsImpl>(listener) {
			@Override
			protected TransactionDetailsImpl doInBackgroundImp(Void... params) throws Exception {
				return getAccountMovementDetail(transactionKey);
			}
		}.execute(SerialExecutor.getInstance(ACCOUNT_TRANSACTION_EXECUTOR));
	}
	/**
	 * Synchronous form called from the background step. Any exception from the REST call
	 * propagates to the task.
	 */
	static TransactionDetailsImpl getAccountMovementDetail(Map<String, Object> transactionKey) throws Exception {
		return AbstractService.<TransactionDetailsImpl>restApiPostJson("accounts/transactions/details", 1, transactionKey, TransactionDetailsImpl.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, AccountMovements> getAccountSearch(final IResponseListener<AccountMovements> listener, final Map<String, Object> entityRequestKey) {
		return new AbstractAsync<Void, AccountMovements>(listener) {
			@Override
			protected AccountMovements doInBackgroundImp(Void... params) throws Exception {
				return getAccountSearch(entityRequestKey);
			}
		}.execute(SerialExecutor.getInstance(ACCOUNT_TRANSACTION_EXECUTOR));
	}
	/**
	 * Same pattern as the detail lookup, but posts to the search endpoint and maps the reply to
	 * AccountMovements.
	 */
	static AccountMovements getAccountSearch(Map<String, Object> entityRequestKey) throws Exception {
		return AbstractService.<AccountMovements>restApiPostJson("accounts/transactions/search", 5, entityRequestKey, AccountMovements.class, false);
	}

	/**
	 * Unlike the two methods above, this one starts with the no-argument execute, so it does not
	 * go through the shared named executor.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, AccountMovements> getAccountCreditcardSearch(final IResponseListener<AccountMovements> listener, final Map<String, Object> entityRequestKey) {
		return new AbstractAsync<Void, AccountMovements>(listener) {
			@Override
			protected AccountMovements doInBackgroundImp(Void... params) throws Exception {
				return getAccountCreditcardSearch(entityRequestKey);
			}
		}.execute();
	}

	private static AccountMovements getAccountCreditcardSearch(Map<String, Object> entityRequestKey) throws Exception {
		return AbstractService.<AccountMovements>restApiPostJson("creditcardprovider/transactions/search", 1, entityRequestKey, AccountMovements.class, false);
	}
	
}
