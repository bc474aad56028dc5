/*
 * Exercises the scheduler screen of a LEVEL device by pressing its buttons and checking the SMS
 * each one sends. The @Before step adds the Well device with password pw and clears the last sent
 * message, so sms() reports only what a test sends. openCommands, menuItem and openScheduler reach
 * the screen through the device list and the bottom menu. frequency, time and days set the
 * spinner, the time pickers and the weekday dialog, and press confirms the send and returns its
 * text, so the expected strings show how frequency and times shape each command.
 */
package application.salupogsm;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The scheduler of the LEVEL and DRY CONTROL sets, and its texts for each frequency. */
public class SchedulerTest extends AppTestBase {
	/**
	 * Positions in the frequency spinner.
	 */
	private static final int ONCE = 0, DAILY = 1, WEEKLY = 2;

	@Before
	public void wellOnLevel() {
		// Granted up front, so presses reach the send dialog without a permission request in
		// between.
		grant(CALL_PHONE, SEND_SMS);
		db.insertDevice("Well", "5550199", "LEVEL", "pw");
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Device list, tap the device, Open: its commands screen. */
	private CommandListActivity openCommands(int deviceRow) {
		DeviceListActivity list = start(intent(DeviceListActivity.class).putExtra("listDevice", true));
		tap(list.getListView(), deviceRow);
		menu(list, MainActivity.MENUITEM_OPEN);
		return startNext();
	}

	/** The item of the bottom menu the screen shows last that carries this caption, or null. */
	private View menuItem(int caption) {
		ArrayList<View> found = new ArrayList<View>();
		shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewsWithText(found, app.getString(caption), View.FIND_VIEWS_WITH_TEXT);
		// The caption is found on a child of the menu item, so its parent is returned as the view
		// to click; null when no view carries the caption.
		return found.isEmpty() ? null : (View) found.get(0).getParent();
	}

	/** The commands screen of the first device, then a tap on its Scheduler menu item. */
	private SchedulerEditActivity openScheduler() {
		openCommands(0);
		menuItem(R.string.button_scheduler).performClick();
		ShadowLooper.idleMainLooper();
		return startNext();
	}

	private ShadowSmsManager.TextSmsParams sms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** Clicks a button and confirms the send dialog; returns the SMS text that went out. */
	private String press(SchedulerEditActivity s, int button) {
		s.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		answer(true);
		return sms().getText();
	}

	private static void frequency(SchedulerEditActivity s, int position) {
		((Spinner) s.findViewById(R.id.frequency)).setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	private void time(SchedulerEditActivity s, int field, int hour, int minute) {
		s.findViewById(field).performClick();
		// The field's click opens a time picker; its positive button stores the time, which the
		// texts later show zero-padded, as 08:00.
		TimePickerDialog picker = (TimePickerDialog) latestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Ticks the given days (0 = Sunday, 1..6 = Monday..Saturday) in the days dialog and OKs it. */
	private void days(int... ticked) {
		AlertDialog dialog = (AlertDialog) latestDialog();
		for (int day : ticked)
			dialog.getListView().performItemClick(null, day, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void enableSendsAndWeeklySaveNeedsChosenDays() {
		SchedulerEditActivity scheduler = openScheduler();
		// The text starts with the device password pw and goes to the device's number.
		assertEquals("pw.startstop.u.on", press(scheduler, R.id.button3));
		assertEquals("5550199", sms().getDestinationAddress());

		frequency(scheduler, WEEKLY);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		scheduler.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.title_chose_days), ShadowToast.getTextOfLatestToast());
		assertNull(sms());
	}

	@Test
	public void schedulerIsOfferedForLevelAndDryControlOnly() {
		// The test needs the list to show Well, Xdry and Xpress as rows 0, 1 and 2; only the PRESS
		// CONTROL PLUS device gets Send without Scheduler.
		db.insertDevice("Xdry", "5550198", "DRY CONTROL", "pw");
		db.insertDevice("Xpress", "5550197", "PRESS CONTROL PLUS", "pw");
		openCommands(0);
		assertNotNull(menuItem(R.string.button_scheduler));
		openCommands(1);
		assertNotNull(menuItem(R.string.button_scheduler));
		openCommands(2);
		assertNotNull(menuItem(R.string.button_send));
		assertNull(menuItem(R.string.button_scheduler));
	}

	@Test
	public void schedulerTextsForEachFrequency() {
		SchedulerEditActivity s = openScheduler();
		time(s, R.id.startText, 8, 0);
		time(s, R.id.stopText, 20, 30);

		// Once: no fifth button, on and off end in .u, and save sends start and stop time followed
		// by .u.
		assertEquals(View.GONE, s.findViewById(R.id.button5).getVisibility());
		assertEquals("pw.startstop.u.on", press(s, R.id.button3));
		assertEquals("pw.startstop.u.off", press(s, R.id.button4));
		assertEquals("pw.orastartstop.08:00,20:30.u", press(s, R.id.save));

		// Daily: the fifth button appears and the on, off and save texts end in .g instead.
		frequency(s, DAILY);
		assertEquals(View.VISIBLE, s.findViewById(R.id.button5).getVisibility());
		assertEquals("pw.startstop.g.on", press(s, R.id.button3));
		assertEquals("pw.startstop.g.off", press(s, R.id.button4));
		assertEquals("pw.vedistartstop", press(s, R.id.button5));
		assertEquals("pw.orastartstop.08:00,20:30.g", press(s, R.id.save));

		frequency(s, WEEKLY);
		// Sunday and Tuesday ticked; save appends them as 02 after the two times, and on and off
		// switch to onoffsett.
		days(0, 2);
		assertEquals("pw.onoffsett.on.", press(s, R.id.button3));
		assertEquals("pw.onoffsett.off.", press(s, R.id.button4));
		assertEquals("pw.vedisettimana", press(s, R.id.button5));
		assertEquals("pw.setstasto.08:00,20:30,02.", press(s, R.id.save));
	}
}
