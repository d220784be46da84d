/*
 * Keeps bounded in-memory records of hotspot activity (networks seen and logged into, keyed by
 * SSID; failed networks; QoE scores; throughput test results) as generic entries whose values sit
 * in a name-to-value table. Callers add entries through synchronized add methods and read snapshot
 * lists through synchronized getters, so writers and readers share one lock on the statistics
 * object. The nested task checks policy and then picks WiFi or cellular. It downloads from a
 * policy URL up to a size cap, times the download and, only on success, stores the bytes, duration
 * and signal or QoE figures through one of the three throughput add methods. Two short queues of
 * WiFi byte counters give the largest step between successive readings.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.Validation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Hotspot Statistics class includes list of login networks, seen cvn networks,
 * failed networks, QoE scores and throughput tests
 *
 */
public class HotspotStatistics {
	private static final String TAG = "HotspotStatistics";
	
	// failed network maximum size
	public static final int MAX_FAIL_NETWORK = 50;
	// maximum number of qoe scores
	public static final int MAX_QOE_SCORES = 100;
	// maximum number of throughput tests
	public static final int MAX_THROUGHPUT_TESTS = 50;
	
	/** failed network reason codes **/
	public static final int FAIL_NETWORK_LOGIN_FAILURE = 1;
	public static final int FAIL_NETWORK_LOGIN_NO_ACCOUNT = 2;
	public static final int FAIL_NETWORK_QOE = 3;
	public static final int FAIL_NETWORK_ABC = 4;
	
	/**
	 * Convert a failed reason code to its corresponding description string.
	 * 
	 * @param reason reason code
	 * @return description
	 */
	public static String failedReasonCodeToDescription(int reason) {
		String reasonString;
		// Codes outside the four defined ones, including 0, map to "Unknown".
		switch (reason) {
		case FAIL_NETWORK_LOGIN_FAILURE: reasonString = "General Login Failure"; break;
		case FAIL_NETWORK_LOGIN_NO_ACCOUNT: reasonString = "No Account"; break;
		case FAIL_NETWORK_QOE: reasonString = "QoE"; break;
		case FAIL_NETWORK_ABC: reasonString = "ABC"; break;
		default: reasonString = "Unknown";
		}
		return reasonString;
	}
	
	/** HotspotStatisticEntry field names **/
	public static final String FIELD_TIME = "time";
	public static final String FIELD_REASON = "reason";
	public static final String FIELD_DETAIL = "detail";
	public static final String FIELD_MANAGED = "managed";
	public static final String FIELD_SSID_EXISTS = "ssid_exists";
	public static final String FIELD_QOE_ALGORITHM = "qoealgo";
	public static final String FIELD_QOE_LINK_SCORE = "qoelinkscore";
	public static final String FIELD_QOE_PING_SCORE = "qoepingscore";
	public static final String FIELD_QOE_SCORE = "qoescore";
	public static final String FIELD_NETWORK_TYPE = "networktype";
	public static final String FIELD_DURATION = "duration";
	public static final String FIELD_BYTES_READ = "bytesread";
	public static final String FIELD_LTE_CQI = "ltecqi";
	public static final String FIELD_LTE_RSRP = "ltersrp";
	public static final String FIELD_LTE_RSRQ = "ltersrq";
	
	/**
	 * Hotspot Statistic Entry
	 */
	public static class HotspotStatisticEntry {
		/**
		 * Entries built by the no-argument constructor, as the cellular and LTE throughput records
		 * are, keep a null SSID and an empty BSSID.
		 */
		private SSID mSsid;
		private String mBssid;
		/**
		 * Holds each value boxed as Double, Long, String or Boolean according to the addField
		 * overload used; a new value under an existing name replaces the old one.
		 */
		private Hashtable<String,Object> mFields;
		
		public HotspotStatisticEntry() {
			mSsid = null;
			mBssid = "";
			mFields = new Hashtable<String,Object>();
		}
		public HotspotStatisticEntry(SSID ssid, String bssid) {
			mSsid = ssid;
			mBssid = bssid;
			mFields = new Hashtable<String,Object>();
		}
		public HotspotStatisticEntry(String ssid, String bssid) {
			mSsid = new SSID(ssid);
			mBssid = bssid;
			mFields = new Hashtable<String,Object>();
		}
		
		/**
		 * Get SSID
		 * @return ssid
		 */
		public SSID getSsid() {
			return mSsid;
		}
		
		/**
		 * Get BSSID
		 * @return bssid
		 */
		public String getBssid() {
			return mBssid;
		}
		
		/**
		 * Add field to the HotspotStatisticEntry
		 * @param name
		 * @param value
		 */
		public void addField(String name, double value) {
			mFields.put(name, new Double(value));
		}
		/**
		 * An int argument, such as a reason code, widens to this long overload, so it is stored as
		 * a Long and can be read back with getFieldAsLong or getFieldAsInteger.
		 */
		public void addField(String name, long value) {
			mFields.put(name, new Long(value));
		}
		public void addField(String name, String value) {
			// Hashtable rejects null names and values, so every overload needs a non-null name,
			// and this String overload also needs a non-null value.
			mFields.put(name, value);
		}
		public void addField(String name, boolean value) {
			mFields.put(name, new Boolean(value));
		}
		
		/**
		 * Get the specified field of the HotspotStatisticEntry
		 * @param name
		 */
		public double getFieldAsDouble(String name) {
			// Each getter returns its default (-1, null or false) when the name is absent; a
			// present value must have been stored with the matching type or the cast throws
			// ClassCastException, so a double field read through getFieldAsLong fails.
			return mFields.get(name)!=null?(Double)mFields.get(name):-1;
		}
		public long getFieldAsLong(String name) {
			return mFields.get(name)!=null?(Long)mFields.get(name):-1;
		}
		public int getFieldAsInteger(String name) {
			// Reads the stored Long and narrows it to int, so a stored reason of 3 gives 3.
			return mFields.get(name)!=null?((Long)mFields.get(name)).intValue():-1;
		}
		public String getFieldAsString(String name) {
			return mFields.get(name)!=null?(String)mFields.get(name):null;
		}
		public boolean getFieldAsBoolean(String name) {
			return mFields.get(name)!=null?(Boolean)mFields.get(name):false;
		}
	}
	
	/**
	 * Queue that maintains a specified size limit
	 * @param <E> classname
	 */
	@SuppressWarnings("serial")
	public class LimitedQueue<E> extends LinkedList<E> {
	    /**
	     * Largest element count kept; add trims from the head once the size goes past it.
	     */
	    private int limit;
	
	    public LimitedQueue(int limit) {
	        this.limit = limit;
	    }
	
	    @Override
	    public boolean add(E o) {
	        // Appends at the tail, then drops the oldest elements from the head until the size is
	        // back at the limit; with limit 6, adding a seventh value discards the first, and add
	        // always reports true.
	        super.add(o);
	        while (size() > limit) { super.remove(); }
	        return true;
	    }
	}
	
	/**
	 * One entry per SSID string; a later sighting replaces the earlier one.
	 */
	private Hashtable<String,HotspotStatisticEntry> mSeenCvnNetworks = null;
	/**
	 * Newest at the head (addFirst), trimmed from the tail to MAX_FAIL_NETWORK.
	 */
	private ArrayDeque<HotspotStatisticEntry> mFailedNetworks = null;
	/**
	 * One entry per SSID string, holding the latest login time and managed flag.
	 */
	private Hashtable<String,HotspotStatisticEntry> mLoginNetworks = null;
	/**
	 * Newest at the head, capped at MAX_QOE_SCORES.
	 */
	private ArrayDeque<HotspotStatisticEntry> mQoeScores = null;
	/**
	 * Newest at the head, capped at MAX_THROUGHPUT_TESTS and shared by the cellular, LTE and WiFi
	 * add methods.
	 */
	private ArrayDeque<HotspotStatisticEntry> mThroughputTests = null;
	/**
	 * Last six transmit byte readings, oldest at the head, read by getMaxWiFiTx.
	 */
	private LimitedQueue<Long> mWiFiDataTx = null;
	/**
	 * Last six receive byte readings, oldest at the head, read by getMaxWiFiRx.
	 */
	private LimitedQueue<Long> mWiFiDataRx = null;
	
	/**
	 * Default Constructor
	 */
	public HotspotStatistics() {
		mSeenCvnNetworks = new Hashtable<String,HotspotStatisticEntry>();
		mLoginNetworks = new Hashtable<String,HotspotStatisticEntry>();
		mFailedNetworks = new ArrayDeque<HotspotStatisticEntry>();
		mQoeScores = new ArrayDeque<HotspotStatisticEntry>();
		mThroughputTests = new ArrayDeque<HotspotStatisticEntry>();
		// A capacity of six keeps up to five consecutive differences for getMax.
		mWiFiDataTx = new LimitedQueue<Long>(6);
		mWiFiDataRx = new LimitedQueue<Long>(6);
		
		/** Reset timers **/
		HotspotScanListTask.setAccumulatedTime(0L);
		// Along with the scan list counter above, every new statistics object sets the static
		// accumulated-time counters of these task classes back to zero.
		HotspotPeriodicQOSTask.setAccumulatedTime(0L);
		HotspotPeriodicLoginTask.setAccumulatedTime(0L);
		HotspotStatsUpdateTask.setAccumulatedTime(0L);
		HotspotConnectionHistory.WifiEnablerTask.setAccumulatedTime(0L);
		HotspotConnectionHistory.LocationTask.setAccumulatedTime(0L);
		HotspotProfileUpdateTask.setAccumulatedTime(0L);
	}
	
	/**
	 * Add a Seen CVN Network for statistics to track
	 * @param ssid seen CVN network
	 * @param time timestamp
	 */
	public synchronized void addSeenCvnNetwork(SSID ssid, long time) {
		// Null or zero-length SSIDs are ignored; the time comes from the caller rather than the
		// clock, and the BSSID is left empty.
		if (ssid != null && ssid.length() > 0) {
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid.getString(), "");
			entry.addField(FIELD_TIME, time);
			// Keyed by the SSID string, so seeing the same network again only refreshes its time.
			mSeenCvnNetworks.put(ssid.getString(), entry);
		}
	}
	
	/**
	 * Add a Failed network 
	 * 
	 * @param SSID
	 * @param BSSID
	 * @param reason for failure
	 */
	public synchronized void addFailedNetwork(SSID ssid, String bssid, int reason) {
		// Time is taken from the current clock, and the detail is set to an empty string so
		// readers of FIELD_DETAIL still get a String.
		if (ssid != null && ssid.length() > 0) {
			Date date = new Date();
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, bssid);
			entry.addField(FIELD_TIME, date.getTime());
			entry.addField(FIELD_REASON, reason);
			entry.addField(FIELD_DETAIL, "");
			// The newest entry goes to the head; when a 51st entry arrives the oldest at the tail
			// is dropped, keeping at most MAX_FAIL_NETWORK.
			mFailedNetworks.addFirst(entry);
			if (mFailedNetworks.size() > MAX_FAIL_NETWORK) {
				mFailedNetworks.removeLast();
			}
		}
	}
	
	/**
	 * Add a Failed network
	 * 
	 * @param SSID
	 * @param BSSID
	 * @param reason for failure
	 * @param detail message
	 */
	public synchronized void addFailedNetwork(String ssid, String bssid, int reason, String detail) {
		// Blank SSIDs, including ones made only of spaces, are ignored here, whereas the SSID
		// overload rejects only length zero; detail must be non-null because Hashtable rejects
		// null values.
		if (ssid != null && !ssid.trim().isEmpty()) {
			Date date = new Date();
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, bssid);
			entry.addField(FIELD_TIME, date.getTime());
			entry.addField(FIELD_REASON, reason);
			entry.addField(FIELD_DETAIL, detail);
			mFailedNetworks.addFirst(entry);
			if (mFailedNetworks.size() > MAX_FAIL_NETWORK) {
				mFailedNetworks.removeLast();
			}
		}
	}
	
	/**
	 * Add a login network for statistics to track
	 * 
	 * @param ssid
	 * @param isManaged
	 */
	public synchronized void addLoginNetwork(SSID ssid, boolean isManaged) {
		if (ssid != null && ssid.length() > 0) {
			Date date = new Date();
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, "");
			entry.addField(FIELD_TIME, date.getTime());
			entry.addField(FIELD_MANAGED, isManaged);
			// Keyed by SSID string, so a repeat login replaces the entry with the new time and
			// managed flag.
			mLoginNetworks.put(ssid.getString(), entry);
		}
	}
	
	/**
	 * Add a QoE (quality of experience) score
	 * 
	 * @param ssid
	 * @param bssid
	 * @param time
	 * @param algo
	 * @param linkScore
	 * @param pingScore
	 * @param qoeScore
	 */
	public synchronized void addQoeScore(String ssid, String bssid, long time, String algo, double linkScore, double pingScore, double qoeScore) {
		if (ssid != null && !ssid.trim().isEmpty()) {
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, bssid);
			entry.addField(FIELD_TIME, time);
			entry.addField(FIELD_QOE_ALGORITHM, algo);
			entry.addField(FIELD_QOE_LINK_SCORE, linkScore);
			entry.addField(FIELD_QOE_PING_SCORE, pingScore);
			entry.addField(FIELD_QOE_SCORE, qoeScore);
			// Locale.US fixes the decimal point, so a link score of 0.8 and a ping score of 0.4512
			// give "link score=0.800, ping score=0.451".
			entry.addField(FIELD_DETAIL, String.format(Locale.US,
				"link score=%.3f, ping score=%.3f", linkScore, pingScore));
			// Newest first; the 101st score pushes out the oldest.
			mQoeScores.addFirst(entry);
			if (mQoeScores.size() > MAX_QOE_SCORES) {
				mQoeScores.removeLast();
			}
		}
	}
	
	/**
	 * Add a throughput test for cellular
	 * 
	 * @param networkType
	 * @param time
	 * @param bytesRead
	 * @param durationMillis
	 */
	public synchronized void addThroughputTestForCellular(String networkType, long time, long bytesRead, long durationMillis) {
		// No SSID or BSSID applies here, so the entry has a null SSID and no input is rejected.
		HotspotStatisticEntry entry = new HotspotStatisticEntry();
		entry.addField(FIELD_TIME, time);
		entry.addField(FIELD_NETWORK_TYPE, networkType);
		entry.addField(FIELD_BYTES_READ, bytesRead);
		entry.addField(FIELD_DURATION, durationMillis);
		entry.addField(FIELD_DETAIL, String.format(""));
		mThroughputTests.addFirst(entry);
		if (mThroughputTests.size() > MAX_THROUGHPUT_TESTS) {
			mThroughputTests.removeLast();
		}
	}

	/**
	 * Add a throughput test for LTE
	 * 
	 * @param networkType
	 * @param time
	 * @param bytesRead
	 * @param durationMillis
	 * @param cqi
	 * @param rsrp
	 * @param rsrq
	 */
	public synchronized void addThroughputTestForLTE(String networkType, long time, long bytesRead, long durationMillis, double cqi, double rsrp, double rsrq) {
		HotspotStatisticEntry entry = new HotspotStatisticEntry();
		entry.addField(FIELD_TIME, time);
		entry.addField(FIELD_NETWORK_TYPE, networkType);
		entry.addField(FIELD_BYTES_READ, bytesRead);
		entry.addField(FIELD_DURATION, durationMillis);
		entry.addField(FIELD_LTE_CQI, cqi);
		entry.addField(FIELD_LTE_RSRP, rsrp);
		entry.addField(FIELD_LTE_RSRQ, rsrq);
		// For example, CQI 9, RSRP -95.5 and RSRQ -11 produce "CQI = 9.000, RSRP = -95.500, RSRQ =
		// -11.000" in the detail.
		entry.addField(FIELD_DETAIL, String.format(Locale.US, 
				"Associated LTE QoE Scores, CQI = %.3f, RSRP = %.3f, RSRQ = %.3f",
				cqi, rsrp, rsrq));
		mThroughputTests.addFirst(entry);
		if (mThroughputTests.size() > MAX_THROUGHPUT_TESTS) {
			mThroughputTests.removeLast();
		}
	}

	/**
	 * Add a throughput test for WiFi
	 * 
	 * @param networkType
	 * @param ssid
	 * @param bssid
	 * @param time
	 * @param bytesRead
	 * @param durationMillis 
	 * @param qoeScore
	 */
	public synchronized void addThroughputTestForWiFi(String networkType, String ssid, String bssid, long time, long bytesRead, long durationMillis, double qoeScore) {
		// Only the WiFi variant needs a non-blank SSID; a blank one records nothing.
		if (ssid != null && !ssid.trim().isEmpty()) {
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, bssid);
			entry.addField(FIELD_TIME, time);
			entry.addField(FIELD_NETWORK_TYPE, networkType);
			entry.addField(FIELD_BYTES_READ, bytesRead);
			entry.addField(FIELD_DURATION, durationMillis);
			entry.addField(FIELD_QOE_SCORE, qoeScore);
			entry.addField(FIELD_DETAIL, String.format(Locale.US,
					"Associated WiFi QoE Score = %.2f", qoeScore));
			mThroughputTests.addFirst(entry);
			if (mThroughputTests.size() > MAX_THROUGHPUT_TESTS) {
				mThroughputTests.removeLast();
			}
		}
	}
	
	/**
	 * Cancel the scheduled network throughput test
	 */
	public void cancelThroughputTest() {
		// Removes the throughput test item the scheduler holds under the task's TYPE key.
		HotspotService.getInstance().getHotspotScheduler().cancelScheduleItem(NetworkThroughputTestTask.TYPE);
		Hotspot.hotspotLog(TAG, "canceling NetworkThroughputTestTask");
	}
	
	/**
	 * Schedule the network throughput test if enabled by policy
	 */
	public void scheduleThroughputTest() {
		// Nothing is scheduled when the policy flag is off; an item already scheduled is cancelled
		// by execute when it next runs with the flag still off.
		if (!HotspotService.getInstance().getHotspotPolicy().getValueBoolean("network-throughput-test-enabled")) {
			Hotspot.hotspotLog(TAG, "network throughput test feature is disabled");
		}
		else {
			// A task is built only for its scheduler item, whose time comes from
			// getNextScheduleTime, and that item is handed to rescheduleItem.
			HotspotScheduler.HotspotSchedulerItem item = new NetworkThroughputTestTask(HotspotService.getInstance()).getSchedulerItem();
			if (item != null) {
				Hotspot.hotspotLog(TAG, "scheduling NetworkThroughputTestTask");
				HotspotService.getInstance().getHotspotScheduler().rescheduleItem(item);
			}
		}
	}
	
	/**
	 * Get the Seen CVN networks as a list
	 * @return List of Seen CVN networks
	 */
	public synchronized List<HotspotStatisticEntry> getSeenCvnNetworks() {
		// Copies the values into a new list so that sorting leaves the table untouched; the result
		// is newest first.
		return sortByTime(new ArrayList<HotspotStatisticEntry>(mSeenCvnNetworks.values()));
	}
	
	/**
	 * Get the failed networks list
	 * 
	 * @return list of failed networks
	 */
	public synchronized List<HotspotStatisticEntry> getFailedNetworks() {
		// Snapshots the deque in head-to-tail order, so the list is newest first; a non-empty
		// result is a fixed-size Arrays.asList view that rejects add and remove, while an empty
		// deque yields a fresh ArrayList.
		HotspotStatisticEntry[] array = mFailedNetworks.toArray(new HotspotStatisticEntry[0]);
		return array == null || array.length <= 0 ? new ArrayList<HotspotStatisticEntry>() : Arrays.asList(array);
	}
	
	/**
	 * Get the successful login network list
	 * 
	 * @return list of login networks
	 */
	public synchronized List<HotspotStatisticEntry> getLoginNetworks() {
		return sortByTime(new ArrayList<HotspotStatisticEntry>(mLoginNetworks.values()));
	}
	
	/**
	 * Get the list of qoe scores
	 * 
	 * @return list of QoE scores
	 */
	public synchronized List<HotspotStatisticEntry> getQoeScore() {
		HotspotStatisticEntry[] array = mQoeScores.toArray(new HotspotStatisticEntry[0]);
		return array == null || array.length <= 0 ? new ArrayList<HotspotStatisticEntry>() : Arrays.asList(array);
	}
	
	/**
	 * Get the list of throughput tests
	 * 
	 * @return list of throughput tests
	 */
	public synchronized List<HotspotStatisticEntry> getThroughputTests() {
		HotspotStatisticEntry[] array = mThroughputTests.toArray(new HotspotStatisticEntry[0]);
		return array == null || array.length <= 0 ? new ArrayList<HotspotStatisticEntry>() : Arrays.asList(array);
	}
	
	/**
	 * sort a list by timestamp, newest first
	 * 
	 * @param list
	 * @return list of HotspotStatisticEntry
	 */
	private List<HotspotStatisticEntry> sortByTime(List<HotspotStatisticEntry> list) {
		// The comparator orders by ascending FIELD_TIME and reverseOrder flips it, so the newest
		// entry comes first; entries with no time read as -1 and sort last, and the passed list is
		// sorted in place.
		Collections.sort(list, Collections.reverseOrder(new Comparator<HotspotStatisticEntry>() {
			@Override
			public int compare(HotspotStatisticEntry lhs, HotspotStatisticEntry rhs) {
				int result = 0;
				long lhsTime = lhs.getFieldAsLong(FIELD_TIME);
				long rhsTime = rhs.getFieldAsLong(FIELD_TIME);
				if (lhsTime < rhsTime) {
					result = -1;
				}
				else if (lhsTime != rhsTime && lhsTime > rhsTime) {
					result = 1;
				}
				return result;
			}
			
		}));
		return list;
	}
	
	/**
	 * Largest increase between consecutive values of the queue
	 * @param queue limited queue
	 * @return maximum difference
	 */
	private long getMax(LimitedQueue queue) {
		// Starting at zero means decreases are ignored and a queue with fewer than two values
		// returns 0; for example 100, 250, 240, 600 gives steps 150, -10 and 360, so 360 is
		// returned.
		long max = 0;
		for (int i = 0; i < queue.size() - 1; i++) {
			// Elements are cast to Long, so only Long values may be in the queue.
			long val = (Long) queue.get(i+1) - (Long) queue.get(i);
			if (max < val) {
				max = val;
			}
		}
		return max;
	}
	
	/**
	 * Set WiFi RX 
	 * @param bytes
	 */
	public void recordWiFiRx(long bytes) {
		mWiFiDataRx.add(bytes);
	}

	/**
	 * Set WiFi TX
	 * @param bytes
	 */
	public void recordWiFiTx(long bytes) {
		mWiFiDataTx.add(bytes);
	}
	
	/**
	 * Return the max value for WiFi Rx
	 * @return Max RX
	 */
	public long getMaxWiFiRx() {
		// The largest increase is tested against 75,000,000 through Validation.perform under
		// WIFI_RX_EXCESSIVE before it is returned.
		long max = getMax(mWiFiDataRx);
		/** Validate **/
		Validation.perform(Validation.Id.WIFI_RX_EXCESSIVE, max < 75000000L);
		return max;
	}
	
	/**
	 * Return the max value for WiFi Tx
	 * @return Max TX
	 */
	public long getMaxWiFiTx() {
		// Same check as the receive side, under WIFI_TX_EXCESSIVE.
		long max = getMax(mWiFiDataTx);
		/** Validate **/
		Validation.perform(Validation.Id.WIFI_TX_EXCESSIVE, max < 75000000L);
		return max;
	}
	
	/***************************************************
	 * Network Throughput Test Task
	 ***************************************************/
	public static class NetworkThroughputTestTask extends HotspotScheduler.HotspotSchedulableTask {
		private static final String TAG = "NetworkThroughputTestTask";
		private static final int GENERIC_ERROR = 1;
		private static final int COMMUNICATIONS_ERROR = 2;
		private static final int URL_ERROR = 3;
		public static final String TYPE = NetworkThroughputTestTask.class.getName();
		
		/**
		 * Per-run state: execute resets these fields, other than mNetworkType and
		 * mOverrideEnablePolicy, before each test so values from an earlier run of the same object
		 * do not carry over.
		 */
		private boolean mWifiMode = false;
		private boolean mErrorOccured = false;
		private int mErrorType = 0;
		private String mNetworkType = "";
		private long mDownloadDuration = 0;
		/**
		 * downloadFromUrl adds to this across its reads, so it must start at 0, which execute
		 * ensures.
		 */
		private long mDownloadBytesRead = 0;
		private double mWifiQoEScore = 0.0;
		private double mLteQoECqi = 0.0;
		private double mLteQoERsrp = 0.0;
		private double mLteQoERsrq = 0.0;
		/**
		 * Set only by doOneTimeTest; lets execute run while the policy flag is off.
		 */
		private boolean mOverrideEnablePolicy = false;
		
		/**
		 * Constructor
		 * @param scheduleItem
		 * @param hotspotService HotspotService instance
		 */
		public NetworkThroughputTestTask(HotspotScheduler.HotspotSchedulerItem scheduleItem, HotspotService hotspotService) {
			super(scheduleItem, hotspotService);
		}
		
		public NetworkThroughputTestTask(HotspotService hotspotService) {
			super(hotspotService);
			// The item's time comes from getNextScheduleTime, which reads the service's context
			// and policy, so the service must already provide them when this constructor runs.
			mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		}
		
		/**
		 * Run a one time throughput test task (from manual test option) which
		 * ignores the enable/disable policy flag
		 */
		public static void doOneTimeTest() {
			NetworkThroughputTestTask task = new NetworkThroughputTestTask(HotspotService.getInstance());
			// Setting the override before executeWithThread makes execute skip only the
			// policy-disabled check; the profile-update check still applies.
			task.mOverrideEnablePolicy = true;
			task.executeWithThread();
		}
		
		/**
		 * Executes the throughput test
		 */
		@Override
		public void execute() {
			Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
			
			// With the policy flag off and no override, the task removes its own scheduled item
			// and returns, so a disabled feature stops recurring.
			if (!mHotspotService.getHotspotPolicy().getValueBoolean("network-throughput-test-enabled") && !mOverrideEnablePolicy) {
				mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
				Hotspot.hotspotLog(TAG, "feature is disabled, canceling task");
				return;
			}
			else if (mHotspotService.isProfileUpdateRunning()) {
				// While a profile update runs, the item is moved to the scheduler's next run time
				// and nothing is measured now.
				long time = mHotspotService.getHotspotScheduler().getNextSchedulerRunTime();
				mHotspotService.getHotspotScheduler().rescheduleItem(TYPE, time);
				Hotspot.hotspotLog(TAG, String.format("profile update is running " +
						"skipping test until %s", new Date(time)));
				return;
			}
			
			try {
				mWifiMode = false;
				mErrorOccured = false;
				mErrorType = GENERIC_ERROR;
				mDownloadDuration = 0;
				mDownloadBytesRead = 0;
				mWifiQoEScore = 0.0;
				mLteQoECqi = 0.0;
				mLteQoERsrp = 0.0;
				mLteQoERsrq = 0.0;
				
				// WiFi is tried first; the cellular branch runs only when WiFi is not connected.
				if (CoreUtils.isWifiConnected(HotspotService.getInstance().getContext(), null)) {
					/** Check CVN **/
					final String ssid = mHotspotService.getCurrentSsid();
					final String bssid = mHotspotService.getCurrentBssid();
					try {
						// Tests only networks joined without a manual connect that are in the
						// profile database or carrier preferred; a manual connection or a missing
						// SSID or BSSID skips the test without marking an error.
						if (ssid != null && bssid != null && !mHotspotService.manualConnect() 
								&& (mHotspotService.isInProfileDb(ssid, bssid) || mHotspotService.isCarrierPreferred(ssid))) {
							mWifiMode = true;
							mNetworkType = "Wifi";
							// The current QoS score is captured before the download so it is
							// stored alongside the measured throughput.
							mWifiQoEScore = mHotspotService.getIntelligentNetworkManager().currentWifiQoS();
							downloadFromUrl();
							/** Add stats */
							if (!mErrorOccured) {
								// Stored only when downloadFromUrl set no error, so failed or
								// truncated downloads leave no record.
								mHotspotService.getHotspotStatistics().addThroughputTestForWiFi(mNetworkType, ssid, bssid, System.currentTimeMillis(), mDownloadBytesRead, mDownloadDuration, mWifiQoEScore);
							}
						}
						else {
							Hotspot.hotspotLog(TAG, "not valid cvn network, skipping test");
						}
					} catch (Exception e) {
						mErrorOccured = true;
						Hotspot.hotspotLogStackTrace(TAG, e);
					}
				}
				else if (mHotspotService.getHotspotPolicy().getValueBoolean("network-throughput-test-cellular") 
						&& HotspotRadioControl.isCellDataConnected()) {
					TelephonyManager teleMgr = new TelephonyManager(mHotspotService.getContext());
					mNetworkType = TelephonyManager.networkTypeToName(teleMgr.getNetworkType());
					mWifiMode = false;
					// isLte decides both which signal figures are sampled and which add method
					// stores the result.
					boolean isLte = HotspotRadioControl.isLTENetwork();
					if (isLte) {
						// A raw CQI of -1 is replaced by the filtered CQI; RSRP is always the raw
						// reading and RSRQ the filtered one.
						if ((mLteQoECqi = LteStrengthMonitor.getLteCqi()) == -1){
							mLteQoECqi = LteStrengthMonitor.getFilteredLteCqi();
						}
						mLteQoERsrp = LteStrengthMonitor.getLteRsrp();
						mLteQoERsrq = LteStrengthMonitor.getFilteredLteRsrq();
					}
					downloadFromUrl();
					if (!mErrorOccured) {
						if (isLte) {
							mHotspotService.getHotspotStatistics().addThroughputTestForLTE(mNetworkType, System.currentTimeMillis(), mDownloadBytesRead, mDownloadDuration, mLteQoECqi, mLteQoERsrp, mLteQoERsrq);
						} else {
							mHotspotService.getHotspotStatistics().addThroughputTestForCellular(mNetworkType, System.currentTimeMillis(), mDownloadBytesRead, mDownloadDuration);
						}
					}
				}
			} catch (Throwable e) {
				// Any failure, Errors included, is logged and marks the run as failed instead of
				// propagating out of execute.
				Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + e.toString());
				Hotspot.hotspotLogStackTrace(TAG, e);
				mErrorOccured = true;
			}
		}
		
		@Override
		public long getNextScheduleTime() {
			long scheduleTime = 0;
			
			Context context = mHotspotService.getContext();
			HotspotPolicy policy = mHotspotService.getHotspotPolicy();
			
			// A missing context or policy, or a non-positive period, yields INVALID_SCHEDULE_TIME.
			if (context == null) {
				Hotspot.hotspotLog(TAG, "null context");
				scheduleTime = INVALID_SCHEDULE_TIME;
			}
			else if (policy == null) {
				Hotspot.hotspotLog(TAG, "null policy");
				scheduleTime = INVALID_SCHEDULE_TIME;
			}
			else {
				// The policy period is in seconds and is converted to milliseconds, so 3600
				// becomes 3,600,000 added to the base schedule time.
				int period = policy.getValueInteger("network-throughput-test-period") * 1000;
				
				if (period <= 0) {
					Hotspot.hotspotLog(TAG, "invalid schedule interval");
					scheduleTime = INVALID_SCHEDULE_TIME;
				} else {
					scheduleTime = getBaseScheduleTime() + period;
					Hotspot.hotspotLog(TAG, "next scheduled time: " + scheduleTime);
				}
			}
			
			return scheduleTime;
		}

		@Override
		public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
			return new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		}

		@Override
		public String getType() {
			return TYPE;
		}
		
		private void downloadFromUrl() {
			// Each failure path below sets mErrorOccured so that execute records nothing.
			final HotspotPolicy policy = mHotspotService.getHotspotPolicy();
			final String urlString = policy.getValueString("network-throughput-test-url");
			if (urlString != null && !urlString.equals("")) {
				long maxDownloadSize = 0;
				if (mWifiMode) {
					// Policy caps are in kilobytes, so 512 becomes a cap of 524,288 bytes; the
					// WiFi, LTE or other cellular cap is chosen by the mode and the current radio.
					maxDownloadSize = policy.getValueInteger("network-throughput-test-max-download-wifi") * 1024;
				}
				else {
					if (HotspotRadioControl.isLTENetwork()) {
						maxDownloadSize = policy.getValueInteger("network-throughput-test-max-download-lte") * 1024;
					}
					else {
						maxDownloadSize = policy.getValueInteger("network-throughput-test-max-download-cellular") * 1024;
					}
				}
				// A zero or negative cap counts as an error before any connection is opened.
				if (maxDownloadSize <= 0) {
					Hotspot.hotspotLog(TAG, String.format("invalid maximum download rate"));
					mErrorOccured = true;
					return;
				}
				HttpURLConnection connection = null;
				InputStream is = null;
				try {
					URL url = new URL(urlString);
					int bytesRead, fileLength;
					long startTime;
					byte[] buffer = new byte[1024];
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setDoOutput(false);
					connection.connect();
					// The content length is -1 when the server sends none, which turns off the
					// premature-end check below.
					fileLength = connection.getContentLength();
					// The clock starts after connect, so connection setup falls outside the
					// measured duration.
					startTime = System.currentTimeMillis();
					Hotspot.hotspotLog(TAG, String.format("beginning download @ %s", (new Date(startTime))));
					Hotspot.hotspotLog(TAG, String.format("network type = %s", mNetworkType));
					Hotspot.hotspotLog(TAG, String.format("file length is %d bytes and max download size is %d bytes", fileLength, maxDownloadSize));
					is = connection.getInputStream();
					while ((bytesRead = is.read(buffer)) != -1) {
						// Adds each read of up to 1024 bytes; once the total reaches the cap it is
						// clamped to the cap and reading stops, so a cap of 524,288 with a
						// 600,000-byte body records exactly 524,288.
						if ((mDownloadBytesRead += bytesRead) >= maxDownloadSize) {
							mDownloadBytesRead = maxDownloadSize;
							break;
						}
					}
					is.close();
					// A short download counts as failure only when the server gave a length and
					// the total is below both the cap and that length; the duration then stays 0
					// and nothing is stored.
					if (fileLength > 0 && mDownloadBytesRead < maxDownloadSize && mDownloadBytesRead < fileLength) {
						mErrorOccured = true;
						Hotspot.hotspotLog(TAG, String.format("downloaded %d bytes, premature end", mDownloadBytesRead));
						return;
					}
					// For example, 524,288 bytes in 2,000 ms logs a rate of 262,144 bytes/sec.
					mDownloadDuration = System.currentTimeMillis() - startTime;
					Hotspot.hotspotLog(TAG, String.format("ending download @ %s", (new Date(startTime + mDownloadDuration))));
					Hotspot.hotspotLog(TAG, String.format("bytes downloaded = %d", mDownloadBytesRead));
					Hotspot.hotspotLog(TAG, String.format(Locale.US, "download rate = %.0f bytes/sec", (float)mDownloadBytesRead/((float)mDownloadDuration/1000)));
				} catch (Exception e) { 
					mErrorOccured = true;
					Hotspot.hotspotLogStackTrace(TAG, e);
				} finally {
					// The stream and the connection are released on every path, including the
					// early return and exceptions.
					if (is != null) {
						try { is.close(); } catch (Exception e) { }
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
			else {
				Hotspot.hotspotLog(TAG, String.format("invalid url"));
				mErrorOccured = true;
			}
		}
		
		/**
		 * Return the priority of this task
		 */
		@Override
		public int priority() {
			// Reports the scheduler's LOW_PRIORITY level for this task.
			return HotspotScheduler.HotspotSchedulableTask.LOW_PRIORITY;
		}
	}
}
