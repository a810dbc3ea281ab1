package com.syrovia.wtonative.model;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.foliomodel.Tile;
import com.syrovia.wtonative.model.vo.ArticleDescriptor;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * An article of a folio. Its files live in the folio root, in a directory named by the article id.
 * The tiles come from the article's own Folio.xml and are kept in memory only.
 */
@DatabaseTable(tableName = "article")
public class Article extends FolioPart {

    @Inject static PersistenceManager _persistenceManager;

    @DatabaseField(columnName = "serverId")
    private String _serverId;

    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "sectionId")
    private String _sectionId;

    private volatile boolean _articleManifestLoaded = false;
    private List<Tile> _portraitTiles;
    private List<Tile> _landscapeTiles;

    Article() {
    }

    Article(Folio folio, String id, int index) {
        super(folio, id, index);
    }

    public static Dao<Article, String> getDao() throws SQLException {
        return _persistenceManager.getDao(Article.class);
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        return getDao();
    }

    public String getServerId() {
        return _serverId;
    }

    public String getTitle() {
        return _title;
    }

    public String getSectionId() {
        return _sectionId;
    }

    public File getRoot() {
        return new File(getFolio().getRoot(), getId());
    }

    /**
     * The size of the section that holds this article, 0 if it has none.
     */
    public long getDownloadSize() {
        Section section = _sectionId == null ? null : getFolio().getSections().get(_sectionId);
        return section == null ? 0 : section.getDownloadSize();
    }

    public boolean isArticleManifestLoaded() {
        return _articleManifestLoaded;
    }

    public List<Tile> getPortraitTiles() {
        return _portraitTiles;
    }

    public List<Tile> getLandscapeTiles() {
        return _landscapeTiles;
    }

    /**
     * The browse thumbnail of the article's first tile, shown in the table of contents; null until
     * the article's manifest is loaded or when it has none.
     */
    public Uri getTocThumbnail() {
        List<Tile> tiles = _portraitTiles != null && !_portraitTiles.isEmpty() ? _portraitTiles : _landscapeTiles;
        if (tiles == null || tiles.isEmpty() || tiles.get(0).browseThumbnail == null) {
            return null;
        }
        return tiles.get(0).browseThumbnail.uri;
    }

    /**
     * Applies the fields the descriptor carries.
     * @return true if anything changed
     */
    public boolean updateWith(ModificationKey key, ArticleDescriptor descriptor) {
        checkKey(key);
        return applyDescriptor(descriptor);
    }

    boolean applyDescriptor(ArticleDescriptor descriptor) {
        boolean changed = false;
        if (descriptor.id != null && !descriptor.id.equals(_id)) {
            _id = descriptor.id;
            changed = true;
        }
        if (descriptor.serverId != null && !descriptor.serverId.equals(_serverId)) {
            _serverId = descriptor.serverId;
            changed = true;
        }
        if (descriptor.title != null && !descriptor.title.equals(_title)) {
            _title = descriptor.title;
            changed = true;
        }
        if (descriptor.sectionId != null && !descriptor.sectionId.equals(_sectionId)) {
            _sectionId = descriptor.sectionId;
            changed = true;
        }
        if (descriptor.currentServerVersion != null && descriptor.currentServerVersion != _currentServerVersion) {
            _currentServerVersion = descriptor.currentServerVersion;
            // another version's files replace these, so its Folio.xml is read again
            _articleManifestLoaded = false;
            changed = true;
        }
        // The tiles come from the article's own Folio.xml; having them means its manifest is loaded.
        if (descriptor.portraitTiles != null && descriptor.portraitTiles != _portraitTiles) {
            _portraitTiles = descriptor.portraitTiles;
            changed = true;
        }
        if (descriptor.landscapeTiles != null && descriptor.landscapeTiles != _landscapeTiles) {
            _landscapeTiles = descriptor.landscapeTiles;
            changed = true;
        }
        if (descriptor.portraitTiles != null || descriptor.landscapeTiles != null) {
            _articleManifestLoaded = true;
        }
        return changed;
    }
}
