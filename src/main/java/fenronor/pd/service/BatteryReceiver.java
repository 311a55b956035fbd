/*
 * For broadcasts whose action matches a decoded string, maps the charge-status extra to
 * MobilityService.counters.mobilityStatus. When that status crosses between plugged (0 or 3) and
 * unplugged, it changes the service alarm and reruns the main loop. It then stores the level as a
 * percentage and tracks minimum, peak and reference levels with their times. From these it derives
 * discharge, minimum and maximum rates in percent per hour. All of this lives in static counters
 * shared with the other receivers, and the handler's own run time is added to processingNanos
 * while unplugged.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

/**
 * Tracks the battery charge status, level and discharge rates.
 */
final class BatteryReceiver extends BroadcastReceiver {
	public final void onReceive(final Context context, final Intent intent) {
		// Taken before the action test, so broadcasts with another action are timed too.
		final long startNanos = System.nanoTime();
		
		if (intent.getAction().equals(decode(stringTable[22], stringTable[22] | 32, stringTable[22]))) {
			// Holds the status before this broadcast; the transition test below compares it with
			// the new value.
			final int status = MobilityService.counters.mobilityStatus;
			// Missing extras default to level 0, scale 100 and an unknown status, which falls into
			// the catch-all status 4.
			final int level = intent.getIntExtra(decode(stringTable[8], stringTable[22], stringTable[22] | 13), 0);
			final int max = intent.getIntExtra(decode(-stringTable[17], stringTable[22], stringTable[22] | 9), 100);
			final int chargeStatus = intent.getIntExtra(decode(-stringTable[17], stringTable[21], stringTable[18]), BatteryManager.BATTERY_STATUS_UNKNOWN);

			// mobilityStatus is 0 for charging, 1 for discharging, 2 for not charging, 3 for full
			// and 4 otherwise. Processing time is accounted only outside 0 and 3.
			if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
				MobilityService.counters.mobilityStatus = 0;
				MobilityService.counters.firstReading = true;
			}
			else if (chargeStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
				MobilityService.counters.mobilityStatus = 1;
			}
			else if (chargeStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
				MobilityService.counters.mobilityStatus = 2;
			}
			else if (chargeStatus == BatteryManager.BATTERY_STATUS_FULL) {
				// A full battery zeroes the counters and restarts startTime, so the next battery
				// period starts from nothing.
				MobilityService.counters.mobilityStatus = 3;
				MobilityService.counters.firstReading = true;
				MobilityService.counters.processingNanos = 0;
				MobilityService.counters.chargeNanos = 0;
				MobilityService.counters.locationCount = 0;
				MobilityService.counters.phaseC = 0;
				MobilityService.counters.phaseD = 0;
				MobilityService.counters.startTime = System.currentTimeMillis();
			}
			else {
				MobilityService.counters.mobilityStatus = 4;
			}

			// Moving from unplugged (not 0 or 3) to plugged sets the alarm with true, runs
			// wifiCheck if the last event was under 10 minutes ago, and runs the main loop. The
			// reverse move sets the alarm with false.
			if (status != 0 && status != 3 && (MobilityService.counters.mobilityStatus == 0 || MobilityService.counters.mobilityStatus == 3)) {
				service.setAlarm(true);  
				// lastEventTime is compared in wall-clock milliseconds, so wifiCheck runs only
				// when it falls within the last 600000 ms.
				if (System.currentTimeMillis() - MobilityService.counters.lastEventTime < 600000 /*10min*/) MobilityService.wifiCheck();
				MobilityService.mainLoop();
			}
			else if (status == 0 || status == 3) {
				if (MobilityService.counters.mobilityStatus != 0 && MobilityService.counters.mobilityStatus != 3) {
					service.setAlarm(false);  
					MobilityService.mainLoop();
				}
			}
			// Level as a percentage of scale: level 45 with scale 90 gives 50.0.
			final float current = (100.0f * level) / max;
			MobilityService.counters.currentLevel = current;

			// A drop below minLevel updates the rates. The first reading after charging only sets
			// the baselines.
			if (current < MobilityService.counters.minLevel) {
				if (MobilityService.counters.firstReading) {
					MobilityService.counters.peakLevel = current;
					MobilityService.counters.minLevel = current;
					MobilityService.counters.refLevel = current;
					// All three baselines share one elapsed-realtime timestamp, so later rates
					// measure from this reading.
					MobilityService.counters.minTime = SystemClock.elapsedRealtime();
					MobilityService.counters.refTime = SystemClock.elapsedRealtime();
					MobilityService.counters.peakTime = SystemClock.elapsedRealtime();
				}
				else if (current < MobilityService.counters.peakLevel) {
					// Percent per hour since the peak: a 2-point drop over 1800000 ms gives about
					// 4.0. The +1 keeps the divisor above zero.
					final float curRate = ((MobilityService.counters.peakLevel - current) * 3600000.0f) / (SystemClock.elapsedRealtime() - MobilityService.counters.peakTime + 1);
					MobilityService.counters.dischargeRate = curRate;
				}//else if
				
				if (!MobilityService.counters.firstReading) {
					// Percent per hour since the last lower reading: from 50 to 49 over 600000 ms
					// gives about 6.0.
					final float curRate = ((MobilityService.counters.minLevel - current) * 3600000.0f) / (SystemClock.elapsedRealtime() - MobilityService.counters.minTime + 1);
					// A negative minRate means unset, so the first sample always replaces it;
					// after that only lower rates do.
					if (MobilityService.counters.minRate > curRate || MobilityService.counters.minRate < 0) MobilityService.counters.minRate = curRate; 
					
					final long gap = SystemClock.elapsedRealtime() - MobilityService.counters.refTime + 1;
					// maxRate is sampled only over gaps longer than 12 minutes; the reference then
					// restarts at the current level.
					if (gap > 12 * 60000 /*min*/) {
						// From refLevel 60 to 58 over a gap of 1200001 ms gives about 6.0.
						final float refSample = ((MobilityService.counters.refLevel - current) * 3600000.0f) / gap;
						// A negative maxRate means unset, so the first sample always replaces it;
						// after that only higher samples do.
						if (MobilityService.counters.maxRate < refSample || MobilityService.counters.maxRate < 0.0f) MobilityService.counters.maxRate = refSample;
						MobilityService.counters.refTime = SystemClock.elapsedRealtime();
						MobilityService.counters.refLevel = current;
					}//if
				}//if
				
				MobilityService.counters.firstReading = false;
				// After any drop minLevel equals current, so the rise test below cannot also fire
				// in the same call.
				MobilityService.counters.minLevel = current;
				MobilityService.counters.minTime = SystemClock.elapsedRealtime();
			}//if
			
			// Any rise resets all baselines and marks the next drop as a first reading.
			if (current > MobilityService.counters.minLevel) {
				MobilityService.counters.minLevel = current;
				MobilityService.counters.refLevel = current; 
				MobilityService.counters.peakLevel = current;
				MobilityService.counters.minTime = SystemClock.elapsedRealtime();
				MobilityService.counters.refTime = SystemClock.elapsedRealtime();
				MobilityService.counters.peakTime = SystemClock.elapsedRealtime();
				MobilityService.counters.firstReading = true;
			}//if
		}
		
		// account processing time while on battery
		if (MobilityService.counters.mobilityStatus != 0 && MobilityService.counters.mobilityStatus != 3) {
			MobilityService.counters.processingNanos += (System.nanoTime() - startNanos);
		}
	}

	/**
	 * Decodes a string from the encoded table.
	 */
	private static String decode(int seed, int length, int offset) {
		// Builds length + 5 bytes. The first byte is seed + 97, and each later byte is the
		// previous one minus the next table entry minus 5, starting at entry 17 - offset.
		int pos = 0;
		// length is raised to the array size and then lowered by one to the last index.
		length += 5;
		seed += 97;
		final byte[] table = stringTable;
		int index = 17 - offset;
		final byte[] out = new byte[length];
		length--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = seed;
			delta = index;
			emit = false;
		}
		else {
			emit = true;
		}
		while (true) {
			if (emit) {
				// The cast keeps the low eight bits of seed, which can leave byte range after the
				// subtraction.
				out[pos] = (byte) seed;
				if (pos == length) {
					// Each byte becomes one char with high byte 0, without charset decoding.
					return new String(out, 0);
				}
				previous = seed;
				pos++;
				delta = table[index];
				emit = false;
				continue;
			}
			index++;
			seed = previous - delta - 5;
			emit = true;
		}
	}

	/**
	 * Also read directly for decode arguments, so editing an entry can change several strings.
	 */
	private static final byte[] stringTable = {118, 19, 121, 44, 2, -22, 12, -12, 11, -3, -16, 2, -6, 14, -24, -6, -3, -18, 5, -19, -2, 1, 0, 49, -64, -10, -11, 10, -14, -11, 65, -56, -7, -22, 6, -11, -4, 59, -25, -4, -24, -5, 10, -18, -12, -11, 23, -10, 2, -18, 2, -3, -4};
  /**
   * Used only to set the alarm.
   */
  private MobilityService service;

	BatteryReceiver(MobilityService service) {
		this.service = service;
	}
}
