/*
 * Receives fixes from the GPS provider and writes accepted ones into the static
 * MobilityService.state, which mainLoop reads on its next tick. MobilityService.mainLoop registers
 * this listener only while its algorithm asks for GPS. The time spent in each callback is added to
 * counters.processingNanos, unless mobilityStatus is 0 or 3, the two values mainLoop treats as
 * being on the charger.
 */
package fenronor.pd.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Copies an accepted location fix into the shared state.
 */
final class GpsLocationListener implements LocationListener {
	public final void onProviderDisabled(final String provider) {}
	public final void onProviderEnabled(final String provider) {}
	public final void onStatusChanged(final String provider, final int status, final Bundle extras) {}
	
	public final void onLocationChanged(final Location location) {
		// Taken before the checks so the accounted time covers the whole callback, rejected fixes
		// included.
		final long startNanos = System.nanoTime();

		// Fixes at zero latitude or zero longitude are dropped, as are fixes with a NaN latitude.
		if (location.getLatitude() != 0 && location.getLongitude() != 0 && !Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLatitude())) { 
			MobilityService.state.latitude = location.getLatitude();
			MobilityService.state.longitude = location.getLongitude();
			// Speed is copied without a has-check; Location.getSpeed returns 0 when the fix
			// carries no speed.
			MobilityService.state.speed = location.getSpeed();
			// Bearing, altitude and accuracy are reset to 0 first, so a fix lacking them does not
			// keep values from an earlier fix.
			MobilityService.state.bearing = 0;
			MobilityService.state.altitude = 0;
			MobilityService.state.accuracy = 0;
			if (location.hasBearing()) MobilityService.state.bearing = location.getBearing();
			if (location.hasAltitude()) MobilityService.state.altitude = location.getAltitude();
			if (location.hasAccuracy()) MobilityService.state.accuracy = location.getAccuracy();
			// lastFixTime advances only when a fix is accepted.
			MobilityService.state.lastFixTime = SystemClock.elapsedRealtime();
		}//if

		// account processing time while on battery
		if (MobilityService.counters.mobilityStatus != 0 && MobilityService.counters.mobilityStatus != 3) {
			// Status 4, the value before any battery broadcast arrives, is counted too.
			MobilityService.counters.processingNanos += (System.nanoTime() - startNanos);
		}
	}//onLocationChanged

	private MobilityService service;

	GpsLocationListener(MobilityService service) {
		this.service = service;
	}
}
