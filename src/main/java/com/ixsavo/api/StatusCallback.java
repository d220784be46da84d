/*
 * Defines a binder callback with one method, through which a service pushes status updates as a
 * Bundle. StatusCallbackStub is the receiving object a client creates and hands to the service.
 * Its constructor attaches it under the descriptor, so asInterface in the same process returns it
 * directly. StatusCallbackProxy sends updates one-way, so the sender does not wait for the
 * callback to run and gets no reply or exception back.
 */
package com.ixsavo.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StatusCallback extends IInterface 
{
	void onReceivedUpdate(final Bundle bundle) throws RemoteException;
	
	public static abstract class StatusCallbackStub extends Binder implements StatusCallback
	{
		private static final String DESCRIPTOR = "com.private_wifi.api.IPwfStatusCallback";
		
		static final int TRANSACTION_onReceivedUpdate = 1;
		
		public StatusCallbackStub()
		{
			// Attaching the descriptor here is what lets queryLocalInterface find this object, so
			// callers in the same process skip parceling.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static StatusCallback asInterface(final IBinder iBinder)
		{
			final StatusCallback statusCallback;
			
			if(iBinder == null)
			{
				statusCallback = null;
			}
			else
			{
				final IInterface localInterface = iBinder.queryLocalInterface(StatusCallbackStub.DESCRIPTOR);
				
				if(localInterface != null && localInterface instanceof StatusCallback)
				{
					statusCallback = (StatusCallback) localInterface;
				}
				else
				{
					statusCallback = new StatusCallbackProxy(iBinder);
				}
			}

			return statusCallback;
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException
		{
			boolean _result;

			switch (code)
			{
			case 1:
				data.enforceInterface(DESCRIPTOR);

				final Bundle bundle;
				// A leading int says whether a Bundle follows; 0 hands null to onReceivedUpdate.
				if (data.readInt() != 0)
				{
					bundle = Bundle.CREATOR.createFromParcel(data);
				}
				else
				{
					bundle = null;
				}

				// No reply is written, since the proxy sends one-way and passes a null reply
				// Parcel.
				this.onReceivedUpdate(bundle);
				_result = true;
			break;

			case 1598968902:
				reply.writeString(DESCRIPTOR);
				_result = true;
			break;

			default:
				_result = super.onTransact(code, data, reply, flag);
			break;
			}

			return _result;
		}
		
		private static class StatusCallbackProxy implements StatusCallback
		{
			private IBinder remote;

			StatusCallbackProxy(final IBinder remoteIBinder)
			{
				remote = remoteIBinder;
			}

			@Override
			public IBinder asBinder()
			{
				return remote;
			}
			
			@Override
			public void onReceivedUpdate(final Bundle bundle) throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
					
					if(bundle != null)
					{
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}
					
					// FLAG_ONEWAY makes transact return without waiting for onReceivedUpdate; no
					// reply Parcel is needed, so only the data Parcel is obtained and recycled.
					remote.transact(1, data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					data.recycle();
				}
			}
		}
	}
}
