package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.model.Folio;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bound service through which other apps query the library's folios. The query is a Bundle of
 * QueryBuilder's keys (LIMIT, OFFSET, WHERE, ORDER_BY holding COLUMN_NAME and ASCENDING).
 */
public class ViewerSdkService extends Service {

    private final SdkBinder _binder = new SdkBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    /**
     * In the app's own process {@link #query(Bundle)} is called directly. Another process calls
     * transact with {@link #QUERY}: the data parcel holds the interface descriptor and the query
     * Bundle, and the reply holds a Bundle whose FOLIOS list has one Bundle per folio.
     */
    public static class SdkBinder extends Binder {
        public static final String DESCRIPTOR = "com.adobe.dps.sdk.ViewerSdkService";
        public static final int QUERY = IBinder.FIRST_CALL_TRANSACTION;
        public static final String FOLIOS = "FOLIOS";

        public SdkBinder() {
            attachInterface(null, DESCRIPTOR);
        }

        public List<Folio> query(Bundle queryParams) throws SQLException {
            return QueryBuilder.createQueryBuilder(Folio.getDao(), queryParams).query();
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != QUERY) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle queryParams = data.readBundle(getClass().getClassLoader());
            ArrayList<Bundle> folios = new ArrayList<Bundle>();
            try {
                for (Folio folio : query(queryParams)) {
                    folios.add(toBundle(folio));
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "SDK query failed");
                reply.writeException(new IllegalArgumentException(e.getMessage()));
                return true;
            }
            Bundle result = new Bundle();
            result.putParcelableArrayList(FOLIOS, folios);
            reply.writeNoException();
            reply.writeBundle(result);
            return true;
        }

        private static Bundle toBundle(Folio folio) {
            Bundle bundle = new Bundle();
            bundle.putString("localStorageId", folio.getLocalStorageId());
            bundle.putString("id", folio.getId());
            bundle.putString("productId", folio.getProductId());
            bundle.putString("magazineTitle", folio.getMagazineTitle());
            bundle.putString("folioNumber", folio.getFolioNumber());
            bundle.putString("description", folio.getDescription());
            if (folio.getDate() != null) {
                bundle.putLong("date", folio.getDate().getTime());
            }
            bundle.putBoolean("isFree", folio.isFree());
            bundle.putBoolean("installed", folio.isInstalled());
            bundle.putBoolean("viewable", folio.isViewable());
            return bundle;
        }
    }
}
