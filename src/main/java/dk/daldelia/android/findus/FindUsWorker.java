/*
 * Loads ATM and branch data in the background and hands it to its Callback. startWorker builds an
 * AbstractAsync whose background step asks FindUsService for data near the given coordinates, and
 * on success the response listener passes both lists to done with NO_ERROR. Each call starts a new
 * task.
 */
package dk.daldelia.android.findus;

import android.os.Bundle;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.findus.model.Atm;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.findus.service.FindUsAbstractService;
import dk.daldelia.android.findus.service.FindUsService;
import dk.daldelia.android.task.AbstractAsync;

import java.util.ArrayList;

public class FindUsWorker extends AbstractWorker<FindUsWorker.Callback> {
    interface Callback {
        public void done(ArrayList<Atm> atmList, ArrayList<Branch> branchList, FindUsAbstractService.ErrorEnum errorEnum);
    }

    static FindUsWorker newInstance() {
        return new FindUsWorker();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * start loading contend
     */
    public void startWorker(final double currentLatitude, final double currentLongitude) {
        AbstractAsync<Void, FindUsDataHolder> task = new AbstractAsync<Void, FindUsDataHolder>(
                new AbstractResponseListener<FindUsDataHolder>(FindUsWorker.this) {
                    // Only the success path is handled here; the lists are passed on as returned
                    // by FindUsDataHolder.
                    @Override
                    public void success(FindUsDataHolder data) {
                        // execute callback
                        getCallback().done(data.getAtmList(), data.getBranchList(), FindUsAbstractService.ErrorEnum.NO_ERROR);
                    }
                }) {
            @Override
            protected FindUsDataHolder doInBackgroundImp(Void... voids) throws Exception {
                // Runs in the background step with a new service instance for each call, using the
                // coordinates captured when startWorker was called.
                return new FindUsService().getData(currentLatitude, currentLongitude);
            }
        };
        task.execute();
    }

}
