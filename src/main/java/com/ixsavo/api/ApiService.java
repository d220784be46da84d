/*
 * Defines a binder interface for a remote service, through which a caller sets credentials,
 * network details and device details, registers or unregisters StatusCallback listeners, reads an
 * Intent, and starts or stops the service. ApiServiceStub is the receiving side: onTransact reads
 * each numbered request from a Parcel and calls the matching abstract method. ApiServiceProxy is
 * the sending side: it writes the same arguments in the same order and sends them through
 * transact. Both sides must agree on the descriptor string, the transaction numbers (1 getIntent,
 * 2 start, 3 stop, 4 register, 5 unregister, 6 device info, 7 network info, 8 credentials) and the
 * argument order, or fields are read into the wrong parameters.
 */
package com.ixsavo.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ApiService extends IInterface {
	
	/**
	 * Returns the Intent the service reports, or null; over binder a leading int flag tells the
	 * proxy which of the two it gets.
	 */
	Intent getIntent() throws RemoteException;

	void registerCallback(StatusCallback callback) throws RemoteException;

	/**
	 * The three strings travel in this order and the stub reads them back in the same order as
	 * transaction 8, so reordering the parameters on only one side swaps values silently.
	 */
	void setCredentials(String userName, String password, String referral) throws RemoteException;
	
	void setNetworkInfo(String email, String ipAddress, String title, String description) throws RemoteException;
	
	void setDeviceInfo(String id, String platform, String appVersion, String pkgName, String locationFine) throws RemoteException;
	
	void start() throws RemoteException;
	
	void unregisterCallback(StatusCallback callback) throws RemoteException;
	
	void stop() throws RemoteException;
	
	/**
	 * Base class a service implementation extends; it receives incoming transactions and
	 * dispatches them to the ApiService methods the subclass implements.
	 */
	public static abstract class ApiServiceStub extends Binder implements ApiService
	{
		/**
		 * A null binder gives null. If the binder carries a local ApiService registered under the
		 * descriptor, that object is returned as is, so calls run directly without parceling.
		 * Otherwise the binder is wrapped in an ApiServiceProxy that forwards every call through
		 * transact.
		 */
		public static ApiService asInterface(IBinder iBinder)
		{
			ApiService service;
			
			if(iBinder == null)
			{
				service = null;
			}
			else
			{
				IInterface queryLocalInterface = iBinder.queryLocalInterface("com.private_wifi.api.IPwfAPIService");
				
				if(queryLocalInterface != null && queryLocalInterface instanceof ApiService)
				{
					service = (ApiService) queryLocalInterface;
				}
				else
				{
					service = new ApiServiceProxy(iBinder);
				}
			}
			
			return service;
		}
		
		/**
		 * Each handled case first checks the interface token the proxy wrote, so a Parcel from
		 * another interface fails in enforceInterface. It then writes writeNoException before any
		 * result, so the proxy's readException finds a clean header. It returns true once the call
		 * is handled.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, final int flag) throws RemoteException 
		{
			boolean _result;
			
			switch(code)
			{
				case 1:
					data.enforceInterface("com.private_wifi.api.IPwfAPIService");
					
					final Intent intent = this.getIntent();
					reply.writeNoException();
					
					// An int of 1 or 0 marks whether an Intent body follows; the proxy reads this
					// flag first and returns null when it is 0.
					if(intent != null)
					{
						reply.writeInt(1);
						intent.writeToParcel(reply, 1);
					}
					else
					{
						reply.writeInt(0);
					}
					
					_result = true;
				
				break;
				
				case 2:
					data.enforceInterface("com.private_wifi.api.IPwfAPIService");
					this.start();
					reply.writeNoException();
					_result = true;
				break;
				
				case 3:
					data.enforceInterface("com.private_wifi.api.IPwfAPIService");
					this.stop();
					reply.writeNoException();
					_result = true;
				break;
				
				case 4:
					data.enforceInterface("com.private_wifi.api.IPwfAPIService");
					// The callback arrives as a raw binder; asInterface gives back the local
					// StatusCallback when it lives in this process, a proxy otherwise, or null if
					// a null binder was written.
					this.registerCallback(StatusCallback.StatusCallbackStub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					_result = true;
				break;
				
				case 5:
					data.enforceInterface("com.private_wifi.api.IPwfAPIService");
					this.unregisterCallback(StatusCallback.StatusCallbackStub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					_result = true;
				break;
				
				case 6:
					data.enforceInterface("com.private_wifi.api.IPwfAPIService");
					
					// The reads follow the exact write order of the proxy's setDeviceInfo, so
					// swapping two of these lines would swap the values without any error.
					final String id = data.readString();
					final String platform = data.readString();
					final String appVersion = data.readString();
					final String pkgName = data.readString();
					final String locationFine = data.readString();
					this.setDeviceInfo(id, platform, appVersion, pkgName, locationFine);
					reply.writeNoException();
					_result = true;
				break;
				
				case 7:
					data.enforceInterface("com.private_wifi.api.IPwfAPIService");

					final String networkInfoEmail = data.readString();
					final String networkInfoIpAddress = data.readString();
					final String networkInfoTitle = data.readString();
					final String networkInfoDescription = data.readString();
					this.setNetworkInfo(networkInfoEmail, networkInfoIpAddress, networkInfoTitle, networkInfoDescription);
					reply.writeNoException();
					_result = true;
				break;
				
				case 8:
					data.enforceInterface("com.private_wifi.api.IPwfAPIService");
					
					final String uname = data.readString();
					final String password = data.readString();
					final String referral = data.readString();
					this.setCredentials(uname, password, referral);
					
					reply.writeNoException();
					_result = true;
				break;
				
				// Answers the standard interface-descriptor query (IBinder.INTERFACE_TRANSACTION)
				// with the descriptor; unlike the other cases, it checks no token.
				case 1598968902:
					reply.writeString("com.private_wifi.api.IPwfAPIService");
					_result = true;
				break;
				
				default:
					// Unknown codes fall through to Binder's default handling, which reports them
					// as not handled.
					_result = super.onTransact(code, data, reply, flag);
				break;
			}
			
			return _result;
		}
		
		/**
		 * Client-side implementation that keeps the remote binder and turns each method call into
		 * one synchronous transaction with the matching code.
		 */
		private static class ApiServiceProxy implements ApiService
		{
			 private IBinder remote;
			 
			 ApiServiceProxy(IBinder remoteIBinder)
			 {
				 remote = remoteIBinder;
			 }
			 
			 @Override
			 public IBinder asBinder()
			 {
				 return remote;
			 }
			 
			@Override
			public Intent getIntent() throws RemoteException
			{
				// Both Parcels come from the pool and are recycled in finally, even when transact
				// or readException throws.
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.private_wifi.api.IPwfAPIService");
					
					remote.transact(1, data, reply, 0);
					
					// readException rethrows any exception the service reported, so no result is
					// read from a failed call.
					reply.readException();
					
					final Intent _result;
					
					// A flag of 0 means the service returned null; any other value means an Intent
					// body follows in the reply.
					if(reply.readInt() != 0)
					{
						_result = Intent.CREATOR.createFromParcel(reply);
					}
					else
					{
						_result = null;
					}
					return _result;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void registerCallback(StatusCallback callback) throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.private_wifi.api.IPwfAPIService");
					// A null callback is sent as a null binder, which the stub's asInterface turns
					// back into null.
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					remote.transact(4, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setCredentials(String username, String pass, String referral) throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.private_wifi.api.IPwfAPIService");
					data.writeString(username);
					data.writeString(pass);
					data.writeString(referral);
					remote.transact(8, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setNetworkInfo(String email, String ipAddress, String title, String description) throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.private_wifi.api.IPwfAPIService");
					data.writeString(email);
					data.writeString(ipAddress);
					data.writeString(title);
					data.writeString(description);
					remote.transact(7, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setDeviceInfo(String id, String platform, String appVersion, String pkgName, String locationFine) throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.private_wifi.api.IPwfAPIService");
					data.writeString(id);
					data.writeString(platform);
					data.writeString(appVersion);
					data.writeString(pkgName);
					data.writeString(locationFine);
					remote.transact(6, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void start() throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.private_wifi.api.IPwfAPIService");
					// With flags 0 the call is synchronous: transact blocks until the service has
					// run start and written its reply.
					remote.transact(2, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unregisterCallback(StatusCallback callback) throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.private_wifi.api.IPwfAPIService");
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					// Code 5 must stay in step with the stub's unregister case; sharing 4 would
					// register instead.
					remote.transact(5, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stop() throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.private_wifi.api.IPwfAPIService");
					remote.transact(3, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
