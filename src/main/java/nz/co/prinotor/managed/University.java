/*
 * Keeps universities as ORMLite rows and turns server JSON into them. fromJSON finds or creates a
 * row whose uniId is derived from the name, then queues a batch create or update. Other static
 * helpers look a row up by exact name or uniId, or list every name in alphabetical order.
 */
package nz.co.prinotor.managed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.fetch.Predicate;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable
public class University extends ManagedObject {
    private static final String TAG = "University";

    /**
     * Returns null when json is null or has no "Name". Otherwise uniId is the decimal text of the
     * name's String.hashCode: "ABC" gives 65*961 + 66*31 + 67 = 64578, so "64578". A name whose
     * hash is negative gives text such as "-123".
     */
    public static University fromJSON(JSONObject json) {
        if (json != null) {
            String param = json.optString("Name", null);
            if (param != null) {
                // Universities are keyed by the hash of their name
                param = param.hashCode() + "";
                DatabaseManager databaseManager = DatabaseManager.getInstance();
                University university = databaseManager.getFirstMatching("uniId", param, University.class);
                // The created flag is taken before the new instance is assigned, so the later
                // branch can choose batchCreate for a new row and batchUpdate for an existing one.
                boolean created = university == null;

                if (created) {
                    university = new University();
                    university.uniId = param;
                }

                // The name is written on existing rows too, so a re-sent name refreshes the stored
                // value.
                university.name = json.optString("Name");
                if (created)
                    university.batchCreate();
                else
                    university.batchUpdate();
                return university;
            }
        }

        return null;
    }

    @DatabaseField
    public String uniId;

    @DatabaseField
    public String name;

    public University() {
    }

    /**
     * An unsaved university for the study location list.
     */
    public University(int id, String name) {
        // The id is stored as plain decimal text and is not hashed. Rows built here therefore do
        // not follow fromJSON's name-hash keys.
        this.uniId = String.valueOf(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static University fromName(String name) {
        return DatabaseManager.getInstance().getFirstMatching("name", name, University.class);
    }

    public static University fromId(String universityId) {
        return DatabaseManager.getInstance().getFirstMatching("uniId", universityId, University.class);
    }

    /**
     * Rows are ordered by name, ascending, in the query. The array keeps that order, and an empty
     * table gives a zero-length array.
     */
    public static String[] getUniversityNames() {
        List<University> unis = DatabaseManager.getInstance().runQueryWithPredicate(University.class, new Predicate<University>() {
            @Override
            public void with(QueryBuilder<University, Integer> queryBuilder) throws SQLException {
                queryBuilder.orderBy("name", true);
            }
        });
        String[] names = new String[unis.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = unis.get(i).name;
        }

        return names;
    }
}
