/*
 * Drives MobilityService's main loop with simulated input from TestSupport: drive and walk
 * patterns, location fixes, and advances of time. The checks run against the static algorithm,
 * storage, notifications, broadcasts and wake locks. start builds the service with GPS always
 * allowed. tick advances time and records each change of state. driveOff brings the algorithm to
 * state 1, and parkAndWalkAway takes it through 2 to 3. The tests chain these helpers and may
 * restart the process mid-test to check that parking is restored from storage.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.PowerManager;
import fenronor.pd.common.OptionsData;
import fenronor.pd.service.camera.CameraFile;
import fenronor.pd.service.data.ParkingData;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.ServerClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The main loop turns readings into a parked car and everything that follows from it. */
@RunWith(RobolectricTestRunner.class)
public class MainLoopTest {
  /**
   * The drive starts here. driveOff moves lat north with each fix, so the parked spot lies at lat,
   * not LAT.
   */
  static final double LAT = 32.0, LON = 34.8;
  private ServiceController<MobilityService> controller;
  private MobilityService service;
  /**
   * Holds each state seen at a tick, with consecutive repeats dropped. For example, ticks reading
   * 0, 0, 1, 1, 2 leave [0, 1, 2].
   */
  private final List<Integer> states = new ArrayList<>();
  /**
   * Shared by driveOff and parkAndWalkAway, so the parking fix is taken where the drive ended.
   */
  private double lat = LAT;

  @Before
  public void setUp() throws Exception {
    TestSupport.freshProcess();
  }

  private void start(OptionsData options) {
    controller = TestSupport.createService();
    service = controller.get();
    // After this line the options always allow GPS. Only setOptions, called directly as in
    // gpsAndApproachOptionsChangeTheLoop, can switch GPS off.
    if (!options.isGPSChecked()) options.setGPSChecked(true);
    TestSupport.setOptions(service, options);
  }

  private static OptionsData options() {
    return new OptionsData();
  }

  private void tick(long seconds) {
    TestSupport.advance(seconds);
    int state = MobilityService.algorithm.getState();
    // states.get returns an Integer that is unboxed against the int, so values are compared, not
    // objects.
    if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
  }

  private static boolean gpsRequested() {
    // Only a registered GpsLocationListener counts; network listeners are ignored.
    for (LocationListener listener : shadowOf(TestSupport.app().getSystemService(LocationManager.class)).getLocationUpdateListeners()) {
      if (listener instanceof GpsLocationListener) return true;
    }
    return false;
  }

  /** Vibrations until the algorithm asks for GPS, then moving GPS fixes until it detects driving. */
  private void driveOff() {
    // Runs at most 12 rounds of 15 s each and stops as soon as a GPS listener appears.
    for (int i = 0; i < 12 && !gpsRequested(); i++) {
      TestSupport.drive(60);
      tick(15);
    }
    // Each round adds a GPS fix 0.002 degrees north of the last, about 222 m, with 15 s of time
    // per round (10 before the fix, 5 after).
    for (int i = 0; i < 10 && MobilityService.algorithm.getState() != 1; i++) {
      TestSupport.drive(60);
      TestSupport.advance(10);
      lat += 0.002;
      TestSupport.fix(LocationManager.GPS_PROVIDER, lat, LON, 15, 8);
      tick(5);
    }
    // Both loops end after their limits even if driving was never detected, so this assertion is
    // what proves state 1 was reached.
    assertEquals(1, MobilityService.algorithm.getState());
  }

  /** Stops, takes a slow GPS fix while walking and walks away. */
  private void parkAndWalkAway() {
    TestSupport.walk(120);
    tick(15);
    assertEquals(2, MobilityService.algorithm.getState());
    assertTrue("collecting the spot asks for GPS", gpsRequested());
    TestSupport.walk(120);
    TestSupport.advance(10);
    // The spot is taken from this fix. driveStopAndStepsParkTheCar expects the stored spot to
    // equal lat and LON exactly.
    TestSupport.fix(LocationManager.GPS_PROVIDER, lat, LON, 0, 8);
    tick(5);
    TestSupport.walk(120);
    tick(15);
    assertEquals(3, MobilityService.algorithm.getState());
  }

  @Test
  public void driveStopAndStepsParkTheCar() {
    start(options());
    driveOff();
    parkAndWalkAway();
    // The first entry is the state the algorithm started in, so it is skipped.
    assertEquals(List.of(1, 2, 3), states.subList(1, states.size()));
    assertFalse("walking away removes GPS", gpsRequested());
    assertEquals(lat, MobilityService.algorithm.getParkingSpotLat(), 1e-9);
    assertEquals(LON, MobilityService.algorithm.getParkingSpotLong(), 1e-9);
  }

  @Test
  public void parkedCarIsRecordedRestoredAndLeft() throws Exception {
    start(options());
    driveOff();
    parkAndWalkAway();
    // Background work must finish before the saved files are read; otherwise the counter and spot
    // may still be missing.
    TestSupport.awaitBackground();
    ParkingData saved = new ParkingData();
    saved.ReadFromFile();
    assertEquals(1, saved.getParkingPlaceCounter());
    assertTrue(saved.getParkingDetected());
    List<Point> spots = DestinationPersistency.getInstance(service).getParkingSpots();
    assertEquals(1, spots.size());
    assertEquals(lat, spots.get(0).getLat(), 1e-6);

    // The service is destroyed, the process reset and the service started again. State 3 and the
    // spot must then come back from storage, with a looser tolerance than the 1e-9 of the
    // in-memory check.
    controller.destroy();
    TestSupport.freshProcess();
    start(options());
    assertEquals(3, MobilityService.algorithm.getState());
    assertEquals(lat, MobilityService.algorithm.getParkingSpotLat(), 1e-5);

    driveOff();
    // ParkingPlaceData is an inner class, so it needs a ParkingDB instance. Its three arrays must
    // be allocated before getParkingData fills them.
    ParkingDB.ParkingPlaceData stay = new ParkingDB(service).new ParkingPlaceData();
    stay.DayOfParkingAtThisSpot = new int[7];
    stay.LengthOfParkingAtThisSpot = new int[10];
    stay.HourOfParkingAtThisSpot = new int[24];
    // saved was read before the second drive, so it is read again to see what exitParking wrote.
    saved.ReadFromFile();
    saved.getParkingData(0, stay);
    // Summing the length buckets counts stays at slot 0; exactly one is expected.
    assertEquals("exitParking counted the stay", 1, java.util.Arrays.stream(stay.LengthOfParkingAtThisSpot).sum());
  }

  private static int notifications() {
    return shadowOf(TestSupport.app().getSystemService(NotificationManager.class)).getAllNotifications().size();
  }

  @Test
  public void notificationsFollowTheirOptions() throws Exception {
    OptionsData on = options();
    on.setShowParkingNotification(true);
    on.setShowOutOfParkingNotification(true);
    start(on);
    driveOff();
    parkAndWalkAway();
    // With both options on, parking gives one notification and driving off gives a second.
    assertEquals(1, notifications());
    driveOff();
    assertEquals(2, notifications());

    controller.destroy();
    TestSupport.freshProcess();
    // Notifications from the first half are cleared so the count below starts from zero.
    TestSupport.app().getSystemService(NotificationManager.class).cancelAll();
    OptionsData off = options();
    off.setShowParkingNotification(false);
    off.setShowOutOfParkingNotification(false);
    start(off);
    driveOff();
    parkAndWalkAway();
    driveOff();
    assertEquals(0, notifications());
  }

  @Test
  public void gpsAndApproachOptionsChangeTheLoop() {
    OptionsData options = options();
    options.setApprChecked(true);
    start(options);
    TestSupport.advance(15);
    // Only the presence of "true" in the status text is checked. It appears after 15 s with the
    // approach option on and is gone after the options below are applied.
    assertTrue(MobilityService.algorithm.getStatus().contains("true"));
    OptionsData noGps = options();
    noGps.setGPSChecked(false);
    noGps.setApprChecked(false);
    TestSupport.setOptions(service, noGps);
    TestSupport.advance(15);
    assertFalse(MobilityService.algorithm.getStatus().contains("true"));
    // The same pattern as driveOff's first loop makes the algorithm command GPS, but with GPS
    // unchecked no GPS listener may be registered.
    for (int i = 0; i < 12; i++) {
      TestSupport.drive(60);
      tick(15);
    }
    assertEquals("the algorithm asks for GPS", 1, MobilityService.algorithm.getGpsControlCommand());
    assertFalse("but the option forbids it", gpsRequested());
  }

  @Test
  public void locationAlertBroadcastsExitAndEnter() {
    start(options());
    // The first fix, 0.05 degrees north (about 5.5 km), lies far from the alert point; the second,
    // 0.001 north (about 111 m), lies near it. One broadcast with the exit extra true, then one
    // with false, is expected.
    service.locationAlert.newAlert(LAT, LON, 400, 0, 7, true, true, false);
    TestSupport.fix(LocationManager.NETWORK_PROVIDER, LAT + 0.05, LON, 0, 50);
    TestSupport.advance(60);
    TestSupport.fix(LocationManager.NETWORK_PROVIDER, LAT + 0.001, LON, 0, 50);
    List<Boolean> exits = new ArrayList<>();
    for (Intent sent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
      if (LocationAlert.ALERT_ACTION.equals(sent.getAction())) exits.add(sent.getBooleanExtra(LocationAlert.EXIT_EXTRA, false));
    }
    assertEquals(List.of(true, false), exits);
  }

  @Test
  public void expiredAlertsAreDroppedAndOneShotAlertsFireOnce() {
    start(options());
    // The two alerts differ only in their fourth argument and last flag. Over out, in and out,
    // only one ALERT_ACTION broadcast may be sent.
    service.locationAlert.newAlert(LAT, LON, 400, 1, 8, true, false, false);
    service.locationAlert.newAlert(LAT, LON, 400, 0, 9, true, false, true);
    TestSupport.fix(LocationManager.NETWORK_PROVIDER, LAT + 0.05, LON, 0, 50);
    TestSupport.advance(60);
    TestSupport.fix(LocationManager.NETWORK_PROVIDER, LAT + 0.001, LON, 0, 50);
    TestSupport.advance(60);
    TestSupport.fix(LocationManager.NETWORK_PROVIDER, LAT + 0.05, LON, 0, 50);
    TestSupport.advance(60);
    long alerts = shadowOf(TestSupport.app()).getBroadcastIntents().stream()
        .filter(sent -> LocationAlert.ALERT_ACTION.equals(sent.getAction())).count();
    assertEquals("the one-shot alert's first exit alone", 1, alerts);
  }

  @Test
  public void predictedDestinationAppearsWhenADriveStarts() throws Exception {
    start(options());
    // parking and leaving (on the wall clock) fall in one hour of the week, which the prediction reads
    java.util.Calendar now = java.util.Calendar.getInstance();
    // At 12:59:55 this gives 3600 - 3540 - 55 = 5, so the test sleeps 6 s and starts in the next
    // hour.
    int secondsLeft = 3600 - now.get(java.util.Calendar.MINUTE) * 60 - now.get(java.util.Calendar.SECOND);
    if (secondsLeft < 10) Thread.sleep(secondsLeft * 1000L + 1000);
    driveOff();
    parkAndWalkAway();
    double spot = lat;
    TestSupport.awaitBackground();
    // There is no prediction after the first parking; the field holds an empty string.
    assertEquals("", MobilityService.ui.getPredictedDestinationLat());
    driveOff();
    TestSupport.awaitBackground();
    // Time is advanced after the second drive starts, so the loop can publish the prediction the
    // assertion reads.
    TestSupport.advance(15);
    assertEquals(spot, Double.parseDouble(MobilityService.ui.getPredictedDestinationLat()), 1e-6);
  }

  @Test
  public void cameraAheadWhileDrivingSetsTheRadarFlag() throws Exception {
    // The camera sits 0.02 degrees (about 2.2 km) north of the start, ahead of the northbound
    // drive.
    CameraFile.write(TestSupport.app(), MobilityService.CAMERA_FILE, LAT + 0.02, LON, 50, 0);
    start(options());
    driveOff();
    assertTrue(MobilityService.ui.isPlayRadarContSound());
  }

  @Test
  public void cameraOptionOffSkipsTheCameraCheck() throws Exception {
    CameraFile.write(TestSupport.app(), MobilityService.CAMERA_FILE, LAT + 0.02, LON, 50, 0);
    OptionsData off = options();
    off.setSpeedCamNotification(false);
    start(off);
    driveOff();
    assertFalse(MobilityService.ui.isPlayRadarContSound());
  }

  @Test
  public void parkingSpotStartsAReportThatEndsOnItsFailurePath() throws Exception {
    start(options());
    driveOff();
    // Clearing first makes getLatestWakeLock return a lock acquired while parking.
    ShadowPowerManager.clearWakeLocks();
    parkAndWalkAway();
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertNotNull("the report started", wakeLock);
    // Polls for up to 60 s until the report releases its wake lock, then expects exception code 2
    // and zero trials.
    long deadline = System.nanoTime() + 60_000_000_000L;
    while (wakeLock.isHeld() && System.nanoTime() < deadline) Thread.sleep(50);
    assertFalse(wakeLock.isHeld());
    assertEquals(2, ServerClient.mExceptionCode);
    assertEquals(0, MobilityService.mTotalTrials);
  }
}
