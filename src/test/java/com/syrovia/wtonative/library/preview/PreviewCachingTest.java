package com.syrovia.wtonative.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.configuration.LocalSettingsReader;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider.RequestFuture;
import com.syrovia.wtonative.library.preview.PreviewLoadPriority.LoadReason;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.persistence.ApplicationOpenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PreviewCachingTest {
    private StubServer _server;

    @After
    public void tearDown() {
        if (_server != null) {
            _server.stop();
        }
        OpenHelperManager.releaseHelper();
        DaoManager.clearCache();
    }

    private static RequestFuture request(MainApplication app, PreviewDescriptor descriptor) {
        FolioPreviewProvider provider = app.getApplicationGraph().get(FolioPreviewProvider.class);
        RequestFuture future = provider.getPreviewFuture(descriptor, new PreviewLoadPriority(LoadReason.DISPLAY, 0));
        provider.submit(future);
        return future;
    }

    @Test
    public void downloadedPreviewIsCachedOnDiskAndFoundThereAfterANewStart() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        _server = StubServer.start(new File("stubs/folios"), 0);
        app.getApplicationGraph().get(LocalSettingsReader.class).getSettings()
                .put(SettingsService.CONFIG_ORIGIN, "http://127.0.0.1:" + _server.getPort() + "/config");
        Folio folio = PreviewFulfillmentTest.folio("spring");
        FolioPreviewProvider provider = app.getApplicationGraph().get(FolioPreviewProvider.class);
        provider.setPortraitWidthToCache(120);
        provider.setFoliosToCacheOnDisk(new ArrayList<Folio>(Collections.singletonList(folio)));
        PreviewDescriptor descriptor = PreviewDescriptor.forFolio(folio, Orientation.PORTRAIT, 120);

        assertNotNull(request(app, descriptor).get(10, TimeUnit.SECONDS));
        Dao<FolioPreviewRecord, Integer> dao = app.getApplicationGraph().get(ApplicationOpenHelper.class)
                .getDao(FolioPreviewRecord.class);
        for (int i = 0; i < 50 && dao.countOf() == 0; i++) {
            Thread.sleep(100);
        }
        List<FolioPreviewRecord> records = dao.queryForAll();
        assertEquals(1, records.size());
        assertEquals("spring", records.get(0).folioId);
        assertTrue(records.get(0).cachedImageFile.exists());

        // A new start with no server: only the disk cache can answer.
        _server.stop();
        _server = null;
        OpenHelperManager.releaseHelper();
        DaoManager.clearCache();
        Method init = MainApplication.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(app);
        app.getApplicationGraph().get(LocalSettingsReader.class).getSettings()
                .put(SettingsService.CONFIG_ORIGIN, "http://127.0.0.1:1/config");
        assertNotNull(request(app, descriptor).get(10, TimeUnit.SECONDS));
    }
}
