/*
 * Static helpers for API request code: they turn server timestamps into Date objects and back
 * through a fixed list of GMT formats, build Basic authorization headers with their own Base64
 * encoder, hash passwords with HMAC-SHA256, fill '%@' markers in URL templates, build query
 * strings from maps, and read nested JSON without null checks. The date formats are shared static
 * state, and the first parse or format call sets their time zone, once. The JSON getters return
 * two shared empty instances instead of null.
 */
package com.evdelix.apimanager;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class APITools
{
	
	private static final String TAG = "APITools";
	
	/**
	 * These are the shared empty results of getChild and getChildArray; every caller gets the same
	 * instance, so data put into one would appear in all later missing-key lookups.
	 */
	public static final JSONObject NullJson = new JSONObject();
	public static final JSONArray NullJsonArray = new JSONArray();
	
// Content Types ------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static final class Content
	{
		public static final MediaType Json = MediaType.parse("application/json; charset=utf-8");
		public static final MediaType Jpeg = MediaType.parse("image/jpeg");
		public static final MediaType Png = MediaType.parse("image/png");
	}
	
// Date Helpers -------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	/**
	 * parseDate tries these in array order and keeps the first that parses, so DATE_FORMAT, which
	 * dateString also writes with, is tried first.
	 */
	private static final SimpleDateFormat[] DATE_FORMATS = new SimpleDateFormat[] {DATE_FORMAT, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")};
	/**
	 * Stays false until applyTimeZones has put every format in GMT; before that call the formats
	 * use the default zone.
	 */
	private static boolean timezonesApplied = false;
	
	private static void applyTimeZones()
	{
		if ( !timezonesApplied )
		{
			timezonesApplied = true;
			TimeZone tz = TimeZone.getTimeZone("GMT");
			for ( SimpleDateFormat sdf : DATE_FORMATS )
			{
				sdf.setTimeZone(tz);
			}
		}
	}
	
	public static Date parseDate(String dateStr)
	{
		// An empty string or the literal text null counts as no date, like a null reference, and
		// returns null without logging.
		if ( dateStr == null || dateStr.length() == 0 || dateStr.equals("null"))
		{
			return null;
		}
		else
		{
			applyTimeZones();
			Date date = null;
			
			// Try each known format in turn until one parses
			for ( SimpleDateFormat format : DATE_FORMATS )
			{
				try
				{
					date = format.parse(dateStr);
					break;
				}
				catch (ParseException e)
				{
				}
			}
			
			if ( date == null )
			{
				Log.e(TAG, "Could not parse date from string " + dateStr);
			}
			return date;
		}
	}
	
	public static String dateString(Date date)
	{
		String dateStr = null;
		if (date == null)
		{
			dateStr = null;
		}
		else
		{
			applyTimeZones();
			// Output is in GMT and in the first pattern parseDate tries, so a string written here
			// reads back through that format.
			dateStr = DATE_FORMAT.format(date);
		}
		
		return dateStr;
	}
	
// Auth Helpers -----------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static Headers authorizationHeaders(String identifier, String password)
	{
		String authString = identifier + ":" + password;
		// Joins identifier and password with a colon, then Base64-encodes them, e.g. user and pw
		// give Basic dXNlcjpwdw==.
		return new Headers.Builder().add("Authorization", "Basic " + base64EncodedString(authString)).build();
	}
	
	
	private static final String BASE_64_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	// Encodes each block of 3 UTF-8 bytes as 4 Base64 characters, padding with '='
	public static String base64EncodedString(String plain)
	{
		String encoded = "";
		
		byte[] bytes = plain.getBytes(Charset.forName("UTF-8"));
		int last = bytes.length;
		for (int i = 0; i < last; i += 3)
		{
			// Packs up to three bytes into the low 24 bits; the shift still runs past the end, so
			// missing bytes stay zero and 'Ma' (0x4D, 0x61) becomes 0x4D6100. Empty input skips
			// the loop and gives an empty string.
			int block = 0;
			for (int j = i; j < i + 3; ++j)
			{
				block <<= 8;
				if (j < last)
				{
					block |= (bytes[j] & 0xff);
				}
			}
			
			// Each output character takes six bits, high to low; 0x4D6100 yields slots 19, 22, 4,
			// giving T, W, E, then '=' for the absent third byte, so Ma encodes as TWE=.
			encoded += BASE_64_TABLE.charAt((block >> 18) & 0x3f);
			encoded += BASE_64_TABLE.charAt((block >> 12) & 0x3f);
			// A missing second or third input byte turns its output slot into '='.
			encoded += ( ((i + 1) < last) ? BASE_64_TABLE.charAt((block >> 6) & 0x3f) : '=');
			encoded += ( ((i + 2) < last) ? BASE_64_TABLE.charAt(block & 0x3f) : '=');
		}
		
		return encoded;
	}
	
	
	
	public static String hashPassword(String password, String salt)
	{
		String res = null;
		try{
			
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			
			// The salt is the HMAC key and the password the message; getBytes() turns both into
			// bytes with the platform default charset.
			SecretKeySpec secret_key = new SecretKeySpec(salt.getBytes(), "HmacSHA256");
			sha256_HMAC.init(secret_key);
			
			byte[] hash_bytes = sha256_HMAC.doFinal(password.getBytes());
			res = "";
			
			// Hex-encode the HMAC bytes
			for (byte b : hash_bytes) {
				// Two lowercase hex digits per byte, so the 32-byte digest becomes 64 characters.
				res += String.format("%02x", b & 0xff);
			}
			
		}catch (Exception e){
			// Any failure, including a null password or salt, is logged and yields null instead of
			// a hash.
			ALog.e("Error hashing password:", e.getMessage());
			res = null;
		}
		return res;
	}
	
// Request/URL Helpers ------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static String format(String URLString, Object... args)
	{
		String formatted = URLString;
		// With no arguments the template is returned unchanged, markers included.
		if ( args != null && args.length != 0 )
		{
			// The limit -1 keeps trailing empty strings, so a marker at the very end still takes
			// its argument.
			String[] parts = URLString.split("%@", -1);
			formatted = "";
			int i = 0;
			for ( Object o : args )
			{
				// Each argument follows the text before its marker: /users/%@/items with 7 splits
				// into /users/ and /items, giving /users/7, and the tail is added below.
				formatted = formatted + parts[i] + o;
				i++;
			}
			
			// Appends only the next part; with fewer arguments than markers, any later parts are
			// not added.
			if ( i < parts.length )
			{
				formatted = formatted + parts[i];
			}
			ALog.d("URL:", formatted);
		}
		return formatted;
	}
	
	public static JSONObject getChild(JSONObject parent, String key)
	{
		JSONObject output = NullJson;
		// Never returns null: a null parent, a missing key or a non-object value all give
		// NullJson.
		if ( parent == null )
		{
			output = NullJson;
		}
		else
		{
			output = parent.optJSONObject(key);
			if ( output == null )
			{
				output = NullJson;
			}
		}
		
		return output;
	}
	
	public static JSONArray getChildArray(JSONObject parent, String key)
	{
		JSONArray output = NullJsonArray;
		if ( parent == null )
		{
			output = NullJsonArray;
		}
		else
		{
			output = parent.optJSONArray(key);
			if ( output == null )
			{
				output = NullJsonArray;
			}
		}
		
		return output;
	}
	
	@SuppressWarnings("rawtypes")
	public static String paramsToURLParams(Map parameters)
	{
		String finalParams;
		// A null map gives an empty string; an empty map gives a lone ?.
		if (parameters == null)
		{
			finalParams = "";
		}
		else
		{
			finalParams = "?";
			
			boolean first = true;
			for (Object key : parameters.keySet())
			{
				if (!first)
				{
					// The separator goes before every entry after the first even when a null value
					// wrote nothing, so a null value leaves a bare &; pairs follow the map's key
					// order.
					finalParams = finalParams + "&";
				}
				
				first = false;
				finalParams = finalParams + APITools.paramAsURLString(key, parameters.get(key));
			}
		}
		
		return finalParams;
	}
	
	private static String paramAsURLString(Object name, Object param)
	{
		String str;
		if (param == null)
		{
			str = "";
		}
		else
		{
			// Only the value is percent-encoded with Uri.encode; the name is used as its toString
			// gives it.
			String paramStr = Uri.encode(param.toString());
			str = name.toString() + "=" + paramStr;
		}
		
		return str;
	}
	
	public static String removeDecimalFromString(String input) {
		// Strips the fraction only when there is exactly one dot and a + or Z follows the digits:
		// 12:00:00.123Z splits into 12:00:00 and 123Z, Z sits at 3, giving 12:00:00Z. Any other
		// input is returned unchanged.
		String output = input;
		if (input.contains(".")) {
			String [] parts = input.split("\\.");
			if (parts.length == 2) {
				int offset = 0;
				if ((offset = parts[1].indexOf('+')) == -1) {
					offset = parts[1].indexOf('Z');
				}
				if (offset != -1) {
					output = parts[0] + parts[1].substring(offset);
				}
			}
		}
		return output;
	}
}
