package dk.daldelia.android.model.miscellanious;

import android.content.Intent;

/**
 * An action a dashboard widget offers in menus: its label, the screen it opens and the count shown
 * beside it.
 */
public interface WidgetAction {

    Intent getAction();

    CharSequence getlabel();

    /**
     * The count to show beside the label, -1 for none.
     */
    int getOverviewCount(Overview overview);
}
