/*
 * Exercises the SDK service's binder query end to end under Robolectric. Four folios are
 * persisted, the service is bound in-process, and a QUERY transaction carries a bundle with a
 * limit, an ordering and a where clause. The reply is unpacked as a client app would unpack it,
 * and only the returned folio ids are compared.
 */
package com.adobe.dps.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.FolioDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewerSdkServiceTest {

    // The helper is process-wide; the next test's app must build its own.
    @After
    public void dropDatabaseHelper() {
        OpenHelperManager.setHelper(null);
    }

    private static void store(String id, String title, boolean free) throws Exception {
        FolioDescriptor d = new FolioDescriptor();
        d.id = id;
        d.magazineTitle = title;
        d.productId = "sdk";
        d.isFree = free;
        new Folio(d).persist();
    }

    @Test
    public void anotherAppQueriesFoliosWithLimitOrderAndWhere() throws Exception {
        // Alpha is free but comes third in descending title order, so the limit of 2 is what drops
        // it.
        store("a", "Alpha", true);
        // Omega would sort first descending; only the isFree condition keeps it out.
        store("b", "Omega", false);
        store("c", "Gamma", true);
        store("d", "Delta", true);

        // onBind hands back the binder object itself, so transact calls into the service
        // in-process.
        IBinder binder = Robolectric.buildService(ViewerSdkService.class).create().get().onBind(new Intent());

        Bundle orderBy = new Bundle();
        orderBy.putString(QueryBuilder.COLUMN_NAME, "magazineTitle");
        orderBy.putBoolean(QueryBuilder.ASCENDING, false);
        Bundle query = new Bundle();
        query.putLong(QueryBuilder.LIMIT, 2);
        query.putBundle(QueryBuilder.ORDER_BY, orderBy);
        query.putString(QueryBuilder.WHERE, "isFree = 1 AND productId = 'sdk'");

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token and then the bundle are written in the order the binder reads them. Rewinding
        // to position 0 makes the read start at the token, not at the end of the writes.
        data.writeInterfaceToken(ViewerSdkService.SdkBinder.DESCRIPTOR);
        data.writeBundle(query);
        data.setDataPosition(0);
        binder.transact(ViewerSdkService.SdkBinder.QUERY, data, reply, 0);
        reply.setDataPosition(0);
        // Rethrows any exception the service wrote into the reply, so a service failure fails the
        // test here and not at a confusing read.
        reply.readException();
        // The class loader is needed to unparcel the nested folio bundles.
        ArrayList<Bundle> folios = reply.readBundle(getClass().getClassLoader())
                .getParcelableArrayList(ViewerSdkService.SdkBinder.FOLIOS);

        List<String> ids = new ArrayList<String>();
        for (Bundle folio : folios) {
            ids.add(folio.getString("id"));
        }
        // Free folios by title, descending, first two: Gamma, Delta.
        assertEquals(java.util.Arrays.asList("c", "d"), ids);
    }
}
