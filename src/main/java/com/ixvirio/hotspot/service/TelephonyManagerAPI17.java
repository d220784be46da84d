package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.List;

/**
 * Cell identity of the registered (serving) cell through the API 17 CellInfo list.
 * Both getters return Integer.MAX_VALUE when no value is available, as the platform's
 * CellIdentity classes do; TelephonyManager then falls back to the cell location.
 */
@TargetApi(17)
public class TelephonyManagerAPI17 {
	private static final String TAG = "TelephonyManagerAPI17";
	private final Context mContext;

	public TelephonyManagerAPI17(Context context) {
		mContext = context;
	}

	/** Cell identity of the serving cell (GSM/WCDMA CID, LTE CI). */
	public int getCi_API17() {
		CellInfo info = registeredCell();
		if (info instanceof CellInfoGsm) {
			return ((CellInfoGsm) info).getCellIdentity().getCid();
		} else if (info instanceof CellInfoWcdma) {
			return ((CellInfoWcdma) info).getCellIdentity().getCid();
		} else if (info instanceof CellInfoLte) {
			return ((CellInfoLte) info).getCellIdentity().getCi();
		}
		return Integer.MAX_VALUE;
	}

	/** Location (GSM/WCDMA LAC) or tracking (LTE TAC) area code of the serving cell. */
	public int getLac_API17() {
		CellInfo info = registeredCell();
		if (info instanceof CellInfoGsm) {
			return ((CellInfoGsm) info).getCellIdentity().getLac();
		} else if (info instanceof CellInfoWcdma) {
			return ((CellInfoWcdma) info).getCellIdentity().getLac();
		} else if (info instanceof CellInfoLte) {
			return ((CellInfoLte) info).getCellIdentity().getTac();
		}
		return Integer.MAX_VALUE;
	}

	private CellInfo registeredCell() {
		if (mContext == null) {
			return null;
		}
		try {
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
					mContext.getSystemService(Context.TELEPHONY_SERVICE);
			List<CellInfo> cells = tm == null ? null : tm.getAllCellInfo();
			if (cells != null) {
				for (CellInfo cell : cells) {
					if (cell != null && cell.isRegistered()) {
						return cell;
					}
				}
			}
		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG, "getAllCellInfo: SecurityException");
		}
		return null;
	}
}
