/*
 * Handles accelerometer events. Each event with at least three values is timestamped with elapsed
 * realtime, feeds a running interval average and a largest-gap record in the static
 * MobilityService state and counters, and advances a batch counter. The average sets batchSize,
 * and only one sample per batch reaches the estimator and then the detector. With the
 * DEBUG_LOG_FILE bit set, every sample and every batched sample are appended as text lines to two
 * buffers on the service. Each buffer goes to its own writer at most once a minute. Handler time
 * is added to processingNanos while mobilityStatus is neither 0 nor 3.
 */
package fenronor.pd.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/**
 * Samples accelerometer events, logs them and feeds the estimator and the detector.
 */
final class AccelerometerListener implements SensorEventListener {
	/**
	 * The service reference is used only for the two log buffers and their flush times.
	 */
	AccelerometerListener(MobilityService service) { this.service = service; }
	
	public final void onSensorChanged(final SensorEvent evt) {
		// Events with fewer than three values are ignored entirely, including the time accounting.
		if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (evt.values.length >= 3) {
				// Taken before any work, so the accounted time includes logging, file writes and
				// estimation.
				final long startNanos = System.nanoTime();
				// Logs to logcat only when the DEBUG_LOGCAT_OUTPUT bit is set in mDebugMode.
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) Log.i(decode(stringTable[29] + 1, stringTable[64] + 1, stringTable[40]), getClass().getName() + decode(50, stringTable[132], stringTable[132] - 2));
				
				// elapsedRealtime counts from boot and is not moved by wall-clock changes, so
				// intervals stay meaningful.
				MobilityService.state.lastSensorTime = SystemClock.elapsedRealtime();
				// A prevSensorTime of -1 means there is no earlier sample, so the first event adds
				// no interval.
				if (MobilityService.state.prevSensorTime != -1) {
					MobilityService.state.sampleIntervalSum += (MobilityService.state.lastSensorTime - MobilityService.state.prevSensorTime);
					MobilityService.state.sampleCount++;
				}
				// Every 20 intervals, the average interval is recomputed and the sum and count
				// restart from zero.
				if (MobilityService.state.sampleCount == 20) {
					final long count = MobilityService.state.sampleCount;
					final long prevAvg = MobilityService.state.avgInterval;
					if (count > 0) {
						// Integer division: a sum of 610 ms over 20 intervals gives an average of
						// 30.
						MobilityService.state.avgInterval = MobilityService.state.sampleIntervalSum / count;
					}
					MobilityService.state.sampleIntervalSum = 0;
					MobilityService.state.sampleCount = 0;
					
					// batchSize uses the average from the previous 20-sample window, not the one
					// just computed, and stays unchanged while that average is 0. A previous
					// average of 30 ms gives 200 / 30 = 6.67, rounded to 7.
					if (prevAvg > 0) {
						MobilityService.state.batchSize = (int)(200.0 / prevAvg + 0.5);
					}
				}
				// Keeps the largest gap between consecutive samples; the > 0 test skips the -1
				// start value.
				if (MobilityService.state.prevSensorTime > 0 && MobilityService.state.lastSensorTime - MobilityService.state.prevSensorTime > MobilityService.counters.maxGap) MobilityService.counters.maxGap = MobilityService.state.lastSensorTime - MobilityService.state.prevSensorTime;
				// Updated only after both the interval and the gap have used the old value; moving
				// it earlier would make both differences zero.
				MobilityService.state.prevSensorTime = MobilityService.state.lastSensorTime;
				// Counts every accepted event, batched or not, until the batch test below resets
				// it.
				MobilityService.state.batchCounter++;

				// With file logging on, every raw sample is buffered, and the buffer is written at
				// most once per 60 s.
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOG_FILE) > 0) {
					MobilityService.state.accelX = evt.values[0];
					MobilityService.state.accelY = evt.values[1];
					MobilityService.state.accelZ = evt.values[2];
					// Each line holds the time, the three axis values and currentLevel, joined and
					// ended by decoded pieces.
					final String log = String.valueOf(MobilityService.state.lastSensorTime) + decode(stringTable[12], stringTable[12] | 56, stringTable[31]) +
							String.valueOf(MobilityService.state.accelX) + decode(stringTable[12], stringTable[12] | 56, stringTable[31]) +
							String.valueOf(MobilityService.state.accelY) + decode(stringTable[12], stringTable[12] | 56, stringTable[31]) +
							String.valueOf(MobilityService.state.accelZ) + decode(stringTable[12], stringTable[12] | 56, stringTable[31]) +
							String.valueOf(MobilityService.counters.currentLevel) + decode(stringTable[12], stringTable[12] | 49, 99);
					service.pendingLog += log;

					// Flush timing uses wall-clock time, unlike the sample timestamps.
					if (System.currentTimeMillis() - service.lastLogFlush > 60000) {
						try {
							// When writer is null, openLog runs instead and the buffered text waits
							// for the next flush.
							if (MobilityService.logger.writer != null) {
								MobilityService.logger.writer.write(service.pendingLog);
								service.pendingLog = "";
							}
							else {
								MobilityService.openLog();
							}
							// Set even when openLog ran instead of a write, so the next attempt
							// waits another 60 s.
							service.lastLogFlush = System.currentTimeMillis();
						}
						catch (IOException e) {
							e.printStackTrace();
							MobilityService.mExceptions++;
							MobilityService.mExceptionStr = decode(-stringTable[35], 129, stringTable[12]);
							// After a failed write, the buffered lines are dropped rather than
							// retried.
							service.pendingLog = "";
						}//catch
					}
				}//if

				// Only every batchSize-th sample reaches the estimator; batchCounter then restarts
				// from zero.
				if (MobilityService.state.batchCounter >= MobilityService.state.batchSize) {
					// With batchSize 7, the counter builds from 1 to 7 and the seventh event
					// passes; a batchSize of 1 or less lets every event through.
					MobilityService.state.batchCounter = 0;
					MobilityService.state.accelX = evt.values[0];
					MobilityService.state.accelY = evt.values[1];
					MobilityService.state.accelZ = evt.values[2];
				
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOG_FILE) > 0) {
						final String log = String.valueOf(MobilityService.state.lastSensorTime) + decode(stringTable[12], stringTable[12] | 56, stringTable[31]) +
								String.valueOf(MobilityService.state.accelX) + decode(stringTable[12], stringTable[12] | 56, stringTable[31]) +
								String.valueOf(MobilityService.state.accelY) + decode(stringTable[12], stringTable[12] | 56, stringTable[31]) +
								String.valueOf(MobilityService.state.accelZ) + decode(stringTable[12], stringTable[12] | 56, stringTable[31]) +
								String.valueOf(MobilityService.counters.currentLevel) + decode(stringTable[12], stringTable[12] | 49, 99);
						// This second buffer holds only the batched samples and is flushed to
						// writer2 on its own 60 s timer.
						service.pendingSensorLog += log;
					
						if (System.currentTimeMillis() - service.lastSensorFlush > 60000) {
							try {
								if (MobilityService.logger.writer2 != null) {
									MobilityService.logger.writer2.write(service.pendingSensorLog);
									service.pendingSensorLog = "";
								}
								else {
									MobilityService.openLog();
								}
								service.lastSensorFlush = System.currentTimeMillis();
							}
							catch (IOException e) {
								e.printStackTrace();
								MobilityService.mExceptions++;
								MobilityService.mExceptionStr = decode(stringTable[34] - 1, 56, stringTable[12]);
								service.pendingSensorLog = "";
							}//catch
						}
					}//if
				
					// Both receive the values of this sampled event, the estimator first.
					MobilityService.estimator.estimate(MobilityService.state.accelX, MobilityService.state.accelY, MobilityService.state.accelZ);
					MobilityService.detector.detect(MobilityService.state.accelX, MobilityService.state.accelY, MobilityService.state.accelZ);
				}
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) Log.i(decode(stringTable[29] + 1, stringTable[64] + 1, stringTable[40]), getClass().getName() + decode(stringTable[64] + 1, stringTable[12], stringTable[12] | 77));
				
				// account processing time while on battery
				if (MobilityService.counters.mobilityStatus != 0 && MobilityService.counters.mobilityStatus != 3) {
					MobilityService.counters.processingNanos += (System.nanoTime() - startNanos);
				}
			}
		}
	}
	/**
	 * Accuracy changes are ignored.
	 */
	public final void onAccuracyChanged(Sensor s, int value) {;}

	/**
	 * Decodes a string from the encoded table.
	 */
	private static String decode(int length, int index, int seed) {
		// Builds length + 1 bytes, so length 0 gives one byte. The first byte is 109 - seed, and
		// each later byte is the previous one minus the next table entry minus 3, starting at
		// entry index + 4.
		int current = 109 - seed;
		index += 4;
		final byte[] table = stringTable;
		length++;
		int pos = 0;
		final byte[] out = new byte[length];
		// length is raised to size the array and then lowered back, so it ends as the index of the
		// last byte.
		length--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = index;
			delta = current;
			emit = false;
		}
		else {
			emit = true;
		}
		while (true) {
			if (emit) {
				// current is an int and may leave byte range; the cast keeps its low eight bits.
				out[pos] = (byte) current;
				if (pos == length) {
					// This String constructor takes each byte as the low eight bits of a char with
					// high byte 0, so no charset decoding happens.
					return new String(out, 0);
				}
				previous = current;
				pos++;
				delta = table[index];
				emit = false;
				continue;
			}
			// The index moves forward before the next byte is computed, so each table entry is
			// used once.
			index++;
			current = previous - delta - 3;
			emit = true;
		}
	}

	/**
	 * Shared by every decode call; callers also pass entries of it as arguments, so changing one
	 * entry can alter several strings.
	 */
	private static final byte[] stringTable = {93, -48, -16, 52, -80, 41, -37, -3, -5, -10, 4, -16, 0, -1, 5, -18, 12, -16, 42, -52, 14, -12, -9, 37, -32, -13, -4, 12, -12, 6, -16, 65, -68, -2, 24, -21, -12, -8, 1, -6, 44, -40, 4, -16, 4, -1, -2, 65, -72, -22, 12, -14, 81, -48, 10, -9, -11, 5, 20, 9, 36, -30, -21, -4, 48, -37, -3, 20, -38, 5, -3, -1, -16, 41, -38, -6, 4, 52, -76, 2, 6, -14, 12, -80, 41, -37, -3, -5, -10, 4, -16, 0, -1, 5, -18, 12, -16, 42, -52, 14, -12, -9, 37, -32, -13, -4, 12, -12, 6, -16, 65, -68, -2, 24, -21, -12, -8, 1, -6, 44, -40, 4, -16, 4, -1, -2, 65, -72, -12, -9, 12, -16, 79, 36, -30, -21, -4, 48, -37, -3, 17, -38, 6, -1, 24, -38, 5, -3, -1, -16, 41, -38, -6, 4};
  private MobilityService service;
}
