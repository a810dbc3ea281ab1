/*
 * Parses Folio.xml streams with the standard DOM parser into the folio model. parse checks the
 * root tag and closes the stream. The public readers then pull values through the attr, required,
 * intAttr and boolAttr helpers, which turn missing values into defaults and malformed ones into
 * FolioReaderException. Article files are read one orientation at a time: readTiles builds each
 * tile, readOverlays hands every child element to overlay, and multi-state and scrollable-frame
 * overlays call readOverlays again for their own children. Asset and link paths without a scheme
 * become file uris under the given root directory.
 */
package com.syrovia.wtonative.foliomodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.syrovia.wtonative.foliomodel.Asset;
import com.syrovia.wtonative.foliomodel.AudioOverlay;
import com.syrovia.wtonative.foliomodel.ButtonOverlay;
import com.syrovia.wtonative.foliomodel.Dimension;
import com.syrovia.wtonative.foliomodel.HyperlinkOverlay;
import com.syrovia.wtonative.foliomodel.ImageOverlay;
import com.syrovia.wtonative.foliomodel.ImagePanOverlay;
import com.syrovia.wtonative.foliomodel.ImageSequenceOverlay;
import com.syrovia.wtonative.foliomodel.MultiStateOverlay;
import com.syrovia.wtonative.foliomodel.OnEventOverlayBinding;
import com.syrovia.wtonative.foliomodel.OpenLinkAction;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.foliomodel.PdfAsset;
import com.syrovia.wtonative.foliomodel.RasterAsset;
import com.syrovia.wtonative.foliomodel.ScrollableFrameOverlay;
import com.syrovia.wtonative.foliomodel.SupportedOrientations;
import com.syrovia.wtonative.foliomodel.Tile;
import com.syrovia.wtonative.foliomodel.VideoOverlay;
import com.syrovia.wtonative.foliomodel.WebviewOverlay;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.ArticleDescriptor;
import com.syrovia.wtonative.model.vo.FolioDescriptor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the project's Folio.xml files (the format is described in the README): the top-level file
 * of a folio into a Folio, and an article's file into an ArticleDescriptor with its tiles and
 * overlays. Relative uris are resolved against the article directory. Stateless, so one instance
 * serves every thread. Each read closes the stream it is given.
 */
@Singleton
public class FolioXmlReader {

    @Inject
    public FolioXmlReader() {
    }

    /**
     * Reads the top-level Folio.xml of the folio in rootDirUri. The articles are returned in
     * display order: the file lists them in reading order, which a right-bound folio shows from
     * right to left.
     */
    public Folio readTopLevelFolioXml(InputStream in, Uri rootDirUri) throws FolioReaderException {
        Element root = parse(in, "folio");

        FolioDescriptor descriptor = new FolioDescriptor();
        // id must be present and non-empty; the other attributes fall back to the defaults shown,
        // so a missing version reads as 1.
        descriptor.id = required(root, "id");
        descriptor.currentServerVersion = intAttr(root, "version", 1);
        descriptor.formatVersion = attr(root, "formatVersion", "1.7");
        descriptor.targetViewerVersion = attr(root, "targetViewerVersion", "30.1.0");
        descriptor.magazineTitle = attr(root, "title", null);
        descriptor.folioNumber = attr(root, "number", null);
        descriptor.description = attr(root, "description", null);
        boolean rightBinding = boolAttr(root, "rightBinding", false);

        descriptor.articles = new ArrayList<ArticleDescriptor>();
        // Only direct <article> children are read, in file order; other child elements are
        // ignored.
        for (Element e : children(root, "article")) {
            ArticleDescriptor article = new ArticleDescriptor();
            article.id = required(e, "id");
            article.serverId = article.id;
            article.title = attr(e, "title", null);
            article.sectionId = attr(e, "section", null);
            article.currentServerVersion = intAttr(e, "version", 1);
            descriptor.articles.add(article);
        }
        // Reversing turns reading order into display order: articles A, B, C listed in the file
        // become C, B, A for a right-bound folio.
        if (rightBinding) {
            Collections.reverse(descriptor.articles);
        }

        // The orientations attribute defaults to "portrait landscape", which orientations maps to
        // BOTH.
        return new Folio(descriptor, new File(rootDirUri.getPath()), rightBinding,
                orientations(attr(root, "orientations", "portrait landscape")));
    }

    /**
     * Reads an article's Folio.xml. Its tiles stack from top to bottom in both bindings, so the
     * folio's binding changes nothing inside an article.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File articleRoot, boolean isRightBinding) throws FolioReaderException {
        Element root = parse(in, "article");

        ArticleDescriptor descriptor = new ArticleDescriptor();
        // Unlike the top-level reader, this id is optional and may be null.
        descriptor.id = attr(root, "id", null);
        descriptor.title = attr(root, "title", null);
        // child returns null for a missing orientation element, and readTiles turns that into an
        // empty list, so an article may have tiles in only one orientation.
        descriptor.portraitTiles = readTiles(child(root, "portrait"), articleRoot);
        descriptor.landscapeTiles = readTiles(child(root, "landscape"), articleRoot);
        return descriptor;
    }

    ////////////////////////////////////////////////////////////////
    //                      Tiles and overlays                    //
    ////////////////////////////////////////////////////////////////

    private List<Tile> readTiles(Element orientation, File root) throws FolioReaderException {
        List<Tile> tiles = new ArrayList<Tile>();
        if (orientation == null) {
            return tiles;
        }
        for (Element e : children(orientation, "tile")) {
            Tile tile = new Tile();
            // Each of the three tile assets is optional and stays null when its element is absent.
            tile.content = asset(child(e, "content"), root);
            tile.browseThumbnail = asset(child(e, "browseThumbnail"), root);
            tile.scrubberThumbnail = asset(child(e, "scrubberThumbnail"), root);
            // The tile element itself is passed in, so its <content> and thumbnail children also
            // go to overlay, which returns null for them; they are then skipped.
            readOverlays(e, root, tile.overlays);
            tiles.add(tile);
        }
        return tiles;
    }

    /**
     * Adds the overlay elements among the children of parent, in order; other children are skipped.
     */
    private void readOverlays(Element parent, File root, List<Overlay> out) throws FolioReaderException {
        if (parent == null) {
            return;
        }
        // Nesting has no depth limit, because multiState and scrollableFrame overlays call back
        // into this method for their children.
        for (Element e : children(parent, null)) {
            Overlay overlay = overlay(e, root);
            if (overlay != null) {
                out.add(overlay);
            }
        }
    }

    /**
     * Picks the overlay class by tag name. Every known type requires a non-empty id and then reads
     * its own attributes and child elements. An unknown tag gives null before any bounds are read,
     * and readOverlays drops it, so a file with other element types still loads.
     */
    private Overlay overlay(Element e, File root) throws FolioReaderException {
        String type = e.getTagName();
        Overlay result;
        if ("image".equals(type)) {
            ImageOverlay o = new ImageOverlay(required(e, "id"));
            o.portraitAsset = asset(child(e, "portraitAsset"), root);
            o.landscapeAsset = asset(child(e, "landscapeAsset"), root);
            o.portraitPdfThumbnail = asset(child(e, "portraitPdfThumbnail"), root);
            o.landscapePdfThumbnail = asset(child(e, "landscapePdfThumbnail"), root);
            result = o;
        } else if ("imagePan".equals(type)) {
            ImagePanOverlay o = new ImagePanOverlay(required(e, "id"));
            o.portraitAsset = asset(child(e, "portraitAsset"), root);
            o.landscapeAsset = asset(child(e, "landscapeAsset"), root);
            result = o;
        } else if ("imageSequence".equals(type)) {
            ImageSequenceOverlay o = new ImageSequenceOverlay(required(e, "id"));
            assets(child(e, "portraitAssets"), root, o.portraitAssets);
            assets(child(e, "landscapeAssets"), root, o.landscapeAssets);
            // Passing the field's current value as the default keeps 10 frames per second when fps
            // is absent.
            o.fps = intAttr(e, "fps", o.fps);
            o.loop = boolAttr(e, "loop", false);
            o.autoStart = boolAttr(e, "autoStart", false);
            o.autoStartDelay = intAttr(e, "autoStartDelay", 0);
            result = o;
        } else if ("hyperlink".equals(type)) {
            HyperlinkOverlay o = new HyperlinkOverlay(required(e, "id"));
            // A missing uri leaves the link target null; a relative one resolves under the article
            // root.
            o.uri = uri(attr(e, "uri", null), root);
            o.requestNavigationConfirmation = boolAttr(e, "requestNavigationConfirmation", false);
            o.upStateAssetUri = uri(attr(e, "upStateAssetUri", null), root);
            o.downStateAssetUri = uri(attr(e, "downStateAssetUri", null), root);
            result = o;
        } else if ("button".equals(type)) {
            ButtonOverlay o = new ButtonOverlay(required(e, "id"));
            o.portraitNormalAsset = asset(child(e, "portraitNormalAsset"), root);
            o.portraitDownAsset = asset(child(e, "portraitDownAsset"), root);
            o.portraitDisabledAsset = asset(child(e, "portraitDisabledAsset"), root);
            o.portraitSelectedAsset = asset(child(e, "portraitSelectedAsset"), root);
            o.landscapeNormalAsset = asset(child(e, "landscapeNormalAsset"), root);
            o.landscapeDownAsset = asset(child(e, "landscapeDownAsset"), root);
            o.landscapeDisabledAsset = asset(child(e, "landscapeDisabledAsset"), root);
            o.landscapeSelectedAsset = asset(child(e, "landscapeSelectedAsset"), root);
            Element bindings = child(e, "bindings");
            if (bindings != null) {
                for (Element b : children(bindings, "onEvent")) {
                    o.bindings.add(binding(b, root));
                }
            }
            result = o;
        } else if ("multiState".equals(type)) {
            MultiStateOverlay o = new MultiStateOverlay(required(e, "id"));
            o.initialState = attr(e, "initialState", null);
            o.autoStart = boolAttr(e, "autoStart", false);
            o.autoStartDelay = intAttr(e, "autoStartDelay", 0);
            // The same pattern keeps 1000 ms between slides unless slideDelay is given.
            o.slideDelay = intAttr(e, "slideDelay", o.slideDelay);
            o.loop = boolAttr(e, "loop", false);
            // States are stored by id in file order. A repeated id replaces the earlier state's
            // value, but it keeps the earlier position, because LinkedHashMap holds
            // first-insertion order.
            for (Element s : children(e, "state")) {
                MultiStateOverlay.State state = new MultiStateOverlay.State(required(s, "id"));
                readOverlays(child(s, "portraitChildren"), root, state.portraitChildren);
                readOverlays(child(s, "landscapeChildren"), root, state.landscapeChildren);
                o.states.put(state.id, state);
            }
            result = o;
        } else if ("scrollableFrame".equals(type)) {
            ScrollableFrameOverlay o = new ScrollableFrameOverlay(required(e, "id"));
            readOverlays(child(e, "portraitChildren"), root, o.portraitChildren);
            readOverlays(child(e, "landscapeChildren"), root, o.landscapeChildren);
            result = o;
        } else if ("video".equals(type)) {
            VideoOverlay o = new VideoOverlay(required(e, "id"));
            o.uri = uri(attr(e, "uri", null), root);
            o.autoStart = boolAttr(e, "autoStart", false);
            o.autoStartDelay = intAttr(e, "autoStartDelay", 0);
            // The default is true, but any present value other than "true", such as "yes", turns
            // the controls off.
            o.showControls = boolAttr(e, "showControls", true);
            result = o;
        } else if ("audio".equals(type)) {
            AudioOverlay o = new AudioOverlay(required(e, "id"));
            o.uri = uri(attr(e, "uri", null), root);
            o.autoStart = boolAttr(e, "autoStart", false);
            o.autoStartDelay = intAttr(e, "autoStartDelay", 0);
            o.continuePlayingInBackground = boolAttr(e, "continuePlayingInBackground", false);
            assets(child(e, "portraitPlayAssets"), root, o.portraitPlayAssets);
            assets(child(e, "portraitPauseAssets"), root, o.portraitPauseAssets);
            assets(child(e, "landscapePlayAssets"), root, o.landscapePlayAssets);
            assets(child(e, "landscapePauseAssets"), root, o.landscapePauseAssets);
            result = o;
        } else if ("webview".equals(type)) {
            WebviewOverlay o = new WebviewOverlay(required(e, "id"));
            o.uri = uri(attr(e, "uri", null), root);
            result = o;
        } else {
            return null;
        }
        // Only overlays of a known type reach this point, and each of them gets its bounds and
        // content description here, after its own attributes.
        result.portraitBounds = bounds(e, "portraitBounds");
        result.landscapeBounds = bounds(e, "landscapeBounds");
        result.contentDescriptionForAutomation = attr(e, "contentDescription", null);
        return result;
    }

    private OnEventOverlayBinding binding(Element e, File root) throws FolioReaderException {
        OnEventOverlayBinding.Type type;
        try {
            // The type is upper-cased before matching the enum names, so "click" and "Click" both
            // give CLICK. An unknown name becomes a FolioReaderException.
            type = OnEventOverlayBinding.Type.valueOf(required(e, "type").toUpperCase(java.util.Locale.US));
        } catch (IllegalArgumentException ex) {
            throw new FolioReaderException("Unknown event type " + e.getAttribute("type"), ex);
        }
        OnEventOverlayBinding binding = new OnEventOverlayBinding(type);
        // The action is optional; without <openLink> the binding's action stays null.
        Element link = child(e, "openLink");
        if (link != null) {
            // Here the uri is required, unlike the optional uri of a hyperlink overlay.
            binding.action = new OpenLinkAction(uri(required(link, "uri"), root),
                    boolAttr(link, "requestNavigationConfirmation", false));
        }
        return binding;
    }

    ////////////////////////////////////////////////////////////////
    //                      Values                                //
    ////////////////////////////////////////////////////////////////

    private Asset asset(Element e, File root) throws FolioReaderException {
        if (e == null) {
            return null;
        }
        Uri uri = uri(required(e, "uri"), root);
        Dimension size = null;
        // A size is recorded only when both width and height are present; with just one of them,
        // size stays null.
        if (e.hasAttribute("width") && e.hasAttribute("height")) {
            size = new Dimension(intAttr(e, "width", 0), intAttr(e, "height", 0));
        }
        // type defaults to raster. A pdf asset also reads its 0-based page, which defaults to the
        // first page. Any other type fails.
        String type = attr(e, "type", "raster");
        if ("pdf".equals(type)) {
            return new PdfAsset(uri, size, intAttr(e, "page", 0));
        } else if ("raster".equals(type)) {
            return new RasterAsset(uri, size);
        }
        throw new FolioReaderException("Unknown asset type " + type);
    }

    private void assets(Element list, File root, List<Asset> out) throws FolioReaderException {
        if (list != null) {
            for (Element e : children(list, "asset")) {
                // Only <asset> children are collected, in file order.
                out.add(asset(e, root));
            }
        }
    }

    /**
     * A value with a scheme is kept; anything else is a path inside root.
     */
    private static Uri uri(String value, File root) {
        if (value == null) {
            return null;
        }
        Uri parsed = Uri.parse(value);
        if (parsed.getScheme() != null) {
            return parsed;
        }
        return Uri.fromFile(new File(root, value));
    }

    private static Rect bounds(Element e, String name) throws FolioReaderException {
        String value = attr(e, name, null);
        if (value == null) {
            return null;
        }
        // The value is "x,y,width,height" and becomes a Rect of left, top, right and bottom, so
        // "10, 20, 100, 50" gives Rect(10, 20, 110, 70). Spaces around the parts are trimmed;
        // anything but four integers fails.
        String[] parts = value.split(",");
        if (parts.length != 4) {
            throw new FolioReaderException("Bad " + name + " \"" + value + "\"");
        }
        try {
            int x = Integer.parseInt(parts[0].trim());
            int y = Integer.parseInt(parts[1].trim());
            return new Rect(x, y, x + Integer.parseInt(parts[2].trim()), y + Integer.parseInt(parts[3].trim()));
        } catch (NumberFormatException ex) {
            throw new FolioReaderException("Bad " + name + " \"" + value + "\"", ex);
        }
    }

    private static SupportedOrientations orientations(String value) throws FolioReaderException {
        boolean portrait = false;
        boolean landscape = false;
        // Tokens are split on any whitespace. An empty value yields one empty token, which is
        // skipped, so "" and "none" both give NONE, and "portrait none" gives PORTRAIT_ONLY.
        for (String s : value.trim().split("\\s+")) {
            if ("portrait".equals(s)) {
                portrait = true;
            } else if ("landscape".equals(s)) {
                landscape = true;
            } else if (!s.isEmpty() && !"none".equals(s)) {
                throw new FolioReaderException("Unknown orientation " + s);
            }
        }
        if (portrait && landscape) {
            return SupportedOrientations.BOTH;
        }
        return portrait ? SupportedOrientations.PORTRAIT_ONLY
                : landscape ? SupportedOrientations.LANDSCAPE_ONLY : SupportedOrientations.NONE;
    }

    private static String attr(Element e, String name, String defaultValue) {
        // hasAttribute is needed because getAttribute returns "" for an absent attribute, which
        // could not be told apart from an empty one.
        return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
    }

    private static String required(Element e, String name) throws FolioReaderException {
        // An empty value counts as missing, so id="" fails just as an absent id does.
        if (!e.hasAttribute(name) || e.getAttribute(name).isEmpty()) {
            throw new FolioReaderException("<" + e.getTagName() + "> has no " + name);
        }
        return e.getAttribute(name);
    }

    private static int intAttr(Element e, String name, int defaultValue) throws FolioReaderException {
        String value = attr(e, name, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are allowed, so " 12 " reads as 12. A non-numeric value fails
            // instead of falling back to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            throw new FolioReaderException("Bad " + name + " \"" + value + "\" in <" + e.getTagName() + ">", ex);
        }
    }

    private static boolean boolAttr(Element e, String name, boolean defaultValue) {
        String value = attr(e, name, null);
        // Only the exact text "true", after trimming, is true. "TRUE" or "1" read as false, even
        // when the default is true.
        return value == null ? defaultValue : "true".equals(value.trim());
    }

    ////////////////////////////////////////////////////////////////
    //                      XML                                   //
    ////////////////////////////////////////////////////////////////

    private static Element parse(InputStream in, String rootName) throws FolioReaderException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A new default factory is made on each call. Any parse or setup failure, including
            // I/O from the stream, is wrapped in FolioReaderException.
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new FolioReaderException("Folio.xml is not readable XML", e);
        } finally {
            // The stream is closed whether parsing succeeded or not. A failure to close is
            // ignored, so it cannot hide the parse result.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        // This runs after the stream is closed, so a wrong root element is reported with the
        // stream already released.
        if (!rootName.equals(root.getTagName())) {
            throw new FolioReaderException("Expected <" + rootName + ">, found <" + root.getTagName() + ">");
        }
        return root;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        // Returns the first matching direct child, or null when there is none; later matches are
        // ignored.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The child elements of parent with this tag name, or all of them when name is null.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct element children are kept; text, comments and deeper descendants are
            // skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(((Element) node).getTagName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
