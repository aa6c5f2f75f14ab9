/*
 * Supplies ATM and branch lists from a stored copy when it can, and from the subclass's
 * loadFromService when it can't. getData reads the stored holder first. If that holder is missing
 * or marked ERROR, it loads synchronously and stores only a successful result. Otherwise it
 * returns the stored copy and starts a background reload that overwrites the stored file. Either
 * way, each ATM and branch is then given its distance from the caller's coordinates.
 */
package dk.daldelia.android.findus.service;

import android.util.Log;

import dk.daldelia.android.AbstractSilentResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.findus.FindUsDataHolder;
import dk.daldelia.android.findus.FindUsHelper;
import dk.daldelia.android.findus.model.Atm;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.task.AbstractAsync;

public abstract class FindUsAbstractService {
    /**
     * Reads and writes use this one name, so the holder written by one call is the one found by
     * the next.
     */
    private static final String FINDUS_FILE_NAME = FindUsAbstractService.class.getSimpleName() + ".FINDUS_FILE_NAME";
    private static final String TAG = FindUsAbstractService.class.getSimpleName();

    public enum TypeEnum {
        ATM, BRANCH
    }

    public enum ErrorEnum {
        NO_ERROR, ERROR
    }

    public abstract FindUsDataHolder loadFromService();

    public FindUsDataHolder getData(double latitude, double longitude) {
        FindUsDataHolder findUsDataHolder = getFromLocalStorage();
        // A stored holder carrying ERROR counts as absent, so a failed result on disk forces a
        // fresh synchronous load.
        if (findUsDataHolder == null || findUsDataHolder.error() == FindUsAbstractService.ErrorEnum.ERROR) {
            findUsDataHolder = loadFromService();

            // The holder from loadFromService is dereferenced here, so subclasses must return a
            // holder rather than null. Failed loads go back to the caller unsaved, so the next
            // call tries the service again.
            if (findUsDataHolder.error() == ErrorEnum.NO_ERROR) {
                writeToLocalStorage(findUsDataHolder);
            }
        } else {
            // Stored data is returned at once. The refresh only rewrites the file, so its results
            // reach callers on a later getData.
            loadFromServiceSilent();
        }

        // Distances are set in place on the returned objects and recomputed on every call, since
        // the coordinates can differ each time.
        if (findUsDataHolder.getAtmList() != null) {
            for (Atm atm : findUsDataHolder.getAtmList()) {
                atm.setDistance(FindUsHelper.calculateDistanceFromMeTo(latitude, longitude, atm.getLatitude(), atm.getLongitude()));
            }
        }

        if (findUsDataHolder.getBranchList() != null) {
            for (Branch branch : findUsDataHolder.getBranchList()) {
                branch.setDistance(FindUsHelper.calculateDistanceFromMeTo(latitude, longitude, branch.getLatitude(), branch.getLongitude()));
            }
        }

        return findUsDataHolder;
    }

    private void loadFromServiceSilent() {
        new AbstractAsync<Void, FindUsDataHolder>(new AbstractSilentResponseListener<FindUsDataHolder>() {
            @Override
            public void success(FindUsDataHolder findUsDataHolder) {
                // Only non-null, error-free results are written, so a failed background refresh
                // leaves the good stored copy untouched.
                if (findUsDataHolder != null && findUsDataHolder.error() == ErrorEnum.NO_ERROR) {
                    writeToLocalStorage(findUsDataHolder);

                    if (findUsDataHolder.getAtmList() != null)
                        Log.w(TAG, "SILENT WRITER IS DONE - Atms: " + findUsDataHolder.getAtmList().size());

                    if (findUsDataHolder.getBranchList() != null)
                        Log.w(TAG, "SILENT WRITER IS DONE - Branches:  " + findUsDataHolder.getBranchList().size());
                }
            }
        }) {
            @Override
            protected FindUsDataHolder doInBackgroundImp(Void... params) throws Exception {
                return loadFromService();
            }
        }.execute();
    }

    private FindUsDataHolder getFromLocalStorage() {
        return FindUsHelper.loadFromDisc(MobilebankApplication.getMobilbankApplication(), FINDUS_FILE_NAME);
    }

    private void writeToLocalStorage(FindUsDataHolder findUsDataHolder) {
        FindUsHelper.saveListToDisc(MobilebankApplication.getMobilbankApplication(), findUsDataHolder, FINDUS_FILE_NAME);
    }


}
