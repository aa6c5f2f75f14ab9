/*
 * Handles clicks on map info windows and markers passed on by the clustering library. An
 * info-window click on a cluster of exactly one point does one of two things. For an ATM it starts
 * turn-by-turn navigation. For a branch it requests a map snapshot, crops it to a strip chosen by
 * display rotation, encodes it as PNG and hands the branch and image bytes to the Callback.
 * Context and map are held weakly, and each click re-reads the map reference into the map field
 * before use.
 */
package dk.daldelia.android.findus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;

import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.findus.model.FindUsEntityInterface;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class FindUsInfoWindowClickDownstreamListener implements OnInfoWindowClickDownstreamListener, OnMarkerClickDownstreamListener {

	private Callback listener;
	/**
	 * Weak references, so this listener does not keep the context or map reachable; either may
	 * already be gone when a click arrives.
	 */
	private final WeakReference<Context> contextRef;
	private final WeakReference<GoogleMap> googleMapRef;
	private Branch branch;
	private Bitmap bitmap;
	private GoogleMap map;

	public FindUsInfoWindowClickDownstreamListener(final Context contextRef, final Callback listener, final GoogleMap map) {
		this.contextRef = new WeakReference<Context>(contextRef);
		this.googleMapRef = new WeakReference<GoogleMap>(map);
		this.listener = listener;
	}

    @Override
    public boolean onInfoWindowClick(final Marker clickedMarker, final ClusterPoint cluster) {
    	final Context context = contextRef.get();
    	map = googleMapRef.get();
        // Returns true without acting when the context is gone, the marker or cluster is missing,
        // the cluster groups more than one point, or the info window is not showing.
        if (context == null || clickedMarker == null || cluster == null || cluster.size() != 1 || !clickedMarker.isInfoWindowShown()) {
            return true;
        }

        // Assumes every point's tag is a FindUsEntityInterface; any other tag type throws
        // ClassCastException here.
        final FindUsEntityInterface clickedFuei = (FindUsEntityInterface) cluster.getPointAtOffset(0).getTag();
        if (clickedFuei != null) {
			if (clickedFuei.isAtm()) {
				// Builds a navigation URI from the coordinates, e.g. latitude 55.67 and longitude
				// 12.56 give "google.navigation:q=55.67,12.56".
				final Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + clickedFuei.getLatitude()
						+ "," + clickedFuei.getLongitude()));
				// Needed because the stored context may not be an Activity, and starting an
				// activity from a non-Activity context requires a new task.
				navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(navigation);
			} else {
				FindUsEntityInterface clickedBranch = (FindUsEntityInterface) cluster.getPointAtOffset(0).getTag();
				// Any entity that is not an ATM is cast to Branch.
				branch = (Branch) clickedBranch;
				final Branch selectedBranch = branch;
				GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
					public void onSnapshotReady(Bitmap snapshot) {
						bitmap = snapshot;
						try {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// Crop the snapshot to the strip around the marker, depending on orientation
							if (getRotation(context) == RotationType.PORTRAIT) {
								// Worked example for a 1080x1920 portrait snapshot: the crop
								// starts at y = 640 - 35 = 605 and is 480 pixels tall, the full
								// width.
								bitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 3 - 35, bitmap.getWidth(),
										bitmap.getHeight() / 4);
							} else {
								// For a 1920x1080 landscape snapshot the crop starts at y = 20 and
								// is 540 pixels tall.
								bitmap = Bitmap.createBitmap(bitmap, 0, 20, bitmap.getWidth(), bitmap.getHeight() / 2);
							}
							// PNG is lossless, so the quality value 80 has no effect on the
							// output.
							bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
							byte[] image = bos.toByteArray();
							listener.onInfoClickedOpenBranchDetails(selectedBranch, image);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// The snapshot arrives later; the branch sent is the one captured at this click.
				map.snapshot(callback);
			}
        }

        return true;
    }
    public enum RotationType {
		PORTRAIT,
		LANDSCAPE,
		REVERSE_PORTRAIT,
		REVERSE_LANDSCAPE;
	}
	/**
	 * Rotations 0 and 180 map to PORTRAIT; 90 and every other value map to LANDSCAPE, so the
	 * REVERSE values are never returned.
	 */
	private RotationType getRotation(Context context){
		final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			return RotationType.PORTRAIT;
		case Surface.ROTATION_90:
			return RotationType.LANDSCAPE;
		case Surface.ROTATION_180:
			return RotationType.PORTRAIT;
		default:
			return RotationType.LANDSCAPE;
		}
	}

    @Override
    public boolean onMarkerClick(final Marker marker, final ClusterPoint clusterPoint) {
        return true;
    }
    
    /**
     * Receives the selected branch together with the PNG bytes of the cropped map strip.
     */
    interface Callback {
    	public void onInfoClickedOpenBranchDetails(Branch branch,byte[] mapImage);
    }
}
