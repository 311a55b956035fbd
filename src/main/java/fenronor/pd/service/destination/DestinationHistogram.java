/*
 * Keeps a weekly parking profile for one location: 168 hourly counters plus coordinates, the
 * latest parking time and an address. The first constructor starts empty and records one event
 * through update, while the second wraps data that already exists. update bumps the counter for a
 * timestamp's hour of the week, and the sum methods read ranges of counters, with wrapping for
 * ranges that cross the end of the week or midnight.
 */
package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;

import android.util.Log;

import java.sql.Timestamp;
import java.util.Arrays;

public class DestinationHistogram {
	
	private double lat,lon;
	private Timestamp recentParkingEvent = null;
	private String address = null;
	
	/**
	 * One counter per hour of the week, 7*24 = 168, indexed day*24 + hour, where Date.getDay gives
	 * 0 for Sunday, so index 0 is Sunday 00:00 to 00:59.
	 */
	private int[] parkingHistogram;
	
	/**
	 * Constructor for new histogram
	 */
	public DestinationHistogram( double lat, double lon, Timestamp recentParkingEvent )
	{
		this.lat=lat;
		this.lon=lon;
		parkingHistogram = new int[168];
		
		// A new histogram therefore starts with a total of 1 and that event as its latest time;
		// the field is still null here, so update takes it.
		update( recentParkingEvent );
	}
	
	/**
	 * Constructor for a histogram with existing data
	 */
	public DestinationHistogram( double lat, double lon, int[] parkingHistogram, Timestamp recentParkingEvent, String address )
	{
		this.lat=lat;
		this.lon=lon;
		this.recentParkingEvent = recentParkingEvent;
		
		// The array is stored by reference, so later updates also change the caller's array.
		this.parkingHistogram=parkingHistogram;
		this.address=address;
	}

	public void update( Timestamp recentParkingEvent )
	{
	    // Example: a Tuesday at 14:30 gives 2*24 + 14 = 62. getDay is 0 to 6 and getHours is 0 to
	    // 23, giving indices 0 to 167.
	    int hoursCount = ( recentParkingEvent.getDay() ) * 24 + recentParkingEvent.getHours();
		
		if( hoursCount < 7*24 )
		{
			parkingHistogram[ hoursCount ]++;
			
		}
		else
		{
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0)
	   	 	{
				Log.i(decodeString( stringTable[14], stringTable[39], stringTable[14] ),
						decodeString( stringTable[39], stringTable[14], stringTable[39] )
						+ recentParkingEvent.toString());
	   	 	}
		}
		
		// The latest time only moves forward; an older event still adds to its counter but does
		// not replace it.
		if( this.recentParkingEvent == null || recentParkingEvent.after(this.recentParkingEvent) )
			this.recentParkingEvent = recentParkingEvent;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public int[] getParkingHistogram() {
		return parkingHistogram;
	}
	
	public Timestamp getRecentParkingEvent() {
		return recentParkingEvent;
	}
	
	public String serializeHistogram()
	{
		return Arrays.toString(parkingHistogram);
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	public int histogramSum()
	{
		int sum = 0;
		for( int i=0; i<parkingHistogram.length; i++ )
			sum+= parkingHistogram[i];
		return sum;
	}

	/**
	 * Bounds are inclusive indices 0 to 167. When min > max the range wraps past the end of the
	 * week, so 160..3 sums 160 to 167 and then 0 to 3.
	 */
	public int histogramSum( int min, int max )
	{
		int sum = 0;
		if( min <= max )
		{
			for( int i=min; i<=max; i++ )
			{
				sum+= parkingHistogram[i];
			}
		}
		else
		{
			for( int i=min; i<parkingHistogram.length; i++ )
				sum+= parkingHistogram[i];
			for( int i=0; i<=max; i++ )
				sum+= parkingHistogram[i];
		}
		return sum;
	}
	
	/**
	 * min and max are hours 0-23, summed over day indices 0-4. With min <= max the range is plain.
	 * Otherwise it wraps past midnight, e.g. 22..2 sums hours 22, 23, 0, 1, 2 of each day.
	 */
	public int histogramWeekDaySum( int min, int max )
	{
		int sum = 0;
		for( int j=0; j<=4; j++ )
		{
			if( min <= max )
			{
				for( int i=min; i<=max; i++ )
				{
					sum+= parkingHistogram[i+24*j];
				}
			}
			else
			{
				for( int i=min; i<24; i++ )
					sum+= parkingHistogram[i+24*j];
				for( int i=0; i<=max; i++ )
					sum+= parkingHistogram[i+24*j];
			}
		}
		return sum;
	}

	/**
	 * Reads three single counters rather than a range; an index passed twice is counted twice.
	 */
	public int histogramSum( int first, int second, int third )
	{
		return parkingHistogram[first] + parkingHistogram[second] + parkingHistogram[third];
	}


    private static final byte stringTable[] = { 
            13,114,48,-126,-25,-3,-5,84,-73,-10,
            83,-66,-7,2,0,2,-13,82,-84,12,
            7,-13,78,-18,-2,20,-10,10,-23,23,
            -33,-14,-1,11,-5,13,-19,11,-6,1,
            78,-40,-33,-10,-1,5,8,-11,17,-12
    };

    /**
     * Decodes a string from the table: each next character is the previous one minus the next table entry
     */
    private static String decodeString( int start, int size, int seed )
    {
        int index = 29 - start * 26;
        byte[] table = stringTable;
        int position = 0;
        int value = seed * 15;
        value += 68;
        int last;
        // The table is read from the entry after 29 - start*26, and the first byte is seed*15 +
        // 68. The output length is 27 - size*6, and it is returned once the last slot is written.
        byte[] result = new byte[last = 27 - size * 6];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if( table == null )
        {
            previous = index;
            delta = last;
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
                index++;
                result[position] = (byte) value;
                if( position++ == last )
                    return new String(result, 0);
                previous = value;
                delta = table[index];
                emit = false;
                continue;
            }
            value = previous - delta;
            emit = true;
        }
    }

}
