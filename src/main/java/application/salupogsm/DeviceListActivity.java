/*
 * Lists the devices returned by DatabaseHelper.getAllDevices and keeps the tapped one in a
 * Message, which the menu actions pass on as msgInfo. The menu items offered depend on whether the
 * starting extras contain EXTRA_EDIT_DEVICE. The menu is rebuilt and posted to show on every
 * resume, and it is hidden on stop and after each action that starts another screen. The cursor c
 * backs both the adapter and the click handlers, which move it to the tapped position before
 * reading columns.
 */
package application.salupogsm;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.database.DatabaseHelper;

/**
 * Lists all devices. A tap records the device in message. With EXTRA_LIST_DEVICE the menu opens
 * the device's commands or the settings; with EXTRA_EDIT_DEVICE it creates, edits and deletes
 * devices. A long press opens the device's SMS archive.
 */
public class DeviceListActivity extends ListActivity implements CustomMenu.OnMenuItemSelectedListener{

	/**
	 * Only EXTRA_EDIT_DEVICE is tested in this class, and only by presence; any extras without it
	 * select the list mode.
	 */
	static final public String EXTRA_LIST_DEVICE = "listDevice";
	static final public String EXTRA_EDIT_DEVICE = "editDevice";

	private DatabaseHelper databaseHelper;
	/**
	 * The starting intent must carry extras, because onResume calls containsKey on them.
	 */
	private Bundle extras;
	/**
	 * The current selection; it is replaced by a new Message after Edit or Delete.
	 */
	private Message message;
	private Cursor c;
	private CustomMenu mMenu;

	  @Override
	   public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      extras = getIntent().getExtras();

	      message = new Message();

	      getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	      setContentView(R.layout.list_layout);

	      TextView header = (TextView) findViewById(R.id.header);
	      header.setText(R.string.header_device);

	      databaseHelper=new DatabaseHelper(this);
	      c = databaseHelper.getAllDevices();
	      // Managed, so the list is requeried when the screen comes back from an editor.
	      startManagingCursor(c);

	      // Binds name and sim to text1 and text2 of list_item_1; SelectedAdapter also paints the
	      // tapped row.
	      setListAdapter(new SelectedAdapter(this, R.layout.list_item_1, c,
	            new String[] {"name", "sim"},
	            new int[] {android.R.id.text1, android.R.id.text2} ));

		   getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         public void onItemClick(AdapterView<?> parent, View v,
	               int position, long id)
	               {
	              ((SelectedAdapter)getListAdapter()).setSelectedPosition(position);
	              // List positions match cursor rows, so moving c to position reads the tapped
	              // device; cmd_set is kept for the group lookup behind Open.
	              c.moveToPosition(position);
	              message.device_name = c.getString(c.getColumnIndex("name"));
	              message.device_sim = c.getString(c.getColumnIndex("sim"));
	              message.command_set = c.getString(c.getColumnIndex("cmd_set"));
	            }
	         });

		   getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	         public boolean onItemLongClick(AdapterView<?> parent, View v,
	               int position, long id)
	               {
	              c.moveToPosition(position);
	              Intent intent = new Intent(getApplicationContext(), SmsListActivity.class);
	              // The device's SIM is what SmsListActivity receives as CONTACT. Returning true
	              // consumes the long press, so no short tap follows and the selection stays as it
	              // was.
	              intent.putExtra("CONTACT", c.getString(c.getColumnIndex("sim")));
	              startActivity(intent);
	              return true;
	            }
	         });
	   }

	  @Override
	  public void onResume()
	  {
	     super.onResume();

	      // Hide-on-select is off, so each handler decides whether to hide. Items are chosen by
	      // MENUITEM_ flags combined with |, for example NEW | EDIT | DELETE in edit mode.
	      mMenu = new CustomMenu(this, this, getLayoutInflater());
	      mMenu.setHideOnSelect(false);
	      mMenu.setItemsPerLineInPortraitOrientation(4);
	      mMenu.setItemsPerLineInLandscapeOrientation(8);

	      if (extras.containsKey(EXTRA_EDIT_DEVICE))
	    	  SalupoGSMApplication.MainContext.loadMenuItems(mMenu,
	    			  MainActivity.MENUITEM_NEW | MainActivity.MENUITEM_EDIT | MainActivity.MENUITEM_DELETE);
	      else
	    	  SalupoGSMApplication.MainContext.loadMenuItems(mMenu,
	    			  MainActivity.MENUITEM_OPEN | MainActivity.MENUITEM_SETTINGS);

	      // Posting defers show() until the views are attached, so R.id.menu can anchor the popup
	      // window.
	      findViewById(R.id.ListLayout).post(new Runnable() {
	            public void run() {
	               mMenu.show(findViewById(R.id.menu));
	            }
	         });
	  }

   @Override
	public void onStop()
	{
    	super.onStop();
    	// Hides the popup when the screen stops, so it does not remain over another screen.
    	if (mMenu!=null) mMenu.hide();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (databaseHelper!=null) databaseHelper.close();
	}

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection)
	{
		Intent intent;
		switch(selection.getId())
		{
			case MainActivity.MENUITEM_NEW:  //"New":
        	   // With an empty list a new device always proceeds; with at least one device it is
        	   // refused when checkDemo returns true.
        	   if ((c.getCount()>0) && (SalupoGSMApplication.MainContext.checkDemo(this))) return;

        	   intent = new Intent(getApplicationContext(),EditActivity.class);
        	   intent.putExtra(EditActivity.EXTRA_NEW_DEVICE, true);
        	   startActivity(intent);
        	   break;

			case MainActivity.MENUITEM_EDIT: //"Edit":
			case MainActivity.MENUITEM_DELETE: //"Delete":
		        // A Message whose device_name is empty counts as no selection. The handler then
		        // returns before the menu-hiding step at the end.
		        if (message.device_name.equals("")) {
		        	Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        intent = new Intent(getApplicationContext(),EditActivity.class);
		        intent.putExtra("msgInfo", message);
		        // One EditActivity serves both actions; the extra key, chosen from the selection
		        // id, tells it which one to perform.
		        intent.putExtra(selection.getId()==MainActivity.MENUITEM_EDIT ? EditActivity.EXTRA_UPDATE_DEVICE : EditActivity.EXTRA_DELETE_DEVICE, true);
		        startActivity(intent);
		        // The row may change or go, so the next action needs a new tap.
		        message = new Message();
		        ((SelectedAdapter)getListAdapter()).setSelectedPosition(-1);
		        break;

			case MainActivity.MENUITEM_OPEN: //"Open"
		        if (message.device_name.equals("")) {
		        	Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        // The paged screen needs at least one group in the set.
		        Cursor groups = databaseHelper.getAllGroups(message.command_set);
		        intent = new Intent(getApplicationContext(),
		        		groups.getCount()>0 ? PagerCommandListActivity.class : CommandListActivity.class);
		        // The cursor is only counted, so it is closed straight away.
		        groups.close();
		        intent.putExtra("msgInfo", message);
		        startActivity(intent);
		        break;

			case MainActivity.MENUITEM_SETTINGS: //"Settings"
		        // Settings needs no selected device.
		        startActivity(new Intent(getApplicationContext(), Preferences.class));
		        break;
		}

	    // Reached only after a break, that is, once another activity was started.
	    if (mMenu!=null) mMenu.hide();
	}
}
