package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fenronor.pd.service.destination.DestinationPrediction;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.PointAndOrig;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the parking records and of the destination prediction. */
@RunWith(RobolectricTestRunner.class)
public class RecordsRulesTest {

  @Before
  public void setUp() throws Exception {
    TestSupport.freshProcess();
  }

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
    TestSupport.advance(90 * 60);
    db.exitParking();
    db.enterParking(32.005f, 34.8f);
    TestSupport.advance(60);
    db.exitParking();
    assertEquals("under 1000 m is the same spot", 1, db.mParkingPlaceCounter);
    ParkingDB.ParkingPlaceData spot = saved(db, 0);
    assertEquals(2, spot.TotalParkingsAtThisSpot);
    assertEquals("an hour and a half", 1, spot.LengthOfParkingAtThisSpot[3]);
    assertEquals("a minute", 1, spot.LengthOfParkingAtThisSpot[0]);

    db.enterParking(32.02f, 34.8f);
    assertEquals(2, db.mParkingPlaceCounter);
    assertEquals(32.02f, saved(db, 1).PatkingLat, 0);
  }

  private static final long DAY = 24 * 3600 * 1000L;

  private static void destination(double lat, int count, long ageMillis) {
    int[] hist = new int[168];
    hist[24 + 10] = count; // Monday, 10:00
    DestinationPersistency.getInstance(TestSupport.app())
        .addDestinationHistogram(lat, 34.8, hist, new Timestamp(System.currentTimeMillis() - ageMillis));
  }

  private static PointAndOrig predictMondayAt(int hour) {
    Calendar monday = Calendar.getInstance();
    monday.set(2026, Calendar.DECEMBER, 14, hour, 0, 0);
    List<PointAndOrig> predicted = DestinationPrediction.getClosePredictedDestination(
        new Timestamp(monday.getTimeInMillis()), TestSupport.app());
    return predicted.isEmpty() ? null : predicted.get(0);
  }

  @Test
  public void predictionOriginsTellRecentTiedStaleAndWeekdayDestinations() {
    destination(32.1, 2, DAY);
    PointAndOrig recent = predictMondayAt(9);
    assertEquals(0, recent.origin);
    assertEquals(32.1, recent.point.getLat(), 1e-9);
    assertNull(recent.second);

    destination(32.2, 2, DAY);
    PointAndOrig tied = predictMondayAt(9);
    assertEquals(-3, tied.origin);
    assertEquals(32.2, tied.second.getLat(), 1e-9);

    PointAndOrig weekday = predictMondayAt(14);
    assertEquals("nothing in the window: the week-day leader", -1, weekday.origin);
  }

  @Test
  public void aStaleDestinationGivesWayToTheWeekdayLeader() {
    destination(32.3, 3, 40 * DAY);
    PointAndOrig stale = predictMondayAt(10);
    assertEquals(-2, stale.origin);
    assertEquals(32.3, stale.second.getLat(), 1e-9);
  }
}
