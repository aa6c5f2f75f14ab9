/*
 * Shows the deposits passed in the launch intent in a pager with a line indicator, one page per
 * DepositListItem, opening on the chosen index. The fragment for each page comes from the State
 * taken from DepositConfigurationProvider in onCreate, so a configuration must be set before this
 * activity starts. Pages report back through the two callbacks: a tapped content row opens the
 * detail pager, a chosen deposit group relaunches this activity with the group's children, and
 * load status toggles the info menu item. The pager adapter asks the fragment on the current page
 * for its loaded deposit, which the info action then opens.
 */
package dk.daldelia.android.deposit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.deposit.model.DepositContent;
import dk.daldelia.android.deposit.model.DepositContentContainer;
import dk.daldelia.android.deposit.model.DepositGroup;
import dk.daldelia.android.deposit.model.DepositListItem;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity responsible for showing a deposit's items in a pager.
 */
public class DepositContentActivity extends AbstractTaskActivity implements AbstractDepositContentFragment.Callback, DepositGroupsFragment.Callback {

    /**
     * Both extra keys are prefixed with the class name so they stay distinct from other extras in
     * the same intent.
     */
    private static final String DATA_DEPOSITCONTENT_DEPOSITS = DepositContentActivity.class.getName() + "DATA_DEPOSITCONTENT_DEPOSITS";
    private static final String DATA_DEPOSITCONTENT_SELECTEDINDEX = DepositContentActivity.class.getName() + "DATA_DEPOSITCONTENT_SELECTEDINDEX";
    /**
     * Stays null until onCreateOptionsMenu runs, which is why currentDepositLoaded checks for null
     * before touching it.
     */
    private MenuItem mMenuInfo = null;
    /**
     * Decides which fragment each page gets; it is assigned in onCreate before the pager adapter
     * can ask for pages.
     */
    private State state;
    private DepositContentPagerAdapter adapter;

    /**
     * Get the launcher intent for the activity.
     * @param context The cotnext to carry out the operation
     * @param deposits The list of deposits to show in the {@link androidx.viewpager.widget.ViewPager}
     * @param selectedIndex The initially visible element in {@link androidx.viewpager.widget.ViewPager}
     * @return The intent to start this activity with
     */
    static Intent getLauncherIntent(final Context context, final ArrayList<DepositListItem> deposits, final int selectedIndex) {
        final Intent intent = new Intent(context, DepositContentActivity.class);
        // ArrayList is Serializable, so the list goes in as a Serializable extra and onCreate
        // reads it back with getSerializable.
        intent.putExtra(DATA_DEPOSITCONTENT_DEPOSITS, deposits);
        intent.putExtra(DATA_DEPOSITCONTENT_SELECTEDINDEX, selectedIndex);
        return intent;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.custody_content_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no DepositConfiguration has been set, getDepositConfiguration returns null and this
        // line throws a NullPointerException.
        state = DepositConfigurationProvider.getDepositConfiguration().getDepositContentActivityState();

        final Intent launchIntent = getIntent();
        // Expects the intent to have been built by getLauncherIntent; an intent without extras
        // makes getExtras return null.
        final ArrayList<DepositListItem> deposits = (ArrayList<DepositListItem>)(launchIntent.getExtras().getSerializable(DATA_DEPOSITCONTENT_DEPOSITS));
        // getInt falls back to 0 when the extra is missing, so the pager then opens on the first
        // page.
        final int selectedIndex = launchIntent.getExtras().getInt(DATA_DEPOSITCONTENT_SELECTEDINDEX);

        if(adapter == null){
            adapter = new DepositContentPagerAdapter(deposits);
        }

        // The adapter must be set before setCurrentItem, because the pager can only move to a page
        // its adapter reports; for example, index 2 with five deposits opens the third page.
        getViewPager().setAdapter(adapter);
        getViewPager().setCurrentItem(selectedIndex);
        // The indicator gets the same index so its marker starts under the visible page.
        getLinePageIndicator().setViewPager(getViewPager(),selectedIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.deposit_menu, menu);
        mMenuInfo = menu.findItem(R.id.action_info);
        // The info item shows only when the current page's fragment is registered and has loaded
        // its deposit; otherwise it stays hidden until a fragment reports
        // currentDepositLoaded(true).
        mMenuInfo.setVisible(adapter.getCurrentDeposit(getViewPager().getCurrentItem())!=null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if(item.getItemId() == R.id.action_info){
            // Opens the info screen for the deposit loaded by the fragment on the current page.
            startActivity(DepositInfoActivity.getLauncherIntent(this, adapter.getCurrentDeposit(getViewPager().getCurrentItem())));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        // The screen is offered only when the custody service is enabled.
        return serviceConfiguration.isCustody();
    }

    @Override
    public void onDespositContentSelected(int position, ArrayList<DepositContent> detailList) {
        // Passes the whole list along with the tapped position, so the detail pager opens on that
        // item and can swipe to its siblings.
        startActivity(DepositContentDetailActivity.getLauncherIntent(this,position,detailList));
    }

    @Override
    public void currentDepositLoaded(boolean currentDepositLoaded) {
        // Fragments call this from onActivityCreated, which can run before the options menu
        // exists, hence the null guard.
        if(mMenuInfo!=null) {
            mMenuInfo.setVisible(currentDepositLoaded);
        }
    }

    @Override
    public void onDepositGroupSelected(List<DepositGroup> childListItems, int selectedChild) {
        // Each child group becomes a DepositListItem with its label and entity key; with three
        // children and selectedChild 1, the new activity opens on the second page.
        ArrayList<DepositListItem> listitems = new ArrayList<DepositListItem>(childListItems.size());
        for(DepositGroup group: childListItems){
            listitems.add(new DepositListItem(group.getLabel(), null, false, group.getEntityKey()));
        }
        startActivity(getLauncherIntent(this, listitems, selectedChild));
    }

    private class DepositContentPagerAdapter extends MobilbankFragmentStatePagerAdapter<Fragment> {

        private ArrayList<DepositListItem> deposits;
        public DepositContentPagerAdapter(ArrayList<DepositListItem> deposits){
            super(getSupportFragmentManager());
            this.deposits = deposits;
        }
        @Override
        public Fragment getItem(int position) {
            // getCount returns 0 when deposits is null, so the pager only calls this with a valid
            // index.
            return state.getDepositContentFragment(deposits.get(position));
        }

        @Override
        public int getCount() {
            return deposits == null?0:deposits.size();
        }

        public DepositContentContainer getCurrentDeposit(int position) {
            // This cast needs every fragment a State returns to implement DepositContentInterface;
            // a position with no registered fragment gives null.
            DepositContentInterface currentFragment = (DepositContentInterface) getRegisteredFragment(position);
            if(currentFragment!=null)
                return currentFragment.getCurrentDeposit();
            else
                return null;
        }
    }

    /**
     * Present the correct Fragment based on the DepositListItem currently displayed. Used in Normal dk.daldelia.android.deposit approach.
     */
    public static class DefaultState implements State {
        @Override
        public Fragment getDepositContentFragment(DepositListItem deposit) {
            return DepositContentFragment.newInstance(deposit);
        }
    }

    /**
     * Present the correct Fragment based on the DepositListItem currently displayed. Groups are shown as a list of their deposits.
     */
    public static class SEState implements State {
        @Override
        public Fragment getDepositContentFragment(DepositListItem deposit) {
            // Groups get a list of their child deposits, and picking one comes back through
            // onDepositGroupSelected.
            if(deposit.isGroup()){
                return DepositGroupsFragment.newInstance(deposit);
            }else{
                return DepositContentFragment.newInstance(deposit);
            }
        }
    }

    /**
     * Interface to set a the correct Fragment within a state.
     */
    public interface State{
        /**
         * Get te correct fragment for this state
         * @param deposit The deposit that the Fragment is to display
         * @return The Fragment for this state
         */
        Fragment getDepositContentFragment(DepositListItem deposit);
    }
}
