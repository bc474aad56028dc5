/*
 * Sets up a device's start/stop schedule and sends it as SMS commands that begin with a per-device
 * prefix. onCreate reads the Message passed as msgInfo. It then either shows only an error dialog,
 * or lays out two read-only time fields, a three-entry rate spinner and five buttons. Tapping a
 * time field opens a picker that writes back an HH:mm string, and choosing the third rate opens a
 * day dialog whose OK stores the ticked day indices in txtDays. onClick turns the spinner
 * position, the two times and those days into a command string and hands it to
 * MainActivityPermissionsDispatcher.sendMessageWithCheck.
 */
package application.salupogsm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SchedulerEditActivity extends Activity implements
		View.OnClickListener {
	
	private DatabaseHelper databaseHelper;
	private EditText txtStart,txtStop;
	private Spinner frequency;
	private Button button1,button2,button3,button4,button5;
	/**
	 * mHour and mMinute hold the time parsed from the tapped field, used to seed the time picker.
	 */
	private int mYear,mMonth,mDay,mHour,mMinute;
	/**
	 * Digits of the ticked day indices in _options order, e.g. "024"; it starts empty and is set
	 * only by the day dialog's OK button.
	 */
	private String txtDays;
	/**
	 * Device details received as the msgInfo extra; their name and SIM are copied into every
	 * outgoing command.
	 */
	private Message message;
	private boolean error=false;
	public static final String EXTRA_NEW_SCHEDULE = "NEW_SCHEDULE";
	public static final String EXTRA_UPDATE_SCHEDULE = "UPDATE_SCHEDULE";
	public static final String EXTRA_ERROR = "ERROR";
	public static final int DIALOG_ERROR_ID = 1;
	public static final int DIALOG_CONFIRM_SAVE_ID = 2;
	public static final int DIALOG_CONFIRM_DELETE_ID = 3;
	public static final int DIALOG_DELETING_ID = 4;
	public static final int DIALOG_SAVING_ID=5;
	public static final int DIALOG_INFO_ID=6;
	public static final int DIALOG_SELECT_ID=7;
	public static final int DIALOG_MULTICHOICE_ID=8;
	/**
	 * Name of the first extra other than msgInfo; whether it contains EXTRA_ERROR decides between
	 * error display and editing.
	 */
	private String key;
	/**
	 * Per-device prefix from databaseHelper.getPrefix that starts every command text built in
	 * onClick.
	 */
	private String password;
	/**
	 * Day labels for the multi-choice dialog; index 0 is day7 followed by day1 to day6, and the
	 * index of each ticked label becomes one digit of txtDays.
	 */
	private String[] _options = { "" ,"" , "" , "" , "" , "" , "" };
	/**
	 * Tick state for _options, index for index; it is passed to the day dialog and read by that
	 * dialog's OK handler.
	 */
	private boolean[] _selections = {false,false,false,false,false,false,false};
	private Resources res;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard stays hidden because the time fields are edited only through pickers.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The labels are filled before any day dialog can be built; their order fixes the digit
		// each day sends, so day7 goes out as 0.
		_options[0]=getString(R.string.day7);
		_options[1]=getString(R.string.day1);
		_options[2]=getString(R.string.day2);
		_options[3]=getString(R.string.day3);
		_options[4]=getString(R.string.day4);
		_options[5]=getString(R.string.day5);
		_options[6]=getString(R.string.day6);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			message = extras.getParcelable("msgInfo");
			Iterator<String> Keys = extras.keySet().iterator();
			//Get the first extra key that is NOT msgInfo
			key = Keys.next();
			// When msgInfo comes first, the next key is taken instead, so the bundle must hold
			// another extra besides msgInfo or next() throws NoSuchElementException.
			if(key.equals("msgInfo")) 
				key = Keys.next();

			databaseHelper = new DatabaseHelper(this);

			// An error extra only shows the error dialog
			if (key.contains(EXTRA_ERROR)) {
				// The error text travels in the dialog args under "message", which onCreateDialog
				// reads for DIALOG_ERROR_ID; no layout is set on this path.
				Bundle arg = new Bundle();
				arg.putString("message", extras.getString(key));
				
				showDialog(DIALOG_ERROR_ID, arg);

			} else {

				setContentView(R.layout.edit_scheduler);

				res = getResources();
				
				txtStart = (EditText) findViewById(R.id.startText);
				txtStop = (EditText) findViewById(R.id.stopText);
				frequency = (Spinner) findViewById(R.id.frequency);
				button1= (Button) findViewById(R.id.save);
				button2= (Button) findViewById(R.id.cancel);
				button3= (Button) findViewById(R.id.button3);
				button4=(Button) findViewById(R.id.button4);
				button5=(Button) findViewById(R.id.button5);
		        
				// Without a key listener or focus, the fields can't be typed into, but clicks
				// still reach onClick, which opens the pickers.
				txtStart.setKeyListener(null);
				txtStop.setKeyListener(null);
				txtStart.setFocusable(false);
				txtStop.setFocusable(false);
				
				txtStart.setOnClickListener(this);       
				txtStop.setOnClickListener(this);
				button1.setOnClickListener(this);
				button2.setOnClickListener(this);
				button3.setOnClickListener(this);
				button4.setOnClickListener(this);
				button5.setOnClickListener(this);
				
				final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				final SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
				
				Date today = Calendar.getInstance().getTime();
		        
				
				// Both fields start at the current time in HH:mm, the shape that onClick's
				// substring parsing relies on.
				txtStart.setText(tf.format(today));
				txtStop.setText(tf.format(today));
				
				button3.setText(res.getString(R.string.button_enable_sched));
				button4.setText(res.getString(R.string.button_cancel_sched));
				button5.setText(res.getString(R.string.button_check_sched));
				txtDays="";
				
				// The order of the entries fixes the positions that onClick's switch statements
				// branch on.
				List<String> spinnerArray =  new ArrayList<String>();
				spinnerArray.add(res.getString(R.string.rate_item1));
				spinnerArray.add(res.getString(R.string.rate_item2));
				spinnerArray.add(res.getString(R.string.rate_item3));
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				        this, android.R.layout.simple_spinner_item, spinnerArray);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				frequency.setAdapter(adapter);
				frequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position,
				            long id) {
						// Position 0 hides the Check button, which is why button5's command switch
						// has no case 0; position 2 also opens the day dialog each time the
						// spinner moves to it.
						switch(position) {
						case 0:
							button5.setVisibility(View.GONE);
							break;
						case 1:
							button5.setVisibility(View.VISIBLE);
							break;
						case 2:
							button5.setVisibility(View.VISIBLE);
							showDialog(DIALOG_MULTICHOICE_ID, null);	
							break;
						default:
							button5.setVisibility(View.VISIBLE);
						}		      
				    }

				    @Override
				    public void onNothingSelected(AdapterView<?> adapterView) {
				        return;
				    } 
				});
				
				// This needs the msgInfo extra, since message.device_name is read here to look up
				// the command prefix.
				password = databaseHelper.getPrefix(message.device_name);
								
			}
		}
	}
	
	
	
	
	/*This listener is for multiple selection dialog*/
	
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
	{
		/**
		 * Nothing is done per tick; the OK handler reads the _selections array given to the dialog
		 * instead.
		 */
		public void onClick( DialogInterface dialog, int clicked, boolean selected )
		{
			
		}
	} 
	
	/**
	 * Dispatches on the clicked view: time fields open pickers; button3, button4 and button5 send
	 * enable, cancel and check commands for the chosen rate; save sends the times; cancel closes
	 * the screen. The checks are separate ifs rather than an else chain, so a time-field click
	 * also runs the Message setup below without sending it.
	 */
	@SuppressWarnings("deprecation")
	public void onClick(View v) {
		if (v == txtStart) {
			// The field's HH:mm text seeds the picker: "08:30" gives hour 8 from characters 0 to 1
			// and minute 30 from characters 3 to 4.
			mHour = Integer.valueOf(txtStart.getText()
					.toString().substring(0, 2));
			mMinute = Integer.valueOf(txtStart.getText()
					.toString().substring(3, 5));
			// Launch Time Picker Dialog

			TimePickerDialog tpd = new TimePickerDialog(this,
					android.R.style.Theme_Holo_Dialog, new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view,
								int hourOfDay, int minute) {
							// Each part is zero-padded so the text stays HH:mm for the next parse:
							// hour 7, minute 5 becomes "07:05". The picker is built in 12-hour
							// mode, but hourOfDay runs 0 to 23, so the stored text is 24-hour.
							txtStart.setText(new StringBuilder()
							.append(hourOfDay > 9 ? hourOfDay : "0"+hourOfDay)
							.append(":")
							.append(minute > 9 ? minute : "0"+minute));
						}
					}, mHour, mMinute, false);
	
			
			tpd.show();					
		}

		// Same as the start field, but reading from and writing back to txtStop.
		if (v == txtStop) {
			mHour = Integer.valueOf(txtStop.getText()
					.toString().substring(0, 2));
			mMinute = Integer.valueOf(txtStop.getText()
					.toString().substring(3, 5));
			// Launch Time Picker Dialog

			TimePickerDialog tpd = new TimePickerDialog(this,
					android.R.style.Theme_Holo_Dialog, new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view,
								int hourOfDay, int minute) {
							txtStop.setText(new StringBuilder()
							.append(hourOfDay > 9 ? hourOfDay : "0"+hourOfDay)
							.append(":")
							.append(minute > 9 ? minute : "0"+minute));
						}
					}, mHour, mMinute, false);
	
			
			tpd.show();					
		}
		
		// Each click builds a fresh Message with the device name and SIM from msgInfo and the
		// RESERVED command set; only the button branches below fill its text and send it.
		Message local_message=new Message();
		
		local_message.device_name=message.device_name;
		local_message.device_sim = message.device_sim;
		local_message.command_set="RESERVED";
		
		if (v == button3) {
			local_message.command_name=res.getString(R.string.button_enable_sched);
			
			// The command follows the spinner position: with prefix "1234", position 1 sends
			// "1234.startstop.g.on".
			switch(frequency.getSelectedItemPosition()) {
			case 0:
				local_message.command_text=password+".startstop.u.on";
				break;
			case 1:
				local_message.command_text=password+".startstop.g.on";
				break;
			case 2:
				local_message.command_text=password+".onoffsett.on.";
				break;
			}
			
			local_message.command_type=Message.SMS;
			// Sending is handed to MainActivityPermissionsDispatcher together with the main
			// activity held by SalupoGSMApplication.MainContext.
			MainActivityPermissionsDispatcher.sendMessageWithCheck(SalupoGSMApplication.MainContext, SchedulerEditActivity.this, local_message);
			
		}
		
		// Same position mapping as button3, with each command ending in off instead of on.
		if (v == button4) {
			local_message.command_name=res.getString(R.string.button_cancel_sched);
			
			switch(frequency.getSelectedItemPosition()) {
			case 0:
				local_message.command_text=password+".startstop.u.off";
				break;
			case 1:
				local_message.command_text=password+".startstop.g.off";
				break;
			case 2:
				local_message.command_text=password+".onoffsett.off.";
				break;
			}
			local_message.command_type=Message.SMS;
			MainActivityPermissionsDispatcher.sendMessageWithCheck(SalupoGSMApplication.MainContext, SchedulerEditActivity.this, local_message);
		}
		
		if (v == button5) {
			local_message.command_name=res.getString(R.string.button_check_sched);
			
			// Only positions 1 and 2 appear here, because button5 is hidden at position 0.
			switch(frequency.getSelectedItemPosition()) {
			
			case 1:
				local_message.command_text=password+".vedistartstop";
				break;
			case 2:
				local_message.command_text=password+".vedisettimana";
				break;
			}
			local_message.command_type=Message.SMS;
			MainActivityPermissionsDispatcher.sendMessageWithCheck(SalupoGSMApplication.MainContext, SchedulerEditActivity.this, local_message);
		}
		
		if (v.getId() == R.id.save) {
			
			local_message.device_name=message.device_name;
			local_message.device_sim = message.device_sim;
			local_message.command_set="RESERVED";
			local_message.command_name=res.getString(R.string.message_set_startstop);
			
			//prepare the command
			
			final String selected_start_stop=frequency.getSelectedItem().toString();
			// The two times are joined as start,stop, e.g. "08:00,20:30".
			final String orastartstop=txtStart.getText().toString()+","+txtStop.getText().toString();
			
			// The text starts as the bare prefix, and the matching branch below appends one
			// command form.
			local_message.command_text=password;
			
			// The suffix is chosen by the displayed text, so rate_item1..3 must stay distinct
			// strings. As for Enable and Cancel, rate_item1 (position 0) is "u" and rate_item2
			// "g": rate_item1 gives "pw.orastartstop.08:00,20:30.u".
			if(selected_start_stop.equals(res.getString(R.string.rate_item1))) {
				local_message.command_text+=".orastartstop."+orastartstop+".u";
			}
			else {
				if(selected_start_stop.equals(res.getString(R.string.rate_item2))) {
					local_message.command_text+=".orastartstop."+orastartstop+".g";
				}
				else {
					if(selected_start_stop.equals(res.getString(R.string.rate_item3))) {
						// Rate 3 needs days from the day dialog; with none chosen, a toast asks
						// for them and nothing is sent.
						if(txtDays=="") {
							Toast.makeText(getBaseContext(),
			                        R.string.title_chose_days, Toast.LENGTH_SHORT)
			                        .show();
						
							return;
						}
						// Ticks at indices 1 and 3 give txtDays "13", so the text ends
						// ".setstasto.08:00,20:30,13.".
						local_message.command_text+=".setstasto."+orastartstop+","+txtDays+".";
					}
				}
			}
			
			local_message.command_type=Message.SMS;
			MainActivityPermissionsDispatcher.sendMessageWithCheck(SalupoGSMApplication.MainContext, SchedulerEditActivity.this, local_message);

			
		} else if (v.getId() == R.id.cancel) {
			// Cancel closes the screen without sending anything.
			finish();
		}
	}

	/**
	 * A dialog is built on the first showDialog for its id, and later calls reuse it, so arg is
	 * read only when the dialog is first created. Ids without a case here yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle arg) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MULTICHOICE_ID:
			 dialog =  new AlertDialog.Builder(this)
             .setTitle(R.string.title_chose_days)
             .setMultiChoiceItems( _options , _selections , new DialogSelectionClickHandler() )             
             .setPositiveButton( "OK" , new DialogInterface.OnClickListener() {
                 public void onClick( DialogInterface dialog , int which )
                 {
                     // The indices of ticked days are concatenated in order: ticks on day7 and
                     // day2 (indices 0 and 2) give "02".
                     String re = "";

                     for ( int i = 0 ; i < _options.length ; i++ )
                     {
                         if ( _selections[ i ] )
                             re = re+i;
                     }             

                     // This replaces the previous choice; an empty result makes save refuse rate
                     // 3.
                     txtDays = re;
                     dismissDialog(DIALOG_MULTICHOICE_ID);

                 }
             } )
             .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
            	   // Cancel leaves txtDays unchanged.
            	   dismissDialog(DIALOG_MULTICHOICE_ID);
               }
             })
             .create();
			 
			 break;
		case DIALOG_INFO_ID:
			// The info text comes from the arg bundle under "message".
			dialog = new CustomDialog.Builder(this)
			.setCancelable(false)
			.setTitle("Info")
			.setIcon(R.drawable.info)
			.setMessage(
					arg.getString("message"))
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dismissDialog(DIALOG_INFO_ID);

						}
					}).create();

			break;
		case DIALOG_ERROR_ID:

			dialog = new CustomDialog.Builder(this)
			.setCancelable(false)
			.setTitle("Error!")
			.setIcon(R.drawable.error)
			.setMessage(
					arg.getString("message"))
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dismissDialog(DIALOG_ERROR_ID);
							// While error stays false, confirming the error also closes the
							// activity, which has no layout of its own on the error path.
							if (!error) {
								finish();
							}

						}
					}).create();

			break;
		case DIALOG_CONFIRM_SAVE_ID:

			dialog = new CustomDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.alert)
					.setTitle(R.string.title_confirm_saving)
					.setMessage(
							R.string.message_confirm_saving)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									showDialog(DIALOG_SAVING_ID);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									dismissDialog(DIALOG_CONFIRM_SAVE_ID);

								}
							}).create();
			break;
		case DIALOG_DELETING_ID:

			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog
					.setMessage(getString(R.string.message_deleting_item));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			break;

		}

		return dialog;

	}

	@Override
	protected void onDestroy() {
		// The helper is closed only if onCreate created it; without extras it stays null.
		super.onDestroy();
		if (databaseHelper != null)
			databaseHelper.close();
	}
}
