package fenronor.pd.service.destination;

import fenronor.pd.common.util.EncodingUtil;
import fenronor.pd.service.MobilityService;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PointAndOrig;
import fenronor.pd.service.util.PredictedCluster;
import fenronor.pd.service.util.ServerClient;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class DestinationCalc {
	
	private ArrayList<DestinationHistogram> histograms;
	
	public final int CLUSTER_LEVEL = 1000;
	private final double decayFactor = 0.9;
	private String historyInput = null;
	
	/**
	 * Singleton implementation 
	 */	
	private static DestinationCalc instance=null;
	
	/**
	 * Created on first call only; later calls return the same instance and ignore both arguments,
	 * so the first deviceId stays in historyInput.
	 */
	public static DestinationCalc getInstance( String deviceId, Context context )
	{
		if( instance==null )
			instance=new DestinationCalc( deviceId, context );
		
		return instance;
	}
	
	private DestinationCalc ( String deviceId, Context context )
	{
		historyInput = deviceId;
		
		DestinationPersistency destinationPersistency = DestinationPersistency.getInstance( context );
		// Server history is fetched only while the store has no histograms, so a filled store is
		// never merged with server data.
		if( destinationPersistency.isEmpty() )
			loadHistory( deviceId, context );
	}
	
	/**
	 * Load all the Parking History of a user from a server
	 * 
	 * @param deviceId
	 * 			  - The device ID sent to the server
	 * @param context
	 * 			  - the client's AppContext or ServiceContext
	 */
	private void loadHistory(String deviceId, Context context)
	{
		// The in-memory list is rebuilt on every load, so one load never re-adds histograms from
		// an earlier one.
		histograms = new ArrayList<DestinationHistogram>();
		String history=getParkingHistory( deviceId );
		// A null response saves nothing and leaves the store empty, so the next prediction request
		// tries the load again.
		if( history != null )
		{
			parseHistory(history);
			saveHistograms(context);
		}
		else
		{
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0)
			{
				Log.i(decodeString(-stringTable[96], decodeKey & 0x1b, stringTable[31]),
						decodeString(160, stringTable[60], stringTable[10]));
			}
		}
	}
	
	/**
	 * Connects to the server to receive the parking history, and returns it as String
	 * 
	 * @return
	 * 			- A String containing the parking history
	 */
	public String getParkingHistory( String deviceId )
	{
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0)
		{
			int messageStart = stringTable[2] + 1;
			Log.i(decodeString(-stringTable[96], decodeKey & 0x1b, stringTable[31]),
					decodeString(messageStart, messageStart >>> 2, stringTable[30]));
		}
		String urlString = decodeString(133, 25, 44);
		String paramsrt = EncodingUtil
				.encodeString((decodeString(61, stringTable[146], stringTable[64]) + deviceId).trim());
		String params = urlString + paramsrt;
		// Spaces are replaced after encoding, across the whole URL including the base part.
		String urlStr = params.replace(' ', '_');
		String response = ServerClient.getDataFromServer(urlStr,
				decodeString(stringTable[13], stringTable[15], stringTable[31]), 45000, true);
		return response;
	}
	
	/**
	 * Parses the parking history, and saves it to a data structure as list of DestinationHistograms
	 * 
	 * @param inputString
	 * 			- Complete parking history as return from the server
	 */
	private void parseHistory(String inputString)
	{
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0)
		{
			Log.i(decodeString(-stringTable[96], decodeKey & 0x1b, stringTable[31]),
					decodeString(108, 21, stringTable[62]));
		}
		
		String[] splittedHistory = inputString.split(decodeString(131, stringTable[31], stringTable[31] | 0x17));
		
		// Starts at 1, so the piece before the first separator is never parsed.
		for(int i=1;i<splittedHistory.length;i++)
		{
			String[] dataFields = splittedHistory[i].split(decodeString(decodeKey >>> 1, stringTable[31], stringTable[31] | 0x17));
			// Each record holds lat, lon, a parking flag and an optional timestamp. Fewer than
			// three fields, non-integer coordinates or a timestamp that Timestamp.valueOf rejects
			// throw and stop the whole parse.
			int lat = Integer.parseInt(dataFields[0]);
			int lon = Integer.parseInt(dataFields[1]);
			String isParking = dataFields[2];
			// Without a fourth field the event is dated to the parse time.
			Timestamp recentParkingEvent = new Timestamp(System.currentTimeMillis());
			if( dataFields.length >= 4 )
				recentParkingEvent = Timestamp.valueOf(dataFields[3]);
			
			if( isParking.equals( decodeString(stringTable[31], stringTable[30], stringTable[62]) ) )
			{
				addHistogramPoint(lat,lon,recentParkingEvent);
			}
		}
	}
	
	/**
	 * Adds location points from the parking history to the histograms in the histograms data structure.
	 * If a point is not close enough to the existing histograms, a new histogram will be created.
	 * 
	 * @param lat
	 * 			  - latitude of the point to add
	 * @param lon
	 * 			  - longitude of the point to add
	 * @param recentParkingEvent
	 * 			  - a Timestamp indicating the time of parking
	 */
	private void addHistogramPoint(int lat, int lon, Timestamp recentParkingEvent)
	{
		// Coordinates arrive as integer millionths of a degree, e.g. 32123456 becomes 32.123456.
		Point point = new Point( lat / 1E06, lon / 1E06 );
		List<Point> histPoints = new ArrayList<Point>();
		for( DestinationHistogram histogram: histograms)
			histPoints.add(new Point(histogram.getLat(), histogram.getLon()));
		double minDistance = Double.MAX_VALUE;
		int minhist=-1;
		for( int i=0; i<histPoints.size(); i++ )
		{
			double tempDistance = GeneralUtil.getAbsDistance(point, histPoints.get(i));
			if( tempDistance < minDistance )
			{
				minDistance= tempDistance;
				minhist= i;
			}
		}
		
		// If the new point is not close enough to the histograms, create a new histograms
		if( minDistance > CLUSTER_LEVEL )
		{
			DestinationHistogram history = new DestinationHistogram( lat / 1E06, lon / 1E06, recentParkingEvent );
			histograms.add(history);
		}
		// Else, add the point to the closest histogram
		else
		{
			DestinationHistogram history = histograms.get(minhist);
			
			history.update(recentParkingEvent);
			
			double lati = history.getLat();
			double loni = history.getLon();
			
			// Moves the centre 10% toward the new point. Example: centre 32.000000, new lat
			// 32001000, giving 0.9*32.0 + 0.1*32.001 = 32.0001. The division by 1E06 runs on a
			// double, so no integer truncation.
			lati = decayFactor * lati + (1-decayFactor) * lat / 1E06;
			loni = decayFactor * loni + (1-decayFactor) * lon / 1E06;
			
			history.setLat(lati);
			history.setLon(loni);
			
			// The list already holds this object, so this set changes nothing.
			histograms.set( minhist, history );
		}
	}
	
	/**
	 * Add a new parking event to the parking history
	 * 
	 * @param lat
	 * 			  - latitude of the parking point to add
	 * @param lon
	 * 			  - longitude of the parking point to add
	 * @param recentParkingEvent
	 * 			  - a Timestamp indicating the time of parking
	 * @param context
	 * 			  - the client's AppContext or ServiceContext
	 */
	public void addParkingEvent(int lat, int lon, Timestamp recentParkingEvent, Context context )
	{
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0)
		{
			Log.i(decodeString(-stringTable[96], decodeKey & 0x1b, stringTable[31]),
					decodeString(26, stringTable[112], stringTable[112] - 2));

		}
		
		// A null time means now. Otherwise a copy is kept, so later changes to the caller's
		// Timestamp do not reach the stored event.
		if( recentParkingEvent == null )
			recentParkingEvent = new Timestamp( System.currentTimeMillis() );
		else
			recentParkingEvent = new Timestamp( recentParkingEvent.getTime() );
		
		Point point = new Point( lat / 1E06, lon / 1E06 );
		DestinationPersistency destinationPersistency = DestinationPersistency.getInstance( context );
		// Matches against the stored spots, not the in-memory list filled by loadHistory.
		List<Point> histPoints = destinationPersistency.getParkingSpots();
		double minDistance = Double.MAX_VALUE;
		int minhist=-1;
		for( int i=0; i<histPoints.size(); i++ )
		{
			double tempDistance = GeneralUtil.getAbsDistance(point, histPoints.get(i));
			if( tempDistance < minDistance )
			{
				minDistance= tempDistance;
				minhist= i;
			}
		}
		
		// If the new point is not close enough to the histograms, create a new histogram
		if( minDistance > CLUSTER_LEVEL )
		{
			DestinationHistogram history = new DestinationHistogram( lat / 1E06, lon / 1E06, recentParkingEvent );
			destinationPersistency.addDestinationHistogram( lat / 1E06, lon / 1E06, history.getParkingHistogram(), recentParkingEvent );
		}
		// Else, add the point to the closest histogram
		else
		{
			Point histPoint = histPoints.get( minhist );
			DestinationHistogram history = destinationPersistency.getDestinationHistogramFor(histPoint.getLat(), histPoint.getLon());
			
			// If the store has no histogram for the closest spot, the event is dropped.
			if( history != null )
			{
				history.update(recentParkingEvent);
			
				destinationPersistency.updateDestinationHistogram(histPoint.getLat(), histPoint.getLon(), history.getParkingHistogram(), recentParkingEvent);
			}
		}
	}
	
	/**
	 * Save the internal histograms to the DestinationPersistency
	 * 
	 * @param context
	 * 			  - the client's AppContext or ServiceContext
	 */
	private void saveHistograms( Context context )
	{
		DestinationPersistency destinationPersistency = DestinationPersistency.getInstance( context );
		
		for( DestinationHistogram histogram: histograms)
		{
			destinationPersistency.addDestinationHistogram( histogram.getLat(), histogram.getLon(), histogram.getParkingHistogram(), histogram.getRecentParkingEvent() );
		}
	}
	
	public List<PointAndOrig> getPredictedDestination( Timestamp currentTime, Context context )
	{
		DestinationPersistency destinationPersistency = DestinationPersistency.getInstance( context );
		
		// Retries the server load whenever the store is still empty, using the deviceId from the
		// first getInstance call.
		if(destinationPersistency.isEmpty() )
			loadHistory( historyInput, context );
		return DestinationPrediction.getClosePredictedDestination( currentTime, context );
	}
	
	public List<PredictedCluster> getAllPredictedDestinations( Timestamp currentTime, Context context )
	{
		DestinationPersistency destinationPersistency = DestinationPersistency.getInstance( context );
		
		if(destinationPersistency.isEmpty() )
			loadHistory( historyInput, context );
		return DestinationPrediction.getAllPredictedDestinations( currentTime, context );
	}
	
	public void updateDestinationHistogramAddress( Point point, String address, Context context )
	{
		DestinationPersistency destinationPersistency = DestinationPersistency.getInstance( context );
		destinationPersistency.updateDestinationHistogramAddress( point.getLat(), point.getLon(), address );
	}


    private static final byte[] stringTable = { 75, -107, 84, 94, 17, 17, -7, -6, -1, 33, 14, 1, -11, 5, -13, 19, -11, 6, -1, -78,
            48, 34, -13, -1, 5, -6, 17, -11, 6, -1, 3, 0, -68, 80, -15, 17, -7, -2, 5, -7, -71, 69, 17, -17, 9, 6, -84,
            84, -5, -79, 84, -12, -3, -69, 72, 1, 10, 1, -5, -8, 11, -17, 12, -47, 49, -2, -14, 13, -53, 33, 14, 1, -11,
            5, -13, 19, -11, 6, -1, -30, 34, -13, -1, 5, -6, 17, -11, 6, -1, 30, 15, -84, 68, -3, 19, -19, -65, 70, 12,
            -3, -2, -77, 84, -12, -3, -69, 83, -14, 13, 4, -17, 13, 31, 1, 5, -9, -11, 19, -15, -69, 80, -15, 17, -7,
            -2, 5, -7, -71, 72, 1, 10, 1, -5, 3, 7, -53, 55, -8, 8, -65, 68, -14, 13, 4, -13, -6, 2, 14, -68, 53, -5,
            17, -66, 66, -8, 8, -49, 49, -15, 17, -17, 12, 6, -54, 19, 14, 2, -9, 8, -84, 73, 10, -83, 78, 7, -9, 0 };

    private static int decodeKey = 118;

    /**
     * Decodes a string from the table: each next character is the previous one plus the next table entry
     */
    private static String decodeString( int offset, int length, int value )
    {
        int position = 0;
        offset += 4;
        value += 68;
        byte[] table = stringTable;
        length += 3;
        // length below -3 makes the array size negative and throws.
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if( table == null )
        {
            previous = value;
            delta = length;
            emit = false;
        }
        else
        {
            emit = true;
        }
        while( true )
        {
            if( emit )
            {
                result[position++] = (byte) value;
                if( position == length )
                    return new String(result, 0);
                previous = value;
                delta = table[offset];
                emit = false;
                continue;
            }
            offset++;
            value = previous + delta;
            emit = true;
        }
    }
}
