/*
 * Answers banking-day questions from a BankDaysResponse. Each isValid and isTooLate overload
 * converts its Date, millisecond or year/month/day input to a Joda LocalDate and then checks it
 * against the response's banking-day list. The list's last element serves as the latest banking
 * day.
 */
package dk.daldelia.android.util;

import dk.daldelia.android.model.miscellanious.BankDaysResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

public class BankDaysHandler {

    final BankDaysResponse bankingDays;

    public BankDaysHandler(BankDaysResponse bankingDays) {
        this.bankingDays = bankingDays;
    }

    /**
     * Checks whether a date is a banking day.
     */
    public boolean isValid(final int year, final int month, final int day) {
        // Joda months run 1–12, and an impossible day or month makes the LocalDate constructor
        // throw.
        return isValid(new LocalDate(year, month, day));
    }

    public boolean isValid(LocalDate localDate) {
        List<LocalDate> bankingDays = this.bankingDays.getBankingDays();
        // Membership uses LocalDate equality, so time of day plays no part; a null list means
        // every date is invalid.
        return bankingDays != null && bankingDays.contains(localDate);
    }

    public boolean isValid(Date date) {
        if(null == date) {
            return false;
        } else {
            return isValid(date.getTime());
        }
    }

    public boolean isValid(long time) {
        // The millisecond instant is converted to a calendar date in the default time zone.
        return isValid(new LocalDate(time));
    }

    public boolean isTooLate(Date date) {
        return isTooLate(date.getTime());
    }

    public boolean isTooLate(long time) {
        return isTooLate(new LocalDate(time));
    }

    public boolean isTooLate(LocalDate date) {
        List<LocalDate> bankingDays = this.bankingDays.getBankingDays();
        if (bankingDays == null) {
            return false;
        }

        int biggestDateIndex = bankingDays.size() - 1;
        // Only the last element is compared, so this means "after every banking day" only if the
        // list is in ascending order. A null list never counts as too late.
        return date.isAfter(bankingDays.get(biggestDateIndex));
    }

    public LocalDate getFirstBankingDay() {
        return bankingDays.getFirstAvailableBankingDay();
    }

    @Deprecated
    public LocalDate getLastNoneBankDay() {
        List<LocalDate> noneBankingDays = bankingDays.getNoneBankingDays();
        return (noneBankingDays != null) ? noneBankingDays.get(noneBankingDays.size() - 1) : new LocalDate();
    }

    public LocalDate getLastBankDay() {
        List<LocalDate> bankingDays = this.bankingDays.getBankingDays();
        // With no list, today's date is returned.
        return (bankingDays != null) ? bankingDays.get(bankingDays.size() - 1) : new LocalDate();
    }

    public List<Calendar> getBankingDaysCalendar() {
        return bankingDays.getCalendarBankingDays();
    }
}
