/*
 * Supplies this adapter's row items to the generic ListGroup: the shared loader row, a no-content
 * row holding the empty text, and a divider row holding the header. ListGroup's constructor calls
 * the divider and loader factories before this class's own initialization runs, so they use only
 * their arguments and static members.
 */
package dk.daldelia.android.investment.trade;

import dk.daldelia.android.investment.trade.TradeOrderAdapter.TradeOrderAdapterListItem;
import dk.daldelia.android.investment.ui.AbstractGroupListAdapter.ListGroup;

public class TradeOrderAdapterGroup extends ListGroup<TradeOrderAdapterListItem> {

    public TradeOrderAdapterGroup(String headerText, String emptyText) {
        super(headerText, emptyText);
    }

    @Override
    protected TradeOrderAdapterListItem getLoaderListItem() {
        return TradeOrderAdapterListItem.LOADER_ITEM;
    }

    @Override
    protected TradeOrderAdapterListItem getNoContentListItem(String emptyText) {

        return TradeOrderAdapterListItem.createNoContentItem(emptyText);
    }

    @Override
    protected TradeOrderAdapterListItem getHeaderDividerListItem(String headerText) {
        return TradeOrderAdapterListItem.createHeaderDividerItem(headerText);
    }

}
