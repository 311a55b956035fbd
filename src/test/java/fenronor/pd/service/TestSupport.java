/*
 * Shared helpers for the Robolectric tests: they reset static state, create MobilityService with
 * an accelerometer registered, and drive it with sensor events, location fixes, option messages
 * and main-looper time. Sensor events reach listeners through the shadow SensorManager. Fixes go
 * through the shadow LocationManager, followed by idle so the callbacks run. createService must
 * run before accel, because accel sends events for the sensor it stores.
 */
package fenronor.pd.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import com.fenronor.common.connectivity.CommunicationUtils;
import fenronor.pd.common.OptionsData;
import fenronor.pd.service.data.GeneralData;
import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.persistency.DestinationPersistency;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Starts the service as Android does and feeds it the platform's own events. */
final class TestSupport {
  /**
   * Set by createService and null before it; accel builds every event for this sensor.
   */
  static Sensor accelerometer;

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Robolectric keeps static state between tests: the process-wide singletons start afresh. */
  static void freshProcess() throws Exception {
    // The singleton fields are private, so reflection is used to clear them.
    setStatic(GeneralData.class, "instance", null);
    setStatic(DestinationPersistency.class, "instance", null);
    setStatic(DestinationCalc.class, "instance", null);
    // AlertStore is a nested class reached by its binary name with '$'. Its static map is cleared
    // in place, not replaced.
    Field alerts = Class.forName(LocationAlert.class.getName() + "$AlertStore").getDeclaredField("alerts");
    alerts.setAccessible(true);
    ((Map<?, ?>) alerts.get(null)).clear();
    // Debug mode and the counters go back to 0 so that assertions on them, such as mTotalTrials,
    // start from zero.
    MobilityService.mDebugMode = 0;
    MobilityService.mExceptions = 0;
    MobilityService.mTotalTrials = 0;
  }

  static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  static ServiceController<MobilityService> createService() {
    // The sensor is added before the service is created, so it is already present when the service
    // first looks for one.
    accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(app().getSystemService(SensorManager.class)).addSensor(accelerometer);
    return Robolectric.buildService(MobilityService.class).create();
  }

  /** Options as a client sends them. */
  static void setOptions(MobilityService service, OptionsData options) {
    // Round-trips the options through their string form so the service parses them exactly as it
    // would a client's message.
    service.setIncomingMessage(CommunicationUtils.loadFromString(options.saveToString()));
  }

  static void accel(float x, float y, float z) {
    shadowOf(app().getSystemService(SensorManager.class)).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
  }

  /** Small vibrations of a phone lying in a moving car. */
  static void drive(int samples) {
    // The z value alternates between 10.8 and 8.8, about ±1 around gravity; walk swings it by ±6
    // (16 and 4).
    for (int i = 0; i < samples; i++) accel(0.2f, 0.1f, i % 2 == 0 ? 10.8f : 8.8f);
  }

  /** Steps of a walking user. */
  static void walk(int samples) {
    for (int i = 0; i < samples; i++) accel(0.3f, 0.2f, i % 2 == 0 ? 16f : 4f);
  }

  static Location location(String provider, double lat, double lon, float speed, float accuracy) {
    Location location = new Location(provider);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setSpeed(speed);
    location.setAccuracy(accuracy);
    // The fix is stamped on both the wall clock and the elapsed-realtime clock, so an age check by
    // either clock sees it as fresh.
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  static void fix(String provider, double lat, double lon, float speed, float accuracy) {
    shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location(provider, lat, lon, speed, accuracy));
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void advance(long seconds) {
    // Moves the looper clock forward and runs every task that falls due within that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** Waits for the work the service handed to its background thread. */
  static void awaitBackground() throws Exception {
    // Waits up to 60 s for a no-op queued after the earlier background work, and throws
    // TimeoutException if it does not finish. idle then runs anything that work posted back to the
    // main looper.
    MobilityService.background.submit(() -> null).get(60, TimeUnit.SECONDS);
    idle();
  }

  private TestSupport() {}
}
