package dk.daldelia.android.model;

/**
 * Postal address of a payment card creditor; carried along with the creditor, never shown.
 */
public class Address implements RestApiModel {

    private static final long serialVersionUID = 1L;
}
