/*
 * An ORMLite-persisted nationality record with three string columns: an ID, a name and a code.
 */
package nz.co.prinotor.activities.profile.forms.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class Nationality extends ManagedObject
{
	private static final String TAG = "Nationality";
	@DatabaseField
	public String nationalityID;
	@DatabaseField
	public String nationalityName;
	@DatabaseField
	public String nationalityCode;

	@Override
	public List<Patch> patches()
	{
		// A fresh empty list on each call, so this table declares no patches.
		return new ArrayList<Patch>();
	}
}
