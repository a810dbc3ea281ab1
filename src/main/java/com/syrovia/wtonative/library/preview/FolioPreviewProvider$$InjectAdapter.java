/*
 * Supplies FolioPreviewProvider instances to the Dagger object graph. attach must run first: it
 * looks up the bindings for the three constructor dependencies by key. getDependencies then
 * reports them so the linker can resolve them, and get builds a provider from their current
 * values.
 */
package com.syrovia.wtonative.library.preview;

import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link FolioPreviewProvider}.
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements
        Provider<FolioPreviewProvider> {
    private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
    private Binding<SignalFactory> signalFactory;
    private Binding<BackgroundExecutor> executor;

    public FolioPreviewProvider$$InjectAdapter() {
        // The true flag marks this binding as singleton, matching @Singleton on
        // FolioPreviewProvider, so Dagger hands out one shared instance.
        super("com.syrovia.wtonative.library.preview.FolioPreviewProvider", "members/com.syrovia.wtonative.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
    }

    @Override
    public void attach(Linker linker) {
        dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.syrovia.wtonative.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syrovia.wtonative.signal.SignalFactory", FolioPreviewProvider.class);
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syrovia.wtonative.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into getBindings and none into injectMembersBindings, because the provider
        // gets everything through its constructor and has no injected fields.
        getBindings.add(dependencyFactory);
        getBindings.add(signalFactory);
        getBindings.add(executor);
    }

    @Override
    public FolioPreviewProvider get() {
        // Depends on attach having filled the three binding fields; before that each field is
        // null.
        FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
        return result;
    }
}
