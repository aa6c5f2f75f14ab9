/*
 * Callback that receives the new FindUsActivity.FilterType when the filter changes.
 */
package dk.daldelia.android.findus;

public interface FilterChangedListener
{
	public void onFilterChanged(FindUsActivity.FilterType filter);
}
