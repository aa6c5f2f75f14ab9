package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * The server's nonce for one device attestation.
 */
public class Nonce implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nonce;

    public String getNonce() {
        return nonce;
    }
}
