/*
 * Exercises MobilityService against Robolectric shadows of the system services. The tests create
 * the service through TestSupport, fire the broadcasts, sensor samples and location fixes it
 * listens for, and read the shared static state, counters and per-device time maps these update.
 * setUp calls freshProcess so statics from an earlier test don't leak in, and start() must run
 * before anything reads controller or service. Several tests destroy and recreate the service to
 * check what survives a restart.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Parcel;
import fenronor.pd.common.OptionsData;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The service's lifecycle and the device context it reads. */
@RunWith(RobolectricTestRunner.class)
public class DeviceContextTest {
  private ServiceController<MobilityService> controller;
  private MobilityService service;

  @Before
  public void setUp() throws Exception {
    TestSupport.freshProcess();
  }

  private void start() {
    controller = TestSupport.createService();
    service = controller.get();
  }

  /**
   * Sends through the application context and then idles the main looper, so registered receivers
   * have run by the time send returns.
   */
  private static void send(Intent intent) {
    TestSupport.app().sendBroadcast(intent);
    TestSupport.idle();
  }

  /**
   * Collects the simple class names of the registered receivers, so tests can check registration
   * without holding the receiver instances.
   */
  private static List<String> receivers() {
    List<String> names = new ArrayList<>();
    for (ShadowApplication.Wrapper wrapper : shadowOf(TestSupport.app()).getRegisteredReceivers()) {
      names.add(wrapper.getBroadcastReceiver().getClass().getSimpleName());
    }
    return names;
  }

  private static List<LocationListener> locationListeners() {
    return shadowOf(TestSupport.app().getSystemService(LocationManager.class)).getLocationUpdateListeners();
  }

  @Test
  public void createRegistersEveryListenerAndTicksDestroyRemovesThem() {
    start();
    List<String> listeners = Arrays.asList("WifiStateReceiver", "BluetoothConnectedReceiver", "BatteryReceiver",
        "RequestReceiver", "ScreenReceiver", "BluetoothDisconnectedReceiver");
    // containsAll is used rather than equals, because other receivers may be registered as well.
    assertTrue(receivers().containsAll(listeners));
    assertTrue(shadowOf(TestSupport.app().getSystemService(SensorManager.class)).getListeners().get(0) instanceof AccelerometerListener);
    assertTrue(locationListeners().get(0) instanceof NetworkLocationListener);
    // Right after creation no tick has run, so the UI data is empty; one 15-second advance makes
    // it non-empty.
    assertEquals("", MobilityService.ui.saveToString());
    TestSupport.advance(15);
    assertFalse("the tick ran the main loop", MobilityService.ui.saveToString().isEmpty());

    controller.destroy();
    // Any of the six receivers still registered after destroy fails the test, with its own name as
    // the message.
    for (String name : receivers()) assertFalse(name, listeners.contains(name));
    assertTrue(shadowOf(TestSupport.app().getSystemService(SensorManager.class)).getListeners().isEmpty());
    assertTrue(locationListeners().isEmpty());
    // ui is reset so that a non-empty value afterwards could only come from a tick still running
    // after destroy.
    MobilityService.ui.reset();
    TestSupport.advance(30);
    assertEquals("the tick stopped", "", MobilityService.ui.saveToString());
  }

  private static Intent wifiState(NetworkInfo.State state) {
    // Builds a Wi-Fi NetworkInfo in the given state and wraps it in the network-state intent that
    // WifiStateReceiver handles.
    NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
    return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
  }

  @Test
  public void wifiTimeIsRecordedAndKept() throws Exception {
    start();
    send(wifiState(NetworkInfo.State.CONNECTED));
    assertTrue(MobilityService.state.wifiConnected);
    assertTrue(MobilityService.algorithm.getWifiState());
    // 60 s of advanced clock between connect and disconnect is recorded as 60000 ms in a single
    // wifiTimes entry.
    TestSupport.advance(60);
    send(wifiState(NetworkInfo.State.DISCONNECTED));
    assertFalse(MobilityService.state.wifiConnected);
    assertFalse(MobilityService.algorithm.getWifiState());
    assertEquals(1, service.wifiTimes.size());
    long recorded = service.wifiTimes.values().iterator().next()[0];
    assertEquals(60000, recorded);

    controller.destroy();
    TestSupport.freshProcess();
    MobilityService restarted = TestSupport.createService().get();
    // The same recorded value must come back after destroy, freshProcess and a new create.
    assertArrayEquals(new long[] {recorded}, restarted.wifiTimes.values().iterator().next());
  }

  private static BluetoothDevice device(String address, String name, int deviceClass) {
    // BluetoothClass has no public constructor. Writing the class int into a Parcel and reading it
    // back through CREATOR builds one with the given device class.
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    Parcel parcel = Parcel.obtain();
    parcel.writeInt(deviceClass);
    parcel.setDataPosition(0);
    shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
    shadowOf(device).setName(name);
    return device;
  }

  private static void acl(String action, BluetoothDevice device) {
    send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
  }

  @Test
  public void carAudioConnectsAtOnceAndAHeadsetOnlyOnceKnown() {
    start();
    BluetoothDevice car = device("00:11:22:33:44:55", "Car kit", BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
    // A car-audio class device counts on its first connect: btConnected is set and mode becomes 1.
    acl(BluetoothDevice.ACTION_ACL_CONNECTED, car);
    assertTrue(MobilityService.state.btConnected);
    assertEquals(1, MobilityService.counters.mode);
    TestSupport.advance(30);
    acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
    assertFalse(MobilityService.state.btConnected);
    // 30 s connected is recorded as 30000 ms under the device name.
    assertEquals(30000, service.deviceTimes.get("Car kit")[0]);

    BluetoothDevice headset = device("66:77:88:99:AA:BB", "Headset", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
    // A headset does not set btConnected on its first connection. After one 10 s session it is a
    // known device, and its next connection sets btConnected.
    acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
    assertFalse(MobilityService.state.btConnected);
    TestSupport.advance(10);
    acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
    assertTrue(service.isKnownDevice("Headset"));
    acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
    assertTrue(MobilityService.state.btConnected);
  }

  private static void battery(int status, int level) {
    // Scale 100 makes the level a percentage directly.
    send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
  }

  @Test
  public void chargingSetsTheAlarmAndFallingLevelsSetTheRates() {
    start();
    ShadowAlarmManager alarms = shadowOf(TestSupport.app().getSystemService(AlarmManager.class));
    // Discharging schedules no alarm. Charging schedules a repeating alarm aimed at AlarmReceiver,
    // and the next discharging broadcast removes it.
    battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    battery(BatteryManager.BATTERY_STATUS_CHARGING, 81);
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
    assertTrue(alarm.interval > 0);
    assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80);
    assertTrue(alarms.getScheduledAlarms().isEmpty());

    // minRate is -1 until a discharge rate is known.
    assertEquals(-1, MobilityService.counters.minRate, 0);
    // Levels 79 to 76 arrive one every 600 s. A drop of 1 % per 10 minutes is 6 % per hour, so
    // dischargeRate and minRate both come to 6.
    for (int level = 79; level >= 76; level--) {
      TestSupport.advance(600);
      battery(BatteryManager.BATTERY_STATUS_DISCHARGING, level);
    }
    assertEquals(76, MobilityService.counters.currentLevel, 0);
    assertEquals(6, MobilityService.counters.dischargeRate, 0.1);
    assertEquals(6, MobilityService.counters.minRate, 0.1);
  }

  @Test
  public void screenOnAndOff() {
    start();
    send(new Intent(Intent.ACTION_SCREEN_ON));
    assertTrue(MobilityService.counters.screenOn);
    send(new Intent(Intent.ACTION_SCREEN_OFF));
    assertFalse(MobilityService.counters.screenOn);
  }

  @Test
  public void accelerometerSamplesReachTheEstimatorAndDetectorInBatches() {
    start();
    // With batchSize 2, the samples passed on are all alike, as the assertion message states, so
    // no steps are counted. batchSize 1 passes every sample, and walking is seen.
    MobilityService.state.batchSize = 2;
    TestSupport.walk(40);
    assertEquals("every second sample is the same: no steps", 0, MobilityService.estimator.getStepCount());
    MobilityService.state.batchSize = 1;
    TestSupport.walk(40);
    assertTrue(MobilityService.estimator.getStepCount() > 10);
    assertEquals(1, MobilityService.estimator.getWalkState());
    assertEquals(1, MobilityService.detector.getState());
  }

  @Test
  public void locationsFillTheState() {
    start();
    OptionsData options = new OptionsData();
    options.setGPSChecked(true);
    // GPS is enabled in the options first. The loop then calls TestSupport.drive(60) with a 15 s
    // tick between calls until the algorithm asks for GPS, for at most ten rounds.
    TestSupport.setOptions(service, options);
    TestSupport.fix(LocationManager.NETWORK_PROVIDER, 32.1, 34.8, 0, 500);
    Location network = MobilityService.state.lastLocation;
    assertEquals(32.1, network.getLatitude(), 1e-9);

    for (int i = 0; i < 10 && MobilityService.algorithm.getGpsControlCommand() == 0; i++) {
      TestSupport.drive(60);
      TestSupport.advance(15);
    }
    // The GPS listener is found by type, because the network listener is registered as well.
    assertNotNull("driving turned the GPS on", locationListeners().stream().filter(l -> l instanceof GpsLocationListener).findAny().orElse(null));
    Location gps = TestSupport.location(LocationManager.GPS_PROVIDER, 32.2, 34.9, 12, 8);
    gps.setBearing(90);
    gps.setAltitude(40);
    // The simulated GPS fix, with speed 12, bearing 90, altitude 40 and accuracy 8, must be copied
    // field by field into state.
    shadowOf(TestSupport.app().getSystemService(LocationManager.class)).simulateLocation(gps);
    TestSupport.idle();
    assertEquals(32.2, MobilityService.state.latitude, 1e-9);
    assertEquals(34.9, MobilityService.state.longitude, 1e-9);
    assertEquals(12, MobilityService.state.speed, 0);
    assertEquals(90, MobilityService.state.bearing, 0);
    assertEquals(40, MobilityService.state.altitude, 0);
    assertEquals(8, MobilityService.state.accuracy, 0);
    assertTrue(MobilityService.state.lastFixTime > 0);
  }

  @Test
  public void bootStartWithGpsOffPostsTheNoGpsNotification() {
    start();
    OptionsData options = new OptionsData();
    options.setShowNoGpsNotificationOnBoot(true);
    TestSupport.setOptions(service, options);
    NotificationManager notifications = TestSupport.app().getSystemService(NotificationManager.class);
    LocationManager locations = TestSupport.app().getSystemService(LocationManager.class);

    // With GPS disabled, a boot broadcast starts the service and the start command posts one
    // notification; with GPS enabled, the same path posts none. The intent that StartOnBoot
    // started is replayed into the existing controller, so onStartCommand sees what the boot
    // receiver sent.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    new StartOnBoot().onReceive(TestSupport.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    controller.withIntent(shadowOf(TestSupport.app()).getNextStartedService()).startCommand(0, 1);
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());

    notifications.cancelAll();
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    new StartOnBoot().onReceive(TestSupport.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    controller.withIntent(shadowOf(TestSupport.app()).getNextStartedService()).startCommand(0, 1);
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  @Test
  public void packageQueryIsAnsweredWithThisPackage() {
    start();
    // REQUEST_ACTION is package-visible, so the test can send the exact decoded action. The reply
    // is taken as the last broadcast sent. Its extra key is not assumed; the test only checks that
    // some extra equals the package name.
    send(new Intent(RequestReceiver.REQUEST_ACTION));
    List<Intent> sent = shadowOf(TestSupport.app()).getBroadcastIntents();
    Intent answer = sent.get(sent.size() - 1);
    assertTrue(answer.getExtras().keySet().stream()
        .anyMatch(key -> TestSupport.app().getPackageName().equals(answer.getExtras().get(key))));
  }

  @Test
  public void debugLogFilesReceiveTheSamples() throws Exception {
    // The debug mode is set before start, because the two log writers are checked right after
    // creation.
    MobilityService.mDebugMode = MobilityService.DEBUG_LOG_FILE;
    start();
    assertNotNull(MobilityService.logger.writer);
    assertNotNull(MobilityService.logger.writer2);
    TestSupport.accel(0.25f, 0.5f, 9.75f);
    // Destroy clears writer, and only then are the two files read. Each must contain 9.75, the z
    // value of the sample.
    controller.destroy();
    assertNull(MobilityService.logger.writer);
    for (String name : new String[] {"sensor.log", "estimator.log"}) {
      String log = new String(Files.readAllBytes(new File(service.getFilesDir(), name).toPath()));
      assertTrue(name, log.contains("9.75"));
    }
  }
}
