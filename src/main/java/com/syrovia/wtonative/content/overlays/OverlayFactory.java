/*
 * Turns an overlay from the folio model into the IContent view that renders it for a given article
 * and orientation. contentForOverlay picks a branch by instanceof tests and hands each view the
 * injected services it needs. Image, hyperlink, button and multi-state overlays go through private
 * helpers. Hyperlink overlays are rewritten into a ButtonOverlay so that they are built by the
 * same button path. The factory passes itself to MultiStateOverlayView and StateView, and because
 * all of its services arrive by field injection, no method should run before injection has
 * completed.
 */
package com.syrovia.wtonative.content.overlays;

import android.content.Context;
import android.graphics.Rect;

import com.syrovia.wtonative.analytics.overlays.OverlayTracker;
import com.syrovia.wtonative.content.AssetView;
import com.syrovia.wtonative.content.CrossfadeView;
import com.syrovia.wtonative.content.IContent;
import com.syrovia.wtonative.content.LoadPriority;
import com.syrovia.wtonative.content.MediaPlaybackManager;
import com.syrovia.wtonative.content.RendererFactory;
import com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService;
import com.syrovia.wtonative.content.overlays.web.WebOverlayView;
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
import com.syrovia.wtonative.foliomodel.VideoOverlay;
import com.syrovia.wtonative.foliomodel.WebviewOverlay;
import com.syrovia.wtonative.folioview.controller.FolioViewUtils;
import com.syrovia.wtonative.folioview.model.FolioViewModel;
import com.syrovia.wtonative.folioview.model.VideoOverlayViewModel;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.instantviewing.InstantViewingUtils;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.pdf.PdfManager;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.ActivityLifecycleService;
import com.syrovia.wtonative.utils.BitmapUtils;
import com.syrovia.wtonative.utils.MediaUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayFactory {

    /**
     * Filled by field injection and never assigned by this class; each service is passed on to the
     * views that need it.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject OverlayBindingActionService _bindingService;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;
    @Inject InstantViewingUtils _instantViewingUtils;

    /**
     * The first matching instanceof test wins, so a class that passes more than one test is built
     * by the earlier branch. Video overlays are not built from the model object itself. They are
     * built from the view model that FolioViewModel returns for this overlay and article, cast to
     * VideoOverlayViewModel.
     */
    public IContent contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore activityDataStore, Orientation orientation) {
        if (overlay instanceof ImageOverlay) {
            return contentForImageOverlay(context, article, (ImageOverlay)overlay, orientation);
        } else if (overlay instanceof HyperlinkOverlay) {
            return contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, activityDataStore, orientation);
        } else if (overlay instanceof MultiStateOverlay) {
            return contentForContainerOverlay(context, article, (MultiStateOverlay)overlay, activityDataStore, orientation);
        } else if (overlay instanceof ButtonOverlay) {
            return contentForButtonOverlay(context, article, (ButtonOverlay)overlay, activityDataStore, orientation);
        } else if (overlay instanceof WebviewOverlay) {
            return new WebOverlayView(context, article, (WebviewOverlay)overlay, activityDataStore, _activityLifecycleService);
        } else if (overlay instanceof VideoOverlay) {
            return new VideoOverlayView(
                    context,
                    article,
                    (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article),
                    orientation,
                    _bindingService,
                    _activityLifecycleService);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            return new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay, orientation);
        } else if (overlay instanceof ImageSequenceOverlay) {
            return new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
        } else if (overlay instanceof ImagePanOverlay) {
            return new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, orientation);
        } else if (overlay instanceof AudioOverlay) {
            return new AudioOverlayView(
                    context,
                    article,
                    (AudioOverlay)overlay,
                    orientation,
                    _bindingService,
                    _executor,
                    _activityLifecycleService,
                    _mediaUtils,
                    _mediaManager,
                    _instantViewingUtils
            );
        }
        // Reached for overlay types with no branch above and for a null overlay, since instanceof
        // is false for null.
        return null;
    }

    private IContent contentForImageOverlay(Context context, Article article,  ImageOverlay overlay, Orientation orientation) {
        CrossfadeView crossfadeView = null;
        AssetView simpleView;
        ImageOverlayView pdfView;
        ImageOverlayView imageOverlayView;

        Asset asset;
        Asset placeholder;
        // Any orientation other than PORTRAIT uses the landscape asset and thumbnail.
        if (orientation == Orientation.PORTRAIT) {
            asset = overlay.portraitAsset;
            placeholder = overlay.portraitPdfThumbnail;
        } else {
            asset = overlay.landscapeAsset;
            placeholder = overlay.landscapePdfThumbnail;
        }

        // A raster asset becomes one AssetView, and a PDF asset becomes a CrossfadeView of layered
        // ImageOverlayViews. Any other asset type, including a null asset, leaves crossfadeView
        // null, so the method returns null.
        if (asset instanceof RasterAsset) {
            simpleView = new AssetView(context, _rendererFactory.rendererForAsset(article, asset), asset, LoadPriority.ContentType.OVERLAY);
            if (overlay.contentDescriptionForAutomation != null) {
                simpleView.setContentDescription(overlay.contentDescriptionForAutomation);
            }
            return simpleView;
        } else if (asset instanceof PdfAsset) {
            ImageOverlayView thumbnailView = null;
            if (placeholder != null) {
                // If we have a low res pdf placeholder, create a view for that
                thumbnailView = new ImageOverlayView(context, article, overlay, placeholder, orientation,
                        _rendererFactory.rendererForAsset(article, placeholder), LoadPriority.ContentType.OVERLAY_BACKGROUND);
            }
            // pdfView and imageOverlayView render the same PDF asset through renderers that differ
            // only in the last flag passed to rendererForPdfAsset. They load at OVERLAY and
            // OVERLAY_VIEWPORT priority, while the thumbnail loads at OVERLAY_BACKGROUND.
            pdfView = new ImageOverlayView(context, article, overlay, asset, orientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, false), LoadPriority.ContentType.OVERLAY);
            imageOverlayView = new ImageOverlayView(context, article, overlay, asset, orientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT);
            // thumbnailView is still null here when there is no placeholder, and it is passed to
            // CrossfadeView as null in that case.
            crossfadeView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, thumbnailView, pdfView, imageOverlayView);

            if (overlay.contentDescriptionForAutomation != null) {
                crossfadeView.setContentDescription(overlay.contentDescriptionForAutomation);
            }
        }
        return crossfadeView;
    }

    private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay overlay, IOverlayDataStore activityDataStore, Orientation orientation) {
        // The hyperlink is copied into a new ButtonOverlay with the same id, bounds and automation
        // description. That button gets one CLICK binding whose action opens the hyperlink's URI
        // and carries its navigation-confirmation flag.
        ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
        buttonOverlay.portraitBounds = overlay.portraitBounds;
        buttonOverlay.landscapeBounds = overlay.landscapeBounds;
        buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

        OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation);
        buttonOverlay.bindings.add(binding);

        // Only the bounds for the current orientation size the button images, and the same asset
        // is stored for both orientations. For example, portrait bounds of 300 by 80 give a 300 by
        // 80 asset for landscape too. These bounds must be non-null whenever an up or down state
        // URI is set.
        Rect bounds = (orientation == Orientation.PORTRAIT) ?
                overlay.portraitBounds : overlay.landscapeBounds;

        // Without an up or down state URI, the matching ButtonOverlay assets are left unset.
        if (overlay.upStateAssetUri != null) {
            Asset upAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
            buttonOverlay.portraitNormalAsset = upAsset;
            buttonOverlay.landscapeNormalAsset = upAsset;
        }
        if (overlay.downStateAssetUri != null) {
            Asset downAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
            buttonOverlay.portraitDownAsset = downAsset;
            buttonOverlay.landscapeDownAsset = downAsset;
        }

        ButtonOverlayView bov = contentForButtonOverlay(context, article, buttonOverlay, activityDataStore, orientation);
        // The button view's own tracking is switched off for every button built from a hyperlink.
        bov.getTracker().setOwnTrackingEnabled(false);
        return bov;
    }

    /**
     * Shared by real button overlays and by the buttons built from hyperlinks in
     * contentForHyperlinkOverlay.
     */
    private ButtonOverlayView  contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore activityDataStore, Orientation orientation) {
        return new ButtonOverlayView(article, overlay, activityDataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
    }

    private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, IOverlayDataStore activityDataStore, Orientation orientation) {
        // Hands this same factory to the multi-state view and gives each view a new
        // PlaySlideshowTaskFactory.
        return new MultiStateOverlayView(
                article,
                overlay,
                activityDataStore,
                context,
                orientation,
                this,
                _activityLifecycleService,
                new MultiStateOverlayView.PlaySlideshowTaskFactory(),
                _signalFactory,
                _threadUtils,
                _bindingService);
    }

    /**
     * Package-private, so only code in this package can call it. It builds a StateView for one
     * state of a multi-state overlay and passes it this factory and the parent's tracker.
     */
    StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore activityDataStore, Orientation orientation, OverlayTracker parentTracker) {
        return new StateView(context, article, state, activityDataStore, orientation, this, _folioViewUtils, _threadUtils, parentTracker);
    }
}
