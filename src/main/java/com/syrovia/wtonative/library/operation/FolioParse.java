package com.syrovia.wtonative.library.operation;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * The lazy parse of a folio's articles. It parses the focused article first, then its neighbours
 * outward, the next one in reading order before the previous one. The first failing article ends
 * the parse, and its throwable becomes this operation's.
 */
public class FolioParse extends Operation<FolioParse.Progress> {

    /** The parse reports no progress; the type only names it. */
    public static class Progress {
    }

    /** Runs each article parse on the parse's own thread. */
    private static final Executor CURRENT_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    @Inject
    OperationFactory _operationFactory;

    private final Folio _folio;
    private final int _scrollFocusIndex;

    public FolioParse(Folio folio, int scrollFocusIndex) {
        super(true);
        _folio = folio;
        _scrollFocusIndex = scrollFocusIndex;
        _isCancelable = true;
    }

    public String getFolioId() {
        return _folio.getId();
    }

    /**
     * The articles in parse order: the focused one, then outward from it.
     */
    List<Article> getParseOrder() {
        List<Article> articles = _folio.getArticles();
        List<Article> order = new ArrayList<Article>(articles.size());
        int step = _folio.isRightBinding() ? -1 : 1;
        int focus = Math.max(0, Math.min(_scrollFocusIndex, articles.size() - 1));
        for (int distance = 0; order.size() < articles.size(); distance++) {
            int next = focus + distance * step;
            if (next >= 0 && next < articles.size()) {
                order.add(articles.get(next));
            }
            int previous = focus - distance * step;
            if (distance > 0 && previous >= 0 && previous < articles.size()) {
                order.add(articles.get(previous));
            }
        }
        return order;
    }

    @Override
    protected void doWork() throws Throwable {
        for (Article article : getParseOrder()) {
            checkForInterruption();
            if (!article.isArticleManifestLoaded()) {
                ArticleParse parse = _operationFactory.createArticleParse(article, _folio.isRightBinding());
                parse.start(CURRENT_THREAD);
                if (parse.getThrowable() != null) {
                    DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, "Parse of article %s in folio %s failed",
                            article.getLocalStorageId(), getFolioId());
                    throw parse.getThrowable();
                }
            }
        }
    }
}
