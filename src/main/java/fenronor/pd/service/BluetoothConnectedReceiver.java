/*
 * Handles a broadcast carrying a Bluetooth device extra. For a device with a class, it stores the
 * device name and start time on the service, saves device times and sets btConnected. Car audio
 * and hands-free devices set it directly; headsets, headphones and class 0 go through
 * isKnownDevice. BluetoothDisconnectedReceiver later matches that stored name and start time to
 * add the connection time. When btConnected is true afterwards, wifiCheck runs and then the main
 * loop. Debug toasts show the device name when mDebugMode is above zero.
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
 * Records a Bluetooth audio device and updates the Bluetooth state.
 */
final class BluetoothConnectedReceiver extends BroadcastReceiver {
	public final void onReceive(final Context context, final Intent intent) {
		// Taken first, so the whole handler, including wifiCheck and the main loop, is timed.
		final long startNanos = System.nanoTime();
		
		if (intent != null) {
			// If the device extra is absent, nothing is recorded, but the main loop below still
			// runs when btConnected is already true from an earlier broadcast.
			final BluetoothDevice dev = intent.getParcelableExtra(decode(stringTable[46], stringTable[46] | 31, key & 0x3dd));
			
			if (dev != null) {
				final BluetoothClass cls = dev.getBluetoothClass();
				String name = dev.getName();
				// The name falls back to the address and then to a fixed decoded string, so it is
				// never null below.
				if (name == null) {
					name = dev.getAddress();
					if (name == null) name = decode(-stringTable[5], stringTable[47], stringTable[47] | 72);
				}//if
				
				// A device with no class is not recorded. With a class, its name and start time
				// are saved whatever the class value.
				if (cls != null) {
					final int deviceClass = cls.getDeviceClass();
					// A later connect overwrites these, so only the newest device's name can match
					// at disconnect and have its time added.
					service.deviceName = name;
					// Elapsed realtime, so the duration computed at disconnect ignores wall-clock
					// changes.
					service.deviceStart = SystemClock.elapsedRealtime();
					// saveDeviceTimes runs on every recorded connect, before btConnected is
					// decided.
					MobilityService.saveDeviceTimes();
					
					// Car audio and hands-free devices count as connected outright and set mode 1.
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
						MobilityService.state.btConnected = true;
						// Neither Bluetooth receiver resets mode.
						MobilityService.counters.mode = 1;
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(stringTable[37], stringTable[46], stringTable[46] | 178) + name, Toast.LENGTH_LONG).show();
						if (name != null) MobilityService.deviceInfo = decode(stringTable[7], stringTable[69], stringTable[69] | 186) + name;
					}//if
					
					// Tested on its own after the car-audio test; the two class constants differ,
					// so at most one of these branches runs.
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
						MobilityService.state.btConnected = true;
						MobilityService.counters.mode = 1;
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(stringTable[37], stringTable[46], stringTable[46]) + name, Toast.LENGTH_LONG).show();
						if (name != null) MobilityService.deviceInfo = decode(stringTable[7], stringTable[37], 112) + name;
					}//if
					
					// Headsets, headphones and class 0 count only when isKnownDevice accepts the
					// name. This assignment can also clear a flag set by an earlier device.
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(-stringTable[10], stringTable[46], stringTable[46] | 59) + name, Toast.LENGTH_LONG).show();
						if (name != null) MobilityService.state.btConnected = service.isKnownDevice(name);
					}//if
					
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(stringTable[131], stringTable[46], stringTable[46] | 31) + name, Toast.LENGTH_LONG).show();
						if (name != null) MobilityService.state.btConnected = service.isKnownDevice(name);
					}//if
					
					if (deviceClass == 0) {
						if (MobilityService.mDebugMode > 0) Toast.makeText(service, 
								decode(-stringTable[10], stringTable[46], stringTable[46] | 103) + name, Toast.LENGTH_LONG).show();
						if (name != null) MobilityService.state.btConnected = service.isKnownDevice(name);	
					}//if
				}//if
			}//if
			
			// wifiCheck and the main loop run only while btConnected is true, including a value
			// left over from an earlier broadcast.
			if (MobilityService.state.btConnected) {MobilityService.wifiCheck(); MobilityService.mainLoop();}
		}//if
		
		// account processing time while on battery
		if (MobilityService.counters.mobilityStatus != 0 && MobilityService.counters.mobilityStatus != 3) {
			MobilityService.counters.processingNanos += (System.nanoTime() - startNanos);
		}
	}

	/**
	 * Decodes a string from the encoded table.
	 */
	private static String decode(int size, int seed, int offset) {
		final byte[] table = stringTable;
		// Builds 37 - size bytes. The first byte is seed + 66, and each later byte is the previous
		// one minus the next table entry minus 3, starting at entry 191 - offset.
		int last = 37 - size;
		int pos = 0;
		int current = seed + 66;
		// The index starts one below the first entry read, because it is incremented before each
		// read.
		int index = 190 - offset;
		final byte[] out = new byte[last];
		// last becomes the index of the final byte, and the loop returns after writing it.
		last--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = current;
			delta = last;
			emit = false;
		}
		else {
			emit = true;
		}
		while (true) {
			if (emit) {
				// The cast keeps the low eight bits of current.
				out[pos] = (byte) current;
				index++;
				if (pos == last) {
					// Bytes become chars with high byte 0, without charset decoding.
					return new String(out, 0);
				}
				previous = current;
				pos++;
				delta = table[index];
				emit = false;
				continue;
			}
			// Each new byte is the previous one minus the entry just read minus 3; with previous
			// 100 and entry -5 it is 102.
			current = previous - delta - 3;
			emit = true;
		}
	}

	/**
	 * Callers also read entries of this table as decode arguments, so editing it changes several
	 * strings.
	 */
	private static final byte[] stringTable = {43, 97, 87, 61, -1, -20, -16, 27, -23, 14, -8, -9, 44, -45, -12, 13, -18, 2, -3, -8, 9, 69, -3, -38, -1, -20, -16, 27, -23, 14, -8, -9, 44, -70, -15, -2, -3, 6, -1, -20, 12, -2, 65, -16, 7, -17, 0, 3, 2, 51, -55, -13, -12, 13, -18, 2, -3, -8, 9, 55, -57, -4, -20, 10, 3, -5, 52, -58, -22, 1, -1, 14, 48, -25, -4, -20, 10, 3, -5, 4, -16, 7, -18, 10, -15, 10, -3, 34, -45, -12, 13, -18, 2, -3, -8, 9, 69, -3, -56, 4, 0, -6, -4, -11, 6, 43, -70, -15, -2, -3, 6, -1, -20, 12, -2, 65, -16, -3, 0, -6, 47, -74, -1, -18, 81, -37, -21, 49, -81, 10, -15, 5, -45, -12, 13, -18, 2, -3, -8, 9, 69, -3, -43, 0, 1, -6, -18, 11, -18, 49, -70, -15, -2, -3, 6, -1, -20, 12, -2, 65, -45, -12, 13, -18, 2, -3, -8, 9, 69, -3, -43, 0, 1, -6, -15, 5, -10, -2, 6, -17, 48, -70, -15, -2, -3, 6, -1, -20, 12, -2, 65, -45, -12, 13, -18, 2, -3, -8, 9, 69, -3, -43, 4, -16, 7, -18, 10, -15, 10, -3, 34, -70, -15, -2, -3, 6, -1, -20, 12, -2, 65};
  /**
   * Receives deviceName, deviceStart and the isKnownDevice checks.
   */
  private MobilityService service;
	/**
	 * Used only masked with 0x3dd as a decode argument; 182 & 0x3dd gives 148.
	 */
	static private int key = 182;
	
	BluetoothConnectedReceiver(MobilityService service) {
		this.service = service;
	}
}
