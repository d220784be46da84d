package com.ixvirio.hotspot.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.ixsavo.api.ApiService;
import com.ixsavo.api.StatusCallback;

import java.util.List;

/**
 * ****************************************************************************
 * VpnControllerPwf acts as a facade to the PrivateWiFi VPN service interface.
 * <p/>
 * This controller handles all initialisation, control and state management of the VPN service.
 */
public class VpnControllerPwf implements Handler.Callback {

    private static final String TAG = VpnControllerPwf.class.getSimpleName();

    private Context mContext = null;
    private String mVpnClientToken = null;
    private String mAuthToken = null;
    private String mUsername = null;
    private String mPassword = null;

    private Handler mHandler;

    //Callbacks
    private static final int VPN_STATE_UPDATE = 0;
    private static final int INITIALIZATION_STATE_UPDATE = 1;
    private static final int REGISTRATION_STATE_UPDATE = 2;
    private static final int AUTH_STATE_UPDATE = 3;

    // Callback stuff
    private static final String UM_KEY_UPDATE_TYPE = "UM_KEY_UPDATE_TYPE";
    private static final String UM_KEY_UPDATE_STATE = "UM_KEY_UPDATE_STATE";
    private static final String UM_KEY_UPDATE_MESSAGE = "UM_KEY_UPDATE_MESSAGE";
    private static final String UM_KEY_UPDATE_CODE = "UM_KEY_UPDATE_CODE";
    private static final String UM_KEY_UPDATE_AUTH_TOKEN = "UM_KEY_UPDATE_AUTH_TOKEN";

    // Preferences
    private static final String SAVED_USERNAME = "com.ixvirio.hotspot.VpnControllerPwf.SAVED_USERNAME";
    private static final String SAVED_PASSWORD = "com.ixvirio.hotspot.VpnControllerPwf.SAVED_PASSWORD";

    // Service requests
    public static final int START_VPN = 2;

    //Current VPN service state
    private volatile VpnState mVpnState = VpnState.INACTIVE;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Objects to interface with the PWF service
    //////////////////////////////////////////////////////////////////////////////////////////////
    ApiService mPwfService = null;
    /* --------------- Methods relating to the PrivateWiFi VPN Service methods-------------- */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Hotspot.hotspotLog(TAG, "onServiceConnected  for VPN");
            mPwfService = ApiService.ApiServiceStub.asInterface(service);
            //Register the callback here.
            try {
                mPwfService.registerCallback(mCallback);
                mPwfService.stop();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mPwfService = null;
        }
    };

    private boolean mBound = false;

    private void bindService() {
        Intent intent = new Intent(ApiService.class.getName());
        // Android 5 and later bind explicit intents only: the installed VPN app serving the action
        // is looked up. Without one nothing is bound (and endVpnService has nothing to unbind).
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Hotspot.hotspotLog(TAG, "VPN: no VPN app serves " + intent.getAction());
            return;
        }
        intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        mBound = mContext.bindService(intent,
                mConnection, mContext.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
    }

    private boolean mConnectThisDevice = false;
    //Callback for VPN state updates: StatusCallback
    private StatusCallback mCallback = new StatusCallback.StatusCallbackStub() {
        @Override
        public void onReceivedUpdate(Bundle b) throws RemoteException {
            int receiverId = b.getInt(UM_KEY_UPDATE_TYPE);
            String state = b.getString(UM_KEY_UPDATE_STATE);
            String errMsg = b.getString(UM_KEY_UPDATE_MESSAGE);
            String errCode = b.getString(UM_KEY_UPDATE_CODE);
            String authToken = b.getString(UM_KEY_UPDATE_AUTH_TOKEN);
            Hotspot.hotspotLog(TAG, " receiverId = " + receiverId + " onReceivedUpdate: state  = " + state);
            if(state!=null && state.toUpperCase().contains("SUCCESS") ) {
                switch (receiverId) {
                    case VPN_STATE_UPDATE:
                        setVpnState(VpnState.CONNECTED);
                        String connectNotificationPopup = ResourceHelper.getString(mContext,"notif_vpn_connected");
                        HotspotNotificationManager.getInstance().displayVPNProgressNotification(connectNotificationPopup);
                        //Show the notification only briefly.
                        HotspotNotificationManager.getInstance().cancelNotificationAfterTimeout(HotspotNotificationManager.ID_VPN, 5000);
                        break;
                    case INITIALIZATION_STATE_UPDATE:
                        //state received will be success for a device that was already registered
                        setVpnState(VpnState.INITIALISED);
                        if(mConnectThisDevice) {
                            String connectDisplayNotification = ResourceHelper.getString(mContext,"notif_vpn_connecting");
                            HotspotNotificationManager.getInstance().displayVPNProgressNotification(connectDisplayNotification);
                            vpnConnect();
                        }
                        break;
                    case REGISTRATION_STATE_UPDATE:
                        //device is registered, so initialise it
                        vpnInit();
                        break;
                    case AUTH_STATE_UPDATE:
                        state = state + ", AuthToken = " + authToken;
                        mAuthToken = authToken;
                        vpnInit();
                        break;
                }
            }
            else if(state!=null && state.contains("FAILED") ) {
                state = state + "\nErrorMessage: " + errMsg + ", ErrorCode = " + errCode;
                setVpnState(VpnState.INACTIVE);
                switch (receiverId) {
                    case VPN_STATE_UPDATE:
                        String connFailedNotificationPopup = ResourceHelper.getString(mContext,"notif_vpn_connection_failed");
                        HotspotNotificationManager.getInstance().displayVPNProgressNotification(connFailedNotificationPopup);
                        //Show the notification only briefly.
                        HotspotNotificationManager.getInstance().cancelNotificationAfterTimeout(HotspotNotificationManager.ID_VPN, 5000);
                        break;
                    case INITIALIZATION_STATE_UPDATE:
                        Hotspot.hotspotLog(TAG, " INITIALIZATION_STATE_UPDATE failed - proceeding with registering device as this error is expected for an unregisterd device.  Here is detailed info: " + state);
                        vpnRegister();
                        break;
                    case REGISTRATION_STATE_UPDATE:
                        Hotspot.hotspotLog(TAG, "Device registration failed: " + state);
                        break;
                    default:
                        break;
                }
            }

            else if(state!=null && state.contains("STATE_NOT_INITIALIZED") ) {
                switch (receiverId) {
                    case VPN_STATE_UPDATE:
                        Hotspot.hotspotLog(TAG, "VPN_STATE_UPDATE:  STATE_NOT_INITIALIZED - setting back to INACTIVE ");
                        setVpnState(VpnState.INACTIVE);
                        break;
                    default:
                        break;
                }
            }

			Message.obtain(mHandler, receiverId, state).sendToTarget();
        }//End of onReceivedUpdate()
    };


    //Store last states for debugging
    private CharSequence lastInitState = "STATE_NOT_INITIALIZED";
    private CharSequence lastRegState = "UNDEFINED";
    private CharSequence lastVpnState = "STATE_NOT_INITIALIZED";
    private CharSequence lastAuthState = "UNDEFINED";

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == VPN_STATE_UPDATE) {
            lastVpnState = (CharSequence)msg.obj;
        }
        else if (msg.what == INITIALIZATION_STATE_UPDATE) {
            lastInitState = (CharSequence)msg.obj;
        }
        else if (msg.what == REGISTRATION_STATE_UPDATE) {
            lastRegState = (CharSequence)msg.obj;
        }
        else if (msg.what == AUTH_STATE_UPDATE) {
            lastAuthState = (CharSequence)msg.obj;
        }

        Hotspot.hotspotLog(TAG, "VPN: lastVpnState = " + lastVpnState
                + "\nVPN: lastInitState = " + lastInitState
                + "\nVPN: lastRegState = " + lastRegState
                + "\nVPN: lastAuthState = " + lastAuthState);

        return true;
    }

    /**
     * Creates the VpnController
     * @param context
     */
    public VpnControllerPwf(Context context) {
        mContext = context;
        mVpnClientToken = ResourceHelper.getString(mContext, "vpn_client_token");
    }

    /* ----------------------------------------------------------------------------------------- */
    /*                    Public Methods                                                         */
    /* ----------------------------------------------------------------------------------------- */

    /**
     * Authenticates with the given credentials without connecting and saves them.
     *
     * @param username the VPN username.
     * @param password the VPN password.
     */
    public void vpnInitialiseAndRegister(String username, String password) {
        mUsername = username;
        mPassword = password;
        mConnectThisDevice = false;
        Hotspot.hotspotLog(TAG, "VPN: vpnInitialiseAndRegister  mUsername = " + mUsername + ", password = " + (mPassword != null ? "<set>" : null));

        if(mPwfService!=null) {
            vpnAuth();
            saveCredentialPrefs();
        }
        else {
            Hotspot.hotspotLog(TAG, "WARNING: vpnInitialiseAndRegister  mPwfService is null.  Is the PrivateWiFi apk installed on your device?");
        }
    }

    /**
     * Method used to connect to VPN using the credentials stored in SharedPreferences.
     * Authenticates, initialises and then connects this device.
     */
    public void vpnInitialiseAndConnect() {
        if (mVpnState != VpnState.CONNECTED) {
            mUsername = loadUsernamePref();
            mPassword = loadPasswordPref();

            if(mPwfService!=null && mUsername!=null && mPassword!=null) {
                Hotspot.hotspotLog(TAG, "vpnInitialiseAndConnect  mUsername = " + mUsername + ",  mPassword = " + (mPassword != null ? "<set>" : null));
                mConnectThisDevice = true;
                vpnAuth();
            }
            else {
                Hotspot.hotspotLog(TAG, "WARNING: vpnInitialiseAndConnect  mPwfService OR mUsername OR mPassword  is null");
                Hotspot.hotspotLog(TAG, "vpnInitialiseAndConnect mUsername = " + mUsername);
                Hotspot.hotspotLog(TAG, "vpnInitialiseAndConnect mPassword = " + (mPassword != null ? "<set>" : null));
            }
        }
    }

    /**
     * Method used to disconnect from the VPN service.
     * Sets the state back to inactive.
     */
    public void vpnDisconnect() {
        if (mVpnState == VpnState.CONNECTED) {
            try {
                ApiService service = mPwfService;
                if (service != null)
                    service.stop();
                setVpnState(VpnState.INACTIVE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method used to reset the VPN state to inactive.
     */
    public void clearVpnState() {
        mVpnState = VpnState.INACTIVE;
    }

    /**
     * Method used to tear down the VPN Service.
     */
    public void endVpnService() {
        if (isVpnConnected())
            vpnDisconnect();
        unbindService();
    }

    /**
     * Method used to create the VPN service.
     */
    public void vpnCreate() {
        mHandler = new Handler(Looper.getMainLooper(), this);
        bindService();
    }

    /**
     * Method used to start the service.
     */
    public void startVpn() {
        try {
            mPwfService.start();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the VPN service is bound.
     *
     * @return true if the service is connected.
     */
    public Boolean isVpnServiceRunning() {
        return (mPwfService == null) ? false : true;
    }

    public boolean isVpnActive() {
        return (mVpnState != VpnState.INACTIVE) ? true : false;
    }

    public boolean isVpnReady() {
        return (mVpnState == VpnState.INITIALISED) ? true : false;
    }

    public boolean isVpnConnected() {
        return (mVpnState == VpnState.CONNECTED) ? true : false;
    }

    /**
     * Keep track of the VPN service state.
     *
     * @return the current VPN state.
     */
    public VpnState getHotspotVpnState() {
        return mVpnState;
    }

    public void setVpnState(VpnState vpnState) {
        mVpnState = vpnState;
        Hotspot.hotspotLog(TAG, "VPN: mVpnState = " + mVpnState);
    }

    /**
     * Method used to save the VPN service username and password.
     */
    private void saveCredentialPrefs() {
        SharedPreferences sp = mContext.getSharedPreferences(
                "hotspotservice",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(SAVED_USERNAME, mUsername);
        ed.putString(SAVED_PASSWORD, mPassword);
        ed.commit();
    }

    /**
     * Get the saved VPN username
     *
     * @return see description.
     */
    public String loadUsernamePref() {
        SharedPreferences mPrefs = mContext.getSharedPreferences(
                "hotspotservice",
                Context.MODE_PRIVATE);
        String username = mPrefs.getString(SAVED_USERNAME, null);
        return username;
    }

    /**
     * Get the saved VPN password
     *
     * @return see description.
     */
    public String loadPasswordPref() {
        SharedPreferences mPrefs = mContext.getSharedPreferences(
                "hotspotservice",
                Context.MODE_PRIVATE);
        String password = mPrefs.getString(SAVED_PASSWORD, null);
        return password;
    }

    /**
     * Asks the service for the intent that prepares the VPN.
     *
     * @return the prepare intent
     */
    public Intent pwfPrepareVPNService() throws RemoteException {
        return mPwfService.getIntent();
    }

    /* ----------------------------------------------------------------------------------------- */
    /*                    Private methods                                                        */
    /* ----------------------------------------------------------------------------------------- */

    /**
     * Gets the MAC address of the device
     *
     * @return the device MAC address.
     */
    private String getMacAddr() {
        WifiManager wifiManager =
                (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Register device with server.
     * Executes asynchronously. Results arrive through the callback.
     */
    private void vpnRegister() {
        try {
            mPwfService.setDeviceInfo(mVpnClientToken, mUsername, mAuthToken, getMacAddr(), Build.MODEL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Authenticate device with the server.
     * Executes asynchronously. Results arrive through the callback.
     */
    private void vpnAuth() {
        try {
            mPwfService.setCredentials(mVpnClientToken, mUsername, mPassword);
        } catch (RemoteException e) {
            e.printStackTrace();
            setVpnState(VpnState.INACTIVE);
            Message.obtain(mHandler, AUTH_STATE_UPDATE, "FAILED: " + e).sendToTarget();
        }
    }

    /**
     * Initialise the VPN service
     */
    private void vpnInit() {
        try {
            mPwfService.setNetworkInfo(mVpnClientToken, mUsername, mAuthToken, getMacAddr());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connect service.
     * Executes asynchronously. Results arrive through the callback.
     */
    private void vpnConnect() {
        try {
			prepareStartProfile(START_VPN);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 1) Create a new intent to take us to the VpnPermissionContainerActivity
     * 2) Rather than looking at the onActivityResult of this Activity,
     *    we override the onActivityResult in VpnPermissionContainerActivity and
     *    determine if we start the service based on the request code.
     */
    private void prepareStartProfile(int requestCode) throws RemoteException {
        Intent i = new Intent(mContext, VpnPermissionContainerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("requestCode", requestCode);
        mContext.startActivity(i);
    }
}
