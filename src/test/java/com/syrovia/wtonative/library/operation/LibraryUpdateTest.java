/*
 * Runs a library update against the local sample server and checks both the merged library and
 * what the view model shows. The test seeds the library model with three local folios and marks
 * two of them installed, using the update's own key. It then runs the update until its work-done
 * signal fires and waits for the view model's changed signal before reading its displayable list.
 * The checks cover three things: an uninstalled folio that the service does not list is dropped,
 * the service's price, entitlement and orientation data land on "summer", and the shown folios are
 * filtered and ordered as expected.
 */
package com.syrovia.wtonative.library.operation;

import static com.syrovia.wtonative.library.operation.OperationTestSupport.graph;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrovia.wtonative.foliomodel.SupportedOrientations;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.model.LibraryViewModel;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.FolioDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {

    /**
     * Builds a folio whose product id equals its id. Only isFree varies, and it decides whether
     * the paid-folio filter can hide the folio when it has no price or entitlement.
     */
    private static Folio folio(String id, boolean isFree) {
        FolioDescriptor d = new FolioDescriptor();
        d.id = id;
        d.productId = id;
        d.isFree = isFree;
        return new Folio(d);
    }

    @Test
    public void theUpdatedLibraryIsShownFilteredAndSorted() throws Exception {
        StubServer server = OperationTestSupport.startStubServer();
        try {
            LibraryModel library = graph().get(LibraryModel.class);
            LibraryViewModel viewModel = graph().get(LibraryViewModel.class);
            // The count is one, so the first changed dispatch releases the wait. This makes
            // getDisplayableFolios run only after the view model has reacted to the update.
            final CountDownLatch shown = new CountDownLatch(1);
            viewModel.getChangedSignal().add(payload -> shown.countDown());

            LibraryUpdate update = graph().get(OperationFactory.class).createLibraryUpdate();
            // The update's provider must be signed in before the run. SignInTest shows that the
            // same user with the wrong password is refused.
            assertTrue(update._authenticationProvider.signIn("reader", "sample-reader"));
            // Installed folios stay in the library even when the service no longer lists them.
            Folio undated = folio("undated", true);
            Folio unpriced = folio("unpriced", false);
            List<Folio> local = new ArrayList<Folio>(Arrays.asList(undated, unpriced, folio("gone", true)));
            // The folios are added and marked installed with update._key before the run starts.
            // "gone" is added but never marked installed.
            library.addFolios(update._key, local);
            undated.setInstalled(update._key, true);
            unpriced.setInstalled(update._key, true);

            // run blocks until work-done has fired or ten seconds have passed, so the library
            // checks below see the finished update.
            run(update);
            assertNull(update.getThrowable());
            assertTrue(shown.await(10, TimeUnit.SECONDS));

            // "gone" was local, not installed and not listed by the service, so the update removes
            // it.
            assertFalse(library.getFolios().containsKey("gone"));
            Folio summer = library.getFolios().get("summer");
            assertEquals("$1.99", summer.getPrice());
            assertEquals("purchase", summer.getEntitlementType());
            assertEquals(SupportedOrientations.PORTRAIT_ONLY, summer.getSupportedOrientations());
            // No date first, then the newest; a paid folio with no price or entitlement is hidden.
            assertEquals(Arrays.asList(undated, summer, library.getFolios().get("spring")),
                    viewModel.getDisplayableFolios());
        } finally {
            // Stopped in finally so that a failed assertion still frees the server and its port
            // for later tests.
            server.stop();
        }
    }
}
