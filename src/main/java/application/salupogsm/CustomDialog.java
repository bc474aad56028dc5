/*
 * Builds a Dialog from the custom_dialog layout, using the platform dialog theme without the
 * window title. Builder setters only record values, and they resolve string resource ids at once
 * through the context. create() inflates the layout and turns each recorded part into a shown or
 * hidden view, and show() also displays the result. Button clicks and list taps call the caller's
 * DialogInterface listeners with the new dialog and a which value, as a platform AlertDialog
 * would.
 */
package application.salupogsm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The application's dialog, laid out by custom_dialog and built through its Builder.
 */
public class CustomDialog extends Dialog
{
	/**
	 * theme goes straight to Dialog; create() always passes android.R.style.Theme_Dialog.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Collects the dialog's parts; a part that is never set stays hidden.
	 */
	public static class Builder
	{
		private Context context;
		private String title;
		/**
		 * 0 means no icon, and create() then hides the icon view.
		 */
		private int icon = 0;
		private String message;
		private String alertTxt;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonListener;
		private DialogInterface.OnClickListener negativeButtonListener;
		/**
		 * Defaults to true, so the dialog is cancelable unless setCancelable(false) is called.
		 */
		private boolean cancelable = true;
		private boolean editText = false;
		private String[] items;
		private DialogInterface.OnClickListener itemsListener;
		/**
		 * singleChoice picks the row layout and choice mode; checkedItem -1 leaves every row
		 * unchecked.
		 */
		private boolean singleChoice = false;
		private int checkedItem = -1;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The resource is resolved now, so the context must be able to load it at call time; a
		 * later setTitle call overrides this one.
		 */
		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Sets the warning line shown under the message.
		 */
		public Builder setAlertTxt(int alertTxt) {
			this.alertTxt = context.getString(alertTxt);
			return this;
		}

		/**
		 * A button is shown only when its listener is non-null, so a text given with a null
		 * listener leaves the button hidden.
		 */
		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(text), listener);
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(text), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * Shows the input field R.id.EditText.
		 */
		public Builder setEditText() {
			this.editText = true;
			return this;
		}

		/**
		 * Lists the items; a tap calls listener with the dialog and the item's index.
		 */
		public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
			// Turns single choice off but keeps any earlier checkedItem, which create() then
			// ignores.
			this.items = items;
			this.itemsListener = listener;
			this.singleChoice = false;
			return this;
		}

		/**
		 * Lists the items with the one at checkedItem checked; a tap checks the item and calls
		 * listener with the dialog and its index.
		 */
		public Builder setSingleChoiceItems(String[] items, int checkedItem,
				DialogInterface.OnClickListener listener) {
			this.items = items;
			this.itemsListener = listener;
			this.singleChoice = true;
			this.checkedItem = checkedItem;
			return this;
		}

		public CustomDialog create() {
			// The title feature is dropped so only the layout's own title view shows;
			// requestWindowFeature has to run before setContentView below.
			final CustomDialog dialog = new CustomDialog(context, android.R.style.Theme_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			dialog.setContentView(layout);
			dialog.setCancelable(cancelable);

			ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
			// Icon, title and both buttons are hidden when unset. Message, alert, edit field and
			// list are only ever made visible here, so when unset they keep whatever visibility
			// custom_dialog gives them.
			if (icon != 0)
				iconView.setImageResource(icon);
			else
				iconView.setVisibility(View.GONE);

			TextView titleView = (TextView) layout.findViewById(R.id.title);
			if (title != null)
				titleView.setText(title);
			else
				titleView.setVisibility(View.GONE);

			TextView messageView = (TextView) layout.findViewById(R.id.Message);
			if (message != null) {
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
			}

			TextView alertView = (TextView) layout.findViewById(R.id.AlertTxt);
			if (alertTxt != null) {
				alertView.setText(alertTxt);
				alertView.setVisibility(View.VISIBLE);
			}

			// The builder keeps no reference to the field; a caller reads it through
			// dialog.findViewById(R.id.EditText).
			if (editText)
				layout.findViewById(R.id.EditText).setVisibility(View.VISIBLE);

			if (items != null) {
				ListView list = (ListView) layout.findViewById(R.id.items);
				list.setVisibility(View.VISIBLE);
				// CHOICE_MODE_SINGLE with the platform single-choice rows means that checking one
				// row unchecks the rest.
				if (singleChoice) {
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					list.setAdapter(new ArrayAdapter<String>(context,
							android.R.layout.simple_list_item_single_choice, items));
					// A negative index, such as the default -1, leaves all rows unchecked.
					if (checkedItem >= 0)
						list.setItemChecked(checkedItem, true);
				} else {
					list.setAdapter(new ArrayAdapter<String>(context,
							android.R.layout.simple_list_item_1, items));
				}
				// The row position becomes the which argument, so tapping the third row passes 2.
				// Nothing here dismisses the dialog, so it stays open unless the listener closes
				// it.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						if (itemsListener != null)
							itemsListener.onClick(dialog, position);
					}
				});
			}

			Button positive = (Button) layout.findViewById(R.id.positiveButton);
			// Unlike with AlertDialog, the click does not dismiss the dialog; the listener has to
			// call dismiss itself.
			if (positiveButtonListener != null) {
				positive.setText(positiveButtonText);
				positive.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// BUTTON_POSITIVE lets a single listener shared by both buttons tell them
						// apart.
						positiveButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			} else
				positive.setVisibility(View.GONE);

			Button negative = (Button) layout.findViewById(R.id.negativeButton);
			if (negativeButtonListener != null) {
				negative.setText(negativeButtonText);
				negative.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						negativeButtonListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			} else
				negative.setVisibility(View.GONE);

			return dialog;
		}

		/**
		 * Creates the dialog and shows it.
		 */
		public CustomDialog show() {
			// Each call builds a new dialog from the builder's current values.
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
