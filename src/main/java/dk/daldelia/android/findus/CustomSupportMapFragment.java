/*
 * A SupportMapFragment that, after the map view has been created, calls an optional listener's
 * onMapCreated and then returns the view.
 */
package dk.daldelia.android.findus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomSupportMapFragment extends SupportMapFragment
{

	/**
	 * Public and unset by default; it must be assigned before onCreateView runs, or that view
	 * creation is not reported.
	 */
	public MapViewCreatedListener itsMapViewCreatedListener;

	public static abstract class MapViewCreatedListener
	{
		public abstract void onMapCreated();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = super.onCreateView(inflater, container, savedInstanceState);

		// With no listener, the view is returned without any notice.
		if (itsMapViewCreatedListener != null)
		{
			itsMapViewCreatedListener.onMapCreated();
		}

		return v;
	}

}
