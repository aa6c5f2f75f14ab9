package dk.daldelia.android.paymentagreement.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

/**
 * One frequency offered for regular transfers, flagged when it is the one preselected.
 */
public class FrequencyModelList implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private Frequency frequency;
    @JsonProperty("default")
    private boolean defaultFrequency;

    public Frequency getFrequency() {
        return frequency;
    }

    public boolean getDefault() {
        return defaultFrequency;
    }
}
