package application.salupogsm;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Rows of the SMS archive: the content above its timestamp.
 */
public class SmsSimpleCursorAdapter extends SimpleCursorAdapter
{
	public SmsSimpleCursorAdapter(Context context, Cursor c) {
		super(context, R.layout.list_item_1, c,
				new String[] {"content", "timestamp"},
				new int[] {android.R.id.text1, android.R.id.text2});
	}
}
