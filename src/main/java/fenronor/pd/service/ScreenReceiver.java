/*
 * Tracks screen on and off broadcasts in the shared counters.screenOn flag and runs the main loop
 * after each change. Both action names are rebuilt by decode from a difference table on every
 * broadcast. After a screen-on, it also calls wifiCheck when the last event was recent and retries
 * are under the limit. Handling time joins processingNanos unless mobilityStatus is 0 or 3.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the screen state and runs the main loop.
 */
final class ScreenReceiver extends BroadcastReceiver {
	public final void onReceive(final Context context, final Intent intent) {
		final long startNanos = System.nanoTime();
		
		// The first matching action sets screenOn and runs the main loop before any Wi-Fi check.
		if (intent.getAction().equals(decode(stringTable[9], -stringTable[8], -stringTable[8]))) {
			MobilityService.counters.screenOn = true;
			MobilityService.mainLoop();
			
			// wifiCheck runs only if the last event was under 10 minutes ago and retries is below
			// 30.
			if (System.currentTimeMillis() - MobilityService.counters.lastEventTime < 600000) {
				if (MobilityService.counters.retries < 30) MobilityService.wifiCheck();
			}
		}//if
		
		if (intent.getAction().equals(decode(stringTable[9], stringTable[9], stringTable[9]))) {
			MobilityService.counters.screenOn = false;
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
	private static String decode(int seed, int size, int offset) {
		// Builds 32 - size bytes, so size 0 gives 32. The first byte is 97 - 3 * seed, and each
		// later byte is the previous one plus the next table entry minus 5, starting at entry
		// offset * 31 + 4.
		int index = offset * 31;
		index += 4;
		final byte[] table = stringTable;
		int last = 32 - size;
		int pos = 0;
		// Unlike RequestReceiver.decode, this loop reads the delta before it increments index. The
		// first delta is therefore table[offset * 31 + 4] itself, and a 32-byte result reads 31
		// consecutive entries from there.
		int current = 97 - 3 * seed;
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
				pos++;
				previous = current;
				delta = table[index];
				emit = false;
				continue;
			}
			index++;
			current = previous + delta - 5;
			emit = true;
		}
	}

	private static final byte[] stringTable = {28, -74, 8, -92, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 42, -11, 20, -8, 5, 14, 22, -11, -4, 5, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 42, -11, 20, -8, 5, 14, 22, -11, 4};
  private MobilityService service;

	ScreenReceiver(MobilityService service) {
		this.service = service;
	}
}
