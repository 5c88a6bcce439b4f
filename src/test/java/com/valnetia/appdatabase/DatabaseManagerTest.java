/*
 * Checks DatabaseManager's batched writes with University. Each test registers the class on a
 * store cleared at start, queues rows through University.fromJSON and finds them only after
 * saveChanges.
 */
package com.valnetia.appdatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import nz.co.prinotor.managed.University;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	@Before
	public void setUp() {
		DatabaseManager.beginSetup(RuntimeEnvironment.getApplication())
				.registerClass(University.class).clearOnStart().save();
	}

	@Test
	public void batchedObjectsAreStoredOnSaveAndUpsertedByKey() throws Exception {
		University.fromJSON(new JSONObject("{\"Name\":\"Otago\"}"));
		University.fromJSON(new JSONObject("{\"Name\":\"Auckland\"}"));
		// batched: nothing is stored before the save
		assertNull(University.fromName("Otago"));
		DatabaseManager.getInstance().saveChanges();

		// Otago again updates its row instead of adding one, and JSON without a Name adds nothing,
		// so two rows remain.
		University.fromJSON(new JSONObject("{\"Name\":\"Otago\"}"));
		University.fromJSON(new JSONObject("{}"));
		DatabaseManager.getInstance().saveChanges();

		assertEquals(2, DatabaseManager.getInstance().getAllOfClass(University.class).size());
		// The id is the hashCode of the name, as text.
		assertEquals("Otago", University.fromId("Otago".hashCode() + "").name);
		// Names come back sorted, not in the order Otago then Auckland was stored.
		assertArrayEquals(new String[] {"Auckland", "Otago"}, University.getUniversityNames());
	}
}
