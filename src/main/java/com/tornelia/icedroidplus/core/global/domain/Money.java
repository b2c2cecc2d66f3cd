/*
 * Holds an amount as a BigDecimal rounded half-up to four decimal places, and offers arithmetic
 * that returns plain BigDecimal results without changing the stored value. Results of add and of
 * the Money forms of multiply and divide keep scale 4. Subtract and the BigDecimal forms of
 * multiply and divide round to scale 2. Display goes through toRoundedString or toCurrencyString,
 * and the latter reads the currency code and locale from GlobalSettings.
 */
package com.tornelia.icedroidplus.core.global.domain;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Wrapper for BigDecimal that stores values at scale 4
 * Adds utility to format money with the configured currency and locale
 */
public class Money {
    public BigDecimal value;

    public Money() {
        value = new BigDecimal(0).setScale(4, RoundingMode.HALF_UP);
    }

    public Money(String val) {
        // Throws NumberFormatException on text that is not a number; "1.23456" is stored as
        // 1.2346.
        value = new BigDecimal(val).setScale(4, RoundingMode.HALF_UP);
    }

    public Money(int val) {
        value = new BigDecimal(val).setScale(4, RoundingMode.HALF_UP);
    }

    public Money(BigDecimal val) {
        value = new BigDecimal(val.toString()).setScale(4, RoundingMode.HALF_UP);
    }

    public BigDecimal add(Money augend) {
        return value.add(augend.value).setScale(4, RoundingMode.HALF_UP);
    }

    public BigDecimal add(BigDecimal augend) {
        return value.add(augend).setScale(4, RoundingMode.HALF_UP);
    }

    public BigDecimal subtract(Money subtrahend) {
        return value.subtract(subtrahend.value).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal subtract(BigDecimal subtrahend) {
        return value.subtract(subtrahend).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal multiply(Money multiplicand) {
        return value.multiply(multiplicand.value).setScale(4, RoundingMode.HALF_UP);
    }

    public BigDecimal multiply(BigDecimal multiplicand) {
        return value.multiply(multiplicand).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal divide(Money divisor) {
        // A zero divisor makes BigDecimal throw ArithmeticException; 10.0000 / 3.0000 gives
        // 3.3333.
        return value.divide(divisor.value, 4, RoundingMode.HALF_UP);
    }

    public BigDecimal divide(BigDecimal divisor) {
        return value.divide(divisor, 2, RoundingMode.HALF_UP);
    }

    public String toExactString() {
        return value.toString();
    }

    public String toRoundedString() {
        BigDecimal temp = new BigDecimal(value.toString());
        // Rounds away from zero, so 1.2301 shows as 1.24 and -1.2301 as -1.24.
        return temp.setScale(2, RoundingMode.UP).toPlainString();
    }

    public String toCurrencyString() {

        BigDecimal bdValue = new BigDecimal(value.toString());

        Currency currency =
                Currency.getInstance(GlobalSettings.getInstance().currencyCode);

        NumberFormat currencyNumberFormat =
                NumberFormat.getCurrencyInstance(GlobalSettings.getInstance().getLocale());
        currencyNumberFormat.setCurrency(currency);

        // Whole values drop their decimals. For a currency with two default digits, 12.0000
        // formats with none, while 12.5000 shows as 12.50.
        currencyNumberFormat.setMaximumFractionDigits(isIntegerValue(bdValue) ? 0 : currency.getDefaultFractionDigits());
        currencyNumberFormat.setMinimumFractionDigits(!isIntegerValue(bdValue) ? currency.getDefaultFractionDigits() : 0);

        // Rounding half-up to the chosen digit count before formatting means the formatter's own
        // default rounding never decides the last digit.
        BigDecimal adjustedBdValue =
                bdValue.setScale(currencyNumberFormat.getMaximumFractionDigits(), RoundingMode.HALF_UP);

        String currencyFormattedValue = currencyNumberFormat.format(adjustedBdValue);

        return currencyFormattedValue;
    }

    public String toCurrencyString(String currencySymbol) {
        return toCurrencyString();
    }

    private boolean isIntegerValue(BigDecimal bd) {
        // Zero counts as whole, as does any value whose trailing zeros strip down to scale 0, such
        // as 7.0000.
        return bd.signum() == 0 || bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0;
    }
}
