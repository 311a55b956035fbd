/*
 * Classifies a stream of three-axis readings as still (state 0) or moving (state 1) from the
 * variance of their magnitude. init sets the tuning values and resets the state, so it must run
 * before detect. Each detect call updates an exponential mean and variance, then counts samples
 * toward either threshold. getState returns the latest decision.
 */
package fenronor.pd.service;

public class MobilityDetector {
	
	private double smoothing, varianceSmoothing;
	private int movingThreshold, stillThreshold;
	private double moveVarThreshold, stillVarThreshold;
	private int initialCount;
	
	private int state;
	private double mean, variance;
	private int movingCount, stillCount;
	
	public void init() {
		smoothing = 0.75;
		varianceSmoothing = 0.75;
		movingThreshold = 10;
		stillThreshold = 30;
		moveVarThreshold = 0.015;
		stillVarThreshold = 0.007;
		initialCount = 10;
		state = 0;
		// The mean starts at 10, taken from initialCount.
		mean = initialCount;
		variance = 0;
		movingCount = stillCount = 0;
	}
	
	public void detect(float x, float y, float z) {
		
		// Convert the data to a single number
		double currData = Math.sqrt(x * x + y * y + z * z);
		
		// EMA mean
		mean = smoothing * mean + (1 - smoothing) * currData;
		
		// EMA variance
		variance = varianceSmoothing * variance + (1 - varianceSmoothing) * (currData - mean) 
			* (currData - mean);
		
		// Now run the decision algorithm
		if (variance >= moveVarThreshold) {
			// movingCount is cleared only when either state is reached, so moving samples add up
			// even across still ones.
			movingCount++;
			stillCount = 0;
		} 
		
		if (variance < moveVarThreshold)
			stillCount++;
		
		// A variance below 0.007 adds two to stillCount in all, so 15 such samples reach 30, while
		// values from 0.007 to under 0.015 need 30.
		if (variance < stillVarThreshold)
			stillCount++;
		
		if (movingCount >= movingThreshold) {
			state = 1;
			movingCount = 0;
			stillCount = 0;
		}
		
		if (stillCount >= stillThreshold) {
			state = 0;
			movingCount = 0;
			stillCount = 0;
		}
	}
	
	public int getState() {
		return state;
	}
}
