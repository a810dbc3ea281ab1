/*
 * Checks what a sign-out does to folio entitlements in three setups: online with an entitlement
 * service, offline, and with no account id. Each test seeds the shared LibraryModel with folios
 * through prepare, runs the operation, then reads the folios' entitlement fields. Every folio from
 * folio() starts with subscriber id "someone", so an emptied or replaced value shows that the
 * sign-out touched it.
 */
package com.syrovia.wtonative.library.operation;

import static com.syrovia.wtonative.library.operation.OperationTestSupport.graph;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.run;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.FolioDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    /**
     * The library comes from the application graph when the test instance is built.
     */
    private final LibraryModel _library = graph().get(LibraryModel.class);
    private SignOut _signOut;

    /** A paid folio (free without a product id) with the given entitlement type. */
    private static Folio folio(String id, String productId, String entitlementType) {
        FolioDescriptor d = new FolioDescriptor();
        d.id = id;
        // Without a product id, the folio reuses its id as product id and is marked free.
        d.productId = productId == null ? id : productId;
        d.isFree = productId == null;
        d.entitlementType = entitlementType;
        d.subscriberId = "someone";
        return new Folio(d);
    }

    /** A sign-out that owns the library, which then holds the given folios. */
    private void prepare(Folio... folios) {
        // prepare must run before run(_signOut), because the folios are added under this
        // sign-out's key.
        _signOut = graph().get(OperationFactory.class).createSignOut();
        _library.addFolios(_signOut._key, Arrays.asList(folios));
    }

    @Test
    public void onlineTheRemainingEntitlementsAreAppliedAndTheOthersCleared() throws Exception {
        // This service grants one purchase without a signed-in user.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request on this path with the same single purchase entitlement for product
        // p1.
        server.createContext("/entitlements", exchange -> {
            byte[] body = "{\"entitlements\":[{\"productId\":\"p1\",\"type\":\"purchase\",\"subscriberId\":\"device\"}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server was bound to port 0, so the real port is read back here.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // No configuration service answers there, so the local endpoint stays.
        settings().put(SettingsService.CONFIG_ORIGIN, base + "/config");
        // The entitlement origin is the base address, under which the handler listens on
        // "/entitlements".
        settings().put(SettingsService.ENTITLEMENT_ORIGIN, base);
        // Marked online so that the sign-out asks the entitlement service.
        OperationTestSupport.setOnline(true);
        Folio p1 = folio("f1", "p1", "subscriber");
        Folio p2 = folio("f2", "p2", "subscriber");
        Folio free = folio("f3", null, "subscriber");
        prepare(p1, p2, free);

        run(_signOut);
        // Stopped with no delay once the operation has finished.
        server.stop(0);

        assertNull(_signOut.getThrowable());
        // p1 is in the response, so its type and subscriber id are taken from it.
        assertEquals("purchase", p1.getEntitlementType());
        assertEquals("device", p1.getSubscriberId());
        // p2 is absent from the response, so both fields are cleared to empty strings.
        assertEquals("", p2.getEntitlementType());
        assertEquals("", p2.getSubscriberId());
        // The free folio keeps its entitlement type.
        assertEquals("subscriber", free.getEntitlementType());
    }

    @Test
    public void offlineOnlyIntegratorEntitlementsAreCleared() throws Exception {
        OperationTestSupport.setOnline(false);
        // Offline, the integrator folio has its type and subscriber id emptied, while the
        // subscriber folio keeps its type.
        Folio integrator = folio("f1", "p1", "integrator");
        Folio subscriber = folio("f2", "p2", "subscriber");
        prepare(integrator, subscriber);

        run(_signOut);

        assertEquals("", integrator.getEntitlementType());
        assertEquals("", integrator.getSubscriberId());
        assertEquals("subscriber", subscriber.getEntitlementType());
    }

    @Test
    public void inContentViewerModeFoliosThatAreNotInstalledAreRemoved() throws Exception {
        // Removing ACCOUNT_ID selects the content viewer mode named by this test.
        settings().remove(SettingsService.ACCOUNT_ID);
        Folio installed = folio("f1", "p1", null);
        prepare(installed, folio("f2", null, null));
        // Only f1 is marked installed, so f2, which is free and not installed, is expected to go.
        installed.setInstalled(_signOut._key, true);

        run(_signOut);

        assertNull(_signOut.getThrowable());
        // Only f1 remains in the library.
        assertEquals(Arrays.asList("f1"), Arrays.asList(_library.getFolios().keySet().toArray()));
        // When the sign-out ends, the library no longer names an operation changing its state.
        assertNull(_library.getCurrentStateChangingOperation());
    }
}
