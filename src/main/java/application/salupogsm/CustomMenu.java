/*
 * Shows a popup of CustomMenuItems, wrapped into rows and anchored to the bottom of a window, and
 * reports taps to one listener. Items and per-row counts are set beforehand. show() picks the
 * count for the current orientation and rebuilds every row from mMenuItems on each call. It also
 * sets mIsShowing, which blocks a second show and makes setMenuItems throw until hide() clears it.
 * A tap may hide the popup before the listener runs, depending on mHideOnSelect.
 */
package application.salupogsm;

import java.util.ArrayList;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The application's bottom menu: a popup of CustomMenuItems laid out in rows.
 */
public class CustomMenu
{
	/**
	 * Receives the item the user tapped.
	 */
	public interface OnMenuItemSelectedListener {
		/**
		 * Called from the item's click handler; when hide-on-select is on, the popup is already
		 * dismissed by then.
		 */
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private Context mContext;
	private OnMenuItemSelectedListener mListener;
	private LayoutInflater mLayoutInflater;
	/**
	 * setMenuItems stores the caller's list itself, so later edits to that list appear at the next
	 * show().
	 */
	private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
	private PopupWindow mPopupWindow;
	private boolean mIsShowing = false;
	private boolean mHideOnSelect = true;
	/**
	 * Each row's weight sum equals this count and each item has weight 1, so the items in a row
	 * share equal widths.
	 */
	private int mItemsPerLineInPortraitOrientation = 4;
	private int mItemsPerLineInLandscapeOrientation = 8;

	public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater inflater) {
		mContext = context;
		mListener = listener;
		mLayoutInflater = inflater;
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	/**
	 * Whether the menu hides before the listener hears of a tapped item.
	 */
	public void setHideOnSelect(boolean hideOnSelect) {
		mHideOnSelect = hideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLineInPortraitOrientation = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineInLandscapeOrientation = count;
	}

	/**
	 * Replaces the items; refused while the menu is showing.
	 */
	public void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		if (mIsShowing)
			throw new Exception("The menu items cannot be changed while the menu is showing.");
		mMenuItems = items;
	}

	/**
	 * Shows the menu at the bottom of view's window.
	 */
	public void show(View view) {
		// A call while showing returns at once, so two popups are never stacked.
		if (mIsShowing)
			return;
		mIsShowing = true;
		boolean isLandscape = mContext.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		int itemsPerLine = isLandscape ? mItemsPerLineInLandscapeOrientation
				: mItemsPerLineInPortraitOrientation;

		LinearLayout container = (LinearLayout) mLayoutInflater.inflate(R.layout.custom_menu, null);

		LinearLayout row = null;
		for (int i = 0; i < mMenuItems.size(); i++) {
			// A new row starts every itemsPerLine items. With 10 items and 4 per line, the rows
			// hold 4, 4 and 2, and the last two items still take a quarter width each because that
			// row's weight sum stays 4.
			if (i % itemsPerLine == 0) {
				row = new LinearLayout(mContext);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setWeightSum(itemsPerLine);
				container.addView(row, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			final CustomMenuItem cmi = mMenuItems.get(i);
			// Inflated against row with attachToRoot false, so the item XML's layout attributes
			// resolve; the view is added to the row separately below.
			View itemView = mLayoutInflater.inflate(R.layout.custom_menu_item, row, false);
			((ImageView) itemView.findViewById(R.id.custom_menu_item_icon)).setImageResource(cmi.getImageResourceId());
			((TextView) itemView.findViewById(R.id.custom_menu_item_caption)).setText(cmi.getCaption());
			// The click handler uses the captured cmi; the tag also lets other code recover the
			// item from its view.
			itemView.setTag(cmi);
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mHideOnSelect)
						hide();
					mListener.MenuItemSelectedEvent(cmi);
				}
			});
			row.addView(itemView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		// Passing false for focusable keeps focus and key events with the activity's window.
		mPopupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// Gravity.BOTTOM with zero offsets places the popup at the bottom of the window that holds
		// view.
		mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Dismisses the menu if it is showing.
	 */
	public void hide() {
		// When no popup exists, this only clears the flag.
		mIsShowing = false;
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
}
