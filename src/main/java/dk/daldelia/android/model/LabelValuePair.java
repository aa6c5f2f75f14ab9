/*
 * Holds one row of a label/value list. Jackson can fill it from JSON through the no-argument
 * constructor and the setters, skipping unknown fields, or code can build it with the header
 * constructor or the label/value constructor.
 */
package dk.daldelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One row of a label/value list: a group header (type 0) or a label with its value (type 1).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LabelValuePair implements RestApiModel {
    private static final long serialVersionUID = 1L;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_LABEL_VALUE = 1;

    /**
     * Defaults to a label/value row, so both JSON without a type and the two-argument constructor
     * give type 1.
     */
    private int type = TYPE_LABEL_VALUE;
    private String label;
    private String value;

    public LabelValuePair() {
    }

    /**
     * A group header.
     */
    public LabelValuePair(String header) {
        this.type = TYPE_HEADER;
        this.label = header;
    }

    public LabelValuePair(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
