/*
 * Defines the binder protocol between this client and the service. The Stub side unpacks each
 * call's parcel and invokes the implementation; the Proxy side packs the arguments and blocks in
 * transact. Both sides must agree on the descriptor, the transaction codes and the order in which
 * fields are written and read, or calls break. File transfer goes by session: openRemoteFile
 * returns a token that transFileData and readFileData use and closeRemoteFile releases.
 */
package com.seldanix.service_client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The hall service's first binder: SDK-core dex info and file transfer, library loading and the
 * second binder (ICastLinkerService) that the SDK core talks through. Written the way the aidl tool
 * writes an interface, so that Stub.asInterface works in and across processes.
 */
public interface ICastLinkerServiceProxy extends IInterface
{
	public static abstract class Stub extends Binder implements ICastLinkerServiceProxy
	{
		/**
		 * Written first in every request and checked by enforceInterface; it is also the key that
		 * queryLocalInterface matches.
		 */
		private static final String DESCRIPTOR = "com.seldanix.service_client.ICastLinkerServiceProxy";

		public Stub()
		{
			// Registers this object under the descriptor, so asInterface in the same process gets
			// it back directly.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ICastLinkerServiceProxy asInterface(IBinder obj)
		{
			if(obj == null) return null;
			// In the same process, the local Stub is returned and calls are plain method calls
			// without parcels. Otherwise a Proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(iin != null && (iin instanceof ICastLinkerServiceProxy))
			{
				return (ICastLinkerServiceProxy)iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// INTERFACE_TRANSACTION is answered with the descriptor, which lets the framework
			// learn the interface name.
			if(code == INTERFACE_TRANSACTION)
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the call range go to Binder's default handling before
			// enforceInterface. Framework transactions that carry no interface token are therefore
			// never rejected.
			if(code < TRANSACTION_getICastLinkerService || code > TRANSACTION_killService)
			{
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the request's token isn't this descriptor.
			data.enforceInterface(DESCRIPTOR);
			switch(code)
			{
			case TRANSACTION_getICastLinkerService:
				IBinder binder = this.getICastLinkerService();
				// The no-exception status goes first, so the Proxy's readException finds it before
				// the result.
				reply.writeNoException();
				reply.writeStrongBinder(binder);
				return true;
			case TRANSACTION_getDynamicLibraryFileInfo:
				String info = this.getDynamicLibraryFileInfo();
				reply.writeNoException();
				reply.writeString(info);
				return true;
			case TRANSACTION_isDynamicLibraryLoaded:
				boolean loaded = this.isDynamicLibraryLoaded();
				reply.writeNoException();
				reply.writeInt(loaded ? 1 : 0);
				return true;
			case TRANSACTION_loadLibrary:
				this.loadLibrary();
				reply.writeNoException();
				return true;
			case TRANSACTION_openRemoteFile:
				String token = this.openRemoteFile(data.readString());
				reply.writeNoException();
				reply.writeString(token);
				return true;
			case TRANSACTION_transFileData:
			{
				String t = data.readString();
				// createByteArray gives null when the sender wrote a null array.
				byte[] buf = data.createByteArray();
				int off = data.readInt();
				int len = data.readInt();
				this.transFileData(t, buf, off, len);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_readFileData:
			{
				String t = data.readString();
				byte[] buf = data.createByteArray(); //inout
				int off = data.readInt();
				int len = data.readInt();
				// The implementation fills the received copy, and the whole array goes back after
				// the count. The caller's buffer therefore crosses the binder twice, once each
				// way, whatever len is.
				int ret = this.readFileData(t, buf, off, len);
				reply.writeNoException();
				reply.writeInt(ret);
				reply.writeByteArray(buf);
				return true;
			}
			case TRANSACTION_closeRemoteFile:
				this.closeRemoteFile(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_swapDexFile:
				this.swapDexFile(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_killService:
				this.killService();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICastLinkerServiceProxy
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * Owns both parcels. data is always recycled here, while reply is recycled on any
			 * exception before rethrowing. On success, the caller must read and recycle the reply.
			 */
			private Parcel call(int code, Parcel data) throws RemoteException
			{
				Parcel reply = Parcel.obtain();
				try
				{
					mRemote.transact(code, data, reply, 0);
					// Rethrows in this process an exception that the Stub side reported through
					// the reply.
					reply.readException();
				}
				catch(RemoteException e)
				{
					reply.recycle();
					throw e;
				}
				catch(RuntimeException e)
				{
					reply.recycle();
					throw e;
				}
				finally
				{
					data.recycle();
				}
				return reply;
			}

			/**
			 * Every request starts with the descriptor token that the Stub's enforceInterface
			 * checks.
			 */
			private Parcel start()
			{
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public IBinder getICastLinkerService() throws RemoteException
			{
				Parcel reply = call(TRANSACTION_getICastLinkerService, start());
				IBinder ret = reply.readStrongBinder();
				reply.recycle();
				return ret;
			}

			@Override
			public String getDynamicLibraryFileInfo() throws RemoteException
			{
				Parcel reply = call(TRANSACTION_getDynamicLibraryFileInfo, start());
				String ret = reply.readString();
				reply.recycle();
				return ret;
			}

			@Override
			public boolean isDynamicLibraryLoaded() throws RemoteException
			{
				Parcel reply = call(TRANSACTION_isDynamicLibraryLoaded, start());
				// Any nonzero int reads as true, matching the 1 or 0 that the Stub writes.
				boolean ret = reply.readInt() != 0;
				reply.recycle();
				return ret;
			}

			@Override
			public void loadLibrary() throws RemoteException
			{
				call(TRANSACTION_loadLibrary, start()).recycle();
			}

			@Override
			public String openRemoteFile(String path) throws RemoteException
			{
				Parcel data = start();
				data.writeString(path);
				Parcel reply = call(TRANSACTION_openRemoteFile, data);
				String ret = reply.readString();
				reply.recycle();
				return ret;
			}

			@Override
			public void transFileData(String token, byte[] buf, int off, int len) throws RemoteException
			{
				Parcel data = start();
				data.writeString(token);
				data.writeByteArray(buf);
				data.writeInt(off);
				data.writeInt(len);
				call(TRANSACTION_transFileData, data).recycle();
			}

			@Override
			public int readFileData(String token, byte[] buf, int off, int len) throws RemoteException
			{
				Parcel data = start();
				data.writeString(token);
				data.writeByteArray(buf);
				data.writeInt(off);
				data.writeInt(len);
				Parcel reply = call(TRANSACTION_readFileData, data);
				int ret = reply.readInt();
				// readByteArray copies into the caller's array and requires equal lengths. This
				// holds because the Stub writes back the same array it created from this request.
				reply.readByteArray(buf);
				reply.recycle();
				return ret;
			}

			@Override
			public void closeRemoteFile(String token) throws RemoteException
			{
				Parcel data = start();
				data.writeString(token);
				call(TRANSACTION_closeRemoteFile, data).recycle();
			}

			@Override
			public void swapDexFile(String md5) throws RemoteException
			{
				Parcel data = start();
				data.writeString(md5);
				call(TRANSACTION_swapDexFile, data).recycle();
			}

			@Override
			public void killService() throws RemoteException
			{
				call(TRANSACTION_killService, start()).recycle();
			}
		}

		/**
		 * Codes run from FIRST_CALL_TRANSACTION plus 0 to plus 9. The range check in onTransact
		 * relies on getICastLinkerService being lowest and killService highest, so a new call
		 * added at the end must move that bound.
		 */
		static final int TRANSACTION_getICastLinkerService = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getDynamicLibraryFileInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isDynamicLibraryLoaded = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_loadLibrary = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_openRemoteFile = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_transFileData = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_readFileData = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_closeRemoteFile = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_swapDexFile = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_killService = IBinder.FIRST_CALL_TRANSACTION + 9;
	}

	public IBinder getICastLinkerService() throws RemoteException;
	//JSON {"VersionCode","VersionName","LibFileMD5"} of the service's SDK-core dex
	public String getDynamicLibraryFileInfo() throws RemoteException;
	public boolean isDynamicLibraryLoaded() throws RemoteException;
	public void loadLibrary() throws RemoteException;
	//path is under the service's own folder, returns a token for the calls below
	public String openRemoteFile(String path) throws RemoteException;
	public void transFileData(String token, byte[] buf, int off, int len) throws RemoteException;
	//buf is inout: fills buf[off..], returns the count or -1 at the end
	public int readFileData(String token, byte[] buf, int off, int len) throws RemoteException;
	public void closeRemoteFile(String token) throws RemoteException;
	public void swapDexFile(String md5) throws RemoteException;
	public void killService() throws RemoteException;
}
