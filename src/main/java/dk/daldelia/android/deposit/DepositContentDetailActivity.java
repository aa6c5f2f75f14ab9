package dk.daldelia.android.deposit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.deposit.model.DepositContent;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * The activity responsible for presenting a DetailModel in a pageview.
 * For each model, a fragment is created and added to the pager
 */
public class DepositContentDetailActivity extends AbstractTaskActivity {
    /**
     * Keys are prefixed with the class name. The start-position key is reused for saved state.
     */
    private static final String DATA_DEPOSIT_DETAILSLIST = DepositContentDetailActivity.class.getName() + "DATA_DEPOSIT_DETAILSLIST";
    private static final String DATA_DEPOSIT_STARTPOSITION = DepositContentDetailActivity.class.getName() + "DATA_DEPOSIT_STARTPOSITION";
    private int currentDepositNumber;
    private FragmentAdapter adapter;
    private State state;

    /**
     * Get the launcher intent for this activity
     * @param context The context to fullfill the correct context behaviour
     * @param position The current position in the ViewPager
     * @param depositContents A list of depositContents to be used when creating the fragment list.
     * @return The intent to launch this activity
     */
    static Intent getLauncherIntent(final Context context, final int position, final ArrayList<DepositContent> depositContents) {
        final Intent intent = new Intent(context, DepositContentDetailActivity.class);
        final Bundle extras = new Bundle();
        extras.putInt(DATA_DEPOSIT_STARTPOSITION, position);
        extras.putSerializable(DATA_DEPOSIT_DETAILSLIST, depositContents);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.custody_content_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A DepositConfiguration must already be set, or this throws.
        state = DepositConfigurationProvider.getDepositConfiguration().getDepositContentDetailState();

        final ViewPager pager = getViewPager();
        ViewPager.OnPageChangeListener onPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Null while the page's fragment is not registered. The title and saved position
                // then stay unchanged.
                final AbstractDepositContentDetailFragment fragment = adapter.getRegisteredFragment(i);
                if(fragment!=null) {
                    getSupportActionBar().setTitle(fragment.getTitle());
                    // Kept so onSaveInstanceState can restore the same page after recreation.
                    currentDepositNumber = pager.getCurrentItem();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };

        if(adapter == null){
            adapter = new FragmentAdapter((ArrayList<DepositContent>)getIntent().getExtras().getSerializable(DATA_DEPOSIT_DETAILSLIST));
        }
        pager.setAdapter(adapter);

        // After recreation the saved page wins over the launch position. Both bundles use the same
        // key.
        final Bundle extras = savedInstanceState==null? getIntent().getExtras(): savedInstanceState;
        currentDepositNumber = extras.getInt(DATA_DEPOSIT_STARTPOSITION);

        getLinePageIndicator().setOnPageChangeListener(onPageListener);
        getLinePageIndicator().setViewPager(pager, currentDepositNumber, 15);

        pager.setCurrentItem(currentDepositNumber, true);
        // The title is read from the list, not from a fragment, because no fragment may be
        // registered yet. This throws if the position is outside the list.
        getSupportActionBar().setTitle(adapter.getDetailList().get(currentDepositNumber).getLabel());
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(DATA_DEPOSIT_STARTPOSITION, currentDepositNumber);
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isCustody();
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }


    private class FragmentAdapter extends MobilbankFragmentStatePagerAdapter<AbstractDepositContentDetailFragment> {

        private ArrayList<DepositContent> detailList;
        public FragmentAdapter(ArrayList<DepositContent> detailList){
            super(getSupportFragmentManager());
            this.detailList = detailList;
        }

        @Override
        public Fragment getItem(int position) {
            return state.getFragment(getDetailList().get(position));
        }

        @Override
        public int getCount() {
            // A null list gives zero pages.
            return getDetailList()==null?0:getDetailList().size();
        }

        public ArrayList<DepositContent> getDetailList(){
            return detailList;
        }
    }

    /**
     * Default state implementation that will display a simple view with a header, and a list of labelValue pairs.
     */
    public static class DefaultState implements State{

        @Override
        public Fragment getFragment(DepositContent depositContent) {
            return DepositContentDetailFragment.newInstance(depositContent);
        }
    }

    /**
     * Alternative state implementation, currently showing the same fragment as {@link DefaultState}.
     */
    public static class SEState implements State{

        @Override
        public Fragment getFragment(DepositContent depositContent) {
            return DepositContentDetailFragment.newInstance(depositContent);
        }
    }

    /**
     * Interface to allow setting a correct State to the activity.
     */
    public interface State {
        /**
         * Get the correct fragment for this state
         * @param depositContent The detaulModel to be shown.
         * @return The correct fragmnet for this state
         */
        Fragment getFragment(DepositContent depositContent);
    }
}
