/*
 * Shows the user's payment agreements in a grouped list whose groups stay expanded, and builds a
 * floating action menu of create buttons from the actions listed in the loaded data.
 * onActivityCreated wires the views, then either loads through PaymentAgreementService or restores
 * the saved AllPaymentAgreements. Both paths end in refreshView, which feeds the adapter and
 * rebuilds the menu through updateAvailableActions. mAllAgreementList is the shared state: the
 * load's success and the restore write it, onSaveInstanceState saves it, and the refresh and menu
 * code read it. Tapping an agreement hands it to the host activity through Callback, which the
 * host must implement.
 */
package dk.daldelia.android.paymentagreement;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroSuggestionListActivity;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.CreateEfakturaSEActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.model.AllPaymentAgreements;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementSection;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import dk.daldelia.android.paymentagreement.service.PaymentAgreementService;

import java.util.ArrayList;

public class PaymentAgreementListFragment extends AbstractTaskFragment {

    private final static String TAG_ACTIVE = "ACTIVE";
    /**
     * Bundle keys are prefixed with the fully qualified class name so they cannot collide with
     * keys stored by the superclass or other components in the same state bundle.
     */
    private final static String DATA_PAYMENT_AGREEMENTS_LIST = PaymentAgreementListFragment.class.getName() + ".paymentAgreementsList";
    private final static String DATA_ALL_AGREEMENT_LIST = PaymentAgreementListFragment.class.getName() + ".allAgreementList";

    private PaymentAgreementListAdapter mPaymentAgreementListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ArrayList<PaymentAgreementSection>  mPaymentAgreementSectionList;
    private ExpandableListView mExpandableListView;

    private Callback listener;

    /**
     * Starts as an empty instance so onSaveInstanceState and updateAvailableActions have an object
     * to work with before the first load finishes; a successful load with a non-null result
     * replaces it.
     */
    private AllPaymentAgreements mAllAgreementList = new AllPaymentAgreements();

    /**
     * Attaches an empty arguments bundle; the fragment reads no arguments, so callers need pass
     * nothing.
     */
    public static AbstractTaskFragment newInstance() {
        final AbstractTaskFragment instance = new PaymentAgreementListFragment();
        final Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callback, otherwise this cast throws ClassCastException
        // when the fragment is attached; child clicks later call through this reference.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mExpandableListView = findViewById(R.id.expandableListView);

        // The adapter gets the application context rather than the activity, so it does not hold
        // on to the activity across configuration changes.
        mPaymentAgreementListAdapter = new PaymentAgreementListAdapter(this.getContext()
                .getApplicationContext());

        mExpandableListView.setAdapter(mPaymentAgreementListAdapter);
        mExpandableListView.setOnGroupClickListener(mOnGroupClickListener);
        mExpandableListView.setOnChildClickListener(mOnChildClickListener);

        // A pull-to-refresh first clears the service cache, then goes through the same guarded
        // load as the first start, so a swipe during a running load is ignored by the isRunning
        // check.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PaymentAgreementService.resetCache();
                loadPaymentAgreementsAndRefreshView();
            }
        });
        final FloatingActionMenu menuRed = findViewById(R.id.fabMenu);

        // Tints the menu's main icon with the complementary colour; the menu's buttons are tinted
        // separately when updateAvailableActions rebuilds them.
        menuRed.getMenuIconView().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary ), PorterDuff.Mode.SRC_ATOP);

        // A fresh start fetches from the service; a recreated fragment, for example after
        // rotation, reuses the list saved in onSaveInstanceState and redraws without a network
        // request.
        if(savedInstanceState == null) {
            loadPaymentAgreementsAndRefreshView();
        } else {
            mAllAgreementList = (AllPaymentAgreements) savedInstanceState.getSerializable(DATA_ALL_AGREEMENT_LIST);
            refreshView(mAllAgreementList);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_ALL_AGREEMENT_LIST, mAllAgreementList);
    }

    /**
     * Only one load runs at a time: the guard returns early while a previous request is still in
     * progress, and the flag is cleared in done.
     */
    protected void loadPaymentAgreementsAndRefreshView() {
        if(isRunning()) {
            return;
        }

        // When the user triggered the load by swiping, the swipe spinner is already visible, so
        // the separate progress indicator is shown only for loads started in code.
        if(!mSwipeRefreshLayout.isRefreshing()) {
            showProgressIndicator();
        }

        // Marked as running before the asynchronous request is issued, so any call arriving before
        // done is blocked by the guard above.
        running();

        PaymentAgreementService.getAllPaymentAgreements(new AbstractResponseListener<AllPaymentAgreements>(this) {
            @Override
            public void success(final AllPaymentAgreements allPaymentAgreements) {
                // A null result leaves mAllAgreementList unchanged, so the refresh in done redraws
                // the previous list instead of clearing it.
                if (allPaymentAgreements != null) {
                    mAllAgreementList = allPaymentAgreements;

                    final View empty = findViewById(android.R.id.empty);
                    // Zero sections shows the empty view and hides the list; one or more does the
                    // reverse. Each visibility is set only when it actually differs from the
                    // target state.
                    if (mAllAgreementList.getAllPaymentAgreements().size() == 0) {
                        if (empty.getVisibility() != View.VISIBLE) {
                            empty.setVisibility(View.VISIBLE);
                        }
                        if (mExpandableListView.getVisibility() != View.GONE) {
                            mExpandableListView.setVisibility(View.GONE);
                        }
                    } else {
                        if (empty.getVisibility() != View.GONE) {
                            empty.setVisibility(View.GONE);
                        }
                        if (mExpandableListView.getVisibility() != View.VISIBLE) {
                            mExpandableListView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void done() {
                stopped();
                mSwipeRefreshLayout.setRefreshing(false);
                hideProgressIndicator();

                refreshView(mAllAgreementList);
            }
        });
    }

    private final ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(final ExpandableListView parent, final View view,
                                    final int groupPosition, final long id) {
            //Devuelve true para no permitir colapsar los grupos
            return true;
        }
    };

    private final ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(final ExpandableListView parent, final View view, int groupPosition, int childPosition, final long id) {
            // The adapter lookup can fail if the list changed between the tap and this callback;
            // the exception is logged and false is returned, so the tap is not treated as handled.
            try {
                // Closes the action menu with animation before handing the agreement to the host,
                // so the menu is not left open behind the next screen.
                final FloatingActionMenu menuRed = getView().findViewById(R.id.fabMenu);
                menuRed.close(true);

                PaymentAgreement paymentAgreement = mPaymentAgreementListAdapter.getChild(groupPosition, childPosition).getPaymentAgreement();

                listener.onPaymentAgreementSelected(paymentAgreement);

                return true;
            } catch (IndexOutOfBoundsException e) {
                Log.e(DATA_PAYMENT_AGREEMENTS_LIST, "Unable to find agreement in current list", e);
                return false;
            }
        }
    };

    /**
     * The order matters: the adapter receives the new sections and is notified first, and only
     * then are all groups expanded, so groups added by this refresh are expanded too. The action
     * menu is rebuilt last from the same list.
     */
    private void refreshView(final AllPaymentAgreements allPaymentAgreements) {
        mPaymentAgreementListAdapter.setPaymentAgreementSectionList(allPaymentAgreements.getAllPaymentAgreements());
        mPaymentAgreementListAdapter.notifyDataSetChanged();
        mPaymentAgreementListAdapter.expandAllGroups(mExpandableListView);

        updateAvailableActions();
    }

    /**
     * Rebuilds the floating menu from the action names in mAllAgreementList. If there are no
     * actions, the menu is hidden. Otherwise one button is added per recognised action name.
     */
    private void updateAvailableActions(){

        final FloatingActionMenu menu = findViewById(R.id.fabMenu);

        // Only the menu's first child view is tinted and labelled, and only when it is a
        // FloatingActionButton; other child types are left as they are.
        View menuFab = menu.getChildAt(0);
        if((menuFab != null) &&(menuFab instanceof FloatingActionButton)){
            ((FloatingActionButton)menuFab).setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary ), PorterDuff.Mode.SRC_ATOP);
            ((FloatingActionButton)menuFab).setContentDescription(getString(R.string.payment_agreements_toolbar_label));
        }

        // A null list, a null action list or an empty action list all hide the whole menu.
        if((mAllAgreementList != null) && (mAllAgreementList.getAvailableActions() != null) && (!mAllAgreementList.getAvailableActions().isEmpty())) {
            menu.setVisibility(View.VISIBLE);

            final ArrayList<String> availableActions = mAllAgreementList.getAvailableActions();

            final ContextThemeWrapper menuButtonThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MenuButtonsSmall);
            // Existing buttons are cleared before the loop so that repeated refreshes do not stack
            // duplicate buttons.
            menu.removeAllMenuButtons();
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_plus);
            drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary ), PorterDuff.Mode.SRC_ATOP);
            // Each action name is first mapped to a local index, then a second switch builds the
            // button. For example, CREATE_REGULAR_TRANSFER_TO_3RD_PARTY maps to 2, which opens the
            // regular transfer form with the flag set to true.
            for(String action:availableActions) {
                FloatingActionButton fab = new FloatingActionButton(menuButtonThemeWrapper);
                final int BS = 0;
                final int REGULAR_TRANSFER = 1;
                final int REGULAR_PAYMENT  = 2;
                final int EINVOICE_MASTER  = 3;
                final int EINVOICE_SE      = 4;
                final int AVTALE_GIRO      = 5;

                // Stays -1 for any unrecognised action name; that value reaches the default
                // branch, so the created button is never added and unknown actions produce no menu
                // entry.
                int actionTitleIndex = -1;
                switch(action) {
                    case "CREATE_BS":
                        actionTitleIndex = BS;
                        break;
                    case "CREATE_REGULAR_TRANSFER":
                        actionTitleIndex = REGULAR_TRANSFER;
                        break;
                    case "CREATE_REGULAR_TRANSFER_TO_3RD_PARTY":
                        actionTitleIndex = REGULAR_PAYMENT;
                        break;
                    case "CREATE_EINVOICE_MASTER":
                        actionTitleIndex = EINVOICE_MASTER;
                        break;
                    case "CREATE_EFAKTURA_SE":
                        actionTitleIndex = EINVOICE_SE;
                        break;
                    case "CREATE_AVTALE_GIRO":
                        actionTitleIndex = AVTALE_GIRO;
                        break;
                }
                switch(actionTitleIndex) {
                    case BS:
                        fab.setLabelText(getString(R.string.payment_agreements_betalingsservice_create_action));
                        fab.setContentDescription(getString(R.string.payment_agreements_betalingsservice_create_action));
                        fab.setImageResource(R.drawable.ic_plus);
                        fab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary ), PorterDuff.Mode.SRC_ATOP);
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final FloatingActionMenu menuRed = findViewById(R.id.fabMenu);
                                menuRed.close(true);

                                // The null argument opens the form without an existing agreement,
                                // and the result comes back to this fragment under the form's
                                // request code.
                                startActivityForResult(BetalingsserviceFormActivity.getLauncherIntent(getContext(), null), BetalingsserviceFormActivity.REQUEST_CODE_BETALINGSSERVICE_FORM);
                            }
                        });
                        menu.addMenuButton(fab);
                        break;
                    case REGULAR_TRANSFER:
                        fab.setLabelText(getString(R.string.payment_agreements_newregulartransfer_action));
                        fab.setContentDescription(getString(R.string.payment_agreements_newregulartransfer_action));
                        fab.setImageResource(R.drawable.ic_plus);
                        fab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary ), PorterDuff.Mode.SRC_ATOP);
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final FloatingActionMenu menuRed = findViewById(R.id.fabMenu);
                                menuRed.close(true);
                                // Regular transfer and regular payment share a request code.
                                // Only the boolean flag passed to the launcher intent differs
                                // between them.
                                startActivityForResult(RegularTransferFormActivity.getLauncherIntent(getContext(), null, false), RegularTransferFormActivity.REQUEST_CODE_REGULARTRANSFER_FORM);
                            }
                        });
                        menu.addMenuButton(fab);
                        break;
                    case REGULAR_PAYMENT:
                        fab.setLabelText(getString(R.string.payment_agreements_newregularpayment_action));
                        fab.setContentDescription(getString(R.string.payment_agreements_newregularpayment_action));
                        fab.setImageResource(R.drawable.ic_plus);
                        fab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary ), PorterDuff.Mode.SRC_ATOP);
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final FloatingActionMenu menuRed = findViewById(R.id.fabMenu);
                                menuRed.close(true);
                                startActivityForResult(RegularTransferFormActivity.getLauncherIntent(getContext(), null, true), RegularTransferFormActivity.REQUEST_CODE_REGULARTRANSFER_FORM);
                            }
                        });
                        menu.addMenuButton(fab);
                        break;
                    case EINVOICE_MASTER:
                        fab.setLabelText(getString(R.string.payment_agreements_einvoicemaster_create_action));
                        fab.setImageResource(R.drawable.ic_plus);
                        fab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary ), PorterDuff.Mode.SRC_ATOP);
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final FloatingActionMenu menuRed = findViewById(R.id.fabMenu);
                                menuRed.close(true);

                                // Like the betalingsservice button, this passes null for the
                                // agreement and starts the form through the fragment, so the
                                // result is delivered to the fragment.
                                startActivityForResult(EinvoiceMasterFormActivity.getLauncherIntent(getContext(), null), EinvoiceMasterFormActivity.REQUEST_CODE_EINVOICE_MASTER_FORM);
                            }
                        });
                        menu.addMenuButton(fab);
                        break;
                    case EINVOICE_SE:
                        fab.setLabelText(getString(R.string.payment_agreements_efakturaSE_create_action));
                        fab.setImageResource(R.drawable.ic_plus);
                        fab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary ), PorterDuff.Mode.SRC_ATOP);
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final FloatingActionMenu menuRed = findViewById(R.id.fabMenu);
                                menuRed.close(true);
                                // Started with startActivity, so no result comes back to this
                                // screen from this flow.
                                startActivity(CreateEfakturaSEActivity.getLauncherIntent(getContext()));
                            }
                        });
                        menu.addMenuButton(fab);
                        break;
                    case AVTALE_GIRO:
                        fab.setLabelText(getString(R.string.payment_agreements_avtalegiro_create_action));
                        fab.setContentDescription(getString(R.string.payment_agreements_avtalegiro_create_action));
                        fab.setImageResource(R.drawable.ic_plus);
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final FloatingActionMenu menuRed = findViewById(R.id.fabMenu);
                                menuRed.close(true);
                                // Started through the hosting activity rather than the fragment,
                                // so the result arrives in the activity's onActivityResult under
                                // this request code, not in the fragment's.
                                getActivity().startActivityForResult(AvtaleGiroSuggestionListActivity.getLauncherIntent(getContext()), AvtaleGiroSuggestionListActivity.REQUEST_CODE_AVTALE_GIRO_SUGGESTION_LIST);
                            }
                        });
                        menu.addMenuButton(fab);
                        break;
                    default:
                        break;
                }
            }
        } else {
            menu.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a category name to a drawable id and returns 0 for any name not listed. ECARD,
     * EINVOICE_MASTER and EINVOICE share one icon. A null category throws NullPointerException,
     * because switching on a String calls its hashCode.
     */
    private int getImageResource(String category) {
        switch(category) {
            case "BS":
                return R.drawable.icon_paymentagreements_bs;
            case "REGULAR_TRANSFER":
                return R.drawable.icon_paymentagreements_fast;
            case "REGULAR_TRANSFER_3RD_PARTY":
                return R.drawable.ic_regular_payments;
            case "ECARD":
                return R.drawable.icon_paymentagreements_ekort;
            case "EINVOICE_MASTER":
                return R.drawable.icon_paymentagreements_ekort;
            case "EINVOICE":
                return R.drawable.icon_paymentagreements_ekort;
            case "AVTALE_GIRO":
                return R.drawable.icon_avtale_giro;
        }
        return 0;
    }

    /**
     * Gives the accessibility text for a category's icon and returns an empty string for any
     * category not listed. As with getImageResource, a null category throws.
     */
    private String getImageResourceContentDescription(String category) {
        switch(category) {
            case "BS":
                return getString(R.string.payment_agreements_betalingsService_title);
            case "REGULAR_TRANSFER":
                return getString(R.string.payment_agreements_regulartransfers_title);
            case "REGULAR_TRANSFER_3RD_PARTY":
                return getString(R.string.payment_agreements_regularpayments_title);
            case "ECARD":
                return getString(R.string.payment_agreements_eKort_title);
            case "EINVOICE":
                return getString(R.string.payment_agreements_einvoice_title);
            case "AVTALE_GIRO":
                return getString(R.string.payment_agreements_avtaleGiro_title);
        }
        return "";
    }

    /**
     * Also stores the returned sections in mPaymentAgreementSectionList, so that field reflects
     * the last list read through this method.
     */
    private ArrayList<PaymentAgreementSection> getPaymentAgreementItemList() {
        mPaymentAgreementSectionList = mAllAgreementList.getAllPaymentAgreements();

        return mPaymentAgreementSectionList;
    }

    /**
     * Implemented by the host activity, which onAttach requires; it receives the agreement behind
     * a tapped child row.
     */
    interface Callback {
        void onPaymentAgreementSelected(final PaymentAgreement paymentAgreement);
    }
}
