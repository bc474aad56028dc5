/*
 * Lists all command sets and records which one the user picks into a fresh Message. The menu is
 * created only when the launching intent carries the command_set extra; otherwise mMenu stays
 * null, which is why onStop and MenuItemSelectedEvent check it. Picking a row stores the set name
 * and its editable flag. The menu items then create, rename, delete or open that set, and Open
 * hands it to CommandListActivity in command-edit mode.
 */
package application.salupogsm;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.database.CmdSetTable;
import application.database.DatabaseHelper;

import java.util.regex.Matcher;

public class CommandSetListActivity extends ListActivity implements CustomMenu.OnMenuItemSelectedListener{

	static final public String EXTRA_EDIT_COMMAND_SET = "command_set";
	static final public String EXTRA_EDIT_COMMAND = "command";

	private DatabaseHelper databaseHelper;
	private Bundle extras;
	private Message message;
	/**
	 * Managed cursor over all sets. The click handler moves it to read the editable column, and a
	 * delete requeries it.
	 */
	private Cursor c;
	private CustomMenu mMenu;
	/**
	 * Starts true, so Delete, Edit and Open are allowed until a picked row says otherwise.
	 */
	private boolean editable=true;

	/**
	 * Each id is a distinct bit, so the ids can be OR-ed into one mask for loadMenuItems.
	 */
	private static final int MENUITEM_NEW = 1;
	private static final int MENUITEM_EDIT = 2;
	private static final int MENUITEM_DELETE = 4;
	private static final int MENUITEM_OPEN = 8;

	  @Override
	   public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      extras = getIntent().getExtras();

	      message = new Message();
	      
	      getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	      setContentView(R.layout.list_layout);

	      TextView header = (TextView) findViewById(R.id.header);
	      header.setText(R.string.header_cmdset);
	      
	      databaseHelper=new DatabaseHelper(this);
	      c = databaseHelper.getAllSets();
	      startManagingCursor(c);

	      setListAdapter(new SelectedAdapter(this, R.layout.list_item_1, c,
	            new String[] {CmdSetTable.NAME},
	            new int[] {android.R.id.text1} ));

		   getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         public void onItemClick(AdapterView<?> parent, View v,
	               int position, long id)
	               {
	              ((SelectedAdapter)getListAdapter()).setSelectedPosition(position);
	              // The set name is read from the row's displayed text rather than from the
	              // cursor.
	              TextView v1 = (TextView) v.findViewById(android.R.id.text1);
	              message.command_set = v1.getText().toString();
	              c.moveToPosition(position);
		            // Moving the shared cursor to the clicked position makes the editable read
		            // match that row.
		            editable = c.getInt(c.getColumnIndex(CmdSetTable.EDITABLE)) > 0;
	            }
	         });
	   }
	  
	  @Override
	  public void onResume()
	  {
	     super.onResume();
	     // Without this extra no menu exists, so the list is only for picking.
	     if (extras.containsKey(EXTRA_EDIT_COMMAND_SET))
	     {
		      mMenu = new CustomMenu(this, this, getLayoutInflater());
		      mMenu.setHideOnSelect(false);
		      mMenu.setItemsPerLineInPortraitOrientation(4);
		      mMenu.setItemsPerLineInLandscapeOrientation(8);

		      SalupoGSMApplication.MainContext.loadMenuItems(mMenu, MENUITEM_NEW | MENUITEM_EDIT | MENUITEM_DELETE | MENUITEM_OPEN);

		      findViewById(R.id.ListLayout).post(new Runnable() {
		            public void run() {
		               mMenu.show(findViewById(R.id.menu));
		            }
		         });
	     }
	  }
	  
   @Override
	public void onStop()
	{
    	super.onStop();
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
		switch(selection.getId())
		{
			case MENUITEM_NEW:  //"New":
		        // if there is already a command set...
        	   if ((c.getCount()>0) && (SalupoGSMApplication.MainContext.checkDemo(this))) return;

        	   Intent intent = new Intent(getApplicationContext(),EditActivity.class);
        	 	intent.putExtra("NEW_CMDSET", true);
        	 	startActivity(intent);
				break;
			
			case MENUITEM_DELETE: //"Delete":
			    if (!editable) {
			    	Toast.makeText(getBaseContext(), R.string.message_not_editable, Toast.LENGTH_SHORT).show();
			    	return;
			    }
		        else
		        {
		        if (message.command_set.equals("")) {
		        	Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        else {
		        	// A non-empty result is the name of a device that uses the set, and that
		        	// blocks deletion.
		        	String device_name = databaseHelper.isSetUsed(message.command_set);
		        	
			    	final CustomDialog.Builder dialog = new CustomDialog.Builder(this);
			    	dialog.setCancelable(false);
			        
		        	if (device_name.length()>0)
		        	{		        	
		        		String deletion_denied=getResources().getString(R.string.message_set_used);
		        		// The first "X" and the first "Y" in the message are filled with the set
		        		// and device names. quoteReplacement keeps '$' or '\' in a name literal,
		        		// so a set named "A$1" is inserted as typed.
		        		deletion_denied=deletion_denied.replaceFirst("X", Matcher.quoteReplacement(message.command_set)).replaceFirst("Y", Matcher.quoteReplacement(device_name));

		        		dialog.setTitle("Error!")
		        			.setIcon(R.drawable.error)
		        			.setMessage(deletion_denied)
		        			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int which)
			        			{
			        				dialog.dismiss();
			        			}
		        			})
		        		.show();
		        		// Every path through Delete returns, so control never falls into the Edit
		        		// case.
		        		return;
		        	}
		        	
			        dialog.setTitle(R.string.title_confirm_delete)
			        .setIcon(R.drawable.alert)
			        .setMessage(R.string.message_confirm_delete)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        							public void onClick(DialogInterface dialog, int id) {
			        								databaseHelper.deleteCmdSet(message.command_set);
			        								// Requerying drops the deleted set from the list
			        								// before the selection is cleared.
			        								c.requery();
			        								message.command_set="";            		
			        				        		((SelectedAdapter)getListAdapter()).setSelectedPosition(-1);
			        								Toast.makeText(getBaseContext(), R.string.message_item_deleted, Toast.LENGTH_SHORT).show();
			        								dialog.dismiss();
			        							}
			        				        })
			        				        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			        									public void onClick(DialogInterface dialog, int id) {
			        										dialog.dismiss();
			        									}
			        								})
			        				        .show();
			        				        return;
			        	}
			    }
			
			case MENUITEM_EDIT: //"Edit": 
		        if (!editable) {
		        	Toast.makeText(getBaseContext(), R.string.message_not_editable, Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        else
		        {
		        	if (message.command_set.equals("")) {
			        	 Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
			        	 return;
		        	}
			        else	        	
			        {
		 				intent = new Intent(getApplicationContext(),EditActivity.class);
		 				intent.putExtra("msgInfo", message);
		 				intent.putExtra("UPDATE_CMDSET", true);

		 				startActivity(intent);
		        		// Clearing the set name forces a new pick before the next Delete, Edit or
		        		// Open.
		        		message.command_set="";
		 				((SelectedAdapter)getListAdapter()).setSelectedPosition(-1);
			        }
		        }
				break;
			
			case MENUITEM_OPEN: //"Open"      
		        if (!editable) {
		        	Toast.makeText(getBaseContext(), R.string.message_not_editable, Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        else
		        {
		        	if (message.command_set.equals("")) {
			        	 Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
			        	 return;
			        }
			        else	        	
			        {
		 				intent = new Intent(getApplicationContext(),CommandListActivity.class);
				 		intent.putExtra("msgInfo", message);
				 		// The command screen opens in edit mode, showing New, Edit, Delete and New
				 		// group.
				 		intent.putExtra(CommandListActivity.EXTRA_EDIT_COMMAND, true);
		 				startActivity(intent);
			        }
		        }
				break;
		}
		
	    // Only cases that break reach this; early returns keep the menu visible.
	    if (mMenu!=null) mMenu.hide();
	}	
}
