/*
 * Checks how a TOP GSM device's commands go out: as an SMS led by the device password, as a call
 * to its number, or as a call that dials the password and tones after a pause. The @Before step
 * adds the Gate device and two commands, a DTMF one and an SMS one with a ? to fill in, and clears
 * the last sent SMS so sms() shows only this test's sends. Tests open the command screen from the
 * device list, tap a row, send through the menu and confirm the dialog; the expected texts and
 * tel: data trace how password and command text join. answerPermission replays the permission
 * flow, so tests can check that a send waits for CALL_PHONE, then SEND_SMS, and is dropped on
 * denial.
 */
package application.salupogsm;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import application.database.DatabaseHelper;

/** Sending a command by SMS, call or DTMF, and the rules they rest on. */
public class SendingTest extends AppTestBase {
	/**
	 * The device's number, which every SMS and call here is checked against.
	 */
	private static final String SIM = "5550100";
	// Rows of the TOP GSM set's command list: 0 ABILITA USCITA 1 (SMS), 20 APRICANCELLO (CALL), then the two added below
	private static final int SMS_ROW = 0, CALL_ROW = 20, DTMF_ROW = 21, ASK_ROW = 22;

	@Before
	public void gateDevice() {
		db.insertDevice("Gate", SIM, "TOP GSM", "1234");
		// Appended after the set's 21 commands, so TONE becomes row 21 and ADD row 22.
		db.insertCommand("TOP GSM", "TONE", "5#", Message.DTMF);
		db.insertCommand("TOP GSM", "ADD", ".save.?.", Message.SMS);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Device list, tap the device, Open: the screen the app starts for its commands. */
	private <T extends Activity> T open(int deviceRow) {
		DeviceListActivity list = start(intent(DeviceListActivity.class).putExtra("listDevice", true));
		tap(list.getListView(), deviceRow);
		menu(list, MainActivity.MENUITEM_OPEN);
		return startNext();
	}

	private void send(CommandListActivity screen, int row) {
		tap(screen.getListView(), row);
		menu(screen, MainActivity.MENUITEM_SEND);
	}

	private ShadowSmsManager.TextSmsParams sms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private String dialogMessage() {
		return ((TextView) latestDialog().findViewById(R.id.Message)).getText().toString();
	}

	/** Answers the app's open permission request as Android does: through the activity result. */
	private int answerPermission(String permission, boolean granted) {
		// The request arrives as a started intent with the request action and the permission
		// names; exactly one permission is expected per request.
		Intent request = nextStarted();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertArrayEquals(new String[] {permission}, names);
		if (granted)
			grant(permission);
		int[] results = {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
		// The answer goes back to main as an activity result with one granted or denied code per
		// name, as the platform's request screen returns it.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		ShadowLooper.idleMainLooper();
		// The request code lets a test later replay onRequestPermissionsResult for the same
		// request.
		return shadowOf(main).getLastRequestedPermission().requestCode;
	}

	@Test
	public void sendsSmsWithPrefixAndDialsCallAndDtmf() {
		grant(CALL_PHONE, SEND_SMS);
		CommandListActivity screen = open(0);

		send(screen, SMS_ROW);
		assertEquals("ABILITA USCITA 1", dialogMessage());
		answer(true);
		assertEquals(SIM, sms().getDestinationAddress());
		// The password is put straight before the command text, as .save.?. becomes
		// 1234.save.3331234. below.
		assertEquals("1234.on.out.1", sms().getText());

		send(screen, CALL_ROW);
		answer(true);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// A call command on the list screen dials the number followed by an encoded comma, %2C.
		assertEquals("tel:5550100%2C", call.getDataString());

		send(screen, DTMF_ROW);
		answer(true);
		Intent dtmf = nextStarted();
		assertEquals(Intent.ACTION_CALL, dtmf.getAction());
		// DTMF dials number, comma, password and tones: 5550100, then 1234 and 5#, with # encoded
		// as %23.
		assertEquals("tel:5550100%2C12345%23", dtmf.getDataString());
	}

	@Test
	public void sentSmsIsArchivedOnlyWhenStoringIsOn() throws Exception {
		grant(CALL_PHONE, SEND_SMS);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableStoring", true).commit();
		CommandListActivity screen = open(0);

		send(screen, SMS_ROW);
		answer(true);
		// Firing the sent intent with RESULT_OK reports the SMS as sent; after it the toast shows
		// and the archive holds one outgoing row, received 0.
		sms().getSentIntent().send(Activity.RESULT_OK);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.message_sms_sent), ShadowToast.getTextOfLatestToast());
		Cursor archive = db.getAllSms(DatabaseHelper.FILTER_CONTACT, SIM);
		assertEquals(1, archive.getCount());
		archive.moveToFirst();
		assertEquals("1234.on.out.1", archive.getString(archive.getColumnIndex("content")));
		assertEquals(0, archive.getInt(archive.getColumnIndex("received")));

		// With storing switched off before the second send, the next command still goes out but
		// the archive count stays at one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableStoring", false).commit();
		send(screen, SMS_ROW + 1);
		answer(true);
		sms().getSentIntent().send(Activity.RESULT_OK);
		ShadowLooper.idleMainLooper();
		assertEquals("1234.on.out.2", sms().getText());
		assertEquals(1, db.getAllSms(DatabaseHelper.FILTER_CONTACT, SIM).getCount());
	}

	@Test
	public void pagerHasOnePagePerGroupAndItsCallAndDtmfRowsDial() {
		grant(CALL_PHONE, SEND_SMS);
		// Each GROUP row opens a page holding the commands after it, so BEEP falls on OUTPUTS and
		// OPEN on GATE; the set's earlier commands appear on neither page.
		db.insertCommand("TOP GSM", "OUTPUTS", "", Message.GROUP);
		db.insertCommand("TOP GSM", "BEEP", "7*", Message.DTMF);
		db.insertCommand("TOP GSM", "GATE", "", Message.GROUP);
		db.insertCommand("TOP GSM", "OPEN", "", Message.CALL);

		PagerCommandListActivity pager = open(0);
		ViewPager pages = (ViewPager) pager.findViewById(R.id.viewpager);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals("OUTPUTS", pages.getAdapter().getPageTitle(0));
		assertEquals("GATE", pages.getAdapter().getPageTitle(1));

		ListView outputs = page(pages, 0);
		assertEquals(1, outputs.getCount());
		// A tap on a page row dials at once, with no confirmation answered in between.
		tap(outputs, 0);
		Intent dtmf = nextStarted();
		assertEquals(Intent.ACTION_CALL, dtmf.getAction());
		// The * of 7* stays unencoded in the dial string, unlike the # of 5#.
		assertEquals("tel:5550100%2C12347*", dtmf.getDataString());

		ListView gate = page(pages, 1);
		assertEquals(1, gate.getCount());
		tap(gate, 0);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// On a page a call dials the bare number, without the trailing comma of the list screen.
		assertEquals("tel:" + SIM, call.getDataString());
	}

	private static ListView page(ViewPager pages, int position) {
		// The page's list is looked up in the view of the fragment the adapter returns for that
		// position.
		View root = ((FragmentPagerAdapter) pages.getAdapter()).getItem(position).getView();
		return (ListView) root.findViewById(android.R.id.list);
	}

	@Test
	public void placeholderIsFilledWithTypedTextAndRefusedWhenEmpty() {
		grant(CALL_PHONE, SEND_SMS);
		CommandListActivity screen = open(0);

		send(screen, ASK_ROW);
		// A command containing ? shows a text field in the send dialog; confirming it empty gives
		// the missing-part toast and sends nothing.
		assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.EditText).getVisibility());
		answer(true);
		assertEquals(app.getString(R.string.message_missing_part), ShadowToast.getTextOfLatestToast());
		assertNull(sms());

		send(screen, ASK_ROW);
		((EditText) latestDialog().findViewById(R.id.EditText)).setText("3331234");
		answer(true);
		// The typed text replaces the ?, so 1234 and .save.?. give 1234.save.3331234.
		assertEquals("1234.save.3331234.", sms().getText());

		// a DTMF command dials the text typed in
		db.insertCommand("TOP GSM", "PULSE", "?#", Message.DTMF);
		// Reopened so the list includes PULSE as row 23.
		screen = open(0);
		send(screen, ASK_ROW + 1);
		((EditText) latestDialog().findViewById(R.id.EditText)).setText("7");
		answer(true);
		// The ? of ?# becomes 7, so after the comma the dial string holds 1234, 7 and an encoded
		// #.
		assertEquals("tel:5550100%2C12347%23", nextStarted().getDataString());
	}

	@Test
	public void dtmfPrefixOutsideToneCharactersShowsErrorInListAndPager() {
		grant(CALL_PHONE, SEND_SMS);
		// Remote's password 12a is refused as a DTMF prefix: the bad-prefix message shows and no
		// call starts, on the list and on a pager page alike.
		db.insertDevice("Remote", "5550111", "TOP GSM", "12a");

		CommandListActivity screen = open(1);
		tap(screen.getListView(), DTMF_ROW);
		assertEquals(app.getString(R.string.message_bad_prefix), dialogMessage());
		assertNull(nextStarted());

		// The added group makes open return the pager, whose first page holds only BEEP.
		db.insertCommand("TOP GSM", "TONES", "", Message.GROUP);
		db.insertCommand("TOP GSM", "BEEP", "7", Message.DTMF);
		PagerCommandListActivity pager = open(1);
		tap(page((ViewPager) pager.findViewById(R.id.viewpager), 0), 0);
		assertEquals(app.getString(R.string.message_bad_prefix), dialogMessage());
		assertNull(nextStarted());
	}

	@Test
	public void actionsWithoutSelectionShowToastAndDoNothing() {
		grant(CALL_PHONE, SEND_SMS);
		DeviceListActivity list = start(intent(DeviceListActivity.class).putExtra("listDevice", true));
		// Open with no row tapped gives the no-selection toast and starts nothing.
		menu(list, MainActivity.MENUITEM_OPEN);
		assertEquals(app.getString(R.string.message_no_selection), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		tap(list.getListView(), 0);
		menu(list, MainActivity.MENUITEM_OPEN);
		CommandListActivity screen = startNext();
		// Reset so the next check sees the Send toast, not one shown earlier.
		ShadowToast.reset();
		menu(screen, MainActivity.MENUITEM_SEND);
		assertEquals(app.getString(R.string.message_no_selection), ShadowToast.getTextOfLatestToast());
		assertNull(latestDialog());
		assertNull(sms());
	}

	@Test
	public void sendWaitsForEachPermissionAndRunsOnceGranted() {
		// Nothing is granted here: the send first asks CALL_PHONE and shows no dialog until
		// granted, asks SEND_SMS only after the dialog is confirmed, and the SMS goes out once
		// that is granted too.
		CommandListActivity screen = open(0);
		send(screen, SMS_ROW);
		assertNull(latestDialog());
		answerPermission(CALL_PHONE, true);
		assertEquals("ABILITA USCITA 1", dialogMessage());
		answer(true);
		assertNull(sms());
		answerPermission(SEND_SMS, true);
		assertEquals(SIM, sms().getDestinationAddress());
		assertEquals("1234.on.out.1", sms().getText());
	}

	@Test
	public void deniedPermissionDropsTheWaitingAction() {
		CommandListActivity screen = open(0);
		send(screen, SMS_ROW);
		int code = answerPermission(CALL_PHONE, false);
		// a later grant finds nothing waiting
		grant(CALL_PHONE);
		main.onRequestPermissionsResult(code, new String[] {CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		assertNull(latestDialog());

		// CALL_PHONE is granted by now, so the dialog shows at once; denying SEND_SMS drops the
		// send, and the replayed grant sends nothing.
		send(screen, SMS_ROW);
		answer(true);
		code = answerPermission(SEND_SMS, false);
		grant(SEND_SMS);
		main.onRequestPermissionsResult(code, new String[] {SEND_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		assertNull(sms());
	}
}
