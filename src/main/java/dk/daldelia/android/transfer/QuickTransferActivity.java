/*
 * Runs a three-step quick transfer between two accounts passed in the launch intent: amount, own
 * text, then confirmation. Fragment callbacks report the amount and text into mAmount and
 * mOwnText, which survive recreation through onSaveInstanceState. When the pager selects the
 * confirm page, the activity pushes both values into the confirm fragment. The adapter exposes
 * only the amount page while the amount is invalid. Back asks before quitting, and a positive
 * answer finishes the activity.
 */
package dk.daldelia.android.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageCounter;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.util.MobilbankFragmentPagerAdapter;
import dk.daldelia.android.wizard.OnNavigationListener;

public class QuickTransferActivity extends AbstractSignActivity implements AbstractAmountFragment.OnAmountChangedListener, QuickTransferText.Callback, GenericDialog.Callback, OnNavigationListener {
    private static final String DATA_FROM_ACCOUNT = QuickTransferActivity.class.getName() + ".FromAccount";
    private static final String DATA_TO_ACCOUNT = QuickTransferActivity.class.getName() + ".ToAccount";

    private static final String DATA_AMOUNT = QuickTransferActivity.class.getName() + ".Amount";
    private static final String DATA_OWN_TEXT = QuickTransferActivity.class.getName() + ".OwnText";

    /**
     * Marks the quit question so questionOk can tell it apart from the superclass's questions.
     */
    private static final int DATA_DIALOG_REQUEST_CODE =  456;

    @Override
    protected int getTitleId() {
        return R.string.transfer_title;
    }

    /**
     * Used to show the specific quick transfer activity
     *
     * @param context     Context
     * @param fromAccount The account transfered
     * @param toAccount   The account transferred to
     * @return intent
     */
    public static Intent getLauncherIntent(final Context context, final Account fromAccount, final Account toAccount) {
        // Both accounts travel as extras. The adapter later reads them back with
        // getSerializableExtra, so Account is handled as Serializable.
        Intent intent = new Intent(context, QuickTransferActivity.class);
        intent.putExtra(DATA_FROM_ACCOUNT, fromAccount);
        intent.putExtra(DATA_TO_ACCOUNT, toAccount);

        return intent;
    }


    @Override
    protected AbstractTaskActivity.PagerType getPagerType() {
        return AbstractTaskActivity.PagerType.LineIndicator;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    private QuickTransferPagerAdapter adapter;
    private long mAmount;
    private String mOwnText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ViewPager pager = getViewPager();
        adapter = new QuickTransferPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Inside this class Page means the nested enum (AMOUNT, TEXT, CONFIRM), not the
        // package-level Page, so ordinals run 0 to 2 and match pager positions.
        getSupportActionBar().setSubtitle(Page.AMOUNT.getTitleId());
        getLinePageIndicator().setViewPager(pager);
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position indexes the nested Page values directly, for example position 2
                // maps to CONFIRM and its confirm title.
                getSupportActionBar().setSubtitle(Page.values()[position].getTitleId());
                // The confirm fragment exists only once the adapter has created it. When it
                // exists, it receives the latest amount and text on every visit to that page.
                if (position == Page.CONFIRM.ordinal() && adapter.getConfirmFragment() != null) {
                    adapter.getConfirmFragment().setAmount(mAmount);
                    adapter.getConfirmFragment().setOwnText(mOwnText);
                }
            }


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Restored after super.onCreate, so a rotation keeps the amount and text already entered.
        if (savedInstanceState != null) {
            mAmount = savedInstanceState.getLong(DATA_AMOUNT);
            mOwnText = savedInstanceState.getString(DATA_OWN_TEXT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(DATA_AMOUNT, mAmount);
        outState.putString(DATA_OWN_TEXT, mOwnText);
    }

    @Override
    public void onBackPressed() {
        showConfirmationDialog(R.string.app_closeWizardQuestion_title, R.string.transfer_wizard_quit_label, DATA_DIALOG_REQUEST_CODE);
    }

    @Override
    public void onAmountChanged(long amount, boolean valid) {

        // Only refresh the pages when the validity changes; an invalid amount shows just the first page
        if (adapter.amountValid != valid) {
            adapter.amountValid = valid;
            // notifyDataSetChanged makes the pager reread getCount. For example, going from valid
            // to invalid drops the pages from 3 to 1, so the user cannot advance.
            adapter.notifyDataSetChanged();
        }
        // The amount is stored even when invalid, so the confirm page always gets the last value
        // typed.
        this.mAmount = amount;
    }

    @Override
    public void onTextSet(String str, String fieldName) {
        mOwnText = str;
    }

    @Override
    public void questionOk(int requestCode) {
        // Only the quit question finishes here. Other request codes go to the superclass.
        if (DATA_DIALOG_REQUEST_CODE == requestCode) {
            finish();
        } else {
            super.questionOk(requestCode);
        }
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return configuration.isTransfer();
    }

    @Override
    public void questionCancelled(int requestCode) {
    }

    @Override
    public void onEditDoneOrNext() {
        // Moves the pager one page back, for example from TEXT (1) to AMOUNT (0).
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() - 1);
    }

    @Override
    public void onEditNext() {
        // Moves one page forward. While the amount is invalid, the adapter has only one page to
        // offer.
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        // Compares by identity with the fragment the adapter registered for position 0.
        return adapter.getRegisteredFragment(0) == fragment;
    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        // No fragment is ever reported as the last page.
        return false;
    }

    enum Page {
        AMOUNT(R.string.transfer_amount_label),
        TEXT(R.string.transfer_message_label),
        CONFIRM(R.string.transfer_wizard_confirm_title);
        private int titleId;

        Page(int titleId) {
            this.titleId = titleId;
        }

        int getTitleId() {
            return titleId;
        }
    }

    private class QuickTransferPagerAdapter extends MobilbankFragmentPagerAdapter<Fragment> implements LinePageCounter {
        /**
         * Starts true, so all three pages exist until the amount fragment reports an invalid
         * amount.
         */
        private boolean amountValid = true;

        public QuickTransferPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getLinePageCount() {
            // Fixed at 3, so the line indicator always shows every step even when getCount returns
            // 1.
            return 3;
        }


        @Override
        public int getCount() {
            return amountValid ? 3 : 1;
        }


        @Override
        public Fragment getItem(int position) {
            if (position == Page.AMOUNT.ordinal()) {
                // The accounts are read from the launch intent each time a page is created, so
                // recreated fragments get the same accounts.
                return QuickTransferAmount.newInstance(((Account) getIntent().getSerializableExtra(DATA_FROM_ACCOUNT)));
            } else if (position == Page.TEXT.ordinal()) {
                return QuickTransferText.newInstance(
                        "",
                        getString(R.string.form_text_label),
                        30, true, "1");
            } else if (position == Page.CONFIRM.ordinal()) {
                return QuickTransferConfirm.newInstance(
                        ((Account) getIntent().getSerializableExtra(DATA_FROM_ACCOUNT)),
                        ((Account) getIntent().getSerializableExtra(DATA_TO_ACCOUNT)));
            }

            // Reached for any position outside the three nested Page ordinals.
            throw new IllegalStateException(String.format("Position %d is not supported", position));
        }


        QuickTransferConfirm getConfirmFragment() {
            // Returns null when the confirm page has not been created or registered yet, which
            // onPageSelected checks before using it.
            return ((QuickTransferConfirm) getRegisteredFragment(Page.CONFIRM.ordinal()));
        }
    }
}
