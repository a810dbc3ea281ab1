/*
 * Fills the injected fields of an already created BaseFolioDownload through Dagger's linker.
 * attach resolves a binding for each dependency by its type key, getDependencies reports those
 * bindings so the graph can link and check them, and injectMembers copies a value from each
 * binding into the target's package-private fields. attach must run before getDependencies or
 * injectMembers, because every binding field stays null until then. Operation's own injected
 * fields are then filled by the supertype binding.
 */
package com.syrovia.wtonative.library.operation;

import com.syrovia.wtonative.analytics.TrackerService;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.instantviewing.InstantDownloadUtils;
import com.syrovia.wtonative.instantviewing.InstantViewingUtils;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider;
import com.syrovia.wtonative.utils.AlertUtils;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.NetworkUtils;
import com.syrovia.wtonative.utils.NotificationHelper;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * See {@link BaseFolioDownload}
 *
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload>
        implements MembersInjector<BaseFolioDownload> {
    /**
     * One binding per injected instance field of BaseFolioDownload. Each is null until attach
     * runs, and each is read by injectMembers.
     */
    private Binding<PersistenceUtils> _persistenceUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<DownloadManager> _downloadManager;
    private Binding<DistributionService> _distributionService;
    private Binding<NotificationHelper> _notificationHelper;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<TrackerService> _trackerService;
    private Binding<BackgroundExecutor> _executor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<AlertUtils> _alertUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<InstantViewingUtils> _instantViewingUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<InstantDownloadUtils> _instantDownloadUtils;
    private Binding<FolioPreviewProvider> _folioPreviewProvider;
    /**
     * Members binding for Operation, so the fields declared in the superclass are injected in the
     * same pass.
     */
    private Binding<Operation> supertype;

    public BaseFolioDownload$$InjectAdapter() {
        // Passes no provide key, so this binding never supplies BaseFolioDownload instances itself
        // and only injects their members. The members key is "members/" plus the class name, and
        // the binding is not a singleton.
        super(null, "members/com.syrovia.wtonative.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the fully qualified type name of the field. BaseFolioDownload.class is
        // recorded as the requester, so a missing binding is reported against this class.
        _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.syrovia.wtonative.library.operation.PersistenceUtils", BaseFolioDownload.class);
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.syrovia.wtonative.library.operation.OperationFactory", BaseFolioDownload.class);
        _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.syrovia.wtonative.library.operation.DownloadManager", BaseFolioDownload.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.syrovia.wtonative.distribution.DistributionService", BaseFolioDownload.class);
        _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.syrovia.wtonative.utils.NotificationHelper", BaseFolioDownload.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syrovia.wtonative.image.BitmapFactory", BaseFolioDownload.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.syrovia.wtonative.analytics.TrackerService", BaseFolioDownload.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syrovia.wtonative.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syrovia.wtonative.utils.NetworkUtils", BaseFolioDownload.class);
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.syrovia.wtonative.utils.AlertUtils", BaseFolioDownload.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syrovia.wtonative.utils.FileUtils", BaseFolioDownload.class);
        _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.syrovia.wtonative.instantviewing.InstantViewingUtils", BaseFolioDownload.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syrovia.wtonative.configuration.SettingsService", BaseFolioDownload.class);
        _instantDownloadUtils = (Binding<InstantDownloadUtils>) linker.requestBinding("com.syrovia.wtonative.instantviewing.InstantDownloadUtils", BaseFolioDownload.class);
        _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.syrovia.wtonative.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
        // Uses the "members/" key form, which requests Operation's field injection rather than an
        // Operation instance, with the two extra linker flags set.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.syrovia.wtonative.library.operation.Operation", BaseFolioDownload.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency, including the supertype, goes into injectMembersBindings and none into
        // getBindings, since this binding only injects fields and provides no instances.
        injectMembersBindings.add(_persistenceUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_notificationHelper);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_alertUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_instantViewingUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_instantDownloadUtils);
        injectMembersBindings.add(_folioPreviewProvider);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(BaseFolioDownload object) {
        // Assigns the subclass fields one by one from their bindings. A new field in
        // BaseFolioDownload needs a matching binding here, in attach and in getDependencies.
        object._persistenceUtils = _persistenceUtils.get();
        object._operationFactory = _operationFactory.get();
        object._downloadManager = _downloadManager.get();
        object._distributionService = _distributionService.get();
        object._notificationHelper = _notificationHelper.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._trackerService = _trackerService.get();
        object._executor = _executor.get();
        object._networkUtils = _networkUtils.get();
        object._alertUtils = _alertUtils.get();
        object._fileUtils = _fileUtils.get();
        object._instantViewingUtils = _instantViewingUtils.get();
        object._settingsService = _settingsService.get();
        object._instantDownloadUtils = _instantDownloadUtils.get();
        object._folioPreviewProvider = _folioPreviewProvider.get();
        // Runs after the subclass fields are set, so Operation's injected fields are filled last.
        supertype.injectMembers(object);
    }

}
