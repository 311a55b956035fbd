/*
 * Reacts to the network-state broadcast by reading the NetworkInfo extra. On CONNECTED or
 * DISCONNECTED it sets state.wifiConnected, informs the algorithm through setWifiState and calls
 * the service's matching connect or disconnect hook, in that order, then runs the main loop. The
 * action and the extra key are both rebuilt by decode on each broadcast. Time spent counts toward
 * processingNanos unless mobilityStatus is 0 or 3.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

/**
 * Updates the Wi-Fi state from network state changes.
 */
final class WifiStateReceiver extends BroadcastReceiver {
	
	public final void onReceive(final Context context, final Intent intent) {
		final long startNanos = System.nanoTime();
		
		// Only the matching action updates the Wi-Fi flags and runs the main loop; any other
		// action goes straight to the time accounting.
		if (intent.getAction().equals(decode(stringTable[21], stringTable[2], stringTable[2]))) {
			// info is dereferenced without a check, so a broadcast with this action must carry the
			// extra.
			final NetworkInfo info = intent.getParcelableExtra(decode(stringTable[2], stringTable[21], stringTable[21]));
			
			// A state that is neither connected nor disconnected leaves both flags unchanged, but
			// the main loop still runs.
			if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
				MobilityService.state.wifiConnected = true;
				MobilityService.algorithm.setWifiState(true);
				MobilityService.onWifiConnected();
			}
			if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
				MobilityService.state.wifiConnected = false;
				MobilityService.algorithm.setWifiState(false);
				MobilityService.onWifiDisconnected();
			}

			MobilityService.mainLoop();
		}

		// account processing time while on battery
		if (MobilityService.counters.mobilityStatus != 0 && MobilityService.counters.mobilityStatus != 3) {
			MobilityService.counters.processingNanos += (System.nanoTime() - startNanos);
		}
	}

	/**
	 * Decodes a string from the encoded table.
	 */
	private static String decode(int seed, int offset, int size) {
		// Builds size * 18 + 11 bytes, so size 0 gives 11. The first byte is seed * 13 + 97, and
		// each later byte is the previous one minus the next table entry plus one, starting at
		// entry 32 - offset * 28.
		int current = seed * 13;
		current += 97;
		final byte[] table = stringTable;
		// Offset 0 starts at entry 32 and offset 1 at entry 4. Every byte after the first consumes
		// one entry. For example, an 11-byte string starting at 32 reads entries 32 to 41, the
		// last entry in the table.
		int index = 32 - offset * 28;
		int pos = 0;
		// size 1 gives 29 bytes, which read 28 consecutive entries.
		int last = size * 18;
		last += 11;
		final byte[] out = new byte[last];
		last--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = last;
			delta = index;
			emit = false;
		}
		else {
			emit = true;
		}
		while (true) {
			if (emit) {
				out[pos] = (byte) current;
				if (pos == last) {
					// The hibyte constructor maps each byte to a char with high byte 0, with no
					// charset decoding.
					return new String(out, 0);
				}
				previous = current;
				pos++;
				delta = table[index];
				emit = false;
				continue;
			}
			current = previous - delta + 1;
			index++;
			emit = true;
		}
	}

	private static final byte[] stringTable = {71, -18, 1, 1, -12, 11, -13, 4, 7, 6, 55, -63, 10, -14, 71, -72, 15, 4, -2, 60, -36, 0, 20, -18, 16, -25, 29, -4, 8, -12, 8, 3, 10, -14, -2, 9, -2, 8, 35, -36, 9, -8};
  private MobilityService service;

	WifiStateReceiver(MobilityService service) {
		this.service = service;
	}
}
