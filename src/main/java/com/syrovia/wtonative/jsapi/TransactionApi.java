package com.syrovia.wtonative.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The HTML library's transaction service. Purchases go through the app store, which this viewer
 * does not connect to (see PurchasingServiceFactory), so the service only announces itself.
 */
@Singleton
public class TransactionApi extends JsApiService {

    protected static final String API_NAME = "transactionService";

    @Inject
    public TransactionApi() {
        super();
    }

    @Override
    public String getName() {
        return API_NAME;
    }
}
