package com.ixvirio.hotspot.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Hotspot class for maintaining user location.
 * 
 */
public class HotspotLocator implements LocationListener {

	/**
	 * Hotspot location update receiver interface.
	 */
	public interface HotspotLocationUpdateReceiver {
		/**
		 * Return false to be unregistered after this call. The list holds the hotspot locations
		 * inside the current bounding box, and is empty when no acceptable fix is cached.
		 */
		public boolean receivedHotspotLocationUpdate(HotspotLocator sender, Location curLocation, List<HotspotConnectionHistory.HotspotLocation> updatedLocations);
	}

	/**
	 * Hotspot location bounding box class.
	 */
	public static class BoundingBox {
		/**
		 * Edges are in degrees, as produced by calculateBoundingBox. A default-constructed box has
		 * all zeros, which isEmpty reports as empty.
		 */
		public double mNorth = 0.0d;
		public double mSouth = 0.0d;
		public double mEast = 0.0d;
		public double mWest = 0.0d;
		public BoundingBox() {}
		public BoundingBox(double north, double south, double east, double west) {
			mNorth = north; mSouth = south; mEast = east; mWest = west;
		}
		
		public static boolean overlaps(BoundingBox b1, BoundingBox b2) {
			double b1West = b1.mWest, b1North= b1.mNorth, b1East = b1.mEast, b1South = b1.mSouth;
			double b2West = b2.mWest, b2North= b2.mNorth, b2East = b2.mEast, b2South = b2.mSouth;
			
			// Each sum is twice a centre coordinate. Comparing the doubled centre gap with the sum
			// of full sizes gives the usual half-size test without dividing. Example: west 0/east
			// 2 against west 3/east 5 gives gap 6 and sizes 4, so no overlap.
			double l1x = b1West + b1East;
			double l2x = b2West + b2East;
			double l1y = b1North + b1South;
			double l2y = b2North + b2South;
			double width = Math.abs(l1x - l2x);
			double height = Math.abs(l1y - l2y);
	
			double w1 = (b1East - b1West);
			double h1 = (b1North - b1South);
			double w2 = (b2East - b2West);
			double h2 = (b2North - b2South);
			
			// The comparison is inclusive, so boxes that only touch at an edge count as
			// overlapping.
			return (((width <= w1 + w2)) && (height <= h1 + h2));
		}
		
		public boolean contains(double latitude, double longitude) {
			boolean validLat;
			boolean validLon;
			
			// Both latitude bounds are inclusive.
			validLat = (mNorth >= latitude) && (latitude >= mSouth);
			// When west is greater than east, the box crosses the 180 degree meridian and either
			// side matches. Example: west 179, east -179 accepts 179.5 and -179.5.
			validLon = ((mWest <= mEast) && (mWest <= longitude) && (longitude <= mEast)) || 
				         ((mWest > mEast)  && ((mWest <= longitude) || (longitude <= mEast)));        	
			
			return (validLat && validLon);
		}
		
		public boolean contains(Location loc) {
			return contains(loc.getLatitude(), loc.getLongitude());
		}
		
		public boolean contains(HotspotConnectionHistory.HotspotLocation hsLoc) {
			return contains(hsLoc.mLatitude, hsLoc.mLongitude);
		}
		
		public boolean overlaps(BoundingBox b) {
			return overlaps(this, b);
		}
		
		 /**
		  * Only the latitude edges are checked, so a zero-height box centred on the equator also
		  * reads as empty.
		  */
		 public boolean isEmpty() {
			 return ((mSouth == 0.0) && (mNorth == 0.0));
		 }
		 
		 @Override
		 public String toString() {
			 return "south=" + mSouth + " west=" + mWest + " north=" + mNorth + " east=" + mEast;
		 }
	}
	/**
	 * Any location provider token.
	 */
	private static final String ANY_LOCATION_PROVIDER = "ANY_LOCATION_PROVIDER";
	
	/**
	 * Application context.
	 */
	private Context            mAppCtx;
	/**
	 * Location update receivers.
	 */
	private ArrayList<HotspotLocationUpdateReceiver> mLocationUpdateReceiver;
	/**
	 * Hotspot tag.
	 */    
	private static final String TAG="HotspotLocator";
	/**
	 * Two Minutes in milliseconds.
	 */
	private static long TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Maximum location lifetime.
	 */
	private long mMaxLocationLifetime = 1000 * 60 * 5;
	/**
	 * Maximum acceptable location accuracy.
	 */
	private double mMaxAcceptableLocationAccuracy = 1608.0;
	/**
	 * Bounding box radius used when selecting locations.
	 */
	private double mBoundingBoxRadius = feetToMeters(1320.0);
	/**
	 * Minimum distance between location updates.
	 */
	private float mMinDistanceForUpdates = 0;
	/**
	 * Minimum time between location updates.
	 */
	private long mMinTimeBtwUpdates = 1000 * 10;
	/**
	 * Cancel location updates after success.
	 */
	private boolean mCancelUpdatesAfterSuccess;
	/**
	 * Last detected location provider.
	 */
	private String mLastProvider;
	/**
	 * Last detected network location.
	 */
	private Location mLastNetworkLocation;
	/**
	 * Last detected GPS location.
	 */
	private Location mLastGpsLocation;
	/**
	 * Last timestamp.
	 */
	private long mLastTimestamp;
	/**
	 * Location manager.
	 */
	private LocationManager mLocMgr;
	/**
	 * Hotspot service lock.
	 */
	private Object mLock = new Object();
	/**
	 * Known hotspot locations.
	 */
	private List<HotspotConnectionHistory.HotspotLocation> mHotspotLocations;
	
	
	/**
	 * Calculate the bounding box given latitude, longitude, accuracy & bounding box radius
	 * @param latitude
	 * @param longitude
	 * @param accuracy
	 * @param radius
	 * @return bounding box
	 */
	public static BoundingBox calculateBoundingBox(double latitude, double longitude, double accuracy, double radius) {
		// The radius is in km, so distance is converted from metres to km before dividing.
		double R = 6371; // earth's mean radius in km
		// Fix accuracy and radius are both in metres and add up, so a less accurate fix widens the
		// box.
		double distance = accuracy + radius;
		distance /= 1000.0d;     // convert to km
		BoundingBox bb = new BoundingBox();

		// A degree of longitude shrinks with cos(latitude), so the east-west span grows toward the
		// poles. Example: 1 km gives 0.00899 degrees of latitude, but 0.01798 degrees of longitude
		// at latitude 60.
		bb.mWest  = longitude - Math.toDegrees(distance/R/Math.cos(Math.toRadians(latitude)));
		bb.mSouth = latitude - Math.toDegrees(distance/R);
		bb.mNorth = latitude + Math.toDegrees(distance/R);
		bb.mEast  = longitude + Math.toDegrees(distance/R/Math.cos(Math.toRadians(latitude)));     
		return bb;
	}
	
	/**
	 * Calculate the bounding box given a location & bounding box radius
	 * @param loc
	 * @param radius
	 * @return bounding box
	 */
	public static BoundingBox calculateBoundingBox(Location loc, double radius) {
		// A fix without accuracy reports 0, so its box spans only the radius.
		return calculateBoundingBox(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), radius);
	}
	
	/**
	 * Calculate the bounding box given a hotspot location & bounding box radius
	 * @param loc
	 * @param radius
	 * @return bounding box
	 */
	public static BoundingBox calculateBoundingBox(HotspotConnectionHistory.HotspotLocation loc, double radius) {
		return calculateBoundingBox(loc.mLatitude, loc.mLongitude, loc.mAccuracy, radius);
	}
	
	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix.
	 * 
	 * @param newLocation The new Location that you want to evaluate.
	 * @param currentBestLocation The current Location fix, to which you want to
	 *                            compare the new one.
	 * @return Boolean to indicate success/failure.
	 */
	public static boolean isBetterLocation(Location newLocation,
			                                   Location currentBestLocation) {
		// newLocation must be non-null. A null current fix always loses to it.
		if (currentBestLocation != null) {
			// Check whether the new location fix is newer or older
			long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
			// A time gap beyond two minutes in either direction decides the result before accuracy
			// is looked at.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;
	
			// If it's been more than two minutes since the current location, use
			// the new location because the user has likely moved
			if (isSignificantlyNewer) return true;
			else if (isSignificantlyOlder) return false;
	
			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (newLocation.getAccuracy() -
					                       currentBestLocation.getAccuracy());
			// Accuracy is a radius in metres, so a larger value is worse. The int cast truncates:
			// 30.9 against 30.1 gives a delta of 0, counting as neither more nor less accurate.
			boolean isLessAccurate = (accuracyDelta > 0);
			boolean isMoreAccurate = (accuracyDelta < 0);
			// Worse by more than 200 metres.
			boolean isSignificantlyLessAccurate = (accuracyDelta > 200);
	
			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = newLocation.getProvider().equals(
					currentBestLocation.getProvider());
	
			// Determine location quality using a combination of timeliness and
			// accuracy 
			if (isMoreAccurate) return true;
			else if (isNewer &&
					     !isLessAccurate) return true;
			else if (isNewer &&
					     !isSignificantlyLessAccurate &&
					     isFromSameProvider) return true;
		} else {
			// A new location is always better than no location
			return true;
		}

		// Reached when the new fix is within two minutes and not newer or more accurate enough by
		// any rule above.
		return false;
	}
	
	/**
	 * Convenience method to convert feet to meters.
	 */
	public static double feetToMeters(double inFeet) {
		// 3.28084 feet per metre. The default bounding box radius of 1320 ft is about 402.3 m.
		return inFeet / 3.28084;
	}
	
	/**
	 * Convenience method to convert meters to feet.
	 */
	public static double metersToFeet(double inMeters) {
		return inMeters * 3.28084;
	}
	
	/**
	 * Constructor.
	 * @param appCtx
	 */
	public HotspotLocator(Context appCtx) {
		// A null context leaves mLocMgr null. cancelUpdates and requestLocationProviderUpdates
		// tolerate that, but the getLastKnown methods need a non-null context.
		this.mAppCtx = appCtx;
		
		if (mAppCtx != null)
			mLocMgr = (LocationManager)mAppCtx.getSystemService(Context.LOCATION_SERVICE);
		
		mHotspotLocations = new ArrayList<HotspotConnectionHistory.HotspotLocation>();
		mLocationUpdateReceiver = new ArrayList<HotspotLocationUpdateReceiver>();
	}
	
	/**
	 * Add update receiver.
	 * 
	 * @param r
	 */
	public void addUpdateReceiver(HotspotLocationUpdateReceiver r) {
		synchronized(mLock) {
			// Null and duplicate receivers are ignored, so each receiver is called at most once
			// per update.
			if ((r != null) && !mLocationUpdateReceiver.contains(r))
				mLocationUpdateReceiver.add(r);
		}
	}

	/**
	 * Return list of hotspot locations which fall within a configured bounding box
	 * of the user's current location.
	 * 
	 * @return locations
	 */
	public List<HotspotConnectionHistory.HotspotLocation> boundedLocations() {
		// A new list is built on every call. It is empty unless a cached fix passes the age and
		// accuracy limits.
		ArrayList<HotspotConnectionHistory.HotspotLocation> locations = new ArrayList<HotspotConnectionHistory.HotspotLocation>();
		
		if (validLocationCached()) {
			Location currentLocation = getLastKnownBestLocation();
			if (currentLocation != null) {
				// The box uses the configured radius plus the current fix's own accuracy.
				BoundingBox currentBoundingBox = calculateBoundingBox(currentLocation, mBoundingBoxRadius);

				for(HotspotConnectionHistory.HotspotLocation location : mHotspotLocations) {
					// Only the hotspot's point is tested here. Its recorded accuracy plays no
					// part.
					if (currentBoundingBox.contains(location))
						locations.add(location);
				}
			}
		}
		
		return locations;
	}

	/**
	 * Return list of hotspot locations which fall within a configured bounding box
	 * of the user's current location. This version uses a specified bounding box radius
	 * for determining whether the location should be included as well as overlapping
	 * bounding boxes instead of determining whether the location falls within the 
	 * current bounding box.
	 * 
	 * @param radius
	 * @return locations
	 */
	public List<HotspotConnectionHistory.HotspotLocation> boundedLocationsUsingOverlappingBoxes(double radius) {
		ArrayList<HotspotConnectionHistory.HotspotLocation> locations = new ArrayList<HotspotConnectionHistory.HotspotLocation>();
		
		if (validLocationCached()) {
			Location currentLocation = getLastKnownBestLocation();
			if (currentLocation != null) {
				// The radius argument applies only to each hotspot's box, which also adds that
				// hotspot's accuracy. The current box still uses the configured radius.
				BoundingBox currentBoundingBox = calculateBoundingBox(currentLocation, mBoundingBoxRadius);

				for(HotspotConnectionHistory.HotspotLocation location : mHotspotLocations) {
					if (currentBoundingBox.overlaps(calculateBoundingBox(location, radius)))
						locations.add(location);
				}
			}
		}
		
		return locations;
	}

	/**
	 * Cancel location updates.
	 */
	public void cancelUpdates() {
		if (mLocMgr != null)
			mLocMgr.removeUpdates(this);
	}
	
	
	@Override
	protected void finalize() {
		// Stops any updates still registered to this locator.
		cancelUpdates();
	}
	
	/**
	 * Return best last known location from among all installed providers.
	 * 
	 * @return location
	 */
	public Location getLastKnownBestLocation() {
		Location locationResult = null;
		
		// All providers are queried, including disabled ones, since each may still hold a last
		// known fix.
		List<String> providers = mLocMgr.getAllProviders();
		
		Iterator<String> providerIt = providers.iterator();
		while(providerIt.hasNext()){
			String provider = providerIt.next();
			
			Location locationTmp = mLocMgr.getLastKnownLocation(provider);
			if (locationTmp != null) {
				if (locationResult == null) {
					locationResult = locationTmp;
				} else if (locationTmp.getTime() > locationResult.getTime()) {
					locationResult = locationTmp;
				}
			}
		}
		
		return locationResult;
	}

	/**
	 * Returns last known GPS location.
	 * 
	 * @return last known GPS location
	 */
	public Location getLastKnownGPSLocation() {
		// get last known location
		return mLocMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * Returns last known passive location.
	 * 
	 * @return last known passive location
	 */
	public Location getLastKnownPassiveLocation() {
		return mLocMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);	
	}
	
	/**
	 * Returns last detected location from either the GPS or the network.
	 * 
	 * @return last location (or null)
	 */
	public Location getLastLocation() {
		// Only network and GPS fixes are remembered. After an update from any other provider, this
		// returns null.
		Location lastLocation = null;
		
		// determine last location from last provider
		if (mLastProvider != null) {
			if (mLastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
				lastLocation = mLastNetworkLocation;
			} else if (mLastProvider.equals(LocationManager.GPS_PROVIDER)) {
				lastLocation = mLastGpsLocation;
			}
		}
		
		return lastLocation;
	}
	
	/**
	 * Returns timestamp for last known location.
	 * 
	 * @return timestamp
	 */
	public long getLastTimestamp() {
		return mLastTimestamp;
	}
	
	/**
	 * Determines whether or not provided location is acceptable.
	 * 
	 * @param aLocation
	 * @return acceptable
	 */
	public boolean locationAcceptable(Location aLocation) {
		return (!locationIsExpired(aLocation) && locationIsAccurate(aLocation));
	}
	
	/**
	 * Returns true if location accuracy is acceptable.
	 * 
	 * @return accuracy acceptable
	 */
	public boolean locationIsAccurate(Location aLocation) {
		// Default limit 1608 metres. A fix with no accuracy reports 0 and always passes.
		return (aLocation.getAccuracy() <= mMaxAcceptableLocationAccuracy);
	}
	
	/**
	 * Returns true if location has expired
	 *
	 * @return location expired
	 */
	public boolean locationIsExpired(Location aLocation) {
		Date currentTime = new Date();
		// Expired once older than the lifetime (default five minutes) by the wall clock. A fix
		// dated in the future never expires.
		return ((aLocation.getTime() + mMaxLocationLifetime) < currentTime.getTime());
	}
	
	@Override
	public void onLocationChanged(Location aLocation) {
		Hotspot.hotspotLog(TAG, "HotspotLocator:onLocationChanged: @ " + new Date(aLocation.getTime()) + " , provider: " + aLocation.getProvider() + " , accuracy: " + aLocation.getAccuracy());

		// Receivers are called while mLock is held. They must not add or remove receivers from
		// inside the callback, because the list is being iterated.
		synchronized(mLock) {
			// update last provider, location, & time
			mLastProvider = aLocation.getProvider();
			mLastTimestamp = aLocation.getTime();

			if (mLastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
				mLastNetworkLocation = aLocation;
			} else if (mLastProvider.equals(LocationManager.GPS_PROVIDER)) {
				mLastGpsLocation = aLocation;
			}

			// One-shot mode, set when updates were requested with aPassiveOnly false. Only this
			// locator's registration is removed.
			if (mCancelUpdatesAfterSuccess) {
				mLocMgr.removeUpdates(this);
			}

			// notify receivers of location update
			ArrayList<HotspotLocationUpdateReceiver> removeReceivers = new ArrayList<HotspotLocationUpdateReceiver>();
			// The bounded list is recomputed for each receiver.
			for(HotspotLocationUpdateReceiver r : mLocationUpdateReceiver)
				if (!r.receivedHotspotLocationUpdate(this, aLocation, boundedLocations()))
					removeReceivers.add(r);
			
			// Removal is deferred until after the loop, because changing the list while iterating
			// it would throw.
			for(HotspotLocationUpdateReceiver r : removeReceivers)
				mLocationUpdateReceiver.remove(r);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Hotspot.hotspotLog(TAG, "onProviderDisabled: provider = " + provider);

	}

	@Override
	public void onProviderEnabled(String provider) {
		Hotspot.hotspotLog(TAG, "onProviderEnabled: provider = " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Hotspot.hotspotLog(TAG, "onStatusChanged: provider = " + provider + " status = " + status);
	}
	
	/**
	 * Remove all registered location update receivers.
	 *
	 */
	public void removeAllUpdateReceiver() {
		synchronized(mLock) {
			mLocationUpdateReceiver.clear();
		}
	}

	/**
	 * Remove location update receiver.
	 * 
	 * @param r
	 */
	public void removeUpdateReceiver(HotspotLocationUpdateReceiver r) {
		synchronized(mLock) {
			if ((r != null) && mLocationUpdateReceiver.contains(r))
				mLocationUpdateReceiver.remove(r);		
		}
	}

	/**
	 * Requests location updates for any available provider 
	 * 
	 * @param aPassiveOnly
	 * @param listener
	 * @param looper
	 * 
	 * @return true if success
	 */
	public boolean requestAnyProviderUpdates(boolean aPassiveOnly,
			                                     LocationListener listener, 
			                                     Looper looper) {
		// The -1 values mean "use the configured minimum distance and time".
		return requestLocationProviderUpdates(aPassiveOnly,
				                                  ANY_LOCATION_PROVIDER,
				                                  listener,
				                                  -1.0f,
				                                  -1,
				                                  looper);
	}

	/**
	 * Requests GPS location updates.
	 * 
	 * @param aPassiveOnly
	 * @param listener
	 * @param looper
	 * 
	 * @return true if success
	 */
	public boolean requestGPSUpdates(boolean aPassiveOnly,
			                             LocationListener listener, 
			                             Looper looper) {
		return requestLocationProviderUpdates(aPassiveOnly,
				                                  LocationManager.GPS_PROVIDER,
				                                  listener,
				                                  -1.0f,
				                                  -1,
				                                  looper);
	}

	/**
	 * Requests location updates for the given provider.
	 * 
	 * @param aPassiveOnly
	 * @param aProvider
	 * @param listener
	 * @param aMinDistanceBtwLocationUpdates
	 * @param aMinTimeBtwLocationUpdates
	 * @param looper
	 * 
	 * @return true if success
	 */
	public boolean requestLocationProviderUpdates(boolean aPassiveOnly,
			                                          String aProvider,
			                                          LocationListener listener,
			                                          float aMinDistanceBtwLocationUpdates,
			                                          long aMinTimeBtwLocationUpdates,
			                                          Looper looper) {
		boolean success = false;  
		
		synchronized(mLock) {
		// Returning here releases mLock with the synchronized block.
		if (mLocMgr == null)
			return false;

		// determine enabled location providers
		boolean gpsPassive = false;
		boolean networkPassive = false;

		// Only GPS, network or the any-provider token request updates. Any other name requests
		// nothing and the method returns false.
		if (aProvider.equals(ANY_LOCATION_PROVIDER)) {
			gpsPassive = mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkPassive = mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} else if (aProvider.equals(LocationManager.GPS_PROVIDER)) {
			gpsPassive = mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} else if (aProvider.equals(LocationManager.NETWORK_PROVIDER)) {
			networkPassive = mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		// use this locator as listener if none provided
		if (listener == null) {
			// This drops the locator's earlier registration even when no provider turns out to be
			// enabled.
			mLocMgr.removeUpdates(this);
			listener = this;
		}

		// use default min distance and time if none provided
		if (aMinDistanceBtwLocationUpdates == -1) {
			aMinDistanceBtwLocationUpdates = mMinDistanceForUpdates;
		}
		if (aMinTimeBtwLocationUpdates == -1) {
			aMinTimeBtwLocationUpdates = mMinTimeBtwUpdates;
		}

		// enable active GPS location updates
		if (gpsPassive) {
			mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					                           aMinTimeBtwLocationUpdates,
					                           aMinDistanceBtwLocationUpdates,
					                           listener,
					                           looper);
		}

		// enable active network location updates
		if (networkPassive) {
			mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					                           aMinTimeBtwLocationUpdates,
					                           aMinDistanceBtwLocationUpdates,
					                           listener,
					                           looper);
		}

		// Set even when nothing was requested. It decides whether onLocationChanged stops updates
		// after the first fix.
		mCancelUpdatesAfterSuccess = !aPassiveOnly;
		// True if at least one enabled provider was asked for updates.
		success = gpsPassive || networkPassive;
		}
		
		return success;
	}

	/**
	 * Requests network location updates.
	 * 
	 * @param aPassiveOnly
	 * @param listener
	 * @param looper
	 * 
	 * @return true if success
	 */
	public boolean requestNetworkUpdates(boolean aPassiveOnly,
			                                 LocationListener listener, 
			                                 Looper looper) {
		return requestLocationProviderUpdates(aPassiveOnly,
				                                  LocationManager.NETWORK_PROVIDER,
				                                  listener,
				                                  -1.0f,
				                                  -1,
				                                  looper);
	}

	/**
	 * Set bounding box radius.
	 * @param boundingBoxRadius the bounding box radius to set
	 */
	public void setBoundingBoxRadius(double boundingBoxRadius) {
		synchronized(mLock) {
		this.mBoundingBoxRadius = boundingBoxRadius;
		}
	}
	
	/**
	 * Set application's current hotspot locations.
	 * @param locations
	 */
	public void setHotspotLocations(List<HotspotConnectionHistory.HotspotLocation> locations) {
		synchronized(mLock) {
		// The given list is kept, not copied, so later changes to it show through. Null becomes an
		// empty list.
		mHotspotLocations = locations != null ? locations : new ArrayList<HotspotConnectionHistory.HotspotLocation>();
		}
	}
	
	/**
	 * Set maximum acceptable location accuracy.
	 * @param maxAcceptableLocationAccuracy the maximum acceptable location accuracy to set
	 */
	public void setMaxAcceptableLocationAccuracy(
			double maxAcceptableLocationAccuracy) {
		synchronized(mLock) {
		this.mMaxAcceptableLocationAccuracy = maxAcceptableLocationAccuracy;
		}
	}
	
	/**
	 * Set maximum location lifetime.
	 * @param maxLocationLifetime the maximum location lifetime to set
	 */
	public void setMaxLocationLifetime(long maxLocationLifetime) {
		synchronized(mLock) {
		this.mMaxLocationLifetime = maxLocationLifetime;
		}
	}

	
	/**
	 * Set minimum distance between locations updates.
	 * @param aMinDistanceForUpdates
	 */
	public void setMinDistanceBtwLocationUpdates(
			                                             float aMinDistanceForUpdates) {
		synchronized(mLock) {
		this.mMinDistanceForUpdates = aMinDistanceForUpdates;
		}
	}
	
	/**
	 * Set minimum time between location updates.
	 * @param minTimeBtwUpdates the minimum time between updates to set
	 */
	public void setMinTimeBtwLocationUpdates(long minTimeBtwUpdates) {
		synchronized(mLock) {
		this.mMinTimeBtwUpdates = minTimeBtwUpdates;
		}
	}

	/**
	 * Returns true if a valid location is stored in the cache
	 * 
	 * @return true - cache has a valid location
	 *         false - cache does not have a valid location
	 */
	public boolean validLocationCached() {
		// get best last known location
		Location location = null;
		// Uses the same best-fix choice as boundedLocations, so the two agree on which fix is
		// judged.
		boolean validLocation = (location = getLastKnownBestLocation()) != null;
		if (validLocation) {
			// determine if the location is acceptable
			validLocation = locationAcceptable(location);  	
		}

		return validLocation;
	}
}
