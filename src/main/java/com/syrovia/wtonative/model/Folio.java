/*
 * Keeps a library folio's server data, its local install state and its parts, and stores them with
 * ORMLite. Server data arrives through applyDescriptor, which copies only the fields a descriptor
 * carries and then matches the folio's sections and articles to the lists it gives, creating,
 * reordering and dropping parts. Setters for the install state take a ModificationKey that
 * checkKey tests against this folio, its owning operation and the library set by setLibrary.
 * Folios built by ORMLite read their parts from the database the first time getArticles,
 * getSections or getPartsMap is called. persist and unpersist write or delete the folio's row
 * together with every part's row.
 */
package com.syrovia.wtonative.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.foliomodel.SupportedOrientations;
import com.syrovia.wtonative.library.operation.BaseFolioDownload;
import com.syrovia.wtonative.model.vo.ArticleDescriptor;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.model.vo.SectionDescriptor;
import com.syrovia.wtonative.persistence.Persistable;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.signal.collection.SignalingArrayList;
import com.syrovia.wtonative.utils.ModificationKey;
import com.syrovia.wtonative.utils.Version;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

/**
 * A folio of the library: its server data, its install state and its parts (articles in display
 * order, sections by id). The database id is the local storage id; getId() is the library's id.
 * Parts of a folio read from the database are loaded from their tables on first use.
 */
@DatabaseTable(tableName = "folio")
public class Folio extends ContentImpl implements Persistable {
    public static final String LOCAL_STORAGE_ID = "localStorageId";

    /**
     * Shared by every folio; getDao, and through it loadParts, persist and unpersist, need it
     * injected before they run.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Primary key, a fresh random UUID for each new folio. It also names the folio's directory and
     * temp file, and part rows point to their folio through it.
     */
    @DatabaseField(columnName = LOCAL_STORAGE_ID, id = true)
    private String _localStorageId = UUID.randomUUID().toString();

    @DatabaseField(columnName = "id", index = true)
    private String _id;
    @DatabaseField(columnName = "productId")
    private String _productId;
    @DatabaseField(columnName = "issueId")
    private String _issueId;
    @DatabaseField(columnName = "magazineTitle")
    private String _magazineTitle;
    @DatabaseField(columnName = "folioNumber")
    private String _folioNumber;
    @DatabaseField(columnName = "description")
    private String _description;
    @DatabaseField(columnName = "price")
    private String _price;
    @DatabaseField(columnName = "entitlementType")
    private String _entitlementType;
    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId;
    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType;
    @DatabaseField(columnName = "targetViewerVersion")
    private String _targetViewerVersion;
    @DatabaseField(columnName = "formatVersion")
    private String _formatVersion;
    @DatabaseField(columnName = "date")
    private Date _date;
    @DatabaseField(columnName = "isFree")
    private boolean _isFree;
    @DatabaseField(columnName = "isStage")
    private boolean _isStage;
    @DatabaseField(columnName = "currentServerVersion")
    private int _currentServerVersion;
    @DatabaseField(columnName = "installedVersion")
    private int _installedVersion;
    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize;
    /**
     * Zero means the size was not given, and calculateUncompressedSize then adds up the sections
     * instead.
     */
    @DatabaseField(columnName = "uncompressedSize")
    private long _uncompressedSize;
    @DatabaseField(columnName = "installed")
    private boolean _installed;
    @DatabaseField(columnName = "viewable")
    private boolean _viewable;
    @DatabaseField(columnName = "instantViewable")
    private boolean _instantViewable;
    @DatabaseField(columnName = "rightBinding")
    private boolean _rightBinding;
    @DatabaseField(columnName = "supportedOrientations")
    private SupportedOrientations _supportedOrientations = SupportedOrientations.BOTH;
    /**
     * Position of the focused article in _articles; applyDescriptor moves it when the article list
     * is reordered.
     */
    @DatabaseField(columnName = "scrollFocusIndex")
    private int _scrollFocusIndex = ScrollPosition.BEGINNING.getFocusIndex();

    /** Set for folios read from a directory; library folios live under the app's files. */
    private File _root;
    /** The library that holds this folio; its owners may change the folio too. */
    private volatile ContentImpl _library;

    /**
     * True for folios made from a descriptor, whose parts exist only in memory. False for folios
     * ORMLite builds until loadParts has run.
     */
    private boolean _partsLoaded;
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();
    /**
     * Synchronized maps with insertion order. Iterating them still needs their lock, which is why
     * calculateUncompressedSize and getPartsMap lock them.
     */
    private final Map<String, Section> _sections = Collections.synchronizedMap(new LinkedHashMap<String, Section>());
    /**
     * Filled only from the database; applyDescriptor never adds to or removes from it.
     */
    private final Map<String, OtherFolioPart> _otherParts = Collections.synchronizedMap(new LinkedHashMap<String, OtherFolioPart>());

    /** ORMLite builds folios from rows with this constructor. */
    Folio() {
    }

    /**
     * A new library folio made from the data a server gave.
     */
    public Folio(FolioDescriptor descriptor) {
        // No root, so getRoot places the folio under the app's external files directory.
        this(descriptor, null, false, SupportedOrientations.BOTH);
    }

    /**
     * A folio read from its Folio.xml in the given root directory (null for a library folio).
     */
    public Folio(FolioDescriptor descriptor, File root, boolean rightBinding, SupportedOrientations supportedOrientations) {
        // Marked loaded so that getSections and getArticles in applyDescriptor do not query the
        // database for a folio that may not be stored yet.
        _partsLoaded = true;
        _root = root;
        _rightBinding = rightBinding;
        _supportedOrientations = supportedOrientations;
        // Runs after the fields above, so a descriptor that carries rightBinding or
        // supportedOrientations overrides the constructor's values.
        applyDescriptor(descriptor);
    }

    public static Dao<Folio, String> getDao() throws SQLException {
        return _persistenceManager.getDao(Folio.class);
    }

    @Override
    protected ContentImpl getParent() {
        // acceptsKey climbs from a part to this folio and on to the library, so a key the library
        // accepts also unlocks the folio and each of its parts.
        return _library;
    }

    /**
     * Set by the library model that holds this folio, null when it leaves it.
     */
    public void setLibrary(ContentImpl library) {
        _library = library;
    }

    ////////////////////////////////////////////////////////////////
    //                      Server data                           //
    ////////////////////////////////////////////////////////////////

    public String getLocalStorageId() {
        return _localStorageId;
    }

    public String getId() {
        return _id;
    }

    public String getProductId() {
        return _productId;
    }

    public String getIssueId() {
        return _issueId;
    }

    public String getMagazineTitle() {
        return _magazineTitle;
    }

    public String getFolioNumber() {
        return _folioNumber;
    }

    public String getDescription() {
        return _description;
    }

    public String getPrice() {
        return _price;
    }

    public String getEntitlementType() {
        return _entitlementType;
    }

    public String getSubscriberId() {
        return _subscriberId;
    }

    public String getSubscriberType() {
        return _subscriberType;
    }

    public Date getDate() {
        return _date;
    }

    public boolean isFree() {
        return _isFree;
    }

    public boolean isStage() {
        return _isStage;
    }

    public int getCurrentServerVersion() {
        return _currentServerVersion;
    }

    /** Null when no source has told it yet. */
    public Version getTargetViewerVersion() {
        // The version string is parsed again on every call.
        return _targetViewerVersion == null ? null : Version.fromString(_targetViewerVersion);
    }

    /** Null when no source has told it yet. */
    public Version getFormatVersion() {
        return _formatVersion == null ? null : Version.fromString(_formatVersion);
    }

    /**
     * True unless the folio needs a newer viewer than this one.
     */
    public boolean isCompatible() {
        Version target = getTargetViewerVersion();
        // A folio with no target version counts as compatible. It is incompatible only when
        // compareTo reports the target as newer than the running viewer.
        return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
    }

    public long getDownloadSize() {
        return _downloadSize;
    }

    /**
     * The size the folio takes once extracted: the stored value, or the sum of its sections'
     * sizes when none was given.
     */
    public long calculateUncompressedSize() {
        // With no stored size and sections of 100 and 250 bytes, the result is 350. A folio with
        // no sections gives 0.
        if (_uncompressedSize > 0) {
            return _uncompressedSize;
        }
        long size = 0;
        // Iterating a synchronized map's values must hold the map's lock.
        synchronized (getSections()) {
            for (Section section : getSections().values()) {
                size += section.getDownloadSize();
            }
        }
        return size;
    }

    ////////////////////////////////////////////////////////////////
    //                      Local state                           //
    ////////////////////////////////////////////////////////////////

    public boolean isInstalled() {
        return _installed;
    }

    public void setInstalled(ModificationKey key, boolean installed) {
        // Throws IllegalArgumentException before anything changes when the key is not accepted.
        checkKey(key);
        _installed = installed;
    }

    public boolean isViewable() {
        return _viewable;
    }

    public void setViewable(ModificationKey key, boolean viewable) {
        checkKey(key);
        _viewable = viewable;
    }

    public boolean isInstantViewable() {
        return _instantViewable;
    }

    public void setInstantViewable(ModificationKey key, boolean instantViewable) {
        checkKey(key);
        _instantViewable = instantViewable;
    }

    public int getInstalledVersion() {
        return _installedVersion;
    }

    public void setInstalledVersion(ModificationKey key, int installedVersion) {
        checkKey(key);
        _installedVersion = installedVersion;
    }

    /**
     * True while a download of this folio is its current operation.
     */
    public boolean isDownloading() {
        // Also false when no operation owns the folio, since instanceof is false for null.
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }

    public boolean isRightBinding() {
        return _rightBinding;
    }

    public SupportedOrientations getSupportedOrientations() {
        return _supportedOrientations;
    }

    public ScrollPosition getScrollPosition() {
        return new ScrollPosition(_scrollFocusIndex);
    }

    /**
     * Kept with the folio when it is persisted, so reading continues where it stopped.
     */
    public void setScrollPosition(ScrollPosition position) {
        // Unlike the install state, this needs no key.
        _scrollFocusIndex = position.getFocusIndex();
    }

    /**
     * The directory that holds the folio's Folio.xml and one directory per article.
     */
    public File getRoot() {
        if (_root != null) {
            return _root;
        }
        // The directory is folios/<local storage id> inside the external files directory.
        return new File(getAppContext().getExternalFilesDir(null), "folios" + File.separator + _localStorageId);
    }

    /**
     * Where a download of this folio keeps its temporary files.
     */
    public File getTempFile(ModificationKey key) {
        checkKey(key);
        // Sits next to the folio directory's name in the cache directory, with a .tmp suffix.
        return new File(getAppContext().getExternalCacheDir(), "folios" + File.separator + _localStorageId + ".tmp");
    }

    private static Context getAppContext() {
        return MainApplication.getAppContext();
    }

    /**
     * Puts the folio back to not downloaded: nothing installed or viewable, and its files removed.
     */
    public void reset(ModificationKey key) {
        // The changes stay in memory until persist writes them.
        checkKey(key);
        _installed = false;
        _viewable = false;
        _installedVersion = 0;
        // Parts' installed flags are cleared directly, bypassing their own key checks.
        for (FolioPart part : getPartsMap().values()) {
            part._installed = false;
        }
        // Removes the whole root, so every article directory goes with it.
        deleteRecursively(getRoot());
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so only the file
        // itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    ////////////////////////////////////////////////////////////////
    //                      Parts                                 //
    ////////////////////////////////////////////////////////////////

    /**
     * The articles in display order.
     */
    public SignalingArrayList<Article> getArticles() {
        loadParts();
        return _articles;
    }

    /**
     * The sections by section id.
     */
    public Map<String, Section> getSections() {
        loadParts();
        return _sections;
    }

    /**
     * Every part of the folio by its local storage id.
     */
    public Map<String, FolioPart> getPartsMap() {
        loadParts();
        // A new map is built on each call, so changing it does not change the folio. Articles come
        // first, then sections, then other parts.
        Map<String, FolioPart> parts = new LinkedHashMap<String, FolioPart>();
        synchronized (_articles) {
            for (Article article : _articles) {
                parts.put(article.getLocalStorageId(), article);
            }
        }
        synchronized (_sections) {
            for (Section section : _sections.values()) {
                parts.put(section.getLocalStorageId(), section);
            }
        }
        synchronized (_otherParts) {
            for (OtherFolioPart part : _otherParts.values()) {
                parts.put(part.getLocalStorageId(), part);
            }
        }
        return parts;
    }

    /**
     * Locks the folio, the same lock applyDescriptor holds, so an update cannot run halfway
     * through a load.
     */
    private synchronized void loadParts() {
        if (_partsLoaded) {
            return;
        }
        _partsLoaded = true;
        try {
            // Rows are sorted by partIndex, so the list keeps the stored display order. SelectArg
            // passes the local storage id as a bound argument.
            for (Article article : Article.getDao().queryBuilder().orderBy(FolioPart.INDEX, true)
                    .where().eq(FolioPart.FOLIO, new SelectArg(_localStorageId)).query()) {
                // Points each part back to this instance, so getFolio and key checks reach this
                // folio and not the object ORMLite made for the foreign column.
                article._folio = this;
                _articles.add(article);
            }
            for (Section section : Section.getDao().queryBuilder().orderBy(FolioPart.INDEX, true)
                    .where().eq(FolioPart.FOLIO, new SelectArg(_localStorageId)).query()) {
                section._folio = this;
                // Keyed by section id; if two rows share an id, the later one replaces the
                // earlier.
                _sections.put(section.getId(), section);
            }
            // These parts are read with no ordering.
            for (OtherFolioPart part : OtherFolioPart.getDao().queryForEq(FolioPart.FOLIO, new SelectArg(_localStorageId))) {
                part._folio = this;
                _otherParts.put(part.getId(), part);
            }
        } catch (SQLException e) {
            // Wrapped in an unchecked exception because the getters that call this declare none.
            throw new IllegalStateException("Could not read the parts of " + this, e);
        }
    }

    ////////////////////////////////////////////////////////////////
    //                      Updates and storage                   //
    ////////////////////////////////////////////////////////////////

    /**
     * Applies the fields the descriptor carries; the articles and sections it lists become the
     * folio's.
     * @return true if anything changed
     */
    public boolean updateWith(ModificationKey key, FolioDescriptor descriptor) {
        checkKey(key);
        return applyDescriptor(descriptor);
    }

    private synchronized boolean applyDescriptor(FolioDescriptor d) {
        boolean changed = false;
        // A null descriptor field means no value was sent, and the field is left as it is. An
        // equal value does not count as a change.
        if (d.id != null && !d.id.equals(_id)) { _id = d.id; changed = true; }
        if (d.productId != null && !d.productId.equals(_productId)) { _productId = d.productId; changed = true; }
        if (d.issueId != null && !d.issueId.equals(_issueId)) { _issueId = d.issueId; changed = true; }
        if (d.magazineTitle != null && !d.magazineTitle.equals(_magazineTitle)) { _magazineTitle = d.magazineTitle; changed = true; }
        if (d.folioNumber != null && !d.folioNumber.equals(_folioNumber)) { _folioNumber = d.folioNumber; changed = true; }
        if (d.description != null && !d.description.equals(_description)) { _description = d.description; changed = true; }
        if (d.price != null && !d.price.equals(_price)) { _price = d.price; changed = true; }
        if (d.entitlementType != null && !d.entitlementType.equals(_entitlementType)) { _entitlementType = d.entitlementType; changed = true; }
        if (d.subscriberId != null && !d.subscriberId.equals(_subscriberId)) { _subscriberId = d.subscriberId; changed = true; }
        if (d.subscriberType != null && !d.subscriberType.equals(_subscriberType)) { _subscriberType = d.subscriberType; changed = true; }
        if (d.targetViewerVersion != null && !d.targetViewerVersion.equals(_targetViewerVersion)) { _targetViewerVersion = d.targetViewerVersion; changed = true; }
        if (d.formatVersion != null && !d.formatVersion.equals(_formatVersion)) { _formatVersion = d.formatVersion; changed = true; }
        if (d.supportedOrientations != null && d.supportedOrientations != _supportedOrientations) { _supportedOrientations = d.supportedOrientations; changed = true; }
        // Boolean, Integer and Long descriptor fields are unboxed here and compared by value.
        if (d.rightBinding != null && d.rightBinding != _rightBinding) { _rightBinding = d.rightBinding; changed = true; }
        if (d.date != null && !d.date.equals(_date)) { _date = d.date; changed = true; }
        if (d.isFree != null && d.isFree != _isFree) { _isFree = d.isFree; changed = true; }
        if (d.isStage != null && d.isStage != _isStage) { _isStage = d.isStage; changed = true; }
        if (d.currentServerVersion != null && d.currentServerVersion != _currentServerVersion) { _currentServerVersion = d.currentServerVersion; changed = true; }
        if (d.downloadSize != null && d.downloadSize != _downloadSize) { _downloadSize = d.downloadSize; changed = true; }
        if (d.uncompressedSize != null && d.uncompressedSize != _uncompressedSize) { _uncompressedSize = d.uncompressedSize; changed = true; }

        // A null list leaves the sections untouched, while an empty list drops every section.
        if (d.sections != null) {
            Map<String, Section> sections = getSections();
            Set<String> listed = new HashSet<String>();
            for (SectionDescriptor sd : d.sections) {
                Section section = sections.get(sd.id);
                if (section == null) {
                    // A new section's index is the map size at the time it is added. Three
                    // existing sections give the new one index 3, and existing sections are never
                    // renumbered.
                    section = new Section(this, sd.id, sections.size());
                    sections.put(sd.id, section);
                    changed = true;
                }
                // The call comes before the ||, so the section is always updated, even once
                // changed is already true.
                changed = section.applyDescriptor(sd) || changed;
                listed.add(sd.id);
            }
            // Removing through the values iterator removes the map entry, and doing so needs the
            // map's lock.
            synchronized (sections) {
                changed = dropUnlisted(sections.values(), listed) || changed;
            }
        }
        if (d.articles != null) {
            List<Article> articles = getArticles();
            List<Article> ordered = new ArrayList<Article>();
            Set<String> listed = new HashSet<String>();
            for (ArticleDescriptor ad : d.articles) {
                Article article = findArticle(ad.id);
                if (article == null) {
                    // Indexes follow the order in the descriptor: the third article listed gets
                    // index 2.
                    article = new Article(this, ad.id, ordered.size());
                    changed = true;
                } else if (article._index != ordered.size()) {
                    article._index = ordered.size();
                    changed = true;
                }
                ordered.add(article);
                changed = article.applyDescriptor(ad) || changed;
                listed.add(ad.id);
            }
            // Example: a focus index of 2 points at article B. If B is now listed first, the index
            // becomes 0; if B was dropped, indexOf gives -1. A focus index outside the old list
            // leaves the value unchanged.
            synchronized (articles) {
                // Reading goes on at the same article; at the beginning (-1) if it was dropped.
                Article focused = _scrollFocusIndex >= 0 && _scrollFocusIndex < articles.size() ? articles.get(_scrollFocusIndex) : null;
                // Unlisted articles are dropped from the old list before it is replaced, so their
                // rows and files are removed too.
                changed = dropUnlisted(articles, listed) || changed;
                articles.clear();
                articles.addAll(ordered);
                if (focused != null) {
                    _scrollFocusIndex = ordered.indexOf(focused);
                }
            }
        }
        return changed;
    }

    /**
     * Drops the parts that a descriptor no longer lists, with their rows; a dropped article's
     * files go too.
     */
    private boolean dropUnlisted(Collection<? extends FolioPart> parts, Set<String> listed) {
        boolean changed = false;
        for (Iterator<? extends FolioPart> i = parts.iterator(); i.hasNext();) {
            FolioPart part = i.next();
            // Parts are matched to the listed ids by their id, not their local storage id.
            if (!listed.contains(part.getId())) {
                // Removed from memory before its row is deleted, so the part is already gone from
                // the folio even if unpersist throws.
                i.remove();
                try {
                    part.unpersist();
                } catch (SQLException e) {
                    throw new IllegalStateException("Could not remove " + part, e);
                }
                if (part instanceof Article) {
                    // Sections are not given this file cleanup here.
                    deleteRecursively(((Article) part).getRoot());
                }
                changed = true;
            }
        }
        return changed;
    }

    private Article findArticle(String id) {
        for (Article article : _articles) {
            if (article.getId() != null && article.getId().equals(id)) {
                return article;
            }
        }
        return null;
    }

    /**
     * Writes the folio and all its parts.
     */
    @Override
    public void persist() throws SQLException {
        // The folio row is written first, because each part row refers to it through folioId.
        getDao().createOrUpdate(this);
        for (FolioPart part : getPartsMap().values()) {
            part.persist();
        }
    }

    /**
     * Removes the folio and all its parts from the database.
     */
    @Override
    public void unpersist() throws SQLException {
        // The order is the reverse of persist: part rows go before the folio row they refer to.
        for (FolioPart part : getPartsMap().values()) {
            part.unpersist();
        }
        getDao().delete(this);
    }

    @Override
    public String toString() {
        return "Folio[" + _id + ", " + _localStorageId + "]";
    }
}
