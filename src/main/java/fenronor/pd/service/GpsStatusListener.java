/*
 * Listens to legacy GPS status events and keeps two figures in MobilityService.state: a running
 * count of all events, and the number of satellites used in the latest fix. MobilityService
 * registers it only on SDK 30 and below.
 */
package fenronor.pd.service;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.Iterator;

/**
 * Counts GPS status events and the satellites used in the current fix.
 */
final class GpsStatusListener implements GpsStatus.Listener {
	public final void onGpsStatusChanged(final int event) {
		MobilityService.state.gpsEvents++;
		
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			// Satellites are counted only on satellite-status events; every other event just
			// increments gpsEvents.
			final GpsStatus status = MobilityService.state.locationManager.getGpsStatus(null);
			final Iterable<GpsSatellite> list = status.getSatellites();
			final Iterator<GpsSatellite> it = list.iterator();
			int count = 0;
			
			// Only satellites used in the fix are counted, so satellitesInFix can be lower than
			// the number listed.
			while (it.hasNext()) {
				final GpsSatellite sat = it.next();
				if (sat.usedInFix()) count++;
			}//while
			
			// Overwritten on every satellite-status event, so it reflects only the latest list,
			// including 0 when no satellite is used.
			MobilityService.state.satellitesInFix = count;
		}//GPS_EVENT_SATELLITE_STATUS
	}//onGpsStatusChanged

	private MobilityService service;

	GpsStatusListener(MobilityService service) {
		this.service = service;
	}
}
