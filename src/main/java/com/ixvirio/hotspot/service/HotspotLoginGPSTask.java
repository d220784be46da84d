/*
 * Starts or stops location updates for a hotspot login as a schedulable task. A start run asks the
 * service's location manager for fine, high-power updates, records its BSSID with the service, and
 * schedules a follow-up item of the same type whose startgps parameter is false at now plus the
 * policy's gps-timeout. A run reading a false flag from its scheduler item cancels pending items
 * of this type and removes updates. The service's location BSSID and the scheduler's running and
 * scheduled lists are the state shared between runs.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

/**
 * Hotspot login GPS task.
 * 
 */
public class HotspotLoginGPSTask extends HotspotScheduler.HotspotSchedulableTask {

	/**
	 * BSSID parameter key.
	 */
	private static final String BSSID = "bssid";
	
	/**
	 * Cancel flag.
	 */
	private static final String CANCEL_FLAG = "cancel";
	
	/**
	 * Initial time.
	 */
	private static final int INITIAL_TIME = 0;
	
	/**
	 * Start GPS flag.
	 */
	private static final String STARTGPS_FLAG = "startgps";
	
	/**
	 * Tracking tag.
	 */    
	@SuppressWarnings("hiding")
	private static final String TAG="HotspotLoginGPSTask";

	/**
	 * Task Type.
	 */
	public static final String TYPE = HotspotLoginGPSTask.class.getName();

	/**
	 * BSSID to match against.
	 */
	private String mBssid = null;
	
	/**
	 * Start GPS tracking.
	 */
	private boolean mStartGPS = false;

	/**
	 * Constructor.
	 * 
	 * @param item task scheduler item associated with task.
	 * @param service hotspot service.
	 */
	public HotspotLoginGPSTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService service) {
		super(item, service);
		
		// With no item, the task neither tracks a BSSID nor starts tracking.
		if (item != null) {
			mBssid = item.getParameter(BSSID);
			mStartGPS = item.getParameterAsBoolean(STARTGPS_FLAG);
		} else {
			mBssid = null;
			mStartGPS = false;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param service hotspot service.
	 */
	public HotspotLoginGPSTask(HotspotService service) {
		super(service);

		mBssid = null;
		mStartGPS = true;
		
		// The item is built here because execute reads the start flag from mSchedulerItem, not
		// from mStartGPS.
		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		mSchedulerItem.addParameter(BSSID, "");
		mSchedulerItem.addParameter(STARTGPS_FLAG, mStartGPS ? true : false);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param bssid to track.
	 * @param service hotspot service.
	 */
	public HotspotLoginGPSTask(String bssid, HotspotService service) {
		super(service);
		
		mBssid = bssid;
		mStartGPS = true;

		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		mSchedulerItem.addParameter(BSSID,	mBssid);
		mSchedulerItem.addParameter(STARTGPS_FLAG, mStartGPS ? true : false);
	}
	
	@Override
	public void execute() {
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);

		// add self to running tasks list
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);

		try {
			// execute task here
			Context ctx   = mHotspotService.getContext();
			 
			// Returns only when neither fine nor coarse location permission is granted; the
			// finally block still removes the running-task entry.
			if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && 
				  ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
			}
			 
			mHotspotService.getHotspotPolicy();
			mHotspotService.getHotspotRadioControl();
			LocationManager locMgr   = mHotspotService.getLocationManager();
			LocationListener l = mHotspotService.getLocationListener();
			String locService = mHotspotService.getLocationBssid();
			boolean startGPS = mSchedulerItem.getParameterAsBoolean(STARTGPS_FLAG);
			ScanList sl = new ScanList(mHotspotService);
			
			// A start request is ignored while any item of this type is already scheduled, so
			// repeated starts do not queue a second follow-up item.
			if (mHotspotService.getHotspotScheduler().scheduleItemExists(TYPE) &&
					startGPS) {
				Hotspot.hotspotLog(TAG, "task already scheduled");
			} else {
			  
				Hotspot.hotspotLog(TAG, "task bssid = " + mBssid + "; location bssid = " + locService + "; startGPS = " + (startGPS ? "true" : "false"));
			
				if (startGPS) {
					// Updates are not requested when the recorded location BSSID equals this
					// task's BSSID or is still in the current scan list; pending items of this
					// type are cancelled instead.
					if ((locService != null) &&
							(locService.equals(mBssid) ||
									sl.isInScanList(locService))) {
						Hotspot.hotspotLog(TAG, "Don't request location report: last reported network still visible");
						Hotspot.hotspotLog(TAG, "canceling location updates");
						locMgr.removeUpdates(l);
						mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
					} else {
						// Storing the BSSID before requesting lets the check above compare against
						// it on later runs.
						mHotspotService.setLocationBssid(mBssid);  
						
						SharedPreferences sp = ctx.getSharedPreferences("hotspotservice",0);
						// The preference defaults to true, so updates are requested unless it was
						// stored as false; the follow-up item is scheduled either way.
						if (sp.getBoolean("report-locations", true)) {
							Hotspot.hotspotLog(TAG, "requesting location updates");
							
							Criteria c = new Criteria();
							c.setAccuracy(Criteria.ACCURACY_FINE);
							c.setPowerRequirement(Criteria.POWER_HIGH);
							c.setBearingRequired(false);
							c.setSpeedRequired(false);
							c.setAltitudeRequired(true);
							locMgr.requestLocationUpdates(HotspotService.LOCATION_UPDATE_MIN_TIME, HotspotService.LOCATION_UPDATE_MIN_DISTANCE, c, l, mHotspotService.getServiceLooper()); 
						}
						
						// schedule follow-up task that stops GPS tracking
						HotspotScheduler.HotspotSchedulerItem nextSchedulerItem = getNextSchedulerItem();
						// The item is null only when mStartGPS is false, and then no stopping run
						// is scheduled.
						if (nextSchedulerItem != null) {
							mHotspotService.getHotspotScheduler().addScheduleItem(nextSchedulerItem);
							Hotspot.hotspotLog(TAG, "scheduling GPS login task for completion @ " + new Date(nextSchedulerItem.getScheduledTime()));
						} else {
							Hotspot.hotspotLog(TAG, "not scheduling GPS login task");
						}
					}
				} else {
					// Stop path: cancelling pending items first keeps a queued stop item from
					// running again after updates are removed.
					Hotspot.hotspotLog(TAG, "canceling location updates");
					mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
					locMgr.removeUpdates(l);
				}
			}
		}
		catch (Throwable exc)
		{
			// Any Throwable is logged and swallowed, so the scheduler never sees the failure.
			Hotspot.hotspotLog(TAG, "Throwable in thread: " + exc.toString());
			Hotspot.hotspotLogStackTrace(TAG, exc);
		}
		finally
		{
			// remove self from running tasks list
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}

	@Override
	public long getNextScheduleTime()  {
		long ts = 0;
		Context ctx = mHotspotService.getContext();
		HotspotPolicy policy = mHotspotService.getHotspotPolicy();
		
		if (ctx == null) {
			Hotspot.hotspotLog(TAG, "null context");
			ts = INVALID_SCHEDULE_TIME;
		} else {
			if (policy == null) {
				Hotspot.hotspotLog(TAG, "null policy");
				ts = INVALID_SCHEDULE_TIME;
			} else {
				// The policy value is in seconds, so gps-timeout of 30 gives 30000 ms and a time
				// 30 seconds from now; zero gives the current time.
				int scheduleInterval = policy.getValueInteger("gps-timeout") * 1000;
				
				// Only a negative interval is rejected; it yields INVALID_SCHEDULE_TIME like a
				// missing context or policy.
				if (scheduleInterval < 0) {
					Hotspot.hotspotLog(TAG, "invalid schedule interval");
					ts = INVALID_SCHEDULE_TIME;
				} else {
					ts = System.currentTimeMillis() + scheduleInterval;
				}
			}
		}
		
		return ts;
	}
	
	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		// construct next scheduler item
		HotspotScheduler.HotspotSchedulerItem nextSchedulerItem = null;
		
		// The follow-up keeps the same BSSID but sets startgps to false, which drives execute into
		// the stop path.
		if (mStartGPS) {
			nextSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
			nextSchedulerItem.addParameter(BSSID, mBssid);
			nextSchedulerItem.addParameter(STARTGPS_FLAG, false);
		}
		
		return nextSchedulerItem;
	}

	@Override
	public String getType() {
		return(TYPE);
	}

}
