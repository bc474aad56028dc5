/*
 * Picks between two DatabaseHelper queries using the intent extras: a DATE extra lists messages
 * from that date, and otherwise the CONTACT extra selects one contact's messages. The managed
 * cursor feeds an SmsSimpleCursorAdapter, and a menu rebuilt on each resume offers a delete that
 * clears the archive and requeries the cursor. When the enableStoring preference is on, it also
 * starts SmsListner, whose notification reopens this screen with a DATE extra.
 */
package application.salupogsm;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import application.database.DatabaseHelper;

/**
 * Lists the archived SMS, either of one contact or from a given date on, and
 * shows the application's custom menu.
 */
public class SmsListActivity extends ListActivity 
		implements CustomMenu.OnMenuItemSelectedListener {
	private DatabaseHelper databaseHelper;
	private CustomMenu mMenu;
	/**
	 * Menu.FIRST is 1, so these ids are 512 and 4; MENUITEM_DELETE is the id handled in
	 * MenuItemSelectedEvent.
	 */
	private static final int MENUITEM_EMPTY = Menu.FIRST << 9;
	private static final int MENUITEM_DELETE = Menu.FIRST << 2;
	private SmsSimpleCursorAdapter adapter;
	private Cursor c;
	private String timestamp;
	private String contact;
	private Bundle extras;
	private String device;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		databaseHelper = new DatabaseHelper(this);
		
		extras = getIntent().getExtras();
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
		setContentView(R.layout.list_layout);
		
		TextView HeaderText=(TextView) findViewById(R.id.header);
		
		// The intent must carry extras; a missing DATE value means contact mode.
		timestamp=extras.getString("DATE");
		
		if(timestamp==null) {
			contact=extras.getString("CONTACT");
			// Slot 1 holds the number, and slot 0 starts empty and is shown as the header after
			// locateContact.
			String[] contactInfo = new String[2];
			contactInfo[0] = "";
			contactInfo[1] = extras.getString("CONTACT");
			databaseHelper.locateContact(contactInfo);
			
			c = databaseHelper.getAllSms(DatabaseHelper.FILTER_CONTACT,contact);			
			HeaderText.setText(contactInfo[0]);
		}
		else {
			c = databaseHelper.getAllSms(DatabaseHelper.FILTER_DATE,timestamp);
			HeaderText.setText(getResources().getText(R.string.app_name));
		}
		
		this.startManagingCursor(c);

		adapter = new SmsSimpleCursorAdapter(this, c);
		
		setListAdapter(adapter);
		
		SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	
    	// Starting the service runs its onStartCommand, which resets its message count and
    	// earliest-date mark.
    	if(preferences.getBoolean("enableStoring", false)==true){
    		  startService(new Intent(this, SmsListner.class));
    	}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Start building the menu.
		mMenu = new CustomMenu(this, this, getLayoutInflater());

		// Keep the menu open after an item is selected.
		mMenu.setHideOnSelect(false);

		// Setup the menu layout for portrait and landscape mode.
		mMenu.setItemsPerLineInPortraitOrientation(4);
		mMenu.setItemsPerLineInLandscapeOrientation(8);
		
		// Load the SMS menu items through the main activity.
		SalupoGSMApplication.MainContext.loadMenuItems(mMenu, MENUITEM_DELETE);
		
		// Now display the menu.
		findViewById(R.id.ListLayout).post(new Runnable() {
			@Override
			public void run() {
				mMenu.show(findViewById(R.id.menu));
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();

		if (mMenu != null)
			mMenu.hide();
	}

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		switch (selection.getId()) {
		case MENUITEM_DELETE:
			// contact is set only in contact mode; requery refreshes the listed rows after the
			// archive is cleared.
			databaseHelper.clearSmsArchive(contact);
			c.requery();
			break;
		}

		if (mMenu != null)
			mMenu.hide();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (databaseHelper != null)
			databaseHelper.close();		
	}

}
