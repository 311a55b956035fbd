/*
 * Listens for REQUEST_ACTION and replies with a broadcast whose extra holds the service's package
 * name, sent through MobilityService.myContext. The action and extra names are not literals;
 * decode rebuilds each one at run time from a difference table. REQUEST_ACTION itself is decoded
 * once, when the class initialises. Handling time goes into the shared processingNanos counter
 * unless mobilityStatus is 0 or 3.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers a matching broadcast with a broadcast carrying this package name.
 */
final class RequestReceiver extends BroadcastReceiver {
	public final void onReceive(final Context context, final Intent intent) {
		final long startNanos = System.nanoTime();
		
		if (intent.getAction().equals(REQUEST_ACTION)) {
			// The reply carries this package name as an extra and is sent through myContext, not
			// the receiving context.
			final Intent info = new Intent(decode(0, 1, stringTable[11]));
			info.putExtra(decode(-stringTable[24], 0, 0), service.getPackageName());
			// Sending through myContext requires MobilityService.myContext to be set before this
			// receiver fires.
			MobilityService.myContext.sendBroadcast(info);
		}

		// account processing time while on battery
		if (MobilityService.counters.mobilityStatus != 0 && MobilityService.counters.mobilityStatus != 3) {
			MobilityService.counters.processingNanos += (System.nanoTime() - startNanos);
		}
	}

	/**
	 * Decodes a string from the encoded table.
	 */
	private static String decode(int size, int seed, int offset) {
		// Builds 37 - 3 * size bytes, so size 1 gives 34. The first byte is seed * 19 + 78, and
		// each later byte is the previous one minus the next table entry, starting at entry 73 - 3
		// * offset.
		final byte[] table = stringTable;
		int current = seed * 19;
		current += 78;
		int last = 37 - 3 * size;
		int pos = 0;
		// Each emit step increments index before it reads a delta. Example: with offset 23, as
		// REQUEST_ACTION passes, index starts at 3, so the first delta read is stringTable[4]. A
		// 34-byte result reads deltas 4 through 36 and returns before any further read.
		int index = 72 - 3 * offset;
		final byte[] out = new byte[last];
		last--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		// The null branch only primes previous and delta. With stringTable set, the loop starts by
		// emitting the seed byte.
		if (table == null) {
			previous = current;
			delta = index;
			emit = false;
		}
		else {
			emit = true;
		}
		// The loop alternates two steps. An emit step writes current and loads the next delta, and
		// the other step computes the next byte as previous - delta. The loop returns right after
		// writing position last, so it fills exactly out.length bytes.
		while (true) {
			if (emit) {
				index++;
				out[pos] = (byte) current;
				if (pos == last) {
					// new String(bytes, 0) is the hibyte constructor: each byte becomes the low 8
					// bits of a char whose high byte is 0. Negative bytes therefore map to chars
					// 0x80..0xFF, and no charset is involved.
					return new String(out, 0);
				}
				previous = current;
				delta = table[index];
				pos++;
				emit = false;
				continue;
			}
			current = previous - delta;
			emit = true;
		}
	}

	private static final byte[] stringTable = {76, 26, 28, -109, -13, 13, -6, -8, 8, 57, -66, 12, 54, -69, 14, -13, -4, 13, 6, -2, 55, -25, 2, -15, -11, 15, 15, -2, -8, 10, -6, 2, -26, 17, 13, -12, 8, -13, 13, -6, -8, 8, 57, -66, 12, 54, -69, 14, -13, -4, 13, 6, -2, 55, -59, -5, -6, 15, -9, -6, 70, -34, 15, -2, -8, 10, -6, 2, -26, 17, 13, -12, 8, -19, -12, 8};
  /**
   * Java runs static initialisers in textual order. REQUEST_ACTION decodes during class
   * initialisation, so stringTable and key must be declared above it.
   */
  static private int key = 209;
  private MobilityService service;

	RequestReceiver(MobilityService service) {
		this.service = service;
	}

	/** The action this receiver answers. key is 209, so key & 7 is 1 and key & 7 | 22 is 23. */
	static final String REQUEST_ACTION = decode(key&7, key&7, key&7|22);
}
