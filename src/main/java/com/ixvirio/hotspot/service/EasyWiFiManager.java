/*
 * Wraps a bound Android service so that callers can run hotspot, account, credential, search and
 * notification operations as ordinary method calls. The constructor starts an asynchronous bind,
 * and the inner connection class sets the shared mService field when the system reports the
 * connection and clears it on disconnect, notifying the optional callbacks each time. Every
 * operation forwards its arguments unchanged to mService inside a try block. A
 * NullPointerException, which is what a still-null mService produces, is rethrown as
 * HotspotServiceUnavailableException. A RemoteException is logged and the method returns its
 * default value, except in the two radio-control methods, which throw. Callers should wait for
 * serviceConnected before invoking operations and call close() to release the binding.
 */
package com.ixvirio.hotspot.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

/**
 * The {@code EasyWiFiManager} class provides a facility to connect to and
 * interact with the EasyWiFi service. This is the primary interface for all EasyWiFi operations.
 * All EasyWiFi operations are blocking calls to the hotspot service (the service
 * must be bound or a {@code HotspotServiceUnavailableException} will be thrown).
 * <p>In order to receive feedback on the service connection
 * state the {@code EasyWiFiManagerCallbacks} can be utilised to get notification
 * of connection/disconnection. This interface can be passed into the
 * {@code EasyWiFiManager} constructor.</p>
 */
public class EasyWiFiManager
{
    /**
     * Log tag for the debug messages written when a remote call throws RemoteException.
     */
    private static final String TAG = "EasyWiFiManager";

    /** Service interface. */
    private IHotspotService mService = null;

    /** Connection handler for connecting to remote service. */
    private HotspotServiceConnection mConnection = null;

    /** Application or Activity context. */
    private Context mContext = null;

    /** Callbacks for the connection state. */
    private EasyWiFiManagerCallbacks mCallbacks = null;

    /**
     * Constructor storing the context and binding the hotspot service.
     *
     * @param context This is the context used to bind the service
     * @param callbacks Callbacks for the connection state
     */
    public EasyWiFiManager(Context context, EasyWiFiManagerCallbacks callbacks) {
        // Kept because close() must unbind through the same context that performed the bind.
        mContext = context;
        // The same connection instance must later be passed to unbindService, so it is held in a
        // field rather than created inline.
        mConnection = new HotspotServiceConnection();

        // The action string alone could match services in other packages; setPackage on the next
        // line restricts resolution to the calling application's own package.
        Intent i = new Intent("com.ixvirio.hotspot.HotspotService");
        i.setPackage(context.getPackageName());
        // bindService returns immediately and its boolean result is ignored, so mService stays
        // null until onServiceConnected runs; any wrapper called before then throws
        // HotspotServiceUnavailableException. BIND_AUTO_CREATE starts the service if it is not
        // already running.
        mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);

        // The connection callbacks skip notification while mCallbacks is null, so passing null
        // here simply disables connection-state feedback.
        mCallbacks = callbacks;
    }


    /**
     * Forwards the terms acceptance for one hotspot and user; a RemoteException yields false,
     * which callers cannot tell apart from a refusal by the service.
     */
    public boolean acceptTC(java.lang.String hotspotID, java.lang.String username)
    {
        // Default result, returned only when the remote call fails with RemoteException.
        boolean ret = false;
        try {
            ret = mService.acceptTC(hotspotID,username);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    /**
     * Returns false both when the service declines and when the remote call fails.
     */
    public boolean accountAddDevice()
    {
        boolean ret = false;
        try {
            ret = mService.accountAddDevice();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public int accountCreate(java.lang.String username, java.lang.String password, boolean tc_accepted)
    {
        // 999 is the value callers receive if the remote call throws RemoteException, so a service
        // result of 999 and a transport failure look the same.
        int ret = 999;
        try {
            ret = mService.accountCreate(username,password,tc_accepted);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public int accountEdit(int credential_index)
    {
        // Same 999 fallback as accountCreate when the remote call fails.
        int ret = 999;
        try {
            ret = mService.accountEdit(credential_index);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public int accountExists(java.lang.String username, java.lang.String password)
    {
        // Uses -1 rather than 999 as the failure fallback, so callers must check a different
        // sentinel than for the other int-returning account methods.
        int ret = -1;
        try {
            ret = mService.accountExists(username,password);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public boolean canLogout()
    {
        // false is returned on RemoteException as well as when the service reports that logout is
        // not possible.
        boolean ret = false;
        try {
            ret = mService.canLogout();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public void clearLocationFix()
    {
        // Void wrapper: a RemoteException is only logged, so the caller gets no sign that the
        // location fix was not cleared.
        try {
            mService.clearLocationFix();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    /**
     * Unbind from the service.
     */
    public void close() {
        // The null check makes repeated close() calls harmless; only the first one unbinds.
        if (mConnection != null) {
            // The system does not call onServiceDisconnected after an explicit unbind, which is
            // why mService is cleared here by hand.
            mContext.unbindService(mConnection);
            // Clearing the connection prevents a second unbindService with an already-released
            // connection, which Android rejects with IllegalArgumentException.
            mConnection = null;
            // After this line every wrapper throws HotspotServiceUnavailableException, and the
            // manager cannot rebind, so a new instance is needed.
            mService = null;
        }
    }

    /**
     * The random_only flag is passed through unchanged; a failed remote call is logged and
     * silently ignored.
     */
    public void connectTo(java.lang.String hotspotID, java.lang.String username, boolean random_only)
    {
        try {
            mService.connectTo(hotspotID,username,random_only);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    /**
     * Returns false if the remote call fails, so a false result does not prove the credential was
     * rejected.
     */
    public boolean credentialAdd(int priority, java.lang.String username, java.lang.String password)
    {
        boolean ret = false;
        try {
            ret = mService.credentialAdd(priority,username,password);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public boolean credentialDelete(int credential_id)
    {
        boolean ret = false;
        try {
            ret = mService.credentialDelete(credential_id);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public boolean credentialEdit(int credential_id, java.lang.String username, java.lang.String password)
    {
        boolean ret = false;
        try {
            ret = mService.credentialEdit(credential_id,username,password);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public java.util.List credentialList()
    {
        // Raw List from the service, or null on RemoteException; callers should null-check before
        // iterating.
        java.util.List ret = null;
        try {
            ret = mService.credentialList();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public void disableNetwork(java.lang.String hotspotID, java.lang.String username)
    {
        try {
            mService.disableNetwork(hotspotID,username);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    /**
     * Forwards priority and random_only unchanged; failure is only logged.
     */
    public void emptyPreferredList(int priority, boolean random_only)
    {
        try {
            mService.emptyPreferredList(priority,random_only);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    public boolean getCommunityMessageEnabled()
    {
        boolean ret = false;
        try {
            ret = mService.getCommunityMessageEnabled();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public boolean getEasyWiFiNetworkEnabled()
    {
        boolean ret = false;
        try {
            ret = mService.getEasyWiFiNetworkEnabled();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public java.lang.String getTC(java.lang.String hotspotID, java.lang.String username)
    {
        // null here means either the service returned no terms or the remote call failed.
        java.lang.String ret = null;
        try {
            ret = mService.getTC(hotspotID,username);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public void hideServiceNotification()
    {
        try {
            mService.hideServiceNotification();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    public java.util.List history()
    {
        // null on RemoteException, matching the other list-returning wrappers.
        java.util.List ret = null;
        try {
            ret = mService.history();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public boolean isBlacklisted(java.lang.String hotspotID, java.lang.String username)
    {
        boolean ret = false;
        try {
            ret = mService.isBlacklisted(hotspotID,username);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public boolean isInProfileDB(java.lang.String hotspotID, java.lang.String username)
    {
        boolean ret = false;
        try {
            ret = mService.isInProfileDB(hotspotID,username);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    /**
     * Unlike most wrappers, there is no default result: a RemoteException is rethrown as
     * HotspotServiceUnavailableException, so callers never receive a false that actually stands
     * for a failed call.
     */
    public boolean isRadioControlEnabled()
    {
        try {
            return mService.isRadioControlEnabled();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);throw new HotspotServiceUnavailableException();}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    /**
     * All fourteen arguments are forwarded in the same order to the service; the wrapper adds no
     * validation of the bounding box, radius or paging values, and returns null if the remote call
     * fails.
     */
    public java.util.List locationSearch(String Query, double ll_lat, double ll_long, double ur_lat, double ur_long, double radius, double refresh, int query_id, int query_index, int query_count, boolean bytime, int filters, int timeout, int policy)
    {
        java.util.List ret = null;
        try {
            ret = mService.locationSearch(Query,ll_lat,ll_long,ur_lat,ur_long,radius,refresh,query_id,query_index,query_count,bytime,filters,timeout,policy);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    /**
     * Both login and logout are fire-and-forget from the caller's side, with failures only logged.
     */
    public void login()
    {
        try {
            mService.login();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    public void logout()
    {
        try {
            mService.logout();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    public boolean mapIsBroken()
    {
        boolean ret = false;
        try {
            ret = mService.mapIsBroken();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public java.util.Map metaData(java.lang.String HotspotId, int timeout)
    {
        // Returns the raw Map from the service, or null when the remote call throws
        // RemoteException.
        java.util.Map ret = null;
        try {
            ret = mService.metaData(HotspotId,timeout);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public float metaDataUpload(java.lang.String HotspotID, int type, java.lang.String title, java.lang.String content, int rating, java.util.List tags, java.lang.String username, java.lang.String address, java.lang.String extra_fields, int timeout)
    {
        // -1 is the float fallback returned when the remote upload call fails.
        float ret = -1;
        try {
            ret = mService.metaDataUpload(HotspotID,type,title,content,rating,tags,username,address,extra_fields,timeout);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    /**
     * message, icon and level reach the service unchanged; nothing is checked here.
     */
    public void postServiceNotification(java.lang.String message, int icon, int level)
    {
        try {
            mService.postServiceNotification(message,icon,level);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    public java.util.List providerList(java.lang.String hotspot_id)
    {
        java.util.List ret = null;
        try {
            ret = mService.providerList(hotspot_id);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    public void register(int registration_level)
    {
        try {
            mService.register(registration_level);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    public boolean setCommunityMessageEnabled(boolean value)
    {
        boolean ret = false;
        try {
            ret = mService.setCommunityMessageEnabled(value);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    /**
     * enable and save are forwarded as given; false is also returned when the remote call fails.
     */
    public boolean setEasyWiFiNetworkEnabled(boolean enable, boolean save)
    {
        boolean ret = false;
        try {
            ret = mService.setEasyWiFiNetworkEnabled(enable,save);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    /**
     * The Location is passed across the binder as given; a null fix is not rejected here.
     */
    public void setLocationFix(Location fix)
    {
        try {
            mService.setLocationFix(fix);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    /**
     * Shares the stricter error handling of isRadioControlEnabled: a RemoteException is rethrown
     * as HotspotServiceUnavailableException instead of being swallowed.
     */
    public void setRadioControlEnabled(boolean enabled)
    {
        try {
            mService.setRadioControlEnabled(enabled);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);throw new HotspotServiceUnavailableException();}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    /**
     * Forwards the level unchanged, with the same log-only handling of RemoteException as
     * register.
     */
    public void setRegistration(int level)
    {
        try {
            mService.setRegistration(level);
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    public void showServiceNotification()
    {
        try {
            mService.showServiceNotification();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    public void testNetwork()
    {
        try {
            mService.testNetwork();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
    }

    /**
     * null is returned if the remote call fails, so callers should not treat a null identifier as
     * valid.
     */
    public java.lang.String uuid()
    {
        java.lang.String ret = null;
        try {
            ret = mService.uuid();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    /**
     * Retrieves the service version from the interface.
     *
     * @return the version String or null if error occurred
     */
    public String version()
    {
        // Starts as null so that a RemoteException leaves the documented null result.
        String ret = null;
        try {
            ret = mService.version();
        }
        catch (android.os.RemoteException e) { Log.d(TAG, "call failed: " + e);}
        catch (java.lang.NullPointerException e) { throw new HotspotServiceUnavailableException(); }
        return ret;
    }

    /**
     * A non-static inner class, so its callbacks write directly to the enclosing manager's
     * mService and read its mCallbacks.
     */
    private class HotspotServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface returns the local implementation when the binder is in the same process,
            // or a proxy otherwise; the wrappers work with either.
            mService = IHotspotService.Stub.asInterface(service);
            if (mCallbacks != null) {
                // Called only after mService is set, so operations invoked from this callback can
                // reach the service.
                mCallbacks.serviceConnected();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process goes away unexpectedly. Nulling mService makes
            // later calls throw HotspotServiceUnavailableException, and the binding stays
            // registered, so the system may call onServiceConnected again later.
            mService = null;
            if (mCallbacks != null) {
                mCallbacks.serviceDisconnected();
            }
        }
    }

    /**
     * Unchecked, so the wrappers need no throws clauses; it carries no message or cause, and
     * callers must catch it themselves to handle an unbound or lost service.
     */
    public final static class HotspotServiceUnavailableException extends RuntimeException {
        /**
         * serial UID.
         */
        private static final long serialVersionUID = 1L;
    }
}
