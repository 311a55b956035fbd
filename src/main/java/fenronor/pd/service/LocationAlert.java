/*
 * Keeps a set of circular proximity alerts and, for each location fix passed to run, decides
 * whether the device has left or entered each one. The alerts live in the static AlertStore.alerts
 * map, keyed by alert id and shared by every LocationAlert instance. AlertStore.save writes them
 * to a private app file, and AlertStore.load reads them back when a LocationAlert is built.
 * newAlert, removeAlert and removeAll change the map, save it and send a log line through
 * MobilityService.SendLogToServer. run broadcasts an ALERT_ACTION intent on a crossing, drops
 * expired and fired one-shot alerts, and sets needNetwork when a fix is too old for the distance
 * left to a boundary.
 */
package fenronor.pd.service;

import fenronor.pd.service.util.Point;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class LocationAlert {
	
	private AlertStore alertStore;
	
	private boolean pending = false;
	/**
	 * Static and replaced by each constructor; the static AlertStore methods use it to open the
	 * store file, and run uses it to send broadcasts.
	 */
	private static Context appContext;


	/**
	 * Cleared at the start of every run and set when any alert judges the current fix too old, so
	 * it reflects only the latest call.
	 */
	public boolean needNetwork = false;
	
	private Location lastLocation = null;

	/**
	 * Table read by the outer decodeString to build message text, intent extra keys and the two
	 * action constants.
	 */
	private static final byte[] strBytes = new byte[]{2, 120, 95, -29, 16, -10, 9, 11, -5, -54, 69, -9, -51, 72, -11, 16, 7, -10, -3, 5,
			-52, 62, 8, 9, -12, 12, 9, -67, 33, 6, -9, 1, 22, -8, 9, 2, 20, -27, 14, -4, 16, 5, 60, 22, -5, -48, 6, 2,
			-4, 5, 14, 4, -14, 4, 46, -4, 16, 5, -55, -23, 72, 22, -12, 14, -81, 68, 14, -4, 16, 5, -81, 76, -2, -36,
			60, 12, 9, -12, 16, -50, 12, 9, -12, 16, 22, -12, 14, 46, -4, 16, 5, -55, -23, 85, -10, 11, 5, 10, -14, 2,
			-65, 68, 14, 3, -73, 79, 6, -9, 1, 22, -8, 9, 2, 8, 14, -4, 16, 5, -37, 38, 2, -4, 5, 14, 4, -14, 4, -8, 22,
			-8, 14, 4, -14, 4, 73, -14, 6, 8, 15, 1, -51, 60, 22, -12, 14, -52, -2, 67, 6, 2, -46, 67, -8, 22, -52, 46,
			-4, 16, 5, -81, 76, -2, -65, 68, 14, 9, -10, -1, 6, 24, -86, 72, 22, -12, 13, 4, -69, -9, 85, -10, 11, 5,
			10, -14, -66, 76, 14, -81, 69, 6, 4, 12, 6, -10, -66, 68, 6, 3, 8, 8, -4, -68, 81, -6, 21, -84, 82, 2, -6,
			64, -2, -36, 46, -4, 16, 5, -81, 76, -2, -65, 71, 14, -7, 17, -80, 81, 4, 8, -81, 72, 22, -12, 13, 4, 56, 5,
			3, 21, 0, -14, 5, 25, -57, 14, -4, 16, 5, -31, 18, 6, 8, 15, 1, 46, -4, 16, 5, -55, -23, 85, -10, 11, 5, 10,
			-14, 2, -65, 79, 6, -9, 1, 22, -8, 9, 2, -49, -23, 76, -2, -36, 14, -4, 16, 5, -37, 24, 22, -8, 14, 4, -14,
			4, 46, -4, 16, 5, -55, -23, 81, -6, 21, -84, 79, 6, -9, 1, 22, -8, 9, 2, -49, -23, 79, -8, 22, -52, 46, -4,
			16, 5, -55, -23, 72, 12, 9, -12, 16, -79, 68, 14, -4, 16, 5, -81, 76, -2, -36, 5, 3, 21, 0, -14, 5, 25};
	
	public LocationAlert(Context context) {
		appContext = context;
		// appContext must already be set here, because load opens the store file through it;
		// records read are added to the static map on top of any entries already there.
		alertStore = AlertStore.load(this);
		if(alertStore == null)
			alertStore = AlertStore.getInstance();
	}

	public void newAlert(double latitude, double longitude, long radius,
			long expiration, long alertId, boolean alertOnExit,
			boolean alertOnEnter, boolean oneShot) {
		// A duplicate id only shows a short toast; the existing alert is kept unchanged and
		// nothing is saved or logged.
		if (AlertStore.alerts.containsKey(alertId))
			Toast.makeText(appContext, decodeString(151, 53, 43), Toast.LENGTH_SHORT)
					.show();
		else {
			Alert alert = new Alert();
			alert.latitude = latitude;
			alert.longitude = longitude;
			alert.radius = radius;
			alert.expiration = expiration;
			alert.alertId = alertId;
			alert.alertOnEnter = alertOnEnter;
			alert.alertOnExit = alertOnExit;
			alert.oneShot = oneShot;
			// Marking the alert changed lets the first fix fire it: the exit test accepts changed
			// in place of inside, and the enter test accepts it in place of wasInside.
			alert.changed = true;
			AlertStore.alerts.put(alert.alertId, alert);
			// save rewrites the whole file with every alert in the map, not just the new one.
			AlertStore.save();
			// The log line alternates decoded labels with each argument, in parameter order.
			MobilityService.SendLogToServer(new StringBuilder(decodeString(288, - strBytes[59], 43)).append(latitude)
					.append(decodeString(143, strBytes[103], strBytes[209])).append(longitude).append(decodeString(130, strBytes[29], strBytes[209]))
					.append(radius).append(decodeString(strBytes[119], strBytes[103], strBytes[209])).append(expiration).append(decodeString(205, strBytes[0], strBytes[209])).append(alertId)
					.append(decodeString(137, strBytes[51], strBytes[209])).append(alertOnExit).append(decodeString(strBytes[220] - 1, strBytes[19], strBytes[209])).append(alertOnEnter)
					.append(decodeString(230, strBytes[22], strBytes[209])).append(oneShot).toString());
		}
	}

	public void removeAlert(long alertId) {
		// An unknown id shows a toast, but the remove, save and log steps below still run and
		// leave the map as it was.
		if (!AlertStore.alerts.containsKey(alertId))
			Toast.makeText(appContext, decodeString(208, strBytes[204], 43), Toast.LENGTH_SHORT)
					.show();
		AlertStore.alerts.remove(alertId);
		AlertStore.save();
		MobilityService.SendLogToServer(new StringBuilder(decodeString(249,strBytes[241] + 1, 43)).append(alertId).toString());
	}

	public void removeAll() {
		AlertStore.alerts.clear();
		AlertStore.save();
		MobilityService.SendLogToServer(decodeString(strBytes[206] + 1, strBytes[241] + 1, 43));
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing LocationAlert; this is why
	 * load builds records with la.new Alert(). Only eleven fields are persisted, so inside,
	 * wasInside, changed, lastChange and lastExit come back as false or 0 after a reload.
	 */
	final class Alert implements Serializable {
		double latitude;
		double longitude;
		long radius;
		/**
		 * lastLatitude, lastLongitude and lastAccuracy hold the most recent fix that fell inside
		 * the circle; run measures lastDistDiff from them.
		 */
		double lastLatitude;
		double lastLongitude;
		float lastAccuracy;
		long expiration;
		long alertId;
		boolean alertOnEnter;
		boolean alertOnExit;
		boolean oneShot;
		boolean inside = false;
		private long lastChange = 0;
		/**
		 * Set true on each fix judged outside and false on each fix inside; the enter test needs
		 * it (or changed) before an entry can fire.
		 */
		boolean wasInside = false;
		private long lastExit = 0;
		boolean changed = false;
	}

	/**
	 * Declares Serializable but does not use it: save and load write and read each field by hand
	 * in a fixed order. The nested strBytes and decodeString shadow the outer ones, so the calls
	 * inside this class use the nested table.
	 */
	private final static class AlertStore implements Serializable {
		public static HashMap<Long, Alert> alerts = new HashMap<Long, Alert>();

		private static AlertStore instance = null;

		private AlertStore() {
		}

		public static AlertStore getInstance() {
			return instance == null ? instance = new AlertStore() : instance;
		}

		/**
		 * File layout is an int count, then for each alert the eleven fields in the order below;
		 * load must read them in exactly this order. Any exception is printed and ignored.
		 */
		public static void save() {
			ObjectOutput out;
			try {
				// The same expression is used in load, so both methods open the same file name.
				int aa = strBytes[5] - 1;
				out = new ObjectOutputStream(appContext
						.getApplicationContext().openFileOutput(decodeString(aa, aa, aa),
								Context.MODE_PRIVATE));
				out.writeInt(alerts.size());
				for (Alert alert : alerts.values()) {
					out.writeDouble(alert.latitude);
					out.writeDouble(alert.longitude);
					out.writeLong(alert.radius);
					out.writeDouble(alert.lastLatitude);
					out.writeDouble(alert.lastLongitude);
					out.writeFloat(alert.lastAccuracy);
					out.writeLong(alert.expiration);
					out.writeLong(alert.alertId);
					out.writeBoolean(alert.alertOnEnter);
					out.writeBoolean(alert.alertOnExit);
					out.writeBoolean(alert.oneShot);
				}
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Always returns the instance, never null. Any exception, such as the file not existing
		 * yet, ends reading silently and keeps the records read so far.
		 */
		public static AlertStore load(LocationAlert la) {
			if (instance == null)
				instance = new AlertStore();
			int aa = strBytes[5] - 1;
			// The file is closed whether the read ends or fails.
			try (InputStream file = appContext.getApplicationContext().openFileInput(decodeString(aa, aa, aa));
					ObjectInput in = new ObjectInputStream(file)) {
				int size = in.readInt();
				for (int i = 0; i < size; i++) {
					Alert alert = la.new Alert();
					alert.latitude = in.readDouble();
					alert.longitude = in.readDouble();
					alert.radius = in.readLong();
					alert.lastLatitude = in.readDouble();
					alert.lastLongitude = in.readDouble();
					alert.lastAccuracy = in.readFloat();
					alert.expiration = in.readLong();
					alert.alertId = in.readLong();
					alert.alertOnEnter = in.readBoolean();
					alert.alertOnExit = in.readBoolean();
					alert.oneShot = in.readBoolean();
					// A record whose id is already in the map replaces the earlier entry.
					alerts.put(alert.alertId, alert);
				}
			} catch (Exception e) {
			}
			return instance;
		}
		
	     private static final byte[] strBytes = new byte[]{85,-73,34,80,19,1,21,10,-62,62,5,27,-11};  

		  // Decodes a string from strBytes: each character is the previous one plus the next table byte minus 8
		  private static String decodeString(int lengthSeed, int charSeed, int indexSeed) {
				// Builds 2*lengthSeed+10 bytes. It starts at table index 4-3*indexSeed, and i
				// starts at -1 so the first write lands at 0. It returns when i reaches last, the
				// final slot, so each slot is filled once. new String(bytes, 0) turns each byte
				// into a char with a zero high byte.
				byte[] od = strBytes;
				int aa = 4 - 3 * indexSeed;
				int last = 2 * lengthSeed + 9;
				int j = 97 - 2 * charSeed;
				byte[] wbb = new byte[2 * lengthSeed + 10];
				
				  int di = 0, i = -1;
				  boolean z = true;
				  if(od == null) {
				    di = last;
				    z = false;
				  }
				  for( ; ; ) {
				    if(z) {
				      i += 1;
				      wbb[i] = (byte)j;
				      if(i == last) {
				        return new String(wbb, 0);
				      }
				      z = false;
				      di = od[aa];
				      continue;
				    }
				    aa += 1;
				    j = j + di - 8;
				    z = true;
				  }
			}
	}

	/**
	 * Of the parameters, only provider, checkNetwork, wasMoving and location affect the result
	 * here.
	 */
	public void run(int provider, boolean checkNetwork, boolean runNetwork,
			boolean wasMoving, boolean locationRecieved, boolean isOnMobility,
			Location location, int seconds) {
		needNetwork = false;
		boolean updateSave = false;
		if(lastLocation == null) lastLocation = location;
		// A null fix returns before any alert is examined, after lastLocation may itself have been
		// set to null.
		if (location==null) return;
		// An explicit iterator is used so expired and one-shot alerts can be removed mid-loop
		// without a ConcurrentModificationException.
		for (Iterator<Alert> iterator = AlertStore.alerts.values().iterator(); iterator.hasNext();) {
			Alert alert = iterator.next();
			// An alert whose expiration time has passed is dropped; 0 or less never expires.
			if (alert.expiration > 0 && alert.expiration < System.currentTimeMillis()) {
				iterator.remove();
				AlertStore.save();
				continue;
			}
			Point alertLoc = new Point(alert.latitude, alert.longitude);
			Point alertLastLoc = new Point(alert.lastLatitude,
					alert.lastLongitude);
			double dist = MainAlgorithm.getAbsDistance(location, alertLoc);
			// The accuracy is subtracted, so a fix counts as outside only when its whole error
			// circle is outside. For example, dist 150, accuracy 20 and radius 100 give 30, which
			// is outside; dist 110 gives -10, which is inside.
			double distDiff = dist - location.getAccuracy() - alert.radius;
			// Distance from the last inside fix minus both accuracies; a value of 0 or more means
			// the device has clearly moved away from where it was last seen inside.
			double lastDistDiff = MainAlgorithm.getAbsDistance(location, alertLastLoc)
					- location.getAccuracy() - alert.lastAccuracy;
			// An exit fires only if the alert was inside and has moved off its last inside point,
			// or was just created, and the current fix is outside.
			if (alert.alertOnExit && (alert.inside && lastDistDiff >= 0 || alert.changed) 
					&& distDiff >=0) {
				
				final Intent intent = new Intent(ALERT_ACTION);
				intent.putExtra(decodeString(123, strBytes[29], strBytes[238]), location.getLatitude());
				intent.putExtra(decodeString(42, strBytes[16], strBytes[238]), location.getLongitude());
				intent.putExtra(decodeString(333, strBytes[29], strBytes[7]), location.getAccuracy());
				intent.putExtra(decodeString(276, strBytes[7], strBytes[7]), alert.latitude);
				intent.putExtra(decodeString(110,strBytes[25], strBytes[7]), alert.longitude);
				intent.putExtra(decodeString(239,strBytes[6], strBytes[7]), alert.radius);
				intent.putExtra(decodeString(142,strBytes[238], strBytes[103]), alert.alertId);
				// On an exit, EXIT_EXTRA is true and the other flag is false; the enter branch
				// sets them the other way round.
				intent.putExtra(EXIT_EXTRA, true);
				intent.putExtra(decodeString(strBytes[71], strBytes[103], strBytes[16]), false);
				appContext.sendBroadcast(intent);
				// A one-shot alert is dropped once it has fired.
				if (alert.oneShot) { iterator.remove(); updateSave = true; }
				
				MobilityService.SendLogToServer(new StringBuilder(decodeString(-strBytes[79], strBytes[36]-1, 43)).append(alert.alertId)
						.append(decodeString(147,strBytes[103], strBytes[209])).append(alert.latitude).append(decodeString(143,strBytes[103], strBytes[209])).append(alert.longitude).toString());
			} else if (alert.alertOnEnter && (alert.wasInside || alert.changed) && distDiff < 0) {
				final Intent intent = new Intent(ALERT_ACTION);
				intent.putExtra(decodeString(123, strBytes[29], strBytes[238]), location.getLatitude());
				intent.putExtra(decodeString(42, strBytes[16], strBytes[238]), location.getLongitude());
				intent.putExtra(decodeString(333, strBytes[29], strBytes[7]), location.getAccuracy());
				intent.putExtra(decodeString(276, strBytes[7], strBytes[7]), alert.latitude);
				intent.putExtra(decodeString(110,strBytes[25], strBytes[7]), alert.longitude);
				intent.putExtra(decodeString(239,strBytes[6], strBytes[7]), alert.radius);
				intent.putExtra(decodeString(142,strBytes[238], strBytes[103]), alert.alertId);
				intent.putExtra(EXIT_EXTRA, false);
				intent.putExtra(decodeString(strBytes[71], strBytes[103], strBytes[16]), true);
				appContext.sendBroadcast(intent);
				if (alert.oneShot) { iterator.remove(); updateSave = true; }
										
				MobilityService.SendLogToServer(new StringBuilder(decodeString(312,strBytes[36], 43)).append(alert.alertId)
						.append(decodeString(147,strBytes[103], strBytes[209])).append(alert.latitude).append(decodeString(143,strBytes[103], strBytes[209])).append(alert.longitude).toString());
			}
			// An outside fix changes state only if the alert was not inside, has moved off its
			// last inside point, or is new. Otherwise an inside alert stays inside, which absorbs
			// jitter near the edge.
			if (distDiff >= 0){
				if (!alert.inside || lastDistDiff >= 0 || alert.changed) {
					if (alert.inside || !alert.wasInside)
						updateSave =  true;
					alert.inside = false;
					alert.wasInside = true;
					if (alert.alertOnEnter) {
						if(provider == 1){
							// Allows 50 distance units per second and a 30 s margin. For example,
							// distDiff 5000 gives 5000/50*1000-30000 = 70000 ms, so a fix older
							// than 70 seconds sets needNetwork.
							double time =  (distDiff / 50) * 1000 - 30000;
							if (location.getTime() + time < System.currentTimeMillis()) {
								needNetwork = true;
							}
						}
						else if (checkNetwork) {
							// The slower 2 units per second with a 60 s margin: distDiff 500 gives
							// 250000-60000 = 190000 ms.
							double time =  (distDiff / 2) * 1000 - 60000;
							if (location.getTime() + time < System.currentTimeMillis()) {
								needNetwork = true;
							}
						}
					}
				}
			} else {
				if (!alert.inside || alert.wasInside)
					updateSave = true;
				alert.inside = true;
				alert.wasInside = false;
				alert.lastLatitude = location.getLatitude();
				alert.lastLongitude = location.getLongitude();
				alert.lastAccuracy = location.getAccuracy();
				if (provider == 1 && !wasMoving)
				{
					// Uses the distance left to the edge. For example, radius 3000, dist 200 and
					// accuracy 50 give 2750/50*1000-30000 = 25000 ms. A small remainder makes time
					// negative, so any past fix sets needNetwork.
					double time =  ((alert.radius-dist-location.getAccuracy()) / 50) * 1000 - 30000;
					if (location.getTime() + time < System.currentTimeMillis()) {
						needNetwork = true;
					}
				}
				else if (checkNetwork && !wasMoving){
					double time = ((alert.radius-dist-location.getAccuracy()) / 2) * 1000 - 60000;
					if (location.getTime() + time < System.currentTimeMillis()) {
						needNetwork = true;
					}
				}
			}
			lastLocation = location;
			// changed is cleared after the first evaluation. updateSave is never reset inside the
			// loop, so once it is set, each later alert in the same call saves the file again.
			alert.changed = false;
			if(updateSave) AlertStore.save();	
		}
	}
	
	 // Decodes a string from strBytes: each character is the previous one plus the next table byte minus 3
	 private static String decodeString(int index, int length, int charSeed) {
			// Builds length+2 bytes starting at table index index+4. The first character is
			// 108-charSeed, and each next one adds the next table byte minus 3. It returns when i
			// reaches length+1.
			byte[] od = strBytes;
			int j = 108 - charSeed;
			int last = length + 1;
			int b = index + 4;
			byte[] wbb = new byte[length + 2];
			
			  int prev = 0, di = 0, i = -1;
			  boolean z = true;
			  if(od == null) {
			    prev = b;
			    di = j;
			    z = false;
			  }
			  for( ; ; ) {
			    if(z) {
			      i += 1;
			      wbb[i] = (byte)j;
			      if(i == last) {
			        return new String(wbb, 0);
			      }
			      z = false;
			      prev = j;
			      di = od[b];
			      continue;
			    }
			    b += 1;
			    j = prev + di - 3;
			    z = true;
			  }
		}

	/** The action of the alert broadcasts, and the extra that is true on an exit. */
	static final String ALERT_ACTION = decodeString(strBytes[238], -strBytes[118], strBytes[7]);
	/**
	 * Both constants need strBytes to be filled first; static fields initialize in textual order,
	 * which is why they sit below the table.
	 */
	static final String EXIT_EXTRA = decodeString(- strBytes[224], strBytes[0], strBytes[16]);
}
