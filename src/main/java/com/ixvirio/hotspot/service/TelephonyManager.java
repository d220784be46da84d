package com.ixvirio.hotspot.service;

import android.content.Context;
import android.os.Build;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper class for the TelephonyManager to access the methods that
 * are not present on the minimum API level.
 *
 */
public class TelephonyManager {
	private static final String TAG = "TelephonyManager";
	private Context mContext;
	private Class<?> mClass = null;
	private Object mTelephonyManager = null;

	/**
	 * Only ClassNotFoundException reaches the caller. Any other failure leaves mTelephonyManager
	 * null, and the getters then return null, -1 or their "unknown" exception.
	 */
	public TelephonyManager(Context context) throws ClassNotFoundException {
		try {
			mClass = Class.forName("android.telephony.TelephonyManager");
		    mTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
		    mContext = context;
		} catch (ClassNotFoundException e) {
			throw e;
		}
		catch (Exception e) {
			// ignore, do not throw super exception 
		}
	}

    // Network type is unknown
    static final int NETWORK_TYPE_UNKNOWN = 0;
    // Current network is GPRS
    static final int NETWORK_TYPE_GPRS = 1;
    // Current network is EDGE
    static final int NETWORK_TYPE_EDGE = 2;
    // Current network is UMTS
    static final int NETWORK_TYPE_UMTS = 3;
    // Current network is CDMA: Either IS95A or IS95B
    static final int NETWORK_TYPE_CDMA = 4;
    // Current network is EVDO revision 0
    static final int NETWORK_TYPE_EVDO_0 = 5;
    // Current network is EVDO revision A
    static final int NETWORK_TYPE_EVDO_A = 6;
    // Current network is 1xRTT
    static final int NETWORK_TYPE_1xRTT = 7;
    // Current network is HSDPA
    static final int NETWORK_TYPE_HSDPA = 8;
    // Current network is HSUPA
    static final int NETWORK_TYPE_HSUPA = 9;
    // Current network is HSPA
    static final int NETWORK_TYPE_HSPA = 10;
    // Current network is iDen
    static final int NETWORK_TYPE_IDEN = 11;
    // Current network is EVDO revision B
    static final int NETWORK_TYPE_EVDO_B = 12;
    // Current network is LTE
    static final int NETWORK_TYPE_LTE = 13;
    // Current network is eHRPD
    static final int NETWORK_TYPE_EHRPD = 14;
    // Current network is HSPA+
    static final int NETWORK_TYPE_HSPAP = 15;
	
    // The network technology generation is unknown
    static final int NETWORK_CLASS_UNKNOWN = 0;
    // The network technology is 2G
    static final int NETWORK_CLASS_2_G = 1;
    // The network technology is 3G
    static final int NETWORK_CLASS_3_G = 2;
    // The network technology is 4G
    static final int NETWORK_CLASS_4_G = 3;
    
    /**
     * Given the network technology (from {@link #getNetworkType()}, returns the technology
     * generation.
     * @param networkType Network type
     * @return the technology generation
     */
    public static int getNetworkClass(int networkType) {
    	// Any value not listed below, including NETWORK_TYPE_UNKNOWN and values above 15, gives
    	// NETWORK_CLASS_UNKNOWN.
    	int networkClass = NETWORK_CLASS_UNKNOWN;
    	
    	switch (networkType) {
    	case NETWORK_TYPE_LTE:
    		networkClass = NETWORK_CLASS_4_G;
    		break;
    	// eHRPD and HSPA+ are counted as 3G here. Only LTE maps to 4G.
    	case NETWORK_TYPE_EHRPD:
    	case NETWORK_TYPE_HSPAP:
    	case NETWORK_TYPE_HSPA:
    	case NETWORK_TYPE_HSUPA:
    	case NETWORK_TYPE_HSDPA:
    	case NETWORK_TYPE_UMTS:
    	case NETWORK_TYPE_EVDO_A:
    	case NETWORK_TYPE_EVDO_0:
    	case NETWORK_TYPE_EVDO_B:
    		networkClass = NETWORK_CLASS_3_G;
    		break;
    	// iDen is grouped with the 2G types.
    	case NETWORK_TYPE_IDEN:
    	case NETWORK_TYPE_1xRTT:
    	case NETWORK_TYPE_CDMA:
    	case NETWORK_TYPE_EDGE:
    	case NETWORK_TYPE_GPRS:
    		networkClass = NETWORK_CLASS_2_G;
    		break;
    	}
    	
    	return networkClass;
    }

    /**
     * Returns the SIM operator code, or null if it is not available.
     * @return the SIM operator code
     */
    public String getCarrierCode() {
    	// Null means the service is missing, the reflective call failed, or the platform itself
    	// returned null. These cases cannot be told apart.
    	String carrierCode = null;
    	if ( mTelephonyManager != null ) {
            // Call getSimOperator dynamically
            try {
                Method method = mClass.getMethod("getSimOperator", (Class<?>[])null);
                carrierCode = (String)method.invoke(mTelephonyManager, (Object[])null);
            } catch (Exception ignore) {
            }
    	}
    	
    	return carrierCode;
    }

    /**
     * Returns the unique device ID, for example, the IMEI for GSM phones. Return null if device ID is not available.
     * @return the unique device ID of this device
     */
    public String getDeviceId() {
    	String deviceId = null;
    	
    	if ( mTelephonyManager != null ) {
            // Call getDeviceId dynamically
            try {
                Method method = mClass.getMethod("getDeviceId", (Class<?>[])null);
                deviceId = (String)method.invoke(mTelephonyManager, (Object[])null);
        
            } catch (Exception ignore) {
            }
        }
 
    	// Only whether a device identifier is available is written to the log.
    	Hotspot.hotspotLog(TAG, "device id available = " + (deviceId != null));    	
        return deviceId;
    }
    
    /**
     * Reads the SIM serial number reflectively. Returns null when the service is missing or the
     * call fails.
     */
    public String getICCID() {
    	String iccid = null;
    	if ( mTelephonyManager != null ) {
            try {
                Method method = mClass.getMethod("getSimSerialNumber", (Class<?>[])null);
                iccid = (String)method.invoke(mTelephonyManager, (Object[])null);
            } catch (Exception ignore) {
            }
    	}
    	
    	Hotspot.hotspotLog(TAG, "ICCID available = " + (iccid != null));    	
    	return iccid;
    }
    
    /**
     * Returns -1 when no value is available. That includes a cell location that is not a
     * GsmCellLocation, and a null location, whose NullPointerException is caught below.
     */
    public int getCid() {
    	int cid = -1;
    	int ciAPI17 = -1;
    	
    	// Look for GSM CID first
    	if ( Build.VERSION.SDK_INT >= 17 ) {
    		// A new helper instance is built on every call.
    		ciAPI17 = (new TelephonyManagerAPI17(mContext)).getCi_API17();
    	}
    	// Integer.MAX_VALUE means the API 17 value is not available; fall back to the cell location
    	if (Build.VERSION.SDK_INT >= 17 && ciAPI17 != Integer.MAX_VALUE) {
    		cid = ciAPI17;
    	} else if (mTelephonyManager != null) {
    		try {
    			Method method = mClass.getMethod("getCellLocation", (Class<?>[])null);
    			Object location = method.invoke(mTelephonyManager, (Object[])null);
    			// Matches the exact class name, so a subclass of GsmCellLocation falls through and
    			// leaves -1.
    			if (location.getClass().getName().equals("android.telephony.gsm.GsmCellLocation")) {
    				Method method2 = location.getClass().getMethod("getCid", (Class<?>[])null);
    				Integer cidInteger = (Integer)method2.invoke(location, (Object[])null);
    				cid = cidInteger;
    			}
    		} catch (Exception ignore) {
    		} 
    	}
    	
    	return cid;
    }
    
    /**
     * Same fallback order as getCid(). The result is -1 when neither source gives a GSM value.
     */
    public int getLac() {
    	int lac = -1;
    	int lacAPI17 = -1;
    	
    	// Look for location area code first
    	if ( Build.VERSION.SDK_INT >= 17 ) {
    		lacAPI17 = (new TelephonyManagerAPI17(mContext)).getLac_API17();
    	}

    	// Integer.MAX_VALUE means the API 17 value is not available; fall back to the cell location
    	if (Build.VERSION.SDK_INT >= 17 && lacAPI17 != Integer.MAX_VALUE) {
    		lac = lacAPI17;
    	} else if (mTelephonyManager != null ) {
    		try {
    			Method method = mClass.getMethod("getCellLocation", (Class<?>[])null);
    			Object location = method.invoke(mTelephonyManager, (Object[])null);
    			if (location.getClass().getName().equals("android.telephony.gsm.GsmCellLocation")) {
    				Method method2 = location.getClass().getMethod("getLac", (Class<?>[])null);
    				Integer lacInteger = (Integer)method2.invoke(location, (Object[])null);
    				lac = lacInteger;
    			}
    		} catch (Exception ignore) {	
    		}
    	}
    	
    	return lac;
    }

    /**
     * Returns the line 1 number. If it is empty, returns "I" followed by
     * the device ID instead, when that is available.
     * 
     * @return the line 1 number, the prefixed device ID, or null
     */
    public String getLine1Number() {
    	String line1num = null;
    	
    	if ( mTelephonyManager != null ) {
            try {
                Method method = mClass.getMethod("getLine1Number", (Class<?>[])null);
                line1num = (String)method.invoke(mTelephonyManager, (Object[])null);
                // For example, an empty number with device ID "123" gives "I123". If the
                // line-number call itself throws, the method returns null without trying the
                // device ID.
                if (line1num == null || line1num.length() == 0) {
                    line1num = getDeviceId();
                    if (line1num != null && line1num.length() > 0) {
                        line1num = "I" + line1num;
                    }
                }
            } catch (Exception ignore) {
            }
    	}
        Hotspot.hotspotLog(TAG, "line 1 number = " + line1num);
    	return line1num;
    }
    /**
     * Returns only the platform's network operator name, unlike the composite string built by
     * getNetworkOperatorName().
     */
    String getNetworkName() {
    	String operatorName = null;
    	if ( mTelephonyManager != null ) {
            // Call getNetworkOperatorName dynamically
            try {
                Method method = mClass.getMethod("getNetworkOperatorName", (Class<?>[])null);
                operatorName = (String)method.invoke(mTelephonyManager, (Object[])null);
            } catch (Exception ignore) {
            }
    	}
    	
    	return operatorName;
    }
    
    public String getNetworkOperator() {
    	String operatorName = null;
    	if ( mTelephonyManager != null ) {
            // Call getNetworkOperator dynamically
            try {
                Method method = mClass.getMethod("getNetworkOperator", (Class<?>[])null);
                operatorName = (String)method.invoke(mTelephonyManager, (Object[])null);
            } catch (Exception ignore) {
            }
    	}
    	
    	return operatorName;
    }

    /**
     * Builds "simName/networkName [simOperator/networkOperator]", for example "S/N [111/222]".
     * Null parts appear as the text "null" through string concatenation.
     */
    public String getNetworkOperatorName() {
    	String operatorName = null;
    	if ( mTelephonyManager != null ) {
            // Call operator getters dynamically
            try {
            	Method method = mClass.getMethod("getSimOperatorName", (Class<?>[])null);
                // If a later call throws, the partly built string is returned and logged.
                operatorName = (String)method.invoke(mTelephonyManager, (Object[])null);
               
                method = mClass.getMethod("getNetworkOperatorName", (Class<?>[])null);
                operatorName += "/" + (String)method.invoke(mTelephonyManager, (Object[])null);
                
            	method = mClass.getMethod("getSimOperator", (Class<?>[])null);
                operatorName += " [" + (String)method.invoke(mTelephonyManager, (Object[])null);
          
                method = mClass.getMethod("getNetworkOperator", (Class<?>[])null);
                operatorName += "/" + (String)method.invoke(mTelephonyManager, (Object[])null) + "]";
            
            } catch (Exception ignore) {
            }
    	}
    	Hotspot.hotspotLog(TAG, "operator name = " + operatorName);
    	
    	return operatorName;
    }
    
	/**
	 * This exception denotes that the network type could not be determined.
	 */
	public class NetworkTypeUnknownException extends Exception {
		/**
		 * These exception classes are inner, non-static classes, so they can only be created with
		 * an enclosing TelephonyManager, as the instance methods here do.
		 */
		private static final long serialVersionUID = 1L;
	}
	
    /**
     * Returns a constant indicating the radio technology (network type) currently in use on the device.
     * @return the network type.
     * @exception NetworkTypeUnknownException The network type could not be determined
     */
    public int getNetworkType() 
    throws 
    	TelephonyManager.NetworkTypeUnknownException
    {
    	// An exception means the type could not be read at all. A platform value of 0 is returned
    	// as NETWORK_TYPE_UNKNOWN instead.
    	if ( this.mTelephonyManager == null )
    		throw new NetworkTypeUnknownException();
    	
        int nType = NETWORK_TYPE_UNKNOWN;
        
        Method getNetworkType;
        
        // Call getNetworkType dynamically
        try {
        	getNetworkType = mClass.getMethod("getNetworkType", (Class<?>[])null);
        
        } catch (SecurityException e) {
        	Hotspot.hotspotLog(TAG, "getNetworkType: SecurityException: getMethod");
            throw new NetworkTypeUnknownException();

        } catch (NoSuchMethodException e) {
        	Hotspot.hotspotLog(TAG, "getNetworkType: NoSuchMethodException: getMethod");
            throw new NetworkTypeUnknownException();
        } 
                
        try {
            nType = ((Integer)getNetworkType.invoke(this.mTelephonyManager, (Object[])null)).intValue();
         
        } catch (IllegalArgumentException e) {
        	Hotspot.hotspotLog(TAG, "getNetworkType: IllegalArgumentException: invoke");
            throw new NetworkTypeUnknownException();

        } catch (IllegalAccessException e) {
        	Hotspot.hotspotLog(TAG, "getNetworkType: IllegalAccessException: invoke");
            throw new NetworkTypeUnknownException();
            
        } catch (InvocationTargetException e) {
        	Hotspot.hotspotLog(TAG, "getNetworkType: InvocationTargetException: invoke");
            throw new NetworkTypeUnknownException();
        }
                
        return nType;
    }
    
	/**
	 * This exception denotes that the roaming state could not be determined.
	 */
	public class RoamingStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Returns a boolean value {@code true} if the phone is using a roaming network
	 * @return a boolean {@code true} if the phone is using a roaming network
	 * @exception RoamingStateUnknownException The roaming state could not be determined
	 */
	public boolean isNetworkRoaming() 
	throws
		TelephonyManager.RoamingStateUnknownException
	{
    	// Any failure of the reflective lookup or call becomes RoamingStateUnknownException, so
    	// callers never get a guessed default.
    	if ( this.mTelephonyManager == null )
    		throw new RoamingStateUnknownException();
    	
    	boolean roaming = false;
        
		try {
    		Method method = mClass.getMethod("isNetworkRoaming", (Class<?>[])null);
    		roaming = ((Boolean)method.invoke(mTelephonyManager, (Object[])null)).booleanValue();
        
    	} catch (Exception e) {
    		Hotspot.hotspotLog(TAG, "isNetworkRoaming Exception "+e);
    		throw new RoamingStateUnknownException();
    	}
	        
        Hotspot.hotspotLog(TAG, "isNetworkRoaming = " + roaming);    	
    	return roaming;
	}

	/**
	 * This exception denotes that the phone type could not be determined
	 * in isPhoneTypeGSM().
	 */
	public class PhoneTypeUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * These radio technology values are this class's own and are returned only by
	 * getRadioTechnology().
	 */
	static final int RADIO_TECHNOLOGY_UNKNOWN = 0;
	
	static final int RADIO_TECHNOLOGY_GSM = 1;
	
	static final int RADIO_TECHNOLOGY_CDMA = 2;
	
	/**
	 * LTE and HSPA+ count as GSM family, and eHRPD and iDen count as CDMA. Values that are not
	 * listed, including 0, give RADIO_TECHNOLOGY_UNKNOWN.
	 */
	public static int getRadioTechnology(int networkType) {
		int radioTech = RADIO_TECHNOLOGY_UNKNOWN;
				
		switch (networkType) {
		case NETWORK_TYPE_GPRS:
		case NETWORK_TYPE_EDGE:
		case NETWORK_TYPE_UMTS:
		case NETWORK_TYPE_HSDPA:
		case NETWORK_TYPE_HSUPA:
		case NETWORK_TYPE_HSPA:
		case NETWORK_TYPE_LTE:
		case NETWORK_TYPE_HSPAP:
			radioTech = RADIO_TECHNOLOGY_GSM;
			break;
		case NETWORK_TYPE_CDMA:
		case NETWORK_TYPE_EVDO_0:
		case NETWORK_TYPE_EVDO_A:
		case NETWORK_TYPE_EVDO_B:
		case NETWORK_TYPE_1xRTT:
		case NETWORK_TYPE_IDEN:
		case NETWORK_TYPE_EHRPD:
			radioTech = RADIO_TECHNOLOGY_CDMA;
		}
		
		return radioTech;
	}
	
	/**
	 * Gives cellular technology for given network type.
	 */
	public static String networkTypeToName(int networkType) {
		// "Unknown" is returned for 0 and for any value not listed.
		String networkTypeName = "Unknown";
	
		switch (networkType) {
		case NETWORK_TYPE_GPRS:
			networkTypeName = "GPRS";
			break;
		case NETWORK_TYPE_EDGE:
			networkTypeName = "EDGE";
			break;
		case NETWORK_TYPE_UMTS:
			networkTypeName = "UMTS";
			break;
		case NETWORK_TYPE_HSDPA:
			networkTypeName = "HSDPA";
			break;
		case NETWORK_TYPE_HSUPA:
			networkTypeName = "HSUPA";
			break;
		case NETWORK_TYPE_HSPA:
			networkTypeName = "HSPA";
			break;
		case NETWORK_TYPE_LTE:
			networkTypeName = "LTE";
			break;
		case NETWORK_TYPE_HSPAP:
			networkTypeName = "HSPA+";
			break;
		case NETWORK_TYPE_CDMA:
			networkTypeName = "CDMA";
			break;
		case NETWORK_TYPE_EVDO_0:
			networkTypeName = "EVDO rev. 0";
			break;
		case NETWORK_TYPE_EVDO_A:
			networkTypeName = "EVDO rev. A";
			break;
		case NETWORK_TYPE_EVDO_B:
			networkTypeName = "EVDO rev. B";
			break;
		case NETWORK_TYPE_1xRTT:
			networkTypeName = "1xRTT";
			break;
		case NETWORK_TYPE_IDEN:
			networkTypeName = "iDen";
			break;
		case NETWORK_TYPE_EHRPD:
			networkTypeName = "eHRPD";
			break;
		}
		
		return networkTypeName;
	}

	/**
	 * Returns a boolean value {@code true} if the phone's type is GSM.
	 * @return a boolean {@code true} if the phone's type is GSM
	 * @exception PhoneTypeUnknownException The phone type could not be determined
	 */
    public boolean isPhoneTypeGSM() 
	throws
		TelephonyManager.PhoneTypeUnknownException
	{
    	// The GSM constant is read from the platform class at runtime instead of being hard-coded,
    	// and the phone type is compared against it.
    	if ( this.mTelephonyManager == null )
    		throw new PhoneTypeUnknownException();
    	
    	int phoneType;
    	int gsmType;
        Method method;
        Field field;  
               	
    	try {
    		method = this.mClass.getMethod("getPhoneType", (Class<?>[])null);

    	} catch (SecurityException e) {
    		Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: SecurityException: getMethod");
    		throw new PhoneTypeUnknownException();
    		
    	} catch (NoSuchMethodException e) {
    		Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchMethodException: getMethod");
    		throw new PhoneTypeUnknownException();
    	
    	}

        try {
    		phoneType = ((Integer)method.invoke(this.mTelephonyManager, (Object[])null)).intValue();
    	
        } catch (IllegalArgumentException e) {
    		Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: invoke");
    		throw new PhoneTypeUnknownException();
    	
        } catch (IllegalAccessException e) {
    		Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: invoke");
    		throw new PhoneTypeUnknownException();
    	
        } catch (InvocationTargetException e) {
    		Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: InvocationTargetException: invoke");
    		throw new PhoneTypeUnknownException();
    	
        }
	        
        try {
        	field = this.mClass.getField("PHONE_TYPE_GSM");

        } catch (NoSuchFieldException e) {
        	Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchFieldException: PHONE_TYPE_GSM");
        	throw new PhoneTypeUnknownException();
        	
        }

        try {
    		// For a static field, getInt ignores the object argument.
    		gsmType = field.getInt(this.mClass);
    	
        } catch (IllegalArgumentException e) {
    		Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: getInt");
    		throw new PhoneTypeUnknownException();
    	
        } catch (IllegalAccessException e) {
    		Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: getInt");
    		throw new PhoneTypeUnknownException();
    	
        }
        
        boolean is_phone_gsm = phoneType == gsmType;
    	
        Hotspot.hotspotLog(TAG, "isPhoneTypeGSM = " + is_phone_gsm);    	
        return is_phone_gsm;
	}
    
	/**
	 * Returns whether the network type the phone is currently using
	 * belongs to the GSM radio technology.
	 * @return a boolean {@code true} if the network type is GSM.
	 */
	public boolean isNetworkTypeGSM()
	throws 
		TelephonyManager.NetworkTypeUnknownException
	{
		int networkType;
		
		try {
			networkType = this.getNetworkType();
		
		} catch (NetworkTypeUnknownException e) {
    		Hotspot.hotspotLog(TAG, "isNetworkTypeGSM: SecurityException: getMethod");
    		throw new NetworkTypeUnknownException();
		}
		
		int radioTechnology = getRadioTechnology(networkType);
		
		// An unmapped network type, including NETWORK_TYPE_UNKNOWN, is reported as an exception
		// rather than as false.
		if (radioTechnology == RADIO_TECHNOLOGY_UNKNOWN)
			throw new NetworkTypeUnknownException();
		
		return (radioTechnology == RADIO_TECHNOLOGY_GSM);
	}
	
	/**
	 * This function returns {@code true} if the network type is LTE; otherwise
	 * it returns {@code false}
	 */
	public boolean isNetworkTypeLTE()
	throws
		TelephonyManager.NetworkTypeUnknownException
	{
		int networkType;
		
		try {
			networkType = this.getNetworkType();
		
		} catch (NetworkTypeUnknownException e) {
    		Hotspot.hotspotLog(TAG, "isNetworkTypeGSM: SecurityException: getMethod");
    		throw new NetworkTypeUnknownException();
		}
		
		// Unlike isNetworkTypeGSM(), a readable but unknown type returns false instead of
		// throwing.
		return (networkType == NETWORK_TYPE_LTE);
	}
	
	/**
	 * This exception denotes that the SIM state could not be determined
	 * in isSimAbsent().
	 */
	public class SimStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Returns true only when the SIM state equals the platform's SIM_STATE_ABSENT. Every other
	 * state, including unknown or locked, gives false.
	 */
	public boolean isSimAbsent()
	throws
		TelephonyManager.SimStateUnknownException
	{
		if ( this.mTelephonyManager == null )
			throw new SimStateUnknownException();
			
        int phoneType;
        int simState;
        Method method;
        Field field;  
        
        try {
    		method = this.mClass.getMethod("getSimState", (Class<?>[])null);

    	} catch (SecurityException e) {
    		Hotspot.hotspotLog(TAG, "isSimAbsent: SecurityException: getMethod");
    		throw new SimStateUnknownException();
    		
    	} catch (NoSuchMethodException e) {
    		Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchMethodException: getMethod");
    		throw new SimStateUnknownException();
    		
    	}
    	
        try {
        	simState = ((Integer)method.invoke(this.mTelephonyManager, (Object[])null)).intValue();
          	
        } catch (IllegalArgumentException e) {
    		Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: invoke");
    		throw new SimStateUnknownException();
    	
        } catch (IllegalAccessException e) {
    		Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: invoke");
    		throw new SimStateUnknownException();
    	
        } catch (InvocationTargetException e) {
    		Hotspot.hotspotLog(TAG, "isSimAbsent: InvocationTargetException: invoke");
    		throw new SimStateUnknownException();
    	
        }
              
        try {
        	field = this.mClass.getField("SIM_STATE_ABSENT");

        } catch (NoSuchFieldException e) {
        	Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchFieldException: SIM_STATE_ABSENT");
        	throw new SimStateUnknownException();
        	
        }

        try {
    		// Here phoneType holds the SIM_STATE_ABSENT constant, not a phone type.
    		phoneType = field.getInt(this.mClass);
    		
        } catch (IllegalArgumentException e) {
    		Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: getInt");
    		throw new SimStateUnknownException();
    	
        } catch (IllegalAccessException e) {
    		Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: getInt");
    		throw new SimStateUnknownException();
    	
        }
        
        boolean is_sim_absent = (simState == phoneType);
    	
        Hotspot.hotspotLog(TAG, "isSimAbsent = " + is_sim_absent);    	
        return is_sim_absent;
	}
	
}
