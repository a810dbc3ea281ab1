/*
 * Shows LibraryViewModel's displayable folios in a CoverGridView through an adapter. For each
 * folio the adapter binds a state text, a download percent and the actions from getActions, and a
 * cover's button runs its action through performAction. Between onStart and onStop the fragment
 * listens to the view model's changed signal and the authentication signal, posts both onto the
 * main thread, and rebinds every cover each REFRESH_INTERVAL_MS through a runnable that re-posts
 * itself. It also tells the preview provider which covers to prefetch and cache. Library updates,
 * folio actions and sign-outs run as Operations on the background executor, all started through
 * one helper that logs a double start and does not rethrow it.
 */
package com.syrovia.wtonative;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.google.common.base.Strings;
import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.library.CoverGridView;
import com.syrovia.wtonative.library.CoverView;
import com.syrovia.wtonative.library.FolioOpenController;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.model.LibraryViewModel;
import com.syrovia.wtonative.library.operation.BaseFolioDownload;
import com.syrovia.wtonative.library.operation.DownloadProgress;
import com.syrovia.wtonative.library.operation.Operation;
import com.syrovia.wtonative.library.operation.OperationFactory;
import com.syrovia.wtonative.library.operation.OperationState;
import com.syrovia.wtonative.library.operation.SignOut;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * The library shown by the app itself: LibraryViewModel's folios, each with its cover, title,
 * state, progress and the actions its state allows, and a sign-in or sign-out button. The list
 * follows the view model's changed signal; states and progress are refreshed every second.
 */
public class NativeLibraryFragment extends Fragment {

    /**
     * Each action carries the string resource of its button label; CoverView gets the list from
     * getActions and passes the chosen action back.
     */
    public enum FolioAction {
        VIEW(R.string.folio_action_view),
        DOWNLOAD(R.string.folio_action_download),
        PAUSE(R.string.folio_action_pause),
        RESUME(R.string.folio_action_resume),
        CANCEL(R.string.folio_action_cancel),
        UPDATE(R.string.folio_action_update),
        ARCHIVE(R.string.folio_action_archive);

        public final int labelId;

        FolioAction(int labelId) {
            this.labelId = labelId;
        }
    }

    /**
     * Period of the refresh loop that rebinds every cover, so state text and percent trail a
     * running operation by at most one second.
     */
    private static final long REFRESH_INTERVAL_MS = 1000;

    @Inject
    LibraryViewModel _libraryViewModel;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioPreviewProvider _previewProvider;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    FolioOpenController _folioOpenController;

    /**
     * Handler on the main looper; the signal handlers and the sign-out's done handler post through
     * it, so their work runs on the UI thread whatever thread dispatched them.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy of the view model's list, replaced by showFolios and never null: it starts empty and
     * a null from the view model becomes an empty list.
     */
    private List<Folio> _folios = new ArrayList<Folio>();
    private CoverGridView _grid;
    private Button _signInButton;

    private final BaseAdapter _adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return _folios.size();
        }

        @Override
        public Folio getItem(int position) {
            return _folios.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids do not stay with a folio when the list changes order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView can be reused because every cell is a CoverView inflated from the same
            // layout.
            CoverView view = (CoverView) (convertView != null ? convertView
                    : getActivity().getLayoutInflater().inflate(R.layout.cover_view, parent, false));
            Folio folio = getItem(position);
            // Every getView call rebinds the folio's current state, which is what lets
            // notifyDataSetChanged refresh text, percent and buttons. The grid's cover width
            // matches the width given to the preview cache in onStart.
            view.bind(folio, describeState(folio), getProgressPercent(folio), getActions(folio),
                    _grid.getCoverWidth(), _actionListener);
            return view;
        }
    };

    private final CoverView.ActionListener _actionListener = new CoverView.ActionListener() {
        @Override
        public void onAction(Folio folio, FolioAction action) {
            performAction(getActivity(), folio, action, _operationFactory, _folioOpenController, _executor);
            // Rebinds at once, so a pause, resume or cancel shows without waiting for the next
            // refresh tick.
            _adapter.notifyDataSetChanged();
        }
    };

    private final Signal.Handler<Void> _libraryChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void payload) {
            // The list swap and the adapter notification are posted so they run on the UI thread.
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showFolios();
                }
            });
        }
    };

    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean isAuthenticated) {
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The button label follows both sign-in and sign-out; only a sign-in starts an
                    // update.
                    updateSignInButton();
                    // A sign-in brings the user's entitlements into the library.
                    if (isAuthenticated) {
                        startLibraryUpdate();
                    }
                }
            });
        }
    };

    private final Runnable _refresh = new Runnable() {
        @Override
        public void run() {
            _adapter.notifyDataSetChanged();
            // Re-posts itself, so the single post in onStart keeps the loop going until onStop
            // removes it with removeCallbacks.
            _uiHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    public NativeLibraryFragment() {
        // Injection happens here, before onCreateView and onStart read the injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_native_library, container, false);
        // _grid must exist before onStart, which reads its cover width for the preview cache.
        _grid = (CoverGridView) view.findViewById(R.id.library_grid);
        _grid.setAdapter(_adapter);
        _signInButton = (Button) view.findViewById(R.id.library_sign_in);
        _signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read at click time, not from the button label: signed in means sign
                // out, otherwise the activity opens the sign-in.
                if (_authenticationProvider.isAuthenticated()) {
                    // The library is updated again once the sign-out has ended.
                    SignOut signOut = _operationFactory.createSignOut();
                    // The done handler is attached before the sign-out starts on the executor, and
                    // it posts the update to the UI thread.
                    signOut.getWorkDoneSignal().addOnce(new Signal.Handler<Operation<Void>>() {
                        @Override
                        public void onDispatch(Operation<Void> operation) {
                            _uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startLibraryUpdate();
                                }
                            });
                        }
                    });
                    // If this sign-out was already started, start logs the DoubleStartException
                    // and the click does nothing more.
                    start(signOut, _executor);
                } else {
                    ((LibraryActivity) getActivity()).showAuthentication();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both handlers are added before the list is read and the view model is asked to update,
        // so changes from that update reach the grid.
        _libraryViewModel.getChangedSignal().add(_libraryChangedHandler);
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
        updateSignInButton();
        // Portrait covers are prefetched first, cached at the width the grid uses for each cover.
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        _previewProvider.setPortraitWidthToCache(_grid.getCoverWidth());
        // Shows what the view model already holds before asking it to recompute its displayable
        // folios.
        showFolios();
        _libraryViewModel.updateDisplayableFolios();
        startLibraryUpdate();
        // The first refresh runs one interval after start.
        _uiHandler.postDelayed(_refresh, REFRESH_INTERVAL_MS);
    }

    @Override
    public void onStop() {
        // Undoes onStart: the refresh loop stops, both handlers are removed and the preview
        // provider stops caching and clears its memory cache.
        _uiHandler.removeCallbacks(_refresh);
        _libraryViewModel.getChangedSignal().remove(_libraryChangedHandler);
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authenticationChangedHandler);
        _previewProvider.stopCachingAndClearMemoryCache();
        super.onStop();
    }

    private void showFolios() {
        List<Folio> folios = _libraryViewModel.getDisplayableFolios();
        // A copy, so later changes to the view model's list do not change what the adapter counts
        // while the grid lays out.
        _folios = folios == null ? new ArrayList<Folio>() : new ArrayList<Folio>(folios);
        _adapter.notifyDataSetChanged();
        // The covers of the listed folios are kept in memory and on disk.
        _previewProvider.setFoliosToCacheInMemory(new ArrayList<Folio>(_folios));
        _previewProvider.setFoliosToCacheOnDisk(new ArrayList<Folio>(_folios));
    }

    private void updateSignInButton() {
        // The label shows the action the button will take: sign out when authenticated, sign in
        // otherwise.
        _signInButton.setText(_authenticationProvider.isAuthenticated() ? R.string.library_sign_out
                : R.string.library_sign_in);
    }

    private void startLibraryUpdate() {
        // Delegates to the static helper with this fragment's injected objects.
        startLibraryUpdate(_libraryModel, _operationFactory, _executor);
    }

    /**
     * One library update at a time; the HTML library starts its own through here too.
     */
    static void startLibraryUpdate(LibraryModel libraryModel, OperationFactory operationFactory, Executor executor) {
        // When an operation is already running, the request is dropped, not queued.
        if (libraryModel.getCurrentStateChangingOperation() == null) {
            start(operationFactory.createLibraryUpdate(), executor);
        }
    }

    /**
     * The actions a folio's state allows: a running download or update can be paused or resumed
     * and cancelled; a viewable folio can be viewed, archived and, when the server has a newer
     * version, updated; any other folio can be downloaded.
     */
    static List<FolioAction> getActions(Folio folio) {
        // Example: a viewable folio with installed version 3 and server version 4 yields VIEW,
        // UPDATE, ARCHIVE. A running operation that is not a BaseFolioDownload yields an empty
        // list, so the cover shows no buttons.
        List<FolioAction> actions = new ArrayList<FolioAction>();
        Operation<?> operation = folio.getCurrentStateChangingOperation();
        if (operation instanceof BaseFolioDownload) {
            // isActive picks the one of PAUSE or RESUME that fits the download's current state.
            actions.add(operation.isActive() ? FolioAction.PAUSE : FolioAction.RESUME);
            actions.add(FolioAction.CANCEL);
        } else if (operation == null) {
            if (folio.isViewable()) {
                actions.add(FolioAction.VIEW);
                if (folio.getInstalledVersion() < folio.getCurrentServerVersion()) {
                    actions.add(FolioAction.UPDATE);
                }
                actions.add(FolioAction.ARCHIVE);
            } else {
                actions.add(FolioAction.DOWNLOAD);
            }
        }
        return actions;
    }

    private String describeState(Folio folio) {
        // Checked in order: a download (failed, downloading or paused), any other operation
        // (busy), viewable, then a paid folio that has a price and no entitlement type shows that
        // price. Everything else reads as available.
        Operation<?> operation = folio.getCurrentStateChangingOperation();
        if (operation instanceof BaseFolioDownload) {
            OperationState state = operation.getState();
            if (state == OperationState.FAILED) {
                return getString(R.string.folio_state_failed);
            }
            return getString(operation.isActive() ? R.string.folio_state_downloading : R.string.folio_state_paused);
        } else if (operation != null) {
            return getString(R.string.folio_state_busy);
        } else if (folio.isViewable()) {
            return getString(R.string.folio_state_viewable);
        } else if (!folio.isFree() && folio.getPrice() != null && Strings.isNullOrEmpty(folio.getEntitlementType())) {
            return folio.getPrice();
        }
        return getString(R.string.folio_state_available);
    }

    private static int getProgressPercent(Folio folio) {
        // Example: 250 of 1000 bytes gives 100 * 250 / 1000 = 25. A total of 0 or less gives 0 so
        // no division by zero happens. -1 means no download progress, for any folio without a
        // running download.
        Operation<?> operation = folio.getCurrentStateChangingOperation();
        if (operation instanceof BaseFolioDownload && operation.getProgress() instanceof DownloadProgress) {
            DownloadProgress progress = (DownloadProgress) operation.getProgress();
            return progress.getTotalBytes() <= 0 ? 0 : (int) (100 * progress.getBytesDownloaded() / progress.getTotalBytes());
        }
        return -1;
    }

    /**
     * Performs a folio's action, for a cover's button and for the HTML library's transaction
     * service.
     */
    public static void performAction(Activity activity, Folio folio, FolioAction action, OperationFactory operationFactory,
            FolioOpenController folioOpenController, Executor executor) {
        // Read before the switch; for PAUSE, RESUME and CANCEL a null operation means there is
        // nothing to act on, and the action is ignored.
        Operation<?> operation = folio.getCurrentStateChangingOperation();
        switch (action) {
            case VIEW:
                // The only action that does not start or steer an Operation; the controller opens
                // the folio from the given activity.
                folioOpenController.openFolio(activity, folio);
                break;
            case DOWNLOAD:
                start(operationFactory.createFolioDownload(folio), executor);
                break;
            case UPDATE:
                start(operationFactory.createFolioUpdate(folio), executor);
                break;
            case ARCHIVE:
                start(operationFactory.createFolioArchive(folio), executor);
                break;
            case PAUSE:
                if (operation != null) {
                    operation.pause();
                }
                break;
            case RESUME:
                if (operation != null) {
                    operation.resume();
                }
                break;
            case CANCEL:
                if (operation != null) {
                    operation.cancel();
                }
                break;
        }
    }

    private static void start(Operation<?> operation, Executor executor) {
        try {
            // A second start of the same operation throws DoubleStartException, which is logged
            // here so the caller carries on.
            operation.start(executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }
    }
}
