/*
 * Checks the SMS path from the phone's SMS_RECEIVED broadcast to the archive, the notification and
 * the archive screen. The tests build real GSM SMS-DELIVER PDUs, send them as ordered broadcasts
 * and idle the main looper so the receivers have run before the asserts. They then query the
 * shared database and the shadowed notification manager. The second test seeds the archive
 * directly and checks how SmsListActivity filters by date or by contact, and how it deletes.
 */
package application.salupogsm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import application.database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incoming SMS from the devices, and the SMS archive screen. */
public class SmsArchiveTest extends AppTestBase {
	private static final String PUMP_SIM = "3331234567";

	@Test
	public void smsFromADeviceIsStoredAndCountedInOneNotification() {
		db.insertDevice("Pump", PUMP_SIM, "LEVEL", "");
		ServiceController<SmsListner> service = Robolectric.buildService(SmsListner.class).create().startCommand(0, 1);
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One-element array so the anonymous receiver can increment it.
		final int[] passedOn = { 0 };
		// Registered at priority 0, this receiver runs after any receiver of higher priority. It
		// counts only the broadcasts that no earlier receiver aborted.
		IntentFilter later = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		later.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn[0]++;
			}
		}, later);

		// a stranger's SMS is left alone: not stored, no notification, passed on
		receive(pdu("+393470000000", "HELLO", 24, 5, 1, 9, 0, 0));
		assertEquals(0, db.execQuery("SELECT * FROM archive").getCount());
		assertEquals(0, shadowOf(notes).getAllNotifications().size());
		assertEquals(1, passedOn[0]);

		// The sender carries a +39 prefix that the stored device SIM lacks, yet archive(PUMP_SIM)
		// finds both messages, so the number is matched across that prefix.
		receive(pdu("+39" + PUMP_SIM, "MOTORE ON", 24, 5, 1, 10, 20, 30));
		receive(pdu("+39" + PUMP_SIM, "MOTORE OFF", 24, 5, 1, 10, 25, 0));
		assertEquals(2, archive(PUMP_SIM));
		// the device's SMS stop here, they do not reach the receivers after the app's
		assertEquals(1, passedOn[0]);
		assertEquals("MOTORE OFF", ShadowToast.getTextOfLatestToast());

		// Two SMS still give one notification, with id 1. Its text ends with the running count
		// "(2)".
		assertEquals(1, shadowOf(notes).getAllNotifications().size());
		Notification note = shadowOf(notes).getNotification(1);
		assertTrue(shadowOf(note).getContentText().toString().endsWith("(2)"));
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(SmsListActivity.class.getName(), open.getComponent().getClassName());
		// DATE holds the time of the first SMS, not the latest. The PDU timestamp is UTC with zone
		// 0, and the expected value is that instant printed in the JVM's default zone.
		assertEquals(local(utc(2024, 5, 1, 10, 20, 30)), open.getStringExtra("DATE"));

		SmsListActivity list = start(open);
		ListView rows = list.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		// Rows come newest first, so the later "MOTORE OFF" is at position 0.
		assertEquals("MOTORE OFF", text(rows, 0, android.R.id.text1));

		// after a restart the notification opens the list from the new earliest date
		service.destroy();
		// A fresh service starts a new count, so the next notification, which still has id 1,
		// points at this SMS's date.
		Robolectric.buildService(SmsListner.class).create().startCommand(0, 1);
		receive(pdu("+39" + PUMP_SIM, "LIVELLO", 24, 5, 2, 7, 0, 0));
		note = shadowOf(notes).getNotification(1);
		assertEquals(local(utc(2024, 5, 2, 7, 0, 0)), shadowOf(note.contentIntent).getSavedIntent().getStringExtra("DATE"));
	}

	@Test
	public void archiveListsByDateOrContactAndDeleteClearsTheContact() {
		db.insertDevice("Pump", PUMP_SIM, "LEVEL", "");
		db.insertDevice("Gate", "3337654321", "TOP GSM", "");
		// The boolean marks the row as received; "sent" below is stored with false.
		db.insertSms(PUMP_SIM, "old", utc(2020, 1, 1, 8, 0, 0), true);
		db.insertSms(PUMP_SIM, "new", utc(2024, 6, 1, 8, 0, 0), true);
		db.insertSms(PUMP_SIM, "sent", utc(2024, 6, 2, 8, 0, 0), false);
		db.insertSms("3337654321", "gate", utc(2024, 6, 3, 8, 0, 0), true);

		// The date view lists only received rows on or after the given date, newest first. That
		// excludes "old" from 2020 and the outgoing "sent", and leaves gate (June 3) then new
		// (June 1).
		SmsListActivity byDate = start(intent(SmsListActivity.class).putExtra("DATE", "2024-01-01 00:00:00"));
		ListView rows = byDate.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("gate", text(rows, 0, android.R.id.text1));
		assertEquals("new", text(rows, 1, android.R.id.text1));
		assertEquals(app.getString(R.string.app_name), ((TextView) byDate.findViewById(R.id.header)).getText().toString());

		// The contact view lists all three of the pump's rows, outgoing ones included, newest
		// first: sent, new, old.
		SmsListActivity byContact = start(intent(SmsListActivity.class).putExtra("CONTACT", PUMP_SIM));
		rows = byContact.getListView();
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("sent", text(rows, 0, android.R.id.text1));
		assertEquals("old", text(rows, 2, android.R.id.text1));
		assertEquals("Pump", ((TextView) byContact.findViewById(R.id.header)).getText().toString());

		// Menu item 4 empties this contact's archive. The list already on screen drops to zero,
		// while the other device's row stays.
		menu(byContact, 4);
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(0, archive(PUMP_SIM));
		assertEquals(1, archive("3337654321"));
	}

	/**
	 * Counts a SIM's archived rows through the contact filter and closes the cursor before
	 * returning.
	 */
	private int archive(String sim) {
		Cursor c = db.getAllSms(DatabaseHelper.FILTER_CONTACT, sim);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String text(ListView list, int position, int id) {
		// Builds a fresh row view for the position and reads the TextView with the given id from
		// it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Delivers the PDU as the phone does: an ordered SMS_RECEIVED broadcast. */
	private void receive(byte[] pdu) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu });
		sms.putExtra("format", "3gpp");
		// An ordered broadcast lets receivers abort it by priority, and idling the main looper
		// delivers it before the caller asserts.
		app.sendOrderedBroadcast(sms, null);
		ShadowLooper.idleMainLooper();
	}

	private static Date utc(int y, int mo, int d, int h, int mi, int s) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the milliseconds, so equal arguments always give equal Dates.
		c.clear();
		// Calendar months are 0-based; mo=5 becomes index 4, May.
		c.set(y, mo - 1, d, h, mi, s);
		return c.getTime();
	}

	private static String local(Date date) {
		// Uses the default time zone, the zone the expected DATE strings are written in.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** A GSM SMS-DELIVER PDU: SMSC, first octet, sender, PID, DCS 0, SCTS (UTC), 7-bit text. */
	private static byte[] pdu(String from, String text, int yy, int mo, int d, int h, int mi, int s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] smsc = semiOctets("393359609600");
		// The SMSC length counts octets: the type octet plus the 6 digit bytes, which gives 7.
		out.write(smsc.length + 1);
		out.write(0x91);
		out.write(smsc, 0, smsc.length);
		// First octet 0x04: its low two bits, 00, mark SMS-DELIVER.
		out.write(0x04);
		String digits = from.replace("+", "");
		// The sender length counts digits, not bytes; "393331234567" gives 12.
		out.write(digits.length());
		// 0x91 marks an international number when the input has "+", otherwise 0x81.
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		byte[] sender = semiOctets(digits);
		out.write(sender, 0, sender.length);
		// PID 0 followed by DCS 0, which selects the default 7-bit alphabet.
		out.write(0x00);
		out.write(0x00);
		// Each timestamp field is written with its digits swapped: 24 becomes 0x42. The final 0 is
		// the zone octet.
		for (int v : new int[] { yy, mo, d, h, mi, s, 0 })
			out.write(((v % 10) << 4) | (v / 10));
		// The user data length counts septets, one per character.
		out.write(text.length());
		// For 9 characters the packed size is (63+7)/8 = 8 bytes.
		byte[] packed = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
			// Character i starts at bit 7*i. For i=1, bit=7 gives at=0 and shift=7: the septet's
			// low bit goes into bit 7 of byte 0, and the rest (septet >> 1) goes into byte 1.
			int septet = text.charAt(i) & 0x7F, at = bit / 8, shift = bit % 8;
			packed[at] |= (byte) (septet << shift);
			// At shift 0 or 1 the seven bits end within the current byte, so nothing spills into
			// the next byte.
			if (shift > 1)
				packed[at + 1] |= (byte) (septet >> (8 - shift));
		}
		out.write(packed, 0, packed.length);
		return out.toByteArray();
	}

	private static byte[] semiOctets(String digits) {
		// Digits are packed two per byte, low nibble first. For an odd count the last high nibble
		// is 0xF, so "12345" gives 0x21, 0x43, 0xF5.
		byte[] b = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < digits.length(); i += 2) {
			int lo = digits.charAt(i) - '0';
			int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			b[i / 2] = (byte) ((hi << 4) | lo);
		}
		return b;
	}
}
