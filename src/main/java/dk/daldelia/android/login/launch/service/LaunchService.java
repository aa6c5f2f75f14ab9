/*
 * Supplies the launch configuration (a Launch object) from three layers: a static in-memory copy,
 * a private internal-storage file and the launch/launch REST endpoint, tried in that order, with a
 * server result written back to disk. A separate path parses a bundled asset file instead and
 * leaves its result in the same static field. The availability checks at the end read only that
 * field, so they report false until a load path has finished. Launch resources are downloaded
 * separately by plain HTTP GET into a private app directory. resetLaunchData clears both the field
 * and the file, which sends the next load back to the server.
 */
package dk.daldelia.android.login.launch.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.model.Launch;
import dk.daldelia.android.login.launch.model.LaunchParameters;
import dk.daldelia.android.login.launch.model.Resource;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.util.ObjectMapperUtils;
import dk.daldelia.android.util.PhoneUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Launch data could be fetched from WS and from file saved under assets.
 */
public class LaunchService {

    /**
     * Sent as the scale parameter of every launch request, whatever the device's screen density.
     */
    private static final String IOS_SPECIFIC = "1";
	/**
	 * Name of the file in the app's private internal storage that holds the serialized Launch
	 * response; the save, read and delete steps all use it.
	 */
	private static final String LAUNCH_RESPONSE_FILE_NAME = "LaunchResponseFileName";
	/**
	 * Both timeouts are in milliseconds, 5000 each, and apply only to loadNetworkResource
	 * downloads.
	 */
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int SO_TIMEOUT = 5 * 1000;

    /**
     * Process-wide copy of the last loaded Launch; written from onPostExecuteImp and from the
     * asset loader, and cleared by resetLaunchData.
     */
    private static Launch launchResponse = null;

    /**
     * When the in-memory copy exists, the listener is called synchronously on the caller's thread
     * and null is returned instead of a task wrapper, so callers must allow a null result.
     * Otherwise the disk cache is tried before the server.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, Launch> getLaunchData(IResponseListener<Launch> listener) {
        if (launchResponse != null){
            listener.success(launchResponse);
            return null;
        }
        return new AbstractAsync<Void, Launch>(listener) {
            @Override
            protected Launch doInBackgroundImp(Void... voids) throws Exception {
                Launch response = getFromDiskCache();
                if (response == null) {
                    response = getFromServer();
                    // Only a server result is written back; a disk hit is not rewritten.
                    saveToDiskCache(response);
                }
                return response;
            }

            @Override
            protected void onPostExecuteImp(Launch launch) {
                super.onPostExecuteImp(launch);
                // Filling the static field here lets later getLaunchData calls answer at once
                // without starting a task.
                launchResponse = launch;
            }
        }.execute();
    }

    /**
     * Serializes the Launch as JSON with the shared object mapper, replacing any earlier file.
     * Failures are only logged, so a failed save just means the next cold start asks the server
     * again.
     */
    private static void saveToDiskCache(Launch launch) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = MobilebankApplication.getMobilbankApplication().openFileOutput(LAUNCH_RESPONSE_FILE_NAME, Context.MODE_PRIVATE);
            ObjectMapperUtils.getObjectMapper().writeValue(fileOutputStream, launch);
            fileOutputStream.flush();
            Log.i(LaunchService.class.getSimpleName(), LAUNCH_RESPONSE_FILE_NAME + " saved to internal storage");
        } catch (Exception e) {
            Log.e(LaunchService.class.getSimpleName(), "Error saving file", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(LaunchService.class.getSimpleName(), "Error closing fileOutputStream", e);
                }
            }
        }
    }

    /**
     * Returns null on any failure, including a missing file or JSON that no longer maps onto
     * Launch, which makes getLaunchData fall through to the server.
     */
    private static Launch getFromDiskCache() {
        Launch launch = null;
        try {
            FileInputStream fileInputStream = MobilebankApplication.getMobilbankApplication().openFileInput(LAUNCH_RESPONSE_FILE_NAME);
            launch = ObjectMapperUtils.getObjectMapper().readValue(fileInputStream, Launch.class);
            Log.i(LaunchService.class.getSimpleName(), LAUNCH_RESPONSE_FILE_NAME + " read from internal storage");
        } catch (Exception e) {
            Log.w(LaunchService.class.getSimpleName(), LAUNCH_RESPONSE_FILE_NAME + " could not be found in internal storage");
        }
        return launch;
    }

    /**
     * Builds the request from device and app state; resolution is width then height, so a 1080 by
     * 1920 screen gives "1080x1920". Exceptions from the REST call propagate to the background
     * task.
     */
    private static Launch getFromServer() throws Exception {
        LaunchParameters launchParameters = new LaunchParameters();

        PhoneUtils.PhoneDimensions screenDimensions = PhoneUtils.getScreenWidthAndHeight();

        launchParameters.setLanguage(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
        launchParameters.setAppVersion(MobilebankConfiguration.getInstance().getVersionName());
        launchParameters.setPlatform("Android");
        launchParameters.setPlatformVersion(Build.VERSION.RELEASE);
        launchParameters.setResolution(screenDimensions.getWidth() + "x" + screenDimensions.getHeight());
        launchParameters.setScale(IOS_SPECIFIC);

        final Launch launch = AbstractService.restApiPostJson("launch/launch", 1, launchParameters, Launch.class, false);
        return launch;
    }

    /**
     * Runs on the background thread and writes the static field directly. If the asset is missing
     * or fails to parse, whatever launchResponse held before is returned, possibly null.
     */
    private static Launch loadLaunchDataFromAssets() {
        String json = loadJSONFromAssets();
        if (!TextUtils.isEmpty(json)) {
            try {
                launchResponse = ObjectMapperUtils.getObjectMapper().readValue(json, Launch.class);
            } catch (Exception exception) {
                Log.e(LaunchService.class.getSimpleName(), "Exception in getLaunchDataFromAssets try parsing file to object", exception);
            }
        }
        return launchResponse;
    }

    /**
     * Parses the asset even when launchResponse is already set, and reports a null result through
     * listener.error with null for both arguments.
     */
    public static void getLaunchDataFromAssets(final IResponseListener<Launch> listener) {
        AsyncTask<Void, Void, Launch> task = new AsyncTask<Void, Void, Launch>() {
            @Override
            protected Launch doInBackground(Void... params) {
                return loadLaunchDataFromAssets();
            }

            @Override
            protected void onPostExecute(Launch launch) {
                super.onPostExecute(launch);
                if (launch != null) {
                    listener.success(launch);
                } else {
                    listener.error(null, launch);
                }

            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time on a serial executor, so the
        // thread pool is chosen to let this load run alongside other tasks; older versions already
        // run execute() in parallel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads the whole asset named by the app_launchData_default_file string resource into one
     * buffer sized by available() and decodes it as UTF-8. Returns null on any IOException.
     */
    private static String loadJSONFromAssets() {
        String json = null;

        try {

            InputStream is = MobilebankApplication.getMobilbankApplication().getAssets().open(MobilebankApplication.getMobilbankApplication().getString(
                    R.string.app_launchData_default_file));

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            Log.e(LaunchService.class.getSimpleName(), "IOException in loadJSONFromAssets", ex);
            return null;
        }

        return json;
    }

    /**
     * Downloads resource.getUrl() into a file named resource.getName() in the private
     * launch_images_filesystem directory and returns the same Resource on success. A null
     * resource, an empty name or url, a non-200 status or a missing body all end the task with an
     * exception carrying the same message.
     */
    public static AbstractAsync.AsyncTaskWrapper<Resource, Resource> loadNetworkResource(IResponseListener<Resource> listener, Resource resource) {

        return new AbstractAsync<Resource, Resource>(listener) {

            @Override
            protected Resource doInBackgroundImp(Resource... params) throws Exception {

				DefaultHttpClient httpClient = null;
				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;
				HttpEntity entity = null;
				try {
					Resource resource = params[0];

					if (resource == null || TextUtils.isEmpty(resource.getName()) || TextUtils.isEmpty(resource.getUrl())) {
						throw new Exception(LaunchService.class.getSimpleName() + ", Resource not found");
					}

					httpClient = new DefaultHttpClient();

					HttpParams httpParameters = httpClient.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);

					HttpGet httpGet = new HttpGet(params[0].getUrl());
					HttpResponse response = httpClient.execute(httpGet);

					int statusCode = response.getStatusLine().getStatusCode();

					if (statusCode != HttpStatus.SC_OK) {
						Log.w(LaunchService.class.getSimpleName(), "loadNetworkResource error " + statusCode +
								" while retrieving file from " + params[0].getUrl() + " " + params[0].getName());
						throw new Exception(LaunchService.class.getSimpleName() + ", Resource not found");
					}
					entity = response.getEntity();

					if (entity == null) {
						throw new Exception(LaunchService.class.getSimpleName() + ", Resource not found");
					}

					inputStream = entity.getContent();

					File directory = MobilebankApplication.getMobilbankApplication().getDir("launch_images_filesystem", Context.MODE_PRIVATE);
					File file = new File(directory, params[0].getName());
					String directoryPath = directory.getCanonicalPath() + File.separator;
					// Canonical paths catch names such as "../x" that would resolve outside the
					// image directory; such a name is refused before any file is created.
					if (!file.getCanonicalPath().startsWith(directoryPath)) {
						throw new Exception(LaunchService.class.getSimpleName() + ", Resource not found");
					}
					fileOutputStream = new FileOutputStream(file);

					byte[] buffer = new byte[1024 * 4];
					int bufLength = 0;
					// Copies in 4 KB chunks until read returns -1, overwriting any earlier file of
					// the same name.
					while ((bufLength = inputStream.read(buffer)) != -1) {
						fileOutputStream.write(buffer, 0, bufLength);
					}

					if (resource != null) {
						Log.i(LaunchService.class.getSimpleName(), "Downloaded image and written to disk: " + resource.getName());
					}

					return resource;
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}

					if (fileOutputStream != null) {
						fileOutputStream.close();
					}

					if (entity != null) {
						entity.consumeContent();
					}

					if (httpClient != null) {
						// Shutting down the connection manager releases the connection this
						// one-off client opened.
						httpClient.getConnectionManager().shutdown();
					}
				}
            }

        }.execute(resource);
    }

    public static boolean launchDataAvailable(){
        return launchResponse != null;
    }

    /**
     * After this, getLaunchData finds neither cache and goes to the server; a file that was
     * already missing is not logged.
     */
    public static void resetLaunchData(){
        launchResponse = null;
        boolean isLaunchResponseFileDeleted = MobilebankApplication.getMobilbankApplication().deleteFile(LAUNCH_RESPONSE_FILE_NAME);
        if (isLaunchResponseFileDeleted) {
            Log.i(LaunchService.class.getSimpleName(), LAUNCH_RESPONSE_FILE_NAME + " removed from internal storage");
        }

    }

    /**
     * Both checks read only the in-memory copy, so they are false until a load has completed, and
     * false for a null or empty page array.
     */
    public static boolean isWhatsNewPagesAvailable() {
        return launchResponse != null
                && launchResponse.getWhatsNewPageList() != null
                && launchResponse.getWhatsNewPageList().length > 0;
    }

    public static boolean isWelcomePagesAvailable() {
        return launchResponse != null
                && launchResponse.getWelcomePageList()!= null
                && launchResponse.getWelcomePageList().length > 0;
    }
}
