package dk.daldelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a signed transaction produced; the caller converts the output object to the type it expects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutionOutputObject implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private Object outputObject;

    public Object getOutputObject() {
        return outputObject;
    }

    public void setOutputObject(Object outputObject) {
        this.outputObject = outputObject;
    }
}
