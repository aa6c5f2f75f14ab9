package dk.daldelia.android.login.launch.model;

import java.io.Serializable;

/**
 * Answer of status/operational/overview when the bank reports an operational status; an empty
 * answer means normal operation. The app reads no field of it.
 */
public class OperationalStatus implements Serializable {

    private static final long serialVersionUID = 1L;
}
