/*
 * A concrete page for the deposit content list that supplies the row view and the loading call to
 * AbstractDepositContentFragment. newInstance stores only the deposit's entity key; the base
 * class's task provider later reads it back and passes it to getDepositContent, which loads the
 * content through DepositService.
 */
package dk.daldelia.android.deposit;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.deposit.model.DepositContent;
import dk.daldelia.android.deposit.model.DepositContentContainer;
import dk.daldelia.android.deposit.model.DepositListItem;
import dk.daldelia.android.deposit.service.DepositService;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.task.AbstractAsync;

/**
 * This Fragment is used in the DepositContentActivity to show items in a deposit in a ListView
 */
public class DepositContentFragment extends AbstractDepositContentFragment {

    static AbstractDepositContentFragment newInstance(DepositListItem deposit) {
        final AbstractDepositContentFragment f = new DepositContentFragment();
        // Only the entity key is kept; the full deposit content is fetched later rather than
        // passed in.
        Bundle bundle = AbstractDepositContentFragment.getBundle(deposit.getEntityKey());
        f.setArguments(bundle);
        return f;
    }
    @Override
    protected View getConvertView(View convertView, ViewGroup parent, DepositContent item) {
        // The ListView hands back recycled rows, so a row is inflated only when there is none to
        // reuse.
        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(R.layout.deposit_content_item, parent, false);
        }

        // Every field is written on each call, because a recycled row still shows the previous
        // item's text.
        ViewHolder.getTextView(convertView, R.id.deposit_content_item_name).setText(item.getLabel());
        ViewHolder.getTextView(convertView, R.id.deposit_content_item_marketValue).setText(getBankConfiguration().formatAmount(item.getMarketValue(),false));

        return convertView;
    }

    @Override
    protected AbstractAsync.AsyncTaskWrapper<String, DepositContentContainer> getDepositContent(AbstractResponseListener<DepositContentContainer> listener, EntityKey entityKey) {
        // The returned wrapper lets the base fragment control the running request, and the
        // listener receives the result.
        return DepositService.getDepositContentAndDetails(listener, entityKey);
    }
}
