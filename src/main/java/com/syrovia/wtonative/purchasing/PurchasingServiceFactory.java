package com.syrovia.wtonative.purchasing;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stand-in: the app store's billing service is not rebuilt. No store is connected, so there is no
 * purchasing service: purchasing is reported off and nothing is ever paid for.
 */
@Singleton
public class PurchasingServiceFactory {

    @Inject
    public PurchasingServiceFactory() {
    }

    /**
     * @return the store's purchasing service, or null when purchasing is not available.
     */
    public Object getPurchasingService() {
        return null;
    }
}
