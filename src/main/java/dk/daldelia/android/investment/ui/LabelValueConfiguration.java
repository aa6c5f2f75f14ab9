package dk.daldelia.android.investment.ui;

/**
 * A label and a value to lay out as a field, optionally with an icon tinted in a colour.
 */
public class LabelValueConfiguration {

    private final String label;
    private final String value;
    private int imageResourceId;
    private final int tintColor;

    public LabelValueConfiguration(String label, String value) {
        this(label, value, 0);
    }

    /**
     * tintColor is a colour int; 0 means no icon.
     */
    public LabelValueConfiguration(String label, String value, int tintColor) {
        this.label = label;
        this.value = value;
        this.tintColor = tintColor;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public int getTintColor() {
        return tintColor;
    }
}
