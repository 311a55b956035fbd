/*
 * Runs Apache HttpClient requests, with every base URL, log text and client parameter name rebuilt
 * at run time by a private decoder from one byte table. sendDataToServer posts form fields and
 * ignores the reply. getDataFromServerSingle makes one GET and reports failures through the shared
 * mExceptionCode, while getDataFromServer retries up to ten times and records failures in
 * MobilityService fields. Both GET readers pick one of two base prefixes by server_choice and
 * append the caller's path. getRouteFromYOURS builds a query URL from coordinates and a route
 * type.
 */
package fenronor.pd.service.util;

import fenronor.pd.service.MobilityService;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ServerClient {
	/**
	 * Set only by getDataFromServerSingle. It is 0 on success, 1 or 2 for protocol or I/O errors
	 * on execute, and 3 to 5 for failures getting or reading the body. Otherwise it holds the HTTP
	 * status when no body was read, or 6 when there is no status line. Because it is static, it
	 * holds the outcome of the latest call from any caller.
	 */
	public static int mExceptionCode;
	
	public static final String TEST_SERVER_ADDR = "http://203.0.113.10/"; // test server
	
	/**
	 * seed is mutable and feeds argument arithmetic (seed | 0xb0 is 253 and seed | 0xb2 is 255
	 * while seed is 77), so changing it moves which entries those strings read.
	 */
	private static int seed = 77;
	private static final byte[] encodedBytes =
			{79, 87, -122, -126, -14, -1, -2, 7, 0, -19, 9, -15, 11, -13, -7, -35, 17, -21, -3, 0, 81, -37, -46, 9, -3, 67, -53, -20, -15, -6, 15, -15, 80, -51, -38, 14, -15, -9, 87, -31, 27, -14, -2, 2, 64, -71, 2, 10, -10, 4, -17, 68, -72, 9, -6, 6, -12, -8, -1, -80, 6, 9, -21, 53, -14, -2, 2, 52, 9, -2, -8, -1, 4, -6, -2, -5, 5, -11, 5, 0, -5, -8, -4, 8, -14, -2, 2, 52, 9, -2, -74, -2, -2, 71, -77, 8, -8, 1, 2, 11, -23, 11, 0, 4, -21, 9, -8, -1, 62, -67, -5, 9, 54, -52, -17, 5, 56, -4, 1, -4, -1, -58, -10, -6, 4, -4, -5, 11, 53, -68, 6, -10, 47, -41, -11, -5, 3, 10, -21, 53, -48, -4, -1, 68, -52, 41, -46, -24, -8, 1, -3, 68, -56, -11, 1, 2, -11, -8, 56, -63, -2, -2, 71, -53, -15, 11, -8, -10, 6, 55, -55, -14, 0, 69, -66, -8, 9, -21, 53, -66, 3, -20, -3, 53, 10, 9, -72, 9, -26, 18, -15, 51, -50, 10, -17, 0, 3, -4, -82, 55, -39, -53, 19, -4, -13, -6, 9, -8, -1, 76, -75, -7, 76, -85, 12, -11, 8, -7, -7, 5, 69, -70, 1, -21, 17, 63, -86, 3, 77, -86, 10, 1, 67, -85, 12, -15, -6, 15, -15, 66, 12, -51, -38, 14, -15, -9, 87, -31, 27, -2, -39, -53, 19, -4, -13, -6, 9, -8, -1, 76, -31, 27, -69, -14, -1, -2, 7, 0, -19, 9, -8, -1, 76, -86, -7, 7, 9, 41, 24, -14, -2, 2, 64, -55, -14, -1, -2, 7, 0, -19, 9, -8, -1, 62, -72, 9, -6, 6, -12, -8, -1, -39, -53, 19, -4, -13, -6, 9, -8, -1, 76, -31, 27, -20, -11, 8, 66, -52, -21, -13, -1, -5, -4, 82, -69, -17, 15, -20, 9, 70, -14, -2, 2, 52, 9, -2, -8, -1, 4, -6, -3, -4, 5, -5, -1, -5, 3, -6, -3, -7, 7, -80, 6, -5, -1, 47, -14, -2, 2, 52, 9, -2, -5, -3, 3, -6, -3, 3, -6, 0, -11, 9, -6, 0, -10, 7, -66, -8, -5, -1, 47, -14, -2, 2, 52, 9, -2, -74, -2, -2, 71, -53, -15, 11, -8, -10, 6, 55, -55, -14, 0, 60, -39, -53, 19, -4, -13, -6, 9, -8, -1, 76, -75, -7, 76, -73, 0, -17, -2, 9, -7, 5, 69, -70, 1, -21, 17, 63, -72, -14, 1, 0, 75, -86, 10, 1, 67, -85, 12, -15, -6, 15, -15, 66, 12, -51, -38, 14, -15, -9, 87, -31, 27, -20, -15, -6, 15, -15, 45, -43, 1, 2, -11, -8}
;

	// Decodes an obfuscated string from encodedBytes.
	private static String decodeString(int length, int currentNum, int key) {
		// Returns key + 3 bytes. The first is currentNum + 32, truncated to a byte, and each later
		// byte is the previous one minus the table entry at a rising index, minus 2, starting at
		// 453 - length. For example, length 412 starts at entry 41 and reads key + 2 entries.
		int counter = 0;
		currentNum += 32;
		byte[] decodedBytes = encodedBytes;
		key += 3;
		int index = 453 - length;
		byte[] decodedRes = new byte[key];
		int previous = 0;
		int delta = 0;
		int emit;
		if (decodedBytes == null) {
			previous = key;
			delta = index;
			emit = 0;
		} else {
			emit = 1;
		}
		while (true) {
			if (emit != 0) {
				decodedRes[counter] = (byte) currentNum;
				if (++counter == key) {
					return new String(decodedRes, 0);
				}
				previous = currentNum;
				delta = decodedBytes[index];
				emit = 0;
				continue;
			}
			currentNum = previous - delta - 2;
			index++;
			emit = 1;
		}
	}

	public static void sendDataToServer(String url, Map<String,String> params, String tag, int timeOut) {
		Log.i(tag, decodeString(140, encodedBytes[191], encodedBytes[30]));
		HttpClient httpClient = new DefaultHttpClient();
		
		httpClient.getParams().setParameter(decodeString(412, -encodedBytes[52], encodedBytes[16]-1), 30000);
		HttpPost httpPost = new HttpPost(url);
		try {
			// With null params the POST is sent with no body; otherwise each map entry becomes one
			// URL-encoded form field.
			if (params != null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>(params.size());
				for (Map.Entry<String, String> param : params.entrySet()) {
					pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
				}
				HttpEntity ent = new UrlEncodedFormEntity(pairs);
				httpPost.setEntity(ent);
			}
			
			// The response is neither checked nor read. Any exception from building the body or
			// executing is logged and swallowed, so the caller gets no sign of failure.
			httpClient.execute(httpPost);
			return; // success 
			
		}catch (Exception e) {
			Log.e(decodeString(encodedBytes[8], encodedBytes[191], encodedBytes[10]), decodeString(seed | 0xb0, encodedBytes[8], encodedBytes[401]) + e);
			return;
		}    	
			
	}

	public static String getDataFromServerSingle(String urlToOpen, String tag, int timeOut, boolean server_choice) {
		String url;
		if (server_choice) {
			// This method makes a single attempt with no retry, and urlToOpen is appended to the
			// chosen prefix as given, without encoding.
			url = new StringBuilder(decodeString(97, -encodedBytes[52], encodedBytes[189])).append(urlToOpen).toString();
		}
		else {
			url = new StringBuilder(decodeString(123, -encodedBytes[52], encodedBytes[202])).append(urlToOpen).toString();
		}
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpClient.getParams().setParameter(decodeString(174,-encodedBytes[52], -encodedBytes[27]), timeOut); 

		String resultStr = null;
		HttpResponse response;
		HttpEntity entity = null;
		try
		{
			// mExceptionCode is reset first so the check after the try can tell a plain non-200
			// reply apart from an exception. Every exception path sets a code and returns null at
			// once.
			mExceptionCode = 0;
			response = httpClient.execute(httpGet);
			entity = response.getEntity();
			if ( (response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == 200) && (entity != null)) {
				InputStream instream=null; 
				try {
					instream = entity.getContent();
				} catch (IllegalStateException e) {
					mExceptionCode = 3;
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					mExceptionCode = 4;
					e.printStackTrace();
					return null;
				}
				int currChar;
				StringBuffer resultBuff = new StringBuffer();
				try {
					// Each byte read becomes one char, so multi-byte character encodings are not
					// combined into single characters.
					while((currChar = instream.read()) != -1){
						resultBuff.append((char)currChar);
					}
				} catch (IOException e) {
					mExceptionCode = 5;
					e.printStackTrace();
					return null;
				}

				resultStr = resultBuff.toString();
			}
		} catch (ClientProtocolException e) {
			mExceptionCode = 1;
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			mExceptionCode = 2;
			e.printStackTrace();
			return null;
		}
		
		// This is reached only without an exception. When no body was read, the status code is
		// stored instead: for example, a 404 reply leaves mExceptionCode at 404, and a 200 with no
		// entity stores 200.
		if ((resultStr == null) && (mExceptionCode == 0)) { 
			
			if (response.getStatusLine() != null)
				mExceptionCode = response.getStatusLine().getStatusCode();
			else 
				mExceptionCode = 6;
		}
		return resultStr;
	}

	public static String getDataFromServerBoth(String urlToOpen, String tag, int timeOut) {
		// The first call's result is discarded. It runs to completion, retries included, before
		// the second prefix is queried, and only the second result is returned.
		getDataFromServer(urlToOpen, tag, timeOut, true);
		return getDataFromServer(urlToOpen, tag, timeOut, false);
	}
	
	public static String getDataFromServer(String urlToOpen, String tag, int timeOut, boolean server_choice) {
		
		String url;
		if (server_choice) {
			url = new StringBuilder(decodeString(97, -encodedBytes[52], encodedBytes[189])).append(urlToOpen).toString();
		}
		else {
			// The false branch uses the same decoder arguments as getServerAddress, so it prepends
			// exactly the address that method returns.
			url = new StringBuilder(decodeString(-encodedBytes[52], -encodedBytes[52], encodedBytes[202])).append(urlToOpen).toString();
		}
		
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(decodeString(encodedBytes[8], encodedBytes[191], encodedBytes[10]), new StringBuilder(decodeString(427, encodedBytes[8], -encodedBytes[13])).append(url).toString());
		
		HttpClient httpClient;
		HttpGet httpGet;
		String resultStr = "";
		HttpResponse response = null;
		HttpEntity entity;		

		// Makes up to ten attempts, each with a fresh client. The loop stops after the first
		// execute that throws nothing, whatever the status code.
		for (int i=0; i<10; i++) {
			try {
				
				httpClient = new DefaultHttpClient();
				httpGet = new HttpGet(url);
				httpClient.getParams().setParameter(decodeString(412, -encodedBytes[52], encodedBytes[16]-1), timeOut);
				
				response = httpClient.execute(httpGet); 

				break; // execute went fine - let's break from the loop
			} catch (Exception e) {
				
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
					Log.e(tag, new StringBuilder(decodeString(encodedBytes[191], encodedBytes[8], encodedBytes[8] | 49)).append(url).append(decodeString(152, encodedBytes[8], encodedBytes[47]))
							.append(e).toString());
				
				// Each failed attempt adds one to the shared exception count and overwrites
				// mExceptionStr. After the loop, that string describes only the last failure, with
				// the active network type, or an empty type when no network is active.
				MobilityService.mExceptions++;
				
                ConnectivityManager connManager = (ConnectivityManager) (MobilityService.myContext.getSystemService(decodeString(401+ 48, encodedBytes[25],encodedBytes[10])));
                NetworkInfo info = connManager.getActiveNetworkInfo();
                
                String networkType = "";
                if (info != null)
                	networkType = info.getTypeName();
                
				MobilityService.mExceptionStr = new StringBuilder(decodeString(438, encodedBytes[191], encodedBytes[10])).append(e)
						.append(decodeString(191, encodedBytes[8], encodedBytes[30]))
						.append(networkType).toString();
					
			} 
		}

		// If all ten attempts failed, response is null and an empty string is returned. A non-200
		// reply or any exception while reading also gives an empty string, so this method never
		// returns null.
		try {
			if ((response != null) && (response.getStatusLine().getStatusCode() == 200)) {
				entity = response.getEntity();
				if (entity != null) { // it certainly won't be null if we get a 200 response, but just in case..
					InputStream instream = entity.getContent();
					int currChar;
					StringBuffer resultBuff = new StringBuffer();
					while((currChar = instream.read()) != -1){
						resultBuff.append((char)currChar);
					}
					resultStr = resultBuff.toString(); 
				}
			}
		} catch (Exception e) {return ""; }
		
		return resultStr;
		
	}

	public static String getServerAddress() {
		return decodeString(-encodedBytes[52], -encodedBytes[52], encodedBytes[202]);
	}

	public static String getRouteFromYOURS(String sLat, String sLon, String eLat, String eLon, String format, int timeOut, String routeType) {
		// Start latitude, start longitude, end latitude, end longitude and routeType are joined
		// with decoded separators and appended without URL encoding.
		String url = new StringBuilder(decodeString(369, -encodedBytes[52], (-encodedBytes[52]) | 21)).append(sLat).append(decodeString(seed, encodedBytes[55], encodedBytes[136]))
 					.append(sLon).append(decodeString(394, encodedBytes[55], encodedBytes[136]))
					.append(eLat).append(decodeString(102, encodedBytes[55], encodedBytes[136]))
					.append(eLon).append(decodeString(seed | 0xb2, encodedBytes[55], encodedBytes[8])).
					append(routeType).append(decodeString(274, encodedBytes[55], encodedBytes[16])).toString();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);

		String resultStr = null;
		HttpResponse response;
		HttpEntity entity = null;
		InputStream instream = null;
		try {
			httpClient.getParams().setParameter(decodeString(412, -encodedBytes[52], encodedBytes[16]-1), timeOut);
			response = httpClient.execute(httpGet); 
			entity = response.getEntity();
			// The body is returned only for a 200 reply with an entity. Otherwise resultStr stays
			// null, and any exception also returns null.
			if ((response != null) && (response.getStatusLine().getStatusCode() == 200) && (entity != null)) {
				instream = entity.getContent();
				int currChar;
				StringBuffer resultBuff = new StringBuffer();
				while((currChar = instream.read()) != -1){
					resultBuff.append((char)currChar);
				}
				resultStr = resultBuff.toString(); 
			}
		} catch (Exception e) {
			return resultStr; // will be null if we got an exception
		}
		
		return resultStr;
	}
}
