/*
 * Builds the parameter map for a transaction search from an existing entity key map, a date range
 * and a reservations flag.
 */
package dk.daldelia.android.account.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.LocalDate;

public class EntityKeyMapper {
    
    private static final String INCLUDE_RESERVATIONS = "includeReservations";
    private static final String CLEAR_CACHE = "clearCache";
    private static final String FROM_DATE = "transactionsFrom";
    private static final String TO_DATE = "transactionsTo";

    public static Map<String, Object> convertToTransactionSearchEntityKey(Date startDate, Date endDate, boolean includeReservations, boolean clearCache, Map<String, Object> entityKeyMap){
        LinkedHashMap<String, Object> entityKeyResult = new LinkedHashMap<String, Object>();

        // Copies the caller's entries first, in their iteration order; the caller's map is left
        // unchanged, and the three keys put afterwards replace any entries with the same names.
        entityKeyResult.putAll(entityKeyMap);
        
        // Dates become Joda LocalDate values, so only the calendar date is kept.
        entityKeyResult.put(FROM_DATE, new LocalDate(startDate));
        entityKeyResult.put(TO_DATE, new LocalDate(endDate));
        entityKeyResult.put(INCLUDE_RESERVATIONS, Boolean.valueOf(includeReservations));
        return entityKeyResult;
    }
}
