/*
 * Process-wide singleton that does the app's one-time setup and serves reference data. The first
 * setContext call keeps the application context, gives the shared image loader a downloader that
 * adds a Basic Authorization header to each image request, and configures the local database with
 * seven registered model classes. Later calls look up country ISO codes, keep a university
 * name-to-id map in memory, and seed Nationality rows from a bundled asset in a background task.
 * setContext must run before loadNationalities, because the reader opens the asset through the
 * stored context.
 */
package nz.co.prinotor.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.fetch.DatabaseFetch;
import com.valnetia.appdatabase.fetch.DatabaseFetchListener;
import com.valnetia.appdatabase.fetch.Predicate;
import com.evdelix.apimanager.APITools;
import com.evdelix.toolkit.logging.RLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import nz.co.prinotor.activities.profile.forms.data.Nationality;
import nz.co.prinotor.managed.BusinessType;
import nz.co.prinotor.managed.EventType;
import nz.co.prinotor.managed.KEACountry;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managed.KEAMessage;
import nz.co.prinotor.managed.University;

public class ContentManager {
    private static final String TAG = "ContentManager";

    private static final ContentManager instance = new ContentManager();
    private final HashMap<String, String> countryHashMap = new HashMap<>();
    /**
     * Maps university name to id. A later addUniversity with the same name replaces the earlier
     * id.
     */
    private final HashMap<String, String> universityHashMap = new HashMap<>();
    private Context context;
    /**
     * One-shot guard for the nationality load. loadNationalities sets it before the task runs, so
     * repeat calls start no second reader, even if the first one fails. setHasLoadedNationalities
     * can reset it.
     */
    private boolean hasLoadedNationalities = false;

    private ContentManager() {
    }

    public static synchronized ContentManager getInstance() {
        return instance;
    }

    /**
     * Only the first call has any effect, and later contexts are ignored. The application context
     * is kept so the singleton holds no reference to a short-lived Activity.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();

            // Each connection this downloader opens carries the same Basic Authorization header
            // that HTTPManager adds to API requests.
            ImageDownloader base = new BaseImageDownloader(this.context) {
                @Override
                protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
                    HttpURLConnection connection = super.createConnection(url, extra);
                    connection.setRequestProperty("Authorization", "Basic " + APITools.base64EncodedString("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD"));
                    return connection;
                }
            };
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this.context).imageDownloader(base).build());

            // The database is named "kea-android", version 1. All seven managed classes must be
            // registered here before any DatabaseManager query on them.
            DatabaseManager.beginSetup(context)
                    .setDBName("kea-android")
                    .setDBVersion(1)
                    .clearOnStart()
                    .registerClass(Nationality.class)
                    .registerClass(BusinessType.class)
                    .registerClass(EventType.class)
                    .registerClass(University.class)
                    .registerClass(KEACountry.class)
                    .registerClass(KEAMember.class)
                    .registerClass(KEAMessage.class)
                    .save();
        }
    }


    /**
     * Returns the iso of the first KEACountry whose name matches exactly, or null when none
     * matches.
     */
    public String getCountry(String name) {
        KEACountry country = DatabaseManager.getInstance().getFirstMatching("name", name, KEACountry.class);
        return country == null ? null : country.iso;
    }

    public void addUniversity(String id, String name) {
        universityHashMap.put(name, id);
    }

    public String getUniversityID(String name) {
        return universityHashMap.get(name);
    }


    /**
     * Starts the one-time nationality load, then builds a fetch on the caller's context. A null
     * searchTerm leaves the fetch with no predicate. Otherwise rows are sorted by nationalityName
     * and filtered with LIKE, so "zea" becomes "%zea%". The term is passed as a SelectArg, so it
     * is bound as a query parameter and not spliced into the SQL text.
     */
    public DatabaseFetch<Nationality> createFetchedNationalitiesController(final String searchTerm, Context context, DatabaseFetchListener databaseFetchListener) {
        loadNationalities();

        DatabaseFetch<Nationality> databaseFetch = new DatabaseFetch<>(context, Nationality.class);
        databaseFetch.setListener(databaseFetchListener);
        if (searchTerm != null) {
            databaseFetch.setPredicate(new Predicate<Nationality>() {
                @Override
                public void with(QueryBuilder<Nationality, Integer> nationalityIntegerQueryBuilder) {
                    try {
                        nationalityIntegerQueryBuilder.orderBy("nationalityName", true).where().like("nationalityName", new SelectArg("%" + searchTerm + "%"));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        databaseFetch.performFetch();
        return databaseFetch;
    }

    /**
     * Runs the asset reader at most once per process unless the flag is reset. The task reads
     * "nationalities.txt" from the app's assets.
     */
    public void loadNationalities() {
        if (!hasLoadedNationalities) {
            hasLoadedNationalities = true;
            NationalityFileReader nfr = new NationalityFileReader(context);
            nfr.execute("nationalities.txt");
        }
    }

    public void setHasLoadedNationalities(boolean hasLoadedNationalities) {
        this.hasLoadedNationalities = hasLoadedNationalities;
    }

    /**
     * Static nested class, so the task holds no reference to the ContentManager. It only uses the
     * context it is given.
     */
    private static class NationalityFileReader extends AsyncTask<String, Void, ArrayList<Nationality>> {

        private Context context;
        private ArrayList<Nationality> nationalities = new ArrayList<>();

        public NationalityFileReader(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<Nationality> doInBackground(String... params) {
            String filename = params[0];
            Nationality nationality;
            // With a null filename nothing is read, but the steps that follow still run on the
            // empty list.
            if (filename != null) {
                InputStream is;
                try {
                    is = context.getAssets().open(filename);
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    String line = br.readLine();
                    String nationalityID;
                    String nationalityName;
                    String nationalityCode;
                    // Each non-empty line is comma-separated as id, name and an optional code.
                    // "12, Kiwi, NZ" gives "12", "Kiwi", "NZ", and "12,Kiwi" gives an empty code.
                    // A non-empty line needs at least one comma, or columns[1] is out of bounds.
                    while (line != null) {
                        if (!line.isEmpty()) {
                            String[] columns = line.split(",");
                            nationalityID = columns[0].trim();
                            nationalityName = columns[1].trim();
                            nationalityCode = columns.length > 2 ? columns[2].trim() : "";

                            // Ids that already have a row are skipped, so re-reading the file adds
                            // no duplicates of stored rows.
                            nationality = DatabaseManager.getInstance().getFirstMatching("nationalityID", nationalityID,
                                    Nationality.class);
                            if (nationality == null) {
                                nationality = new Nationality();
                                nationality.batchCreate();
                                nationality.nationalityID = nationalityID;
                                nationality.nationalityName = nationalityName;
                                nationality.nationalityCode = nationalityCode;
                                // Only newly created nationalities go into the returned list.
                                nationalities.add(nationality);
                            }
                        }

                        line = br.readLine();
                    }

                    isr.close();
                } catch (IOException ioe) {
                    RLog.e(ioe);
                    ioe.printStackTrace();
                }
            }
            // The sort affects only the returned list. Rows in the database get their order from
            // the fetch query.
            Collections.sort(nationalities, new Comparator<Nationality>() {
                @Override
                public int compare(Nationality lhs, Nationality rhs) {
                    return lhs.nationalityName.compareTo(rhs.nationalityName);
                }
            });
            // Saves pending Nationality changes once, after the whole file is read. This runs even
            // when reading failed part-way.
            DatabaseManager.getInstance().saveChangesForClass(Nationality.class);
            return nationalities;
        }
    }

    /**
     * String values sent to the server for a member's relationship to NZ.
     */
    public static final class NZRelationship {
        public static final String LivingInNZ = "Inhabitant";
        public static final String Expat = "Expat";
        public static final String Friend = "Friend";
    }

    /**
     * String values for the "tell us more" choices.
     */
    public static final class TellUsMore {
        public static final String Studied = "Student";
        public static final String LiveWork = "Work";
        public static final String Visited = "Visitor";
        public static final String Investor = "Investor";
        public static final String Other = "Other";
    }
}
