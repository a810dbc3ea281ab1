/*
 * Tests SettingsService's typed getters, its fallbacks when keys are removed, and how it completes
 * endpoints from a ConfigService. setUp starts a StubServer on a free port and reads the shipped
 * settings into a map. Each test sets connectivity through the shadow ConnectivityManager before
 * calling newSettingsService. Whether the device is online when the service is built decides
 * whether endpoints are retrieved then or only after a connectivity broadcast. awaitEndpoints
 * polls the ConfigService until retrieval ends.
 */
package com.syrovia.wtonative.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.library.model.Marketplace;
import com.syrovia.wtonative.utils.HttpUtils;
import com.syrovia.wtonative.utils.NetworkUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import dagger.ObjectGraph;
import stubs.StubServer;

/**
 * The settings come from the shipped res/xml/settings.xml. Each test builds its own
 * SettingsService, ConfigService and LocalSettingsReader, so that the one the app built at start
 * does not share their state, and points the configuration service at its own server by changing
 * the reader's map before SettingsService is built.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {
    private StubServer _server;
    private String _base;
    private ObjectGraph _graph;
    private ConfigService _configService;
    private LocalSettingsReader _reader;
    private Map<String, Object> _settings;
    private ConnectivityManager _connectivityManager;

    @Before
    public void setUp() throws IOException {
        _server = StubServer.start(new File("stubs/folios"), 0);
        _base = "http://127.0.0.1:" + _server.getPort();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        _graph = app.getApplicationGraph();
        _connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        _configService = new ConfigService(_graph.get(HttpUtils.class));
        _reader = new LocalSettingsReader(app);
        // The tests later put values into this map after the service is built and still see them
        // through the getters, so the service reads the reader's live map.
        _settings = _reader.getSettings();
        _settings.put(SettingsService.CONFIG_ORIGIN, _base + "/config");
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    private void setOnline(boolean online) {
        // A connected Wi-Fi NetworkInfo stands for online, and a null active network for offline.
        shadowOf(_connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private SettingsService newSettingsService() {
        return new SettingsService(_configService, _reader, _graph.get(BackgroundExecutor.class), _graph.get(NetworkUtils.class));
    }

    /**
     * Retrieval can finish after the constructor returns, so this polls about 5 seconds at most
     * (100 × 50 ms) and then asserts.
     */
    private void awaitEndpoints() throws InterruptedException {
        for (int i = 0; i < 100 && !_configService.hasRetrievedEndpoints(); i++) {
            Thread.sleep(50);
        }
        assertTrue(_configService.hasRetrievedEndpoints());
    }

    @Test
    public void gettersAnswerFromTheShippedFile() {
        setOnline(false);
        SettingsService settings = newSettingsService();
        _settings.put(SettingsService.SCALE_UP_FOLIOS_MAXIMUM, "2");
        // ANALYTICS_ACCOUNT_ID is only a key here that holds "1.5". getInteger gives null for that
        // non-integer string, while getFloat parses it to 1.5.
        _settings.put(SettingsService.ANALYTICS_ACCOUNT_ID, "1.5");

        assertEquals("sample-publisher", settings.getString(SettingsService.ACCOUNT_ID));
        assertEquals(Integer.valueOf(2), settings.getInteger(SettingsService.SCALE_UP_FOLIOS_MAXIMUM));
        assertNull(settings.getInteger(SettingsService.ANALYTICS_ACCOUNT_ID));
        assertEquals(1.5f, settings.getFloat(SettingsService.ANALYTICS_ACCOUNT_ID), 0f);
        assertEquals(Boolean.TRUE, settings.getBoolean(SettingsService.ENABLE_INSTANT_VIEWING));
        // A value that is not a boolean, such as the account id, makes getBoolean return null.
        assertNull(settings.getBoolean(SettingsService.ACCOUNT_ID));
        assertEquals(Marketplace.GOOGLE, settings.getMarketplace());
        assertFalse(settings.isAdobeContentViewer());
        assertTrue(settings.isInstantViewingTurnedOn());
        assertEquals("1024x768,2048x1536", settings.getSupportedRenditionsAsServerString());

        // With the account id gone, the viewer check turns true. With no marketplace,
        // getMarketplace falls back to NONE. "FALSE" in capitals still reads as false.
        _settings.remove(SettingsService.ACCOUNT_ID);
        _settings.remove(SettingsService.MARKETPLACE);
        _settings.put(SettingsService.ENABLE_INSTANT_VIEWING, "FALSE");
        assertTrue(settings.isAdobeContentViewer());
        assertEquals(Marketplace.NONE, settings.getMarketplace());
        assertFalse(settings.isInstantViewingTurnedOn());
    }

    @Test
    public void endpointsAreCompletedFromTheServiceWhenOnlineAtStart() throws Exception {
        setOnline(true);
        // The local origin's path /v2 is kept when the service's url takes over. For example, the
        // service's base plus "/origin" and the local "/v2" give base + "/origin/v2".
        _settings.put(SettingsService.FULFILLMENT_ORIGIN, "http://local.invalid/v2");
        SettingsService settings = newSettingsService();
        awaitEndpoints();

        assertEquals(_base + "/origin/v2", settings.getString(SettingsService.FULFILLMENT_ORIGIN));
        // The shipped value has no path, so the service's URL stays as it is.
        assertEquals(_base + "/edge", settings.getString(SettingsService.FULFILLMENT_EDGE));
    }

    @Test
    public void endpointsAreCompletedWhenTheDeviceComesOnline() throws Exception {
        setOnline(false);
        SettingsService settings = newSettingsService();
        assertFalse(_configService.hasRetrievedEndpoints());

        setOnline(true);
        // Going online alone does not trigger retrieval. The test sends CONNECTIVITY_ACTION and
        // idles the main looper so a registered receiver can see it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        awaitEndpoints();

        // No local origin was set in this test, so the service's url is used as it is.
        assertEquals(_base + "/origin", settings.getString(SettingsService.FULFILLMENT_ORIGIN));
    }

    @Test
    public void failedServiceCallLeavesTheLocalValues() {
        // The server answers nothing at this path, so construction leaves the shipped fulfillment
        // origin in place and no endpoints retrieved.
        _settings.put(SettingsService.CONFIG_ORIGIN, _base + "/no-such-service");
        setOnline(true);
        SettingsService settings = newSettingsService();

        assertEquals("http://127.0.0.1:8765", settings.getString(SettingsService.FULFILLMENT_ORIGIN));
        assertFalse(_configService.hasRetrievedEndpoints());
    }
}
