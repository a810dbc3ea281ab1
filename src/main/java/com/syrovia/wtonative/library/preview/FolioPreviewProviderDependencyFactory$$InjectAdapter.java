/*
 * Supplies the dependency factory to Dagger through constructor injection for six services plus
 * field injection for _helper. get constructs the object and then injects members, so _helper is
 * still null while the constructor runs. attach must run before getDependencies and get, because
 * it fills the binding fields they read.
 */
package com.syrovia.wtonative.library.preview;

import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.persistence.ApplicationOpenHelper;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link FolioPreviewProviderDependencyFactory}.
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements
        Provider<FolioPreviewProviderDependencyFactory>, MembersInjector<FolioPreviewProviderDependencyFactory> {
    private Binding<SignalFactory> signalFactory;
    private Binding<BackgroundExecutor> executor;
    private Binding<FileUtils> fileUtils;
    private Binding<BitmapFactory> bitmapFactory;
    private Binding<StreamFactory> streamFactory;
    private Binding<DistributionService> distributionService;
    /**
     * Used only for field injection, not as a constructor argument.
     */
    private Binding<ApplicationOpenHelper> helper;

    public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
        // The true flag marks the binding as singleton, matching @Singleton on the factory class.
        super("com.syrovia.wtonative.library.preview.FolioPreviewProviderDependencyFactory", "members/com.syrovia.wtonative.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key names the type it resolves; the factory class is passed as the requester for
        // the linker's error reporting.
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syrovia.wtonative.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syrovia.wtonative.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
        fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syrovia.wtonative.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
        bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syrovia.wtonative.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
        streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.syrovia.wtonative.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
        distributionService = (Binding<DistributionService>) linker.requestBinding("com.syrovia.wtonative.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
        helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.syrovia.wtonative.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor arguments go to getBindings, while the helper goes to injectMembersBindings
        // below because it is filled after construction.
        getBindings.add(signalFactory);
        getBindings.add(executor);
        getBindings.add(fileUtils);
        getBindings.add(bitmapFactory);
        getBindings.add(streamFactory);
        getBindings.add(distributionService);
        injectMembersBindings.add(helper);
    }

    @Override
    public FolioPreviewProviderDependencyFactory get() {
        // Arguments are passed in the constructor's declared order.
        FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
        // Fills _helper before the object is returned, so callers never see the factory without
        // it.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioPreviewProviderDependencyFactory object) {
        // Writes straight into the package-private field, which is why _helper is not private.
        object._helper = helper.get();
    }
}
