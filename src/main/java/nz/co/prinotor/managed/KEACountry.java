/*
 * Keeps a local table of countries. fromJson upserts one row by countryId through batch operations
 * that the caller later saves. fromName looks a stored row up by its exact name. getCountryList
 * and getCountryNames both build on sortedNames, which reads the names ordered and drops any
 * stored "All Countries" row. Only getCountryList puts the synthetic "All Countries" entry in
 * front.
 */
package nz.co.prinotor.managed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.fetch.Predicate;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A country from the server's list. Members refer to it by name, filters and forms send its id.
 */
@DatabaseTable
public class KEACountry extends ManagedObject
{
	private static final String TAG = "KEACountry";

	/**
	 * The filter entry for no country; it is not a stored country.
	 */
	public static final String ALL_COUNTRIES = "All Countries";

	@DatabaseField
	public String countryId;
	@DatabaseField
	public String name;
	@DatabaseField
	public String iso;

	public KEACountry()
	{
	}

	/**
	 * Queues the country in the JSON under its "ID", reusing the row already kept for that id;
	 * the caller saves. Never returns null.
	 */
	public static KEACountry fromJson(JSONObject json)
	{
		String id = KEAMember.string(json, "ID");
		// Same upsert as the type tables: an existing row for the id is reused and its name and
		// iso refreshed.
		KEACountry country = DatabaseManager.getInstance().getFirstMatching("countryId", new SelectArg(id), KEACountry.class);
		boolean created = country == null;
		if (created)
		{
			country = new KEACountry();
			country.countryId = id;
		}

		country.name = KEAMember.string(json, "Name");
		country.iso = KEAMember.string(json, "ISO");

		if (created)
			country.batchCreate();
		else
			country.batchUpdate();

		return country;
	}

	public static KEACountry fromName(String name)
	{
		// Returns null when no stored country has exactly this name; with duplicates, the first
		// match is returned.
		return DatabaseManager.getInstance().getFirstMatching("name", new SelectArg(name), KEACountry.class);
	}

	/**
	 * "All Countries" followed by the stored country names in order; a new list on each call.
	 */
	public static ArrayList<String> getCountryList()
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add(ALL_COUNTRIES);
		// Example: stored "Fiji", "New Zealand" and "all countries" give ["All Countries", "Fiji",
		// "New Zealand"].
		list.addAll(sortedNames());
		return list;
	}

	/**
	 * The stored country names in order, without "All Countries".
	 */
	public static String[] getCountryNames()
	{
		List<String> names = sortedNames();
		return names.toArray(new String[names.size()]);
	}

	private static List<String> sortedNames()
	{
		List<KEACountry> countries = DatabaseManager.getInstance().runQueryWithPredicate(KEACountry.class, new Predicate<KEACountry>()
		{
			@Override
			public void with(QueryBuilder<KEACountry, Integer> queryBuilder) throws SQLException
			{
				queryBuilder.orderBy("name", true);
			}
		});
		List<String> names = new ArrayList<String>();
		for (KEACountry country : countries)
		{
			// A null name is kept, since equalsIgnoreCase(null) is false; only names equal to "All
			// Countries", ignoring case, are dropped.
			if (!ALL_COUNTRIES.equalsIgnoreCase(country.name))
				names.add(country.name);
		}
		return names;
	}
}
