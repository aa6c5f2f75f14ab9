/*
 * Fetches the effective Totalkredit mortgage loan list from the REST API. The public method wraps
 * the package-level blocking call in an AbstractAsync task, starts it with execute() and hands the
 * loan list to the given listener. The blocking variant calls AbstractService.restApiGet directly
 * with a form-urlencoded media type.
 */
package dk.daldelia.android.totalkredit.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoanList;

import org.springframework.http.MediaType;

public class TotalkreditService {

	public static AbstractAsync.AsyncTaskWrapper<Void, TotalkreditMortgageLoanList> getTotalkreditLoans(IResponseListener<TotalkreditMortgageLoanList> listener) {
		return new AbstractAsync<Void, TotalkreditMortgageLoanList>(listener) {

			@Override
			protected TotalkreditMortgageLoanList doInBackgroundImp(Void... params) throws Exception {
				return getTotalkreditLoans();
			}
		}.execute();
	}
	
	static TotalkreditMortgageLoanList getTotalkreditLoans() throws Exception {
		return AbstractService.restApiGet("totalkredit/effectivemortgageloans",
				1, null, TotalkreditMortgageLoanList.class,
				MediaType.APPLICATION_FORM_URLENCODED);
	}

	
}
