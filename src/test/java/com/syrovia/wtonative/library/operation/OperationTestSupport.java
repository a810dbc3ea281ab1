/*
 * Helpers shared by the operation tests, all reached through the application's Dagger object
 * graph. run starts an operation on the app's BackgroundExecutor and blocks up to ten seconds for
 * its work-done signal. settings uses reflection to reach SettingsService's private map, so tests
 * can repoint configuration origins or drop keys. startStubServer combines that with a local
 * server that serves stubs/folios. setOnline sets Robolectric's active network, and writeFolio and
 * readFolio build a folio tree on disk and parse it with the app's FolioXmlReader.
 */
package com.syrovia.wtonative.library.operation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dagger.ObjectGraph;
import stubs.StubServer;

/**
 * Shared steps of the operation tests: running an operation to its end, the stand-in server and
 * the network state, and small folios in the Folio.xml format.
 */
class OperationTestSupport {

    static ObjectGraph graph() {
        // The graph is looked up on every call, so callers get the current one even after the
        // application has been initialised again.
        return MainApplication.getApplication().getApplicationGraph();
    }

    /** Starts the operation on the app's executor and waits for its work-done signal. */
    static <T, O extends Operation<T>> O run(O operation) throws Exception {
        final LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
        // The handler is registered before start, so a dispatch that comes quickly is not missed.
        operation.getWorkDoneSignal().addOnce(new Signal.Handler<Operation<T>>() {
            @Override
            public void onDispatch(Operation<T> op) {
                done.add(op);
            }
        });
        operation.start(graph().get(BackgroundExecutor.class));
        // The ten-second limit fails the test instead of hanging it. The operation is returned so
        // that callers can check its throwable and results.
        assertTrue("work-done was not dispatched", done.poll(10, TimeUnit.SECONDS) != null);
        return operation;
    }

    /** The app's own settings map, which its SettingsService reads. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> settings() {
        try {
            // The private field is found by its name "_settings", so renaming that field breaks
            // every test that calls this.
            Field settings = SettingsService.class.getDeclaredField("_settings");
            settings.setAccessible(true);
            return (Map<String, Object>) settings.get(graph().get(SettingsService.class));
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked so that callers need no reflection handling.
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in server with the sample folios, with the app's configuration pointed at it. */
    static StubServer startStubServer() throws IOException {
        // getPort reports the port the server actually listens on, and the configuration origin
        // below is built from it.
        StubServer server = StubServer.start(new File("stubs/folios"), 0);
        settings().put(SettingsService.CONFIG_ORIGIN, "http://127.0.0.1:" + server.getPort() + "/config");
        return server;
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online sets a connected Wi-Fi NetworkInfo as the active network. Offline sets no active
        // network at all.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** An article whose id starts with "missing" gets no article Folio.xml. */
    static File writeFolio(File root, boolean rightBinding, String... articleIds) throws IOException {
        // The top-level id is the directory name, and rightBinding is written as true or false.
        // For example, writeFolio(dir "f", false, "a1") writes <folio id="f"
        // rightBinding="false"><article id="a1" title="a1"/></folio>, plus f/a1/Folio.xml holding
        // one 768x1024 portrait tile.
        StringBuilder xml = new StringBuilder("<folio id=\"" + root.getName() + "\" rightBinding=\"" + rightBinding + "\">");
        for (String id : articleIds) {
            xml.append("<article id=\"").append(id).append("\" title=\"").append(id).append("\"/>");
            File dir = new File(root, id);
            // Every article directory is created, including those that receive no Folio.xml.
            dir.mkdirs();
            if (!id.startsWith("missing")) {
                write(new File(dir, "Folio.xml"), "<article id=\"" + id + "\"><portrait><tile>"
                        + "<content uri=\"page.png\" width=\"768\" height=\"1024\"/></tile></portrait></article>");
            }
        }
        // The top-level file is written last, after every article directory exists.
        write(new File(root, "Folio.xml"), xml.append("</folio>").toString());
        return root;
    }

    static Folio readFolio(File root) throws Exception {
        InputStream in = new FileInputStream(new File(root, "Folio.xml"));
        // The stream is closed in finally even when parsing throws.
        try {
            return graph().get(FolioXmlReader.class).readTopLevelFolioXml(in, Uri.fromFile(root));
        } finally {
            in.close();
        }
    }

    private static void write(File file, String text) throws IOException {
        FileWriter out = new FileWriter(file);
        // Every written file starts with the XML declaration ahead of the given text.
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + text);
        out.close();
    }
}
