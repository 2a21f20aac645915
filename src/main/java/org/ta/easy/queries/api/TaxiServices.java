package org.ta.easy.queries.api;

/**
 * Callbacks of the taxi service queries.
 */
public final class TaxiServices {

    private TaxiServices() {
    }

    public interface OnTaxiServiceTaskListener {
        /** Every domain failed: the services cached by an earlier success are to be used. */
        void onCacheRead();
    }
}
