/*
 * Drives Settings, the command set list, the edit screen and a set's command list the way a user
 * would, then checks the database tables directly. Each test reaches the set list through
 * openSets, picks rows with tapRow, acts through the menu item ids below and answers the dialogs
 * that follow. After a save or delete it restarts the screen from its own intent before tapping
 * again. tableOf, tableExists and commandsOf read CommandSetList, sqlite_master and the set's
 * commands, so the assertions rest on stored rows rather than on what a screen shows.
 */
package application.salupogsm;

import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Command sets from Settings, and the commands of a set. */
public class CommandSetsTest extends AppTestBase {
	/**
	 * Item ids handed to menu(); each must equal the id the screens give that entry, or a
	 * different action runs.
	 */
	private static final int NEW = 1, EDIT = 2, DELETE = 4, OPEN = 8, GROUP = 0x40;

	@Test
	public void commandSetsAreCreatedRenamedOpenedAndDeleted() {
		CommandSetListActivity sets = openSets();
		menu(sets, NEW);
		EditActivity edit = startNext();
		assertTrue(edit.getIntent().hasExtra("NEW_CMDSET"));
		save(edit, "MY SET");
		assertTrue(edit.isFinishing());
		// The new set's commands get a table of their own, CommandSet_8, named in its
		// CommandSetList row.
		assertEquals("CommandSet_8", tableOf("MY SET"));
		assertTrue(tableExists("CommandSet_8"));

		// Restarted from its own intent, so the list is built again after the save before the next
		// tap.
		sets = start(sets.getIntent());
		tapRow(sets, "MY SET");
		menu(sets, EDIT);
		edit = startNext();
		assertEquals("MY SET", ((EditText) edit.findViewById(R.id.EditText1)).getText().toString());
		save(edit, "OUR SET");
		// Renaming touches only the name: the table stays CommandSet_8 and the old name no longer
		// finds a row.
		assertEquals("CommandSet_8", tableOf("OUR SET"));
		assertNull(tableOf("MY SET"));

		sets = start(sets.getIntent());
		tapRow(sets, "OUR SET");
		menu(sets, OPEN);
		Intent open = nextStarted();
		assertEquals(CommandListActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra(CommandListActivity.EXTRA_EDIT_COMMAND, false));
		// The set reaches the command list as a parcelled Message extra whose command_set is the
		// set's name.
		assertEquals("OUR SET", ((Message) open.getParcelableExtra("msgInfo")).command_set);

		menu(sets, DELETE);
		// Confirming the delete drops both the name row and the set's table, then shows the
		// deleted toast.
		answer(true);
		assertNull(tableOf("OUR SET"));
		assertFalse(tableExists("CommandSet_8"));
		assertEquals(app.getString(R.string.message_item_deleted), ShadowToast.getTextOfLatestToast());
		// Seven rows remain, the sets present before this test added one.
		assertEquals(7, sets.getListView().getAdapter().getCount());
	}

	@Test
	public void setsInUseOrNotEditableAreRefused() {
		db.insertDevice("Gate", "3331234567", "TOP GSM", "");
		CommandSetListActivity sets = openSets();

		// TOP GSM is used by Gate, so deleting it is refused: the message names both the set and
		// the device.
		tapRow(sets, "TOP GSM");
		menu(sets, DELETE);
		String refusal = ((TextView) latestDialog().findViewById(R.id.Message)).getText().toString();
		assertTrue(refusal, refusal.contains("TOP GSM") && refusal.contains("Gate"));
		assertFalse(refusal, refusal.contains(" X ") || refusal.contains(" Y "));
		// Confirming the refusal only closes the dialog; the row and CommandSet_7 stay.
		answer(true);
		assertFalse(latestDialog().isShowing());
		assertEquals("CommandSet_7", tableOf("TOP GSM"));
		assertTrue(tableExists("CommandSet_7"));

		// LEVEL is not editable: delete, edit and open each give the same toast and start nothing.
		// The reset before each call makes every toast check see a new toast.
		tapRow(sets, "LEVEL");
		for (int id : new int[] { DELETE, EDIT, OPEN }) {
			ShadowToast.reset();
			menu(sets, id);
			assertEquals(app.getString(R.string.message_not_editable), ShadowToast.getTextOfLatestToast());
			assertNull(nextStarted());
		}
		assertTrue(tableExists("CommandSet_1"));
	}

	@Test
	public void commandsOfASetAreEditedAndLeavingWithHiddenOnesAsks() {
		// Made straight in the database, so its command list starts empty and commandsOf shows
		// only what the test adds.
		db.createCmdSet("MY SET");
		CommandSetListActivity sets = openSets();
		tapRow(sets, "MY SET");
		menu(sets, OPEN);
		CommandListActivity commands = startNext();

		menu(commands, NEW);
		EditActivity edit = startNext();
		((EditText) edit.findViewById(R.id.EditText2)).setText(".on");
		save(edit, "PUMP ON");
		menu(commands, GROUP);
		edit = startNext();
		assertTrue(edit.getIntent().hasExtra("NEW_COMMAND_GROUP"));
		save(edit, "GROUP A");
		// Each command is stored as name|text|type in list order: PUMP ON with type 0, then the
		// group with empty text and type 3.
		assertEquals("PUMP ON|.on|0;GROUP A||3;", commandsOf("MY SET"));

		commands = start(commands.getIntent());
		tapRow(commands, "PUMP ON");
		menu(commands, EDIT);
		edit = startNext();
		EditText text = (EditText) edit.findViewById(R.id.EditText2);
		assertEquals(".on", text.getText().toString());
		text.setText(".on.all");
		save(edit, "PUMP ALL ON");
		assertEquals("PUMP ALL ON|.on.all|0;GROUP A||3;", commandsOf("MY SET"));

		// a group exists but the first command is not one: back asks before leaving
		commands.onBackPressed();
		assertEquals(app.getString(R.string.title_hidden_commands),
				((TextView) latestDialog().findViewById(R.id.title)).getText().toString());
		// Declining keeps the screen open; a second back confirmed lets it finish.
		answer(false);
		assertFalse(commands.isFinishing());
		commands.onBackPressed();
		answer(true);
		assertTrue(commands.isFinishing());

		commands = start(commands.getIntent());
		tapRow(commands, "PUMP ALL ON");
		menu(commands, DELETE);
		answer(true);
		assertEquals("GROUP A||3;", commandsOf("MY SET"));
		// After the delete the list shows the group's single row.
		assertEquals(1, commands.getListView().getAdapter().getCount());
		// only a group left, first: nothing is hidden, back leaves at once
		commands.onBackPressed();
		assertTrue(commands.isFinishing());
	}

	/** Settings, then its command sets entry, as a user reaches the set list. */
	private CommandSetListActivity openSets() {
		// Walks the Settings list to the entry keyed commandSetPref and taps it; the screen
		// started next must be the set list opened for editing.
		Preferences settings = start(intent(Preferences.class));
		ListView prefs = settings.getListView();
		ListAdapter items = prefs.getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if ("commandSetPref".equals(((Preference) items.getItem(i)).getKey()))
				tap(prefs, i);
		CommandSetListActivity sets = startNext();
		assertTrue(sets.getIntent().getBooleanExtra(CommandSetListActivity.EXTRA_EDIT_COMMAND_SET, false));
		return sets;
	}

	/** Types the name, taps Save and confirms. */
	private void save(EditActivity edit, String name) {
		((EditText) edit.findViewById(R.id.EditText1)).setText(name);
		// Idling the main looper lets the click's posted work run, so the dialog is up before
		// answer confirms it.
		edit.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();
		answer(true);
	}

	/** Taps the list row that shows the text, scrolling it into view first. */
	private void tapRow(android.app.ListActivity screen, String text) {
		ListView list = screen.getListView();
		for (int pos = 0; pos < list.getCount(); pos++) {
			// Selecting scrolls the row into view; measuring and laying out at a fixed 480 by 800
			// gives the list child views to return from getChildAt.
			list.setSelection(pos);
			ShadowLooper.idleMainLooper();
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			// Children cover only the visible rows, so the position is offset by the first visible
			// one: position 12 with row 9 first visible is child 3.
			View row = list.getChildAt(pos - list.getFirstVisiblePosition());
			if (text.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached when no row's text1 equals the text.
		throw new AssertionError("no row " + text);
	}

	private String tableOf(String set) {
		Cursor c = db.getReadableDatabase().rawQuery(
				"SELECT command_set FROM CommandSetList WHERE name=?", new String[] { set });
		// Null when no set has that name, which the rename and delete checks rely on.
		String table = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return table;
	}

	private boolean tableExists(String table) {
		Cursor c = db.getReadableDatabase().rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
		// sqlite_master lists each table once, so a count of one means the table exists.
		boolean found = c.getCount() == 1;
		c.close();
		return found;
	}

	/** name|text|type; for each command of the set, in list order. */
	private String commandsOf(String set) {
		StringBuilder s = new StringBuilder();
		Cursor c = db.getAllCommands(set);
		while (c.moveToNext())
			s.append(c.getString(c.getColumnIndex("name"))).append('|').append(c.getString(c.getColumnIndex("cmd_text")))
					.append('|').append(c.getInt(c.getColumnIndex("cmd_type"))).append(';');
		c.close();
		return s.toString();
	}
}
