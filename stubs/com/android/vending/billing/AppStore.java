/*
 * Stand-in for the app store's in-app billing, which is not served here and is not rebuilt: it
 * owns nothing and answers every purchase unpaid. Only a test's own call to setOwned marks an item
 * owned, and so paid when it is bought.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class AppStore {
    private static final Set<String> sOwned = new HashSet<String>();

    private AppStore() {
    }

    /** For tests only: what the store says the user owns. */
    public static synchronized void setOwned(String sku, boolean owned) {
        if (owned) sOwned.add(sku);
        else sOwned.remove(sku);
    }

    public static synchronized boolean isOwned(String sku) {
        return sOwned.contains(sku);
    }

    /** Asks the store to buy sku: paid only when a test has set it owned. */
    public static synchronized boolean purchase(String sku) {
        return sOwned.contains(sku);
    }
}
