/*
 * Describes creditor and account kinds and the input rules for each, set through three
 * constructors. The six giro and FI types carry a code value, a receiver message length, and
 * whether a reference number and a receiver message apply. KID carries an OCR length range, while
 * BG and PG carry a group length, a split position, a delimiter and a direction, which
 * formatAccount uses. Each constructor sets the fields it does not concern to zero, false or "".
 */
package dk.daldelia.android.account.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public enum CreditorType {

    GIRO01("01", 910, false, true),
    GIRO04("04", 0, true, false),
    GIRO15("15", 0, true, false),
    FI71("71", 0, true, false),
    FI73("73", 1435, false, true),
    FI75("75", 1435, true, true),
    KID(2, 25),
    BG(2, 4, "-", true),
    PG(5, 1, "-", true);

    
    private final String value;
    private final int receiverMsgLength;
    private final int minOcrLength;
    private final int maxOcrLength;
    private final boolean mReferanceNo;
    private final boolean mReceiverMessage;

    private final int slashPos;
    private final String delimiter;
    private final boolean reverse;

    private CreditorType(final int minOcrLength, final int maxOcrLength) {
        this.minOcrLength = minOcrLength;
        this.maxOcrLength = maxOcrLength;
        value = "";
        receiverMsgLength = 0;
        slashPos = 0;
        delimiter = "";
        reverse = false;
        mReferanceNo = false;
        mReceiverMessage = false;
    }
    
    private CreditorType(final String value, final int receiverMsgLength, final boolean refNo, final boolean receiverMessage) {
        this.value = value;
        this.receiverMsgLength = receiverMsgLength;
        this.minOcrLength = 0;
        this.maxOcrLength = 0;
        this.slashPos = 0;
        this.delimiter = "";
        this.reverse = false;
        this.mReferanceNo = refNo;
        this.mReceiverMessage = receiverMessage;
    }

    // Account numbers split by a delimiter at pos, counted from the end when reverse is set
    private CreditorType(final int maxGroupLength, final int pos, final String delimiter, final boolean reverse) {
        // Both OCR bounds take maxGroupLength, so isOcrLengthValid accepts only that exact length:
        // 2 for BG and 5 for PG.
        this.minOcrLength = maxGroupLength;
        this.slashPos = pos;
        this.delimiter = delimiter;
        this.reverse = reverse;
        value = "";
        receiverMsgLength = 0;
        maxOcrLength = maxGroupLength;
        mReferanceNo = false;
        mReceiverMessage = false;
    }
    
    @Override
    public String toString() {
        // Returns the code, which is "" for KID, BG and PG, so formatAccount uses name() for its
        // label.
        return value;
    }
    
    /**
     * Matches on the code: fromString("") returns KID, the first constant with an empty code, and
     * an unknown or null string returns null.
     */
    public CreditorType fromString(final String s) {
        for (final CreditorType type : CreditorType.values()) {
            if (type.value.equals(s)) {
                return type;
            }
        }
        return null;
    }
    
    public String getValue() { return this.value; }

    public int getReceiverMsgLength() {
        return receiverMsgLength;
    }

    public int getOcrMinLength() {
        return minOcrLength;
    }

    public int getOcrMaxLength() {
        return maxOcrLength;
    }
    
    public boolean hasReferanceNo() {
        return mReferanceNo;
    }
    
    public boolean hasReceiverMessage() {
        return mReceiverMessage;
    }

    public boolean isOcrLengthValid(final String ocr) {
        // Needs a non-null ocr. Both bounds are 0 for the giro and FI types, so only an empty
        // string passes for them, while KID accepts 2 to 25 characters.
        return (ocr.length() >= minOcrLength && ocr.length() <= maxOcrLength);
    }

    public String formatAccount(String creditorAccount) {
        if (TextUtils.isEmpty(creditorAccount)) {
            return "";
        }

        // Dashes are removed first, so the split position counts the remaining characters only.
        if (creditorAccount.contains("-")) {
            creditorAccount = removeSlashes(creditorAccount);
        }

        int creditorAccLength = creditorAccount.length();
        int slashEndPos = slashPos;    
        // An account too short to split gets no delimiter: for BG, "12" gives "(BG) 12 ".
        if (creditorAccLength <= slashEndPos) {
            return String.format("(%s) %s ", this.name(), creditorAccount);
        }
        
        if (reverse) {
            // With reverse set, the split is counted from the end. For BG, "12345678" splits at 8
            // - 4 = 4 and gives "(BG) 1234-5678 "; for PG, "1234567" splits at 6 and gives "(PG)
            // 123456-7 ". Non-empty results end with a space.
            slashEndPos = creditorAccount.length()-slashPos;
        }
        return String.format("(%s) %s" + delimiter + "%s ", this.name(), creditorAccount.substring(0, slashEndPos), creditorAccount.substring(slashEndPos));
    }

    public static CreditorType[] getGiroTypes() {
        List<CreditorType> types = new ArrayList<CreditorType>();
        for(CreditorType type : CreditorType.values()) {
            // Keeps the six constants with a non-empty code, GIRO01 through FI75, in declaration
            // order.
            if(!TextUtils.isEmpty(type.value)) {
                types.add(type);
            }
        }

        return types.toArray(new CreditorType[types.size()]);
    }

    private String removeSlashes(String account) {
        return account.replaceAll("-","");
    }

}
