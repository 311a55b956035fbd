/*
 * Turns a stream of accelerometer samples into activity flags for walking, driving, jumping,
 * movement, axis changes and a held drive position. init allocates the buffers and must run before
 * estimate, which is called once per sample. estimate takes the magnitude minus 9.8 and compares
 * it with a moving average. It classes each swing from peak to valley as a step, a drive swing or
 * a slight swing by its size, and keeps them in ring buffers whose running sums raise the walk and
 * drive flags. The getters read these states, and the dec and got methods count them down or clear
 * them, so the caller controls how long a flag stays set. axisChangeDiffSum, axisChangeDetected
 * and driveStreak are static, so every instance shares them.
 */
package fenronor.pd.service;

import java.util.Arrays;

/**
 * Class responsible for estimating user mobility
 */
public class MobilityEstimation {
    /**
     * Set to 5 by any sample whose magnitude is above 3, lowered by decMovement; getMovement
     * reports 1 while it is positive.
     */
    private int movementCount;
    private int jumpCount;
    /**
     * Set to 1 once stepSum reaches 60; only decWalking lowers it, not estimate.
     */
    private int walkFlag;

    /**
     * Number of nonzero slots in stepBuffer, which makes it the steps seen in the last 75 samples
     * rather than a running total.
     */
    private int stepCount;
    /**
     * Set to 1 once driveSum reaches 15; only decDriving lowers it.
     */
    private int driveFlag;
    private static int axisChangeDiffSum;
    private static boolean axisChangeDetected;

    // Filtering parameters
    private static int driveStreak = 0;
    /**
     * Scales the window lengths, giving 75 samples for steps and 100 for drive and slight swings
     * with the value 5, and sets the averaging weight to 1/25.
     */
    private int windowFactor;
    private double peakValue;
    private double valleyValue;
    private double average;
    /**
     * 1 while the code tracks a rising peak, -1 while it tracks a falling valley.
     */
    private int direction;
    private double stepSum;
    private int driveSum;
    private int slightSum;
    /**
     * Per-sample slots: a step weight between 3 and 6, or 1 for a drive or slight swing, or 0; the
     * matching sums hold the total of each window.
     */
    private double stepBuffer[];
    private int driveBuffer[];
    private int slightBuffer[];

    // Ring buffers
    private int stepRingIndex;
    private int driveRingIndex;
    private int slightRingIndex;

    // Find non-linear gravity acceleration change (performing jumps).
    private double lastMagnitude;

    // Check phone axis direction
    private double[] xHistory;
    private double[] yHistory;
    private double[] zHistory;


    /**
     * Allocates the ring buffers and 16-sample axis histories and resets the counters; estimate
     * indexes these arrays, so init must be called first.
     */
    public void init(){
        // Used to estimate mobility

        driveFlag = 0;
        direction = 1;
        peakValue = 0;
        valleyValue=0;
        walkFlag=0;
        movementCount = 0;

        stepRingIndex = 0;
        driveRingIndex = 0;
        slightRingIndex = 0;
        stepSum=0;
        driveSum = 0;
        slightSum = 0;

        //Filtering parameters
        lastMagnitude = 0;
        average = 0;
        windowFactor = 5;
        stepCount = 0;

        stepBuffer = new double[15 * windowFactor];
        driveBuffer = new int[20 *windowFactor];
        slightBuffer = new int[20 *windowFactor];

        Arrays.fill( stepBuffer, 0 );
        Arrays.fill( driveBuffer, 0);
        Arrays.fill( slightBuffer, 0);


        xHistory = new double[16];
        yHistory = new double[16];
        zHistory = new double[16];

        Arrays.fill( xHistory, 0 );
        Arrays.fill( yHistory, 0 );
        Arrays.fill( zHistory, 0 );
        axisChangeDiffSum = 0;

        axisChangeDetected = false;
    }

    /**
     * Handles one sample: updates the magnitude filter, expires the oldest ring slots, classifies
     * a finished swing, advances the rings, raises flags and updates the axis and position checks.
     */
    public void estimate(float x,float y,float z){

        // Magnitude filtering
        double weight = 1/(double)(5* windowFactor);
        // With windowFactor 5 the weight is 1/25 = 0.04, so each sample moves the exponential
        // average 4% toward its own value.
        double newWeight = 1 - weight;
        // Subtracting 9.8 removes the earth's gravity from the magnitude, so a device at rest
        // gives a value near 0.
        double magnitude = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        magnitude = magnitude - 9.8;

        // A rise of more than 1.5 between two samples sets jumpCount, which decJump counts
        // down over 10 calls.
        if (magnitude - lastMagnitude > 1.5){
            jumpCount = 10;
        }
        lastMagnitude = magnitude;
        // The average is updated before the peak and valley tests, so the sample that crosses it
        // is already part of it.
        average = (average * newWeight + magnitude * weight);

        if (magnitude > 3){
            movementCount = 5;
        }

        // Ring Buffer
        stepSum -= stepBuffer[stepRingIndex];
        // The slot under the ring index is emptied before this sample may write to it, so each sum
        // always covers exactly the window length.
        if (stepBuffer[stepRingIndex] > 0) {
            stepCount--;  //for step count
        }
        stepBuffer[stepRingIndex] = 0;

        driveSum -= driveBuffer[driveRingIndex];
        driveBuffer[driveRingIndex] = 0;
        // decSumDrive can lower driveSum without clearing its slots, so subtracting an expiring 1
        // could drop it below zero; the clamp keeps it at zero or more.
        if (driveSum < 0){
            driveSum = 0;
        }

        slightSum -= slightBuffer[slightRingIndex];
        slightBuffer[slightRingIndex] = 0;
        if (slightSum < 0){
            slightSum = 0;
        }

        if (direction == 1){
            if (magnitude > peakValue){
                peakValue = magnitude;
            }
            // A fall below the average ends the rise. The swing is peak minus valley: peak 4.5 and
            // valley 0.5 give 4.0, which counts as a step of weight 4; peak 1.0 and valley 0.3
            // give 0.7, which counts as a drive swing.
            if (magnitude < average){ // negative peak
                if (Math.abs(peakValue-valleyValue) > 3) {	// Step threshold
                    double stepWeight = Math.abs(peakValue-valleyValue);
                    stepWeight = Math.max(stepWeight, 1);
                    stepWeight = Math.min(stepWeight, 6);
                    stepBuffer[stepRingIndex] = stepWeight;
                    stepSum += stepWeight;
                    stepCount++;  // for step count
                } else if(Math.abs(peakValue-valleyValue) > 0.4){ // Drive threshold
                    driveBuffer[driveRingIndex] = 1;
                    driveSum += 1;
                }

                // This test is separate from the chain above, so every step or drive swing above
                // 0.2 is also recorded as slight.
                if  (Math.abs(peakValue-valleyValue) > 0.2){
                    slightBuffer[slightRingIndex] = 1;
                    slightSum += 1;
                }
                // The new valley search starts from the current sample, not from the old valley.
                direction = -1;
                valleyValue = magnitude;
            }
        } else if (direction == -1){
            if (magnitude < valleyValue){
                valleyValue = magnitude;
            }
            // Rising back above the average ends the valley, and the peak search restarts from
            // this sample.
            if (magnitude > average){
                direction = 1;
                peakValue = magnitude;
            }
        }
        // The indices advance on every call, stored or not, so each slot stands for one sample in
        // time.
        stepRingIndex +=1;
        driveRingIndex +=1;
        slightRingIndex +=1;

        if (stepRingIndex >= 15*windowFactor){
            stepRingIndex = 0;
        }
        if (driveRingIndex >= 20*windowFactor){
            driveRingIndex = 0;
        }
        if (slightRingIndex >= 20*windowFactor){
            slightRingIndex = 0;
        }

        // For example, ten steps of weight 6 or fifteen of weight 4 within 75 samples reach 60.
        if (stepSum >= 60){
            walkFlag = 1;
        }

        if (driveSum >= 15){
            driveFlag = 1;
        }

        // Axis
        axisChangeDiffSum = calcAxisDiff(xHistory);
        // Each axis adds 0 to 8, so the sum ranges from 0 to 24; the histories are compared before
        // the current sample is shifted in.
        axisChangeDiffSum += calcAxisDiff(yHistory);
        axisChangeDiffSum += calcAxisDiff(zHistory);

        // The flag stays true through later quiet samples until gotAxisChangeDetected clears it.
        if (axisChangeDiffSum > 15){
            axisChangeDetected = true;
        }


        // Minimums used for the upper (> 8) and maximums for the lower (< -8) position checks
        double yMinUpper = y;
        // These start at the current reading, and the loop below folds in the previous 15
        // readings, covering 16 samples in all.
        double xMinUpper = x;

        double yMaxLower = y;
        double xMaxLower = x;

        // Drive history
        for(int i=15;i>0;i--) {	//shift buffers
            // Shifts every entry one step older, dropping index 15, so index 0 can take the new
            // reading.
            xHistory[i] = xHistory[i-1];
            yHistory[i] = yHistory[i-1];
            zHistory[i] = zHistory[i-1];

            yMinUpper = Math.min(yMinUpper, yHistory[i]);
            xMinUpper = Math.min(xMinUpper, xHistory[i]);
            yMaxLower = Math.max(yMaxLower, yHistory[i]);
            xMaxLower = Math.max(xMaxLower, xHistory[i]);
        }

        xHistory[0] = x;	//save new reading
        yHistory[0] = y;
        zHistory[0] = z;

        // True when every one of the 16 y readings, or every one of the 16 x readings, is above 8,
        // or every one is below -8.
        if(yMinUpper > 8 || xMinUpper > 8 || yMaxLower < -8 || xMaxLower < -8){
            driveStreak = driveStreak + 1;
        } else {
            driveStreak = 0;
        }
        // Capped at 10, so getDrivePosition becomes true after 10 qualifying samples in a row and
        // false again on the first sample that fails.
        driveStreak = (driveStreak > 10)?10:driveStreak;
    }

    /**
     * Compares each of the 8 newest entries with the entry 8 places older and counts the pairs
     * that differ by more than 2 upward or downward. It returns the larger count, from 0 to 8; a
     * drop from 9 to 0 across the window gives eight diffs of -9 and returns 8.
     */
    public int calcAxisDiff(double[] history)
    {
        int totalPositive = 0;
        int totalNegative = 0;

        for (int i = 0; i <= 7; i++){
            double diff = history[i] - history[i + 8];

            if (diff > 2){
                totalPositive +=1;
            }
            if (diff < -2){
                totalNegative +=1;
            }
        }
        return totalPositive > totalNegative? totalPositive:totalNegative;
    }

    //Getters
    public int getMovement(){
        // The getters return 1 or 0 for a positive or zero counter.
        return movementCount > 0? 1:0;
    }
    public int getJump(){
            return jumpCount > 0? 1:0;
    }

    public int getSlightMovement(){
        return slightSum > 0? 1:0;
    }

    public int getAxisChangeDiffSum(){
        return axisChangeDiffSum;
    }

    public boolean getDrivePosition(){
        return driveStreak == 10;
    }

    public boolean getAxisChangeDetected(){
        return axisChangeDetected;
    }

    // clear and decrement methods
    public void gotAxisChangeDetected(){
        // Clears the shared static flag, so the detection is acknowledged for all instances.
        axisChangeDetected = false;
    }

    public void decMovement(){
        if (movementCount > 0){
            movementCount--;
        }
    }

    public void decJump(){
        if (jumpCount > 0){
            jumpCount--;
        }
    }

    public void decDriving(){
        if (driveFlag > 0){
            driveFlag--;
        }
    }

    /**
     * Lowers only the running sum; the slots still hold their 1s, so later expiry relies on the
     * clamp in estimate.
     */
    public void decSumDrive() {
        if (driveSum > 0) {
            driveSum--;
        }
    }

    public int getSumDrive() {
        return driveSum;
    }

    public int getDriveState(){
        return driveFlag > 0? 1:0;
    }

    public int getWalkState(){
        return walkFlag > 0? 1:0;
    }

    public void decWalking(){
        if (walkFlag > 0) {
            walkFlag--;
        }
    }

    public int getStepCount(){
        return stepCount;
    }
}
