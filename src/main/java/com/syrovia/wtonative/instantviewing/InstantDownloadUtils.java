/*
 * Downloads in the background each file-scheme asset an instant-viewable article needs: its
 * table-of-contents thumbnail, each tile's thumbnails and content, and the assets of known overlay
 * types. backgroundDownloadArticle takes the tiles from an already loaded manifest or reads them
 * from Folio.xml in the article root. It then walks them and passes each overlay to
 * handleOverlays, which picks a handler by type and recurses into multi-state and scrollable-frame
 * children. Every handler adds reported byte counts to the shared _bytesDownloaded total, which
 * updateProgressBar turns into progress signals. initBackgroundDownload must be called first,
 * because it creates the signal that updateProgressBar dispatches on.
 */
package com.syrovia.wtonative.instantviewing;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.Asset;
import com.syrovia.wtonative.foliomodel.AudioOverlay;
import com.syrovia.wtonative.foliomodel.ButtonOverlay;
import com.syrovia.wtonative.foliomodel.HyperlinkOverlay;
import com.syrovia.wtonative.foliomodel.ImageOverlay;
import com.syrovia.wtonative.foliomodel.MultiStateOverlay;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.foliomodel.ScrollableFrameOverlay;
import com.syrovia.wtonative.foliomodel.Tile;
import com.syrovia.wtonative.foliomodel.VideoOverlay;
import com.syrovia.wtonative.foliomodel.WebviewOverlay;
import com.syrovia.wtonative.foliomodel.parser.FolioReaderException;
import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.ArticleDescriptor;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Utility class for the background downloading of Instant viewing resources.
 */
public class InstantDownloadUtils {

	@Inject
	InstantViewingUtils _instantViewingUtils;
	@Inject
	StreamFactory _streamFactory;
	@Inject
	FileUtils _fileUtils;
	@Inject
	FolioXmlReader _folioXmlReader;
	@Inject
	SignalFactory _signalFactory;

	private SignalFactory.SignalImpl<InstantDownloadUtils> _progressSignal;
	/**
	 * Running byte total shared by all handlers. It starts at the value passed to
	 * initBackgroundDownload or resetProgress, so it can include bytes counted before this run.
	 */
	private long _bytesDownloaded = 0;
	/**
	 * Progress is reported in blocks of 30,000 bytes.
	 */
	private static long BLOCKSIZE = 30 * 1000;
	/**
	 * Index of the last block reported. updateProgressBar compares the current block against it,
	 * so each block boundary fires at most one signal.
	 */
	private long _previousBlock = 0;

	/**
	 * Initialise this instance.
	 * 
	 * @param startAt the starting position for the download bytes count
	 */
	public void initBackgroundDownload(long startAt) {
		// A new signal is assigned on each call, so listeners on a signal returned earlier by
		// getProgressSignal get no further progress from this instance.
		_progressSignal = _signalFactory.createSignal();
		resetProgress(startAt);
	}

	/**
	 * Only the block index goes back to zero, not to startAt's block. With startAt 45,000, the
	 * first updateProgressBar call sees block 1 > 0 and dispatches at once.
	 */
	public void resetProgress(long startAt) {
		_bytesDownloaded = startAt;
		_previousBlock = 0;
	}

	/**
	 * Gets the {@link Signal} that is triggered whenever more data has been downloaded.
	 * 
	 * @return progress signal
	 */
	public Signal<InstantDownloadUtils> getProgressSignal() {
		// Returns null until initBackgroundDownload has run.
		return _progressSignal;
	}

	/**
	 * Background download of an Article.
	 * 
	 * @param folio The Folio.
	 * @param articleToDownload The Article to be downloaded.
	 * 
	 * @return True if the Background download is successful.
	 * 
	 * @throws FolioReaderException if the article manifest cannot be read.
	 * @throws IOException if a file operation fails
	 */
	public boolean backgroundDownloadArticle(Folio folio, Article articleToDownload)
			throws FolioReaderException, IOException {
		// do not attempt to process if issue is not instantViewable
		if (!articleToDownload.getFolio().isInstantViewable()) {
			DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Article %s is not instant viewable.",
					articleToDownload.getServerId());
			return false;
		}

		DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for article %s.",
				articleToDownload.getServerId());

		boolean retVal = true;
		List<Tile> portraitTiles;
		List<Tile> landspaceTiles;

		File articleRoot = null;

		// A loaded manifest already holds the tiles. Otherwise they are parsed from the Folio.xml
		// file in the article's root, and articleRoot is only needed in that branch.
		if (articleToDownload.isArticleManifestLoaded()) {
			portraitTiles = articleToDownload.getPortraitTiles();
			landspaceTiles = articleToDownload.getLandscapeTiles();
		} else {
			// get the article location
			articleRoot = articleToDownload.getRoot();

			// get the manifest of the article, downloading it if missing
			File manifestFile = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar
					+ "Folio.xml");
			// A missing manifest is fetched first, using the article's server id and its current
			// server version as a string. It is written to manifestFile's path so the read below
			// finds it.
			if (!manifestFile.exists()) {
				String articleId = articleToDownload.getServerId();
				String articleVersion = String.valueOf(articleToDownload.getCurrentServerVersion());
				_instantViewingUtils.downloadManifest(articleId, articleVersion, manifestFile.getPath());
			}

			InputStream inStream = _streamFactory.createFileInputStream(manifestFile);
			// The reader is given the article root and the folio's binding direction, and returns
			// the portrait and landscape tile lists used below.
			ArticleDescriptor ad = _folioXmlReader.readArticleFolioXml(inStream, articleRoot,
					folio.isRightBinding());

			portraitTiles = ad.portraitTiles;
			landspaceTiles = ad.landscapeTiles;
		}

		// instant viewing - if there is a toc thumbnail to download, grab it
		if (articleToDownload.getTocThumbnail() != null) {
			long tocThumbDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio,
					articleToDownload.getTocThumbnail().getPath());
			// A negative count from backgroundDownloadAsset marks a failed download. The result
			// becomes false, but the remaining assets are still attempted and the negative value
			// is never added to the total.
			if (tocThumbDownloaded < 0) {
				retVal = false;
			} else {
				_bytesDownloaded += tocThumbDownloaded;
			}
		}

		if (portraitTiles != null) {
			for (Tile t : portraitTiles) {
				// The three tile assets are passed together, and null ones are skipped inside
				// handleAssets.
				if (!handleAssets(folio, t.browseThumbnail, t.content, t.scrubberThumbnail)) {
					retVal = false;
				}

				// handle overlays
				if (!t.overlays.isEmpty()) {
					for (Overlay o : t.overlays) {
						if (!handleOverlays(folio, o)) {
							retVal = false;
						}

						// Progress is checked after every overlay and again after each tile, so a
						// signal can fire partway through a tile once the total crosses a block
						// boundary.
						updateProgressBar();
					}
				}

				updateProgressBar();
			}
		}

		// The landscape pass repeats the portrait logic, and a failure in either orientation makes
		// the whole result false.
		if (landspaceTiles != null) {
			for (Tile t : landspaceTiles) {
				if (!handleAssets(folio, t.browseThumbnail, t.content, t.scrubberThumbnail)) {
					retVal = false;
				}

				// handle overlays
				if (!t.overlays.isEmpty()) {
					for (Overlay o : t.overlays) {
						if (!handleOverlays(folio, o)) {
							retVal = false;
						}

						updateProgressBar();
					}
				}

				updateProgressBar();
			}
		}

		DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for article %s.",
				articleToDownload.getServerId());
		// True only if no download in this article reported a negative count. Assets with other
		// URI schemes are never fetched and never cause false.
		return retVal;
	}

	/**
	 * Dispatches on the overlay's runtime type in the order shown, so a subclass of an
	 * earlier-listed type goes to that earlier handler.
	 */
	private boolean handleOverlays(Folio folio, Overlay o) {
		if (o instanceof ImageOverlay) {
			return handleImageOverlay(folio, (ImageOverlay) o);
		} else if (o instanceof AudioOverlay) {
			return handleAudioOverlay(folio, (AudioOverlay) o);
		} else if (o instanceof VideoOverlay) {
			return handleVideoOverlay(folio, (VideoOverlay) o);
		} else if (o instanceof ButtonOverlay) {
			return handleButtonOverlay(folio, (ButtonOverlay) o);
		} else if (o instanceof HyperlinkOverlay) {
			return handleHyperlinkOverlay(folio, (HyperlinkOverlay) o);
		} else if (o instanceof WebviewOverlay) {
			return handleWebviewOverlay(folio, (WebviewOverlay) o);
		} else if (o instanceof MultiStateOverlay) {
			return handleMultiStateOverlay(folio, (MultiStateOverlay) o);
		} else if (o instanceof ScrollableFrameOverlay) {
			return handleScrollableFrameOverlay(folio, (ScrollableFrameOverlay) o);
		}

		// Overlay types with no handler trigger no downloads and count as success.
		return true;
	}

	private boolean handleImageOverlay(Folio folio, ImageOverlay o) {
		return handleAssets(folio, o.portraitAsset, o.portraitPdfThumbnail,
				o.landscapeAsset, o.landscapePdfThumbnail);
	}

	private boolean handleAudioOverlay(Folio folio, AudioOverlay o) {
		boolean retVal = true;

		if (o.uri != null) {
			// Only URIs whose scheme is exactly "file" (case-sensitive) are downloaded, by their
			// path. Other schemes and a null scheme are left alone and do not fail.
			if (o.uri.getScheme() != null && o.uri.getScheme().contentEquals("file")) {
				long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio,
						o.uri.getPath());
				if (bytesDownloaded < 0) {
					retVal = false;
				} else {
					_bytesDownloaded += bytesDownloaded;
				}
			}
		}

		// The compound &= always evaluates handleAssets, so all four lists are downloaded even
		// after an earlier failure.
		retVal &= handleAssets(folio, o.portraitPlayAssets);
		retVal &= handleAssets(folio, o.portraitPauseAssets);
		retVal &= handleAssets(folio, o.landscapePlayAssets);
		retVal &= handleAssets(folio, o.landscapePauseAssets);

		return retVal;
	}

	private boolean handleVideoOverlay(Folio folio, VideoOverlay o) {
		boolean retVal = true;

		if (o.uri != null) {
			if (o.uri.getScheme() != null && o.uri.getScheme().contentEquals("file")) {
				long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio,
						o.uri.getPath());
				if (bytesDownloaded < 0) {
					retVal = false;
				} else {
					_bytesDownloaded += bytesDownloaded;
				}
			}
		}

		return retVal;
	}

	/**
	 * Varargs form for a fixed set of named assets. Each non-null asset with a file URI is
	 * downloaded and its byte count added to the total; one negative count makes the result false
	 * without stopping the loop.
	 */
	private boolean handleAssets(Folio folio, Asset... assets) {
		boolean retVal = true;

		if (assets != null) {
			for (Asset a : assets) {
				if (a != null) {
					if (a.uri.getScheme() != null && a.uri.getScheme().contentEquals("file")) {
						long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio,
								a.uri.getPath());

						if (bytesDownloaded < 0) {
							retVal = false;
						} else {
							_bytesDownloaded += bytesDownloaded;
						}
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Same rule as the varargs overload, for overlays that hold their assets in lists. A null list
	 * returns true.
	 */
	private boolean handleAssets(Folio folio, List<Asset> assets) {
		boolean retVal = true;

		if (assets != null) {
			for (Asset a : assets) {
				if (a != null) {
					if (a.uri.getScheme() != null && a.uri.getScheme().contentEquals("file")) {
						long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio,
								a.uri.getPath());

						if (bytesDownloaded < 0) {
							retVal = false;
						} else {
							_bytesDownloaded += bytesDownloaded;
						}
					}
				}
			}
		}

		return retVal;
	}

	private boolean handleButtonOverlay(Folio folio, ButtonOverlay o) {
		return handleAssets(folio, o.portraitDisabledAsset, o.portraitDownAsset, o.portraitNormalAsset,
				o.portraitSelectedAsset, o.landscapeDisabledAsset, o.landscapeDownAsset, o.landscapeNormalAsset,
				o.landscapeSelectedAsset);
	}

	private boolean handleHyperlinkOverlay(Folio folio, HyperlinkOverlay o) {
		boolean retVal = true;

		if (o.uri != null) {
			if (o.uri.getScheme() != null && o.uri.getScheme().contentEquals("file")) {
				long bytesDownloaded = _instantViewingUtils
						.backgroundDownloadAsset(folio, o.uri.getPath());
				if (bytesDownloaded < 0) {
					retVal = false;
				} else {
					_bytesDownloaded += bytesDownloaded;
				}
			}
		}

		// The down-state and up-state assets are checked independently of the main URI, so any of
		// the three may be present on its own.
		if (o.downStateAssetUri != null) {
			if (o.downStateAssetUri.getScheme() != null
					&& o.downStateAssetUri.getScheme().contentEquals("file")) {
				long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio,
						o.downStateAssetUri.getPath());

				if (bytesDownloaded < 0) {
					retVal = false;
				} else {
					_bytesDownloaded += bytesDownloaded;
				}
			}
		}

		if (o.upStateAssetUri != null) {
			if (o.upStateAssetUri.getScheme() != null
					&& o.upStateAssetUri.getScheme().contentEquals("file")) {
				long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio,
						o.upStateAssetUri.getPath());

				if (bytesDownloaded < 0) {
					retVal = false;
				} else {
					_bytesDownloaded += bytesDownloaded;
				}
			}
		}

		return retVal;
	}

	private boolean handleWebviewOverlay(Folio folio, WebviewOverlay o) {
		boolean retVal = true;

		if (o.uri != null) {
			if (o.uri.getScheme() != null && o.uri.getScheme().contentEquals("file")) {
				long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio,
						o.uri.getPath());
				if (bytesDownloaded < 0) {
					retVal = false;
				} else {
					_bytesDownloaded += bytesDownloaded;
				}
			}
		}

		return retVal;
	}

	private boolean handleMultiStateOverlay(Folio folio, MultiStateOverlay o) {
		// The state map's values are copied into a list, then each state's portrait and landscape
		// children go through handleOverlays, which can recurse further. An empty map returns
		// true.
		List<MultiStateOverlay.State> states = new ArrayList<MultiStateOverlay.State>();
		boolean success = true;
		if (!o.states.isEmpty()) {
			states.addAll(o.states.values());

			for (MultiStateOverlay.State s : states) {
				if (!s.portraitChildren.isEmpty()) {
					for (Overlay childOverlay : s.portraitChildren) {
						if (!handleOverlays(folio, childOverlay)) {
							success = false;
						}
					}
				}

				if (!s.landscapeChildren.isEmpty()) {
					for (Overlay childOverlay : s.landscapeChildren) {
						if (!handleOverlays(folio, childOverlay)) {
							success = false;
						}
					}
				}
			}
		}

		return success;
	}

	/**
	 * Child overlays in both orientations go back through handleOverlays, so nested containers are
	 * handled recursively. One failed child makes the result false while the rest are still tried.
	 */
	private boolean handleScrollableFrameOverlay(Folio folio, ScrollableFrameOverlay o) {
		boolean success = true;
		if (!o.portraitChildren.isEmpty()) {
			for (Overlay childOverlay : o.portraitChildren) {
				if (!handleOverlays(folio, childOverlay)) {
					success = false;
				}
			}
		}

		if (!o.landscapeChildren.isEmpty()) {
			for (Overlay childOverlay : o.landscapeChildren) {
				if (!handleOverlays(folio, childOverlay)) {
					success = false;
				}
			}
		}

		return success;
	}

	/**
	 * Gets the total number of downloaded bytes.
	 * 
	 * @return the total number of downloaded bytes
	 */
	public long getBytesDownloaded() {
		// Includes the startAt offset, not just the bytes from this run.
		return _bytesDownloaded;
	}

	// dispatches the progress signal each time another BLOCKSIZE bytes have been downloaded
	private void updateProgressBar() {
		// Integer division gives the completed block: 65,000 bytes is block 2, so the first call
		// at that total dispatches once, and later calls stay silent until 90,000 bytes reach
		// block 3.
		long newBlock = _bytesDownloaded / BLOCKSIZE;
		if (newBlock > _previousBlock) {
			_previousBlock = newBlock;
			_progressSignal.dispatch(this);
		}
	}
}
