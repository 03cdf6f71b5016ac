package com.eltenix.core.accrual.currency;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

/**
 * One accrued amount of a currency, with its time bucket and how many equal accruals have been
 * folded into it.
 */
public final class AccrualEntry implements Serializable {

    private float amount;
    private long timestamp;
    private int count;

    public AccrualEntry(float amount) {
        this.amount = amount;
        // rounded down to a multiple of 300 so that close accruals can be grouped
        this.timestamp = (DeviceUtils.getUnixTime() / 300L) * 300L;
        this.count = 1;
    }

    public float getAmount() {
        return amount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    /**
     * Called by merge with the count of each equal accrual; toJson multiplies amount by this count.
     */
    public void increment(int by) {
        count += by;
    }

}
