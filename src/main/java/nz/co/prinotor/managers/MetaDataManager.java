/*
 * Loads the app's reference data once and keeps it in a single enum instance. A home/meta request
 * stores the about, terms and help texts, writes the event-added and business-added prompt texts
 * to user preferences, and sets updateRequired from a version comparison. It then chains GET
 * requests for countries, event types, business types and universities, each started only from the
 * previous one's success. The countries list doubles as the cache flag, so a complete load lets
 * later calls answer from memory. Only the home/meta request is retried, through the static count.
 */
package nz.co.prinotor.managers;

import android.content.Context;

import com.valnetia.appdatabase.DatabaseManager;
import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APITools;
import com.evdelix.toolkit.app.AppManager;
import com.evdelix.toolkit.logging.RLog;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.BusinessType;
import nz.co.prinotor.managed.EventType;
import nz.co.prinotor.managed.KEACountry;
import nz.co.prinotor.managed.University;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: Responsible for getting and storing all the app's metadata such
 * as universities, countries etc
 * 
 *
 */
public enum MetaDataManager {
	
	/**
	 * The only instance, so the cached lists, maps and texts are shared by every caller while the
	 * class stays loaded.
	 */
	INSTANCE;
	
	/**
	 * Static failure counter for home/meta retries, shared by all calls and reset to zero by each
	 * successful home/meta response.
	 */
	private static int count = 0;
	
	public interface CountriesAndUnisCallback {
		
		public void onStart();
		
		public void onFail();
		
		public void onSuccess(ArrayList <String>countries, ArrayList<String> universities, HashMap<String, String> countriesHash, HashMap<String, String> universitiesHash, boolean updateRequired);
	}
	
	
	/**
	 * Stays null until every step of a load succeeds. Once set, getMetaData answers from memory
	 * with no request, and it returns null.
	 */
	private ArrayList<String> countries = null;
	private ArrayList<String> universities = new ArrayList<String>();
	
	private HashMap<String, String> countriesHash = new HashMap<String, String>();
	private HashMap<String, String> universitiesHash = new HashMap<String, String>();

	/**
	 * Stays false until a home/meta response arrives; cached answers return the value from the
	 * last response received.
	 */
	private boolean updateRequired = false;

	/**
	 * Empty until a home/meta response arrives; optString then leaves "" for any missing key.
	 */
	public String termsString = "";
	public String helpString = "";
	public String aboutString = "";
	
	
	/**
	 * Loads home/meta, then countries, event types, business types and universities, one after
	 * another. Any failed step calls onFail and stops the chain. A fresh load and cached calls
	 * both report updateRequired.
	 */
	public Http2 getMetaData(final Context context, final CountriesAndUnisCallback callBack)
	{
		Http2 result = null;

		// The cached path calls onStart and onSuccess synchronously with the same list and map
		// objects held here, so a caller that changes them changes the cache.
		if(countries != null)
		{
			callBack.onStart();
			callBack.onSuccess(countries, universities, countriesHash, universitiesHash, updateRequired);
		}
		else
		{
			HTTPManager.getInstance();
			result = new Http2(context.getApplicationContext(), "home/meta", null,
					new HttpCallback() {
	
						@Override
						public void onStart() {
							callBack.onStart();
						}
	
						@Override
						public void onProgressUpdate(Integer... progress) {}
	
						@Override
						public void onSuccess(JSONObject response) {
							// A successful meta response resets the retry budget, so later
							// failures get five fresh retries.
							count = 0;
	
							aboutString = response.optString("about");
							termsString  = response.optString("terms");
							helpString = response.optString("help");

							
							// Each prompt has title, content and button texts; optString gives ""
							// for any missing field, and all six go to UserPrefsManager.
							JSONObject eventAdded = APITools.getChild(response, "event_added"); 
							String eventTitle = eventAdded.optString("title");
							String eventContent = eventAdded.optString("content");
							String eventButton = eventAdded.optString("button");

							JSONObject businessAdded = APITools.getChild(response, "business_added"); 
							String businessTitle = businessAdded.optString("title");
							String businessContent = businessAdded.optString("content");
							String businessButton = businessAdded.optString("button");
							
							String latestVersion = response.optString("android_version"); 
							String ourVersion = AppManager.VERSION + "." + AppManager.BUILD;
							
							// Only an Earlier result sets the flag; if VERSION and BUILD give,
							// say, "2.1.7" and compareVersions ranks that before latestVersion,
							// updateRequired becomes true, while equal or later leaves it false.
							updateRequired = AppManager.getInstance().compareVersions(ourVersion, latestVersion) == AppManager.VersionOrder.Earlier;
							
							RLog.e("Latest version:", latestVersion, "Our version", ourVersion, "Update required:", updateRequired);
							
							UserPrefsManager userPrefs = new UserPrefsManager(context);
							
							userPrefs.setEventAddedTitle(eventTitle);
							userPrefs.setEventAddedContent(eventContent);
							userPrefs.setEventAddedButton(eventButton);
							userPrefs.setBusinessAddedTitle(businessTitle);
							userPrefs.setBusinessAddedContent(businessContent);
							userPrefs.setBusinessAddedButton(businessButton);
							
							// One commit after all six setters writes them together.
							userPrefs.commit();

							// Grab our data
							HTTPManager.getInstance().GET("countries", null, new APICallback() {

								@Override
								public void onResult(boolean success, int code, String message, Object json) {
								
									// A failure after home/meta calls onFail once with no retry;
									// since countries is set only at the end, the next getMetaData
									// call starts the whole load over.
									if (!success)
										callBack.onFail();
									else
									{
										JSONArray objects = APITools.getChildArray((JSONObject)json, "objects");
										
										// Replaced on each load, so repeated loads don't duplicate
										// names; kept once the last step succeeds. countriesHash
										// stays empty here.
										final ArrayList<String> loadedCountries = new ArrayList<String>();
										countriesHash = new HashMap<String, String>();
								
										for (int i = 0; i < objects.length(); i++) {
											JSONObject object = objects.optJSONObject(i);
											// Only the names are kept, in the order of the
											// server's objects array.
											loadedCountries.add(KEACountry.fromJson(object).name);
										}
										
										HTTPManager.getInstance().GET("eventTypes", null, new APICallback() {

											@Override
											public void onResult(boolean success, int code, String message, Object json) {
												
												if (!success)
													callBack.onFail();
												else
												{
													JSONArray objects = APITools.getChildArray((JSONObject)json, "objects");
													
													for (int i = 0; i < objects.length(); i++) {
														JSONObject object = objects.optJSONObject(i);
														// The parsed event and business types are not kept
														// in this manager; only what fromJSON does with them
														// counts, and the saveChanges call comes after them.
														EventType.fromJSON(object);
													}

													HTTPManager.getInstance().GET("businessTypes", null, new APICallback() {

														@Override
														public void onResult(boolean success, int code, String message, Object json) {
															
															if (!success)
																callBack.onFail();
															else
															{
																JSONArray objects = APITools.getChildArray((JSONObject)json, "objects");
																
																for (int i = 0; i < objects.length(); i++) {
																	JSONObject object = objects.optJSONObject(i);
																	BusinessType.fromJSON(object);
																}

																HTTPManager.getInstance().GET("universities", null, new APICallback() {

																	@Override
																	public void onResult(boolean success, int code, String message, Object json) {
																		
																		if (!success)
																			callBack.onFail();
																		else
																		{
																			JSONArray objects = APITools.getChildArray((JSONObject)json, "objects");
																			
																			// Replaced on each load, as the countries; the hash gives
																			// each name its stored uniId.
																			universities = new ArrayList<String>();
																			universitiesHash = new HashMap<String, String>();

																			for (int i = 0; i < objects.length(); i++) {
																				JSONObject object = objects.optJSONObject(i);
																				University.fromJSON(object);
																				// The null default skips entries without a Name;
																				// University.fromJSON still runs for those entries.
																				String name = object.optString("Name", null);
																				if (name != null) {
																					universities.add(name);
																					// The value is the name's String.hashCode as decimal
																					// text, which can be negative; a repeated name keeps
																					// one hash entry but appears twice in the list.
																					universitiesHash.put(name, name.hashCode() + "");
																				}
																			}
											
																			// Saving first and setting countries last means a
																			// cached answer exists only once all four lists have
																			// loaded and been saved.
																			DatabaseManager.getInstance().saveChanges();
																			countries = loadedCountries;
																			callBack.onSuccess(countries, universities, countriesHash, universitiesHash, updateRequired);
																		}
																	}
																});
															}
														}
													});
												}
											}
										});
									}
								}
							});
						}
	
						@Override
						public void onFail(String errorHeader, String errorText) {
							
							// count is checked before it is incremented: failures at count 0
							// through 4 each retry, so up to six requests are made and the sixth
							// failure calls onFail; each retry is a full getMetaData call, which
							// reloads only while countries is still null.
							if (count < 5) {
								getMetaData(context, callBack);
								count++;
							} else
								callBack.onFail();
						}
					});
		
			// Now run our post
			result.post();
		}
		
		return result;
	}
}
