/*
 * Static check-digit helpers for giro numbers: a modulo-10 check and a modulo-11 check. Each has a
 * variant that first left-pads the number with zeros to a minimum length through appendZero. Blank
 * input or a non-digit character gives false; a non-digit is logged.
 */
package dk.daldelia.android.payment.giro;

import android.util.Log;

public class ModuloCalculator {

  public static boolean checkModuloTen(String number, int minLenght) {
    return checkModuloTen(appendZero(number, minLenght));
  }

  /**
   * Luhn-style modulo 10 check where the last digit is the check digit.
   */
  public static boolean checkModuloTen(String number) {

    try {
      if (number == null || number.trim().length() == 0) {
        return false;
      }
      number = number.trim();
      // The last digit is the check digit; the loop below weights the digits before it, starting
      // next to it.
      int modulo = Integer.valueOf("" + number.charAt(number.length() - 1));
      int sum = 0;
      int cnt = 1;

      for (int i = number.length() - 1; i > 0; i--) {
        int value = Integer.valueOf("" + number.charAt(i - 1));
        // The weights alternate 2, 1, 2, ... from the right. For "18": digit 1 gets weight 2, so
        // the sum is 2 and 10 - 2 = 8 matches the check digit 8.
        int product = value * ((cnt % 2) + 1);
        if (product > 9) {
          // For a two-digit product this is its digit sum, e.g. 7*2 = 14 becomes 4 + 1 = 5.
          product = (product % 10) + 1;
        }
        sum = sum + product;
        cnt++;
      }
      // A sum that is already a multiple of ten needs the check digit 0, since 10 - 0 would be 10.
      if (modulo == 0) {
        return sum % 10 == 0;
      }
      return modulo == (10 - (sum % 10));
    } catch (NumberFormatException e) {
      Log.e("ModuloCalculator", "Invalid giro number", e);
    }

    return false;
  }

  /**
   * For valid identifiers that can be shorter a minimum length with added zeroes should be added.
   */
  public static String appendZero(String number, int minLength) {
    // "123" with minLength 5 becomes "00123"; a number already that long or longer comes back
    // unchanged.
    int extraZeros = minLength - number.length();
    if (extraZeros > 0) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < extraZeros; i++) {
        b.append("0");
      }
      number = b.append(number).toString();
    }
    return number;
  }

  public static boolean checkModuloEleven(String number, int minLenght) {
    return checkModuloEleven(appendZero(number, minLenght));
  }

  public static boolean checkModuloEleven(String number) {
    if (number == null || number.trim().length() == 0) {
      return false;
    }
    number = number.trim();
    int sum = 0;
    try {
      int modulo = Integer.valueOf("" + number.charAt(number.length() - 1));
      int cnt = 0;
      for (int i = number.length() - 1; i > 0; i--) {
        int value = Integer.valueOf("" + number.charAt(i - 1));
        // Weights cycle 2 through 7 from the right. For "19": digit 1 gets weight 2, so the sum is
        // 2 and 11 - 2 = 9 matches the check digit 9.
        int product = value * ((cnt % 6) + 2);
        sum = sum + product;
        cnt++;
      }
      // A sum that is a multiple of eleven accepts check digit 0.
      if (sum % 11 == 0 && Integer.valueOf("" + modulo) == 0) {
        return true;
      }
      return Integer.valueOf("" + modulo) == 11 - (sum % 11);
    } catch (NumberFormatException e) {
      Log.e("ModuloCalculator", "Invalid giro number", e);
    }
    return false;
  }

}
