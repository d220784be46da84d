package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds and removes service credentials automatically according to the "auto-add-credentials" policy.
 */
public class HotspotAutoCredentialHandler {

	private static final String SETTINGS_AUTO_ADDED_CREDENTIALS = "auto-added-credentials-string";
	private static final String TAG = "HotspotAutoCredentialHandler";
	/**
	 * Only auto-add-credentials policy entries whose capability is in this set are added
	 * automatically.
	 */
	private static final Set<String> CAPABILITIES = new HashSet<String>(Arrays.asList(new String[] {"LoginScriptsV2"}));

	private static HotspotAutoCredentialHandler instance = null;
	private boolean ranOnce = false;

	private HotspotService mService;
	private Context mContext;

	/**
	 * @return Gets the HotspotAutoCredentialHandler instance.
	 */
	public static synchronized HotspotAutoCredentialHandler getInstance() {
		if (instance == null) {
			instance = new HotspotAutoCredentialHandler();
		}
		return instance;
	}

	private HotspotAutoCredentialHandler() {
		mService = HotspotService.getInstance();
		mContext = mService.getContext();
	}
	/**
	 * @return set of credentialId's that were automatically added in a previous run.
	 */
	private Set<Integer> getAutoAddedCredentials() {
		// load up provider id's from shared prefs & return
		SharedPreferences settings = mContext.getSharedPreferences("hotspot", 0);
		// Stored as comma-separated provider ids. For example, "12,40" yields {12, 40}. A missing
		// or empty value yields an empty set. A non-numeric element throws NumberFormatException,
		// which the public handlers catch.
		String concat = settings.getString(SETTINGS_AUTO_ADDED_CREDENTIALS, null);
		Set<Integer> ids = new HashSet<Integer>();
		if (concat != null && !concat.isEmpty()) {
			String[] e = concat.split(",");
			if (e != null) {
				for (int i = 0; i < e.length; ++i) {
					ids.add(new Integer(e[i]));
				}
			}
		}
		return ids;
	}

	/**
	 * @return Set of currently added credentialId's.
	 */
	private Set<Integer> getCredentials() {
		Set<Integer> credentials = new HashSet<Integer>();
		List<Map<String, Object>> l = mService.serviceCredentialList();
		if (l != null) {
			for (Map<String, Object> cred : l) {
				credentials.add((Integer) cred.get("provId"));
			}
		}
		return credentials;
	}

	/**
	 * Write credentialId's to shared preferences.
	 */
	private void setAutoAddedCredentials(Set<Integer> credentials) {
		// save the provider id's as a comma separated string to shared prefs
		SharedPreferences.Editor editor = mContext.getSharedPreferences("hotspot", 0).edit();

		StringBuilder s = new StringBuilder();
		for (Integer provId : credentials) {
			// A comma goes only between ids. An empty set is written as "".
			if (s.length() > 0) {
				s.append(",");
			}
			s.append(provId.toString());
		}

		editor.putString(SETTINGS_AUTO_ADDED_CREDENTIALS, s.toString());
		editor.commit();
	}

	/**
	 * Get the set of credentials that should be added based on policy.
	 *
	 * @return set of credential ids that should be added.
	 */
	public Set<Integer> getAutoAddCredentials(HotspotPolicy policy) {

		// A null array gives an empty set. Entries with other capabilities are ignored, and
		// duplicate cpids collapse in the set.
		NSObject[] autoAddMap = policy.getValueArray("auto-add-credentials");
		Set<Integer> autoAdds = new HashSet<Integer>();
		if(autoAddMap != null) {	    	
			for (int i = 0; i < autoAddMap.length; ++i) {
				NSDictionary conn = (NSDictionary)autoAddMap[i];
				String capability = ((NSString)conn.objectForKey("capability")).toString();
				Integer cpid = ((NSNumber)conn.objectForKey("cpid")).intValue();
				if(CAPABILITIES.contains(capability)) {
					autoAdds.add(new Integer(cpid));
				}
			}
		}
		return autoAdds;
	}

	/**
	 * Set up auto-add credentials based on the policy.
	 *
	 * @param credentials
	 *        Set of credentials to add credentials {@link Integer}.
	 */
	private void setupAutoAddedCredentials(Set<Integer> credentials) {
		// get a list of credentials currently added
		Set<Integer> added = getCredentials();

		// take the credentials desired minus the credentials added to form
		// a filter we will use to ADD credentials
		Set<Integer> filter = new HashSet<Integer>(credentials);
		// Adds are desired minus present. For example, desired {1,2}, present {2,3} and recorded
		// {3,4} give adds {1}.
		filter.removeAll(added);

		// now only keep credentials added that are stored in our shared prefs
		Set<Integer> remove = getAutoAddedCredentials();
		
		// also remove credentials based on the new policy
		remove.retainAll(added);
		// Removes are recorded, and present, and no longer desired. The same example gives {3}. A
		// credential that was present but never auto-added is never removed.
		remove.removeAll(credentials);

		// add credentials as appropriate
		for (Integer provId : filter) {
			Hotspot.hotspotLog(TAG, "Adding credential - " + provId);
			mService.serviceCredentialAdd(provId, null, null);
		}

		// remove credentials as appropriate
		for (Integer provId : remove) {
			Hotspot.hotspotLog(TAG, "Removing credential - " + provId);
			mService.serviceCredentialDelete(provId);
		}

		// set the new set of auto-added credentials
		setAutoAddedCredentials(credentials);
	}		

	/**
	 * Initial setup/upgrade call.
	 */
	public synchronized void handleInitialSetup() {

		Hotspot.hotspotLog(TAG, "Handling intial setup up event.");
		try {
			setupAutoAddedCredentials(getAutoAddCredentials(mService.getHotspotPolicy()));
			// Set only on success, so handleNetworkUp retries after a failed setup.
			ranOnce = true;
		} catch (Exception e) {
			// absorb exception
			Hotspot.hotspotLog(TAG, "Failed to handle network event: " + e.toString());
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Handle the network up event. Sets up the auto-added credentials once, unless that was
	 * already done.
	 */
	public synchronized void handleNetworkUp() {

		// After any successful setup or policy change, network-up events do nothing.
		if (!ranOnce) {
			Hotspot.hotspotLog(TAG, "Handling network up event.");
			try {
				setupAutoAddedCredentials(getAutoAddCredentials(mService.getHotspotPolicy()));
				ranOnce = true;
			} catch (Exception e) {
				// absorb exception
				Hotspot.hotspotLog(TAG, "Failed to handle network event: " + e.toString());
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Handle a policy change.
	 *
	 * @param policy
	 *        Hotspot policy to compare against.
	 */
	public synchronized void handlePolicyChange(HotspotPolicy policy) {

		try {			
			// check for policy change
			Set<Integer> original = getAutoAddCredentials(mService.getHotspotPolicy());
			try {
				// Returns early when the auto-add set from the current policy equals the one from
				// the given policy. If computing the new set fails, processing continues.
				if (original.equals(getAutoAddCredentials(policy))) {
					// skip processing if policy is same as before
					return;
				}
			} catch (Exception e) {
				// proceed as if policy changed
				Hotspot.hotspotLog(TAG, "Failed to get policy delta, applying new policy unconditionally: " + e.toString());
				e.printStackTrace();
			}

			Hotspot.hotspotLog(TAG, "Handling policy change.");

			// apply policy
			setupAutoAddedCredentials(original);
			
			// indicate policy change handled
			ranOnce = true;
		} catch (Exception e) {
			// absorb exception 
			Hotspot.hotspotLog(TAG, "Failed to handle policy change: " + e.toString());
			e.printStackTrace();
		}
	}	
}
