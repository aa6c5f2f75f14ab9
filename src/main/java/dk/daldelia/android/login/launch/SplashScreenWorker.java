/*
 * Once the activity is created, the worker requests the operational status and then either reports
 * ready at once or resets and fetches the launch data. From that data it takes the welcome and
 * what's-new pages that the current state allows. Each page image is resolved from bundled assets,
 * then disk, then a server download. A pending counter drops as each image is settled, drives the
 * progress callbacks and reports ready at zero. Running tasks are kept in a static map keyed by
 * hash codes, so cancelTasksInProgress can stop them and fall back to launch data read from
 * assets.
 */
package dk.daldelia.android.login.launch;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.launch.model.Launch;
import dk.daldelia.android.login.launch.model.LaunchPage;
import dk.daldelia.android.login.launch.model.OperationalStatus;
import dk.daldelia.android.login.launch.model.Resource;
import dk.daldelia.android.login.launch.service.LaunchService;
import dk.daldelia.android.login.launch.service.OperationalStatusService;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.task.AbstractAsync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Worker to secure that welcome and whatsnew images are available.
 * <p>
 * Images found in the assets or on disk are used as they are; the rest are downloaded from the server.
 *
 */
public class SplashScreenWorker extends AbstractWorker<SplashScreenWorker.Callback> {

	/**
	 * The launch-data fetch counts as one progress step, so progress starts at 1 of total once
	 * image lookup begins.
	 */
	private static final int LAUNCH_PAGE_REQUEST_COUNT = 1;
    /**
     * Static, so it is shared by every instance of the worker. Keys are the hash code of
     * LAUNCH_DATA_KEY or of a Resource, and entries are removed as their tasks finish.
     */
    private static SparseArray<AbstractAsync.AsyncTaskWrapper<? extends Object, ? extends Object>> downloadingTasks = new SparseArray<AbstractAsync.AsyncTaskWrapper<? extends Object, ? extends Object>>();
	private int pendingRequestsCount = 0;
	private int totalRequestsCount = 0;
	/**
	 * Only this object's identity hash code is used, as the map key for the launch-data task.
	 */
	private final Object LAUNCH_DATA_KEY = new Object();

	static SplashScreenWorker newInstance() {
		SplashScreenWorker f = new SplashScreenWorker();

		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the whole chain, asking for user data with the status.
		getOperationalStatus(true);
	}

	protected void getOperationalStatus(boolean isUserDataNeeded) {
		AbstractResponseListener<OperationalStatus> abstractOperationalStatusListener = new AbstractResponseListener<OperationalStatus>(
				this) {
			@Override
			public void success(OperationalStatus data) {
				// A default-intent state skips launch data and images entirely and reports full
				// progress straight away.
				if (StateMachine.getInstance().getCurrentState()
						.useDefaultIntent()) {
					getCallback().setProgressBarProgess(100, 100);
					getCallback().onReadyToContinue();
				} else {
					// Launch data is fetched only when isRunning() is false, and running() is
					// called afterwards, so a repeated status response does not start a second
					// fetch.
					if (!isRunning()) {
						LaunchService.resetLaunchData();
						startWorker();
						running();
					}
				}
			}

			@Override
			public void error(NetworkError networkError, OperationalStatus data) {
				// A failed status request still loads launch data; the network error is flagged
				// only after the fetch has been started.
				if (!isRunning()) {
					LaunchService.resetLaunchData();
					startWorker();
					running();
				}
				OperationalStatusService
						.flagNetworkError();
			}
		};

		OperationalStatusService.getOperationalStatus(
				abstractOperationalStatusListener, isUserDataNeeded);
	}

	public void startWorker() {
		
		// A null task is not stored, so cancelTasksInProgress has nothing to cancel for that
		// fetch.
		final AbstractAsync.AsyncTaskWrapper<Void, Launch> getLaunchTask = 
		LaunchService.getLaunchData(new AbstractResponseListener<Launch>(this) {

			@Override
			public void success(Launch launch) {
				// Drops the finished fetch from the map before image loading adds download tasks
				// to it.
				downloadingTasks.delete(LAUNCH_DATA_KEY.hashCode());
				
				initiateImageLoading(launch, false);

			}

			@Override
			public void error(NetworkError networkError, Launch res) {
				downloadingTasks.delete(LAUNCH_DATA_KEY.hashCode());
				getCallback().onGetLaunchDataHasError();
			}
		});
		
		if (getLaunchTask!=null)
		{
			downloadingTasks.put(LAUNCH_DATA_KEY.hashCode(), getLaunchTask);
		}
	}

	/**
	 * Image loading to device consists of following steps:
	 * <ol>
	 *    <li> See if the Launch data has any welcome / whatsnew defined </li>
	 *    <li> For each welcome/whatsnew page to be displayed: </li>
	 *    <li> Compare image name to build contained assets - if found, stop (use asset) </li>
	 *    <li> Compare image name to disk - if found, stop (use disk)</li>
	 *    <li> Download image, which gets saved to disk </li>
	 * </ol>
	 *    @param useAssets  If true, it assumes data is coming from assets. If false, it means it's remote data. This results in cleanup.
	 */
	public void initiateImageLoading(Launch launch, boolean useAssets) {
		
		// A list stays null when the current state says that kind of page is not shown, and
		// prepareImageLookup skips a null list.
		LaunchPage[] welcomeLaunchList = null;
		LaunchPage[] whatsNewLaunchList = null;
		
		if(StateMachine.getInstance().getCurrentState().shouldWelcomePagesBeDisplayed())
		{
			welcomeLaunchList = launch.getWelcomePageList();
		}
		
		if(StateMachine.getInstance().getCurrentState().shouldWhatsNewPagesBeDisplayed())
		{
			whatsNewLaunchList = launch.getWhatsNewPageList();
		}
			
		if ((whatsNewLaunchList != null && whatsNewLaunchList.length > 0) ||
			(welcomeLaunchList != null && welcomeLaunchList.length > 0)) {
			prepareImageLookup(welcomeLaunchList, whatsNewLaunchList, useAssets);
		}
		else {	
			// No pages to show: continue at full progress if the login page comes next; otherwise
			// fail according to where the data came from.
			if(StateMachine.getInstance().getCurrentState().shouldLoginPageBeDisplayed())
			{
				getCallback().setProgressBarProgess(100, 100);
				getCallback().onReadyToContinue();
			}
			else
			{
				if (useAssets) {
					Log.w(LaunchService.class.getSimpleName(), "initiateImageLoading error: Both welcome and whats new " +
							"must not be empty in launch.json from assets.. Please verify that launch.json is added properly to your build.");
					getCallback().onBuildWithoutAssets();
				}
				else {
					getCallback().onGetLaunchDataHasError();	
				}
			}		
		}

	}

	private void prepareImageLookup(LaunchPage[] welcomeLaunchList,
			LaunchPage[] whatsNewLaunchList, boolean useAssets) {

		// The root asset names act as the set of images bundled in the build. If they can't be
		// listed, failure is reported before any counter changes.
		List<String> fileList = null;
		try {
			fileList = Arrays.asList(getActivity().getAssets()
					.list(""));
		}
		catch (IOException e) {
			Log.w(LaunchService.class.getSimpleName(), e);
			getCallback().onLaunchImageDownloadingFailed();
			return;
		}

		List<LaunchPage> listOfImagesToDownload = new ArrayList<LaunchPage>();

		if (welcomeLaunchList != null) {
			listOfImagesToDownload.addAll(Arrays.asList(welcomeLaunchList));
		}

		if (whatsNewLaunchList != null) {
			listOfImagesToDownload.addAll(Arrays.asList(whatsNewLaunchList));
		}

		// Counts every page, duplicate image names included, because lookupImages settles each
		// page exactly once. For example, 3 welcome and 2 what's-new pages give pending 5 and
		// total 6.
		pendingRequestsCount = listOfImagesToDownload.size();

		totalRequestsCount = pendingRequestsCount + LAUNCH_PAGE_REQUEST_COUNT;
		
		if (!useAssets) {
			// Removes the files that don't exist in the new launch model
			LaunchCacheManager.deleteUnreferencedImages(listOfImagesToDownload);
		}

		// The first progress report marks the launch-data step as done, e.g. 1 of 6.
		getCallback().setProgressBarProgess(totalRequestsCount,
				LAUNCH_PAGE_REQUEST_COUNT);

		lookupImages(listOfImagesToDownload, fileList, useAssets);

	}

	private void lookupImages(List<LaunchPage> listOfImagesToDownload,
			List<String> fileList, boolean useAssets) {
		List<String> pendingDownloadFiles = new ArrayList<String>();

		// Each page takes one branch: found in assets, missing from assets (counted but only
		// logged), already on disk, first download of its name, or a repeat of a name already
		// being downloaded.
		for (LaunchPage page : listOfImagesToDownload) {
			Resource resource = page.getResource();
			// DISK is the default and is replaced by ASSET only when the name is bundled;
			// downloaded images keep DISK.
			resource.setLocation(LaunchCacheManager.Location.DISK);
		
			if (fileList.contains(resource.getName())) {
				decreasePendingRequests();
				resource.setLocation(LaunchCacheManager.Location.ASSET);
			}
			else if (useAssets == true) {
				decreasePendingRequests();
				Log.w(SplashScreenWorker.class.getSimpleName(), "lookupImages error: Images defined in launch.json should always exist in assets. "
						+ "Please verify that files are added properly to your build.");
			}
			else if (LaunchCacheManager.fileExistInFileSystem(resource
					.getName())) {
				decreasePendingRequests();
			} else if (!pendingDownloadFiles.contains(resource.getName())) {
				pendingDownloadFiles.add(resource.getName());
				downLoadImageFromServer(resource);
			} else {
				decreasePendingRequests();
			}
		}

	}

	private void downLoadImageFromServer(Resource resource) {
		
	   // On success the task is removed from the map and the page is counted down. On error
	   // failure is reported without a decrement, so onReadyToContinue is not reached from that
	   // path.
	   AbstractAsync.AsyncTaskWrapper<Resource, Resource> task = 
		LaunchService.loadNetworkResource(
				new AbstractResponseListener<Resource>(this) {

					@Override
					public void success(Resource res) {
						if (res != null) {
							downloadingTasks.delete(res.hashCode());
						}
						decreasePendingRequests();
					}

					@Override
					public void error(NetworkError networkError, Resource res) {
						if (res != null) {
							downloadingTasks.delete(res.hashCode());
						}
						getCallback().onLaunchImageDownloadingFailed();
					}

				}, resource);
	   downloadingTasks.put(resource.hashCode(), task);
		
	}

	/**
	 * With total 6 and pending 5, one call leaves pending 4 and reports progress 2 of 6. At zero,
	 * the map is emptied and readiness is reported.
	 */
	private void decreasePendingRequests() {
		--pendingRequestsCount;
		getCallback().setProgressBarProgess(totalRequestsCount, getProgress());
		if (pendingRequestsCount == 0) {
			downloadingTasks.clear();
			getCallback().onReadyToContinue();
		}
	}

	/**
	 * The launch-data step plus every page settled so far.
	 */
	private int getProgress() {
		return totalRequestsCount - pendingRequestsCount;
	}

	/**
	 * Image loading restarts with useAssets true, so missing images are only logged, nothing is
	 * downloaded and no cache cleanup runs.
	 */
	private void getLaunchDataFromAssets() {

		LaunchService
				.getLaunchDataFromAssets(new AbstractResponseListener<Launch>(
						this) {

					@Override
					public void success(Launch data) {
						initiateImageLoading(data, true);
					}

					@Override
					public void error(NetworkError networkError, Launch res) {
						Log.w(SplashScreenWorker.class.getSimpleName(), "getLaunchDataFromAssets error: The app is build " +
								"without correct setup. Please verify that launch.json is added properly to your build.");
						getCallback().onBuildWithoutAssets();
					}

				});
	}

	/**
	 * Callers pass the total as the first argument of setProgressBarProgess and the completed
	 * count as the second; 100, 100 marks completion.
	 */
	interface Callback {

		void onReadyToContinue();

		void onLaunchImageDownloadingFailed();

		void onGetLaunchDataHasError();

		void setProgressBarProgess(int active, int progress);

		void onBuildWithoutAssets();

	}

	/**
	 * Cancels the LaunchService.getLaunchData() and LaunchService.loadNetworkResource() background Tasks in progress
	 * and, if requested, continues with the launch data from assets.
	 *
	 */
	public void cancelTasksInProgress(boolean isDataLookupDialogShowing) {
	    if (downloadingTasks != null) {
		    
		    for (int i = 0; i < downloadingTasks.size(); ++i) {
		        
		    	int key = downloadingTasks.keyAt(i);
		        // Only tasks not yet cancelled are cancelled; the map is cleared afterwards
		        // whatever their state.
		        if (downloadingTasks.get(key).isCancelled()==false)
		        {
		        	downloadingTasks.get(key).doCancel(true);
		        	Log.i(SplashScreenWorker.class.getSimpleName(), "Going to use data from assets - stopping task in progress: " + i); 
		        }
		    }
	    	downloadingTasks.clear();
	    }
	    // Without the flag, tasks are only cancelled and no asset fallback starts.
	    if(isDataLookupDialogShowing){
	    	getLaunchDataFromAssets();
	    }
	}
	
	public void resetData() {
		LaunchService.resetLaunchData();
	}

}
