/*
 * Tracks where a car was parked and detects when its owner walks back to it, one sample at a time.
 * init creates the point objects and the two location lists, and set_state restores saved values
 * and creates parkingSpot; both must run before run or resetParking. Each run call updates the
 * step and drive counters and records the new fix in a good or poor history by accuracy. It then
 * moves the state machine through driving, maybe-parked, parked, far and near, and updates the
 * approach counters and timers. The caller reads results through the getters, including
 * getGpsControlCommand, which reports whether the gpsOnUntil deadline still lies ahead.
 */
package fenronor.pd.service;

import fenronor.pd.common.IAlgorithmConst;
import fenronor.pd.service.util.Point;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import java.util.Vector;

public class MainAlgorithm {
    /**
     * Values stored in approachReason when run raises an approach; -1 (set by init and
     * resetParkingState) means no approach has been raised since the last reset.
     */
    public static final int APPROACH_REASON_APPROACHING = 0;
    public static final int APPROACH_REASON_SUDDENLY_NEAR = 1;
    public static final int APPROACH_REASON_BT = 2;
    public static final int APPROACH_REASON_CHARGER = 3;


    // static
    private static double earthRadius = 6371000.0;
    /**
     * Shared by all instances and overwritten by every distance call, so it holds the pair for the
     * most recent call anywhere: index 0 is the great-circle distance, index 1 the flat
     * approximation.
     */
    public static double[] mDebugDistance = new double[2];

    /**
     * Makes sound 8 play once while the nextGpsOnTime window is open; it is cleared when that
     * window has passed.
     */
    private boolean soundPlayed = false;


    // instance
    private int state;
    /**
     * Holds the state at the end of the previous run call, because run copies state into it as its
     * last step; the far-to-near test compares against it.
     */
    private int previousState;
    private int parkingSampleCount;
    /**
     * While the spot is being sampled this holds the sum of the fix accuracies, and it becomes
     * their average on parking. -1 marks a spot taken from the location history without GPS, which
     * turns off every approach rule.
     */
    private int parkAccuracy;

    /**
     * Set to 1 when the state goes from far to near after 180 s of parking; cleared when the user
     * moves far again or the parking state is reset.
     */
    private int approachingToCarState;
    private int approachingToCarState2;
    /**
     * Metres walked toward the car, built from per-sample distance drops clamped to plus or minus
     * 3, floored at -15 and capped at the current distance.
     */
    private double approachingToCarCounter;

    /**
     * An elapsedRealtime deadline: GPS is wanted while the clock is before it, and setting it a
     * second into the past turns the request off at once.
     */
    private long gpsOnUntil;
    /**
     * Counts run calls made while GPS was wanted, not seconds; getGpsOnTimePercent divides this
     * count by the elapsed seconds.
     */
    private long totalGpsOnTime;
    private long startTime;

    /**
     * Seconds since parkingTime, which is a wall-clock millisecond value.
     */
    private long timeInParking;
    private long parkingTime;

    /**
     * Consecutive samples with a GPS speed above 5 and changed coordinates; above 5 such samples
     * the state is forced to driving.
     */
    private int movementCounter;

    /**
     * The first fix of the current spot. run stores its per-call testPoint here by reference.
     */
    private Point candidatePoint;
    /**
     * The averaged parking position; Lat -1000 marks that no spot is held.
     */
    private Point parkingSpot;
    /**
     * Where the current approach was last recorded.
     */
    private Point approachPoint;
    private Point lastPoint;
    private Point referencePoint;

    /**
     * Counts samples with more than 7 steps, saturating at 15 and dropping by one per quieter
     * sample; any value above zero means steps were seen recently.
     */
    private int fastSpeedCounter;

    /**
     * Accumulates sampleInt for each sample with driveState 1 and loses sampleInt for each sample
     * without it, floored at zero.
     */
    public int mDriveCounter;

    /**
     * elapsedRealtime before which the approach GPS check waits, derived from the distance still
     * to walk.
     */
    private long nextGpsOnTime;

    /**
     * Coordinates of the previous sample, compared against the new ones so that movementCounter
     * only grows when the position actually changes.
     */
    private double previousLat = 0;
    private double previousLong = 0;

    /**
     * Latest GPS distance to the parked car in metres, or -1 when there is no fix or the spot has
     * no GPS accuracy.
     */
    private double distanceFromCar;
    /**
     * Distance to the car at the last recorded approach, or -1 when no approach window is open.
     */
    private double approachDistance;
    private double maxDistanceFromCar;
    private double previousDistance;
    /**
     * elapsedRealtime at which the maybe-parked state was entered; zero after a reset.
     */
    private long parkCandidateTime;
    /**
     * Metres by which the stored fixes are spread beyond their combined accuracy, used as a sign
     * of travel.
     */
    private double cellTravel;

    /**
     * Running sums and count behind the averaged parkingSpot.
     */
    private double sumLat = 0;
    private double sumLong = 0;
    private double averageCount = 0;

    /**
     * Distance from the newest fix to the candidate or parked spot; 10000 is the reset value
     * meaning far or unknown.
     */
    private double currentDistance;
    /**
     * Last GPS distance to the car, kept when GPS drops out.
     */
    private int lastKnownDistance;
    /**
     * Distance from the newest good fix to the spot minus that fix's accuracy, floored at 0, or -1
     * when there is no spot or no good fix.
     */
    private int lastKnownNetworkDistance;
    /**
     * Set to 1 only during the run call that takes the first fix of a new spot, and cleared at the
     * start of each run switch.
     */
    private int newParkingSpotAcquired;

    private boolean walkingDetected;

    /**
     * elapsedRealtime deadline ten minutes after the latest approach; 0 means no approach since
     * the last reset, which the Bluetooth rule requires.
     */
    private long approachTimer;
    private int approachReason;
    /**
     * One-shot flag that getApproachChange reads and clears.
     */
    private int approachChange;

    private boolean firstRun = true;
    boolean approachFlag = false;
    private boolean approach = false;
    private boolean wifiState = false;
    /**
     * Approach radius in metres, set through setApproachDistance.
     */
    private int approachDistanceThreshold = 100;
    private int runInterval = 15;

    /**
     * Result of the previous travel check; when true, the next check considers both location lists
     * even if neither just grew.
     */
    private boolean drivingGps = false;

    private String status = "";
    private String statusMessage = "";

    /**
     * Fixes with accuracy worse than 150 m. Entries are in time order, and each one after the
     * first lies more than 50 m from the entry before it.
     */
    Vector<Location> poorLocations;
    /**
     * Fixes with accuracy of 150 m or better, kept under the same ordering and spacing rule as
     * poorLocations.
     */
    Vector<Location> goodLocations;

    /**
     * driveDetected from the previous call, so a true value with driveDetected now false means
     * drive detection has just ended.
     */
    boolean lastDriving = false;

    /**
     * Wall-clock milliseconds of the last history trim; fixes timed at or before it are not
     * stored.
     */
    private long lastResetTime;

    /**
     * Delta table read by decodeString. The rest of the class also passes its entries as the
     * lengths and offsets for decodeString.
     */
    private static final byte[] encodedTable = {85, 2, -92, 36, 15, -8, 14, -12, 6, -6, -38, 14, -12, 37, 47, -8, 14, -16, -68,
            49, 32, 5, -9, 12, -10, 7, 0, 22, 19, 2, -83, 34, 48, 1, 3, -2, -13, 3, 6, -71, 35, 43, 10, -15, 16, -4, 1,
            6, -11, -71, 14, -12, 10, 4, -50, 80, 0, -77, 56, 11, 12, 0, -1, 6, -6, 1, 1, 75, -21, 12, 0, -1, 6, -6,
            -70, 85, -4, 1, -78, 71, -4, 18, -81, 71, 13, -2, -1, -76, 68, -1, 18, -81, 14, -12, 40, 10, 4, -50, 80, -8,
            1, -69, 1, 1, 14, 1, 1, 17, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 15, -8, 14, -12, 6, -6, -38, 14, -12, 35,
            51, -20, -14, 32, 5, -19, -27, 38, -6, 18, -10, -1, -68, 68, 13, -1, -10, 14, 15, -8, 14, -12, 6, -6, -38,
            14, -12, 47, 24, 16, 4, -7, 4, -6, -74, 69, 6, 11, 2, -18, 14, -10, 3, 14, -12, 14, -12, 34, 48, 1, 3, -2,
            -13, 3, 6, -71, 70, 10, -12, 2, 11, -6, 0, -67, 14, -12, 10, 4, -50, 80, 0, -77, 37, 15, -8, 14, -12, 6, -6,
            -38, 14, -12, 36, 38, -6, 18, -10, 3, 6, -6, 22, -58, 35, 1, -13, 16, -83, 84, -13, 16, -33, 36, -6, -36,
            38, 7, -14, 14, 5, -20, 12, -75, 10, 4, -50, 80, 0, -77, 46, 21, 25, -22, 4, -68, 81, -14, 18, -6, -5, 0,
            -13, 16, -83, 88, -13, -2, 4, -72, 84, 2, -18, 20, -14, -68, 14, -12, 34, 48, 1, 3, -2, -13, 3, 3, -68, 69,
            6, 11, -17, 2, 11, -6, 0, -67, 14, -12, 10, 4, -50, 80, 0, -77, 37, 15, -8, 14, -12, 6, -6, -38, 14, -12,
            77, 4, 0, -6, -70, 34, 35, 1, -13, 16, -83, 84, -13, 16, -50, 48, 1, 3, -2, -13, 3, 6, -35, 38, 11, 2, -18,
            14, -10, 3, -68, 44, -4, 9, 4, -8, 12, -11, 6, -50, -25, 15, -8, 14, -12, 6, -6, -38, 14, -12, 35, 51, -48,
            45, 0, 1, -8, -1, 18, -14, 0, 12, -4, 22, 19, 2, -83, 34, 48, 1, 3, -2, -13, 3, 6, -71, 52, 35, -16, 1, 2,
            10, -1, 14, -88, 79, -8, -3, 18, -81, 14, -12, -13, 16, -83, 66, 16, 1, 3, -2, -13, 3, 6, -71, 22, 19, 2,
            -83, 34, 48, 1, 3, -2, -13, 3, 6, -71, 34, 48, 1, 3, -2, -13, 3, 6, -71, 69, 2, 16, -14, -1, 18, -14, 0,
            -67, 14, -12, 6, -77, 85, -14, 8, -75, 66, 22, -12, 14, -85, 14, -12, 10, 4, -50, 80, 0, -77, 37, 15, -8,
            14, -12, 6, -6, -38, 14, -12, 71, -4, 19, 2, -83, 78, -11, 25, -22, 4, -68, 81, -14, 18, -6, -5, 0};
    /**
     * Used once, combined with a bit mask, as the table offset for the status text when the
     * maybe-parked state is entered.
     */
    private static int decodeKey = 204;


    /**
     * Resets counters and approach data, and creates the point objects and both location lists. It
     * leaves state and parkingSpot alone. The closing trim on the empty lists only stamps
     * lastResetTime, so fixes timed before init are never stored.
     */
    public void init() {
        approachingToCarState = 0;
        approachingToCarState2 = 0;
        approachingToCarCounter = 0;
        parkingSampleCount = 0;
        parkAccuracy = 0;
        lastResetTime = 0;
        gpsOnUntil = 0;
        movementCounter = 0;

        candidatePoint = new Point(0,0);
        lastPoint = new Point(0,0);
        referencePoint = new Point(0,0);
        approachPoint = new Point(0,0);

        fastSpeedCounter = 0;
        mDriveCounter = 0;

        // Starting at -1 makes the first GPS distance set both previousDistance and
        // distanceFromCar, so the approach counter sees no jump from zero.
        distanceFromCar = -1;
        approachDistance = -1;
        previousDistance = 0;
        parkCandidateTime = 0;
        lastKnownNetworkDistance = -1;
        currentDistance = 10000;
        newParkingSpotAcquired = 0;
        walkingDetected = false;
        approachReason = -1;
        approachChange = 0;
        approachFlag = false;

        nextGpsOnTime = 0;

        poorLocations = new Vector<Location>();
        goodLocations = new Vector<Location>();

        trimLocationHistory();
    }

    /**
     * Restores the saved state. parkingSpot is created here and not in init, and the averaging
     * sums are seeded as one sample at that spot. startTime and totalGpsOnTime restart, so the GPS
     * percentage counts from this call.
     */
    public void set_state(int state, int previousState, float latitude, float longitude, long time, long gpsOnUntil,
                          int parkingSampleCount, long parkingTime, int maxDistanceFromCar, boolean walking,
                          int lastKnownDistanceFromCar, int approachingTimer) {
        // restore externally saved state
        this.state = state;
        this.previousState = previousState;
        parkingSpot = new Point(latitude,longitude);

        sumLat = latitude;
        sumLong = longitude;
        averageCount = 1;

        startTime = SystemClock.elapsedRealtime();
        totalGpsOnTime = 0;

        this.parkingSampleCount = parkingSampleCount;


        // Recomputed from the wall clock, so time spent while the algorithm was not running is
        // still counted.
        timeInParking = (System.currentTimeMillis() - parkingTime)/1000;

        this.parkingTime = parkingTime;
        this.maxDistanceFromCar = maxDistanceFromCar;

        walkingDetected = walking;

        this.lastKnownDistance = lastKnownDistanceFromCar;


        approachTimer = approachingTimer;

        nextGpsOnTime = 0;

    }


    /**
     * Always reports false.
     */
    public boolean isNetworkOn(){
        return false;
    }

    public String getStatus() {
        return status;
    }


    /**
     * True when approach is enabled by setApproach or by the debug flag, Wi-Fi is off, and the
     * spot was taken with GPS accuracy (not -1).
     */
    final boolean isApproachActive() {
        boolean flag=approach ||
                (MobilityService.mDebugMode & MobilityService.DEBUG_PARK_ALL_OVER)>0;
        return  flag && !wifiState && parkAccuracy!=-1;
    }

    /**
     * True only when a network distance exists and is below the approach radius.
     */
    final boolean isNetworkDistanceClose() {
        return (lastKnownNetworkDistance == -1) ? false :
                lastKnownNetworkDistance<approachDistanceThreshold;
    }


    /**
     * Runs one sample. It updates step, drive and movement counters, schedules GPS for approach,
     * files the fix into the location histories, and estimates travel from how far the fixes are
     * spread. It then forces driving when needed, advances the state switch, and updates the
     * approach counter, reasons and timers. gpsAvailable equal to 1 marks latitude, longitude,
     * speed and accuracy as a valid fix.
     */
    public void run(boolean driveDetected, boolean unusedFlag, boolean btPaired,
                    int driveState, int walkState, int stepCount, int unusedStatus,
                    double latitude, double longitude, double speed, int gpsAvailable, int unused, float accuracy,
                    boolean charger, int distanceToParking, Location useThisLocation, boolean axisChanged, int sampleInt)

    {

        // status is rebuilt on every call from the settings and decoded separators, then extended
        // further down.
        status = runInterval + decodeString(encodedTable[26], encodedTable[88], 188) +
                approachDistanceThreshold + decodeString(encodedTable[26], encodedTable[88], 188) +
                approach + decodeString(encodedTable[1], -encodedTable[30], 289);


        // A new object is made each call because it can be stored as candidatePoint; reusing one
        // object would make the candidate follow later fixes.
        Point testPoint = new Point(0,0);
        testPoint.Lat = latitude;
        testPoint.Long = longitude;

        // A fast sample with unchanged coordinates neither adds to the counter nor resets it; any
        // slow or GPS-less sample resets it.
        if (speed > 5 && gpsAvailable==1) {
            if (previousLat != latitude || previousLong != longitude) {
                ++movementCounter;
            }
        } else {
            movementCounter = 0;
        }

        previousLat = latitude;
        previousLong = longitude;

        // The counter must climb past 15, which takes 16 step samples in a row from zero, before
        // walkState is forced to 1. Once the counter is saturated, each further step sample forces
        // it again.
        if (stepCount > 7) {
            fastSpeedCounter++;
            if (fastSpeedCounter > 15) {
                fastSpeedCounter = 15;
                walkState = 1; // walking
            }
        } else {
            if (fastSpeedCounter > 0) {
                fastSpeedCounter--;
            }
        }

        // Drive detection overrides walking, including the step-based forcing just above.
        if (driveDetected) {
            walkState = 0; // we are in a car so nobody is walking
        }

        // The drive threshold is lower, 90 instead of 120, when drive detection is active.
        int MAX_DRIVE_COUNTER = (driveDetected) ? 90:120;
        if (driveState == 1) {
            mDriveCounter = mDriveCounter + sampleInt;
            // The cap is MAX_DRIVE_COUNTER plus one sample, so a single sample without driveState
            // brings the counter back to exactly the threshold, which no longer passes the ">
            // MAX_DRIVE_COUNTER" tests. With driveDetected, MAX is 90 and sampleInt 15, so the cap
            // is 105 and one quiet sample drops it to 90.
            if (mDriveCounter > MAX_DRIVE_COUNTER+sampleInt) {
                mDriveCounter = MAX_DRIVE_COUNTER+sampleInt;
            }
        } else {
            if (mDriveCounter > 0) {
                mDriveCounter = mDriveCounter - sampleInt;
                if (mDriveCounter < 0) {
                    mDriveCounter = 0;
                }
            }
        }

        if (gpsOnUntil > SystemClock.elapsedRealtime()) {
            totalGpsOnTime++;
        }


        // While driving, a valid fix turns the GPS request off, so GPS stays on only until a fix
        // arrives.
        if (state == IAlgorithmConst.DRIVING_STATE) {
            // driving
            if (gpsAvailable==1) {
                gpsOnUntil = SystemClock.elapsedRealtime()-1000;
            }
        }



        // With an accurate fix in the far or near state, the next GPS check waits half a second
        // per metre beyond the approach radius.
        if (gpsAvailable == 1 && accuracy < 50 && (state == IAlgorithmConst.FAR_FROM_CAR_STATE || state == IAlgorithmConst.NEAR_CAR_STATE)) {
            int approachDistanceLeft = (int) getAbsDistance(testPoint, parkingSpot) - approachDistanceThreshold;
            if (approachDistanceLeft < 0) {
                approachDistanceLeft = 0;
            }
            // Integer halving comes first: 261 m from the spot with a radius of 100 leaves 161 m,
            // and 161/2 = 80 gives 80000 ms. Inside an open approach window the wait is at least
            // 60 s.
            long approachExtraTime = approachDistanceLeft / 2 * 1000L;
            if (approachTimer > SystemClock.elapsedRealtime() && approachExtraTime < 60000) {
                approachExtraTime = 60000;
            }
            nextGpsOnTime = SystemClock.elapsedRealtime() + approachExtraTime;

        }

        // Set to 1 only when a fix is added to a list that already held entries, so a single fix
        // never counts as travel.
        int newGood = 0;
        int newPoor = 0;

        // A null location falls through to the good branch, where nothing is stored.
        if (useThisLocation != null && useThisLocation.getAccuracy() > 150) {
            // location is not good enough

            if (poorLocations.size() == 0) {
                if (useThisLocation != null && useThisLocation.getTime() > lastResetTime) {
                    poorLocations.add(useThisLocation);
                }
            } else {
                if (useThisLocation != null && useThisLocation.getTime() > lastResetTime) {
                    Location lastLocation = poorLocations.lastElement();
                    // A fix is kept only if it is newer and more than 50 m from the last kept one,
                    // so the list records spread-out positions rather than jitter.
                    if (useThisLocation.getTime() > lastLocation.getTime() &&
                        getAbsDistance(useThisLocation, lastLocation) > 50) {
                        poorLocations.add(useThisLocation);
                        newPoor = 1;
                    }
                }
            }

        } else {
            // good location (accuracy up to 150) or no location

            if (goodLocations.size() == 0) {
                if (useThisLocation != null && useThisLocation.getTime() > lastResetTime) {
                    goodLocations.add(useThisLocation);
                }
            } else {
                if (useThisLocation != null && useThisLocation.getTime() > lastResetTime) {
                    Location lastLocation = goodLocations.lastElement();
                    if (useThisLocation.getTime() > lastLocation.getTime() &&
                            getAbsDistance(useThisLocation, lastLocation) > 50) {
                        goodLocations.add(useThisLocation);
                        newGood = 1;
                    }
                }
            }
        }


        // drop locations older than 10 minutes or beyond 60 entries, keeping at least one
        if (poorLocations.size() > 1) {
            while (poorLocations.firstElement().getTime()+(10*60*1000) < System.currentTimeMillis() || poorLocations.size() > 60) {
                poorLocations.remove(0);
                if (poorLocations.size() == 1) {
                    break;
                }
            }
        }

        if (goodLocations.size() > 1) {
            while (goodLocations.firstElement().getTime()+(10*60*1000) < System.currentTimeMillis() || goodLocations.size() > 60) {
                goodLocations.remove(0);
                if (goodLocations.size() == 1) {
                    break;
                }
            }
        }


        boolean carBluetoothDrivingSmall = false;
        // Travel is estimated only outside driving, since the driving state trims the histories on
        // every call.
        if (state != IAlgorithmConst.DRIVING_STATE){

            // how far the stored locations have spread beyond their accuracy
            double newGoodMaxDistance = -9999;
            // -9999 means no pair was measured, and it stays negative when a list has fewer than
            // two fixes.
            double newPoorMaxDistance = -9999;
            if (poorLocations.size() > 1) {
                for (int index1 = 0; index1 < poorLocations.size() - 1; ++index1) {
                    // The gap between the newest fix and an older one, less both accuracies, is
                    // positive only when the separation exceeds their combined uncertainty. For
                    // example, fixes 400 m apart with accuracies 60 and 80 give 260.
                    double testDistance = getAbsDistance(poorLocations.lastElement(), poorLocations.get(index1)) -
                            poorLocations.lastElement().getAccuracy() - poorLocations.get(index1).getAccuracy();
                    newPoorMaxDistance =
                            newPoorMaxDistance > testDistance ?
                                    newPoorMaxDistance : testDistance;
                }
            }

            if (goodLocations.size() > 1) {
                for (int index1 = 0; index1 < goodLocations.size() - 1; ++index1) {
                    double testDistance = getAbsDistance(goodLocations.lastElement(), goodLocations.get(index1)) -
                            goodLocations.lastElement().getAccuracy() - goodLocations.get(index1).getAccuracy();
                    newGoodMaxDistance =
                            newGoodMaxDistance > testDistance ?
                                    newGoodMaxDistance : testDistance;
                }
            }


                // Only a list that just grew contributes, or both lists when the previous call
                // flagged drivingGps.
                cellTravel = 0;

                if (newGood == 1 || drivingGps) {
                    cellTravel = newGoodMaxDistance;
                }
                if (newPoor == 1 || drivingGps) {
                    cellTravel = cellTravel > newPoorMaxDistance ? cellTravel : newPoorMaxDistance;
                }

                // drivingGps is cleared and re-derived by the chain below; the order sets the
                // priority, and only the first matching branch applies.
                drivingGps = false;

                // Bluetooth, charger and drive detection together force the driving state later in
                // this call, without setting drivingGps.
                if (btPaired == true && charger == true && driveDetected) {
                    carBluetoothDrivingSmall = true;
                    statusMessage = decodeString(28, encodedTable[14], 342);
                } else if (cellTravel > 250) {
                    drivingGps = true;
                    statusMessage = decodeString(encodedTable[250], encodedTable[14], 314);
                } else if (cellTravel > 0 && btPaired == true) {
                    drivingGps = true;
                    statusMessage = decodeString(encodedTable[271], encodedTable[14], 109);
                } else if (cellTravel > 0 && charger == true && driveDetected) {
                    drivingGps = true;
                    statusMessage = decodeString(encodedTable[158]-1, encodedTable[14], 458);
                } else if (driveDetected == true && mDriveCounter > MAX_DRIVE_COUNTER) {
                    drivingGps = true;
                    statusMessage = decodeString(28, encodedTable[343], 266);
                } else if (driveState == 1 && state == IAlgorithmConst.MAYBE_PARKED_STATE) {
                    drivingGps = true;
                    statusMessage = decodeString(-encodedTable[230], encodedTable[343], encodedTable[26]);
                } else if (driveState == 1 && mDriveCounter > MAX_DRIVE_COUNTER) {
                    drivingGps = true;
                    statusMessage = decodeString(encodedTable[158], encodedTable[343], 166);
                }

            // && binds tighter than ||, so this reads as (drivingGps && driveState == 1 &&
            // !wifiState) || !firstRun, and whenever firstRun is false the GPS is switched on for
            // 45 s regardless of drivingGps.
            if (drivingGps == true && driveState == 1 && !wifiState || !firstRun) {
                gpsOnUntil = SystemClock.elapsedRealtime() + 45000;
            }


            // After the GPS decision, cellTravel is overwritten with the larger spread of the two
            // lists, whether or not they grew; getCellTravel reports this value.
            cellTravel = newPoorMaxDistance > newGoodMaxDistance ? newPoorMaxDistance : newGoodMaxDistance;

        }


        // -1000 is the no-spot marker set by resetParking. For example, a good fix 180 m from the
        // spot with 60 m accuracy gives 120.
        if (parkingSpot.Lat != -1000 && goodLocations.size() > 0) {
            lastKnownNetworkDistance = (int)(getAbsDistance(goodLocations.lastElement(), parkingSpot));
            lastKnownNetworkDistance = (int)(lastKnownNetworkDistance - goodLocations.lastElement().getAccuracy());
            lastKnownNetworkDistance = Math.max(0, lastKnownNetworkDistance);
                if (isApproachActive()) {
                    status += decodeString(encodedTable[249], -encodedTable[30], 287);
                } else {
                    status += decodeString(encodedTable[27], -encodedTable[30], 188);
                }
        } else {
            lastKnownNetworkDistance = -1;
        }

        // When steps are seen recently near or far from the car and approach is active, an open
        // waiting window plays sound 8 once. Otherwise, a network distance inside the radius turns
        // GPS on for 30 s, and sound 6 plays only if GPS was off.
        if (fastSpeedCounter > 0 && (state == IAlgorithmConst.FAR_FROM_CAR_STATE || state == IAlgorithmConst.NEAR_CAR_STATE)) {
            if (isApproachActive()) {
                status += decodeString(encodedTable[84], encodedTable[42], encodedTable[84]);
                if (nextGpsOnTime > SystemClock.elapsedRealtime()) {
                    if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) {
                        Log.e(decodeString(encodedTable[42], -encodedTable[54], -encodedTable[54] | 0x45),
                                decodeString(encodedTable[58]-1, encodedTable[186], 397));
                    }
                    if (!soundPlayed) {
                        MobilityService.playSound(8);
                        soundPlayed = true;
                    }
                } else {
                    soundPlayed = false;

                    if ((lastKnownNetworkDistance < approachDistanceThreshold &&
                            lastKnownNetworkDistance != -1) || !firstRun) {
                        if (gpsOnUntil < SystemClock.elapsedRealtime()) {
                            MobilityService.playSound(6);
                        }
                        gpsOnUntil = SystemClock.elapsedRealtime() + 30000;
                        statusMessage = decodeString(encodedTable[84], encodedTable[343], 410);
                    }
                }
            }
        }


        // Walking clears the drive and movement counters, so driving must build up again from
        // zero.
        if (walkState == 1) {
            walkingDetected = true;
            mDriveCounter = 0;
            movementCounter = 0;
        }

        if (axisChanged) {
            mDriveCounter = 0;
        }

        // While driving, each call cuts both histories to their newest fix and advances
        // lastResetTime, so only fixes taken after driving count toward later travel.
        if (state == IAlgorithmConst.DRIVING_STATE) {
            trimLocationHistory();
        }


        // This can enter driving from any state. It happens before the switch, so the driving
        // case is evaluated in the same call.
        if (speed > 5 && gpsAvailable == 1 && accuracy < 50 && movementCounter > 5) {
            state = IAlgorithmConst.DRIVING_STATE;
            // Clears the approach and distance data; the parking spot itself is kept.
            resetParkingState();
        }

        if (carBluetoothDrivingSmall == true) {
            state = IAlgorithmConst.DRIVING_STATE;
            resetParkingState();
        }



        newParkingSpotAcquired = 0;

        switch (state) {
            case IAlgorithmConst.DRIVING_STATE:
                timeInParking = 0;
                parkingSampleCount = 0;
                movementCounter = 0;
                // Leaving driving needs drive detection off now, plus an axis change, walking, or
                // drive detection that was on in the previous call.
                if ((axisChanged || walkState == 1 || lastDriving == true) && driveDetected == false) {
                    state = IAlgorithmConst.MAYBE_PARKED_STATE;
                    walkingDetected = false;
                    timeInParking = 0;
                    // GPS is kept on for 120 s so the spot can be sampled.
                    gpsOnUntil = SystemClock.elapsedRealtime() + 120000;

                    statusMessage = decodeString(encodedTable[81], encodedTable[343], decodeKey | 0x10);

                    parkCandidateTime = SystemClock.elapsedRealtime();
                    parkingTime = System.currentTimeMillis();

                    // A valid, nearly stationary fix becomes the first sample at once, so the
                    // maybe-parked state starts with one sample.
                    if (gpsAvailable == 1 && speed < 2) {
                        MobilityService.playSound(9);
                        candidatePoint = testPoint;
                        parkingSampleCount = 1;

                        sumLat = testPoint.Lat;
                        sumLong = testPoint.Long;


                        averageCount = 1;
                        newParkingSpotAcquired = 1;

                        parkingSpot.Lat = testPoint.Lat;
                        parkingSpot.Long = testPoint.Long;
                        parkAccuracy = (int)accuracy;

                    }
                }
                break;

            case IAlgorithmConst.MAYBE_PARKED_STATE: // collecting the parking spot
                timeInParking = (System.currentTimeMillis() - parkingTime)/1000;

                if (gpsAvailable == 1 && speed < 2) {

                    // The first slow fix seeds the sums, the candidate point, the spot and the
                    // accuracy.
                    if (parkingSampleCount == 0) {
                        MobilityService.playSound(9);
                        parkingSampleCount = 1;
                        candidatePoint = testPoint;

                        sumLat = testPoint.Lat;
                        sumLong = testPoint.Long;

                        averageCount = 1;

                        newParkingSpotAcquired = 1;


                        parkingSpot.Lat = testPoint.Lat;
                        parkingSpot.Long = testPoint.Long;
                        parkAccuracy = (int)accuracy;

                        gpsOnUntil = SystemClock.elapsedRealtime() + 10000;

                    } else if (parkingSampleCount < 10) {

                        sumLat = sumLat + testPoint.Lat;
                        sumLong = sumLong + testPoint.Long;
                        averageCount++;

                        parkingSampleCount++;

                        parkAccuracy = parkAccuracy + (int)accuracy;

                        parkingSpot.Lat = sumLat/averageCount;
                        parkingSpot.Long = sumLong/averageCount;

                        gpsOnUntil = SystemClock.elapsedRealtime() + 10000;
                    }

                    // Measured against the first fix, so it shows drift from where sampling began.
                    currentDistance = getAbsDistance(testPoint, candidatePoint);
                } else {
                    // Losing the fix or moving after sampling began closes sampling, so no more
                    // fixes are averaged into the spot.
                    if (parkingSampleCount > 0) {
                        parkingSampleCount = 10;
                    }
                }

                // The count can be forced to 10 with fewer real fixes, but the division uses
                // averageCount, so the accuracy is averaged over real fixes only; a sum of 48 over
                // 4 fixes gives 12.
                if (walkingDetected && parkingSampleCount >= 4) {
                    parkAccuracy = (int)(parkAccuracy/averageCount);
                    state = IAlgorithmConst.PARKED_STATE;
                    gpsOnUntil = SystemClock.elapsedRealtime() - 1000;
                }

                // If both histories are empty, the spot keeps its current value while accuracy
                // becomes -1.
                if (walkingDetected && timeInParking > 120 && parkingSampleCount < 4) {
                    // no GPS in the parking lot, use current location
                    state = IAlgorithmConst.PARKED_STATE;
                    parkAccuracy = -1;

                    if (goodLocations.size() > 0 || poorLocations.size() > 0) {
                        if (goodLocations.size() > 0) {
                            parkingSpot.Lat = goodLocations.lastElement().getLatitude();
                            parkingSpot.Long = goodLocations.lastElement().getLongitude();
                        } else {
                            parkingSpot.Lat = poorLocations.lastElement().getLatitude();
                            parkingSpot.Long = poorLocations.lastElement().getLongitude();
                        }
                    }

                    gpsOnUntil = SystemClock.elapsedRealtime() - 1000;

                }


                // 900 s in maybe-parked without walking abandons the candidate and returns to the
                // initial state.
                if (walkingDetected == false && timeInParking > 900) {
                    mDriveCounter = 0;

                    state = IAlgorithmConst.INITIAL_STATE;

                    gpsOnUntil = SystemClock.elapsedRealtime() - 1000;

                    resetParkingState();
                }

                break;

            case IAlgorithmConst.PARKED_STATE: // walking away from the car

                timeInParking = (System.currentTimeMillis() - parkingTime)/1000;
                if (gpsAvailable == 1) {
                    currentDistance = getAbsDistance(testPoint, parkingSpot);
                }


                // timeInParking counts from the moment driving ended, so the time spent in
                // maybe-parked is included.
                if (timeInParking > 180) { // we walked for three minutes
                    state = IAlgorithmConst.NEAR_CAR_STATE;
                    mDriveCounter = 0;

                    trimLocationHistory();
                }

                break;

            case IAlgorithmConst.FAR_FROM_CAR_STATE: // ready to do approach
                timeInParking = (System.currentTimeMillis() - parkingTime)/1000;

                if (gpsAvailable == 1) {
                    currentDistance = getAbsDistance(testPoint, parkingSpot);

                    // The near threshold of 30 m and the far threshold of 50 m differ, so a user
                    // standing between them does not flip states.
                    if (currentDistance < 30) {
                        state = IAlgorithmConst.NEAR_CAR_STATE;
                    }
                }

                break;


            case IAlgorithmConst.NEAR_CAR_STATE: // near the car

                timeInParking = (System.currentTimeMillis() - parkingTime)/1000;

                if (gpsAvailable == 1) {
                    currentDistance = getAbsDistance(testPoint, parkingSpot);

                    if (currentDistance > 50) {
                        approachingToCarState = 0;
                        state = IAlgorithmConst.FAR_FROM_CAR_STATE;
                    }
                }

                break;

            default:
                break;
        }

        lastDriving = driveDetected;

        status += statusMessage;

        status += decodeString(encodedTable[1], -encodedTable[30], 289);

        // After a gap without GPS, distanceFromCar is -1, so the next fix sets both distances
        // equal and the first difference is zero.
        if (gpsAvailable == 1 && parkAccuracy != -1) {
            if (distanceFromCar != -1) {
                previousDistance = distanceFromCar;
                distanceFromCar = currentDistance;
            } else{

                previousDistance = currentDistance;
                distanceFromCar = currentDistance;
            }
            lastKnownDistance = (int)distanceFromCar;
        } else {
            distanceFromCar = -1;
        }

        // Within 1.5 times the radius (100*3/2 = 150 m by integer arithmetic), with a fix better
        // than 100 m and recent steps, each drop in distance adds up to 3. Outside that range, or
        // with no fix, the counter decays by 5 percent per call.
        if ((state == IAlgorithmConst.FAR_FROM_CAR_STATE || state == IAlgorithmConst.NEAR_CAR_STATE) && parkAccuracy != -1) {
            if (distanceFromCar < approachDistanceThreshold*3/2 && gpsAvailable == 1) {
                if (gpsAvailable == 1 && accuracy < 100) {
                    if (fastSpeedCounter > 0) {
                        double extra = previousDistance - distanceFromCar;

                        if (extra > 3) {
                            extra = 3;
                        } else if (extra < -3) {
                            extra = -3;
                        }
                        approachingToCarCounter += extra;
                    }
                }
            } else {
                approachingToCarCounter *= 0.95;
            }

            if (approachingToCarCounter < -15) {
                approachingToCarCounter = -15;
            }

            // The counter must exceed half the distance and 7.5: at 20 m a counter of 11 triggers,
            // but at 40 m it must pass 20.
            if (gpsAvailable == 1 && distanceFromCar < approachDistanceThreshold &&
                    approachingToCarCounter > distanceFromCar/2 && approachingToCarCounter > 7.5) {
                approachingToCarState2 = 1;
                approachReason = APPROACH_REASON_APPROACHING;
            } else {
                approachingToCarState2 = 0;
            }
            // Capping at the distance means that 5 m from the car a counter of 9 becomes 5.
            if (approachingToCarCounter > distanceFromCar && distanceFromCar != -1) {
                approachingToCarCounter = distanceFromCar;
            }

            if (approachingToCarCounter == 0) {
                approachingToCarState2 = 0;
            }
        } else {
            // Outside the far and near states, or with a spot lacking GPS accuracy, the counter
            // starts again from zero.
            approachingToCarCounter = 0;
        }

        // previousState still holds the last call's final state here, so this catches a
        // far-to-near change made in this call.
        if (previousState == IAlgorithmConst.FAR_FROM_CAR_STATE && state == IAlgorithmConst.NEAR_CAR_STATE && timeInParking > 180) { // we are near the car
            approachingToCarState = 1;
        }

        if ((state == IAlgorithmConst.FAR_FROM_CAR_STATE || state == IAlgorithmConst.NEAR_CAR_STATE) && parkAccuracy != -1) {
            // This applies only inside the ten-minute window after an earlier approach, with steps
            // seen and the car under 8 m away.
            if (timeInParking > 180 && approachTimer > SystemClock.elapsedRealtime() &&
                    fastSpeedCounter > 0 && gpsAvailable == 1 && distanceFromCar < 8) {
                approachingToCarState2 = 1; // almost on top of the car
                approachReason = APPROACH_REASON_SUDDENLY_NEAR;
            }


            // With approachTimer 0, this applies only before any approach since the last reset.
            if (timeInParking > 180 && approachTimer == 0 && gpsAvailable == 1 &&
                    distanceFromCar < 40 && btPaired) {
                approachingToCarState2 = 1; // near the car with bluetooth paired
                approachReason = APPROACH_REASON_BT;
            }
        }


        // approachReason persists until a reset, so the same tag is appended on every later call.
        if (approachReason == APPROACH_REASON_BT) {
            status += decodeString(encodedTable[250], encodedTable[94]-1, 435);
        } else if (approachReason == APPROACH_REASON_SUDDENLY_NEAR) {
            status += decodeString(29, encodedTable[94]-1, encodedTable[263]-1);
        } else if (approachReason == APPROACH_REASON_APPROACHING) {
            status += decodeString(-encodedTable[230], -encodedTable[230]|6, encodedTable[248]);
        }


        // Each approach restarts the ten-minute window; the distance and position are recorded
        // only for the first approach inside a window.
        if (approachingToCarState2 == 1) {

            approachTimer = SystemClock.elapsedRealtime() + 600000; // in 10 minutes

            if (approachDistance == -1 && gpsAvailable == 1) {
                approachDistance = distanceFromCar;
                approachChange = 1;
                approachPoint.Lat = testPoint.Lat;
                approachPoint.Long = testPoint.Long;
            }
        }

        // Inside the window, a change of more than 25 m re-records the point, for example from 30
        // m to 60 m. After the window expires approachDistance returns to -1, so the next approach
        // records afresh.
        if (approachTimer > SystemClock.elapsedRealtime()) {
            if (approachDistance > 0 && distanceFromCar > 0 && Math.abs(approachDistance - distanceFromCar) > 25 &&
                    gpsAvailable == 1 ) {
                approachDistance = distanceFromCar;
                approachChange = 1;
                approachPoint.Lat = testPoint.Lat;
                approachPoint.Long = testPoint.Long;
            }
        } else {
            approachDistance = -1;
        }

        previousState = state;
    }


    /**
     * Keeps only the newest fix in each list and stamps the wall-clock time. Location.getTime is
     * in UTC milliseconds, so fixes at or before the stamp are rejected later.
     */
    private void trimLocationHistory(){
        if (poorLocations.size() > 0) {
            Location lastLocation = poorLocations.lastElement();
            poorLocations.removeAllElements();
            poorLocations.add(lastLocation);
        }

        if (goodLocations.size() > 0) {
            Location lastLocation = goodLocations.lastElement();
            goodLocations.removeAllElements();
            goodLocations.add(lastLocation);
        }

        lastResetTime = System.currentTimeMillis();
    }

    /**
     * Clears the approach and distance data and trims the histories, but leaves parkingSpot, state
     * and walkingDetected unchanged.
     */
    private void resetParkingState(){
        approachingToCarState = 0;
        approachingToCarState2 = 0;
        approachingToCarCounter = 0;
        previousDistance = 0;
        currentDistance = 10000;
        parkingSampleCount = 0;
        timeInParking = 0;
        parkCandidateTime = 0;
        maxDistanceFromCar = -1;
        lastKnownDistance = -1;
        lastKnownNetworkDistance = -1;
        approachTimer = 0;
        approachReason = -1;
        approachChange = 0;

        referencePoint.Lat = 0;
        referencePoint.Long = 0;
        lastPoint.Lat = 0;
        lastPoint.Long = 0;

        previousLat = 0;
        previousLong = 0;

        trimLocationHistory();
    }

    /**
     * Converts both Locations to points and measures with the point version, so it also updates
     * mDebugDistance.
     */
    public static double getAbsDistance(Location pointA, Location pointB) {
        return getAbsDistance(
                new Point(pointA.getLatitude(), pointA.getLongitude()),
                new Point(pointB.getLatitude(), pointB.getLongitude()));
    }

    public static double getAbsDistance(Location pointA, Point pointB) {
        return getAbsDistance(
                new Point(pointA.getLatitude(), pointA.getLongitude()), pointB);
    }

    /**
     * Uses the spherical law of cosines: the central angle is acos(sin·sin + cos·cos·cos Δlong),
     * multiplied by a 6371000 m radius. Points 0.001° of latitude apart on one meridian come out
     * about 111 m apart. Clamping stops rounding from pushing the argument past 1 for identical
     * points, which would make acos return NaN.
     */
    public static double getAbsDistance(Point pointA, Point pointB) {
        double x1 = pointA.Lat/180*Math.PI;
        double x2 = pointB.Lat/180*Math.PI;
        double y1 = pointA.Long/180*Math.PI;
        double y2 = pointB.Long/180*Math.PI;

        double in1 = Math.sin(x1) * Math.sin(x2) + Math.cos(x1) * Math.cos(x2) * Math.cos(y2 - y1);
        if (in1 > 1) in1 = 1;
        if (in1 < -1) in1 = -1;
        double d1 = Math.acos(in1) * earthRadius;

        double diffLat = (pointA.Lat-pointB.Lat);
        double diffLong = (pointA.Long-pointB.Long);

        // A flat estimate at 111120 m per degree, ignoring the shrinking of longitude toward the
        // poles; it is stored only for debugging.
        double linearDistance = Math.sqrt(diffLat*diffLat+diffLong*diffLong)*111120;  // comparison distance

        mDebugDistance[1] = linearDistance;
        mDebugDistance[0] = Math.abs(d1);
        return StrictMath.abs(d1);
    }

    /**
     * Does the same two calculations as getAbsDistance but only stores them in mDebugDistance.
     */
    public static void CalcDebugDistance(Point pointA, Point pointB) {
        double x1 = pointA.Lat/180*Math.PI;
        double x2 = pointB.Lat/180*Math.PI;
        double y1 = pointA.Long/180*Math.PI;
        double y2 = pointB.Long/180*Math.PI;

        // Clamped as in getAbsDistance, so rounding cannot push the acos argument past 1.
        double d1 = Math.acos(Math.max(-1, Math.min(1, Math.sin(x1) * Math.sin(x2) + Math.cos(x1) * Math.cos(x2) * Math.cos(y2 - y1)))) * earthRadius;

        double diffLat = (pointA.Lat-pointB.Lat);
        double diffLong = (pointA.Long-pointB.Long);

        double linearDistance = Math.sqrt(diffLat*diffLat+diffLong*diffLong)*111120;  // comparison distance

        mDebugDistance[1] = linearDistance;
        mDebugDistance[0] = Math.abs(d1);
    }


    /**
     * Returns the shared array itself, so the caller sees any later overwrites.
     */
    public static double[] getDebugDistance() {
        return mDebugDistance;
    }

    public int getState() {
        return state;
    }

    public int getApproachingToCarState() {
        return approachingToCarState;
    }

    public int getApproachingToCarState2() {
        return approachingToCarState2;
    }

    public int getDistanceFromCar() {
        return (int)distanceFromCar;
    }

    /**
     * Read-and-clear: after it returns 1, later calls return 0 until run records a new approach
     * point.
     */
    public int getApproachChange() {
        if (approachChange == 1) {
            approachChange = 0;
            return 1;
        } else {
            return 0;
        }
    }

    public int getMaxDistanceFromCar() {
        return (int)maxDistanceFromCar;
    }

    public int getGpsControlCommand() {
        if (gpsOnUntil > SystemClock.elapsedRealtime()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Seconds left until the GPS deadline; negative once it has passed.
     */
    public long getGpsOn() {

        return (gpsOnUntil-SystemClock.elapsedRealtime())/1000;
    }

    public int getApproachingToCarCounter() {
        return (int)approachingToCarCounter;
    }

    /**
     * Divides a count of run calls by elapsed seconds; zero seconds is treated as one to avoid
     * dividing by zero.
     */
    public int getGpsOnTimePercent() {
        long timeInS = (SystemClock.elapsedRealtime() - startTime)/1000;
        if (timeInS == 0) {
            timeInS = 1;
        }
        return (int)(totalGpsOnTime*100/timeInS);
    }

    public long getTotalGpsOnTime() {
        return totalGpsOnTime;
    }

    public long getTotalOnTime() {
        return (SystemClock.elapsedRealtime() - startTime)/1000;
    }

    public double getParkingSpotLat() {
        return parkingSpot.Lat;
    }

    public double getParkingSpotLong() {
        return parkingSpot.Long;
    }

    public double getApproachLat() {
        return approachPoint.Lat;
    }

    public double getApproachLong() {
        return approachPoint.Long;
    }

    public int getParkingStored() {
        return parkingSampleCount;
    }

    public long getTimeInParking() {
        return timeInParking;
    }

    public long getParkingTime() {
        return parkingTime;
    }

    public long getParkingAccuracy() {
        return parkAccuracy;
    }

    public long getDrivingCounter() {
        return mDriveCounter;
    }

    public int getLastKnownDistanceFromCar() {
        return lastKnownDistance;
    }

    public int getLastKnownNetworkDistanceFromCar() {
        return lastKnownNetworkDistance;
    }

    public int getNewParkingSpotAquired() {
        return newParkingSpotAcquired;
    }

    public boolean getWalkingWasDetected() {
        return walkingDetected;
    }

    public long getTimerSinceApproach1() {
        return approachTimer;
    }

    public int getApproachReason() {
        return approachReason;
    }

    /**
     * Milliseconds until the next approach GPS check, floored at zero.
     */
    public long getNextGpsOnTime1() {
        long difference = nextGpsOnTime - SystemClock.elapsedRealtime();
        if (difference < 0) {
            difference = 0;
        }

        return difference;
    }

    public int getParkAccuracy() {
        return parkAccuracy;
    }

    public double getCellTravel() {
        return cellTravel;
    }

    public boolean getDrivingGps() {
        return drivingGps;
    }

    /**
     * With parkCandidateTime reset to 0, this gives the seconds since boot.
     */
    public long getParkCandidateTime1() {
        return (SystemClock.elapsedRealtime() - parkCandidateTime)/1000;
    }

    /**
     * Logs the new value only when the logcat debug bit is set.
     */
    public void setApproach(boolean approach) {
        this.approach = approach;
        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) {
            Log.i(decodeString(encodedTable[1], -encodedTable[54],encodedTable[263] + 1),
                    decodeString(encodedTable[23], encodedTable[26], -encodedTable[221])+approach);
        }
    }

    public void setWifiState(boolean wifiState) {
        this.wifiState = wifiState;
        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) {
            Log.i(decodeString(encodedTable[1], -encodedTable[54], encodedTable[263] + 1),
                    decodeString(encodedTable[6], encodedTable[26], encodedTable[26] | 0xca)+wifiState);
        }
    }

    public Boolean getWifiState() {
        return wifiState;
    }

    public void setApproachDistance(int approachDistance) {
        this.approachDistanceThreshold = approachDistance;
        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
            Log.i(decodeString(encodedTable[1], -encodedTable[54], encodedTable[263] + 1),
                    decodeString(encodedTable[158] - 1, encodedTable[26], encodedTable[26] | 0x8e) + approachDistance);
        }
    }

    public void setRunInterval(int runInterval) {
        this.runInterval = runInterval;
        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
            Log.i(decodeString(encodedTable[1], -encodedTable[54], encodedTable[263] + 1),
                    decodeString(encodedTable[81], encodedTable[26], encodedTable[26] | 0xee) + runInterval);
        }
    }

    /**
     * Sets the -1000 marker that run checks before computing a network distance; the approach data
     * is untouched.
     */
    public void resetParking() {
        parkingSpot.Lat = -1000;
        parkingSpot.Long = -1000;
        parkingSampleCount = 0;
    }

    // each output byte is the previous one plus a table delta minus one
    private static String decodeString(int length, int offset1, int offset2) {
        // The first output byte is 115 minus offset1, and table reading starts at index 462 minus
        // offset2.
        int value = 115-offset1;
        byte[] table = encodedTable;
        // The increment and decrement together give an array one longer than length, so the result
        // has length+1 characters from length table reads; length 2, for example, gives 3.
        length++;
        int index = 462-offset2;
        int counter = 0;
        byte[] out = new byte[length];
        length--;
        while (true) {
            out[counter] = (byte)value;
            if (counter == length) {
                // The String(byte[], int) constructor makes each character from the byte with high
                // byte 0, so the values are read as 0 to 255.
                return new String(out, 0);
            }
            int tableValue = table[index];
            counter++;
            index++;
            value = value + tableValue - 1;
        }
    }
}
