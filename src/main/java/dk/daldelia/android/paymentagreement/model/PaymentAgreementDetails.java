package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of one agreement: the rows shown to the user, the agreement's value object in the form
 * its type's form and services take (converted with Jackson to ValueObjectRegularTransfer,
 * ValueObjectBetalingsservice, ...), and the actions allowed on it (UPDATE, DELETE, REJECT_PAYMENT,
 * BLOCK, UNBLOCK).
 */
public class PaymentAgreementDetails implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private List<LabelValuePair> labelValuePair;
    private Object valueObject;
    private ArrayList<String> availableActions;

    public List<LabelValuePair> getLabelValuePair() {
        return labelValuePair;
    }

    public Object getValueObject() {
        return valueObject;
    }

    public ArrayList<String> getAvailableActions() {
        return availableActions;
    }
}
