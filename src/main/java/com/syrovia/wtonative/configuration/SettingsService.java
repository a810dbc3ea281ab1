/*
 * Holds the app's key/value settings, read once from LocalSettingsReader, and lays the endpoint
 * URLs fetched from ConfigService over them. If the device is online at construction, the
 * refresher runs on BackgroundExecutor; otherwise a network-change handler waits until the device
 * is online and starts it then. getString also runs the refresher synchronously on the calling
 * thread when an endpoint key is asked for before the endpoints have been retrieved. The typed
 * getters all parse the string returned by getString, and they share one settings map with the
 * refresher, which writes into it.
 */
package com.syrovia.wtonative.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.TargetDimension;
import com.syrovia.wtonative.library.model.Marketplace;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.NetworkUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingsService {
    // Settings keys.
    public static final String TITLE_DISPLAY_PROPERTY = "TitleDisplayProperty";
    public static final String TITLE_PUBLICATION_NAME = "PublicationName";
    public static final String TITLE_FOLIO_NUMBER = "FolioNumber";
    public static final String AUTO_OPEN_FOLIO_AFTER_DOWNLOAD = "AutoOpenFolioAfterDownload";
    public static final String PROMPT_ON_UPDATED_FOLIOS = "PromptOnUpdatedFolios";
    public static final String ACCOUNT_ID = "AccountId";
    public static final String INTEGRATOR_ID = "IntegratorId";
    public static final String SCALE_UP_FOLIOS_MAXIMUM = "ScaleUpFoliosMaximum";
    public static final String ANALYTICS_ACCOUNT_ID = "Analytics/AccountId";
    public static final String ANALYTICS_PUBLICATION_ID = "Analytics/PublicationId";
    public static final String ANALYTICS_SEGMENT_ID = "Analytics/SegmentId";
    public static final String ANALYTICS_SHOW_OPTIN_DIALOG = "Analytics/ShowOptInDialog";
    public static final String MARKETPLACE = "Marketplace";
    public static final String CREATE_ACCOUNT_URL = "SignInUi/CreateAccountUrl";
    public static final String FORGOT_PASSWORD_URL = "SignInUi/ForgotPasswordUrl";
    public static final String PRIVACY_POLICY_URL = "PrivacyPolicyUrl";
    public static final String SOCIAL_CONTENT_EDGE = "Endpoints/SocialContentEdge";
    public static final String FULFILLMENT_EDGE = "Endpoints/FulfillmentEdge";
    public static final String FULFILLMENT_ORIGIN = "Endpoints/FulfillmentOrigin";
    public static final String ENTITLEMENT_ORIGIN = "Endpoints/EntitlementOrigin";
    public static final String EXPLODED_CONTENT_SERVICE = "Endpoints/ExplodedContentService";
    public static final String CONFIG_ORIGIN = "Endpoints/ConfigurationServiceOrigin";
    public static final String ENABLE_INSTANT_VIEWING = "EnableInstantViewing";
    public static final String ENTITLEMENT_BANNER_AUTO_HIDE = "AutoHideEntitlementBanner";
    public static final String DIRECT_ENTITLEMENT_ENDPOINT = "Endpoints/DirectEntitlement";
    public static final String AMAZON_DEFAULTSUB = "Marketplace/Amazon/DefaultSubscription";

    // Settings values.
    static final String GOOGLEPLAY_TAG = "GooglePlay";
    static final String AMAZON_TAG = "Amazon";
    static final String SAMSUNG_TAG = "Samsung";
    /**
     * Used as a key into the settings map by getSupportedRenditions.
     */
    static final String SUPPORTED_RENDITIONS_TAG= "SupportedRenditions";

    // Endpoint map
    static Map<String, String> _endpointMap = new HashMap<String, String>();
    static {
        // Maps each endpoint setting key to the name under which the configuration service
        // response lists that endpoint. Only these keys are overwritten by the refresher, and only
        // these keys trigger a refresh in getString.
        _endpointMap.put(SettingsService.DIRECT_ENTITLEMENT_ENDPOINT,  "external_signin");
        _endpointMap.put(SettingsService.EXPLODED_CONTENT_SERVICE,  "exploded_content");
        _endpointMap.put(SettingsService.FULFILLMENT_EDGE, "edge");
        _endpointMap.put(SettingsService.FULFILLMENT_ORIGIN, "origin");
        _endpointMap.put(SettingsService.ENTITLEMENT_ORIGIN, "entitlement");
    }

    private LocalSettingsReader _localSettingsReader;
    private ConfigService _configService;
    private NetworkUtils _networkUtils;
    /**
     * The map returned by the reader, written to in place by the refresher; values are read as
     * strings, except the renditions entry, which is read as a collection.
     */
    private Map<String, Object> _settings;
    private BackgroundExecutor _backgroundExecutor;

    @Inject
    public SettingsService(ConfigService configService, LocalSettingsReader localSettingsReader,
                           BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
        this._configService = configService;
        this._localSettingsReader = localSettingsReader;
        this._backgroundExecutor = backgroundExecutor;
        this._networkUtils = networkUtils;
        // Uses the refresher and handler fields declared below; Java runs instance field
        // initializers before the constructor body, so both are already set here.
        this._settings = this._localSettingsReader.getSettings();
        if (_networkUtils.isOnline()) {
            this._backgroundExecutor.execute(_endpointSettingsRefresher);
        } else {
            // If the device is offline at this point, only a later network change can start the
            // refresh.
            this._networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        }
    }

    /**
     * Fetches the viewer-role endpoints once and merges them into _settings, then stops listening
     * for network changes.
     */
    private Runnable _endpointSettingsRefresher = new Runnable() {
        // Synchronized on this Runnable so a background run and a synchronous run from getString
        // can't merge at the same time; whichever enters second sees hasRetrievedEndpoints true
        // and does nothing.
        @Override
        public synchronized void run() {
            if (!_configService.hasRetrievedEndpoints()) {
                // These getString calls use keys that are not in _endpointMap, so they never
                // re-enter this refresher.
                ConfigService.ViewerRoleResponse configResponse =_configService.getViewerRoleEndpoints(
                        getString(CONFIG_ORIGIN),
                        getString(ACCOUNT_ID),
                        getString(INTEGRATOR_ID),
                        null);
                // A failed fetch leaves the endpoints unretrieved; returning here keeps the
                // network handler registered, so the next change while online retries.
                if (!_configService.hasRetrievedEndpoints()) {
                    return;
                }
                DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
                for (Map.Entry<String, String> entry : _endpointMap.entrySet()) {
                    DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + configResponse.endpoints.get(entry.getValue()));
                    String url = configResponse.endpoints.get(entry.getValue());
                    if (_settings.containsKey(entry.getKey())) {
                        url = replaceRootPath(url, _settings.get(entry.getKey()).toString());
                    }
                    _settings.put(entry.getKey(), url);
                }
                // Once the endpoints are merged, further network changes no longer trigger a
                // refresh.
                _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
            }
        }
    };

    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(NetworkInfo networkInfo) {
            if (_networkUtils.isOnline()) {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
        }
    };

    /**
     * If either URL fails to parse, the local setting is returned unchanged. The result keeps the
     * service URL's protocol, host, port and path plus the setting's path, and drops both query
     * strings; a port of -1 (none given) leaves the scheme default.
     */
    private String replaceRootPath(String serviceUrl, String settingUrl){
        URL oldUrl, newUrl;
        try {
            oldUrl = new URL(serviceUrl);
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service."  + serviceUrl);
            return settingUrl;
        }
        try {
            newUrl = new URL(settingUrl);
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting."  + settingUrl);
            return  settingUrl;
        }
        // Fallback if composing the URL fails: the service URL itself.
        String returnUrl = oldUrl.toString();
        try {
            returnUrl = new URL(oldUrl.getProtocol(), oldUrl.getHost(), oldUrl.getPort(), oldUrl.getPath() + newUrl.getPath()).toString();
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
            return returnUrl;
        }

        return returnUrl;
    }

    /**
     * Returns the stored value, or null if the key is absent. It may block on a network call,
     * because an endpoint key requested before the endpoints are retrieved runs the refresher on
     * this thread.
     */
    public String getString(String key) {
        // Call refresh endpoint if we want endpoint configuration so that we have the right settings map.
        if (!_configService.hasRetrievedEndpoints()
                && _endpointMap.containsKey(key)
                && _networkUtils.isOnline()) {
            _endpointSettingsRefresher.run();
        }

        return (String) this._settings.get(key);
    }

    /**
     * Returns null when the key is missing or the text is not a plain integer; for example, "12"
     * gives 12, while "12.5" or "" give null.
     */
    public Integer getInteger(String key) {
        String valueString = getString(key);
        if (valueString != null) {
            return Ints.tryParse(valueString);
        }

        return null;
    }

    /**
     * Same contract using Floats.tryParse: "1.5" gives 1.5f, and "abc" gives null.
     */
    public Float getFloat(String key) {
        String valueString = getString(key);
        if (valueString != null) {
            return Floats.tryParse(valueString);
        }

        return null;
    }

    /**
     * Three-valued: only "true" or "false", in any letter case, map to a value; "yes", "1" or a
     * missing key give null.
     */
    public Boolean getBoolean(String key) {
        String valueString = getString(key);
        if (valueString != null) {
            if ("true".equalsIgnoreCase(valueString)) {
                return true;
            } else if ("false".equalsIgnoreCase(valueString)) {
                return false;
            }
        }

        return null;
    }

    /**
     * A missing tag makes equals throw NullPointerException, which is caught below, so that case
     * also yields NONE. GOOGLEPLAY_TAG and SAMSUNG_TAG map to their own values, and every other
     * tag maps to NONE.
     */
    public Marketplace getMarketplace() {
        Marketplace marketplace;

        try {
            String marketplaceTag = getString(MARKETPLACE);
            if (marketplaceTag.equals(GOOGLEPLAY_TAG)) {
                marketplace = Marketplace.GOOGLE;
            } else if (marketplaceTag.equals(SAMSUNG_TAG)) {
                marketplace = Marketplace.SAMSUNG;
            } else {
                marketplace = Marketplace.NONE;
            }
        } catch (Throwable e) {
            marketplace = Marketplace.NONE;
        }

        return marketplace;
    }

    /**
     * Unchecked cast of the raw map entry. This key is not an endpoint key, so reading it never
     * triggers a refresh.
     */
    public Collection<TargetDimension> getSupportedRenditions() {
        return (Collection<TargetDimension>) _settings.get(SUPPORTED_RENDITIONS_TAG);
    }

    /**
     * Joins each dimension's toString with commas, so two entries give "a,b"; returns null for a
     * missing or empty collection.
     */
    public String getSupportedRenditionsAsServerString() {
        Collection<TargetDimension> rendition = getSupportedRenditions();

        if(rendition != null && rendition.size() > 0) {
            return Joiner.on(",").join(rendition);
        } else {
            return null;
        }
    }

    public boolean isAdobeContentViewer() {
        // If the account id is not set, the app is considered to be an "Adobe Content Viewer".
        return Strings.isNullOrEmpty(getString(SettingsService.ACCOUNT_ID));
    }

    /**
     * Requires the setting to be exactly true and the exploded content endpoint to be non-empty.
     * That endpoint key is in _endpointMap, so this check can run the refresher synchronously.
     */
    public boolean isInstantViewingTurnedOn() {
        Boolean enableIVSetting = getBoolean(SettingsService.ENABLE_INSTANT_VIEWING);

        boolean isIVOn = false;
        if (enableIVSetting != null && enableIVSetting) {
            String instantViewingServer = getString(SettingsService.EXPLODED_CONTENT_SERVICE);
            if (instantViewingServer != null && !instantViewingServer.isEmpty()) {
                isIVOn = true;
            }
        }

        return isIVOn;
    }

}
