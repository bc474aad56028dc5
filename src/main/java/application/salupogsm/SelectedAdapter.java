package application.salupogsm;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter that keeps one row highlighted.
 */
public class SelectedAdapter extends SimpleCursorAdapter
{
	/**
	 * Position of the highlighted row, -1 for none.
	 */
	private int selectedPos = -1;
	private int selectedColor;

	public SelectedAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		selectedColor = context.getResources().getColor(R.color.selected_row);
	}

	/**
	 * Highlights the row at position, or none for -1, and redraws the list.
	 */
	public void setSelectedPosition(int position) {
		selectedPos = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		if (position == selectedPos)
			v.setBackgroundColor(selectedColor);
		else
			v.setBackgroundColor(Color.TRANSPARENT);

		return v;
	}
}
