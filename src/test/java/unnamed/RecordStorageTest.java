/*
 * Tests that RecordStorage's save and load methods round-trip ints, longs, long arrays and strings
 * through MIDP record stores. Two tests build or read the record bytes directly, which pins down
 * the layout: a leading int count, then the values. The emulator is started once, before any test,
 * and each test uses its own store names.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStorageTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// record stores need the emulator
		Phone.start("unnamed.Startup");
	}

	@Test
	public void eachSaveIsReadBackByItsLoad() throws Exception
	{
		RecordStorage.saveInt(7, "int");
		// The assertion expects -3, so a second save under the same name replaces the first value
		// rather than adding to it.
		RecordStorage.saveInt(-3, "int");
		assertEquals(-3, RecordStorage.loadInt("int"));
		RecordStorage.saveLong(1L << 40, "long");
		assertEquals(1L << 40, RecordStorage.loadLong("long"));
		long[] longs = { 1, -2, 3L << 33 };
		RecordStorage.saveLongArray(longs, "longs", longs.length);
		long[] loaded = new long[3];
		RecordStorage.loadLongArray(loaded, "longs");
		assertArrayEquals(longs, loaded);
		RecordStorage.saveString("h\u00e9llo", "string");
		assertEquals("h\u00e9llo", RecordStorage.loadString("string"));
	}

	@Test
	public void loadIntArrayFillsAsManyIntsAsTheRecordHolds() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// This first int is the count: with 2 here, only data[0] and data[1] are filled with 5 and
		// -6, and data[2] keeps its 9.
		out.writeInt(2);
		out.writeInt(5);
		out.writeInt(-6);
		RecordStore store = RecordStore.openRecordStore("ints", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		int[] data = { 0, 0, 9 };
		RecordStorage.loadIntArray(data, "ints");
		assertArrayEquals(new int[] { 5, -6, 9 }, data);
	}

	@Test
	public void saveStringArrayWritesTheCountAndEachString() throws Exception
	{
		RecordStorage.saveStringArray(new String[] { "a", "bc" }, "strings");
		RecordStore store = RecordStore.openRecordStore("strings", false);
		// The test expects the whole array as one record, with the first added record's id of 1.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(2, in.readInt());
		assertEquals("a", in.readUTF());
		assertEquals("bc", in.readUTF());
	}

	@Test
	public void loadOfAMissingRecordThrows() throws Exception
	{
		try
		{
			// No store exists under this name, so the load throws instead of returning a default.
			RecordStorage.loadLong("never saved");
			fail();
		}
		catch(Exception expected)
		{
		}
		// a failed save deletes the store, and what it held with it
		RecordStorage.saveString("kept", "lost");
		RecordStorage.saveString(null, "lost");
		try
		{
			RecordStorage.loadString("lost");
			fail();
		}
		catch(Exception expected)
		{
		}
	}
}
