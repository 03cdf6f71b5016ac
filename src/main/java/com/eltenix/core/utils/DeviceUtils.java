/*
 * Collects device identifiers, screen geometry and clock values, and decides which pair of ids to
 * report for the device. requestAdvertisingId hands off to loadAdvertisingId, which runs an
 * AsyncTask, caches the result in the static fields and calls back from the worker thread.
 * resolveDeviceIds first reads the client id and client secret that UserManager stores as "id:arg"
 * text. When the advertising id arrives it picks the stored client id, the fresh advertising id,
 * the stored client secret or the plain device id, in that order. It may write a combined value
 * back before reporting a pair through IdResultCallback.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.eltenix.core.identity.device.DeviceIds;
import com.eltenix.core.utils.log.Logger;
import com.eltenix.core.logic.SdkController;
import com.eltenix.core.logic.UserManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.TimeZone;

/**
 * Used for retrieve device information.
 */
public class DeviceUtils {

	public static final String TAG = "a";
	
	/**
	 * Cache filled by loadAdvertisingId; once it is non-null, a load that has a callback reports
	 * this value without asking Play services again. It is written from the AsyncTask worker
	 * thread.
	 */
	public static String advertisingId;
	/**
	 * Stored together with advertisingId and passed out with the cached id, so it only carries
	 * meaning once advertisingId has been set.
	 */
	public static boolean limitAdTracking;
	public static String lastUserId;
	
	public static String getDeviceId(Context context) {
		return DeviceIds.getDeviceId(context);
	}

	public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
	
	public static String getAdvertisingId() {
		return advertisingId;
	}
	
	/**
	 * Requests the advertising id; the callback gets null and false when it is not available.
	 */
	public static void requestAdvertisingId(Context context, final DeviceInfoCallback callback) {
		// Below ICE_CREAM_SANDWICH no task is started and the callback gets null and false right
		// away on the caller's thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			loadAdvertisingId(context, callback);
        } else {
            if (callback != null)
            	callback.onAdvertisingIdReceived(null, false);
        }
	}
	
	/**
	 * Resolves the ids to report from the advertising id, the device id and the ids stored by the user manager.
	 */
	public static void resolveDeviceIds(final Context context, final IdResultCallback callback) {
		// With no one to report to, neither storage nor the advertising id lookup is touched.
		if (callback == null) return;
		
		// A null storage leaves all four stored values null, so the decision below falls through
		// to the advertising id or the device id and nothing is written back.
		final UserManager userManager = SdkController.getInstance().getStorage();
		final String deviceId = DeviceUtils.getDeviceId(context);
		String primaryId = null;
		String primaryArg = null;
		String secondaryId = null;
		String secondaryArg = null;
		
		if (userManager != null) {
			// Element 0 is the text before the first colon and element 1 the text after it, e.g. a
			// stored "abc:xyz" gives primaryId "abc" and primaryArg "xyz".
			String[] ids = splitPrimaryIds(userManager);
			primaryId = ids[0];
			primaryArg = ids[1];
			ids = splitSecondaryIds(userManager);
			secondaryId = ids[0];
			secondaryArg = ids[1];
		}
				
		// родные копии для поточного референса из Callback'a
		final String primaryIdF = primaryId;
		final String primaryArgF = primaryArg;
		final String secondaryIdF = secondaryId;
		final String secondaryArgF = secondaryArg;
		
		// The callback can run on the AsyncTask worker thread, so onIdsResolved is not guaranteed
		// to arrive on the thread that called this method.
		requestAdvertisingId(context, new DeviceInfoCallback() {
			@Override
			public void onAdvertisingIdReceived(String gadId, boolean limitAdTracking) {
				// a client id is stored: resolve the advertising id against it
				if (primaryIdF != null) {
					// Once a client id is stored this branch wins on every later call, whether or
					// not ad tracking is limited.
					resolveIds(gadId, primaryIdF, primaryArgF, callback, true, limitAdTracking);
				} else 
				// nothing stored and a trackable advertising id was received
				if (gadId != null && !limitAdTracking) {
					if (userManager != null) {
						// Stored bare, with no colon, so the next call gets primaryId = gadId and
						// a null arg. resolveIds then finds the ids equal and reports (gadId,
						// deviceId), the same pair as the line below.
						userManager.setClientId(gadId);
					}
					callback.onIdsResolved(gadId, deviceId);
				} else 
				// otherwise the device id is used
				if (secondaryIdF != null) {
					// Reached only when no client id is stored and the advertising id is missing
					// or limited.
					resolveIds(deviceId, secondaryIdF, secondaryArgF, callback, false, limitAdTracking);
				} else {
					if (userManager != null) {
						// Stored bare, so the next call reaches resolveIds with deviceId on both
						// sides and a null arg. That call reports (deviceId, null), matching the
						// line below.
						userManager.setClientSecret(deviceId);
					}
					callback.onIdsResolved(deviceId, null);
				}
			}
			
			
			// Compares the id found now with the stored one. It either reports the stored pair or
			// stores "new:old" under the client id (primary) or client secret (secondary) and
			// reports it.
			private void resolveIds(String sdkId, String lastId, String lastArg, IdResultCallback callback, boolean primary, boolean limited) {
				if (sdkId == null && lastId == null && lastArg == null) {
					// With no fresh id and nothing stored, the method returns without reporting or
					// storing anything.
					return;
				} else {
					if (lastId == null && lastArg != null) {
						lastId = lastArg;
					}
					
					// On the primary path with limited tracking, the stored id is used in place of
					// the fresh advertising id, so the value reported is the one already kept.
					if (sdkId == null || (primary && limited)) {
						sdkId = lastId;
					}
					
					// Example: stored "gad1:dev1" and fresh "gad1" are equal and the arg is
					// present, so (gad1, dev1) is reported and nothing is written.
					if (sdkId.equals(lastId)) {
						// хм уже трекали их, ну значит если что - возвращаем
						if (lastArg != null) {
							callback.onIdsResolved(sdkId, lastArg);
							return;
						} else {
							// An id stored without an arg is paired with the device id on the
							// primary path, and with null on the secondary path.
							lastId = primary ? deviceId : null;
						}
					} else {
						// полный идентификатор сдк
						String fullId = sdkId + ":" + lastId;
						// полное перезаписывание primaryIDs если нужно
						if (userManager != null) {
							// Example: stored id "old" and fresh "new" store "new:old" and report
							// (new, old). The next call splits that into "new" and "old" and takes
							// the equal branch.
							if (primary) {
								userManager.setClientId(fullId);
							} else { 
								userManager.setClientSecret(fullId);
							}
						}
					}
					
					callback.onIdsResolved(sdkId, lastId);
				}
			}
		});
	}
	
	/**
	 * Loads the advertising id and the limit_ad_tracking flag on a background thread.
	 */
	private static void loadAdvertisingId(final Context context, final DeviceInfoCallback callback) {
		try {
			// Probes for the Play services class first. If it is absent, the catch below reports
			// null and false on the caller's thread.
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		
	        // Results reach callers only through the callback, which is called inside
	        // doInBackground; the task's return value does not reach them.
	        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
	        	@Override
	        	protected String doInBackground(Void... params) {
	        		String advertisingId = null;
	                // A cached id is reused only when a callback is given; with a null callback
	                // the lookup runs again and refreshes the cache.
	                if (DeviceUtils.advertisingId != null && callback != null) {
	                	callback.onAdvertisingIdReceived(DeviceUtils.advertisingId, limitAdTracking);
	                } else {
		        		try {
		        			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
		        			// This local hides the static field of the same name, which is
		        			// assigned explicitly two lines below.
		        			boolean limitAdTracking = info.isLimitAdTrackingEnabled();
		                    advertisingId = info.getId();
		                    DeviceUtils.advertisingId = advertisingId;
		                    DeviceUtils.limitAdTracking = limitAdTracking;
		                    if (callback != null) {
		                    	callback.onAdvertisingIdReceived(advertisingId, limitAdTracking);
		                    }
		        		} catch (Exception e) {
		        			Logger.error("ElteNix", "Error while get AdvertiserID : " + e.getMessage());
		        			if (callback != null) {
		                    	callback.onAdvertisingIdReceived(null, false);
		        			}
		        		} catch (Error er) {
		        			Logger.error("ElteNix", "Error while get AdvertiserID");
		        			if (callback != null) {
		                    	callback.onAdvertisingIdReceived(null, false);
		        			}
		        		}
	                }
	                return advertisingId;
	        	}
	        };
        	// Returns at once; the advertising id becomes known only later, inside the task.
        	task.execute();
		} catch (ClassNotFoundException e) {
	    	Logger.error("ElteNix", "AdvertisingIdClient class not found. Please connect Google Play Services to your project.");
	    	if (callback != null) {
    			callback.onAdvertisingIdReceived(null, false);
	    	}
    	}
	}
	
	/**
	 * split drops trailing empty parts and ignores text after a second colon. "a:b:c" gives ("a",
	 * "b"), and "a:" gives ("a", null).
	 */
	public static String[] splitPrimaryIds(UserManager userManager) {
		String primaryId = null;
		String primaryArg = null;
		String unformatted = userManager.getClientId();
		if (unformatted != null) {
			String[] ids = unformatted.split(":");
			if (ids.length > 0) primaryId = ids[0];
			if (ids.length > 1) primaryArg = ids[1];
			
			 return new String[] { primaryId, primaryArg }; 
		} else {
			 return new String[] { null, null };
		}
	}
	
	/**
	 * Same splitting as splitPrimaryIds, applied to the stored client secret.
	 */
	public static String[] splitSecondaryIds(UserManager userManager) {
		String secondaryId = null;
		String secondaryArg = null;
		String unformatted = userManager.getClientSecret();
		if (unformatted != null) {
			String[] ids = unformatted.split(":");
			if (ids.length > 0) secondaryId = ids[0];
			if (ids.length > 1) secondaryArg = ids[1];
		}
		
		return new String[] { secondaryId, secondaryArg };
	}
	
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}
	
	public static String getModel() {
		return Build.MODEL;
	}
	
	public static String getSerial() {
		return Build.SERIAL;
	}
	
	/**
	 * @return value of pixels per inch (ppi)
	 */
	public static int getDpi(Context context) {
		// The density scale times the 160 baseline, truncated by the int cast; a density of 1.5
		// gives 240.
		return (int) (context.getResources().getDisplayMetrics().density * 160);
	}
	
	/**
	 * @return width and height in pixels.
	 */
	public static Point getScreenSize(Context context) {
		Point size = getRealScreenSize(context);
		// Orders the sides so that x is always the longer one, whatever the orientation: a real
		// size of (1080, 2340) becomes (2340, 1080).
		return new Point(Math.max(size.x, size.y), Math.min(size.x, size.y));
	}
	
	public static Point getRealScreenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getRealSize includes the system decorations. Older versions fall back to DisplayMetrics,
		// which report the area available to the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point size = new Point();
			display.getRealSize(size);
			return size;
		} else {
			return getScreenSizeFromMetrics(context);
		}
	}

	public static Point getScreenSizeFromMetrics(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		//in case of lesser than jellybean mr1. 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
	
	public static double getScreenDiagonalInches(Context context) {
		Point size = getRealScreenSize(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixels divided by the physical dpi on each axis give inches, and Pythagoras gives the
		// diagonal. At 1080x1920 and 480 dpi that is sqrt(2.25² + 4²) ≈ 4.589 before rounding to 2
		// places.
		double distance = Math.sqrt(Math.pow(size.x / (double) metrics.xdpi, 2) + Math.pow(size.y / (double) metrics.ydpi, 2));
		return MathUtil.round(distance, 2);
	}
	
	/**
	 * Get a unix epoch time representation of current utc time.
	 * @return long
	 */
	public static long getUnixTime() {
		// Integer division drops the milliseconds, giving whole seconds since the epoch.
		return System.currentTimeMillis() / 1000;
	}
	
	public static int getTimezoneOffsetSeconds() {
		// Uses the offset in effect now, daylight saving included; a zone at UTC+5:30 gives 19800.
		return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
	}
}
