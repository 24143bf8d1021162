/*
 * Lists purchase states by ordinal; valueOf(int) maps 0, 1 and 2 to them and any other index, such
 * as 3 or -1, to CANCELED.
 */
package net.talveren.asdk.billing;

public enum PurchaseState {
    PURCHASED, CANCELED, REFUNDED;

    public static PurchaseState valueOf(int index) {
        PurchaseState[] values = PurchaseState.values();
        if (0 <= index && index < values.length) {
            return values[index];
        }
        return CANCELED;
    }
}
