/*
 * Checks the folio model's update and key rules under Robolectric. A folio takes only the fields a
 * descriptor carries and reports whether anything changed. Its setters refuse a fresh key and
 * accept the key of the operation that owns the library the folio was added to, until another
 * operation takes ownership. The library announces when an operation takes or leaves ownership.
 * Keys are read by reflection from ContentImpl's private modificationKey field, and
 * OwningOperation exposes an operation's own key.
 */
package com.syrovia.wtonative.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.operation.Operation;
import com.syrovia.wtonative.model.vo.ArticleDescriptor;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.model.vo.SectionDescriptor;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.ModificationKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class FolioModelTest {

    /** An operation that owns the given object, as SignOut and LibraryUpdate own the library. */
    static class OwningOperation extends Operation<Void> {
        /**
         * Passing the owner in the constructor makes the operation the owner's current
         * state-changing operation as soon as it is built, with no call to start, replacing any
         * earlier owner.
         */
        OwningOperation(ContentImpl owner) {
            super(false);
            setOwner(owner);
        }

        /**
         * Exposes the inherited _key field, so tests can pass the operation's key to setters that
         * check it.
         */
        ModificationKey key() {
            return _key;
        }

        /**
         * No work, so starting the operation only runs it to completion, and completion is what
         * makes it leave its owner.
         */
        @Override
        protected void doWork() {
        }
    }

    /**
     * Reads the private modificationKey declared on ContentImpl. Both Folio and LibraryModel are
     * passed here, so each carries such a key.
     */
    static ModificationKey ownKey(ContentImpl content) throws Exception {
        Field field = ContentImpl.class.getDeclaredField("modificationKey");
        field.setAccessible(true);
        return (ModificationKey) field.get(content);
    }

    /**
     * A minimal descriptor: one section s1 of download size 100 and one article cover in s1. The
     * title is "Title " plus the id, e.g. "Title f1" for f1, and the format version is 1.7.
     */
    static FolioDescriptor descriptor(String id) {
        FolioDescriptor d = new FolioDescriptor();
        d.id = id;
        d.magazineTitle = "Title " + id;
        d.formatVersion = "1.7";
        SectionDescriptor s = new SectionDescriptor();
        s.id = "s1";
        s.downloadSize = 100L;
        d.sections = Collections.singletonList(s);
        ArticleDescriptor a = new ArticleDescriptor();
        a.id = "cover";
        a.sectionId = "s1";
        d.articles = Collections.singletonList(a);
        return d;
    }

    // The helper is process-wide; the next test's app must build its own.
    @After
    public void dropDatabaseHelper() {
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void updateWithAppliesOnlyCarriedFieldsAndReportsChange() throws Exception {
        // The folio's own key is the one that may update it.
        Folio folio = new Folio(descriptor("f1"));
        ModificationKey key = ownKey(folio);

        // Carries only an id and an entitlement type. The other reference fields stay null, so
        // updateWith must keep the title from descriptor f1.
        FolioDescriptor entitlement = new FolioDescriptor();
        entitlement.id = "f1";
        entitlement.entitlementType = "integrator";
        assertTrue(folio.updateWith(key, entitlement));
        assertEquals("integrator", folio.getEntitlementType());
        assertEquals("Title f1", folio.getMagazineTitle());
        // Applying the same descriptor again changes nothing, so updateWith returns false.
        assertFalse(folio.updateWith(key, entitlement));

        // A manifest adds a second article and resizes the known section in place.
        FolioDescriptor manifest = descriptor("f1");
        ArticleDescriptor feature = new ArticleDescriptor();
        feature.id = "feature";
        manifest.articles = Arrays.asList(manifest.articles.get(0), feature);
        manifest.sections.get(0).downloadSize = 300L;
        // Captured before the update, to show afterwards that the map still holds the same section
        // object rather than a replacement.
        Section section = folio.getSections().get("s1");
        assertTrue(folio.updateWith(key, manifest));
        assertEquals(2, folio.getArticles().size());
        assertEquals("feature", folio.getArticles().get(1).getId());
        assertSame(section, folio.getSections().get("s1"));
        // The cover article lies in s1 and now reports 300, the resized section's size.
        assertEquals(300L, folio.getArticles().get(0).getDownloadSize());
    }

    @Test
    public void settersAcceptOnlyOwnOrOwningOperationKeys() throws Exception {
        // Adding the folio under the library's own key puts it in the library, so the library's
        // owning operation governs the folio and its articles.
        LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        Folio folio = new Folio(descriptor("f2"));
        library.addFolios(ownKey(library), Collections.singletonList(folio));
        Article article = folio.getArticles().get(0);

        // A freshly made key belongs to no content and no operation, so the setter throws and the
        // folio stays uninstalled.
        try {
            folio.setInstalled(new ModificationKey(), true);
            fail("a foreign key was accepted");
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(folio.isInstalled());

        // The library's operation may change the library's folios and their parts.
        OwningOperation signOut = new OwningOperation(library);
        // The same key also works on the article, which is part of the folio.
        folio.setInstalled(signOut.key(), true);
        article.setInstalled(signOut.key(), true);
        assertTrue(folio.isInstalled() && article.isInstalled());

        // Once another operation owns the library, the first one's key is refused.
        new OwningOperation(library);
        try {
            article.setInstalled(signOut.key(), false);
            fail("a key of an operation that no longer owns the library was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void libraryReportsItsCurrentOperation() throws Exception {
        LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        final List<String> names = new ArrayList<String>();
        // Records the property name of each change the library dispatches.
        library.getChangedSignal().add(new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
            @Override
            public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
                for (PropertyChange<LibraryModel> change : changes) {
                    names.add(change.getPropertyName());
                }
            }
        });

        // Construction alone makes the operation the owner, so exactly one change,
        // currentStateChangingOperation, is reported before start.
        OwningOperation update = new OwningOperation(library);

        assertEquals(Collections.singletonList("currentStateChangingOperation"), names);
        assertSame(update, library.getCurrentStateChangingOperation());

        // A finished operation leaves its owner.
        update.start(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        assertNull(library.getCurrentStateChangingOperation());
        // A second change is reported when the operation leaves the library.
        assertEquals(2, names.size());
    }
}
