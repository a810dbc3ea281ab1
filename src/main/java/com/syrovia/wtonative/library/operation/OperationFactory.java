/*
 * Turns model objects and arguments into ready but unstarted operations: each create method builds
 * its operation, sets its inputs and passes it through one shared prepare step before returning
 * it.
 */
package com.syrovia.wtonative.library.operation;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Section;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the app's operations: each one is injected from the application graph and its
 * postConstruct is called before it is handed out. Starting it is the caller's job.
 */
@Singleton
public class OperationFactory {

    @Inject
    public OperationFactory() {
    }

    /**
     * Injection runs before postConstruct, so a postConstruct override sees the injected fields;
     * the same instance comes back typed as its own subclass, which lets each create method return
     * it without a cast.
     */
    private <O extends Operation<?>> O prepare(O operation) {
        MainApplication.getApplication().getApplicationGraph().inject(operation);
        operation.postConstruct();
        return operation;
    }

    public FolioParse createFolioParse(Folio folio, int scrollFocusIndex) {
        return prepare(new FolioParse(folio, scrollFocusIndex));
    }

    public ArticleParse createArticleParse(Article article, boolean isRightBinding) {
        return prepare(new ArticleParse(article, isRightBinding));
    }

    public LibraryUpdate createLibraryUpdate() {
        return prepare(new LibraryUpdate());
    }

    public SignIn createSignIn(String userName, String password) {
        return prepare(new SignIn(userName, password));
    }

    public SignOut createSignOut() {
        return prepare(new SignOut());
    }

    public FolioDownload createFolioDownload(Folio folio) {
        // The folio is given through setFolio rather than a constructor, but still before prepare,
        // so injection and postConstruct see it.
        FolioDownload download = new FolioDownload();
        download.setFolio(folio);
        return prepare(download);
    }

    public FolioUpdate createFolioUpdate(Folio folio) {
        // As with the folio download, the folio is set before prepare runs.
        FolioUpdate update = new FolioUpdate();
        update.setFolio(folio);
        return prepare(update);
    }

    public FolioArchive createFolioArchive(Folio folio) {
        return prepare(new FolioArchive(folio));
    }

    public SectionDownload createSectionDownload(Section section) {
        return prepare(new SectionDownload(section));
    }

    public SectionUpdate createSectionUpdate(Section section) {
        return prepare(new SectionUpdate(section));
    }
}
