package com.syrovia.wtonative.library.model;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.model.ContentImpl;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.PropertyChange;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.ModificationKey;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The library: its folios by folio id, read from the database when the model is built. The
 * operation that owns the library (a library update or a sign-out) may change every folio in it.
 * The changed signal tells of each property that changed.
 */
@Singleton
public class LibraryModel extends ContentImpl {
    public static final String FOLIOS = "folios";

    private final Map<String, Folio> _folios = new ConcurrentHashMap<String, Folio>();
    private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

    @Inject
    public LibraryModel(SignalFactory signalFactory, PersistenceManager persistenceManager) {
        _changedSignal = signalFactory.createSignal();
        try {
            for (Folio folio : persistenceManager.getDao(Folio.class).queryForAll()) {
                if (folio.getId() != null) {
                    folio.setLibrary(this);
                    _folios.put(folio.getId(), folio);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not read the library's folios");
        }
    }

    /**
     * The model's own map, by folio id.
     */
    public Map<String, Folio> getFolios() {
        return _folios;
    }

    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    public void addFolios(ModificationKey key, List<Folio> folios) {
        checkKey(key);
        for (Folio folio : folios) {
            folio.setLibrary(this);
            _folios.put(folio.getId(), folio);
        }
        propertyChanged(FOLIOS);
    }

    public void removeFolios(ModificationKey key, List<Folio> folios) {
        checkKey(key);
        for (Folio folio : folios) {
            if (_folios.remove(folio.getId()) != null) {
                folio.setLibrary(null);
            }
        }
        propertyChanged(FOLIOS);
    }

    /**
     * Writes every folio of the library with its parts.
     */
    public void persist() throws SQLException {
        for (Folio folio : _folios.values()) {
            folio.persist();
        }
    }

    @Override
    protected void propertyChanged(String propertyName) {
        _changedSignal.dispatch(Collections.singletonList(new PropertyChange<LibraryModel>(this, propertyName)));
    }
}
