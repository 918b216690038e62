package com.vallevan.colossalquarry.client;

import com.vallevan.colossalquarry.item.SiloTerminalItem;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formatting for the screens' labels and tooltips. Both forms are independent of the
 * player's locale, so the figures read the same everywhere and match the item tooltips.
 */
final class Fmt {

    private Fmt() {
    }

    /**
     * Whole number grouped by thousands, e.g. "1,234,567". Hands on to {@link SiloTerminalItem#n}
     * so the screens and the terminal item's tooltip group numbers the same way.
     */
    static String n(long value) {
        return SiloTerminalItem.n(value);
    }

    /**
     * Short decimal with a dot: at most two places, trailing zeros dropped, e.g. 1.5, 42.5, 1.25
     * or 2. Callers pass values scaled down from hundredths or tenths, so two places lose nothing.
     */
    static String dec(double value) {
        // BigDecimal rejects NaN and infinities; those keep Java's own spelling.
        if (!Double.isFinite(value)) return Double.toString(value);
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
