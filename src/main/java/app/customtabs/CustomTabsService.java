/*
 * Declares the client-side interface to a Custom Tabs service and turns each call into a Binder
 * transaction. asInterface returns the service object itself when it lives in the caller's process
 * and otherwise wraps the binder in CustomTabsServiceProxy. Each proxy method writes the interface
 * token, then its arguments through ParcelWriter, sends a fixed transaction code, rethrows any
 * remote exception and reads a boolean reply encoded as an int. The argument order and codes must
 * match what the service side decodes.
 */
package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface CustomTabsService extends IInterface {
    public static final String DESCRIPTOR = "android$support$customtabs$ICustomTabsService".replace('$', '.');

    boolean prefetchUrl(CustomTabsCallback callback, Uri uri, Bundle extras, List bundles) throws RemoteException;

    boolean startSession(CustomTabsCallback callback) throws RemoteException;

    boolean validateRelation(CustomTabsCallback callback, Bundle extras) throws RemoteException;

    boolean warmUp(long flags) throws RemoteException;

    public static abstract class ParcelWriter {
        /**
         * A null list is written as -1; otherwise the size comes first and then each element with
         * its presence flag, so two bundles become 2, 1, bundle, 1, bundle. Each element is cast
         * to Parcelable, so any other element type throws ClassCastException.
         */
        private static void writeList(Parcel parcel, List list, int flags) {
            if(list == null) {
                parcel.writeInt(-1);
            } else {
                int size = list.size();
                parcel.writeInt(size);

                for(int index = 0; index < size; ++index) {
                    writeParcelable(parcel, (Parcelable)list.get(index), flags);
                }
            }

        }

        /**
         * Same layout as the callback side: 1 followed by the object, or 0 for null.
         */
        private static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if(parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }

        }
    }

    public static abstract class CustomTabsServiceStub extends Binder implements CustomTabsService {
        /**
         * Returns null for a null binder. It returns the local object only when one is registered
         * under DESCRIPTOR and implements this interface; otherwise every call goes through a
         * proxy.
         */
        public static CustomTabsService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            } else {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                return (local != null && local instanceof CustomTabsService?(CustomTabsService)local: new CustomTabsServiceStub.CustomTabsServiceProxy(binder));
            }
        }

        private static class CustomTabsServiceProxy implements CustomTabsService {
            /**
             * Binder of the remote service; every proxy method transacts on it.
             */
            private IBinder remote;

            CustomTabsServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean prefetchUrl(CustomTabsCallback callback, Uri uri, Bundle extras, List bundles) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder so the service can call the client back through
                    // the CustomTabsCallback stub.
                    data.writeStrongInterface(callback);
                    ParcelWriter.writeParcelable(data, uri, 0);
                    ParcelWriter.writeParcelable(data, extras, 0);
                    ParcelWriter.writeList(data, bundles, 0);
                    IBinder binder = this.remote;
                    // Code 4 selects prefetchUrl on the service side, so it must match the
                    // service's dispatch.
                    byte code = 4;
                    binder.transact(code, data, reply, 0);
                    // Rethrows any exception the service reported before the result int is read.
                    reply.readException();
                    // The service answers with an int, and any nonzero value means true.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean startSession(CustomTabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    IBinder binder = this.remote;
                    // Code 3 selects startSession.
                    byte code = 3;
                    binder.transact(code, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean validateRelation(CustomTabsCallback callback, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    ParcelWriter.writeParcelable(data, extras, 0);
                    IBinder binder = this.remote;
                    // Code 10 selects validateRelation, which sends only the callback and a
                    // presence-flagged Bundle.
                    byte code = 10;
                    binder.transact(code, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean warmUp(long flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flags go as a full 64-bit long, and no callback is sent for this call.
                    data.writeLong(flags);
                    IBinder binder = this.remote;
                    // Code 2 selects warmUp.
                    byte code = 2;
                    binder.transact(code, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
