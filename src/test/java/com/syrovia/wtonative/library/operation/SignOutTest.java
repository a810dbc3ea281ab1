package com.syrovia.wtonative.library.operation;

import static com.syrovia.wtonative.library.operation.OperationTestSupport.graph;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.FolioDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    private final LibraryModel _library = graph().get(LibraryModel.class);
    private SignOut _signOut;

    /** A paid folio (free if productId is null) with the given entitlement type. */
    private Folio folio(String id, String productId, String entitlementType) {
        FolioDescriptor d = new FolioDescriptor();
        d.id = id;
        d.productId = productId == null ? id : productId;
        d.isFree = productId == null;
        d.entitlementType = entitlementType;
        d.subscriberId = "someone";
        return new Folio(d);
    }

    /** A sign-out that owns the library, which then holds the given folios. */
    private void prepare(Folio... folios) {
        _signOut = graph().get(OperationFactory.class).createSignOut();
        List<Folio> list = new ArrayList<Folio>();
        for (Folio folio : folios) {
            list.add(folio);
        }
        _library.addFolios(_signOut._key, list);
    }

    @Test
    public void onlineTheRemainingEntitlementsAreAppliedAndTheOthersCleared() throws Exception {
        // The service grants this device one purchase without a signed-in user.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/entitlements", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "{\"entitlements\":[{\"productId\":\"p1\",\"type\":\"purchase\",\"subscriberId\":\"device\"}]}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // No configuration service answers, so the local endpoint is used.
        OperationTestSupport.settings().put(SettingsService.CONFIG_ORIGIN, base + "/config");
        OperationTestSupport.settings().put(SettingsService.ENTITLEMENT_ORIGIN, base);
        OperationTestSupport.setOnline(true);
        Folio p1 = folio("f1", "p1", "subscriber");
        Folio p2 = folio("f2", "p2", "subscriber");
        Folio free = folio("f3", null, "subscriber");
        prepare(p1, p2, free);

        run(_signOut);
        server.stop(0);

        assertNull(_signOut.getThrowable());
        assertEquals("purchase", p1.getEntitlementType());
        assertEquals("device", p1.getSubscriberId());
        assertEquals("", p1.getSubscriberType());
        assertEquals("", p2.getEntitlementType());
        assertEquals("", p2.getSubscriberId());
        assertEquals("subscriber", free.getEntitlementType());
    }

    @Test
    public void offlineOnlyIntegratorEntitlementsAreCleared() throws Exception {
        OperationTestSupport.setOnline(false);
        Folio integrator = folio("f1", "p1", "integrator");
        Folio subscriber = folio("f2", "p2", "subscriber");
        prepare(integrator, subscriber);

        run(_signOut);

        assertNull(_signOut.getThrowable());
        assertEquals("", integrator.getEntitlementType());
        assertEquals("", integrator.getSubscriberId());
        assertEquals("subscriber", subscriber.getEntitlementType());
    }

    @Test
    public void inContentViewerModeFoliosThatAreNotInstalledAreRemoved() throws Exception {
        OperationTestSupport.settings().remove(SettingsService.ACCOUNT_ID);
        Folio installed = folio("f1", "p1", null);
        Folio remote = folio("f2", null, null);
        prepare(installed, remote);
        installed.setInstalled(_signOut._key, true);

        run(_signOut);

        assertNull(_signOut.getThrowable());
        assertTrue(_library.getFolios().containsKey("f1"));
        assertEquals(1, _library.getFolios().size());
        assertNull(_library.getCurrentStateChangingOperation());
    }
}
