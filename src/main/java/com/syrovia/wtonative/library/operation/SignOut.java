/*
 * Runs the library-side work when a user signs out: it logs out of the authentication provider and
 * then takes one of two paths. When the settings flag selects the viewer path, it cancels folio
 * downloads and removes every folio that is not installed. Otherwise it collects the paid folios
 * that have a product id and reconciles their entitlement data with the entitlement service. When
 * the device is offline or the fetch throws EntitlementException, only entitlements of type
 * "integrator" are cleared. The library model is persisted only when some folio update reports a
 * change, and the injected fields must be set before postConstruct and doWork run.
 */
package com.syrovia.wtonative.library.operation;

import com.google.common.base.Strings;
import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.entitlement.Entitlement;
import com.syrovia.wtonative.entitlement.EntitlementService;
import com.syrovia.wtonative.entitlement.exceptions.EntitlementException;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * An operation to perform when a user signs out of the account.
 */
public class SignOut extends Operation<Void> {

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;

    protected SignOut() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Relies on injection having happened first; if _libraryModel were still null here, the
        // owner would be null.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork()
            throws Throwable {

        // Collects the change flags that folio.updateWith returns, so the model is written only
        // when at least one folio actually changed.
        boolean shouldPersist = false;

        // Logout runs before any entitlement lookup, so the entitlements fetched below are the
        // ones the service reports after sign-out.
        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
        } else {
            // Paid folios keyed by product id
            Map<String, Folio> folios = new HashMap<>();
            for (Folio folio : _libraryModel.getFolios().values()) {
                // Free folios and folios without a product id are never added to the map, so none
                // of the reconciliation below touches them.
                if (folio.isFree() || Strings.isNullOrEmpty(folio.getProductId())) {
                    continue;
                }

                // If two folios share a product id, the later put replaces the earlier one, so
                // only one of them is reconciled.
                folios.put(folio.getProductId(), folio);

                // Only downloads of folios that carry an entitlement type are cancelled; all other
                // downloads keep running.
                if (folio.isDownloading() && folio.getEntitlementType() != null) {
                    Operation currentOperation = folio.getCurrentStateChangingOperation();
                    if (currentOperation != null && currentOperation instanceof BaseFolioDownload) {
                        currentOperation.cancel();
                    }
                }
            }

            if (_networkUtils.isOnline()) {
                try {
                    // A null list skips reconciliation entirely, so shouldPersist stays false and
                    // nothing is persisted.
                    List<Entitlement> ents = _entitlementService.getEntitlements();
                    if (ents != null) {
                        for (Entitlement entitlement : ents) {
                            Folio folio = folios.get(entitlement.productId);
                            if (folio != null) {
                                FolioDescriptor desc = new FolioDescriptor();
                                desc.id = folio.getId();
                                desc.entitlementType = Strings.nullToEmpty(entitlement.type);
                                desc.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                                desc.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

                                // updateWith is evaluated before shouldPersist, so it runs for
                                // every matched entitlement even after an earlier change.
                                if (folio.updateWith(_key, desc) || shouldPersist) {
                                    shouldPersist = true;
                                }

                                // Removing the matched entry leaves only entitled-less folios in
                                // the map. For example, with folios for products A and B and an
                                // entitlement only for A, B remains and is cleared below. A second
                                // entitlement for A then finds nothing and reaches the log branch.
                                folios.remove(entitlement.productId);
                            } else {
                                DpsLog.e(
                                        DpsLogCategory.AUTHENTICATION,
                                        "A pending update for folio with product id %s" +
                                                "could not complete because the folio could not be found.",
                                        entitlement.productId);
                            }
                        }

                        // Folios without a remaining entitlement lose their entitlement data
                        for (Folio folio : folios.values()) {
                            FolioDescriptor desc = new FolioDescriptor();
                            desc.id = folio.getId();
                            desc.entitlementType = "";
                            desc.subscriberId = "";
                            desc.subscriberType = "";

                            // The update comes before the || so that every remaining folio is
                            // cleared, not just the ones before the first change.
                            shouldPersist = folio.updateWith(_key, desc) || shouldPersist;
                        }

                        if (shouldPersist) {
                            _libraryModel.persist();
                        }
                    }

                } catch (EntitlementException e) {
                    DpsLog.e(
                            DpsLogCategory.AUTHENTICATION,
                            e,
                            "exception while trying to get entitlements.");

                    // After a failed fetch, only integrator entitlements are dropped and all other
                    // entitlement data is kept.
                    shouldPersist = clearIntegratorEntitlements(folios) ||
                            shouldPersist;
                }
            } else {
                // Offline, the same integrator-only clearing applies, and its result becomes the
                // persist decision.
                shouldPersist = clearIntegratorEntitlements(folios);
            }

            if (shouldPersist) {
                _libraryModel.persist();
            }
        }
    }

    /**
     * A special worker function for when the application is being used as an Adobe Content Viewer.
     * Cancels running downloads and removes all folios that are not installed when the user signs
     * out of the library.
     */
    private void doWorkForAdobeContentViewer()
            throws Throwable {
        // Folios are collected first and removed after the loop, so the model's folio collection
        // is not changed while it is being iterated.
        List<Folio> foliosToRemove = new ArrayList<>();
        for (Folio folio : _libraryModel.getFolios().values()) {
            Operation operation = folio.getCurrentStateChangingOperation();
            // instanceof is false for a null operation, so folios with no running operation are
            // skipped safely.
            if (operation instanceof BaseFolioDownload) {
                operation.cancel();
            }

            if (!folio.isInstalled()) {
                foliosToRemove.add(folio);
            }
        }

        if (foliosToRemove.size() > 0) {
            // The model is updated and persisted without these folios before each folio's own
            // stored data is removed with unpersist.
            _libraryModel.removeFolios(_key, foliosToRemove);
            _libraryModel.persist();

            for (Folio folio : foliosToRemove) {
                folio.unpersist();
            }
        }
    }

    /**
     * Blanks the entitlement fields of folios whose entitlement type is "integrator" and returns
     * true if any update reported a change; an empty map returns false.
     */
    private boolean clearIntegratorEntitlements(
            Map<String, Folio> folios) {
        boolean shouldPersist = false;

        for (Folio folio : folios.values()) {
            // Calling equals on the constant keeps a null entitlement type from throwing; such a
            // folio is simply left unchanged.
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor desc = new FolioDescriptor();
                desc.id = folio.getId();
                desc.entitlementType = "";
                desc.subscriberId = "";
                desc.subscriberType = "";

                shouldPersist = folio.updateWith(_key, desc) || shouldPersist;
            }
        }

        return shouldPersist;
    }

}
