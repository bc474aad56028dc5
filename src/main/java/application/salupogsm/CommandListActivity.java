/*
 * Lists the commands of one command set for a device, taken from the Message parcel in the
 * launching intent, and lets the user pick one. Picking a row copies its name, text, type and
 * editable flag into the shared message. Outside edit mode it also prepends the device's stored
 * prefix and, for DTMF commands, checks that prefix against the allowed characters. The
 * UPDATE_COMMAND extra switches the screen into edit mode, which changes the header, the menu
 * built in onResume and the back handling. Menu choices then act on the message: they open
 * EditActivity or SchedulerEditActivity with it, delete the command, or send it.
 */
package application.salupogsm;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.database.CmdSetTable;
import application.database.DatabaseHelper;

public class CommandListActivity extends ListActivity implements CustomMenu.OnMenuItemSelectedListener{
	static final public String EXTRA_NEW_SCHEDULE = "NEW_SCHEDULE";
	static final public String EXTRA_EDIT_COMMAND = "UPDATE_COMMAND";
	/**
	 * Characters a prefix may contain before it is used in a DTMF command.
	 */
	final private String dtmfset = "0123456789*#,";

	private DatabaseHelper databaseHelper;
	private Bundle extras;
	/**
	 * Shared selection state. An empty command_name is the "nothing selected" marker that the
	 * Delete, Edit and Send items check.
	 */
	private Message message;
	private int selected_id=0;
	private int selected_position=0;
	/**
	 * Managed cursor over this set's commands. It backs the adapter and is requeried after a
	 * delete.
	 */
	private Cursor c;
	private TextView HeaderText;
	private Context context;
	/**
	 * Starts true, so Edit is allowed until a row's editable column says otherwise.
	 */
	private boolean editable=true;
	private CustomMenu mMenu;
	
	/**
	 * Each id is a distinct bit, so the ids can be OR-ed into the mask given to loadMenuItems and
	 * matched singly in MenuItemSelectedEvent.
	 */
	private static final int MENUITEM_NEW = 1;
	private static final int MENUITEM_EDIT = 2;
	private static final int MENUITEM_DELETE = 4;
	private static final int MENUITEM_GROUP = 0x40;
	private static final int MENUITEM_SCHEDULER = 0x80;
	private static final int MENUITEM_SEND = 0x100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		databaseHelper=new DatabaseHelper(this);
		extras = getIntent().getExtras();
		// The launching intent must carry a Message under "msgInfo"; the header, the query and
		// every menu action read it.
		message = extras.getParcelable("msgInfo");
		
		setContentView(R.layout.list_layout);
      getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
								
		HeaderText = (TextView) findViewById(R.id.header);
		HeaderText.setText(message.device_name+" - "+message.command_set);

		c = databaseHelper.getAllCommands(message.command_set);
		startManagingCursor(c);

		// Only one target view is given for two columns, so only the name column is bound to
		// text1.
		setListAdapter(new SelectedAdapter(this, R.layout.list_item_1, c,
				new String[] {CmdSetTable.NAME, CmdSetTable.TEXT},
				new int[] { android.R.id.text1 }));

		
	   getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         public void onItemClick(final AdapterView<?> parent, View v,
	               final int position, long id){
	            
	    		((SelectedAdapter)getListAdapter()).setSelectedPosition(position);
	    		// A local cursor taken from the adapter, positioned on the clicked row so the
	    		// column reads below return that row's values.
	    		Cursor c = (Cursor)getListAdapter().getItem(position);
	            c.moveToPosition(position);
	    		selected_position=position;
	    		message.command_name = c.getString(c.getColumnIndex("name"));
	            message.command_text = c.getString(c.getColumnIndex(CmdSetTable.TEXT));	            
	            message.command_type = c.getInt(c.getColumnIndex(CmdSetTable.TYPE));
	            // Any value above 0 in the editable column counts as editable.
	            editable = c.getInt(c.getColumnIndex(CmdSetTable.EDITABLE)) > 0;
	            selected_id = c.getInt(c.getColumnIndex(CmdSetTable.ID));

	               // In edit mode the click only records the selection; no prefix is added and no
	               // dial string is built.
	               if (extras.containsKey(EXTRA_EDIT_COMMAND))
	               {   //Edit mode, do nothing!

	               }
	               else
	              	{
	            	// insert prefix if necessary
	                  String prefix = databaseHelper.getPrefix(message.device_name);
	                  // A missing prefix becomes empty, so the command text stays unchanged and
	                  // the DTMF check loop runs zero times.
	                  if (prefix==null) prefix="";

	            	// For example, prefix "12#" and command "5" give command_text "12#5".
	            	message.command_text = prefix+message.command_text;
   	            
   	            	if (message.command_type==Message.CALL) { // call
   	            		String toDial=message.device_sim;

   	            		// Uri.encode escapes '#' as %23, so it is not read as a URI fragment
   	            		// separator.
   	            		new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(toDial))));
   	            	} else if (message.command_type==Message.DTMF) { // DTMF command
   	            		
   	            		// check prefix for allowed characters
   		            	for(int idx=0; idx<prefix.length(); idx++)
   		            		if (!dtmfset.contains(prefix.subSequence(idx,idx+1))) {
									// The first disallowed character shows an error and returns
									// from the click handler, so no DTMF dial string is built.
									new CustomDialog.Builder(parent.getContext())
									.setCancelable(false)
									.setTitle("Error")
									.setIcon(R.drawable.error)
									.setMessage(R.string.message_bad_prefix)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).show(); 
									return;
		            		}
   	            		// construct command call
   	            		String toDial=message.device_sim+","+message.command_text;

   	            		new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(toDial))));
   	            	}

	               }
				
	         }
	      });


	}

	/**
	 * The menu is rebuilt on every resume. Edit mode offers New/Edit/Delete and New group. The
	 * LEVEL and DRY CONTROL sets also get Scheduler, and all others get only Send.
	 */
	@Override
    public void onResume() {
    super.onResume();

    mMenu = new CustomMenu(this, this, getLayoutInflater());
    mMenu.setHideOnSelect(false);
    mMenu.setItemsPerLineInPortraitOrientation(4);
    mMenu.setItemsPerLineInLandscapeOrientation(8);

    
    // Edit mode replaces the header set in onCreate with the edit title.
    if (extras.containsKey(EXTRA_EDIT_COMMAND))
    {   // edit or delete commands
    	String title=getResources().getString(R.string.button_edit)+" "+getResources().getString(R.string.header_command);
    	HeaderText.setText(title);

    	SalupoGSMApplication.MainContext.loadMenuItems(mMenu, MENUITEM_NEW | MENUITEM_EDIT | MENUITEM_DELETE | MENUITEM_GROUP);
    } else if ((message.command_set.equals("LEVEL")) || (message.command_set.equals("DRY CONTROL"))) 
    	SalupoGSMApplication.MainContext.loadMenuItems(mMenu, MENUITEM_SCHEDULER | MENUITEM_SEND);
    else SalupoGSMApplication.MainContext.loadMenuItems(mMenu, MENUITEM_SEND);
        
    // The menu is shown from a runnable queued on the layout view, not directly in onResume, so it
    // runs after the views are laid out.
    findViewById(R.id.ListLayout).post(new Runnable() {
            public void run() {
               mMenu.show(findViewById(R.id.menu));
            }
         });
   }
	   

   /**
    * In edit mode with no commands, or when the first command row is a group, the screen closes at
    * once. If the set has groups but the first row is not a group, a confirmation about hidden
    * commands is shown first. Outside edit mode the screen simply finishes.
    */
   @Override
   public void onBackPressed() {
      
      // edit commands mode requires special handling in case of hidden buttons
   	  if (extras.containsKey(EXTRA_EDIT_COMMAND))
      {
         Cursor c = databaseHelper.getAllGroups(message.command_set);
         int group_count = c.getCount();
         c.close();
         
         c = databaseHelper.getAllCommands(message.command_set);
         // Positions on the first row, which is the only row whose type is checked below.
         c.moveToFirst();
         
         // do nothing if no commands are defined ...
         if (c.getCount()==0) finish();
         else
         {
        	 // check if there are hidden commands ...
        	 int cmd_type = c.getInt(c.getColumnIndex(CmdSetTable.TYPE));
        	 if ((group_count>0) && (cmd_type!=Message.GROUP))
            {
	            new CustomDialog.Builder(this)
                 .setCancelable(false)
	            .setTitle(R.string.title_hidden_commands)
	            .setIcon(R.drawable.alert)
	            .setMessage(R.string.message_hidden_commands)
	            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	               public void onClick(	DialogInterface dialog, int id) {
	                  finish();
	               }
	               })
	            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                  dialog.dismiss();
	               }
	            })
	            .show();
            }
        	 else finish();
         }
         // The second query's cursor is closed here in every branch, including when the dialog is
         // still open.
         c.close();
      }
      else finish();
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
		
		// Closes the helper opened in onCreate.
		if (databaseHelper!=null) databaseHelper.close(); 
	}

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection)
	{
		// Cases that return leave the menu visible, because setHideOnSelect(false) was set. Cases
		// that break fall through to the hide at the end.
		switch(selection.getId())
		{
			case MENUITEM_NEW:  //"New":
		        // if there is already more than one command in this set...
         	   if ((c.getCount()>1) && (SalupoGSMApplication.MainContext.checkDemo(this))) return;

        	 	Intent intent2 = new Intent(getApplicationContext(),EditActivity.class);
        	 	intent2.putExtra("msgInfo", message);
        	 	intent2.putExtra("NEW_COMMAND", true);
        	 	startActivity(intent2);
        	 	break;
			
			case MENUITEM_DELETE: //"Delete":
		         if (message.command_name.equals("")) {
		        	 Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
		        	 return;
		         }
		        	else {
		        		// The delete runs only from the dialog's Yes button, which deletes by set
		        		// and name and then clears the selection.
		        		new CustomDialog.Builder(this)
                        .setCancelable(false)
		        		.setTitle(R.string.title_confirm_delete)
		        		.setIcon(R.drawable.alert)
		        		.setMessage(R.string.message_confirm_delete)
		        		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        		public void onClick(	DialogInterface dialog, int id) {
		        				databaseHelper.deleteCommand(message.command_set, message.command_name);
		        				// Requerying refreshes the adapter's cursor so the deleted row
		        				// leaves the list.
		        				c.requery();
		        				message.command_name="";
		        				selected_id=0;         		
		        				((SelectedAdapter)getListAdapter()).setSelectedPosition(-1);
		        				Toast.makeText(context, R.string.message_item_deleted, Toast.LENGTH_SHORT).show();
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
			
			case MENUITEM_EDIT: //"Edit": 
				if (!editable) {
					Toast.makeText(getBaseContext(), R.string.message_not_editable, Toast.LENGTH_SHORT).show();
					return;
				}
		        else
		        {
		         if (message.command_name.equals("")) {
			        	 Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
			        	 return;
		         }
			        else
			        {
		 				Intent intent = new Intent(getApplicationContext(),EditActivity.class);
		 				intent.putExtra("msgInfo", message);
		 				// Group rows open EditActivity in group-update mode; all other rows open
		 				// it in command-edit mode.
		 				if (message.command_type==Message.GROUP) intent.putExtra("UPDATE_COMMAND_GROUP", true);
		 				else intent.putExtra(EXTRA_EDIT_COMMAND,true);
		 				startActivity(intent);
		 				
			        	// Clearing the selection means the next Edit, Delete or Send needs a fresh
			        	// pick.
			        	message.command_name="";
		        		((SelectedAdapter)getListAdapter()).setSelectedPosition(-1);
			        }
			    }
				break;
			
			case MENUITEM_GROUP: //"Gruppe":      
	        // Same limit as New: with more than one command, a true result from checkDemo blocks a
	        // new group.
	        if ((c.getCount()>1) && (SalupoGSMApplication.MainContext.checkDemo(this))) {
	        	return;
	        }

			intent2 = new Intent(getApplicationContext(),EditActivity.class);
			intent2.putExtra("msgInfo", message);
			intent2.putExtra("NEW_COMMAND_GROUP", true);
			startActivity(intent2);
			break;

			case MENUITEM_SCHEDULER: //"Scheduler":        	 
				intent2 = new Intent(getApplicationContext(),SchedulerEditActivity.class);
				// The scheduler receives the current message, including any selected command.
				intent2.putExtra("msgInfo", message);
				
				intent2.putExtra(EXTRA_NEW_SCHEDULE, true);
				startActivity(intent2);
				break;
			
			case MENUITEM_SEND:
	        if (message.command_name.equals("")) 
	        	Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
	        else MainActivityPermissionsDispatcher.sendMessageWithCheck(SalupoGSMApplication.MainContext,
							context, message);
				return;
		}
		
	    if (mMenu!=null) mMenu.hide();
	}	
}
