package com.syrovia.wtonative.purchasing;

import com.syrovia.wtonative.utils.DpsActivity;

/**
 * Base of the activities from which content could be bought. The app store is not connected in
 * this viewer (see PurchasingServiceFactory), so it adds nothing to DpsActivity.
 */
public abstract class PurchasingActivity extends DpsActivity {
}
