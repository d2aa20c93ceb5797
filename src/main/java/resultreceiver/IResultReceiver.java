/*
 * Defines a one-method Binder interface that sends a result code and an optional Bundle. Stub is
 * the receiving side: it unpacks FIRST_CALL_TRANSACTION calls into onReceiveResult. asInterface
 * returns the object itself for an in-process binder, or otherwise a Proxy that sends the call
 * one-way. Both sides must use the same order: interface token, int code, then a presence flag
 * with the Bundle following only when the flag is nonzero.
 */
package resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {

    void onReceiveResult(int resultCode, Bundle resultData);

    class ParcelHelper {

        /**
         * Reads the presence flag the Proxy writes. A flag of 0 yields null, and any other value
         * means a parcelled object follows.
         */
        private static <T> T readNullable(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }

    abstract class Stub extends Binder implements IResultReceiver {

        public Stub() {
            // Registering the descriptor makes queryLocalInterface return this object within its
            // own process.
            this.attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static IResultReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
                return (iin != null && iin instanceof IResultReceiver)
                        ? (IResultReceiver) iin : new Stub.Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only call-range codes carry the interface token, so system codes such as
            // INTERFACE_TRANSACTION skip the check. A mismatched token throws.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("android.support.v4.os.IResultReceiver");
            }

            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;

                case FIRST_CALL_TRANSACTION:
                    // The call is one-way, so nothing is written to reply.
                    int arg0 = data.readInt();
                    Bundle arg1 = ParcelHelper.readNullable(data, Bundle.CREATOR);
                    this.onReceiveResult(arg0, arg1);
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IResultReceiver {

            private IBinder binder;

            Proxy(IBinder obj) {
                this.binder = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    data.writeInt(resultCode);
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting, so the reply parcel is null.
                    this.binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // the remote side is gone, so the result is dropped
                } finally {
                    data.recycle();
                }
            }
        }
    }

}
