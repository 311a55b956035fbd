/*
 * Collects parking, traffic and device figures through setter calls, then reports them to a server
 * on a background thread started by run. That thread waits for a data connection, numbers the
 * attempt with a per-type trial counter and calls buildRequest, which picks one of four request
 * formats by type, at most ten times until a reply arrives. The worker, the setters and the
 * read-and-reset getters share the fields: the traffic sample list is synchronized, and result,
 * bytes and cpuTime are changed only while holding the object's lock. Wake and Wi-Fi locks are
 * held from run until the worker ends.
 */
package fenronor.pd.service;

import fenronor.pd.common.util.EncodingUtil;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.ServerClient;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** This task reports the parking summary to the server.
 */
public class ParkingReporterTask
{
	private int myLat;
	private int myLong;
	private int distance;
	private String topic;
	private String taskName;
	private String deviceId;
	private String versionId;
	private String type;
	private long taskTime;
	private long parkAppUsed;
	private long parkPhoneUsed;
	private long parkDuration;
	private String extraInfo;
	/**
	 * Set by ParkDistance and read only by the spot branch of buildRequest; a null location leaves
	 * out all three of its fields.
	 */
	public Location AfterPark10minLocation = null;
	public Location AfterPark20minLocation = null;
	/**
	 * Written by the worker thread for two request types only, and handed out once by getResult,
	 * which clears it.
	 */
	private String result = null;
	/**
	 * Loaded from preferences in the constructor, raised by one per run of its type and wrapped
	 * from 100 back to 0, so it stays within 0 to 99; it is saved again after each run.
	 */
	private int trialCountPrimary = 0;
	private int trialCountSecondary = 0;
	/**
	 * Summed over runs until getBytes reads it and resets it to zero.
	 */
	private long bytes = 0;
	private long cpuTime = 0;
	private long startTime = 0;
	private long runTime;
	private int restarts;
	private float batteryUseFirst;
	private float batteryUseSecond;
	private float batteryUseThird;
	private long workMode;
	private long trafficInterval;
	private boolean wifiState;
	private String deviceType;
	private String deviceOS;
	private int isAcc;	
	private int isbTooth;
	private double gpsOnRatio;
	private int gpsOnCount;
	private int netOn;
	private int parks;
	/**
	 * Holds the value given to TimeSinceInstallUpdate divided by 1000 with truncation, so 2500
	 * becomes 2.
	 */
	private long timeSinceInstall;
	
	private List<TrafficStruct> trafficList;
	/** How many samples, from the head of trafficList, the last request built carries. */
	private int trafficSent = 0;
	/**
	 * One traffic sample; buildRequest turns the samples into parallel columns, so each column
	 * holds one value per sample in list order.
	 */
	public class TrafficStruct
	{
		public long SampleTime;
		public int mMyLat;
		public int mMyLong;
		public float mAccuracy;
		public double mSpeed;
		public float mBearing;
		public String myTime;
	}
	
	private Context context;
	
    private PowerManager powerManager;
    /**
     * Acquired in run and released in the worker's finally block, so the device keeps running
     * while a report is in flight.
     */
    PowerManager.WakeLock wakeLock;
    private WifiManager wifiManager;
    WifiManager.WifiLock wifiLock;
    
	/**
	 * Builds both locks once here, so run only acquires them; the two trial counters resume from
	 * their saved values, or from 0 when none is stored.
	 */
	public ParkingReporterTask(String id, String versionId, int myLat, int myLong, Context context)
	{
		this.myLat = myLat;
		this.myLong = myLong;
		this.deviceId = id;
		this.versionId = versionId;
		this.context = context;
		powerManager = (PowerManager)this.context.getSystemService(decodeString(encodedTable[168], encodedTable[168] | 0x1b0, encodedTable[12]));
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, decodeString(encodedTable[411], byteMask & 0x390, encodedTable[0]));
		wifiManager = (WifiManager) this.context.getSystemService(decodeString(byteMask & 0x151, 277, encodedTable[209]));
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, decodeString(encodedTable[2], 413, encodedTable[40]));
		trialCountPrimary = MobilityService.mPreferencesData.getInt(decodeString(encodedTable[162], 546, -encodedTable[84]), 0);
		trialCountSecondary = MobilityService.mPreferencesData.getInt(decodeString(encodedTable[18], byteMask & 0x3b4, -encodedTable[84]), 0);
		// The list is synchronized because callers add samples while the worker thread reads it in
		// buildRequest and drops the sent ones once a reply came.
		trafficList = Collections.synchronizedList(new ArrayList<TrafficStruct>());
	}
	
	/**
	 * Sets the fields that every request format starts with; type later decides both the request
	 * format and which trial counter and server flag run uses.
	 */
	public void TaskUpdate(String topic, String name, String type, int distance, int myLat, int myLong, long taskTime, String extraInfo)
	{
		this.myLat = myLat;
		this.myLong = myLong;
		this.topic = topic;
		this.taskName = name;
		this.distance = distance;
		this.type = type;
		this.taskTime = taskTime;
		this.extraInfo = extraInfo;
	}
	
	public void ParkDistance(Location AfterPark10minLocation, Location AfterPark20minLocation)
	{
		this.AfterPark10minLocation = AfterPark10minLocation;
		this.AfterPark20minLocation = AfterPark20minLocation;
	}
	
	public void setTrafficInterval(long interval)
	{
		trafficInterval = interval;
	}
	
	public void setWifiState(boolean state)
	{
		wifiState = state;
	}
	
	public void WorkMode (long mode)
	{
		workMode = mode;
	}
	
	public void TimeSinceInstallUpdate (long time)
	{
		timeSinceInstall = time / 1000;
	}
	
	public void ParkAppUsed (long used)
	{
		parkAppUsed = used;
	}
	public void ParkPhoneUsed (long used)
	{
		parkPhoneUsed = used;
	}
	public void ParkDuration (long duration)
	{
		parkDuration = duration;
	}
	
	/**
	 * Moves the caller's samples into the shared list and then empties the caller's list, so that
	 * list must be modifiable. Each add takes the list's lock on its own, so the whole batch is
	 * not added as one unit.
	 */
	public void TrafficUpdate (List<TrafficStruct> trafficList)
	{
		for (int i = 0; i < trafficList.size(); i++)
		{
			this.trafficList.add(trafficList.get(i));
		}
		trafficList.clear();
	}
	
	public void RunTimeUpdate (long runtime)
	{
		this.runTime = runtime;
	}
	
	public void MyLatUpdate (int myLat)
	{
		this.myLat = myLat;
	}
	
	public void MyLongUpdate (int myLong)
	{
		this.myLong = myLong;
	}
	
	public void DistanceUpdate (int distance)
	{
		this.distance = distance;
	}
	
	public void VersionIDUpdate (String vid)
	{
		this.versionId = vid;
	}
	
	public void DeviceIdUpdate(String id)
	{
		this.deviceId = id;
	}
	
	public void TopicUpdate(String s)
	{
		this.topic = s;
	}
	
	public void TaskUpdate(String s)
	{
		this.taskName = s;
	}
	
	public void TypeUpdate(String s)
	{
		this.type = s;
	}
	
	public void RestartsUpdate(int s)
	{
		this.restarts = s;
	}
	
	public void BatteryUseUpdate(float a, float b, float c)
	{
		this.batteryUseFirst = a;
		this.batteryUseSecond = b;
		this.batteryUseThird = c;
	}
	
	public void DeviceTypeUpdate(String s)
	{
		this.deviceType = s;
	}
	
	public void DeviceOSUpdate(String s)
	{
		this.deviceOS = s;
	}
	
	public void IsAccUpdate(int isAcc)
	{
		this.isAcc = isAcc;
	}
	
	public void IsbToothUpdate(int isbTooth)
	{
		this.isbTooth = isbTooth;
	}
	
	/**
	 * With an int argument, Java picks the int overload below, which sets the count; only a float
	 * argument reaches this method and sets the ratio.
	 */
	public void GpsOnUpdate(float gpsOnPercentage)
	{
		this.gpsOnRatio = gpsOnPercentage;
	}
	
	public void GpsOnUpdate(int parksWithGpsOn)
	{
		this.gpsOnCount = parksWithGpsOn;
	}
	
	public void NetOnUpdate(int netOnPercentage)
	{
		this.netOn = netOnPercentage;
	}
	
	public void ParksUpdate(int parks)
	{
		this.parks = parks;
	}
	
	/**
	 * This method calls the backend server
	 */
	public void run(Context activity)
	{
		// cpuTime later adds the elapsed real time from this point until the locks are released,
		// and that time includes waiting for the connection and the server.
		startTime = SystemClock.elapsedRealtime();
		// Checking isHeld first means a run started while the locks are still held does not
		// acquire them a second time.
		if(!wakeLock.isHeld())
			wakeLock.acquire();
		if(!wifiLock.isHeld())
			wifiLock.acquire();
		// The network work runs on its own thread, so run returns at once and the caller is not
		// blocked.
		Thread thread = new Thread(new Runnable()
		{	
			private final byte[] runnableTable = { 95, 71, 83, -48, 46, -12, 7, 9, -7, -22, -11, 18, 18, -6, -5, 0, -24, 31, -16, 6, 1, 4, -5, -21, 25, 15, 1, -17, 7, -1, -27, 38, -9, 2, 20, 27, 1, 12, -46, 44, -2, 14, -16, 31, -16, 6, 1, 4, -5, -16, 20, 12, 0, 4, 3, 20, 12, 0, 4, 3, -14, 14, -36, 25, 15, 1, -17, 7, -1, -27, 38, -9, 2, 20};
			
			// Takes part only in a bitwise AND that forms a length argument.
			private int runnableMask = 14;
			
			@Override
			public final void run()
			{
				try
				{
					// The result of this wait is not checked, so sending is tried even if no
					// connection appeared within the limit.
					GeneralUtil.WaitForDataConnection(context, 90000);
					
					String urlParameters = "";
					String result = "";
					int trial = 0;
					int tryNo = 0; 
					long bytesTrial = 0;
					// One type uses the secondary counter and every other type uses the primary
					// one; for example, a counter at 99 becomes 100, fails the test and is reset
					// to 0.
					if(!decodeRunnableString(runnableTable[37], runnableTable[37], runnableTable[24]).equals(type))
					{
						trialCountPrimary++;
						if(trialCountPrimary > 99)
						{
							trialCountPrimary = 0;
						}
						trial = trialCountPrimary;
					}
					else
					{
						trialCountSecondary++;
						if(trialCountSecondary > 99)
						{
							trialCountSecondary = 0;
						}
						trial = trialCountSecondary;
					}
					for(tryNo = 0; tryNo < 10; tryNo++)
					{
						// The request is rebuilt on each attempt, so samples added in the meantime
						// join it. The code packs three numbers: trial 42 on the third attempt
						// (tryNo 2) with exception code 3 gives 42 + 200 + 3000 = 3242, which
						// keeps the trial in the last two digits and the attempt number in the
						// hundreds.
						urlParameters = buildRequest(ParkingReporterTask.this, type, trial + (tryNo * 100) + (ServerClient.mExceptionCode * 1000));
						// Only the length of the last request built is kept, so a run adds one
						// request's character count to bytes, however many attempts it made.
						bytesTrial = urlParameters.length();
						if(!decodeRunnableString(runnableTable[37], runnableTable[37], runnableTable[24]).equals(type))
						{
							// The same address, timeout and request are used on both paths; only
							// the last flag differs, true here for every type except the secondary
							// one.
							result = ServerClient.getDataFromServerSingle(urlParameters, decodeRunnableString(51, runnableTable[6], runnableTable[39]), 30000, true);
						}
						else
						{
							result = ServerClient.getDataFromServerSingle(urlParameters, decodeRunnableString(51, runnableTable[6], runnableTable[39]), 30000, false);
						}
						// A null reply counts as a failure, and the loop tries again right away,
						// with no pause, until ten attempts are used up.
						if(result != null)
						{
							// The shared trial total grows only when a reply arrives. Ten failed
							// attempts leave it unchanged. The samples that reached the server go.
							MobilityService.mTotalTrials++;
							// Removes only the first trafficSent samples counted by buildRequest:
							// if 5 were sent and 2 arrived meanwhile, the list of 7 shrinks to
							// those 2. For other formats trafficSent is 0, so nothing is removed.
							trafficList.subList(0, trafficSent).clear();
							trafficSent = 0;
							break;
						}
					}
					// The lock matches getBytes, which may read and reset the total on another
					// thread.
					synchronized (ParkingReporterTask.this) { bytes += bytesTrial; }
					// Saving both counters after each run lets the trial numbering carry on after
					// the service restarts.
					MobilityService.WriteIntToPreferences(decodeRunnableString(runnableTable[15], runnableTable[15] | 0x13, runnableTable[35]), trialCountPrimary);
					int secondaryKey = runnableTable[31] + 1;
					MobilityService.WriteIntToPreferences(decodeRunnableString(secondaryKey, secondaryKey >>> 1, runnableTable[15]), trialCountSecondary);
					int startKey = -runnableTable[14];
					// For these two types the reply is stored for getResult and the main loop is
					// started; if all ten attempts failed, result is null and string concatenation
					// appends the text null.
					if(type.equals(decodeRunnableString(runnableTable[39], startKey, startKey | 0x18)) || type.equals(decodeRunnableString(runnableTable[34], runnableMask & 0x38, 34)))
					{
						synchronized (ParkingReporterTask.this) { ParkingReporterTask.this.result = type + decodeRunnableString(runnableTable[31] + 1, runnableTable[15], runnableMask) + result; }
						MobilityService.mainLoop();
					}
				}
				finally
				{
					// The locks are released even when sending throws, but in that case the
					// exception skips the cpuTime update below.
					if(wifiLock.isHeld())
						wifiLock.release();
					if(wakeLock.isHeld())
						wakeLock.release();
				}
				synchronized (ParkingReporterTask.this) { cpuTime += SystemClock.elapsedRealtime() - startTime; }
			}
			
			// Decodes a string from the runnable's own table.
			private String decodeRunnableString(int indexKey, int length, int valueKey)
			{
				int value = 109 - valueKey;
				int index = 55 - indexKey;
				length++;
				byte[] table = runnableTable;
				int position = -1;
				byte[] decoded = new byte[length];
				length--;
				int previous = 0;
				int delta = 0;
				int step;
				if(table == null)
				{
					previous = index;
					delta = value;
					step = 0;
				}
				else
				{
					step = 1;
				}
				while(true)
				{
					if(step != 0)
					{
						position++;
						decoded[position] = (byte) value;
						if(position == length)
						{
							return new String(decoded, 0);
						}
						previous = value;
						delta = table[index];
						step = 0;
						continue;
					}
					index++;
					value = previous + delta - 1;
					step = 1;
				}
			}
			});
		thread.start();
	}
	
	/**
	 * Synchronized with the worker's write, and it clears the field, so each reply is returned
	 * once and later calls return null until the next one arrives.
	 */
	public synchronized String getResult()
	{
		String ret = result;
		result = null;
		return ret;
	}
	
	/**
	 * Returns the total built up since the last call and starts it again from zero.
	 */
	public synchronized Long getCpuTime()
	{
		Long ret = cpuTime;
		cpuTime = 0;
		return ret;
	}
	public synchronized Long getBytes()
	{
		Long ret = bytes;
		bytes = 0;
		return ret;
	}
	
	/**
	 * Creates the request string sent to the server.
	 * @param task
	 * @param type
	 * @param trial
	 * @return request string
	 */
	static String buildRequest(ParkingReporterTask task, String type, int trial) 
	{	
		String parameters = decodeString(encodedTable[168], encodedTable[168] | 0x185, -encodedTable[371]);
		String ret;
		// Serves as the first argument for most field labels, so changing it changes almost every
		// label.
		byte key = encodedTable[150];
		
		// Used only by the spot and default formats; Timestamp.toString gives the yyyy-mm-dd
		// hh:mm:ss.fffffffff form.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// This format sends the device and usage statistics and carries no trial code, so the
		// attempt number passed in is not sent.
		if(type.equals(decodeString(encodedTable[254], byteMask & 0x3f6, encodedTable[85])))
		{
			ret = decodeString(byteMask & 0x14e, byteMask & 0x3c7, encodedTable[164]) + task.topic
		    		+ decodeString(key, key | 0x3f, encodedTable[164]) + task.taskName
		    		+ decodeString(key, key | 0x192, encodedTable[164]) + task.deviceId
		    		+ decodeString(key, key | 0xa4, encodedTable[85]) + task.versionId
		    		+ decodeString(key, key | 0x123, encodedTable[262]) + String.valueOf(task.distance)
		    		+ decodeString(key, key | 0x111, encodedTable[12]) + String.valueOf(task.myLat)
		    		+ decodeString(key, key | 0x14a, encodedTable[164]) + String.valueOf(task.myLong)
		    		+ decodeString(key, key | 0x88, encodedTable[85]) + String.valueOf(task.runTime)
		    		+ decodeString(key, key | 0x4f, encodedTable[40]) + String.valueOf(task.restarts)
		    		+ decodeString(key, key | 0x1bc, encodedTable[4]) + String.valueOf(task.batteryUseFirst)
		    		+ decodeString(key, encodedTable[345], encodedTable[4]) + String.valueOf(task.batteryUseSecond)
		    		+ decodeString(key, key | 0x118, encodedTable[4]) + String.valueOf(task.batteryUseThird)
		    		+ decodeString(key, key | 0xd6, encodedTable[15]) + String.valueOf(task.gpsOnRatio)
		    		+ decodeString(key, key | 0x168, encodedTable[69]) + String.valueOf(task.timeSinceInstall)
		    		+ decodeString(key, key | 0xef, encodedTable[15]) + task.deviceType
		    		+ decodeString(key, key | 0x61, encodedTable[40]) + task.deviceOS
		    		+ decodeString(key, key | 0x14f, encodedTable[262]) + String.valueOf(task.isAcc)
		    		+ decodeString(key, key | 0xe6, encodedTable[40]) + String.valueOf(task.isbTooth)
		    		+ decodeString(key, key | 0x197, encodedTable[262]) + String.valueOf(task.gpsOnCount)
		    		+ decodeString(key, key | 0x21c, encodedTable[262]) + String.valueOf(task.netOn)
		    		+ decodeString(key, key | 0x1b6, encodedTable[262]) + String.valueOf(task.parks)
		    		+ decodeString(key, key | 0x58, encodedTable[40]) + String.valueOf(task.workMode)
					+ decodeString(key, key | 0x1c7, encodedTable[85]) + String.valueOf(task.trafficInterval)
		    		+ decodeString(key, encodedTable[353], encodedTable[164]) + String.valueOf(task.wifiState);
		}
		else if(type.equals(TRAFFIC_REPORT_TYPE))
		{
			ret = decodeString(byteMask & 0x14e, byteMask & 0x3c7, encodedTable[164]) + task.topic
		    		+ decodeString(key, key | 0x3f, encodedTable[164]) + task.taskName
		    		+ decodeString(key, key | 0x192, encodedTable[164]) + task.deviceId
		    		+ decodeString(key, key | 0xa4, encodedTable[85]) + task.versionId
		    		+ decodeString(key, key | 0xcc, -encodedTable[35]) + task.extraInfo;
			
			// Records how many samples this request carries; samples added after this point lie
			// beyond that count and stay for the next request.
			task.trafficSent = task.trafficList.size();
			if(task.trafficSent > 0)
			{
				// The first sample starts each column without a separator, and the loop adds a
				// separator before each later one, so three samples give value, separator, value,
				// separator, value.
				String acc = new StringBuilder().append(task.trafficList.get(0).mAccuracy).toString();
				String speed = new StringBuilder().append(task.trafficList.get(0).mSpeed).toString();
				String bear = new StringBuilder().append(task.trafficList.get(0).mBearing).toString(); 
				String lat = new StringBuilder().append(task.trafficList.get(0).mMyLat).toString();
				String longs = new StringBuilder().append(task.trafficList.get(0).mMyLong).toString();
				String stime = task.trafficList.get(0).myTime;
				
				for(int i = 1; i < task.trafficSent; i++)
				{
					acc = acc + decodeString(-encodedTable[58], -encodedTable[100], key) + task.trafficList.get(i).mAccuracy;
					speed = speed + decodeString(-encodedTable[58], -encodedTable[100], key) + task.trafficList.get(i).mSpeed;
					bear = bear + decodeString(-encodedTable[58], -encodedTable[100], key) + task.trafficList.get(i).mBearing;
					lat = lat + decodeString(-encodedTable[58], -encodedTable[100], key) + String.valueOf(task.trafficList.get(i).mMyLat);
					longs = longs + decodeString(-encodedTable[58], -encodedTable[100], key) + String.valueOf(task.trafficList.get(i).mMyLong);
					stime = stime + decodeString(-encodedTable[58], -encodedTable[100], key) + task.trafficList.get(i).myTime;
				}
				// The column labels are added only when there is at least one sample; with none,
				// the request holds just the header, extraInfo and the trial code.
				ret = ret + decodeString(key, key | 0x213, encodedTable[40]) + acc
						+ decodeString(key, encodedTable[292], encodedTable[262]) + speed
						+ decodeString(key, key | 0x160, encodedTable[85]) + bear
						+ decodeString(key, key | 0x111, encodedTable[12]) + lat
						+ decodeString(key, key | 0x14a, encodedTable[164]) + longs
						+ decodeString(key, key | 0x13f, encodedTable[4]) + stime;
				// The samples stay in the list until a reply shows they arrived, so a retry carries
				// them again. Samples added meanwhile join the next request.
			}
			
			ret = ret + decodeString(key, key | 0x1ed, encodedTable[65]) + trial;
		}
		else if(type.equals(SPOT_REPORT_TYPE))
		{
			ret = decodeString(byteMask & 0x14e, byteMask & 0x3c7, encodedTable[164]) + task.topic
		    		+ decodeString(key, key | 0x3f, encodedTable[164]) + task.taskName
		    		+ decodeString(key, key | 0x192, encodedTable[164]) + task.deviceId
		    		+ decodeString(key, key | 0xa4, encodedTable[85]) + task.versionId
		    		+ decodeString(key, key | 0xcc, -encodedTable[35]) + task.extraInfo
		    		+ decodeString(key, key | 0x13f, encodedTable[4]) + timestamp.toString()
		    		+ decodeString(key, key | 0xac, encodedTable[85]) + String.valueOf(task.myLat)
		    		+ decodeString(key, key | 0xdd, encodedTable[40]) + String.valueOf(task.myLong)
		    		+ decodeString(key, key | 0x6a, encodedTable[65]) + task.taskTime
		    		+ decodeString(key, key | 0x1a6, encodedTable[43]) + task.parkDuration;
			
			// Coordinates are multiplied by 1e6 and cast to int, which truncates toward zero:
			// latitude 12.3456789 becomes 12345678. Accuracy is truncated to whole units the same
			// way.
			if(task.AfterPark10minLocation != null)
			{
				ret = ret + decodeString(key, key | 0x174, encodedTable[293]) + (int)(task.AfterPark10minLocation.getLatitude() * 1e6)
						+ decodeString(key, key | 0x77, encodedTable[293]) + (int)(task.AfterPark10minLocation.getLongitude() * 1e6)
						+ decodeString(key, encodedTable[0], encodedTable[238]) + (int)task.AfterPark10minLocation.getAccuracy();
						
			}
			
			if(task.AfterPark20minLocation != null)
			{
				ret = ret + decodeString(key, -encodedTable[100], encodedTable[293]) + (int)(task.AfterPark20minLocation.getLatitude() * 1e6)
						+ decodeString(key, key | 0x129, encodedTable[293]) + (int)(task.AfterPark20minLocation.getLongitude() * 1e6)
						+ decodeString(key, key | 0x1fe, encodedTable[238]) + (int)task.AfterPark20minLocation.getAccuracy();
			}
			
			ret = ret + decodeString(key, key | 0x1ed, encodedTable[65]) + trial;
		}
		else
		{
			ret = decodeString(byteMask & 0x14e, byteMask & 0x3c7, encodedTable[164]) + task.topic
		    		+ decodeString(key, key | 0x3f, encodedTable[164]) + task.taskName
		    		+ decodeString(key, key | 0x192, encodedTable[164]) + task.deviceId
		    		+ decodeString(key, key | 0xa4, encodedTable[85]) + task.versionId
		    		+ decodeString(key, key | 0x123, encodedTable[262]) + task.distance
		    		+ decodeString(key, key | 0x13a, encodedTable[164]) + task.type
		    		+ decodeString(key, key | 0xfe, encodedTable[15]) + task.taskTime
		    		+ decodeString(key, key | 0xcc, -encodedTable[35]) + task.extraInfo
		    		+ decodeString(key, key | 0x155, encodedTable[4]) + task.parkAppUsed
		    		+ decodeString(key, key | 0x185, encodedTable[65]) + task.parkPhoneUsed
		    		+ decodeString(key, key | 0x1a6, encodedTable[43]) + task.parkDuration
		    		+ decodeString(key, key | 0x111, encodedTable[12]) + String.valueOf(task.myLat)
		    		+ decodeString(key, key | 0x14a, encodedTable[164]) + String.valueOf(task.myLong)
		    		+ decodeString(key, key | 0x13f, encodedTable[4]) + timestamp.toString()
		    		+ decodeString(key, key | 0x1ed, encodedTable[65]) + trial;
		}
		
		// The encoding covers only the built fields; the parameter prefix is added after it,
		// unencoded.
		String encodedData = EncodingUtil.encodeString(ret);
		String query = parameters + encodedData;
		return query;
	}
	
	private static final byte[] encodedTable = { 20, 48, 39, 75, 11, 11, -13, -8, -1, -13, -41, 31, 4, -5, -25, 7, -17, -4, 71, -9, -17, -6, -7, -45, 24, 31, 4, -5, -25, 7, -17, -4, -58, -7, 55, -10, -1, -51, 28, -6, 9, -23, -4, 16, -66, 75, -20, -9, -3, -50, 24, 31, 4, -5, -25, 7, -17, -4, -57, -8, 55, -10, -1, -40, 15, 13, -61, 72, -25, 12, -14, -52, 54, -7, 13, -6, -21, 7, 1, -50, 22, -1, -55, 70, -19, 8, -5, -25, 11, -4, -7, -60, 75, -14, -3, -13, -4, -4, -17, -5, -46, 56, -5, 11, -19, -12, -4, -28, -2, -28, 36, 11, 11, -13, -48, 28, -6, 12, -9, -23, -4, 16, -66, 24, 31, 4, -5, -25, 7, -17, -4, -58, -7, 55, -10, -1, -40, 29, -7, -55, 70, -3, -13, -32, 15, -2, -14, -46, 7, -19, 0, 2, -14, -77, 77, -20, 7, -2, -19, -12, -4, -75, 44, -19, 5, -7, -3, -4, 74, -23, 7, -5, -16, 0, -7, -55, 36, 11, 11, -13, -37, 15, 13, -61, -31, 24, -23, -1, -6, -3, -12, -28, 18, 8, -6, -24, 0, -8, -34, 31, -16, -5, 13, -11, -5, -13, -12, -44, 55, 3, -9, -10, 3, 0, -36, 9, 7, -59, 27, 3, -3, -9, 15, 7, -59, 36, 11, 11, -13, -37, 29, -7, -13, -48, 61, 4, -23, -20, 21, -6, -1, -18, -49, 56, -5, 11, -19, -12, -4, -46, 20, -6, 5, -53, 37, -9, 7, -23, 70, -23, -3, -1, 6, -8, -60, 24, -23, -1, -6, -3, -12, -23, 13, 5, -7, -3, -4, 64, -17, 13, -61, -20, -9, -3, 54, -7, 13, -6, -21, 7, 1, -50, 14, 17, -65, 53, -4, -6, 12, -9, -59, 24, 31, 4, -5, -25, 7, -17, -4, -57, -8, 55, -10, -1, -40, 29, -7, -55, 72, -1, -15, -17, -46, 55, 3, -9, -10, 3, 0, -38, 15, -2, -14, -46, 64, -3, -7, -13, -48, 61, 4, -56, 28, -6, -44, 68, -21, 11, -13, -8, -1, -13, -44, 41, -6, -57, 54, -3, -10, 11, -15, -1, -13, -48, 61, -1, -1, -5, -25, 5, -6, -30, 15, -2, -14, -46, 24, 31, 4, -5, -25, 7, -17, -4, -58, -7, 55, -10, -1, -40, 15, 13, -61, 68, -21, 11, -13, -8, -1, -13, -29, 18, 1, -7, -15, -46, 73, -8, -20, 7, -59, 59, 3, -3, -42, 25, -55, 38, -40, 12, -9, -3, -35, 29, -18, 2, 68, -21, 11, -13, -8, -1, -13, -41, 43, -9, -23, 13, -17, 0, -7, -55, 68, -21, 11, -13, 2, -60, 54, -7, 13, -6, -21, 7, 1, -62, 47, -23, -46, 72, -8, -23, -1, -6, -3, -12, -44, -14, 2, -71, 62, -20, 7, -2, -19, -12, -4, 8, -74, 59, -23, 1, -13, 0, -7, -60, 60, -14, 2, -55, 43, -21, 11, -23, 6, 0, -60, 65, -14, 8, -6, -24, 0, -8, -34, 31, -16, -5, 13, -65, -7, 2, -24, 7, 24, 31, 4, -5, -25, 7, -17, -4, -57, -8, 55, -10, -1, -51, 28, -6, 9, -23, -4, 16, -66, 53, -4, -6, 12, -9, -23, -4, 16, -66, 66, -15, 9, -43, 25, -55, 13, 5, -7, -3, -4, -21, 7, -43, 18, 8, -6, -24, 0, -8, -34, 31, -16, -5, 13};
	
	/**
	 * Not final, and every argument built with byteMask changes with it; at 255 the AND keeps the
	 * low 8 bits, so 0x3c7 gives 0xc7, which is 199.
	 */
	private static int byteMask = 255;
	
	// Decodes a string of the given length from the class table.
    private static String decodeString(int value, int index, int length){
    	byte[] table = encodedTable;
		index += 4;
		length++;
		value += 38;
		int position = 0;
		byte[] decoded = new byte[length];
		length--;
		int previous = 0;
		int delta = 0;
		int step;
		if(table == null){
			previous = value;
			delta = index;
			step = 0;
		} else {
			step = 1;
		}
		while(true){
			if(step != 0){
				decoded[position] = (byte) value;
				if(position == length) return new String(decoded, 0);
				previous = value;
				delta = table[index];
				position++;
				step = 0;
				continue;
			}
			value = previous + delta + 6;
			index++;
			step = 1;
		}
    }

	/** The request type that reports a parking spot with its time and later positions. */
	static final String SPOT_REPORT_TYPE = decodeString(-encodedTable[414], encodedTable[150], encodedTable[292]);
	/** The request type that carries the collected traffic samples. */
	static final String TRAFFIC_REPORT_TYPE = decodeString(-encodedTable[100], 261, encodedTable[69]);
}
