/*
 * Tests the rules of ParkingDB's parking records and of the destination prediction, using
 * Robolectric and the system clock. ParkingDB tests enter and exit parking spots with time
 * advanced between them, then read slots back through saved. The prediction tests store weekly
 * histograms of 168 hourly bins with a chosen age through destination, then query
 * DestinationPersistency or DestinationPrediction. The queries use Timestamps in one fixed week,
 * so bin numbers map to known weekdays and hours. localTimeIs moves the default time zone to place
 * a stay at chosen local hours.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;

import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.destination.DestinationHistogram;
import fenronor.pd.service.destination.DestinationPrediction;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.PointAndOrig;
import fenronor.pd.service.util.PredictedCluster;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The rules of the parking records and of the destination prediction. */
@RunWith(RobolectricTestRunner.class)
public class RecordsRulesTest {

  @Before
  public void setUp() throws Exception {
    TestSupport.freshProcess();
  }

  /**
   * Allocates the arrays the read fills (7 days, 10 length buckets, 24 hours), then reads slot
   * index.
   */
  private static ParkingDB.ParkingPlaceData saved(ParkingDB db, int index) {
    ParkingDB.ParkingPlaceData place = db.new ParkingPlaceData();
    place.DayOfParkingAtThisSpot = new int[7];
    place.LengthOfParkingAtThisSpot = new int[10];
    place.HourOfParkingAtThisSpot = new int[24];
    return db.mParkingSavedData.getParkingData(index, place);
  }

  @Test
  public void nearbyParkingCountsAtTheSameSpotAndTheStayIsBucketed() {
    ParkingDB db = new ParkingDB(TestSupport.app());
    db.enterParking(32.0f, 34.8f);
    // A 90-minute stay lands in length bucket 3; the 60 s stay below lands in bucket 0.
    TestSupport.advance(90 * 60);
    db.exitParking();
    // 0.005 degrees of latitude is about 556 m, so this parking counts at slot 0.
    db.enterParking(32.005f, 34.8f);
    TestSupport.advance(60);
    db.exitParking();
    assertEquals("under 1000 m is the same spot", 1, db.mParkingPlaceCounter);
    ParkingDB.ParkingPlaceData spot = saved(db, 0);
    assertEquals(2, spot.TotalParkingsAtThisSpot);
    assertEquals("an hour and a half", 1, spot.LengthOfParkingAtThisSpot[3]);
    assertEquals("a minute", 1, spot.LengthOfParkingAtThisSpot[0]);

    // 0.02 degrees (about 2.2 km) is beyond that distance and opens slot 1.
    db.enterParking(32.02f, 34.8f);
    assertEquals(2, db.mParkingPlaceCounter);
    assertEquals(32.02f, saved(db, 1).PatkingLat, 0);
  }

  @Test
  public void anEleventhSpotTakesTheSlotOfTheLeastUsedOne() {
    ParkingDB db = new ParkingDB(TestSupport.app());
    for (int i = 0; i <= 12; i++) {
      // 0.045 degrees is about 5 km. i from 0 to 10 gives eleven spots, and i = 11 and 12 park
      // again at the eleventh, so it has 3 parkings and is expected in slot 0.
      db.enterParking(32f + 0.045f * Math.min(i, 10), 34.8f); // 5 km apart
      db.exitParking();
    }
    assertEquals(ParkingDB.MAX_PLACES, db.mParkingPlaceCounter);
    assertEquals("the 11th spot, three times", 3, saved(db, 0).TotalParkingsAtThisSpot);
    // A fresh ParkingDB must read the same counter back.
    assertEquals(ParkingDB.MAX_PLACES, new ParkingDB(TestSupport.app()).mParkingPlaceCounter);
  }

  /** Moves the default time zone so that the local clock reads half past the given hour. */
  private static void localTimeIs(int hour) {
    // The offset is the wanted local time of day minus the current UTC time of day, modulo a day.
    // For example, at 14:00 UTC and hour 22, it is 22:30 - 14:00 = 8.5 h.
    long offset = Math.floorMod((hour * 60 + 30) * 60000L - new Date().getTime() % DAY, DAY);
    // Offsets over half a day become negative, so 20 h becomes -4 h.
    TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "test"));
  }

  @Test
  public void aStayAcrossMidnightCountsItsEndHour() {
    TimeZone zone = TimeZone.getDefault();
    try {
      ParkingDB db = new ParkingDB(TestSupport.app());
      localTimeIs(22);
      db.enterParking(32f, 34.8f);
      // 22:30 to 02:30 crosses midnight; hours 22, 23, 0, 1 and 2 each count once.
      localTimeIs(2);
      db.exitParking();
      int[] hours = new int[24];
      hours[22] = hours[23] = hours[0] = hours[1] = hours[2] = 1;
      assertArrayEquals(hours, saved(db, 0).HourOfParkingAtThisSpot);
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void aParkingEventNearAStoredDestinationCountsInIt() {
    MobilityService service = TestSupport.createService().get();
    DestinationCalc calc = DestinationCalc.getInstance("device", service);
    // These ints are coordinates times 1e6; the histogram is looked up at 43.6, 1.44 below.
    calc.addParkingEvent(43600000, 1440000, null, service);
    calc.addParkingEvent(43600000, 1440000, null, service);
    calc.addParkingEvent(43600500, 1440000, null, service); // 55 m away
    assertEquals(3, DestinationPersistency.getInstance(service)
        .getDestinationHistogramFor(43.6, 1.44).histogramSum());
  }

  /** A geocoder that finds one address of a single line. */
  @Implements(Geocoder.class)
  public static class OneLineGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
      // Every lookup gets this one address, whatever the coordinates.
      Address address = new Address(Locale.getDefault());
      address.setAddressLine(0, "Rue de Metz 1");
      return List.of(address);
    }
  }

  @Test
  @Config(shadows = OneLineGeocoder.class)
  public void aDestinationKeepsItsOneLineAddress() {
    destination(43.6, MONDAY_10, 1, DAY);
    assertTrue(DestinationPersistency.getInstance(TestSupport.app())
        .getDestinationHistogramAll().get(0).getAddress().contains("Rue de Metz 1"));
  }

  @Test
  public void aWeekdayWindowOfOneHourCountsThatHourOnce() {
    // With 2 in bin 34 and 1 in bin 35, the window from 10 to 10 must return 2, so only Monday's
    // 10:00 bin is summed.
    int[] hist = new int[120];
    hist[MONDAY_10] = 2;
    hist[MONDAY_10 + 1] = 1;
    assertEquals(2, new DestinationHistogram(32.1, 34.8, hist, null, null).histogramWeekDaySum(10, 10));
  }

  /**
   * DAY is 86,400,000 ms. Bins count from Sunday 00:00 as day * 24 + hour, so MONDAY_10 is 34 and
   * Saturday 23:00 is 167.
   */
  private static final long DAY = 24 * 3600 * 1000L;
  private static final int MONDAY_10 = 24 + 10;

  private static void destination(double lat, int bin, int count, long ageMillis) {
    // 168 bins cover the week's hours; the timestamp is set ageMillis before now.
    int[] hist = new int[168];
    hist[bin] = count;
    DestinationPersistency.getInstance(TestSupport.app())
        .addDestinationHistogram(lat, 34.8, hist, new Timestamp(System.currentTimeMillis() - ageMillis));
  }

  /** A time in the week from Sunday 13 December 2026 to Saturday 19 December. */
  private static Timestamp december(int day, int hour, int minute) {
    // set leaves MILLISECOND untouched, so these timestamps keep the current milliseconds.
    Calendar time = Calendar.getInstance();
    time.set(2026, Calendar.DECEMBER, day, hour, minute, 0);
    return new Timestamp(time.getTimeInMillis());
  }

  private static PointAndOrig predictMondayAt(int hour) {
    List<PointAndOrig> predicted = DestinationPrediction.getClosePredictedDestination(
        december(14, hour, 0), TestSupport.app());
    // Null when nothing is predicted; otherwise the first entry is the prediction.
    return predicted.isEmpty() ? null : predicted.get(0);
  }

  @Test
  public void theDestinationOfTheHourIsReadFromThatHoursBin() {
    destination(32.1, MONDAY_10, 2, DAY);
    DestinationPersistency persistency = DestinationPersistency.getInstance(TestSupport.app());
    assertEquals(32.1, persistency.getDestinationPredicted(december(14, 10, 30)).getLat(), 1e-9);
    // Saturday 23:30 reads the empty bin 167, and an empty bin gives latitude -1.
    assertEquals("the week's last hour", -1, persistency.getDestinationPredicted(december(19, 23, 30)).getLat(), 0);
  }

  @Test
  public void theSlidingWindowReachesBackOverTheWeeksEnd() {
    destination(32.4, 6 * 24 + 23, 5, DAY); // Saturday, 23:00
    // Sunday 00:30 falls in bin 0, so the window must wrap back to bin 167 to find the count of 5,
    // which becomes the grade.
    PredictedCluster candidate = DestinationPrediction.getAllPredictedDestinations(december(13, 0, 30), TestSupport.app()).get(0);
    assertEquals(PredictedCluster.CANDIDATE, candidate.type);
    assertEquals(5, candidate.grade);
  }

  @Test
  public void predictionOriginsTellRecentTiedStaleAndWeekdayDestinations() {
    destination(32.1, MONDAY_10, 2, DAY);
    // With a single destination one day old at 9:00, origin 0 is expected and there is no second.
    PointAndOrig recent = predictMondayAt(9);
    assertEquals(0, recent.origin);
    assertEquals(32.1, recent.point.getLat(), 1e-9);
    assertNull(recent.second);

    // A second destination with the same bin and count ties with the first; it is expected to be
    // returned as second, with origin -3.
    destination(32.2, MONDAY_10, 2, DAY);
    PointAndOrig tied = predictMondayAt(9);
    assertEquals(-3, tied.origin);
    assertEquals(32.2, tied.second.getLat(), 1e-9);

    // At 14:00 no bin in the window has visits, so the weekday leader is used.
    PointAndOrig weekday = predictMondayAt(14);
    assertEquals("nothing in the window: the week-day leader", -1, weekday.origin);
  }

  @Test
  public void aStaleDestinationGivesWayToTheWeekdayLeader() {
    // Forty days old, this destination is expected as second, with origin -2.
    destination(32.3, MONDAY_10, 3, 40 * DAY);
    PointAndOrig stale = predictMondayAt(10);
    assertEquals(-2, stale.origin);
    assertEquals(32.3, stale.second.getLat(), 1e-9);
  }
}
