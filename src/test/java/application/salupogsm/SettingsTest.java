/*
 * Drives the Settings entries by key and checks what each leaves behind: shared preferences, a
 * started or stopped SmsListner service, or a backup file and the database restored from it. The
 * @Before step keeps the default shared preferences for the assertions. backup() marks external
 * storage mounted, grants write permission, backs up through the storage dialog and returns the
 * file, which one test opens as a zip and another restores from. click finds a preference by key
 * and taps it, while type and save fill and submit the edit screen.
 */
package application.salupogsm;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import application.database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Password, storing on/off, backup and import, all from the Settings screen. */
public class SettingsTest extends AppTestBase {
	private SharedPreferences prefs;

	@Before
	public void prefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void passwordIsSavedOnlyWhenBothFieldsMatch() {
		Preferences settings = start(intent(Preferences.class));
		click(settings, "passwordPref");
		EditActivity edit = startNext();
		assertTrue(edit.getIntent().hasExtra(EditActivity.EXTRA_SET_PASSWORD));

		type(edit, R.id.EditText1, "1234");
		type(edit, R.id.EditText2, "1243");
		((CheckBox) edit.findViewById(R.id.CheckBox1)).setChecked(true);
		// The fields differ, 1234 against 1243, so save only shows the mismatch message and stores
		// neither the password nor any option.
		save(edit);
		assertEquals(app.getString(R.string.message_password_notequal),
				((TextView) edit.findViewById(R.id.TextView4)).getText().toString());
		assertFalse(prefs.contains("password"));
		assertFalse(prefs.contains("security_opt1"));

		type(edit, R.id.EditText2, "1234");
		((CheckBox) edit.findViewById(R.id.CheckBox3)).setChecked(true);
		// With matching fields the password and each checkbox are stored, CheckBox1 to CheckBox3
		// as security_opt1 to security_opt3; CheckBox2 was never ticked, so opt2 is false.
		save(edit);
		assertEquals("1234", prefs.getString("password", null));
		assertTrue(prefs.getBoolean("security_opt1", false));
		assertFalse(prefs.getBoolean("security_opt2", true));
		assertTrue(prefs.getBoolean("security_opt3", false));
		// The dialog after the save must be confirmed before the screen finishes.
		answer(true);
		assertTrue(edit.isFinishing());

		// next time the screen shows what was saved
		edit = start(edit.getIntent());
		assertEquals("1234", ((EditText) edit.findViewById(R.id.EditText1)).getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.CheckBox3)).isChecked());
	}

	@Test
	public void storingOnStartsAndOffStopsTheListenerOnBack() {
		Preferences settings = start(intent(Preferences.class));
		// Each click toggles enableStoring; leaving with back starts SmsListner while it is on.
		click(settings, "enableStoring");
		assertTrue(prefs.getBoolean("enableStoring", false));
		settings.onBackPressed();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SmsListner.class.getName(), started.getComponent().getClassName());
		assertTrue(settings.isFinishing());

		settings = start(intent(Preferences.class));
		click(settings, "enableStoring");
		assertFalse(prefs.getBoolean("enableStoring", true));
		// Switched off, back stops the service and starts none.
		settings.onBackPressed();
		assertEquals(SmsListner.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void backupWritesTheDatabaseEncryptedToTheChosenStorage() throws Exception {
		db.insertDevice("Pump", "3331234567", "LEVEL", "12");
		prefs.edit().putString("password", "1234").commit();
		File backup = backup();

		// AES, with the password of the security options, not the app's default
		ZipFile zip = new ZipFile(backup);
		assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) zip.getFileHeaders().get(0)).getEncryptionMethod());
		// Extraction with any other password must throw, so reaching fail means the file opened
		// without the saved one.
		zip.setPassword("donotopen");
		File out = app.getCacheDir();
		try {
			zip.extractFile("SalupoGsm.db", out.getPath());
			fail("opened with the default password");
		} catch (ZipException expected) {
		}
		// The saved password 1234 opens it; the extracted copy is a database holding the one Pump
		// device.
		zip.setPassword("1234");
		zip.extractFile("SalupoGsm.db", out.getPath());
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(new File(out, "SalupoGsm.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = copy.rawQuery("SELECT name, sim FROM devices", null);
		assertTrue(c.moveToFirst());
		assertEquals("Pump", c.getString(0));
		assertEquals(1, c.getCount());
		c.close();
		copy.close();
	}

	@Test
	public void importRestoresTheBackupAndRelaunchesTheApp() {
		db.insertDevice("Pump", "3331234567", "LEVEL", "12");
		// Taken while only Pump exists; the Gate device and the deleted TOP GSM set that follow
		// must be undone by the import.
		backup();
		db.insertDevice("Gate", "3337654321", "TOP GSM", "");
		db.deleteCmdSet("TOP GSM");

		Preferences settings = start(intent(Preferences.class));
		click(settings, "importDatabase");
		answer(true);
		// the import, and the relaunch after it, wait for the storage permission
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
		// Nothing else starts before the permission is granted.
		assertNull(nextStarted());
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The grant is delivered straight to main under the request code it was asked with.
		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		ShadowLooper.idleMainLooper();
		assertEquals("Import " + app.getString(R.string.message_backup_ok), ShadowToast.getTextOfLatestToast());
		Intent relaunch = nextStarted();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		// The relaunch carries CLEAR_TOP, clearing the screens above MainActivity.
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// The test's helper is closed first so a new one reads the restored file: one device, and
		// TOP GSM back with its 21 commands.
		db.close();
		DatabaseHelper restored = new DatabaseHelper(app);
		Cursor devices = restored.getAllDevices();
		assertEquals(1, devices.getCount());
		devices.moveToFirst();
		assertEquals("Pump", devices.getString(devices.getColumnIndex("name")));
		assertEquals(21, restored.getAllCommands("TOP GSM").getCount());
		restored.close();
	}

	/** Backs up through Settings onto the first storage the dialog lists; returns the file. */
	private File backup() {
		// Storage must report mounted and writing must be allowed before the backup can be made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Preferences settings = start(intent(Preferences.class));
		click(settings, "backupDatabase");
		ListView storages = (ListView) latestDialog().findViewById(R.id.items);
		String storage = Environment.getExternalStorageDirectory().getPath();
		// The dialog lists the external storage directory first; tapping it writes
		// SalupoGsm.backup there, shows the toast and closes the dialog.
		assertEquals(storage, storages.getAdapter().getItem(0));
		tap(storages, 0);
		assertEquals("Backup " + app.getString(R.string.message_backup_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(latestDialog().isShowing());
		File backup = new File(storage, "SalupoGsm.backup");
		assertTrue(backup.isFile());
		return backup;
	}

	private void click(Preferences settings, String key) {
		ListView list = settings.getListView();
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (key.equals(((Preference) items.getItem(i)).getKey())) {
				tap(list, i);
				return;
			}
		// Reached when no entry on the screen carries that key.
		throw new AssertionError("no preference " + key);
	}

	private static void type(EditActivity edit, int field, String text) {
		((EditText) edit.findViewById(field)).setText(text);
	}

	private static void save(EditActivity edit) {
		edit.findViewById(R.id.save).performClick();
		// Lets the click's posted work run, so callers can read the result or answer the dialog
		// afterwards.
		ShadowLooper.idleMainLooper();
	}
}
