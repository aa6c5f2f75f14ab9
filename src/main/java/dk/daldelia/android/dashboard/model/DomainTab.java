/*
 * Lists the dashboard tab kinds, each paired with a string resource for its title and a drawable
 * resource for its icon. getDomainFragmentInstance chooses the fragment class for a tab. PRODUCTS
 * and PRODUCTS_EIKA_CREDIT get DomainFragmentEika, and every other tab gets DomainFragment. Both
 * are built for the given position.
 */
package dk.daldelia.android.dashboard.model;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.dashboard.DomainFragment;
import dk.daldelia.android.dashboard.DomainFragmentEika;
import dk.daldelia.android.dashboard.R;

public enum DomainTab {

    INVESTMENT(R.string.dashboard_investment_tab_title, R.drawable.linechart),
    PAYMENTS(R.string.dashboard_payments_tab_title, R.drawable.fremtidige_bevaegelser),
    DAY_2_DAY(R.string.dashboard_day2day_tab_title, R.drawable.accounts),
    CONTACTS(R.string.dashboard_contact_tab_title, R.drawable.mail),
    UNAUTHORIZED(R.string.dashboard_unauthorized_tab_title, R.drawable.icon_locked_49),
    BLOCK_CARD(R.string.dashboard_blockcard_tab_title, R.drawable.mail),
    PRODUCTS(R.string.dashboard_products_tab_title, R.drawable.products),
    PRODUCTS_EIKA_CREDIT(R.string.dashboard_products_eikacredit_tab_title, R.drawable.products);

    /**
     * These are Android resource ids resolved by callers. BLOCK_CARD shares its icon with
     * CONTACTS, and the two product tabs share one too.
     */
    public final int titleResource;
    public final int iconResource;

    private DomainTab(int titleResource, int iconResource) {
        this.titleResource = titleResource;
        this.iconResource = iconResource;
    }

    public Fragment getDomainFragmentInstance(int position) {
        switch (this) {
            case PRODUCTS:
                return DomainFragmentEika.getInstance(position);
            case PRODUCTS_EIKA_CREDIT:
                return DomainFragmentEika.getInstance(position);
            default:
                return DomainFragment.getInstance(position);
        }
    }
}
