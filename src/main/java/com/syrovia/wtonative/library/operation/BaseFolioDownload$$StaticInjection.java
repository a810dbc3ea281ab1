/*
 * Sets the static PersistenceManager field that all BaseFolioDownload instances share. attach must
 * resolve the binding before inject copies its value.
 */
package com.syrovia.wtonative.library.operation;

import com.syrovia.wtonative.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * See {@link BaseFolioDownload}
 *
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syrovia.wtonative.persistence.PersistenceManager", BaseFolioDownload.class);
    }

    @Override
    public void inject() {
        // Writes one static field, so every instance sees the latest injected value.
        BaseFolioDownload._persistenceManager = _persistenceManager.get();
    }
}
