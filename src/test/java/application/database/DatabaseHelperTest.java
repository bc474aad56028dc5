/*
 * Tests DatabaseHelper under Robolectric, opening a helper before each test and closing it after.
 * Each test expects the contents a new database is seeded with: eight listed command sets, TOP GSM
 * stored in CommandSet_7 with 21 commands ending in APRICANCELLO, and countCmdSet starting at 7.
 * Tables are read directly through execQuery with the small helpers at the end. The upgrade test
 * rebuilds a version 1 layout by hand and then reopens the helper.
 */
package application.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import application.salupogsm.MainActivity;
import application.salupogsm.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The public calls no screen makes yet, and the database rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private DatabaseHelper db;

	@Before
	public void open() {
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void moveCommandSwapsWithItsNeighbourAndStopsAtTheEnds() {
		// move_command returns the row's new _id and swaps names with the target row. It returns 0
		// and changes nothing when the target falls outside 1..21 or the start is 0.
		assertEquals(3, db.move_command("TOP GSM", 4, -1));
		assertEquals("ABILITA USCITA 4", nameOf(3));
		assertEquals("ABILITA USCITA 3", nameOf(4));
		assertEquals(4, db.move_command("TOP GSM", 3, 1));
		assertEquals("ABILITA USCITA 3", nameOf(3));
		assertEquals("ABILITA USCITA 4", nameOf(4));

		assertEquals(0, db.move_command("TOP GSM", 1, -1));
		assertEquals(0, db.move_command("TOP GSM", 21, 1));
		assertEquals(0, db.move_command("TOP GSM", 0, 1));
		assertEquals("ABILITA USCITA 1", nameOf(1));
		assertEquals("APRICANCELLO", nameOf(21));
		assertEquals(21, db.getAllCommands("TOP GSM").getCount());
	}

	@Test
	public void moveCommandJumpsSeveralRowsAndStopsAtTheFirst() {
		// 4 + 2 = 6, and the two rows trade places, so DISABILITA USCITA 2 moves from 6 to 4 while
		// the rows between them stay put.
		assertEquals(6, db.move_command("TOP GSM", 4, 2));
		assertEquals("ABILITA USCITA 4", nameOf(6));
		assertEquals("DISABILITA USCITA 2", nameOf(4));
		// a jump past the first row lands on the first row
		assertEquals(1, db.move_command("TOP GSM", 6, -9));
		// 6 - 9 = -3 is clamped to 1, and by the same swap the old first row goes to 6.
		assertEquals("ABILITA USCITA 4", nameOf(1));
		assertEquals("ABILITA USCITA 1", nameOf(6));
	}

	@Test
	public void schedulesAreInsertedUpdatedEnabledAndDeleted() {
		// The one-off schedule has a date and no days, the weekly one has days and no date, and
		// both start enabled (1).
		assertTrue(db.insertSchedule("Pump", "333", "LEVEL", "STOP", ".motore1 off", "2030-01-02", "10:00", null));
		assertTrue(db.insertSchedule("Pump", "333", "LEVEL", "AUTOMATICO", ".motore1 on", null, "08:00", "1,3,5"));
		// Here getAllSchedule lists AUTOMATICO first; null columns print as "null" because
		// StringBuilder appends a null String that way.
		assertEquals("AUTOMATICO|null|08:00|1,3,5|1;STOP|2030-01-02|10:00|null|1;", schedules());

		int weekly = idOfSchedule("AUTOMATICO"), once = idOfSchedule("STOP");
		assertTrue(db.enableSchedule(false, weekly));
		// with no days the enable flag is left as it was
		assertTrue(db.updateSchedule("2030-02-03", "11:30", null, false, once));
		// Passing days with enable true sets the flag back, undoing the enableSchedule(false)
		// above.
		assertTrue(db.updateSchedule(null, "09:00", "2,4", true, weekly));
		assertEquals("AUTOMATICO|null|09:00|2,4|1;STOP|2030-02-03|11:30|null|1;", schedules());

		assertTrue(db.enableSchedule(false, once));
		assertTrue(db.deleteSchedule(weekly));
		// Only the one-off row remains, and its enable is now 0.
		assertEquals("STOP|2030-02-03|11:30|null|0;", schedules());
	}

	@Test
	public void countCmdSetFollowsTheHighestSetPastNine() {
		// The value is 7 although eight sets are listed, so countCmdSet is not a row count.
		assertEquals(7, db.countCmdSet());
		for (String name : new String[] { "A", "B", "C" })
			assertTrue(db.createCmdSet(name));
		// Three new sets take the count from 7 to 10, and D takes it to 11, matching the table
		// names CommandSet_10 and CommandSet_11 checked below.
		assertEquals(10, db.countCmdSet());
		assertTrue(db.createCmdSet("D"));
		assertEquals(11, db.countCmdSet());
		assertTrue(tableExists("CommandSet_10") && tableExists("CommandSet_11"));
		assertTrue(db.insertCommand("D", "PING", ".ping", 0));
		assertEquals(1, db.getAllCommands("D").getCount());

		// a name already listed is refused and leaves no table behind
		assertFalse(db.createCmdSet("D"));
		assertFalse(tableExists("CommandSet_12"));
		// The refused D used up no number, so E gets 12.
		assertTrue(db.createCmdSet("E"));
		assertEquals(12, db.countCmdSet());
		// A command name already in D is refused even though its code differs.
		assertFalse(db.insertCommand("D", "PING", ".pong", 0));
	}

	@Test
	public void execQueryAndIndexOf() {
		Cursor sets = db.execQuery("SELECT name FROM CommandSetList ORDER BY _id");
		// indexOf returns a 0-based cursor position, so DRY CONTROL, at 2, is the third listed
		// set.
		assertEquals(8, sets.getCount());
		assertEquals(2, db.indexOf(sets, "name", "DRY CONTROL"));
		// a missing value gives the last row's position
		assertEquals(7, db.indexOf(sets, "name", "NO SUCH SET"));
		// An empty result gives -1, since there is no last row.
		assertEquals(-1, db.indexOf(db.execQuery("SELECT name FROM devices"), "name", "Pump"));
	}

	@Test
	public void upgradeFromVersionOneAddsTopGsmBesideTheUsersSets() {
		SQLiteDatabase w = db.getWritableDatabase();
		// Removes TOP GSM's table and list row, as in a database from before TOP GSM existed.
		w.execSQL("DROP TABLE CommandSet_7");
		w.delete("CommandSetList", "command_set=?", new String[] { "CommandSet_7" });
		// version 1 never used list id 8: the user's first set took it, and CommandSet_7
		w.execSQL("UPDATE sqlite_sequence SET seq=7 WHERE name='CommandSetList'");
		// MINE now owns CommandSet_7, the table TOP GSM used, so the upgrade has to put TOP GSM
		// somewhere else.
		assertTrue(db.createCmdSet("MINE"));
		// Marking the file as version 1 and reopening it makes the new helper upgrade it to
		// version 2.
		w.setVersion(1);
		db.close();

		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertEquals(2, db.getReadableDatabase().getVersion());
		Cursor row = db.execQuery("SELECT _id, command_set, editable FROM CommandSetList WHERE name='TOP GSM'");
		assertTrue(row.moveToFirst());
		// The list ids run up to 8, so TOP GSM gets 9, and it takes the next table, CommandSet_8.
		assertEquals(9, row.getInt(0));
		assertEquals("CommandSet_8", row.getString(1));
		assertEquals(1, row.getInt(2));
		// MINE keeps its empty table, because the 21 commands went to CommandSet_8.
		assertEquals(0, db.getAllCommands("MINE").getCount());
		Cursor commands = db.getAllCommands("TOP GSM");
		assertEquals(21, commands.getCount());
		commands.moveToLast();
		assertEquals("APRICANCELLO", commands.getString(commands.getColumnIndex("name")));
		assertEquals(2, commands.getInt(commands.getColumnIndex("cmd_type")));
	}

	@Test
	public void checkDateRefusesThePastWithAToast() {
		// checkDate belongs to MainActivity and shows its toast through it, so a real activity is
		// built.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.checkDate("01/01/2000", "10:00"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_invalid_time),
				ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DAY_OF_YEAR, 2);
		// A date two days ahead, in the same dd/MM/yyyy form, passes without any toast.
		assertTrue(main.checkDate(new SimpleDateFormat("dd/MM/yyyy").format(next.getTime()), "10:00"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void locateContactMatchesANumberHoldingAStoredSim() {
		db.insertDevice("Pump", "3331234567", "LEVEL", "");
		// Slot 1 carries the incoming number, and locateContact fills slot 0.
		String[] known = { "", "+393331234567" };
		assertTrue(db.locateContact(known));
		// "+393331234567" holds the stored "3331234567", so the array becomes the device name and
		// its stored SIM.
		assertArrayEquals(new String[] { "Pump", "3331234567" }, known);

		String[] unknown = { "", "+393339999999" };
		assertFalse(db.locateContact(unknown));
		// With no match, both slots get the incoming number.
		assertArrayEquals(new String[] { "+393339999999", "+393339999999" }, unknown);
	}

	@Test
	public void smsArchiveFiltersByContactAndFromADate() {
		db.insertDevice("Pump", "333", "LEVEL", "");
		db.insertSms("333", "old", at(2020, 1, 1), true);
		db.insertSms("333", "may", at(2024, 5, 20), true);
		db.insertSms("333", "new", at(2024, 6, 1), true);
		db.insertSms("333", "sent", at(2024, 6, 2), false);
		db.insertSms("999", "stranger", at(2024, 6, 3), true);

		Cursor contact = db.getAllSms(DatabaseHelper.FILTER_CONTACT, "333");
		// The contact filter keeps both sent and received messages, newest first.
		assertEquals("sent,new,may,old,", column(contact, "content"));

		// from a date: received only, from known devices, named by the device, newest first
		Cursor date = db.getAllSms(DatabaseHelper.FILTER_DATE, "2024-01-01 00:00:00");
		// "old" (2020) is before the date, "sent" was not received and "stranger" matches no
		// device, which leaves new and then may.
		assertEquals("new,may,", column(date, "content"));
		date.moveToFirst();
		assertEquals("Pump", date.getString(date.getColumnIndex("sender")));
		// at() stored 08:00 on 1 June 2024, which reads back in day-month-year form.
		assertEquals("01-06-2024 08:00:00", date.getString(date.getColumnIndex("timestamp")));

		assertTrue(db.clearSmsArchive("333"));
		assertEquals(0, db.getAllSms(DatabaseHelper.FILTER_CONTACT, "333").getCount());
		// Only the messages for 333 are deleted; the single message for 999 stays.
		assertEquals(1, db.getAllSms(DatabaseHelper.FILTER_CONTACT, "999").getCount());
	}

	@Test
	public void commandSetsFollowTheirDevicesAndDeleteDropsTheTable() {
		// On a new database MINE gets table CommandSet_8, which is checked as dropped after the
		// delete.
		assertTrue(db.createCmdSet("MINE"));
		db.insertDevice("Pump", "333", "MINE", "");
		// isSetUsed returns a device that uses the set, or an empty string when none does.
		assertEquals("Pump", db.isSetUsed("MINE"));
		assertEquals("", db.isSetUsed("LEVEL"));

		// renaming a set renames it for the devices that use it
		assertTrue(db.updateCmdSet("MINE", "OURS"));
		assertEquals("Pump", db.isSetUsed("OURS"));
		assertEquals("", db.isSetUsed("MINE"));

		assertTrue(db.deleteCmdSet("OURS"));
		assertFalse(tableExists("CommandSet_8"));
		assertEquals(0, db.execQuery("SELECT * FROM CommandSetList WHERE name='OURS'").getCount());
		// A second delete finds no set and returns false.
		assertFalse(db.deleteCmdSet("OURS"));
	}

	private String nameOf(int id) {
		// Reads TOP GSM's table by _id, the same position that move_command takes and returns.
		Cursor c = db.execQuery("SELECT name FROM CommandSet_7 WHERE _id=" + id);
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return name;
	}

	private int idOfSchedule(String cmdname) {
		// Scans rows in getAllSchedule order and leaves the cursor open.
		Cursor c = db.getAllSchedule();
		while (c.moveToNext())
			if (cmdname.equals(c.getString(c.getColumnIndex("cmdname"))))
				return c.getInt(c.getColumnIndex("_id"));
		// Fails the test when no schedule has that cmdname.
		throw new AssertionError("no schedule " + cmdname);
	}

	/** cmdname|date|time|days|enable; for each schedule in getAllSchedule order. */
	private String schedules() {
		StringBuilder s = new StringBuilder();
		Cursor c = db.getAllSchedule();
		while (c.moveToNext())
			for (String col : new String[] { "cmdname", "date", "time", "days", "enable" })
				s.append(c.getString(c.getColumnIndex(col))).append(col.equals("enable") ? ";" : "|");
		c.close();
		return s.toString();
	}

	/**
	 * Reads from the cursor's current position to the end and does not close the cursor, so rows
	 * before that position are skipped.
	 */
	private static String column(Cursor c, String name) {
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(c.getColumnIndex(name))).append(',');
		return s.toString();
	}

	private boolean tableExists(String table) {
		// Exactly one matching sqlite_master row means the table exists.
		return db.execQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + table + "'").getCount() == 1;
	}

	private static Date at(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included; months are zero-based, hence m - 1,
		// and each date lands at 08:00:00 local time.
		c.clear();
		c.set(y, m - 1, d, 8, 0, 0);
		return c.getTime();
	}
}
