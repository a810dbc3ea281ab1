/*
 * Checks that a folio saved through the library model survives a simulated restart. The test
 * builds a folio from descriptors with two sections and two articles, then adds it to the
 * LibraryModel. It marks the folio and one section installed and persists the library. It then
 * closes the database helper, clears ORMLite's process-wide helper and calls init so the app
 * builds a new graph. Finally it compares the reloaded folio with the original field by field.
 */
package com.syrovia.wtonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.ContentImpl;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Section;
import com.syrovia.wtonative.model.vo.ArticleDescriptor;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.model.vo.SectionDescriptor;
import com.syrovia.wtonative.persistence.ApplicationOpenHelper;
import com.syrovia.wtonative.utils.ModificationKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryPersistenceTest {

    // The helper is process-wide; the next test's app must build its own.
    @After
    public void dropDatabaseHelper() {
        OpenHelperManager.setHelper(null);
    }

    /**
     * Reads the private modificationKey field declared on ContentImpl by reflection. Mutating
     * calls such as addFolios and setInstalled take this key as their first argument. The lookup
     * throws NoSuchFieldException if the field is renamed.
     */
    private static ModificationKey ownKey(ContentImpl content) throws Exception {
        Field field = ContentImpl.class.getDeclaredField("modificationKey");
        field.setAccessible(true);
        return (ModificationKey) field.get(content);
    }

    /**
     * Gives each article a server id of "server-" plus its id and a server version of 2, so the
     * restored "feature" article is expected to report "server-feature" and 2.
     */
    private static ArticleDescriptor article(String id, String sectionId) {
        ArticleDescriptor a = new ArticleDescriptor();
        a.id = id;
        a.serverId = "server-" + id;
        a.sectionId = sectionId;
        a.currentServerVersion = 2;
        return a;
    }

    @Test
    public void folioWithPartsComesBackAfterRestart() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        LibraryModel library = app.getApplicationGraph().get(LibraryModel.class);

        FolioDescriptor d = new FolioDescriptor();
        d.id = "issue1";
        d.magazineTitle = "Sample";
        d.downloadSize = 500L;
        SectionDescriptor s1 = new SectionDescriptor();
        s1.id = "s1";
        s1.downloadSize = 200L;
        SectionDescriptor s2 = new SectionDescriptor();
        s2.id = "s2";
        s2.downloadSize = 300L;
        d.sections = Arrays.asList(s1, s2);
        d.articles = Arrays.asList(article("cover", "s1"), article("feature", "s2"));
        Folio folio = new Folio(d);
        library.addFolios(ownKey(library), Collections.singletonList(folio));
        // Both the folio and its section are changed with the folio's key, not the section's own.
        // Only s1 is installed, so the reload must tell s1 (true) apart from s2 (false).
        folio.setInstalled(ownKey(folio), true);
        folio.getSections().get("s1").setInstalled(ownKey(folio), true);
        // This is the only save call in the test, so everything asserted after the restart has to
        // come from what it writes.
        library.persist();

        // A new start: the database is closed and the app builds a new graph and helper.
        app.getApplicationGraph().get(ApplicationOpenHelper.class).close();
        // Clearing the static helper after closing it makes the rebuilt graph get a new helper
        // instead of the closed one.
        OpenHelperManager.setHelper(null);
        app.init();

        Folio restored = app.getApplicationGraph().get(LibraryModel.class).getFolios().get("issue1");
        // A distinct instance shows the folio was read back from the database, not reused from the
        // first graph.
        assertNotSame(folio, restored);
        assertEquals("Sample", restored.getMagazineTitle());
        assertEquals(folio.getLocalStorageId(), restored.getLocalStorageId());
        assertTrue(restored.isInstalled());
        assertEquals(500L, restored.getDownloadSize());
        assertEquals(2, restored.getArticles().size());
        // Index 1 relies on the articles keeping the descriptor's order, cover first and feature
        // second.
        Article feature = restored.getArticles().get(1);
        assertEquals("server-feature", feature.getServerId());
        assertEquals(2, feature.getCurrentServerVersion());
        assertTrue(restored.getSections().get("s1").isInstalled());
        assertFalse(restored.getSections().get("s2").isInstalled());

        // A section read on its own is the folio's section.
        Section alone = Section.getDao().queryForId(restored.getSections().get("s2").getLocalStorageId());
        // contains compares with Section's equals, so this holds only if the DAO's object matches
        // one in the folio's section map.
        assertTrue(restored.getSections().values().contains(alone));
        assertEquals(300L, alone.getDownloadSize());

        // The database helper loads the table configs of res/raw/ormlite_config.txt.
        Field configs = DaoManager.class.getDeclaredField("configMap");
        configs.setAccessible(true);
        assertTrue(((Map<?, ?>) configs.get(null)).containsKey(Folio.class));
    }
}
