package dk.daldelia.android.model;

import java.io.Serializable;

/**
 * Marks the classes the bank's REST API sends and receives.
 */
public interface RestApiModel extends Serializable {
}
