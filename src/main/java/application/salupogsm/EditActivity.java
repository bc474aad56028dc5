/*
 * Edits one record chosen by the launching intent (a device, a command set, a command or command
 * group, or the app password and security options), and can also confirm a delete or report an
 * error. onCreate reads the parcelable "msgInfo" Message and one other extra key, then either
 * opens a dialog straight away or inflates a shared form and hides or relabels its views for that
 * mode. The key, the intent's Message and the password loaded at start are kept in fields and read
 * again by the save button, the confirm dialogs and the spinner callbacks. Saving always passes
 * through DIALOG_CONFIRM_SAVE_ID, whose yes button writes through DatabaseHelper and then either
 * finishes or shows the helper's last error. Device screens can also send SMS commands built from
 * the stored password prefix.
 */
package application.salupogsm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class EditActivity extends Activity implements OnClickListener,OnItemSelectedListener {
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog;
	 * onCreateDialog builds dialogs for the error, confirm-save, confirm-delete, deleting and info
	 * ids.
	 */
	public static final int DIALOG_ERROR_ID = 1;
	public static final int DIALOG_CONFIRM_SAVE_ID = 2;
	public static final int DIALOG_CONFIRM_DELETE_ID = 3;
	public static final int DIALOG_DELETING_ID = 4;
	public static final int DIALOG_SAVING_ID = 5;
	public static final int DIALOG_INFO_ID = 6;
	public static final int DIALOG_SELECT_ID = 7;
	
	/**
	 * Extra keys naming the action. onCreate and the save dialog test the key only by substring
	 * (DEVICE, CMDSET, COMMAND, GROUP, PASSWORD, NEW, UPDATE, DELETE, ERROR). For example,
	 * UPDATE_COMMAND_GROUP matches COMMAND, GROUP and UPDATE, so it is edited as a group with its
	 * fields filled.
	 */
	public static final String EXTRA_NEW_COMMAND="NEW_COMMAND";
	public static final String EXTRA_UPDATE_COMMAND="UPDATE_COMMAND";
	public static final String EXTRA_DELETE_COMMAND="DELETE_COMMAND";
	public static final String EXTRA_NEW_DEVICE="NEW_DEVICE";
	public static final String EXTRA_UPDATE_DEVICE="UPDATE_DEVICE";
	public static final String EXTRA_DELETE_DEVICE="DELETE_DEVICE";
	public static final String EXTRA_NEW_CMDSET="NEW_CMDSET";
	public static final String EXTRA_UPDATE_CMDSET="UPDATE_CMDSET";
	public static final String EXTRA_DELETE_CMDSET="DELETE_CMDSET";
	public static final String EXTRA_NEW_COMMAND_GROUP="NEW_COMMAND_GROUP";
	public static final String EXTRA_UPDATE_COMMAND_GROUP="UPDATE_COMMAND_GROUP";
	public static final String EXTRA_SET_PASSWORD="SET_PASSWORD";
	public static final String EXTRA_ERROR="ERROR";
	
	private TextView TextView1,
					 TextView2,
					 TextView3,
					 WarningText,
					 TextView5,
					 TextView6;
	private EditText EditText1,EditText2, EditText3;
	/**
	 * Action extra key for this launch; it stays null when the intent has no extras, which
	 * onResume checks.
	 */
	private String key;
	private DatabaseHelper databaseHelper;
	private Spinner CmdSetList,
					ContactManagement;
	private LinearLayout SecurityLevel,OnlyForDevices, CommandType;
	/**
	 * Set from the negation of the last DatabaseHelper result in the save dialog; the error
	 * dialog's OK finishes the activity only while it is false.
	 */
	private boolean error=false;
	/**
	 * Device prefix read from EditText3 at the end of device setup. It is compared with the edited
	 * field on save and put in front of every SMS command sent from this screen.
	 */
	private String password;
	private Resources res;
	/**
	 * c holds all command sets for CmdSetList and the empty checks; s holds the RESERVED commands
	 * behind ContactManagement and is moved by onItemSelected. Both are handed to
	 * startManagingCursor.
	 */
	private Cursor s,c;
	private SharedPreferences settings;
	private CheckBox CheckBox1,CheckBox2,CheckBox3;
	private RadioButton RadioButton1,RadioButton2,RadioButton3;
	/**
	 * Type stored with a saved command; the radio listeners and the group branch change it, and it
	 * stays SMS when none of them runs.
	 */
	private int cmd_type=Message.SMS;
	private Button TimeSyncButton;
	/**
	 * Record being edited or deleted, taken from the msgInfo extra; its old names are the WHERE
	 * arguments for updates.
	 */
	private Message message;
	private String[] options;
	private boolean[] selections;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Bundle extras = getIntent().getExtras();
        
    	settings= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // With no extras nothing is set up and no layout is shown; key and databaseHelper stay
        // null, which onResume and onDestroy check.
        if (extras != null) {
        	message=extras.getParcelable("msgInfo");
        	Set<String> Keys=extras.keySet();
        	Iterator<String> it = Keys.iterator();
        	// Takes the first extra key as the action, and moves to the next key if the first one
        	// is msgInfo, so the bundle is read as msgInfo plus one action key.
        	key = it.next();
        	if (key.equals("msgInfo")){
        		key = it.next();//prendi la chiave
        	}
            
            databaseHelper = new DatabaseHelper(this);
            
            res=getResources();
            
            //populate spinner
    		c=databaseHelper.getAllSets();
    		// The set cursor is fetched before any branch because it serves both the empty-set
    		// checks and, later, the CmdSetList adapter.
    		startManagingCursor(c);
    		
            // Branches that only show a dialog never call setContentView, so every view field
            // stays null in those modes. A device screen with no command sets has nothing to pick,
            // so it opens the error dialog instead of the form.
            if (key.contains("DEVICE") && c.getCount()==0){
            	Bundle arg=new Bundle();
            	arg.putString("message", res.getString(R.string.message_cmdset_list_empty));
            	showDialog(DIALOG_ERROR_ID,arg);
            }else if (key.contains(EXTRA_ERROR)){
            	Bundle arg=new Bundle();
            	arg.putString("message", extras.getString(key));
            	showDialog(DIALOG_ERROR_ID,arg);
            }else if (key.contains("DELETE")){
        		// Delete mode shows only the confirm dialog; there is no form behind it.
        		showDialog(DIALOG_CONFIRM_DELETE_ID);
    	    }else{
            	setContentView(R.layout.edit);
	            
	            TextView1 = (TextView) findViewById(R.id.TextView1);
	            TextView2 = (TextView) findViewById(R.id.TextView2);
	            TextView3 = (TextView) findViewById(R.id.TextView3);
	            WarningText = (TextView)findViewById(R.id.TextView4);
	            TextView5 = (TextView) findViewById(R.id.TextView5);
	            TextView6 = (TextView) findViewById(R.id.TextView6);
	            EditText1 = (EditText) findViewById(R.id.EditText1);
	            EditText2 = (EditText) findViewById(R.id.EditText2);
	            EditText3 = (EditText) findViewById(R.id.EditText3);
	            Button button1 = (Button)findViewById(R.id.save);
	            Button button2 = (Button)findViewById(R.id.cancel);
	            TimeSyncButton= (Button)findViewById(R.id.button1);
	            button1.setOnClickListener(this);
	            button2.setOnClickListener(this);
	            TimeSyncButton.setOnClickListener(this);
	            
	            CmdSetList = (Spinner)findViewById(R.id.CmdSetList);
	            ContactManagement=(Spinner)findViewById(R.id.ContactManagement);
	            
	            CheckBox1=(CheckBox)findViewById(R.id.CheckBox1);
	            CheckBox2=(CheckBox)findViewById(R.id.CheckBox2);
	            CheckBox3=(CheckBox)findViewById(R.id.CheckBox3);
	            RadioButton1=(RadioButton)findViewById(R.id.RadioButton1);
	            RadioButton2=(RadioButton)findViewById(R.id.RadioButton2);
	            RadioButton3=(RadioButton)findViewById(R.id.RadioButton3);
	            SecurityLevel = (LinearLayout)findViewById(R.id.SecurityLevel);
	            CommandType = (LinearLayout)findViewById(R.id.CommandType);
	            OnlyForDevices=(LinearLayout)findViewById(R.id.OnlyForDevices);
	            // CommandType starts hidden, and only the plain command branch shows it again.
	            CommandType.setVisibility(View.GONE);
	            
	            // Each radio listener clears EditText2 and sets the input type for the chosen
	            // kind, so switching type discards any typed text.
	            RadioButton1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		  			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		  				if (isChecked){
		  					cmd_type=Message.SMS;
		  					EditText2.setText("");
		  					EditText2.setInputType(InputType.TYPE_CLASS_TEXT);
		  					EditText2.setHint("");
		  				}
		  			} 		  
	  		  	}
	  		  	);
	  			
	  			RadioButton2.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		  			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		  				if (isChecked){
		  					cmd_type=Message.DTMF;
		  					EditText2.setText("");
		  					EditText2.setInputType(InputType.TYPE_CLASS_PHONE);
		  					EditText2.setHint(res.getString(R.string.hint_dtmf_text));
		  				}
		  			} 		  
	  		  	}
	  		  	);
	  			
	  			// Unlike the other two, this listener acts on uncheck as well. The text label and
	  			// field are hidden while CALL is checked and shown again when another button is
	  			// chosen.
	  			RadioButton3.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		  			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		  				int state=isChecked ? View.GONE : View.VISIBLE;
		  				EditText2.setVisibility(state);
		  				TextView2.setVisibility(state);
		  				if (isChecked){
		  					cmd_type=Message.CALL;
		  				}
		  			} 		  
	  		  	}
	  		  	);
	            // Compares the shown text of the selected row with "TOP GSM". That set hides time
	            // sync and contact management; any other set shows them again only on an update
	            // screen.
	            CmdSetList.setOnItemSelectedListener(new OnItemSelectedListener(){
		  	    	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		  	    		TextView dropdown=(TextView)CmdSetList.getSelectedView();
		  	            if (dropdown.getText().toString().equals("TOP GSM")){
		  					TextView6.setVisibility(View.GONE);
							TimeSyncButton.setVisibility(View.GONE);
							ContactManagement.setVisibility(View.GONE);
		  	    		}else{
							if (key.contains("UPDATE")){
								TextView6.setVisibility(View.VISIBLE);
								TimeSyncButton.setVisibility(View.VISIBLE);
								ContactManagement.setVisibility(View.VISIBLE);
							}
		  	    		}
		  	    	}
		    	
		  	    	public void onNothingSelected(AdapterView<?> adapterView) {
	                }
	            });
	            
	            if (key.contains("DEVICE")){
	    			TextView1.setText(res.getString(R.string.label_device_name));
					TextView2.setText(res.getString(R.string.label_device_Id));
					EditText2.setInputType(InputType.TYPE_CLASS_PHONE);
					SecurityLevel.setVisibility(View.GONE);
					
					// Binds the name column of every command set to the spinner; the save dialog
					// later reads the selected item back as a Cursor.
					SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
    				R.layout.spinner_item, c, new String[] {"name"},
    				new int[] { android.R.id.text1}); 
					
					CmdSetList.setAdapter(adapter);
					
					if (key.contains("UPDATE")){
						TextView6.setVisibility(View.VISIBLE);
						TextView6.setText(res.getString(R.string.label_contact_management));
						ContactManagement.setVisibility(View.VISIBLE);
						//ContactListMode Spinner
						s = databaseHelper.getAllCommands("RESERVED");
						startManagingCursor(s);
			    		SimpleCursorAdapter sadapter = new SimpleCursorAdapter(this,
			    				R.layout.spinner_item, s, new String[] {"name"},
			    				new int[] { android.R.id.text1},CursorAdapter.FLAG_AUTO_REQUERY);
			    		ContactManagement.setAdapter(sadapter);
			    		// The activity itself handles this spinner's selections, so picking a row
			    		// sends that reserved command to the device.
			    		ContactManagement.setOnItemSelectedListener(this);
			    		
    					EditText1.setText(message.device_name);
    					EditText2.setText(message.device_sim);
						// indexOf finds the row whose name column equals the device's set, so the
						// spinner opens on it.
						CmdSetList.setSelection(databaseHelper.indexOf(c,"name",message.command_set));
						EditText3.setText(databaseHelper.getPrefix(message.device_name));
						TimeSyncButton.setVisibility(View.VISIBLE);
						TimeSyncButton.setText(res.getString(R.string.label_set_time));
					}
					// Captured after EditText3 is filled, so for an update it holds the stored
					// prefix and for a new device the empty field. onPrepareDialog and the save
					// path compare against it to detect a changed code.
					password=EditText3.getText().toString();
	    		}else if (key.contains("CMDSET")){
	    			TextView1.setText(res.getString(R.string.label_cmdset_name));
					TextView2.setVisibility(View.GONE);
					EditText2.setVisibility(View.GONE);
					EditText3.setVisibility(View.GONE);
					TextView3.setVisibility(View.GONE);
					OnlyForDevices.setVisibility(View.GONE);
					CmdSetList.setVisibility(View.GONE);
					SecurityLevel.setVisibility(View.GONE);
					// With no sets yet, a help dialog with the set instructions appears over the
					// form.
					if (c.getCount()==0){
						LayoutInflater factory = LayoutInflater.from(this);
						final View textEntryView = factory.inflate(R.layout.help, null);
						TextView HelpText=(TextView)textEntryView.findViewById(R.id.textView);
						HelpText.setText(res.getString(R.string.message_cmdset_instruction));
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setView(textEntryView);
						alert.show();
					}
					
					if (key.contains("UPDATE")){
    					EditText1.setText(message.command_set);
					}
	    		}else
    			if (key.contains("COMMAND")){
	    			CmdSetList.setVisibility(View.GONE);
	    			SecurityLevel.setVisibility(View.GONE);
	    			OnlyForDevices.setVisibility(View.GONE);
	    			// Groups reuse the command branch but keep only the name field and store GROUP
	    			// as cmd_type.
	    			if (key.contains("GROUP")){
	    				TextView1.setText(res.getString(R.string.label_cmdgroup_name));
	  					TextView2.setVisibility(View.GONE);
	  					TextView3.setVisibility(View.GONE);
	  					EditText2.setVisibility(View.GONE);
	  					EditText3.setVisibility(View.GONE);
	  					CommandType.setVisibility(View.GONE);
	  					cmd_type=Message.GROUP;
						if(c.getCount()==0){
	  						LayoutInflater factory = LayoutInflater.from(this);
	  						final View textEntryView = factory.inflate(R.layout.help, null);
	  						TextView HelpText=(TextView)textEntryView.findViewById(R.id.textView);
	  						HelpText.setText(res.getString(R.string.message_cmdset_instruction));
	  						AlertDialog.Builder alert = new AlertDialog.Builder(this);
	  						alert.setView(textEntryView);
	  						alert.show();
	  					}
	    			}else{
	    				TextView1.setText(res.getString(R.string.label_command_name));
	  					TextView2.setText(res.getString(R.string.label_command_text));
	  					TextView3.setText(res.getString(R.string.label_command_type));
	  					CommandType.setVisibility(View.VISIBLE);
	    			}
	    			// message.command_set must be non-null here; commands of the TOP GSM set are
	    			// saved without text or a type choice.
	    			if (message.command_set.equals("TOP GSM")){
	    				TextView2.setVisibility(View.GONE);
	  					EditText2.setVisibility(View.GONE);
	  					CommandType.setVisibility(View.GONE);
	    			}
	    			if (key.contains("UPDATE")){
	    				 // Checking a radio button fires its listener, which clears EditText2 and
	    				 // sets cmd_type, so the stored text is filled in only after the switch.
	    				 // For example, a stored DTMF command checks RadioButton2, cmd_type
	    				 // becomes DTMF, and then EditText2 gets the saved digits. A type that is
	    				 // not listed checks nothing and leaves cmd_type as it was.
	    				 switch (message.command_type) {
							case Message.SMS:
								RadioButton1.setChecked(true);
								EditText2.setInputType(InputType.TYPE_CLASS_TEXT);
								break;
							case Message.DTMF:
								RadioButton2.setChecked(true);
								EditText2.setInputType(InputType.TYPE_CLASS_PHONE);
								break;
							case Message.CALL:
								RadioButton3.setChecked(true);
								break;
							default:
								break;
							}
							EditText1.setText(message.command_name);
							EditText2.setText(message.command_text);
						}
    			}else
    			if (key.contains("PASSWORD")){
    				settings= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    				
    				TextView1.setText(res.getString(R.string.label_new_password));
    				TextView2.setText(res.getString(R.string.label_psw_confirm));
    				TextView3.setText(res.getString(R.string.label_security_level));
    				CmdSetList.setVisibility(View.GONE);
    				TextView5.setVisibility(View.GONE);
    				EditText3.setVisibility(View.GONE);
    				EditText1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    				EditText2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    				EditText1.setHint(R.string.hint_psw_enter);
    				EditText2.setHint(R.string.hint_psw_confirm);
    				// An empty stored password leaves both fields blank so their hints show.
    				if (!settings.getString("password", "").equals("")){
    					EditText1.setText(settings.getString("password", ""));
    					EditText2.setText(settings.getString("password", ""));
    				}
    				CheckBox1.setChecked(settings.getBoolean("security_opt1", false));
    				CheckBox2.setChecked(settings.getBoolean("security_opt2", false));
    				CheckBox3.setChecked(settings.getBoolean("security_opt3", false));
    			}else{
    				// Any other key closes the screen at once.
    				finish();
    			}
        	}
        }
        
    }
	
	
	/**
	 * Handles the save, cancel and time sync buttons of the form.
	 */
	public void onClick(View v) {
		
		switch (v.getId()){
			case R.id.save:
					// A blank name is refused with a toast before any dialog. The text is not
					// trimmed here, so a name made only of spaces passes.
					if (EditText1.getText().toString().length()==0){
	    				Toast.makeText(getBaseContext(),R.string.message_blank_name, Toast.LENGTH_SHORT).show();
	    			}else{
	    				// Only the password screen shows SecurityLevel. Its two fields must match
	    				// after trimming. The untrimmed first field and the three options are then
	    				// committed before the confirm dialog appears, so they are kept even if
	    				// that dialog is cancelled. For example, "abc" and "abc " match, and "abc"
	    				// is stored.
	    				if (SecurityLevel.isShown()){
	    					settings= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    					SharedPreferences.Editor editor=settings.edit();
	    					if (EditText1.getText().toString().trim().equals(EditText2.getText().toString().trim())){
	    						editor.putString("password", EditText1.getText().toString());
		    					editor.putBoolean("security_opt1", CheckBox1.isChecked());
		    					editor.putBoolean("security_opt2", CheckBox2.isChecked());
		    					editor.putBoolean("security_opt3", CheckBox3.isChecked());
		    					editor.commit();
	    					}else{
	    						// A mismatch writes a warning into the form and returns without
	    						// confirming or saving anything.
	    						WarningText.setText(res.getString(R.string.message_password_notequal));
	        					return;
	    					}
	    				}
			            showDialog(DIALOG_CONFIRM_SAVE_ID);
	    			}
					break;
			case R.id.cancel:
				finish();
				break;
			case R.id.button1:
				//TimeSync
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
				SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
				Date today=Calendar.getInstance().getTime();
				Message local_message=new Message();
				local_message.device_name=message.device_name;
				local_message.device_sim=message.device_sim;
				local_message.command_set="RESERVED";
				local_message.command_name=res.getString(R.string.label_set_time);
				local_message.command_text=password+".setdataora."+df.format(today)+","+tf.format(today);
				local_message.command_type=Message.SMS;
				// Sending goes through the permissions dispatcher with the application's main
				// context, and this activity is passed as the second argument.
				MainActivityPermissionsDispatcher.sendMessageWithCheck(SalupoGSMApplication.MainContext, this, local_message);
				break;
		}
	}
	
	/**
	 * Runs before every showing of a dialog. The confirm-save text is set here rather than at
	 * creation because the dialog object is reused and the question depends on the current
	 * EditText3.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id){
			case DIALOG_CONFIRM_SAVE_ID:
				String question;
				// On a device screen, a prefix that differs from the one loaded asks the user to
				// confirm the new code instead of the plain save question.
				if (!EditText3.getText().toString().equals(password)&& key.contains("DEVICE")){
					question=getResources().getString(R.string.message_confirm_password);
				}else{
					question=getResources().getString(R.string.message_confirm_saving);
				}
				// The message view is looked up in the custom dialog's window and made visible,
				// because the builder was given no message for this dialog.
				TextView mMessage =(TextView)dialog.getWindow().findViewById(R.id.Message);
				mMessage.setText(question);
				mMessage.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * Builds each dialog the first time its id is shown. arg supplies the text for the error and
	 * info dialogs and is read only here, at creation.
	 */
	@Override
	protected Dialog onCreateDialog (int id, Bundle arg) {
		Dialog dialog = null;
		CustomDialog.Builder customBuilder;
		switch (id) {
		case DIALOG_ERROR_ID:
			customBuilder = new CustomDialog.Builder(this)
            .setCancelable(false)
            .setTitle("Error!")
            .setIcon(R.drawable.error)
            .setMessage(arg.getString("message"))
            .setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dismissDialog(DIALOG_ERROR_ID);
                		// The save path clears error right after showing this dialog, so the flag
                		// reads false when OK is pressed after a failed save.
                		if (!error)finish();
                    }
                });
			dialog = customBuilder.create();
			break;
		case DIALOG_CONFIRM_SAVE_ID:
			customBuilder = new CustomDialog.Builder(this)
            .setCancelable(false)
            .setIcon(R.drawable.alert)
            .setTitle(R.string.title_confirm_saving)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //DIALOG_SAVING
                	showDialog(DIALOG_SAVING_ID);
                	
                	// Dispatch uses the same substring tests as onCreate. A password save matches
                	// none of the branches, leaves error false and just finishes.
                	Cursor item;
                	
                	if (key.contains("COMMAND")){
                		if (key.contains("NEW")){
                			// A CALL command is stored with empty text.
                			if (cmd_type==Message.CALL){
            					EditText2.setText("");
            				}
                			error=!databaseHelper
		                			.insertCommand(message.command_set,
		        							EditText1.getText().toString(),
		        							EditText2.getText().toString(),
		        							cmd_type);
                		}else{
                			// The old name from the intent is the WHERE argument, so a rename
                			// updates the existing row; cmd_type comes from the radio buttons or
                			// the GROUP branch.
                			error=!databaseHelper
		                			.updateCommand(message.command_set,
		                					EditText1.getText().toString(),
		                					EditText2.getText().toString(),
		                					cmd_type,
		                					"name=?",new String[] {message.command_name});
                		}
            		}else
            		if (key.contains("DEVICE")){
            			// The spinner's selected item is the adapter's cursor moved to that row,
            			// so its name column gives the chosen set.
            			item=(Cursor)CmdSetList.getSelectedItem();
            			if (key.contains("NEW")){
                			error=!databaseHelper
		                			.insertDevice(EditText1.getText().toString(),
		        							EditText2.getText().toString(),
		        							item.getString(item.getColumnIndex("name")),
		        							EditText3.getText().toString());
                		}else{
                			error=!databaseHelper
		                			.updateDevice(EditText1.getText().toString(),
		                					EditText2.getText().toString(),
		                					item.getString(item.getColumnIndex("name")),
		                					EditText3.getText().toString(),
		                					"name=?",new String[] {message.device_name });
                		}
            			// Runs after the database call, whether or not it failed. A changed prefix
            			// is sent to the number in EditText2 as old + ".newcodm." + new, but only
            			// when an old prefix existed. For example, a loaded "1111" and a field of
            			// "2222" send "1111.newcodm.2222"; a new device with an empty loaded
            			// prefix sends nothing.
            			if (!EditText3.getText().toString().equals(password)&& !password.equals("")){
            				MainActivityPermissionsDispatcher.sendSMSWithCheck(SalupoGSMApplication.MainContext, EditText2.getText().toString(),password+".newcodm."+EditText3.getText().toString());
            			}
            		}else
            		if (key.contains("CMDSET")){
            			
            			if (key.contains("NEW")){
            				error=!databaseHelper.createCmdSet(EditText1.getText().toString());
            			}else{
            				error=!databaseHelper.updateCmdSet(message.command_set,
            						EditText1.getText().toString());
            			}
            		}
                	
                	// On failure the helper's last error is shown and error is cleared at once;
                	// success closes the screen.
                	if (error){
        				Bundle arg = new Bundle();
        				arg.putString("message", databaseHelper.getLastError());
        				showDialog(DIALOG_ERROR_ID,arg);
        				error=false;
                	}else{
        				finish();
        			}
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Cancelling leaves the form open for more edits.
                	dismissDialog(DIALOG_CONFIRM_SAVE_ID);
                }
            });
			dialog = customBuilder.create();
			break;
		case DIALOG_CONFIRM_DELETE_ID:
			customBuilder = new CustomDialog.Builder(this)
            .setCancelable(false)
            .setIcon(R.drawable.alert)
            .setTitle(R.string.title_confirm_delete)
            .setMessage(R.string.message_confirm_delete)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// As on save, a failure shows the helper's last error instead of closing.
                	if (databaseHelper.deleteDevice(message.device_name)){
                		finish();
                	}else{
        				Bundle arg = new Bundle();
        				arg.putString("message", databaseHelper.getLastError());
        				showDialog(DIALOG_ERROR_ID,arg);
                	}
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Cancel closes the activity, because this mode has no form behind the dialog.
                	finish();
                }
            });
			dialog = customBuilder.create();
			break;
		case DIALOG_DELETING_ID:
			// An indeterminate progress spinner that the user cannot dismiss.
			ProgressDialog delDialog = new ProgressDialog(this);
			delDialog.setMessage(getString(R.string.message_deleting_item));
			delDialog.setCancelable(false);
			delDialog.setIndeterminate(true);
			dialog = delDialog;
			break;
		case DIALOG_INFO_ID:
			customBuilder = new CustomDialog.Builder(this)
            .setCancelable(false)
            .setTitle("Info")
            .setIcon(R.drawable.info)
            .setMessage(arg.getString("message"))
            .setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// Unlike the error dialog, OK here leaves the activity running.
                    	dismissDialog(DIALOG_INFO_ID);
                    }
                });
			dialog = customBuilder.create();
			break;
		}
		return dialog;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper exists only when the intent carried extras.
        if (databaseHelper != null)
        	databaseHelper.close();
    }
	@Override
    public void onResume(){
		super.onResume();
		// the spinner only exists once the edit layout has been set
		if (key != null && key.contains("DEVICE") && ContactManagement != null){
			// Resets the contact management spinner to its first row whenever the screen comes
			// back to the front.
			ContactManagement.setSelection(0);
		}
		
	}


	/**
	 * Receives ContactManagement selections. A row whose id is 1 sends nothing. Any other row
	 * builds a Message for the device from that reserved command, with text password + the row's
	 * cmd_text and the row's cmd_type, sends it and selects position 0 again. For example, a
	 * password of "1111" and cmd_text ".x" send "1111.x".
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (id != 1){
			Message local_message=new Message();
			// Positions the reserved-commands cursor on the picked row before its columns are
			// read.
			s.moveToPosition(position);
			local_message.device_name=message.device_name;
			local_message.device_sim=message.device_sim;
			local_message.command_set="RESERVED";
			local_message.command_name=s.getString(s.getColumnIndex("name"));
			local_message.command_text=password+s.getString(s.getColumnIndex("cmd_text"));
			local_message.command_type=s.getInt(s.getColumnIndex("cmd_type"));
			MainActivityPermissionsDispatcher.sendMessageWithCheck(SalupoGSMApplication.MainContext, this, local_message);
			// Moves back to the first row so the same command can be picked again.
			ContactManagement.setSelection(0);
		}		
	}


	/**
	 * Nothing happens when the selection is cleared.
	 */
	public void onNothingSelected(AdapterView<?> aView) {
		
	}
	
}
