/*
 * Immutable data for a list row: up to four texts placed at the top and bottom of the start and
 * end sides, an optional icon resource and optional text alternatives for each of the four texts.
 * It also holds the serializable domain object the row stands for. The three constructors differ
 * only in which of these they fill, and anything not passed is set to 0 or null.
 */
package dk.daldelia.android.paymentagreement;

import java.io.Serializable;

/**
 * The Serializable bound lets the domain object be written with Bundle.putSerializable.
 */
public class ListItemWithIconModel<T extends Serializable> {

    public final int iconResId;
    public final CharSequence startTop, endTop, startBottom, endBottom, startTopDescription, endTopDescription, startBottomDescription, endBottomDescription;
    public final T domainModel;

    public ListItemWithIconModel(CharSequence startTop, CharSequence endTop,
                                 CharSequence startBottom, CharSequence endBottom, T domainModel) {
        // Rows built this way have icon id 0 and no descriptions.
        this.iconResId = 0;
        this.startTop = startTop;
        this.endTop = endTop;
        this.startBottom = startBottom;
        this.endBottom = endBottom;
        this.domainModel = domainModel;
        this.startTopDescription = null;
        this.endTopDescription = null;
        this.startBottomDescription = null;
        this.endBottomDescription = null;
    }

    public ListItemWithIconModel(int iconResId, CharSequence startTop, CharSequence endTop,
                                 CharSequence startBottom, CharSequence endBottom, T domainModel) {
        // Same as the constructor above, but with an icon resource id; the descriptions stay null.
        this.iconResId = iconResId;
        this.startTop = startTop;
        this.endTop = endTop;
        this.startBottom = startBottom;
        this.endBottom = endBottom;
        this.domainModel = domainModel;
        this.startTopDescription = null;
        this.endTopDescription = null;
        this.startBottomDescription = null;
        this.endBottomDescription = null;
    }

    /**
     * The argument order alternates each text with its description, unlike the other constructors,
     * so arguments are easy to misplace; this constructor sets no icon.
     */
    public ListItemWithIconModel(CharSequence startTop, CharSequence startTopDescription, CharSequence endTop,
                                 CharSequence endTopDescription, CharSequence startBottom, CharSequence startBottomDescription, CharSequence endBottom,
                                 CharSequence endBottomDescription, T domainModel) {
        this.iconResId = 0;
        this.startTop = startTop;
        this.startTopDescription = startTopDescription;
        this.endTop = endTop;
        this.endTopDescription = endTopDescription;
        this.startBottom = startBottom;
        this.startBottomDescription = startBottomDescription;
        this.endBottom = endBottom;
        this.endBottomDescription = endBottomDescription;
        this.domainModel = domainModel;
    }
}
