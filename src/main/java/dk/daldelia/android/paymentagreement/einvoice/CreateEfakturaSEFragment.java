/*
 * Shows the e-invoice providers fetched from EInvoiceService in a searchable list. The provider
 * array and the chosen provider are kept across saved state. onActivityCreated wires up the views
 * and the adapter, then either reuses a restored array or starts a load. If the load fails with
 * the sign-up error, the host is asked to get the terms accepted, and termsAccepted later repeats
 * the load. Filter results from the adapter switch between the list and the empty view. The
 * selected provider is stored before the host is told, so getSelectedProviderId can return its id
 * afterwards.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.paymentagreement.DividerItemDecoration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Provider;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;

public class CreateEfakturaSEFragment extends AbstractTaskFragment implements CreateEfakturaSEAdapter.Callback {

    public interface Callback {
        void eFakturaCreated();
        void providerSelected(final Provider provider);
        void acceptTermsNeeded();
    }

    protected static final String DATA_PROVIDER_LIST = CreateEfakturaSEFragment.class.getName() + "DATA_PROVIDER_LIST";
    protected static final String DATA_PROVIDER = CreateEfakturaSEFragment.class.getName() + "DATA_PROVIDER";

    private View mEmptyView;
    private RecyclerView mRecyclerView;
    private Provider[] mProviders;
    private Callback callback;
    private Provider mProvider;
    private CreateEfakturaSEAdapter mCreateEfakturaSEAdapter;

    public static CreateEfakturaSEFragment newInstance() {
        return new CreateEfakturaSEFragment();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Casts to the concrete activity, so only CreateEfakturaSEActivity can host this fragment;
        // any other host throws ClassCastException.
        this.callback = (CreateEfakturaSEActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_create_efaktura_se_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEmptyView = findViewById(android.R.id.empty);
        mRecyclerView = (RecyclerView) findViewById(R.id.searchResultList);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        mCreateEfakturaSEAdapter = new CreateEfakturaSEAdapter(this);
        mRecyclerView.setAdapter(mCreateEfakturaSEAdapter);

        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mCreateEfakturaSEAdapter.getFilter().filter(s);
                return true;
            }
        });

        // A restored array skips the network call. A null array, meaning it was never loaded,
        // starts a load below.
        if (savedInstanceState != null) {
            mProviders = (Provider[]) savedInstanceState.getSerializable(DATA_PROVIDER_LIST);
            mProvider = (Provider) savedInstanceState.getSerializable(DATA_PROVIDER);
        }

        if (mProviders == null) {
            loadProviders();
        } else {
            onProvidersLoaded();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable(DATA_PROVIDER_LIST, mProviders);
        bundle.putSerializable(DATA_PROVIDER, mProvider);
    }


    private void loadProviders() {
        // Stops a second request from starting, for example when termsAccepted arrives while a
        // load is still in progress.
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        EInvoiceService.getEinvoiceProvidersSE(new AbstractResponseListener<Provider[]>(this) {
            @Override
            public void success(Provider[] providers) {
                mProviders = providers;
                onProvidersLoaded();
            }

            @Override
            public void apiException(RestApiException restApiException) {
                SharedPaymentApiExceptionWrapper exceptionWrapper = new SharedPaymentApiExceptionWrapper(restApiException);

                // The sign-up-required error sends the user to the terms screen instead of the
                // default error handling. All other errors use the default handling.
                switch (exceptionWrapper.getApiExceptionType()) {
                    case SIGN_UP_FOR_EINVOICE_SE:
                        callback.acceptTermsNeeded();
                        break;
                    default:
                        super.apiException(restApiException);
                }
            }

            @Override
            public void done() {
                // Clears the progress indicator and the running state that
                // runAndShowProgressIndicator set, so later calls to loadProviders are not blocked
                // by isRunning.
                super.done();
                hideProgressIndicator();
                stopped();
            }
        });
    }

    private void onProvidersLoaded() {
        // A null or empty array shows the empty view and leaves the adapter unchanged.
        if (mProviders == null || mProviders.length == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);

            mCreateEfakturaSEAdapter.setProviders(mProviders);
        }
    }

    @Override
    public void filterResultNoProviders() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void filterResultWithProviders() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void providerSelected(final Provider provider) {
        // Stored before the host is notified, because the host reads it back through
        // getSelectedProviderId after the user confirms. It is also written to the saved state.
        mProvider = provider;
        callback.providerSelected(provider);
    }

    public void termsAccepted() {
        loadProviders();
    }

    public String getSelectedProviderId() {
        // Needs a provider to have been selected first; otherwise mProvider is null.
        return this.mProvider.getId();
    }
}
