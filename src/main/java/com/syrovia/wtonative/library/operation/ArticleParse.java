/*
 * Loads an article's structure from the Folio.xml manifest in its root directory and applies the
 * parsed descriptor to the article. doWork builds the manifest path and opens it through the
 * stream factory. It hands the stream to the folio XML reader together with the right-binding
 * flag, then passes the result to the article's updateWith along with the operation's _key.
 * Missing-manifest and reader errors are logged under the folio-processing category and rethrown,
 * so the operation still fails.
 */
package com.syrovia.wtonative.library.operation;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.parser.FolioReaderException;
import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.vo.ArticleDescriptor;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void> 
{
	////////////////////////////////////////////////////////////////
    //                            Properties                      //
    ////////////////////////////////////////////////////////////////
	
	@Inject
	FolioXmlReader _folioXmlReader;
	
	@Inject
	StreamFactory _streamFactory;
	
	@Inject
	FileUtils _fileUtils;
	
	@Inject
	PersistenceManager _persistenceManager;

	/**
	 * Set only by the constructor and passed unchanged to the reader.
	 */
	boolean _isRightBinding = false;
	
	
	////////////////////////////////////////////////////////////////
    //                            Fields                          //
    ////////////////////////////////////////////////////////////////
	
	private Article _article;
	
	
	////////////////////////////////////////////////////////////////
    //                            Construction                    //
    ////////////////////////////////////////////////////////////////

	public ArticleParse(Article article,boolean isRightBinding) 
	{
		super(true);
		_article = article;
		_isRightBinding=isRightBinding;
		setOwner(article);
	}

	
	@Override
	public void doWork() throws FileNotFoundException, URISyntaxException,  FolioReaderException, Throwable
    {		
		// Declared outside the try so the not-found handler can include the path in its log
		// message.
		File manifestFile = null;
		try {
			ArticleDescriptor descriptor= null;
			File articleRoot = _article.getRoot();
			manifestFile = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
            InputStream stream = _streamFactory.createFileInputStream(manifestFile);
			descriptor = _folioXmlReader.readArticleFolioXml(stream, articleRoot, _isRightBinding);
			_article.updateWith(_key,descriptor);
		}catch (FileNotFoundException ex) {
	    	DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, ex, "Article manifest was not found %s", manifestFile);
	    	
	    	// Rethrown after logging; exceptions of any other type skip both handlers and
	    	// propagate unlogged.
	    	throw ex;
	    } catch (FolioReaderException ex) {
	    	DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, ex, "Exception thrown while reading folio.");
	    	
	    	throw ex;
	    } 
	 }   
}
