/*
 * Declares the hotspot service's remote call surface together with both ends of its binder
 * transport. A client turns a binder into an IHotspotService through Stub.asInterface and, from
 * another process, gets a Proxy. The Proxy writes the interface token and arguments into a pooled
 * Parcel, sends them synchronously under a fixed transaction code, and reads back an exception
 * header and a result. On the service side, Stub.onTransact checks the token, reads the arguments
 * in the same order, calls the implementation, and writes the header and the result. The Proxy's
 * writes, the Stub's reads and the TRANSACTION_ numbers must stay in step, because nothing on the
 * wire names or types an argument.
 */
package com.ixvirio.hotspot.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The hotspot service's binder interface, in the form the aidl tool gives an interface: the
 * methods, a Stub that the service implements (HotspotService.onBind) and a Proxy that carries
 * each call across processes. EasyWiFiManager is the client. Lists and maps travel as
 * Parcel lists and maps, so their elements must be Parcel values (String, Integer, Map...).
 */
public interface IHotspotService extends IInterface {
    /**
     * The hotspot id and the user name go out as two strings in this order, and the boolean answer
     * comes back as an int, 1 for true and 0 for false.
     */
    boolean acceptTC(String hotspotID, String username) throws RemoteException;
    /**
     * No arguments are sent, only the interface token; the boolean answer travels as an int.
     */
    boolean accountAddDevice() throws RemoteException;
    /**
     * The answer is a plain int, so any status code the service picks reaches the caller
     * unchanged; tc_accepted is sent as 1 or 0 after the two strings.
     */
    int accountCreate(String username, String password, boolean tc_accepted) throws RemoteException;
    /**
     * One int goes out and one int comes back.
     */
    int accountEdit(int credential_index) throws RemoteException;
    int accountExists(String username, String password) throws RemoteException;
    boolean canLogout() throws RemoteException;
    /**
     * Only the token is sent; the caller still blocks for the reply header so that a service-side
     * exception can reach it.
     */
    void clearLocationFix() throws RemoteException;
    /**
     * The call returns nothing, yet it waits for the reply like every other method here, because
     * the Proxy never uses the one-way flag.
     */
    void connectTo(String hotspotID, String username, boolean random_only) throws RemoteException;
    /**
     * Marshalled as an int followed by two strings, with a boolean answer.
     */
    boolean credentialAdd(int priority, String username, String password) throws RemoteException;
    boolean credentialDelete(int credential_id) throws RemoteException;
    boolean credentialEdit(int credential_id, String username, String password) throws RemoteException;
    /**
     * Declared with a raw List because the reply is written with writeList and read with
     * readArrayList, which accept any element that Parcel.writeValue can encode.
     */
    java.util.List credentialList() throws RemoteException;
    /**
     * Two strings go out and no result comes back beyond the exception header.
     */
    void disableNetwork(String hotspotID, String username) throws RemoteException;
    void emptyPreferredList(int priority, boolean random_only) throws RemoteException;
    boolean getCommunityMessageEnabled() throws RemoteException;
    boolean getEasyWiFiNetworkEnabled() throws RemoteException;
    /**
     * The answer is a single string, and null is carried as null.
     */
    String getTC(String hotspotID, String username) throws RemoteException;
    void hideServiceNotification() throws RemoteException;
    java.util.List history() throws RemoteException;
    String hotspotMessage() throws RemoteException;
    /**
     * Uses the same request shape as acceptTC: two strings and a boolean answer carried as an int.
     */
    boolean isBlacklisted(String hotspotID, String username) throws RemoteException;
    boolean isInProfileDB(String hotspotID, String username) throws RemoteException;
    boolean isRadioControlEnabled() throws RemoteException;
    /**
     * The fourteen parameters are marshalled by position: the query string, then six doubles, then
     * three ints, then bytime as an int, then filters, timeout and policy as ints. Both sides must
     * keep exactly this order.
     */
    java.util.List locationSearch(String Query, double ll_lat, double ll_long, double ur_lat, double ur_long, double radius, double refresh, int query_id, int query_index, int query_count, boolean bytime, int filters, int timeout, int policy) throws RemoteException;
    void login() throws RemoteException;
    void logout() throws RemoteException;
    boolean mapIsBroken() throws RemoteException;
    /**
     * The map travels through writeMap and readHashMap, so a caller in another process receives a
     * HashMap whatever Map class the service returned.
     */
    java.util.Map metaData(String HotspotId, int timeout) throws RemoteException;
    /**
     * tags is written as a string list, which can also be null; the answer is the only float in
     * this interface.
     */
    float metaDataUpload(String HotspotID, int type, String title, String content, int rating, java.util.List<String> tags, String username, String address, String extra_fields, int timeout) throws RemoteException;
    /**
     * One string and two ints are written; nothing comes back except the exception header.
     */
    void postServiceNotification(String message, int icon, int level) throws RemoteException;
    java.util.List providerList(String hotspot_id) throws RemoteException;
    void register(int registration_level) throws RemoteException;
    boolean registrationIsComplete() throws RemoteException;
    boolean setCommunityMessageEnabled(boolean value) throws RemoteException;
    /**
     * Both flags go as ints, enable first and save second, and the answer is a boolean.
     */
    boolean setEasyWiFiNetworkEnabled(boolean enable, boolean save) throws RemoteException;
    /**
     * The location is sent behind a 1/0 presence flag, so null is a legal argument and arrives at
     * the service as null.
     */
    void setLocationFix(android.location.Location fix) throws RemoteException;
    void setRadioControlEnabled(boolean enabled) throws RemoteException;
    void setRegistration(int level) throws RemoteException;
    void showServiceNotification() throws RemoteException;
    void testNetwork() throws RemoteException;
    /**
     * A null string from the service is carried through writeString and readString as null.
     */
    String uuid() throws RemoteException;
    String version() throws RemoteException;

    /** Local side: the service extends this and hands it out from onBind. */
    public static abstract class Stub extends Binder implements IHotspotService {
        /**
         * Every Proxy call writes this token and onTransact checks it, and queryLocalInterface
         * looks the Stub up under it. Client and service must use the identical string, or
         * enforceInterface refuses each call.
         */
        private static final String DESCRIPTOR = "com.ixvirio.hotspot.service.IHotspotService";

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface on the same binder
            // find it; asInterface relies on that to recognise a service living in this process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service object itself when it lives in this process, otherwise a proxy over the
         * binder; null for a null binder.
         */
        public static IHotspotService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder owned by this process returns the Stub that was registered in the
            // constructor. A binder from another process returns null here, so the instanceof
            // check falls through to a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IHotspotService) {
                // In-process calls then go straight to the service's methods with no Parcel in
                // between, so the arguments and results are the caller's own objects rather than
                // unmarshalled copies.
                return (IHotspotService) iin;
            }
            // Each call builds a new Proxy that holds only the binder, so several proxies can talk
            // to the same service.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder; the Proxy's asBinder returns the remote binder instead.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the binder framework's request for the interface name. It
            // is answered with DESCRIPTOR before any token check, since such a request carries no
            // token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // FIRST_CALL_TRANSACTION is 1, so the dispatched codes run from 1 (acceptTC) to 42
            // (version). Every other code, framework ones included, goes to Binder.onTransact. The
            // bound 41 must match the highest TRANSACTION_ offset, or a method numbered above it
            // would never reach the switch.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 41) {
                return super.onTransact(code, data, reply, flags);
            }
            // This reads and checks the token the Proxy wrote first, and leaves the read position
            // on the first argument. A caller using a different descriptor gets a
            // SecurityException instead of a call made with misread arguments.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                // Each case reads the arguments in the Proxy's write order, calls the
                // implementation, writes the no-exception header and then the result. Returning
                // true tells Binder the code was handled.
                case TRANSACTION_acceptTC: {
                    String _arg_hotspotID = data.readString();
                    String _arg_username = data.readString();
                    boolean _result = this.acceptTC(_arg_hotspotID, _arg_username);
                    // The header must come before the result, because the Proxy's readException
                    // consumes it before reading the answer.
                    reply.writeNoException();
                    // Booleans travel as ints, and the Proxy treats any non-zero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Nothing is read from data here, because this method's Proxy writes only the
                // token.
                case TRANSACTION_accountAddDevice: {
                    boolean _result = this.accountAddDevice();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_accountCreate: {
                    String _arg_username = data.readString();
                    String _arg_password = data.readString();
                    // This mirrors writeInt(tc_accepted ? 1 : 0) in the Proxy; the != 0 test turns
                    // 1 into true and 0 into false.
                    boolean _arg_tc_accepted = data.readInt() != 0;
                    int _result = this.accountCreate(_arg_username, _arg_password, _arg_tc_accepted);
                    reply.writeNoException();
                    // The int result is passed back as it is, so negative or other special codes
                    // survive the trip.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_accountEdit: {
                    // The single int argument is read directly after the token check.
                    int _arg_credential_index = data.readInt();
                    int _result = this.accountEdit(_arg_credential_index);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_accountExists: {
                    String _arg_username = data.readString();
                    String _arg_password = data.readString();
                    int _result = this.accountExists(_arg_username, _arg_password);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_canLogout: {
                    boolean _result = this.canLogout();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Void methods write only the exception header, and the Proxy reads nothing after
                // it.
                case TRANSACTION_clearLocationFix: {
                    this.clearLocationFix();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectTo: {
                    String _arg_hotspotID = data.readString();
                    String _arg_username = data.readString();
                    // random_only arrives third, after the two strings, matching the Proxy's
                    // writes.
                    boolean _arg_random_only = data.readInt() != 0;
                    this.connectTo(_arg_hotspotID, _arg_username, _arg_random_only);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_credentialAdd: {
                    // priority is read first as an int, then the user name and password as
                    // strings.
                    int _arg_priority = data.readInt();
                    String _arg_username = data.readString();
                    String _arg_password = data.readString();
                    boolean _result = this.credentialAdd(_arg_priority, _arg_username, _arg_password);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_credentialDelete: {
                    int _arg_credential_id = data.readInt();
                    boolean _result = this.credentialDelete(_arg_credential_id);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_credentialEdit: {
                    // The id comes first, as an int, followed by two strings in the same order
                    // credentialAdd uses.
                    int _arg_credential_id = data.readInt();
                    String _arg_username = data.readString();
                    String _arg_password = data.readString();
                    boolean _result = this.credentialEdit(_arg_credential_id, _arg_username, _arg_password);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_credentialList: {
                    // The list is written with writeList. An element that Parcel cannot encode
                    // makes the write throw here, in the service, and a null list is carried back
                    // to the caller as null.
                    java.util.List _result = this.credentialList();
                    reply.writeNoException();
                    reply.writeList(_result);
                    return true;
                }
                case TRANSACTION_disableNetwork: {
                    String _arg_hotspotID = data.readString();
                    String _arg_username = data.readString();
                    this.disableNetwork(_arg_hotspotID, _arg_username);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_emptyPreferredList: {
                    // There are two arguments: priority as an int and random_only as 1 or 0.
                    int _arg_priority = data.readInt();
                    boolean _arg_random_only = data.readInt() != 0;
                    this.emptyPreferredList(_arg_priority, _arg_random_only);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCommunityMessageEnabled: {
                    boolean _result = this.getCommunityMessageEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getEasyWiFiNetworkEnabled: {
                    boolean _result = this.getEasyWiFiNetworkEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getTC: {
                    // Either string may be null; readString returns null wherever the Proxy wrote
                    // a null string.
                    String _arg_hotspotID = data.readString();
                    String _arg_username = data.readString();
                    String _result = this.getTC(_arg_hotspotID, _arg_username);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_hideServiceNotification: {
                    this.hideServiceNotification();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_history: {
                    // There are no arguments, and the list result follows the header exactly as in
                    // credentialList.
                    java.util.List _result = this.history();
                    reply.writeNoException();
                    reply.writeList(_result);
                    return true;
                }
                case TRANSACTION_hotspotMessage: {
                    // The message string may be null; writeString carries null as well.
                    String _result = this.hotspotMessage();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isBlacklisted: {
                    String _arg_hotspotID = data.readString();
                    String _arg_username = data.readString();
                    boolean _result = this.isBlacklisted(_arg_hotspotID, _arg_username);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isInProfileDB: {
                    String _arg_hotspotID = data.readString();
                    String _arg_username = data.readString();
                    boolean _result = this.isInProfileDB(_arg_hotspotID, _arg_username);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isRadioControlEnabled: {
                    boolean _result = this.isRadioControlEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_locationSearch: {
                    // The reads follow the Proxy's positional order. Swapping two reads of the
                    // same type, such as ll_lat and ll_long, would still run but mix up the
                    // values.
                    String _arg_Query = data.readString();
                    double _arg_ll_lat = data.readDouble();
                    double _arg_ll_long = data.readDouble();
                    double _arg_ur_lat = data.readDouble();
                    double _arg_ur_long = data.readDouble();
                    double _arg_radius = data.readDouble();
                    double _arg_refresh = data.readDouble();
                    int _arg_query_id = data.readInt();
                    int _arg_query_index = data.readInt();
                    int _arg_query_count = data.readInt();
                    // bytime is the eleventh value and the only boolean, and it is read as an int
                    // between query_count and filters.
                    boolean _arg_bytime = data.readInt() != 0;
                    int _arg_filters = data.readInt();
                    int _arg_timeout = data.readInt();
                    int _arg_policy = data.readInt();
                    java.util.List _result = this.locationSearch(_arg_Query, _arg_ll_lat, _arg_ll_long, _arg_ur_lat, _arg_ur_long, _arg_radius, _arg_refresh, _arg_query_id, _arg_query_index, _arg_query_count, _arg_bytime, _arg_filters, _arg_timeout, _arg_policy);
                    reply.writeNoException();
                    reply.writeList(_result);
                    return true;
                }
                case TRANSACTION_login: {
                    // login and logout take no arguments and send back only the header.
                    this.login();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logout: {
                    this.logout();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mapIsBroken: {
                    boolean _result = this.mapIsBroken();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_metaData: {
                    String _arg_HotspotId = data.readString();
                    int _arg_timeout = data.readInt();
                    // timeout is read after the id. The map is written with writeMap, so its keys
                    // and values must be Parcel values too.
                    java.util.Map _result = this.metaData(_arg_HotspotId, _arg_timeout);
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_metaDataUpload: {
                    // Ten arguments are read in the Proxy's order: a string, an int, two strings,
                    // an int, the string list, three strings and a final int.
                    String _arg_HotspotID = data.readString();
                    int _arg_type = data.readInt();
                    String _arg_title = data.readString();
                    String _arg_content = data.readString();
                    int _arg_rating = data.readInt();
                    // createStringArrayList mirrors writeStringList: it yields a new ArrayList of
                    // the strings, or null when the Proxy sent a null list.
                    java.util.List<String> _arg_tags = data.createStringArrayList();
                    String _arg_username = data.readString();
                    String _arg_address = data.readString();
                    String _arg_extra_fields = data.readString();
                    int _arg_timeout = data.readInt();
                    float _result = this.metaDataUpload(_arg_HotspotID, _arg_type, _arg_title, _arg_content, _arg_rating, _arg_tags, _arg_username, _arg_address, _arg_extra_fields, _arg_timeout);
                    reply.writeNoException();
                    // The float answer is read on the other side with readFloat, directly after
                    // the header.
                    reply.writeFloat(_result);
                    return true;
                }
                case TRANSACTION_postServiceNotification: {
                    // The message comes first as a string, followed by icon and level as ints.
                    String _arg_message = data.readString();
                    int _arg_icon = data.readInt();
                    int _arg_level = data.readInt();
                    this.postServiceNotification(_arg_message, _arg_icon, _arg_level);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_providerList: {
                    // One string goes in, and the list result is encoded the same way as
                    // credentialList's.
                    String _arg_hotspot_id = data.readString();
                    java.util.List _result = this.providerList(_arg_hotspot_id);
                    reply.writeNoException();
                    reply.writeList(_result);
                    return true;
                }
                case TRANSACTION_register: {
                    int _arg_registration_level = data.readInt();
                    this.register(_arg_registration_level);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registrationIsComplete: {
                    boolean _result = this.registrationIsComplete();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setCommunityMessageEnabled: {
                    // The result is the service's boolean answer to the set call, sent as 1 or 0.
                    boolean _arg_value = data.readInt() != 0;
                    boolean _result = this.setCommunityMessageEnabled(_arg_value);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setEasyWiFiNetworkEnabled: {
                    // enable is read before save, matching the order of the Proxy's two writeInt
                    // calls.
                    boolean _arg_enable = data.readInt() != 0;
                    boolean _arg_save = data.readInt() != 0;
                    boolean _result = this.setEasyWiFiNetworkEnabled(_arg_enable, _arg_save);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setLocationFix: {
                    // A flag of 1 is followed by a full Location parcel that Location.CREATOR
                    // rebuilds. A flag of 0 means the Proxy was given null and nothing else
                    // follows.
                    android.location.Location _arg_fix = data.readInt() != 0 ? android.location.Location.CREATOR.createFromParcel(data) : null;
                    this.setLocationFix(_arg_fix);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRadioControlEnabled: {
                    boolean _arg_enabled = data.readInt() != 0;
                    this.setRadioControlEnabled(_arg_enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRegistration: {
                    // The level is a plain int, and no result is written after the header.
                    int _arg_level = data.readInt();
                    this.setRegistration(_arg_level);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showServiceNotification: {
                    this.showServiceNotification();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_testNetwork: {
                    this.testNetwork();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uuid: {
                    // uuid and version each answer with one string, which may be null.
                    String _result = this.uuid();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_version: {
                    String _result = this.version();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Remote side: writes the arguments, calls the service's binder, reads the answer. */
        private static class Proxy implements IHotspotService {
            /**
             * This is the service's binder: every call goes through its transact, and asBinder
             * hands it back.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean acceptTC(String hotspotID, String username) throws RemoteException {
                // Both parcels come from Parcel's pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes in first, ahead of the arguments, because onTransact calls
                    // enforceInterface before reading anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(hotspotID);
                    _data.writeString(username);
                    // Flag 0 makes the call synchronous: this thread blocks until the service's
                    // onTransact has returned and the reply is filled. If the service process has
                    // died, transact throws a RemoteException.
                    mRemote.transact(TRANSACTION_acceptTC, _data, _reply, 0);
                    // This rethrows an exception that the service side recorded in the reply.
                    // Otherwise it steps past the no-exception header, so the result is read from
                    // the right place.
                    _reply.readException();
                    // The return value is computed before the finally block recycles _reply, so
                    // the answer is read while the parcel is still valid.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean accountAddDevice() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With no arguments, only the token travels in _data.
                    mRemote.transact(TRANSACTION_accountAddDevice, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int accountCreate(String username, String password, boolean tc_accepted) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(username);
                    _data.writeString(password);
                    // tc_accepted is the third value, written as 1 or 0 after the two strings,
                    // which is where the Stub reads it.
                    _data.writeInt(tc_accepted ? 1 : 0);
                    mRemote.transact(TRANSACTION_accountCreate, _data, _reply, 0);
                    _reply.readException();
                    // The service's int comes back unchanged.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int accountEdit(int credential_index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The index is the only argument.
                    _data.writeInt(credential_index);
                    mRemote.transact(TRANSACTION_accountEdit, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int accountExists(String username, String password) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(username);
                    _data.writeString(password);
                    mRemote.transact(TRANSACTION_accountExists, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean canLogout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the boolean answer is decoded from an int.
                    mRemote.transact(TRANSACTION_canLogout, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearLocationFix() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_clearLocationFix, _data, _reply, 0);
                    // Nothing is read after the header, but this call is still what surfaces a
                    // service-side exception to the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connectTo(String hotspotID, String username, boolean random_only) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(hotspotID);
                    _data.writeString(username);
                    // random_only follows the two strings, in the order the Stub reads it.
                    _data.writeInt(random_only ? 1 : 0);
                    mRemote.transact(TRANSACTION_connectTo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean credentialAdd(int priority, String username, String password) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // priority goes first, ahead of the two strings, matching the Stub's reads.
                    _data.writeInt(priority);
                    _data.writeString(username);
                    _data.writeString(password);
                    mRemote.transact(TRANSACTION_credentialAdd, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean credentialDelete(int credential_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The id is the one argument, and the boolean answer comes back as an int.
                    _data.writeInt(credential_id);
                    mRemote.transact(TRANSACTION_credentialDelete, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean credentialEdit(int credential_id, String username, String password) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int id is followed by the two strings, in the same order as the Stub's
                    // case.
                    _data.writeInt(credential_id);
                    _data.writeString(username);
                    _data.writeString(password);
                    mRemote.transact(TRANSACTION_credentialEdit, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.util.List credentialList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_credentialList, _data, _reply, 0);
                    _reply.readException();
                    // readArrayList builds a new ArrayList from the reply, or returns null for a
                    // null list. The Proxy's class loader resolves any Parcelable or Serializable
                    // element classes found in it.
                    return _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disableNetwork(String hotspotID, String username) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(hotspotID);
                    _data.writeString(username);
                    // Two strings are sent and nothing but the header comes back.
                    mRemote.transact(TRANSACTION_disableNetwork, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void emptyPreferredList(int priority, boolean random_only) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(priority);
                    // The flag is written as 1 or 0 after the priority.
                    _data.writeInt(random_only ? 1 : 0);
                    mRemote.transact(TRANSACTION_emptyPreferredList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getCommunityMessageEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getCommunityMessageEnabled, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getEasyWiFiNetworkEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getEasyWiFiNetworkEnabled, _data, _reply, 0);
                    _reply.readException();
                    // The boolean answer is decoded from an int, with any non-zero value counting
                    // as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getTC(String hotspotID, String username) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(hotspotID);
                    _data.writeString(username);
                    mRemote.transact(TRANSACTION_getTC, _data, _reply, 0);
                    _reply.readException();
                    // readString returns null where the service wrote null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void hideServiceNotification() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_hideServiceNotification, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.util.List history() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_history, _data, _reply, 0);
                    _reply.readException();
                    // The list is decoded the same way as in credentialList.
                    return _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String hotspotMessage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_hotspotMessage, _data, _reply, 0);
                    _reply.readException();
                    // The service's message string, possibly null, is read straight after the
                    // header.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isBlacklisted(String hotspotID, String username) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(hotspotID);
                    _data.writeString(username);
                    mRemote.transact(TRANSACTION_isBlacklisted, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isInProfileDB(String hotspotID, String username) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(hotspotID);
                    _data.writeString(username);
                    mRemote.transact(TRANSACTION_isInProfileDB, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRadioControlEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isRadioControlEnabled, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.util.List locationSearch(String Query, double ll_lat, double ll_long, double ur_lat, double ur_long, double radius, double refresh, int query_id, int query_index, int query_count, boolean bytime, int filters, int timeout, int policy) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The fourteen arguments are written in declaration order, and the Stub reads
                    // them back in exactly this sequence. The wire carries no names or types, so a
                    // mismatch would not be detected.
                    _data.writeString(Query);
                    _data.writeDouble(ll_lat);
                    _data.writeDouble(ll_long);
                    _data.writeDouble(ur_lat);
                    _data.writeDouble(ur_long);
                    _data.writeDouble(radius);
                    _data.writeDouble(refresh);
                    _data.writeInt(query_id);
                    _data.writeInt(query_index);
                    _data.writeInt(query_count);
                    // The boolean is sent as an int in its own slot, between query_count and
                    // filters.
                    _data.writeInt(bytime ? 1 : 0);
                    _data.writeInt(filters);
                    _data.writeInt(timeout);
                    _data.writeInt(policy);
                    mRemote.transact(TRANSACTION_locationSearch, _data, _reply, 0);
                    _reply.readException();
                    // The list is decoded the same way as in credentialList.
                    return _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void login() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is written; the service's work happens entirely inside this
                    // blocking transact.
                    mRemote.transact(TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean mapIsBroken() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_mapIsBroken, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.util.Map metaData(String HotspotId, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(HotspotId);
                    // timeout follows the id as an int.
                    _data.writeInt(timeout);
                    mRemote.transact(TRANSACTION_metaData, _data, _reply, 0);
                    _reply.readException();
                    // readHashMap returns a HashMap, or null, whatever Map class the service
                    // produced; the class loader resolves Parcelable values inside it.
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public float metaDataUpload(String HotspotID, int type, String title, String content, int rating, java.util.List<String> tags, String username, String address, String extra_fields, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The ten writes below must stay aligned with the ten reads in the Stub's
                    // metaDataUpload case.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(HotspotID);
                    _data.writeInt(type);
                    _data.writeString(title);
                    _data.writeString(content);
                    _data.writeInt(rating);
                    // writeStringList also accepts a null tags list, which the Stub's
                    // createStringArrayList turns back into null.
                    _data.writeStringList(tags);
                    _data.writeString(username);
                    _data.writeString(address);
                    _data.writeString(extra_fields);
                    _data.writeInt(timeout);
                    mRemote.transact(TRANSACTION_metaDataUpload, _data, _reply, 0);
                    _reply.readException();
                    // The float is read straight after the header.
                    return _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void postServiceNotification(String message, int icon, int level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    _data.writeInt(icon);
                    // level is written last, after the message and the icon.
                    _data.writeInt(level);
                    mRemote.transact(TRANSACTION_postServiceNotification, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.util.List providerList(String hotspot_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One string is sent, and the answer is a list decoded as in credentialList.
                    _data.writeString(hotspot_id);
                    mRemote.transact(TRANSACTION_providerList, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void register(int registration_level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The level is the one argument; the reply holds only the header.
                    _data.writeInt(registration_level);
                    mRemote.transact(TRANSACTION_register, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean registrationIsComplete() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_registrationIsComplete, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setCommunityMessageEnabled(boolean value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(value ? 1 : 0);
                    mRemote.transact(TRANSACTION_setCommunityMessageEnabled, _data, _reply, 0);
                    _reply.readException();
                    // The service's boolean answer is decoded from an int.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setEasyWiFiNetworkEnabled(boolean enable, boolean save) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    // save is written after enable, in the slot where the Stub reads it.
                    _data.writeInt(save ? 1 : 0);
                    mRemote.transact(TRANSACTION_setEasyWiFiNetworkEnabled, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLocationFix(android.location.Location fix) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag lets null cross the binder: either 1 followed by the
                    // Location's own fields, or 0 alone.
                    if (fix != null) {
                        _data.writeInt(1);
                        // Flag 0 here means the location is written as an ordinary argument, not
                        // as a return value.
                        fix.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setLocationFix, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setRadioControlEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is written as 1 or 0, and no result follows the header.
                    _data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(TRANSACTION_setRadioControlEnabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setRegistration(int level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // level is sent as a plain int.
                    _data.writeInt(level);
                    mRemote.transact(TRANSACTION_setRegistration, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void showServiceNotification() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_showServiceNotification, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void testNetwork() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_testNetwork, _data, _reply, 0);
                    // There are no arguments and no result; the caller still waits until the
                    // service returns.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String uuid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_uuid, _data, _reply, 0);
                    _reply.readException();
                    // The uuid string is read after the header and may be null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String version() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_version, _data, _reply, 0);
                    _reply.readException();
                    // The version string is read after the header and may be null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's place in this list, 0 to 41, so
         * acceptTC is code 1. Proxy and Stub must share these numbers; a client and service built
         * with different numbering would invoke the wrong method.
         */
        static final int TRANSACTION_acceptTC = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_accountAddDevice = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_accountCreate = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_accountEdit = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_accountExists = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_canLogout = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_clearLocationFix = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_connectTo = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_credentialAdd = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_credentialDelete = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_credentialEdit = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_credentialList = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_disableNetwork = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_emptyPreferredList = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getCommunityMessageEnabled = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getEasyWiFiNetworkEnabled = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getTC = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_hideServiceNotification = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_history = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_hotspotMessage = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_isBlacklisted = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_isInProfileDB = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_isRadioControlEnabled = IBinder.FIRST_CALL_TRANSACTION + 22;
        /**
         * locationSearch, at offset 23, is code 24 on the wire.
         */
        static final int TRANSACTION_locationSearch = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_mapIsBroken = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_metaData = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_metaDataUpload = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_postServiceNotification = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_providerList = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_registrationIsComplete = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_setCommunityMessageEnabled = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_setEasyWiFiNetworkEnabled = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_setLocationFix = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_setRadioControlEnabled = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_setRegistration = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_showServiceNotification = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_testNetwork = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_uuid = IBinder.FIRST_CALL_TRANSACTION + 40;
        /**
         * version has the highest offset, 41, which is the upper bound checked in onTransact's
         * range test.
         */
        static final int TRANSACTION_version = IBinder.FIRST_CALL_TRANSACTION + 41;
    }
}
