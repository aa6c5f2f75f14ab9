/*
 * Declares a user-id input widget that adds only the two constructors to its base class.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

public class SSNWidget extends AbstractUserIdInputWidget {

    public SSNWidget(Context context) {
        super(context);
    }

    public SSNWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
