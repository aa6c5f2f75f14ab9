package dk.daldelia.android.model;

import java.util.HashMap;

/**
 * The key the bank identifies an entity by: named parts such as "accountId" or "agreementNumber".
 */
public class EntityKey extends HashMap<String, Object> implements RestApiModel {
    private static final long serialVersionUID = 1L;
}
