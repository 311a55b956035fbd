/*
 * Checks the thresholds of MainAlgorithm, MobilityEstimation and MobilityDetector under
 * Robolectric. Each algorithm test builds a MainAlgorithm with init and set_state, pushes its
 * state start time into the past, calls run once with no GPS input and reads the resulting state.
 * The estimator and detector tests feed synthetic accelerometer triples and read the flags
 * afterwards. Every test builds its own objects, so no state carries between tests.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the parking algorithm, the mobility estimator and the detector. */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmRulesTest {

  /** The algorithm in a state entered the given seconds ago (its rules read the wall clock). */
  private static MainAlgorithm algorithm(int state, boolean walking, int secondsAgo) {
    MainAlgorithm algorithm = new MainAlgorithm();
    algorithm.init();
    // Backdating the state start by secondsAgo lets a single run cross a time threshold without
    // waiting. The other arguments are fixed, so only the state, the walking flag and the age
    // vary.
    algorithm.set_state(state, 1, 32f, 34f, 0, 0, 0, System.currentTimeMillis() - secondsAgo * 1000L, 0, walking, 0, 0);
    return algorithm;
  }

  /** One run with no GPS: only the walking flag, the drive flags and a network fix vary. */
  private static void run(MainAlgorithm algorithm, boolean drivePosition, boolean bt, boolean charger, int walking,
      Location network) {
    // Every argument other than drivePosition, bt, walking, charger and network is held at 0,
    // false or 15 in all tests.
    algorithm.run(drivePosition, false, bt, 0, walking, 0, 0, 0, 0, 0, 0, 0, 0, charger, 0, network, false, 15);
  }

  @Test
  public void collectingWithoutWalkingIsAbandonedAfterFifteenMinutes() {
    // 890 s and 901 s bracket the 900 s (15 minute) limit for state 2 without walking. The first
    // run stays in 2; the second falls back to 0 with the GPS command at 0.
    MainAlgorithm algorithm = algorithm(2, false, 890);
    run(algorithm, false, false, false, 0, null);
    assertEquals(2, algorithm.getState());
    algorithm = algorithm(2, false, 901);
    run(algorithm, false, false, false, 0, null);
    assertEquals(0, algorithm.getState());
    assertEquals(0, algorithm.getGpsControlCommand());
  }

  @Test
  public void walkingWithoutGpsTakesTheNetworkFixAsTheSpotAfterTwoMinutes() {
    // 121 s is just past two minutes in state 2 with walking. The network fix's time is moved 1 s
    // ahead before the run. The fix then becomes the spot at latitude 32.5 with accuracy -1, and
    // the state moves to 3.
    MainAlgorithm algorithm = algorithm(2, true, 121);
    Location network = TestSupport.location(LocationManager.NETWORK_PROVIDER, 32.5, 34.5, 0, 100);
    network.setTime(network.getTime() + 1000);
    run(algorithm, false, false, false, 1, network);
    assertEquals(3, algorithm.getState());
    assertEquals(-1, algorithm.getParkAccuracy());
    assertEquals(32.5, algorithm.getParkingSpotLat(), 1e-9);
  }

  @Test
  public void walkingAwayForThreeMinutesMeansFarFromTheCar() {
    // 170 s and 181 s bracket the 180 s (three minute) mark in state 3. Before it the state stays
    // 3; after it the state becomes NEAR_CAR_STATE.
    MainAlgorithm algorithm = algorithm(3, true, 170);
    run(algorithm, false, false, false, 0, null);
    assertEquals(3, algorithm.getState());
    algorithm = algorithm(3, true, 181);
    run(algorithm, false, false, false, 0, null);
    assertEquals(fenronor.pd.common.IAlgorithmConst.NEAR_CAR_STATE, algorithm.getState());
  }

  @Test
  public void carBluetoothOnTheChargerInDrivePositionIsDriving() {
    // Drive position with car Bluetooth is not enough on its own: the first run stays in 3. Only
    // the second run, which adds the charger, moves the state to 1.
    MainAlgorithm algorithm = algorithm(3, true, 60);
    run(algorithm, true, true, false, 0, null);
    assertEquals("not without the charger", 3, algorithm.getState());
    run(algorithm, true, true, true, 0, null);
    assertEquals(1, algorithm.getState());
  }

  @Test
  public void estimatorTellsDrivingWalkingAndATurnedPhone() {
    MobilityEstimation estimator = new MobilityEstimation();
    estimator.init();
    // Alternating 10.8 and 8.8 on z swings by 1 around 9.8, which is classed as driving, not
    // walking.
    for (int i = 0; i < 40; i++) estimator.estimate(0.2f, 0.1f, i % 2 == 0 ? 10.8f : 8.8f);
    assertEquals(1, estimator.getDriveState());
    assertEquals(0, estimator.getWalkState());

    estimator.init();
    // Swings of 6 around 10 on z are classed as walking. The 40 samples count as 20 steps, one per
    // up-down pair, and no axis change is reported.
    for (int i = 0; i < 40; i++) estimator.estimate(0.3f, 0.2f, i % 2 == 0 ? 16f : 4f);
    assertEquals(1, estimator.getWalkState());
    assertEquals(20, estimator.getStepCount());
    assertFalse(estimator.getAxisChangeDetected());

    estimator.init();
    // 16 samples flat on z, then 9 along x: the turn is seen as an axis change, but drive position
    // stays false. It is set only after 30 more samples hold the new axis.
    for (int i = 0; i < 16; i++) estimator.estimate(0, 0, 9.8f);
    for (int i = 0; i < 9; i++) estimator.estimate(9.8f, 0, 0);
    assertTrue(estimator.getAxisChangeDetected());
    assertFalse(estimator.getDrivePosition());
    for (int i = 0; i < 30; i++) estimator.estimate(9.8f, 0, 0);
    assertTrue("held upright: a mounted phone", estimator.getDrivePosition());
  }

  @Test
  public void oneJoltIsNoDrivePositionButAPhoneHeldOnItsSideIs() {
    MobilityEstimation estimator = new MobilityEstimation();
    estimator.init();
    // A single sideways jolt among flat samples leaves drive position false for each of the next
    // 20 samples. Thirty samples with y near -9.5 and a small z then set it.
    for (int i = 0; i < 20; i++) estimator.estimate(0, 0, 9.8f);
    estimator.estimate(0, -9f, 9.8f);
    for (int i = 0; i < 20; i++) {
      estimator.estimate(0, 0, 9.8f);
      assertFalse(estimator.getDrivePosition());
    }
    for (int i = 0; i < 30; i++) estimator.estimate(0, -9.5f, 2f);
    assertTrue(estimator.getDrivePosition());
  }

  @Test
  public void detectorTurnsMovingAndStillAgain() {
    MobilityDetector detector = new MobilityDetector();
    detector.init();
    // 12 samples alternating 12 and 8 make the detector report moving (1). 40 steady samples at 10
    // bring it back to still (0).
    for (int i = 0; i < 12; i++) detector.detect(0, 0, i % 2 == 0 ? 12f : 8f);
    assertEquals(1, detector.getState());
    for (int i = 0; i < 40; i++) detector.detect(0, 0, 10f);
    assertEquals(0, detector.getState());
  }
}
