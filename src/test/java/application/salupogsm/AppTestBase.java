package application.salupogsm;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import application.database.DatabaseHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does (MainActivity sets itself as the main context) and gives
 * the tests the app's own database, screens and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected MainActivity main;
	protected DatabaseHelper db;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		db = new DatabaseHelper(app);
	}

	@After
	public void closeDb() {
		db.close();
	}

	/** Grants the runtime permissions, as a user who accepted them. */
	protected void grant(String... permissions) {
		shadowOf(app).grantPermissions(permissions);
	}

	/** Starts the screen an intent names, as Android would, and lets its posted work run. */
	protected <T extends Activity> T start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			@SuppressWarnings("unchecked")
			T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity any part of the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Starts the next activity the app asked for. */
	protected <T extends Activity> T startNext() {
		Intent next = nextStarted();
		if (next == null)
			throw new AssertionError("no activity was started");
		return start(next);
	}

	/** Taps a menu item of a screen, as CustomMenu does. */
	protected void menu(CustomMenu.OnMenuItemSelectedListener screen, int id) {
		CustomMenuItem item = new CustomMenuItem();
		item.setId(id);
		screen.MenuItemSelectedEvent(item);
		ShadowLooper.idleMainLooper();
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks Yes/OK (true) or Cancel (false) on the latest dialog. */
	protected void answer(boolean positive) {
		latestDialog().findViewById(positive ? R.id.positiveButton : R.id.negativeButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a row of a list screen. */
	protected void tap(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		ShadowLooper.idleMainLooper();
	}

	protected static Intent intent(Class<? extends Activity> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}
}
