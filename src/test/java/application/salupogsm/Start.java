package application.salupogsm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import static org.robolectric.Shadows.shadowOf;

/**
 * The start, with Robolectric as the Android host: launches the activity the manifest names as
 * launcher, lets the splash run, then prints the screen it lands on and the rows it lists.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + splash.getClass().getSimpleName());

		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper();

		System.out.println("Screen: " + screen.getClass().getSimpleName() + " - "
				+ ((TextView) screen.findViewById(R.id.header)).getText());
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		System.out.println(list.getCount() + " rows");
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
					+ "  " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
	}
}
