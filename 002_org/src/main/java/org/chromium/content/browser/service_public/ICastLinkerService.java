/*
 * Defines the hall service's remote calls and carries them over a Binder by hand. Stub is the
 * service side: onTransact reads each call's arguments from the Parcel in a fixed order, runs the
 * abstract method, and writes the reply. Proxy is the client side and writes arguments and reads
 * results in that same order, so the two must always change together. asInterface joins them,
 * returning the service object itself in the same process and a Proxy around the binder otherwise.
 */
package org.chromium.content.browser.service_public;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The hall service's binder for the SDK core's Messenger IPC (MessengerClient). Written the way the
 * aidl tool writes an interface, so that Stub.asInterface works in and across processes.
 */
public interface ICastLinkerService extends IInterface {
    public static abstract class Stub extends Binder implements ICastLinkerService {
        /**
         * Sent as the interface token at the start of every call and checked by enforceInterface,
         * so both sides must use the same text.
         */
        private static final String DESCRIPTOR =
                "org.chromium.content.browser.service_public.ICastLinkerService";

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface find
            // it through a binder in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICastLinkerService asInterface(IBinder obj) {
            if (obj == null) return null;
            // A non-null local interface means the caller shares the service's process, so calls
            // go straight to the object with no parcels at all.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ICastLinkerService)) {
                return (ICastLinkerService) iin;
            }
            // A new Proxy is built on every asInterface call and holds nothing but the remote
            // binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder; Proxy returns the remote binder instead.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the platform's descriptor query and carries no interface
            // token, so it is answered before enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range from GetMessenger to GetIndex go to Binder's default
            // handling; this check relies on the eleven codes staying consecutive.
            if (code < TRANSACTION_GetMessenger || code > TRANSACTION_GetIndex) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token the caller wrote is not DESCRIPTOR, before
            // any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_GetMessenger: {
                    IBinder ret = this.GetMessenger();
                    // Every reply starts with writeNoException, and Proxy.call reads that marker
                    // back with readException before it reads any result.
                    reply.writeNoException();
                    reply.writeStrongBinder(ret);
                    return true;
                }
                case TRANSACTION_EnableServer: {
                    // Reads content_id, then pair_id, the same order Proxy.EnableServer writes
                    // them in.
                    String content_id = data.readString();
                    String pair_id = data.readString();
                    this.EnableServer(content_id, pair_id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_RegisterClient: {
                    String pair_id = data.readString();
                    IBinder messenger = data.readStrongBinder();
                    this.RegisterClient(pair_id, messenger);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_RestartMultiCast: {
                    this.RestartMultiCast();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GetSenderRevision: {
                    String ret = this.GetSenderRevision();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case TRANSACTION_SetMessage: {
                    String pair_id = data.readString();
                    // A leading int says whether a bundle follows: 0 means null, and any other
                    // value means the bundle's contents come next.
                    Bundle msg = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    Bundle ret = this.SetMessage(pair_id, msg);
                    reply.writeNoException();
                    writeBundle(reply, ret);
                    return true;
                }
                case TRANSACTION_GetDeviceName: {
                    String ret = this.GetDeviceName();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case TRANSACTION_GetSocketConnectClientId: {
                    Bundle ret = this.GetSocketConnectClientId();
                    reply.writeNoException();
                    writeBundle(reply, ret);
                    return true;
                }
                case TRANSACTION_NotifyClientOnline: {
                    this.NotifyClientOnline(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPhoneDevName: {
                    String ret = this.getPhoneDevName();
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case TRANSACTION_GetIndex: {
                    // An int result is written directly, with no presence flag, unlike a Bundle.
                    int ret = this.GetIndex(data.readString());
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Example: a null bundle writes only the int 0; a bundle writes 1 and then its contents,
         * matching the reads in onTransact and callBundle.
         */
        static void writeBundle(Parcel p, Bundle b) {
            if (b != null) {
                p.writeInt(1);
                b.writeToParcel(p, 0);
            } else {
                p.writeInt(0);
            }
        }

        private static class Proxy implements ICastLinkerService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Every call starts with the interface token so that the Stub's enforceInterface
             * accepts it.
             */
            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Flags 0 makes the transaction synchronous, so the caller waits for the reply, and
             * readException rethrows any exception the service reported. data is always recycled
             * here. reply is recycled here only on failure; on success the caller owns it and must
             * recycle it after reading.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    reply.recycle();
                    throw e;
                } catch (RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Reads the single string result and then frees the reply.
             */
            private String callString(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                String ret = reply.readString();
                reply.recycle();
                return ret;
            }

            private Bundle callBundle(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                // Mirrors writeBundle, reading the flag int before the bundle.
                Bundle ret = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return ret;
            }

            @Override
            public IBinder GetMessenger() throws RemoteException {
                Parcel reply = call(TRANSACTION_GetMessenger, start());
                IBinder ret = reply.readStrongBinder();
                reply.recycle();
                return ret;
            }

            @Override
            public void EnableServer(String content_id, String pair_id) throws RemoteException {
                Parcel data = start();
                data.writeString(content_id);
                data.writeString(pair_id);
                // Even void calls wait for the reply and read it before recycling, so an exception
                // on the service side still reaches the caller.
                call(TRANSACTION_EnableServer, data).recycle();
            }

            @Override
            public void RegisterClient(String pair_id, IBinder messenger) throws RemoteException {
                Parcel data = start();
                data.writeString(pair_id);
                // The messenger goes as a strong binder in the second position, where onTransact
                // reads it with readStrongBinder.
                data.writeStrongBinder(messenger);
                call(TRANSACTION_RegisterClient, data).recycle();
            }

            @Override
            public void RestartMultiCast() throws RemoteException {
                call(TRANSACTION_RestartMultiCast, start()).recycle();
            }

            @Override
            public String GetSenderRevision() throws RemoteException {
                return callString(TRANSACTION_GetSenderRevision, start());
            }

            @Override
            public Bundle SetMessage(String pair_id, Bundle msg) throws RemoteException {
                Parcel data = start();
                data.writeString(pair_id);
                writeBundle(data, msg);
                return callBundle(TRANSACTION_SetMessage, data);
            }

            @Override
            public String GetDeviceName() throws RemoteException {
                return callString(TRANSACTION_GetDeviceName, start());
            }

            @Override
            public Bundle GetSocketConnectClientId() throws RemoteException {
                return callBundle(TRANSACTION_GetSocketConnectClientId, start());
            }

            @Override
            public void NotifyClientOnline(String pair_id) throws RemoteException {
                Parcel data = start();
                data.writeString(pair_id);
                call(TRANSACTION_NotifyClientOnline, data).recycle();
            }

            @Override
            public String getPhoneDevName() throws RemoteException {
                return callString(TRANSACTION_getPhoneDevName, start());
            }

            @Override
            public int GetIndex(String pair_id) throws RemoteException {
                Parcel data = start();
                data.writeString(pair_id);
                Parcel reply = call(TRANSACTION_GetIndex, data);
                int ret = reply.readInt();
                reply.recycle();
                return ret;
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in this order; inserting one in the middle
         * renumbers every later code, and a peer still using the earlier numbers would then run
         * the wrong method.
         */
        static final int TRANSACTION_GetMessenger = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_EnableServer = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_RegisterClient = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_RestartMultiCast = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_GetSenderRevision = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_SetMessage = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_GetDeviceName = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_GetSocketConnectClientId = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_NotifyClientOnline = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getPhoneDevName = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_GetIndex = IBinder.FIRST_CALL_TRANSACTION + 10;
    }

    /**
     * Every method can throw RemoteException when the call fails, for example when the service's
     * process has died.
     */
    public IBinder GetMessenger() throws RemoteException;
    public void EnableServer(String content_id, String pair_id) throws RemoteException;
    public void RegisterClient(String pair_id, IBinder messenger) throws RemoteException;
    public void RestartMultiCast() throws RemoteException;
    public String GetSenderRevision() throws RemoteException;
    public Bundle SetMessage(String pair_id, Bundle msg) throws RemoteException;
    public String GetDeviceName() throws RemoteException;
    public Bundle GetSocketConnectClientId() throws RemoteException;
    public void NotifyClientOnline(String pair_id) throws RemoteException;
    public String getPhoneDevName() throws RemoteException;
    public int GetIndex(String pair_id) throws RemoteException;
}
