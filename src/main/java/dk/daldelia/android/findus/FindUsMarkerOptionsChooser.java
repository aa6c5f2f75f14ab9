/*
 * Builds the Google Maps marker for each Clusterkraf point. Clusters get a generic location icon
 * and an empty title, while single points get an ATM or bank icon with the entity's name and
 * address for the info window. The context is held through a WeakReference; once it is gone,
 * choose leaves the marker options untouched.
 */
package dk.daldelia.android.findus;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import dk.daldelia.android.findus.model.FindUsEntityInterface;

import java.lang.ref.WeakReference;

/**
 * Responsible for building MarkerOptions used to represent clusters and single points
 */
public class FindUsMarkerOptionsChooser extends MarkerOptionsChooser {

    private final WeakReference<Context> contextRef;

    public FindUsMarkerOptionsChooser(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
        Context context = contextRef.get();
        if (context != null) {

            String title;
            String snippet = "";
            BitmapDescriptor markerIcon;

            // isCluster
            boolean isCluster = clusterPoint.size() > 1;

            if (isCluster) {
                // cluster
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_location);
                title = "";
            } else {
                // not cluster
                FindUsEntityInterface entity = (FindUsEntityInterface) clusterPoint.getPointAtOffset(0).getTag();
                if (entity.isAtm()) {
                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_cash);
                } else {
                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_bank);
                }
                title = entity.getName();
                snippet = entity.getAddress();
            }
            markerOptions.icon(markerIcon);
            markerOptions.title(title);
            markerOptions.snippet(snippet);
            // Anchors the icon at its bottom centre, so the bottom of the image sits on the
            // coordinate.
            markerOptions.anchor(0.5f, 1);
        }
    }
}
