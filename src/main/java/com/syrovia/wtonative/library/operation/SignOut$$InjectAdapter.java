/*
 * Supplies SignOut instances to a Dagger 1 object graph. attach asks the Linker for the bindings
 * of the six services SignOut needs, plus the members binding of Operation. getDependencies
 * reports all seven as members-injection dependencies, and get creates a SignOut and fills its
 * fields through injectMembers. attach has to run before get or injectMembers, because until then
 * every binding field is null.
 */
package com.syrovia.wtonative.library.operation;

import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.entitlement.EntitlementService;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for a SignOut operation.
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements Provider<SignOut>, MembersInjector<SignOut> {
    /**
     * Each binding field stays null until attach runs, and is then reused for every instance this
     * adapter builds or injects.
     */
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<EntitlementService> _entitlementService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> supertype;

    public SignOut$$InjectAdapter() {
        // Registers both the provide key and the members key for SignOut; the false flag marks the
        // binding as not a singleton, so each get call builds a new SignOut.
        super("com.syrovia.wtonative.library.operation.SignOut", "members/com.syrovia.wtonative.library.operation.SignOut", false, SignOut.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.syrovia.wtonative.auth.AuthenticationProvider", SignOut.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.syrovia.wtonative.entitlement.EntitlementService", SignOut.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syrovia.wtonative.library.model.LibraryModel", SignOut.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syrovia.wtonative.utils.NetworkUtils", SignOut.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syrovia.wtonative.persistence.PersistenceManager", SignOut.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syrovia.wtonative.configuration.SettingsService", SignOut.class);
        // Requests Operation's members binding rather than a provide binding, with flags that do
        // not require Operation to declare injected members, so injectMembers can fill the fields
        // SignOut inherits.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.syrovia.wtonative.library.operation.Operation", SignOut.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven bindings go into the members-injection set and none into the get set, because
        // SignOut is built with its no-argument constructor and receives every dependency through
        // fields.
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SignOut get() {
        SignOut result = new SignOut();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SignOut object) {
        object._authenticationProvider = _authenticationProvider.get();
        object._entitlementService = _entitlementService.get();
        object._libraryModel = _libraryModel.get();
        object._networkUtils = _networkUtils.get();
        object._persistenceManager = _persistenceManager.get();
        object._settingsService = _settingsService.get();
        // The fields declared on SignOut are filled first, then the Operation binding fills the
        // inherited ones on the same object.
        supertype.injectMembers(object);
    }
}
