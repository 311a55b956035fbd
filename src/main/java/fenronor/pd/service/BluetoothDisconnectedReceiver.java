/*
 * Handles a broadcast carrying a Bluetooth device extra for a disconnect. Take a device with a
 * class whose name matches the one recorded at connect. The handler adds its elapsed connection
 * time to that name's total in deviceTimes, and also in wifiTimes when trackDevices is on, then
 * saves the times. Any listed audio class, or class 0, clears btConnected, and every device with a
 * class resets deviceName and deviceInfo. The handler's own run time is added to processingNanos
 * while unplugged.
 */
package fenronor.pd.service;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Accumulates the connection time of the recorded Bluetooth device and clears the Bluetooth state.
 */
final class BluetoothDisconnectedReceiver extends BroadcastReceiver {
	public final void onReceive(final Context context, final Intent intent) {
		// Taken first, so the whole handler, including saveDeviceTimes, is timed.
		final long startNanos = System.nanoTime();
		
		if (intent != null) {
			// Without a device extra, a broadcast changes nothing.
			final BluetoothDevice dev = intent.getParcelableExtra(decode(stringTable[24], 33, 129));
			
			if (dev != null) {
				final BluetoothClass cls = dev.getBluetoothClass();
				String name = dev.getName();
				// The name falls back to the address and then to a fixed decoded string, so
				// name.equals below never sees null.
				if (name == null) {
					name = dev.getAddress();
					if (name == null) name = decode(41, stringTable[24], 165);
				}//if
				
				// Without a class, no time is added and btConnected keeps its value.
				if (cls != null) {
					// Time is added only when the disconnecting device is the one recorded at
					// connect and a start time is set. Clearing deviceStart stops a repeated
					// broadcast from adding the time again.
					if (name.equals(service.deviceName) && service.deviceStart > 0) {
						// Milliseconds of elapsed realtime since the matching connect; a device
						// connected an hour earlier adds 3600000.
						final long deviceTime = SystemClock.elapsedRealtime() - service.deviceStart;
						service.deviceStart = 0;

						// Totals are elapsed-realtime milliseconds; a device seen for the first
						// time gets a new one-element array.
						if (service.deviceTimes.containsKey(service.deviceName)) {
							final long[] x = service.deviceTimes.get(service.deviceName);
							x[0] += deviceTime;
							// The array was already changed in place, so this remove and the put
							// below store the same array again under the same key.
							service.deviceTimes.remove(service.deviceName);
							service.deviceTimes.put(service.deviceName, x);
						}//if
						else {
							// A name seen for the first time starts its total at this duration.
							final long[] x = new long[1];
							x[0] = deviceTime;
							service.deviceTimes.put(service.deviceName, x);
						}//else
						// With trackDevices on, the same duration is also added to wifiTimes under
						// the device name.
						if (MobilityService.trackDevices) {
							if (service.wifiTimes.containsKey(service.deviceName)) {
								// Same in-place update as for deviceTimes; the remove and put keep
								// the same array.
								final long[] x = service.wifiTimes.get(service.deviceName);
								x[0] += deviceTime;
								service.wifiTimes.remove(service.deviceName);
								service.wifiTimes.put(service.deviceName, x);
							}//if
							else {
								final long[] x = new long[1];
								x[0] = deviceTime;
								service.wifiTimes.put(service.deviceName, x);
							}//else
						}
						// Times are saved only when a duration was added.
						MobilityService.saveDeviceTimes();
					}//if
					// Each listed audio class, and class 0, clears btConnected; any other class
					// leaves it as it is.
					final int deviceClass = cls.getDeviceClass();
					
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(-stringTable[85], 30, 61) + name, Toast.LENGTH_LONG).show();
						MobilityService.state.btConnected = false;
					}//if
					
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(-stringTable[85], -stringTable[3], stringTable[2] - 1) + name, Toast.LENGTH_LONG).show();
						MobilityService.state.btConnected = false;
					}//if
					
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(-stringTable[85], 28, stringTable[16]) + name, Toast.LENGTH_LONG).show();
						MobilityService.state.btConnected = false;
					}//if
					
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(-stringTable[85], 31, 181) + name, Toast.LENGTH_LONG).show();
						MobilityService.state.btConnected = false;
					}//if
					
					if (deviceClass == 0) {
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(-stringTable[85], 28, 30) + name, Toast.LENGTH_LONG).show();
						MobilityService.state.btConnected = false;
					}//if
					// deviceName and deviceInfo are reset for any device with a class, even one
					// that is not the recorded device.
					service.deviceName = null;
					// deviceInfo is replaced with a fixed decoded string.
					MobilityService.deviceInfo = decode(stringTable[15], stringTable[15], stringTable[15] | 126);
				}//if
			}//if
		}//if
		
		// account processing time while on battery
		if (MobilityService.counters.mobilityStatus != 0 && MobilityService.counters.mobilityStatus != 3) {
			MobilityService.counters.processingNanos += (System.nanoTime() - startNanos);
		}
	}

	/**
	 * Decodes a string from the encoded table.
	 */
	private static String decode(int seed, int length, int index) {
		// Builds length + 4 bytes. The first byte is 110 - seed, and each later byte is the
		// previous one plus the next table entry minus 3, starting at entry index + 5.
		index += 4;
		final byte[] table = stringTable;
		// length is the array size here; pos is incremented before the end test, so the loop stops
		// once pos reaches it.
		length += 4;
		int current = 110 - seed;
		int pos = 0;
		final byte[] out = new byte[length];
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = index;
			delta = current;
			emit = false;
		}
		else {
			emit = true;
		}
		while (true) {
			if (emit) {
				final int slot = pos;
				index++;
				pos++;
				// The cast keeps the low eight bits of current.
				out[slot] = (byte) current;
				if (pos == length) {
					// Bytes become chars with high byte 0, without charset decoding.
					return new String(out, 0);
				}
				previous = current;
				delta = table[index];
				emit = false;
				continue;
			}
			// Unlike the other receivers' decoders, the entry is added: previous 100 with entry -5
			// gives 92.
			current = previous + delta - 3;
			emit = true;
		}
	}

	/**
	 * Callers also pass entries of this table as decode arguments, so editing it changes several
	 * strings.
	 */
	private static final byte[] stringTable = {2, 120, 95, -29, 45, 12, -13, 18, -2, 3, 8, -9, -69, 3, 43, 0, -1, 6, 18, -11, 18, -49, 71, 8, 13, -13, 15, 2, 3, -6, 1, 20, -12, 2, -65, 45, 12, -13, 18, -2, 3, 8, -9, -69, 3, 56, -4, 0, 6, 4, 11, -6, -43, 71, 8, 13, -13, 15, 2, 3, -6, 1, 20, -12, 2, -65, 45, 12, -13, 18, -2, 3, 8, -9, -69, 3, 38, 1, 20, 16, -27, 23, -14, 8, 9, -44, 71, 8, 13, -13, 15, 2, 3, -6, 1, 20, -12, 2, -65, 45, 12, -13, 18, -2, 3, 8, -9, -69, 43, -4, 16, -7, 18, -10, 15, -10, 3, -34, 71, 8, 13, -13, 15, 2, 3, -6, 1, 20, -12, 2, -65, 4, 2, -6, 16, -7, 17, 0, -3, -2, -51, 55, 13, 12, -13, 18, -2, 3, 8, -9, -55, 57, 4, 20, -10, -3, 5, -52, 58, 22, -1, 1, -14, -48, 25, 4, 20, -10, -3, 5, 16, 3, 0, 6, -47, 74, 1, 18, -81, 37, 21, -49, 81, -10, 15, -5, 45, 12, -13, 18, -2, 3, 8, -9, -69, 3, 43, 0, -1, 6, 15, -5, 10, 2, -6, 17, -48, 71, 8, 13, -13, 15, 2, 3, -6, 1, 20, -12, 2, -65};
  /**
   * Holds deviceName, deviceStart and both time maps used above.
   */
  private MobilityService service;

	BluetoothDisconnectedReceiver(MobilityService service) {
		this.service = service;
	}
}
