/*
 * Keeps a local table of event categories. fromJSON upserts one row by typeId through batch
 * operations that the caller later saves. getEventTypeList reads the rows back for filter lists,
 * headed by an unsaved "All" entry. Both go through the shared DatabaseManager singleton.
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
import java.util.List;

import org.json.JSONObject;

/**
 * An event category from the server's list; typeId matches the event JSON's EventTypeID.
 */
@DatabaseTable
public class EventType extends ManagedObject
{
	private static final String TAG = "EventType";

	@DatabaseField
	public String typeId;
	@DatabaseField
	public String name;

	public EventType()
	{
	}

	/**
	 * Queues the type in the JSON under its "ID", reusing the row already kept for that id; the
	 * caller saves.
	 */
	public static EventType fromJSON(JSONObject json)
	{
		String id = KEAMember.string(json, "ID");
		// The id is passed as a bound SelectArg, not put into the query text; a null result means
		// this id is new.
		EventType type = DatabaseManager.getInstance().getFirstMatching("typeId", new SelectArg(id), EventType.class);
		// Decides between batchCreate and batchUpdate below; nothing is written to the table here.
		boolean created = type == null;
		if (created)
		{
			type = new EventType();
			type.typeId = id;
		}

		// Overwritten on every call, so a name changed on the server replaces the stored one.
		type.name = KEAMember.string(json, "Name");

		if (created)
			type.batchCreate();
		else
			type.batchUpdate();

		return type;
	}

	/**
	 * An unsaved "All" entry (typeId null) followed by the stored types ordered by name; new
	 * objects on each call, so callers may change them.
	 */
	public static List<EventType> getEventTypeList()
	{
		// Sorted by name ascending; the returned list must accept insertion for add(0, ...) below.
		List<EventType> types = DatabaseManager.getInstance().runQueryWithPredicate(EventType.class, new Predicate<EventType>()
		{
			@Override
			public void with(QueryBuilder<EventType, Integer> queryBuilder) throws SQLException
			{
				queryBuilder.orderBy("name", true);
			}
		});
		EventType all = new EventType();
		all.name = "All";
		// "All" is at index 0, so position 0 in a filter means no type and carries a null typeId.
		types.add(0, all);
		return types;
	}
}
