/*
 * Serializable pair of notification icon resource ids; with no setters here, the values come only
 * from a saved copy or stay 0.
 */
package com.eltenix.push.logic;

import java.io.Serializable;

/**
 * The app's notification icons, saved under "PS". 0 means none: the payload's icon or the SDK's
 * placeholder is used.
 */
public class PushSettings implements Serializable {
    /**
     * A fixed id lets saved copies still be read after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private int smallIconResId;
    private int largeIconResId;

    public int getSmallIconResId() {
        return smallIconResId;
    }

    public int getLargeIconResId() {
        return largeIconResId;
    }
}
