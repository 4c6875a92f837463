/*
 * Declares the callback interface a Custom Tabs service uses to report events back to the client,
 * plus the receiving-side Binder stub. Incoming transactions reach
 * CustomTabsCallbackStub.onTransact, which checks the interface token, decodes the arguments for
 * the given code in a fixed order and calls the matching interface method that a subclass
 * implements. ParcelUtils encodes a nullable Parcelable as a presence int followed by the object,
 * and both read and write must follow that layout.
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

public interface CustomTabsCallback extends IInterface {
    /**
     * The '$' characters become '.', and both ends of the connection must use this exact string as
     * the interface token or enforceInterface rejects the call.
     */
    public static final String DESCRIPTOR = "android$support$customtabs$ICustomTabsCallback".replace('$', '.');

    void notifyEvent(int eventType, int value, Bundle extras);

    void notifyExtra(String callbackName, Bundle args);

    void onBundleDelivered(Bundle extras);

    void onChannelReady(Bundle extras);

    void onMessage(String message, Bundle extras);

    void onNavigation(int navigationEvent, Bundle extras);

    void onPostMessageChannel(Bundle extras);

    void onReady(Bundle extras);

    void onRelationshipResult(int relation, Uri origin, boolean result, Bundle extras);

    void onResized(int x, int y, int width, int height, int state, Bundle extras);

    Bundle requestExtra(String callbackName, Bundle args);

    public static abstract class ParcelUtils {
        /**
         * Mirrors writeParcelable: a nonzero int means an object follows and the creator reads it,
         * while 0 means null and nothing more is consumed.
         */
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            Object value;
            if(parcel.readInt() != 0) {
                value = creator.createFromParcel(parcel);
            } else {
                value = null;
            }

            return value;
        }

        /**
         * Writes 1 then the object, or a single 0 for null, so the reader can tell null from an
         * empty object.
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

    public static abstract class CustomTabsCallbackStub extends Binder implements CustomTabsCallback {
        public CustomTabsCallbackStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this binder return this
            // object directly when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Codes in this range carry an interface token, so a caller that wrote a different
            // token is rejected before any argument is read.
            if(code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }

            // This code is outside the checked range, so it is answered with the descriptor string
            // without a token check.
            if(code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            } else {
                switch(code) {
                    case 2:
                        // Arguments must be read in the same order the caller wrote them, here the
                        // int and then the presence-flagged Bundle.
                        this.onNavigation(data.readInt(), (Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        break;
                    case 3:
                        this.notifyExtra(data.readString(), (Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        break;
                    case 4:
                        this.onChannelReady((Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        // Only codes 4, 5 and 7 write the no-exception header, so only those
                        // replies carry any data.
                        reply.writeNoException();
                        break;
                    case 5:
                        this.onMessage(data.readString(), (Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        reply.writeNoException();
                        break;
                    case 6:
                        // Reads the relation int, a presence-flagged Uri, an int where any nonzero
                        // value means true, and then the Bundle.
                        this.onRelationshipResult(data.readInt(), (Uri)ParcelUtils.readParcelable(data, Uri.CREATOR), data.readInt() != 0, (Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        break;
                    case 7:
                        Bundle result = this.requestExtra(data.readString(), (Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        reply.writeNoException();
                        // The result follows the header with its presence flag, so a null Bundle
                        // from requestExtra is sent as a single 0.
                        ParcelUtils.writeParcelable(reply, result, 1);
                        break;
                    case 8:
                        this.notifyEvent(data.readInt(), data.readInt(), (Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        break;
                    case 9:
                        this.onReady((Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        break;
                    case 10:
                        this.onResized(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), (Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        break;
                    case 11:
                        this.onPostMessageChannel((Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        break;
                    case 12:
                        this.onBundleDelivered((Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                        break;
                    default:
                        // Unrecognised codes go to Binder's default handling, which decides the
                        // return value.
                        return super.onTransact(code, data, reply, flags);
                }

                return true;
            }
        }
    }
}
