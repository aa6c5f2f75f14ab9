/*
 * Fetches ATM and branch arrays from the REST API and wraps them in a FindUsDataHolder for the
 * base class's caching and distance logic. After the first successful fetch, each array is kept in
 * a static field, so later loads in the same process reuse it without a network call.
 * getAtmAndBranchList runs the whole base-class getData path in a background task on a named
 * serial executor and reports to the supplied listener.
 */
package dk.daldelia.android.findus.service;

import android.location.Location;
import android.util.Log;

import dk.daldelia.android.findus.FindUsDataHolder;
import dk.daldelia.android.findus.model.Atm;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import org.springframework.http.MediaType;

public class FindUsService extends FindUsAbstractService {
    private static final String MISCELLANEOUS_ATMS_V1 = "miscellaneous/atms";
    private static final String MISCELLANEOUS_BRANCHES_V1 = "miscellaneous/branches";
    private static final String FINDUS_EXECUTOR = "FINDUS_EXECUTOR";
    private static final String TAG = FindUsService.class.getSimpleName();

    // we cache teller machines and branches
    private static Atm[] atmsCache;
    /**
     * These arrays are static, so they are shared by every FindUsService instance for the life of
     * the process. Null means not fetched yet.
     */
    private static Branch[] branchesCache;

    @Override
    public FindUsDataHolder loadFromService() {
        FindUsDataHolder findUsDataHolder = new FindUsDataHolder();
        try {
            // getData replaces the empty holder. If fetching ATMs or branches throws, the empty
            // holder made above is kept and only its error flag is set.
            findUsDataHolder = getData();
            findUsDataHolder.setError(ErrorEnum.NO_ERROR);
        } catch (Exception e) {
            findUsDataHolder.setError(ErrorEnum.ERROR);
            Log.e(TAG, "EXCEPTION GETTING ATM OR BRANCHES", e);
        }
        return findUsDataHolder;
    }

    private FindUsDataHolder getData() throws Exception {
        FindUsDataHolder result = new FindUsDataHolder();
        result.setAtmList(getAtms());
        result.setBranchList(getBranches());
        return result;
    }

    static Atm[] getAtms() throws Exception {
        // A thrown or null fetch leaves the cache null, so the next call retries. A successful
        // fetch is never refreshed by this code.
        if (atmsCache == null) {
            atmsCache = AbstractService.restApiGet(MISCELLANEOUS_ATMS_V1, 1, null, Atm[].class, MediaType.APPLICATION_FORM_URLENCODED);
        }
        return atmsCache;
    }

    static Branch[] getBranches() throws Exception {
        if (branchesCache == null) {
            branchesCache = AbstractService.restApiGet(MISCELLANEOUS_BRANCHES_V1, 1, null, Branch[].class, MediaType.APPLICATION_FORM_URLENCODED);
        }
        return branchesCache;
    }

    public static void getAtmAndBranchList(IResponseListener<FindUsDataHolder> listener, final Location location) {
        new AbstractAsync<Void, FindUsDataHolder>(listener) {
            @Override
            protected FindUsDataHolder doInBackgroundImp(Void... params) throws Exception {
                return getAtmAndBranchList(location);
            }
        }.execute(SerialExecutor.getInstance(FINDUS_EXECUTOR));
    }

    private static FindUsDataHolder getAtmAndBranchList(Location location) throws Exception {
        // A new service object per request still sees the static caches, so only the first request
        // in the process reaches the network.
        return new FindUsService().getData(location.getLatitude(), location.getLongitude());
    }
}
