/*
 * Runs as a sticky Android service. Its listener and receiver objects gather phone signals into
 * the static State and Counters, and every TICK_MS mainLoop drives MainAlgorithm on the main
 * thread. Each tick feeds the estimator's motion figures to the algorithm and switches GPS updates
 * on or off at its command. It then reacts to parking-state changes with database, server,
 * notification and destination-prediction work, and sends the serialized UIData to every
 * registered client Messenger. Options, the algorithm snapshot and per-device and per-Wi-Fi
 * connection times are stored in GeneralData under string keys; onCreate reloads them, and each is
 * rewritten whenever it changes.
 */
package fenronor.pd.service;

import com.fenronor.common.connectivity.CommunicationUtils;
import com.fenronor.common.connectivity.FenronorServiceConnection;
import com.fenronor.common.connectivity.IConnectActivity;
import com.fenronor.common.connectivity.MessageHandler;

import fenronor.pd.common.IAlgorithmConst;
import fenronor.pd.common.IConnectivityConst;
import fenronor.pd.common.OptionsData;
import fenronor.pd.common.UIData;
import fenronor.pd.service.camera.SpeedControl;
import fenronor.pd.service.data.GeneralData;
import fenronor.pd.service.data.PreferenceData;
import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.server.DeviceData;
import fenronor.pd.service.server.UpdateTask;
import fenronor.pd.service.util.PointAndOrig;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's hub: reads the sensors, locations, battery, Wi-Fi, Bluetooth and screen, runs the
 * parking algorithm every 15 s and publishes its results to the bound clients.
 */
public class MobilityService extends Service implements IConnectActivity {

    /**
     * Bit flags for mDebugMode that combine with OR and are tested with a bitwise AND, so a value
     * of 3 turns on both logcat output and the log files.
     */
    public static final int DEBUG_LOGCAT_OUTPUT = 1;
    public static final int DEBUG_LOG_FILE = 2;
    public static final int DEBUG_PARK_ALL_OVER = 4;
    public static int mDebugMode = 0;

    /** The camera file is this app's own. */
    public static final boolean EXTERNAL_PACKAGE = true;
    public static final String ACTIVITY_PACKAGE = "fenronor.pd.service";
    public static final String FENRONOR_WALKING_TIME = "fenronor.pd.service.WALKING_TIME";
    /** Names this app to the server. */
    public static final String appKey = "fenronor.pd.service";

    static final String CAMERA_FILE = "cameras.csv";
    /**
     * Milliseconds between ticks (15 s), so mainLoop's sampleInt normally comes out near 15.
     */
    static final long TICK_MS = 15000;
    /**
     * GeneralData keys for each serialized block; onCreate reads the same names the save methods
     * write.
     */
    private static final String OPTIONS_KEY = "options";
    private static final String PREFERENCE_KEY = "preferenceData";
    private static final String DEVICE_TIMES_KEY = "deviceTimes";
    private static final String WIFI_TIMES_KEY = "wifiTimes";
    /**
     * Notification ids; a later notify with the same id replaces the shown notification instead of
     * adding another.
     */
    private static final int PARKING_NOTIFICATION = 1;
    private static final int OUT_OF_PARKING_NOTIFICATION = 2;
    private static final int NO_GPS_NOTIFICATION = 3;

    /** Latest readings. */
    public static final class State {
        public boolean wifiConnected, btConnected;
        public long lastSensorTime, prevSensorTime = -1, sampleIntervalSum, sampleCount, avgInterval;
        public int batchSize = 1, batchCounter;
        public float accelX, accelY, accelZ;
        public Location lastLocation;
        public double latitude, longitude, altitude;
        public float speed, bearing, accuracy;
        public long lastFixTime;
        public int gpsEvents, satellitesInFix;
        public LocationManager locationManager;
    }

    /** Battery and run figures; mobilityStatus 4 until the first battery broadcast. */
    public static final class Counters {
        public int mobilityStatus = 4, mode, locationCount, retries;
        public long processingNanos, maxGap, chargeNanos, phaseC, phaseD, lastEventTime;
        public long startTime = System.currentTimeMillis(), minTime, refTime, peakTime;
        public float currentLevel, minLevel, peakLevel, refLevel, dischargeRate, minRate = -1, maxRate = -1;
        public boolean firstReading = true, screenOn;
    }

    /** The two debug log files: every sample, and the samples fed to the estimator. */
    public static final class Logger {
        public Writer writer, writer2;
    }

    /**
     * Shared with the listeners and receivers through these static fields. onCreate replaces each
     * non-final one, so a recreated service in the same process starts from fresh readings.
     */
    public static State state = new State();
    public static Counters counters = new Counters();
    public static final Logger logger = new Logger();
    public static MainAlgorithm algorithm = new MainAlgorithm();
    public static MobilityEstimation estimator = new MobilityEstimation();
    public static MobilityDetector detector = new MobilityDetector();
    public static MobilityService myContext;
    public static GeneralData mPreferencesData;
    public static int mExceptions;
    public static String mExceptionStr = "";
    public static int mTotalTrials;
    public static String deviceInfo = "";
    public static boolean trackDevices = false;

    static OptionsData options = new OptionsData();
    static UIData ui = new UIData();
    /**
     * A single worker thread, so the prediction and parking-event tasks queued on it run one at a
     * time in submission order.
     */
    static final ExecutorService background = Executors.newSingleThreadExecutor();
    private static PreferenceData preferenceData;
    private static String deviceId;
    private static boolean running;
    private static boolean gpsOn;
    private static long lastRun;
    private static long lastAlertFixTime;
    /**
     * Written on the background executor and read by fillUIData on the main thread, hence
     * volatile.
     */
    private static volatile String predictedLat, predictedLon;

    String deviceName;
    long deviceStart;
    /**
     * Total connection time in milliseconds per name, kept in slot 0 of a one-element array so the
     * map value can be updated in place.
     */
    HashMap<String, long[]> deviceTimes = new HashMap<String, long[]>();
    HashMap<String, long[]> wifiTimes = new HashMap<String, long[]>();
    String pendingLog = "", pendingSensorLog = "";
    long lastLogFlush, lastSensorFlush;
    /**
     * Non-null exactly while a Wi-Fi session is open; onWifiConnected and onWifiDisconnected use
     * it as the open-session flag.
     */
    private String wifiName;
    private long wifiStart;

    ParkingDB parkingDB;
    LocationAlert locationAlert;
    SpeedControl speedControl;

    private final WifiStateReceiver wifiReceiver = new WifiStateReceiver(this);
    private final BluetoothConnectedReceiver btConnectReceiver = new BluetoothConnectedReceiver(this);
    private final AccelerometerListener accelListener = new AccelerometerListener(this);
    private final BatteryReceiver batteryReceiver = new BatteryReceiver(this);
    private final NetworkLocationListener networkListener = new NetworkLocationListener(this);
    private final RequestReceiver requestReceiver = new RequestReceiver(this);
    private final GpsLocationListener gpsListener = new GpsLocationListener(this);
    private final ScreenReceiver screenReceiver = new ScreenReceiver(this);
    private final BluetoothDisconnectedReceiver btDisconnectReceiver = new BluetoothDisconnectedReceiver(this);
    private final GpsStatusListener gpsStatusListener = new GpsStatusListener(this);

    /**
     * Bound to the main looper, so onTick and mainLoop run on the same thread as the broadcast
     * receivers.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTick;
    private ClientHandler handler;
    private Messenger activityMessenger;
    private Messenger serviceMessenger;

    /** Keeps the clients and sends each of them the UIData text. */
    static final class ClientHandler extends MessageHandler {
        /**
         * A client that registers twice is listed twice, and one unregister removes only one of
         * the entries, because ArrayList.remove drops the first equal element.
         */
        final List<Messenger> clients = new ArrayList<Messenger>();

        ClientHandler(IConnectActivity service) {
            super(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == IConnectivityConst.MSG_REGISTER_CLIENT) {
                clients.add(msg.replyTo);
            } else if (msg.what == IConnectivityConst.MSG_UNREGISTER_CLIENT) {
                clients.remove(msg.replyTo);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because the static helpers, and the listeners registered below, reach the
        // service through myContext.
        myContext = this;
        state = new State();
        counters = new Counters();
        ui = new UIData();
        algorithm = new MainAlgorithm();
        estimator = new MobilityEstimation();
        detector = new MobilityDetector();
        // Static fields outlive a destroyed service within the process, so stale predictions and
        // the alert fix time are cleared here.
        predictedLat = predictedLon = null;
        lastAlertFixTime = 0;
        deviceId = new DeviceData().getDeviceId(this);

        mPreferencesData = GeneralData.getInstance(this);
        mPreferencesData.ReadFromFile(this);
        options = new OptionsData();
        options.loadFromString(mPreferencesData.getString(OPTIONS_KEY, ""));
        preferenceData = new PreferenceData();
        // null marks a first run with no saved algorithm snapshot; the same check after set_state
        // resets the parking spot.
        String saved = mPreferencesData.getString(PREFERENCE_KEY, null);
        if (saved != null) preferenceData.loadFromString(saved);
        readTimes(mPreferencesData.getString(DEVICE_TIMES_KEY, ""), deviceTimes);
        readTimes(mPreferencesData.getString(WIFI_TIMES_KEY, ""), wifiTimes);

        estimator.init();
        detector.init();
        algorithm.init();
        // Restores the snapshot written by saveAlgorithmState; the spot coordinates are narrowed
        // to float on the way in.
        algorithm.set_state(preferenceData.getDataStateVarsAlgorithmState(), preferenceData.getDataStateVarsLastAlgorithmState(),
                (float) preferenceData.getDataStateVarsParkingSpotLat(), (float) preferenceData.getDataStateVarsParkingSpotLong(),
                preferenceData.getDataStateVarsTotalOnTime(), preferenceData.getDataStateVarsTotalGpsTime(),
                preferenceData.getDataStateVarsParkingStored(), preferenceData.getDataStateVarsParkingTime(),
                preferenceData.getDataStateVarsMaxDistanceFromCar(), preferenceData.getDataStateVarsWalkingWasDetected(),
                preferenceData.getDataStateVarsLastKnownDistanceFromCar(), 0);
        if (saved == null) algorithm.resetParking();
        applyOptions();

        // Built before any listener or tick is registered, because mainLoop and its helpers use
        // all three.
        parkingDB = new ParkingDB(this);
        locationAlert = new LocationAlert(this);
        speedControl = new SpeedControl(this, CAMERA_FILE);
        if ((mDebugMode & DEBUG_LOG_FILE) > 0) openLog();

        // activityMessenger wraps the ClientHandler, so the binder returned by onBind delivers
        // client register and option messages to it.
        handler = new ClientHandler(this);
        activityMessenger = new Messenger(handler);

        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer simply gets no samples; SENSOR_DELAY_GAME asks for a
        // fast sample rate.
        if (accelerometer != null) sensors.registerListener(accelListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        state.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Network fixes arrive at most once a minute (60000 ms), with no minimum distance. A
            // missing provider or permission throws a RuntimeException, which is counted here
            // instead of ending onCreate.
            state.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, networkListener);
        } catch (RuntimeException e) {
            countException(e);
        }
        // Registered only on SDK 30 and below; on newer releases satellitesInFix keeps its initial
        // value.
        if (Build.VERSION.SDK_INT <= 30) state.locationManager.addGpsStatusListener(gpsStatusListener);
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        registerReceiver(btConnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(btDisconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screen);
        registerReceiver(requestReceiver, new IntentFilter(RequestReceiver.REQUEST_ACTION));

        // running is set before the first tick is posted so that tick does not return early; the
        // first run comes TICK_MS later, not at once.
        running = true;
        gpsOn = false;
        lastRun = SystemClock.elapsedRealtime();
        tickHandler.postDelayed(tick, TICK_MS);

        // Counts every creation of the service, including sticky restarts; clients see it as the
        // restart counter.
        preferenceData.setServiceNumOfRuns(preferenceData.getServiceNumOfRuns() + 1);
        savePreferenceData();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart after the process is killed delivers a null intent, hence the
        // check.
        if (intent != null) {
            if (NavigateToCar.ACTION.equals(intent.getAction())) leadToCar();
            // The no-GPS notice appears only for a boot start, and only when the option is set and
            // the GPS provider is off.
            if (StartOnBoot.BOOT_EXTRA_VALUE.equals(intent.getStringExtra(StartOnBoot.BOOT_EXTRA))
                    && options.isShowNoGpsNotificationOnBoot()
                    && !state.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                notify(NO_GPS_NOTIFICATION, "GPS is off: turn it on to find your car");
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client gets the same binder, so clients are told apart only by the replyTo
        // they register with.
        return activityMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        running = false;
        // With the pending tick removed and running cleared, neither the handler nor a mainLoop
        // posted from another thread runs against the torn-down service.
        tickHandler.removeCallbacks(tick);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(accelListener);
        state.locationManager.removeUpdates(networkListener);
        state.locationManager.removeUpdates(gpsListener);
        gpsOn = false;
        if (Build.VERSION.SDK_INT <= 30) state.locationManager.removeGpsStatusListener(gpsStatusListener);
        unregisterReceiver(wifiReceiver);
        unregisterReceiver(btConnectReceiver);
        unregisterReceiver(btDisconnectReceiver);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(requestReceiver);
        // The current state is saved as both the current and the previous state.
        saveAlgorithmState(algorithm.getState());
        closeLog();
        super.onDestroy();
    }

    private void onTick() {
        mainLoop();
        // Reposted after the run, so ticks are TICK_MS apart plus mainLoop's own run time.
        tickHandler.postDelayed(tick, TICK_MS);
    }

    /**
     * One run of the parking algorithm on the latest state, then its results. A call from another
     * thread runs on the main thread.
     */
    public static void mainLoop() {
        // A call from another thread is posted and returns at once, before the run happens, so all
        // algorithm work stays on one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(MobilityService::mainLoop);
            return;
        }
        if (!running) return;
        long now = SystemClock.elapsedRealtime();
        // Whole seconds since the previous run, truncated: a gap of 15900 ms gives 15. The first
        // tick measures from the lastRun set in onCreate.
        int sampleInt = (int) ((now - lastRun) / 1000);
        lastRun = now;
        // A fix counts only while it is under 10 s old. A fix at 100000 ms gives 1 when checked at
        // 108000 ms and 0 at 111000 ms. lastFixTime 0 means no fix yet.
        int gpsAvailable = state.lastFixTime > 0 && now - state.lastFixTime < 10000 ? 1 : 0;
        // This is the same pair of statuses that GpsLocationListener leaves out of its
        // processing-time accounting.
        boolean charger = counters.mobilityStatus == 0 || counters.mobilityStatus == 3;
        // Read, then acknowledged, so each axis change reaches the algorithm on exactly one tick.
        boolean axisChanged = estimator.getAxisChangeDetected();
        estimator.gotAxisChangeDetected();
        // Captured before run so that transitions caused by this tick can be detected below.
        int previousState = algorithm.getState();
        int previousMobility = detector.getState();

        ui.reset();
        algorithm.run(estimator.getDrivePosition(), false, state.btConnected, estimator.getDriveState(),
                estimator.getWalkState(), estimator.getStepCount(), 0, state.latitude, state.longitude,
                state.speed, gpsAvailable, 0, state.accuracy, charger, 0, state.lastLocation, axisChanged, sampleInt);
        // The estimator's dec* calls come after the run, so the algorithm sees the estimator's
        // values as they were before them.
        estimator.decMovement();
        estimator.decJump();
        estimator.decDriving();
        estimator.decSumDrive();
        estimator.decWalking();

        // GPS runs only while the algorithm's command is 1 and the user option allows it. gpsOn
        // mirrors the registration, so updates are requested or removed once per change, not on
        // every tick.
        boolean gpsWanted = algorithm.getGpsControlCommand() == 1 && options.isGPSChecked();
        if (gpsWanted && !gpsOn) {
            try {
                // The interval is 1000 ms with no minimum distance. If the request throws, gpsOn
                // stays false and the next tick tries again.
                state.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, myContext.gpsListener);
                gpsOn = true;
            } catch (RuntimeException e) {
                countException(e);
            }
        } else if (!gpsWanted && gpsOn) {
            state.locationManager.removeUpdates(myContext.gpsListener);
            gpsOn = false;
        }
        // Plays on every tick while GPS is wanted but switched off, not just once.
        if (gpsWanted && options.isErrChecked() && !state.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ui.playGpsErrorSound();
        }
        if (options.isMoveChecked() && detector.getState() != previousMobility) ui.playMovementSound();

        int newState = algorithm.getState();
        // The snapshot save, the retries reset and lastEventTime happen only when the algorithm
        // state actually changes.
        if (newState != previousState) {
            counters.lastEventTime = System.currentTimeMillis();
            counters.retries = 0;
            saveAlgorithmState(previousState);
            if (options.isStateChecked()) ui.playSound();
            // Relies on the states from parked through near-car having consecutive constant
            // values. Going from any of them straight to driving counts as leaving the spot.
            if (previousState >= IAlgorithmConst.PARKED_STATE && previousState <= IAlgorithmConst.NEAR_CAR_STATE
                    && newState == IAlgorithmConst.DRIVING_STATE) leftParking();
        }
        // Checked on every tick after the state handling, so a new spot and a state change in the
        // same tick both take effect.
        if (algorithm.getNewParkingSpotAquired() == 1) newParkingSpot();

        Location network = state.lastLocation;
        // Location.getTime is wall-clock milliseconds, so each network fix goes to LocationAlert
        // only once. lastAlertFixTime starts at 0, so the first fix always passes.
        if (network != null && network.getTime() > lastAlertFixTime) {
            lastAlertFixTime = network.getTime();
            boolean moving = detector.getState() == 1;
            myContext.locationAlert.run(0, true, true, moving, true, moving, network, sampleInt);
        }
        if (newState == IAlgorithmConst.DRIVING_STATE && gpsAvailable == 1 && options.isSpeedCamNotification()) checkCameras();

        // Filled and sent last, so clients see this tick's final state together with its sound
        // requests.
        fillUIData(now, charger);
        myContext.sendToClients(ui.saveToString());
    }

    private static void leftParking() {
        myContext.parkingDB.exitParking();
        // The parking duration in ms is now minus the stored parking time. For example, parked at
        // 1000000 and leaving at 4600000 reports 3600000, one hour.
        report(System.currentTimeMillis() - algorithm.getParkingTime());
        if (options.isShowOutOfParkingNotification()) notify(OUT_OF_PARKING_NOTIFICATION, "You left your parking spot");
        // The prediction runs on the background executor. Its result reaches clients on a later
        // tick through predictedLat and predictedLon, and an empty prediction leaves the previous
        // one in place.
        background.execute(() -> {
            List<PointAndOrig> predicted = DestinationCalc.getInstance(deviceId, myContext)
                    .getPredictedDestination(new Timestamp(System.currentTimeMillis()), myContext);
            if (!predicted.isEmpty()) {
                predictedLat = String.valueOf(predicted.get(0).point.getLat());
                predictedLon = String.valueOf(predicted.get(0).point.getLon());
            }
        });
    }

    private static void newParkingSpot() {
        final double lat = algorithm.getParkingSpotLat();
        final double lon = algorithm.getParkingSpotLong();
        // Read into finals now, because the background task runs later, when the algorithm may
        // have moved on.
        final Timestamp time = new Timestamp(algorithm.getParkingTime());
        myContext.parkingDB.enterParking((float) lat, (float) lon);
        // DestinationCalc gets integer microdegrees: 12.5 becomes 12500000, and the cast truncates
        // toward zero.
        background.execute(() -> DestinationCalc.getInstance(deviceId, myContext).addParkingEvent((int) (lat * 1e6),
                (int) (lon * 1e6), time, myContext));
        // A duration of 0 marks an arrival report; leftParking sends the elapsed time instead.
        report(0);
        if (options.isShowParkingNotification()) notify(PARKING_NOTIFICATION, "Your car is parked: tap to find it");
    }

    /** Reports the parking spot, and how long the car stood there, to the server. */
    private static void report(long parkDuration) {
        // Uses the same microdegree scaling as newParkingSpot.
        int lat = (int) (algorithm.getParkingSpotLat() * 1e6);
        int lon = (int) (algorithm.getParkingSpotLong() * 1e6);
        ParkingReporterTask task = new ParkingReporterTask(deviceId, options.getClientVersion(), lat, lon, myContext);
        task.TaskUpdate(appKey, "parking", ParkingReporterTask.SPOT_REPORT_TYPE, algorithm.getDistanceFromCar(), lat, lon,
                algorithm.getParkingTime(), deviceInfo);
        task.ParkDuration(parkDuration);
        task.run(myContext);
    }

    private static void checkCameras() {
        // Failures are counted here so that they do not end mainLoop before the UI data is sent.
        try {
            if (myContext.speedControl.checkIfCameraNear(state.latitude, state.longitude, state.speed)) ui.playRadarContSound();
            if (myContext.speedControl.checkAlert(myContext, state.latitude, state.longitude, (int) state.accuracy,
                    (int) state.speed, options.isSpeedCamAlertOver())) ui.playRadarSound();
        } catch (RuntimeException e) {
            countException(e);
        }
    }

    private static void fillUIData(long now, boolean charger) {
        ui.setAlgorithmState(algorithm.getState());
        ui.setAlgoStatus(algorithm.getStatus());
        ui.setState(detector.getState());
        ui.setParkingSpotLat(algorithm.getParkingSpotLat());
        ui.setParkingSpotLong(algorithm.getParkingSpotLong());
        ui.setParkingTime(algorithm.getParkingTime());
        ui.setParkingAccuracy(algorithm.getParkAccuracy());
        ui.setDistanceFromParkingSpot(algorithm.getDistanceFromCar());
        ui.setGPSSensor(state.latitude, state.longitude, state.speed);
        // Fix age in whole seconds, or -1 before the first fix: a fix 23500 ms old shows 23.
        ui.setFixTime(String.valueOf(state.lastFixTime > 0 ? (now - state.lastFixTime) / 1000 : -1));
        ui.setApproching(String.valueOf(algorithm.getApproachingToCarState()));
        ui.setDrivingCnt(String.valueOf(algorithm.getDrivingCounter()));
        ui.setWalkingCnt(estimator.getStepCount());
        ui.setBatteryLevel(String.valueOf(counters.currentLevel));
        ui.setBatteryStatText(counters.dischargeRate + " " + counters.minRate + " " + counters.maxRate);
        ui.setChargerBt(charger + " " + deviceInfo);
        ui.setAccSampleRate(state.avgInterval);
        // Left unset until the first prediction arrives.
        if (predictedLat != null) {
            ui.setPredictedDestinationLat(predictedLat);
            ui.setPredictedDestinationLong(predictedLon);
        }
        ui.setRestartCounter((int) preferenceData.getServiceNumOfRuns());
        ui.setVersionText(options.getClientVersion());
        ui.setDebugText(mExceptions + " " + mExceptionStr);
        ui.setScrOnChecked(options.isScrOnChecked());
    }

    private void sendToClients(String text) {
        // Iterates over a copy because failing clients are removed from handler.clients inside the
        // loop. serviceMessenger is pointed at each client in turn before sendMessage, and a false
        // return drops that client.
        for (Messenger client : new ArrayList<Messenger>(handler.clients)) {
            serviceMessenger = client;
            if (!handler.sendMessage(text)) handler.clients.remove(client);
        }
    }

    /** Asks the client to play a sound: 9 spot taken, 6 closing in with GPS on, 8 steps toward the car. */
    public static void playSound(int sound) {
        // Any other code does nothing, and 8 plays only when the walk option is on.
        if (sound == 9) ui.playSoundParkingSpot();
        if (sound == 6) ui.playSoundParkingSpot2();
        if (sound == 8 && options.isWalkChecked()) ui.playWalkingSound();
    }

    /** Leads the user to the car, or tells that no spot is known. */
    private void leadToCar() {
        int algorithmState = algorithm.getState();
        // && binds tighter than ||, so this means: any state from parked to near-car, or
        // maybe-parked with a stored spot.
        if (algorithmState >= IAlgorithmConst.PARKED_STATE && algorithmState <= IAlgorithmConst.NEAR_CAR_STATE
                || algorithmState == IAlgorithmConst.MAYBE_PARKED_STATE && algorithm.getParkingStored() > 0) {
            double lat = algorithm.getParkingSpotLat();
            double lon = algorithm.getParkingSpotLong();
            // The array extras are parallel: index 0 is the map view and index 1 is walking
            // navigation, across URIs, titles, actions and messages. ItemLongClickListener reads
            // titles and messages by list position.
            Intent navigate = new Intent(this, NavigateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(NavigateActivity.EXTRA_URIS, new String[] {"geo:" + lat + "," + lon + "?q=" + lat + "," + lon,
                            "google.navigation:q=" + lat + "," + lon + "&mode=w"})
                    .putExtra(NavigateActivity.EXTRA_TITLES, new String[] {"Show the car on the map", "Walk to the car"})
                    .putExtra(NavigateActivity.EXTRA_CLASS_NAMES, new String[] {Intent.ACTION_VIEW, Intent.ACTION_VIEW})
                    .putExtra(NavigateActivity.EXTRA_MESSAGES, new String[] {"Opens a map at the spot where the car is parked.",
                            "Starts walking navigation to the car."})
                    .putExtra(NavigateActivity.EXTRA_TIME, algorithm.getParkingTime());
            startActivity(navigate);
            // The route starts from the GPS position if a fix was ever received, else from the
            // last network location; with neither, no route task is started.
            if (state.lastFixTime > 0) {
                new YoursTask().run(this, state.latitude, state.longitude, lat, lon);
            } else if (state.lastLocation != null) {
                new YoursTask().run(this, state.lastLocation.getLatitude(), state.lastLocation.getLongitude(), lat, lon);
            }
        } else {
            startActivity(new Intent(this, NoParkingMessage.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static void notify(int id, String text) {
        // Tapping opens NavigateToCar and dismisses the notification; Android 12 and later require
        // a mutability flag such as FLAG_IMMUTABLE on PendingIntents.
        Notification notification = new Notification.Builder(myContext)
                .setSmallIcon(myContext.getApplicationInfo().icon)
                .setContentTitle(myContext.getApplicationInfo().loadLabel(myContext.getPackageManager()))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(myContext, 0, new Intent(myContext, NavigateToCar.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) myContext.getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /** Reads whether Wi-Fi is connected now. */
    public static void wifiCheck() {
        NetworkInfo info = ((ConnectivityManager) myContext.getSystemService(CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo counts as disconnected.
        state.wifiConnected = info != null && info.isConnected();
        algorithm.setWifiState(state.wifiConnected);
        // retries counts these checks; mainLoop resets it to 0 on every algorithm state change.
        counters.retries++;
    }

    public static void onWifiConnected() {
        // Repeated connect broadcasts within one session are ignored, so the start time stays that
        // of the first.
        if (myContext.wifiName != null) return;
        WifiManager manager = (WifiManager) myContext.getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // A null SSID is stored as an empty name, so the session is still timed and wifiName still
        // marks it as open.
        myContext.wifiName = ssid == null ? "" : ssid;
        myContext.wifiStart = SystemClock.elapsedRealtime();
    }

    public static void onWifiDisconnected() {
        if (myContext.wifiName == null) return;
        long[] time = myContext.wifiTimes.get(myContext.wifiName);
        if (time == null) myContext.wifiTimes.put(myContext.wifiName, time = new long[1]);
        // Adds the session length to the SSID's total: connecting at 500000 ms and disconnecting
        // at 1100000 ms adds 600000.
        time[0] += SystemClock.elapsedRealtime() - myContext.wifiStart;
        myContext.wifiName = null;
        saveDeviceTimes();
    }

    public static void saveDeviceTimes() {
        // Both maps are rewritten whole and the file is saved on every call.
        mPreferencesData.setString(DEVICE_TIMES_KEY, writeTimes(myContext.deviceTimes));
        mPreferencesData.setString(WIFI_TIMES_KEY, writeTimes(myContext.wifiTimes));
        mPreferencesData.SaveToFile(myContext);
    }

    private static String writeTimes(Map<String, long[]> times) {
        Properties properties = new Properties();
        for (Map.Entry<String, long[]> entry : times.entrySet()) {
            // Only slot 0 is stored, as a decimal string keyed by the device or network name.
            properties.setProperty(entry.getKey(), Long.toString(entry.getValue()[0]));
        }
        StringWriter text = new StringWriter();
        try {
            // store also writes a date comment line, which load skips when reading the text back.
            properties.store(text, null);
        } catch (IOException e) {
            countException(e);
        }
        return text.toString();
    }

    private static void readTimes(String text, Map<String, long[]> times) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(text));
        } catch (IOException e) {
            countException(e);
        }
        for (String name : properties.stringPropertyNames()) {
            // An existing entry with the same name is replaced by a fresh one-slot array.
            times.put(name, new long[] {Long.parseLong(properties.getProperty(name))});
        }
    }

    /** A device with recorded connection time. */
    boolean isKnownDevice(String name) {
        long[] time = deviceTimes.get(name);
        // A name with a zero total counts as unknown, as does one never seen.
        return time != null && time[0] > 0;
    }

    /** A repeating alarm to AlarmReceiver, or its cancel. */
    void setAlarm(boolean on) {
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The same request code and intent are used every time, so the cancel branch matches the
        // PendingIntent registered by the on branch.
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        if (on) {
            // ELAPSED_REALTIME_WAKEUP wakes the device; the alarm first fires 15 minutes from now
            // and then every 15 minutes.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm);
        } else {
            alarms.cancel(alarm);
        }
    }

    public static void openLog() {
        try {
            // Closing first lets openLog be called again without leaving the earlier writers open.
            closeLog();
            // Both files open in append mode in the app's private files directory, so the logs
            // grow across runs.
            logger.writer = new FileWriter(new File(myContext.getFilesDir(), "sensor.log"), true);
            logger.writer2 = new FileWriter(new File(myContext.getFilesDir(), "estimator.log"), true);
        } catch (IOException e) {
            countException(e);
        }
    }

    private static void closeLog() {
        try {
            if (logger.writer != null) logger.writer.close();
            if (logger.writer2 != null) logger.writer2.close();
        } catch (IOException e) {
            countException(e);
        }
        // Cleared even after a failed close, so later code treats the logs as closed.
        logger.writer = logger.writer2 = null;
    }

    private static void saveAlgorithmState(int previousState) {
        // onCreate later passes this snapshot back to set_state.
        preferenceData.setDataStateVarsAlgorithmState(algorithm.getState());
        preferenceData.setDataStateVarsLastAlgorithmState(previousState);
        preferenceData.setDataStateVarsParkingSpotLat(algorithm.getParkingSpotLat());
        preferenceData.setDataStateVarsParkingSpotLong(algorithm.getParkingSpotLong());
        preferenceData.setDataStateVarsTotalOnTime(algorithm.getTotalOnTime());
        preferenceData.setDataStateVarsTotalGpsTime(algorithm.getTotalGpsOnTime());
        preferenceData.setDataStateVarsParkingStored(algorithm.getParkingStored());
        preferenceData.setDataStateVarsParkingTime(algorithm.getParkingTime());
        preferenceData.setDataStateVarsMaxDistanceFromCar(algorithm.getMaxDistanceFromCar());
        preferenceData.setDataStateVarsWalkingWasDetected(algorithm.getWalkingWasDetected());
        preferenceData.setDataStateVarsLastKnownDistanceFromCar(algorithm.getLastKnownDistanceFromCar());
        savePreferenceData();
    }

    private static void savePreferenceData() {
        mPreferencesData.setString(PREFERENCE_KEY, preferenceData.saveToString());
        mPreferencesData.SaveToFile(myContext);
    }

    private static void applyOptions() {
        algorithm.setApproach(options.isApprChecked());
    }

    private static void countException(Exception e) {
        // Keeps a running count but only the text of the latest exception; fillUIData shows both
        // in the debug text.
        mExceptions++;
        mExceptionStr = e.toString();
    }

    public static void WriteIntToPreferences(String key, int value) {
        // Written to the file at once, like the other preference writes here.
        mPreferencesData.setInt(key, value);
        mPreferencesData.SaveToFile(myContext);
    }

    /** Sends one log message to the server on its own thread. */
    public static void SendLogToServer(String message) {
        UpdateTask task = new UpdateTask(deviceId, appKey);
        task.setValue(message);
        // Each message gets a new thread, so the caller is not blocked while it is sent.
        new Thread(task).start();
    }

    /** The resource id, or 0 where there is none. */
    public static int getResourseIdByName(String packageName, String type, String name) {
        return myContext.getResources().getIdentifier(name, type, packageName);
    }

    // IConnectActivity: the service side of the client link.

    public void setServiceMessenger(Messenger mess) {
        serviceMessenger = mess;
    }

    public Messenger getServiceMessenger() {
        return serviceMessenger;
    }

    public void setActivityMessenger(Messenger messenger) {
        activityMessenger = messenger;
    }

    public Messenger getActivityMessenger() {
        return activityMessenger;
    }

    /** OptionsData sent by a client: applied and saved. */
    public void setIncomingMessage(Properties mess) {
        OptionsData received = new OptionsData();
        // The received Properties are serialized back to text and parsed as OptionsData, then
        // merged into the current options.
        received.loadFromString(CommunicationUtils.saveToString(mess));
        options.merge(received);
        applyOptions();
        // Saved under the options key, so the next onCreate restores the merged options.
        mPreferencesData.setString(OPTIONS_KEY, options.saveToString());
        mPreferencesData.SaveToFile(this);
    }

    public void setConnection(FenronorServiceConnection connection) {
    }

    public FenronorServiceConnection getConnection() {
        return null;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
    }

    public MessageHandler getMessageHandler() {
        return handler;
    }

    public boolean isLogEnabled() {
        // Bit 1 of mDebugMode turns on logcat output.
        return (mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0;
    }

    public String getTag() {
        // Serves as the log tag.
        return getClass().getSimpleName();
    }
}
