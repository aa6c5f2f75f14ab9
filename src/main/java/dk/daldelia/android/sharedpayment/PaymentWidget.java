/*
 * Dashboard widget with two buttons, one for transfer and one for payment, whose labels and target
 * intents both come from the shared payment configuration. onWidgetCreated wires the buttons in
 * the widget view, and getWidgetActions offers the same two entries as WidgetAction objects. It
 * reports itself as available whatever the service or widget configuration says, marks itself
 * secure, and supplies no title, header or footer menu.
 */
package dk.daldelia.android.sharedpayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Map;

public class PaymentWidget extends AbstractWidget {
    public PaymentWidget(String name, boolean sticky, Map<String, Object> settings) {
        super(name, sticky, settings);
    }

    @Override
    protected View onCreateView(ViewGroup root, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.payment_widget, root, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        final TextView transferTextView = (TextView) findViewById(R.id.buttonTransfer);
        TextView paymentTextView = (TextView) findViewById(R.id.buttonPayment);

        // Read once when the widget is created, and captured by both click listeners below.
        SharedPaymentConfiguration sharedPaymentConfiguration = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration();

        // The button text is set from the resource id supplied by the configuration.
        transferTextView.setText(getTransferTitleResourceId(sharedPaymentConfiguration));
        transferTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built fresh on each click from the captured configuration.
                Intent intent = getTransferIntent(getContext(), sharedPaymentConfiguration);
                startActivity(intent);
            }
        });
        paymentTextView.setText(getPaymentTitleResourceId(sharedPaymentConfiguration));
        paymentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getPaymentIntent(getContext(), sharedPaymentConfiguration);
                startActivity(intent);
            }
        });
    }

    private int getTransferTitleResourceId(SharedPaymentConfiguration sharedPaymentConfiguration) {
        return sharedPaymentConfiguration.getTransferTitleResourceId();
    }

    private int getPaymentTitleResourceId(SharedPaymentConfiguration sharedPaymentConfiguration) {
        return sharedPaymentConfiguration.getPaymentTitleResourceId();
    }

    private Intent getPaymentIntent(Context context, SharedPaymentConfiguration sharedPaymentConfiguration) {
        return sharedPaymentConfiguration.getPaymentIntent(context);
    }

    private Intent getTransferIntent(Context context, SharedPaymentConfiguration sharedPaymentConfiguration) {
        return sharedPaymentConfiguration.getTransferIntent(context);
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * Supplies no title, no footer menu listener, footer menu resource id 0 and no header view.
     */
    @Override
    protected CharSequence getTitle() {
        return null;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return 0;
    }

    @Override
    protected boolean hasHeaderView() {
        return false;
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        // Widget should be available no matter what the API says.
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Read again on each call, independent of the configuration captured in onWidgetCreated.
        final SharedPaymentConfiguration sharedPaymentConfiguration = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration();

        // Transfer is added first and payment second, so callers get them in that order.
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return getTransferIntent(context, sharedPaymentConfiguration);
            }

            @Override
            public CharSequence getlabel() {
                // The label is resolved from the resource id each time it is asked for, through
                // the given context.
                return context.getResources().getString(getTransferTitleResourceId(sharedPaymentConfiguration));
            }

            @Override
            public int getOverviewCount(Overview overview) {
                // Both actions return -1 whatever the overview holds.
                return -1;
            }
        });
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return getPaymentIntent(context, sharedPaymentConfiguration);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getPaymentTitleResourceId(sharedPaymentConfiguration));
            }

            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }
        });
        return actions;
    }
}
