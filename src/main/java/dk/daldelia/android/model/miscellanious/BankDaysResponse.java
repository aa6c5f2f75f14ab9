/*
 * Carries banking and non-banking day lists plus the first available banking day, and derives a
 * cached Calendar copy of the banking days on first request.
 */
package dk.daldelia.android.model.miscellanious;

import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

public class BankDaysResponse implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private List<LocalDate> noneBankingDays;

    private List<LocalDate> bankingDays;

    private LocalDate firstAvailableBankingDay;

    private List<Calendar> calendarBankingDays;

    public List<LocalDate> getNoneBankingDays() {
        return noneBankingDays;
    }

    public void setNoneBankingDays(List<LocalDate> noneBankingDays) {
        this.noneBankingDays = noneBankingDays;
    }

    public List<LocalDate> getBankingDays() {
        return bankingDays;
    }

    public void setBankingDays(List<LocalDate> bankingDays) {
        this.bankingDays = bankingDays;
    }

    public LocalDate getFirstAvailableBankingDay() {
        return firstAvailableBankingDay;
    }

    public void setFirstAvailableBankingDay(LocalDate firstAvailableBankingDay) {
        this.firstAvailableBankingDay = firstAvailableBankingDay;
    }

    /**
     * Converts bankingDays through CalendarUtils.newCalendar once, keeping order, and returns the
     * same list afterwards; a later setBankingDays does not refresh it because the cache is
     * already non-null.
     */
    public List<Calendar> getCalendarBankingDays() {
        if (calendarBankingDays == null) {
            List<Calendar> calendarList = new ArrayList<>();
            // Requires bankingDays to be set before the first call, since it is iterated directly.
            Iterator<LocalDate> iterator = bankingDays.iterator();

            while (iterator.hasNext()) {
                calendarList.add(CalendarUtils.newCalendar(iterator.next()));
            }

            calendarBankingDays = calendarList;
        }

        return calendarBankingDays;
    }

    /**
     * Supplying a list here replaces the derived one; passing null makes the next getter call
     * rebuild it from bankingDays.
     */
    public void setCalendarBankingDays(List<Calendar> calendarBankingDays) {
        this.calendarBankingDays = calendarBankingDays;
    }
}
