/*
 * Tests that a parking report request is built with its fields encoded and sent on a background
 * path that holds a wake lock. With no server reachable, the send ends on the I/O failure path and
 * no exception escapes any thread. A second test checks that building a traffic request twice from
 * the same samples gives the same text. Each test starts from fresh process-wide statics through
 * setUp.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fenronor.pd.service.util.ServerClient;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A report request is built, encoded and sent; with no server it ends on its failure path. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

  @Before
  public void setUp() throws Exception {
    // Robolectric keeps static state between tests, so singletons and counters left by earlier
    // tests would otherwise leak into these assertions.
    TestSupport.freshProcess();
  }

  @Test
  public void reportEndsOnTheFailurePathWithoutAnEscapingException() throws Exception {
    MobilityService service = TestSupport.createService().get();
    AtomicReference<Throwable> escaped = new AtomicReference<>();
    // Any exception that goes uncaught on a background thread lands here instead of being lost,
    // and the test asserts that none did.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> escaped.set(error));

    String deviceId = "device-4711";
    ParkingReporterTask task = new ParkingReporterTask(deviceId, "1.0", 32085300, 34781800, service);
    task.TaskUpdate(MobilityService.appKey, "parking", ParkingReporterTask.SPOT_REPORT_TYPE, 0, 32085300, 34781800,
        System.currentTimeMillis(), "info");
    String request = ParkingReporterTask.buildRequest(task, ParkingReporterTask.SPOT_REPORT_TYPE, 1);
    // The check is only that the raw device id does not appear in the built request; the encoding
    // itself is not checked.
    assertFalse("the fields travel encoded", request.contains(deviceId));

    task.run(service);
    // The lock is still held just after run returns, which shows the send carries on
    // asynchronously.
    assertTrue(task.wakeLock.isHeld());
    // Polls every 50 ms for up to 60 s (60_000_000_000 ns) until the lock is released. The extra
    // 200 ms gives the thread time to finish after the release and before the asserts.
    long deadline = System.nanoTime() + 60_000_000_000L;
    while (task.wakeLock.isHeld() && System.nanoTime() < deadline) Thread.sleep(50);
    Thread.sleep(200);

    assertFalse(task.wakeLock.isHeld());
    assertTrue("a request was built and sent", task.getBytes() > 0);
    assertEquals("the send failed on I/O", 2, ServerClient.mExceptionCode);
    // Stays at 0 because no reply ever arrived; freshProcess set it to 0 before the test.
    assertEquals("no reply was counted", 0, MobilityService.mTotalTrials);
    assertNull(escaped.get());
  }

  @Test
  public void trafficSamplesStayForTheNextTry() throws Exception {
    MobilityService service = TestSupport.createService().get();
    ParkingReporterTask task = new ParkingReporterTask("device-4711", "1.0", 32085300, 34781800, service);
    task.TaskUpdate(MobilityService.appKey, "traffic", ParkingReporterTask.TRAFFIC_REPORT_TYPE, 0, 32085300, 34781800,
        System.currentTimeMillis(), "info");
    List<ParkingReporterTask.TrafficStruct> samples = new ArrayList<>();
    for (int i = 0; i < 2; i++) {
      // TrafficStruct is an inner class, so each sample needs the task as its enclosing instance.
      ParkingReporterTask.TrafficStruct sample = task.new TrafficStruct();
      sample.mMyLat = 32085300 + i;
      sample.myTime = "12:0" + i;
      samples.add(sample);
    }
    task.TrafficUpdate(samples);
    String first = ParkingReporterTask.buildRequest(task, ParkingReporterTask.TRAFFIC_REPORT_TYPE, 1);
    // Identical output from two builds shows that buildRequest does not use up the samples given
    // to TrafficUpdate, so a retry can send them again.
    assertEquals("a retry carries the same samples", first,
        ParkingReporterTask.buildRequest(task, ParkingReporterTask.TRAFFIC_REPORT_TYPE, 1));
  }
}
