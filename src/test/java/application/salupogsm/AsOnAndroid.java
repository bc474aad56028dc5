package application.salupogsm;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.PreferenceActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Managed dialogs as Android shows them. Robolectric's ShadowActivity.showDialog builds the dialog
 * with the one-argument onCreateDialog(int) only, so screens overriding onCreateDialog(int, Bundle)
 * (EditActivity, Preferences, SchedulerEditActivity) would show nothing; here Activity's own
 * showDialog/dismissDialog/removeDialog run; likewise its managed cursors, which Robolectric only
 * lists, so a list screen requeries when it comes back as on Android.
 * <p>
 * Listed for every test in robolectric.properties, with the nested shadows: Robolectric keeps
 * the shadow type it gave ListActivity and PreferenceActivity, so they need their own entries.
 */
@Implements(Activity.class)
public class AsOnAndroid extends ShadowActivity {
	@Override
	@Implementation
	protected void showDialog(int id) {
		reflector(Real.class, realActivity).showDialog(id);
	}

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, realActivity).showDialog(id, args);
	}

	@Override
	@Implementation
	protected void dismissDialog(int id) {
		reflector(Real.class, realActivity).dismissDialog(id);
	}

	@Override
	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, realActivity).removeDialog(id);
	}

	@Override
	@Implementation
	protected void startManagingCursor(Cursor c) {
		reflector(Real.class, realActivity).startManagingCursor(c);
	}

	@Implements(ListActivity.class)
	public static class OnList extends AsOnAndroid {
	}

	@Implements(PreferenceActivity.class)
	public static class OnPreferences extends AsOnAndroid {
	}

	/**
	 * An activity start parcels the intent at once, as the binder call does, so a Parcelable extra
	 * the caller changes after starting (CommandSetListActivity's Edit clears its message) does not
	 * reach the started screen.
	 */
	@Implements(Instrumentation.class)
	public static class Parcels extends ShadowInstrumentation {
		@Override
		@Implementation
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
				Activity target, Intent intent, int requestCode, Bundle options) {
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent sent = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			sent.setExtrasClassLoader(who.getClassLoader());
			return super.execStartActivity(who, thread, token, target, sent, requestCode, options);
		}
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);

		@Direct
		void startManagingCursor(Cursor c);
	}
}
