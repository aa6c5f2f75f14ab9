/*
 * Groups custody asset rows under a title and subtitle, and supplies the group's loader,
 * no-content and header divider rows. The loader is the one shared
 * CustodyAssetListItem.LOADER_ITEM, while no-content and divider rows are created fresh from
 * CustodyAssetListItem's factories with the given title.
 */
package dk.daldelia.android.investment.custody;

import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

/**
 * A group of custody asset list items.
 */
public class CustodyAssetGroupItem extends AbstractGroupListAdapter.ListGroup<CustodyAssetListItem> {

    public CustodyAssetGroupItem(String title, String subTitle) {
        super(title, subTitle);
    }

    @Override
    protected CustodyAssetListItem getLoaderListItem() {
        return CustodyAssetListItem.LOADER_ITEM;
    }

    @Override
    protected CustodyAssetListItem getNoContentListItem(String title) {
        return CustodyAssetListItem.createNoContentItem(title);
    }

    @Override
    protected CustodyAssetListItem getHeaderDividerListItem(String title) {
        return CustodyAssetListItem.createDividerItem(title);
    }
}
