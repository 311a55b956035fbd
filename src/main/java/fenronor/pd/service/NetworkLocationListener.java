/*
 * Receives location callbacks and stores each non-null fix in the shared MobilityService state,
 * then runs the service's main loop so that the loop always sees the newest fix. Every callback
 * increments the shared location counter, even one without a fix. The time spent, including the
 * main loop, is added to processingNanos unless mobilityStatus is 0 or 3.
 */
package fenronor.pd.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Stores the latest location and runs the main loop.
 */
final class NetworkLocationListener implements LocationListener {
	/**
	 * Provider and status changes are ignored.
	 */
	public final void onProviderDisabled(final String provider) {}
	public final void onProviderEnabled(final String provider) {}
	public final void onStatusChanged(final String provider, final int status, final Bundle extras) {}
	
	public final void onLocationChanged(final Location location) {
		// Taken before the main loop runs, so the loop's cost is included in the accounting below.
		final long startNanos = System.nanoTime();
		// Every callback is counted, including one with a null location.
		MobilityService.counters.locationCount++;
		
		if (location != null) {
			// A null location keeps the last stored fix and skips the main loop.
			MobilityService.state.lastLocation = location;
			MobilityService.mainLoop();
		}
		
		// account processing time while on battery
		if (MobilityService.counters.mobilityStatus != 0 && MobilityService.counters.mobilityStatus != 3) {
			MobilityService.counters.processingNanos += (System.nanoTime() - startNanos);
		}
	}//onLocationChanged

	private MobilityService service;

	NetworkLocationListener(MobilityService service) {this.service = service;}
}
