/*
 * One row of the grouped custody content list. It is either an asset row of TYPE_CUSTODY_ASSET
 * holding a CustodyAsset with no title, or one of the base class's divider, loader or no-content
 * rows holding a title and no asset. The static factories and the shared LOADER_ITEM build the
 * non-asset rows.
 */
package dk.daldelia.android.investment.custody;

import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

public class CustodyAssetListItem extends AbstractGroupListAdapter.ListItem {

    private final CustodyAsset custodyAsset;
    /**
     * Must differ from the base class's divider, loader and no-content types so asset rows can be
     * told apart.
     */
    public static final int TYPE_CUSTODY_ASSET = 3;

    // Item types: 0 = header divider, 1 = loader, 2 = no content
    public static final CustodyAssetListItem LOADER_ITEM = new CustodyAssetListItem(null, TYPE_LOADER);

    public CustodyAssetListItem(String title, int type) {
        this(title, type, null);
    }

    public CustodyAssetListItem(String title, int type, CustodyAsset custodyAsset) {
        super(title, type);
        this.custodyAsset = custodyAsset;
    }

    /**
     * Asset rows carry no title; their text comes from the asset when rendered.
     */
    public CustodyAssetListItem(CustodyAsset custodyAsset) {
        this(null, TYPE_CUSTODY_ASSET, custodyAsset);
    }

    public static CustodyAssetListItem createDividerItem(String title) {
        return new CustodyAssetListItem(title, TYPE_DIVIDER);
    }
    public static CustodyAssetListItem createNoContentItem(String title) {
        return new CustodyAssetListItem(title, TYPE_NO_CONTENT);
    }

    /**
     * Null for divider, loader and no-content rows.
     */
    public CustodyAsset getCustodyAsset() {
        return custodyAsset;
    }
}
