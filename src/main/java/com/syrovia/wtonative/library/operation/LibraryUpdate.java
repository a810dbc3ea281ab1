/*
 * Fetches the folio list from the distribution service and brings the LibraryModel in line with
 * it, the model being this operation's owner. When not in content-viewer mode and a user is signed
 * in, entitlement fields are set on the descriptors before any folio sees them. New ids become new
 * folios, known ids update their folio, and unlisted folios that are neither installed nor under a
 * state-changing operation are removed. The model is then written and each removed folio
 * unpersisted. Every model change passes this operation's _key.
 */
package com.syrovia.wtonative.library.operation;

import com.google.common.base.Strings;
import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.entitlement.Entitlement;
import com.syrovia.wtonative.entitlement.EntitlementService;
import com.syrovia.wtonative.entitlement.exceptions.EntitlementException;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.operation.exceptions.NetworkUnavailableException;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Fetches the library's folio list from the fulfillment service and brings the LibraryModel in
 * line with it: listed folios are added or updated, and folios the service no longer lists are
 * removed unless they are installed or busy. When a user is signed in (outside content-viewer
 * mode), the user's entitlements are applied to the listed folios.
 */
public class LibraryUpdate extends Operation<Void> {

    @Inject
    DistributionService _distributionService;

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SettingsService _settingsService;

    protected LibraryUpdate() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // The owner is set here, not in the constructor, because the injected _libraryModel is
        // only filled after construction.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // Offline, the operation fails before any request.
        if (!_networkUtils.isOnline()) {
            throw new NetworkUnavailableException();
        }
        List<FolioDescriptor> descriptors = _distributionService.retrieveFolioList();

        if (!_settingsService.isAdobeContentViewer() && _authenticationProvider.isAuthenticated()) {
            applyEntitlements(descriptors);
        }

        // The last point where a cancel or pause is checked; after it the model changes run to the
        // end.
        checkForInterruption();

        // The model's live map; changes are only collected in lists while it is read, and applied
        // after both loops.
        Map<String, Folio> folios = _libraryModel.getFolios();
        List<Folio> added = new ArrayList<Folio>();
        Set<String> listed = new HashSet<String>();
        for (FolioDescriptor descriptor : descriptors) {
            listed.add(descriptor.id);
            Folio folio = folios.get(descriptor.id);
            if (folio == null) {
                // New folios are gathered and added in one call, so the changed signal fires once
                // for all.
                added.add(new Folio(descriptor));
            } else {
                folio.updateWith(_key, descriptor);
            }
        }

        List<Folio> removed = new ArrayList<Folio>();
        for (Folio folio : folios.values()) {
            // A folio gone from the list is kept if installed, e.g. a downloaded issue, or if an
            // operation is still changing it.
            if (!listed.contains(folio.getId()) && !folio.isInstalled()
                    && folio.getCurrentStateChangingOperation() == null) {
                removed.add(folio);
            }
        }

        // Empty lists are skipped, so no changed signal fires when nothing was added or removed.
        if (!added.isEmpty()) {
            _libraryModel.addFolios(_key, added);
        }
        if (!removed.isEmpty()) {
            _libraryModel.removeFolios(_key, removed);
        }
        // Removed folios are out of the map by now, so persist writes only those kept.
        _libraryModel.persist();
        for (Folio folio : removed) {
            folio.unpersist();
        }
    }

    /**
     * Sets the entitlement fields of each listed folio from the signed-in user's entitlements. If
     * they cannot be fetched, the folios keep the entitlement data they have.
     */
    private void applyEntitlements(List<FolioDescriptor> descriptors) {
        List<Entitlement> entitlements;
        try {
            // If entitlements cannot be fetched, the descriptors go on unchanged.
            entitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException e) {
            DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
            return;
        }
        Map<String, Entitlement> byProductId = new HashMap<String, Entitlement>();
        for (Entitlement entitlement : entitlements) {
            // A productId seen twice keeps its last entitlement.
            byProductId.put(entitlement.productId, entitlement);
        }
        for (FolioDescriptor descriptor : descriptors) {
            // A descriptor with no productId never matches.
            Entitlement entitlement = descriptor.productId == null ? null : byProductId.get(descriptor.productId);
            if (entitlement != null) {
                // Guava's nullToEmpty turns missing entitlement fields into empty strings, so a
                // matched descriptor never gets null here.
                descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
            }
        }
    }
}
