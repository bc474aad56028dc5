/*
 * Drives the app through start-up, exit, the device list and the device editor against a
 * Robolectric host. Each test seeds devices through the shared database helper and starts screens
 * from intents. It then follows the intents each screen starts, answering dialogs as a user would.
 * The helpers below read the last SMS handed to the shadowed SmsManager, the text of the latest
 * dialog and single device columns, so the checks can cover both what was stored and what was sent
 * to the device.
 */
package application.salupogsm;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

/** Start, exit, the device list and the devices editor. */
public class StartAndDevicesTest extends AppTestBase {

	/**
	 * Clears the last sent SMS so that sms() returns null unless the current test sends one; the
	 * null check after renaming relies on this.
	 */
	@Before
	public void noSmsYet() {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	private void storing(boolean on) {
		// commit() writes synchronously, so the value is in place before the splash timer or a new
		// splash reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableStoring", on).commit();
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/**
	 * Holds only the most recent SMS, so each check must follow the send it concerns.
	 */
	private ShadowSmsManager.TextSmsParams sms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private String dialogMessage() {
		return ((TextView) latestDialog().findViewById(R.id.Message)).getText().toString();
	}

	private static void type(EditActivity edit, int field, String text) {
		((EditText) edit.findViewById(field)).setText(text);
	}

	private static String field(EditActivity edit, int field) {
		return ((EditText) edit.findViewById(field)).getText().toString();
	}

	private void save(EditActivity edit) {
		// Idling after the click lets the confirmation dialog appear before answer() is called.
		edit.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Reads one column of a device's row, or null when there is no such device. */
	private String device(String name, String column) {
		// Scans every device for an exact name match. The finally block closes the cursor on the
		// early return too.
		Cursor c = db.getAllDevices();
		try {
			while (c.moveToNext())
				if (c.getString(c.getColumnIndex("name")).equals(name))
					return c.getString(c.getColumnIndex(column));
			return null;
		} finally {
			c.close();
		}
	}

	@Test
	public void splashThenDeviceListAndListenerWhenStoring() {
		ViewGroup splash = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// The second child of the splash's root layout shows the app name.
		assertEquals(app.getString(R.string.app_name), ((TextView) splash.getChildAt(1)).getText().toString());
		// Storing is switched on after the splash is already up, yet the service still starts
		// below. The setting therefore counts when the delay ends.
		storing(true);

		// The splash waits 3 seconds: nothing has started at 2900 ms, and the device list starts
		// at 3000 ms.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertNull(nextStarted());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent next = nextStarted();
		assertEquals(DeviceListActivity.class.getName(), screen(next));
		assertTrue(next.getBooleanExtra(DeviceListActivity.EXTRA_LIST_DEVICE, false));
		// With storing on, the splash also starts the SMS listener service.
		assertEquals(SmsListner.class.getName(), screen(shadowOf(app).getNextStartedService()));

		storing(false);
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(DeviceListActivity.class.getName(), screen(nextStarted()));
		// With storing off, the list still opens but no service starts.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void comingBackAsksToExitAndCancelReopensDeviceList() {
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
		// Going through restart and resume mimics returning to the splash, which then asks to
		// confirm exit.
		splash.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.message_confirm_exit), dialogMessage());
		// Cancelling reopens the device list in list mode and leaves the splash running.
		answer(false);
		Intent next = nextStarted();
		assertEquals(DeviceListActivity.class.getName(), screen(next));
		assertTrue(next.getBooleanExtra(DeviceListActivity.EXTRA_LIST_DEVICE, false));
		assertFalse(splash.get().isFinishing());

		splash.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		answer(true);
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void deviceListOpensCommandsPagesSettingsAndArchive() {
		db.insertDevice("A Pump", "5550101", "LEVEL", "");
		db.insertDevice("B Gate", "5550102", "TOP GSM", "");
		// The GROUP command is inserted for the "TOP GSM" set, and the "B Gate" device that uses
		// it opens the paged screen instead of the plain command list.
		db.insertCommand("TOP GSM", "OUTPUTS", "", Message.GROUP);
		DeviceListActivity list = start(intent(DeviceListActivity.class).putExtra("listDevice", true));
		assertEquals(2, list.getListView().getCount());

		tap(list.getListView(), 0);
		menu(list, MainActivity.MENUITEM_OPEN);
		CommandListActivity commands = startNext();
		// The plain command list's header joins the device name and its command set, and this set
		// lists 9 commands.
		assertEquals("A Pump - LEVEL", ((TextView) commands.findViewById(R.id.header)).getText().toString());
		assertEquals(9, commands.getListView().getCount());

		tap(list.getListView(), 1);
		menu(list, MainActivity.MENUITEM_OPEN);
		PagerCommandListActivity pages = startNext();
		assertEquals("B Gate", ((TextView) pages.findViewById(R.id.header)).getText().toString());

		menu(list, MainActivity.MENUITEM_SETTINGS);
		assertTrue(startNext() instanceof Preferences);

		// A long press opens the archive for that device, passing its SIM as CONTACT.
		list.getListView().getOnItemLongClickListener()
				.onItemLongClick(list.getListView(), null, 1, list.getListView().getItemIdAtPosition(1));
		Intent archive = nextStarted();
		assertEquals(SmsListActivity.class.getName(), screen(archive));
		assertEquals("5550102", archive.getStringExtra("CONTACT"));
		SmsListActivity sms = start(archive);
		assertEquals("B Gate", ((TextView) sms.findViewById(R.id.header)).getText().toString());
	}

	@Test
	public void devicesAreCreatedEditedAndDeletedFromSettings() {
		Preferences settings = start(intent(Preferences.class));
		Preference devices = settings.findPreference("devicePref");
		// The devices setting opens the device list in edit mode.
		devices.getOnPreferenceClickListener().onPreferenceClick(devices);
		Intent editDevices = nextStarted();
		assertTrue(editDevices.getBooleanExtra(DeviceListActivity.EXTRA_EDIT_DEVICE, false));
		DeviceListActivity list = start(editDevices);

		menu(list, MainActivity.MENUITEM_NEW);
		EditActivity edit = startNext();
		type(edit, R.id.EditText1, "Pump");
		type(edit, R.id.EditText2, "5550100");
		type(edit, R.id.EditText3, "1234");
		((Spinner) edit.findViewById(R.id.CmdSetList)).setSelection(2); // sets by name: DRY CONTROL, DUAL MOTOR, LEVEL
		save(edit);
		// Saving asks for confirmation, and only the positive answer stores the device and
		// finishes the editor.
		answer(true);
		assertTrue(edit.isFinishing());
		assertEquals("5550100", device("Pump", "sim"));
		assertEquals("LEVEL", device("Pump", "cmd_set"));
		assertEquals("1234", device("Pump", "prefix"));
		list = start(editDevices);
		assertEquals(1, list.getListView().getCount());

		tap(list.getListView(), 0);
		menu(list, MainActivity.MENUITEM_EDIT);
		edit = startNext();
		assertEquals("Pump", field(edit, R.id.EditText1));
		assertEquals("1234", field(edit, R.id.EditText3));
		type(edit, R.id.EditText1, "Well");
		save(edit);
		answer(true);
		// The rename updates the same row: the old name is gone and the SIM and command set are
		// kept.
		assertNull(device("Pump", "sim"));
		assertEquals("5550100", device("Well", "sim"));
		assertEquals("LEVEL", device("Well", "cmd_set"));
		// A change of name alone sends no SMS to the device.
		assertNull(sms());

		ActivityController<DeviceListActivity> back = Robolectric.buildActivity(DeviceListActivity.class, editDevices).setup();
		list = back.get();
		tap(list.getListView(), 0);
		menu(list, MainActivity.MENUITEM_DELETE);
		edit = startNext();
		// Delete reuses the editor with a delete extra and asks for confirmation straight away,
		// with no save click.
		assertTrue(edit.getIntent().hasExtra(EditActivity.EXTRA_DELETE_DEVICE));
		answer(true);
		assertTrue(edit.isFinishing());
		assertNull(device("Well", "sim"));
		// the list requeries when it comes back from the editor
		back.pause().stop().restart().resume();
		assertEquals(0, back.get().getListView().getCount());
	}

	@Test
	public void updateSendsTimeSyncContactCommandAndPrefixChange() throws Exception {
		// Both permissions are granted because the editor's commands send SMS.
		grant(CALL_PHONE, SEND_SMS);
		db.insertDevice("Pump", "5550100", "LEVEL", "1234");
		DeviceListActivity list = start(intent(DeviceListActivity.class).putExtra("editDevice", true));
		tap(list.getListView(), 0);
		menu(list, MainActivity.MENUITEM_EDIT);
		EditActivity edit = startNext();

		// The time sync sends "prefix.setdataora.dd/MM/yy,HH:mm:ss" to the device's SIM, using the
		// stored prefix 1234.
		edit.findViewById(R.id.button1).performClick();
		answer(true);
		assertEquals("5550100", sms().getDestinationAddress());
		String text = sms().getText();
		assertTrue(text, text.matches("1234\\.setdataora\\.\\d\\d/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d"));
		// "1234.setdataora." is 16 characters long, so the date starts at index 16. It is parsed
		// in the default zone and must lie within a minute of now.
		long sent = new SimpleDateFormat("dd/MM/yy,HH:mm:ss").parse(text.substring(16)).getTime();
		assertTrue(text, Math.abs(System.currentTimeMillis() - sent) < 60_000);

		Spinner contacts = (Spinner) edit.findViewById(R.id.ContactManagement);
		contacts.setSelection(3); // AGGIUNGI CONTATTO RICEVI SMS: .save.ing0.?.
		ShadowLooper.idleMainLooper();
		((EditText) latestDialog().findViewById(R.id.EditText)).setText("3331234");
		answer(true);
		assertEquals("1234.save.ing0.3331234.", sms().getText());

		type(edit, R.id.EditText3, "5678");
		save(edit);
		// A changed prefix needs confirmation. The SMS then uses the old prefix to set the new
		// one, and only after that is the new prefix stored.
		assertEquals(app.getString(R.string.message_confirm_password), dialogMessage());
		answer(true);
		assertEquals("5550100", sms().getDestinationAddress());
		assertEquals("1234.newcodm.5678", sms().getText());
		assertEquals("5678", device("Pump", "prefix"));
	}
}
