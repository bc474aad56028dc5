/*
 * Shows a splash screen, then opens the device list and keeps running underneath it as a shared
 * helper for sending commands to devices and backing up the database. sendMessage builds a
 * confirmation dialog that may ask for a value to fill a "?" placeholder, then either sends an SMS
 * through the permission-checked sendSMS or starts a phone call. sendSMS reports the send result
 * in a receiver that can also store the message through the activity's DatabaseHelper, which
 * onDestroy closes. BackupDatabase and ImportDatabase write and read one AES-encrypted zip, and
 * both take its password from backupPassword. loadMenuItems turns a bit mask of MENUITEM_ flags
 * into custom menu entries.
 */
package application.salupogsm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends Activity
{
    /**
     * Action string for the sent-result broadcast; sendSMS uses it both for the PendingIntent and
     * for the receiver's IntentFilter, so the two must stay equal for the receiver to be called.
     */
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";

    public static final boolean trial = false;

    /**
     * Replaced by a new receiver on every sendSMS call; each receiver unregisters itself after its
     * first result.
     */
    private BroadcastReceiver sendBroadcastReceiver;
    private BroadcastReceiver deliveryBroadcastReceiver;
    /**
     * Opened in onCreate and closed in onDestroy; the send receiver uses it to store sent
     * messages.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Each flag is a distinct power of two so that flags can be OR-ed into one mask for
     * loadMenuItems, and each menu item's id equals its flag.
     */
    public static final int MENUITEM_NEW = 1;
    public static final int MENUITEM_EDIT = 2;
    public static final int MENUITEM_DELETE = 4;
    public static final int MENUITEM_OPEN = 8;
    public static final int MENUITEM_SETTINGS = 16;
    public static final int MENUITEM_HELP = 32;
    public static final int MENUITEM_GROUP = 64;
    public static final int MENUITEM_SCHEDULER = 128;
    public static final int MENUITEM_SEND = 256;
    public static final int MENUITEM_EMPTY = 512;

    // Splash screen timer
    private static final int SPLASH_DURATION = 3000; // 3 seconds

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The splash layout is shown for SPLASH_DURATION before the device list is started.
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.splash);

        // Registers this activity with the application class so other code can reach it while it
        // stays alive under the device list.
        SalupoGSMApplication.setMainActivityContext(this);

        databaseHelper = new DatabaseHelper(this);

        // The listDevice extra is set both here and in onRestart's cancel button, so the device
        // list opens the same way in both cases.
        final Intent i = new Intent(getApplicationContext(), DeviceListActivity.class);
        i.putExtra("listDevice", true);

        Handler handler = new Handler();

        // trial

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String EXPIRED_DATE = "30/04/2016";

        Date strDate = new Date();
        try
        {
            strDate = sdf.parse(EXPIRED_DATE);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        boolean isExpired = new Date().after(strDate) ? false : false;

        // Runs once on the main thread after the splash delay; this activity is not finished here,
        // so it stays in the back stack below the device list.
        handler.postDelayed(new Runnable()
        {
            // Using handler with postDelayed called runnable run method
            @Override
            public void run()
            {
                if (isExpired)
                {
                    finish();
                    System.exit(0);
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                startActivity(i);

                // The SmsListner service is started only when the "enableStoring" preference is
                // on; the same preference decides in sendSMS whether sent messages are stored.
                if (prefs.getBoolean("enableStoring", false))
                {
                    startService(new Intent(MainActivity.this, SmsListner.class));
                }

            }
        }, SPLASH_DURATION);

    }

    @Override
    protected void onRestart()
    {
        // Because the splash never finishes itself, returning to it from the device list triggers
        // onRestart, which asks whether to exit: Yes finishes it, Cancel opens the device list
        // again.
        super.onRestart();

        // Simple exit confirm dialog
        new CustomDialog.Builder(this)
                .setIcon(R.drawable.alert)
                .setTitle(R.string.title_confirm_exit)
                .setMessage(R.string.message_confirm_exit)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                MainActivity.this.finish();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent i = new Intent(getApplicationContext(), DeviceListActivity.class);
                                i.putExtra("listDevice", true);
                                MainActivity.this.startActivity(i);
                                dialog.dismiss();
                            }
                        }).show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Closing here ends the helper that the SMS receiver writes through, so a send result
        // arriving after destroy would use a closed helper.
        if (databaseHelper != null)
        {
            databaseHelper.close();
        }
    }

    public boolean checkDemo(Activity context)
    {
        return false;
    }

    /**
     * Joins date and time as "dd/MM/yyyy HH:mm" and returns false, with a toast, when that moment
     * is already past. If parsing fails, convertedDate keeps the time it was created, which is no
     * later than the following new Date(), so the check normally fails too.
     */
    public boolean checkDate(String date, String time)
    {
        boolean result = true;

        String dateString = date + " " + time;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Date convertedDate = new Date();
        try
        {
            convertedDate = dateFormat.parse(dateString);

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        if (convertedDate.before(new Date()))
        {
            Toast.makeText(getBaseContext(),
                    R.string.message_invalid_time,
                    Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    /**
     * Chooses the action from message.command_type, then asks the user to confirm in a
     * non-cancelable dialog before anything is sent or dialed.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    public void sendMessage(final Context context, final Message message)
    {
		DatabaseHelper dB=new DatabaseHelper(MainActivity.this);
		dB.getPrefix(message.device_name);
		
		if (dB != null)
		{
			dB.close();
		}
    
        // The device's SIM number plus a trailing comma is published as the outgoing number,
        // matching the dial string used for a plain call.
        SalupoGSMApplication.outgoingNumber = message.device_sim+",";
        Intent intent = null;
        // For CALL the dial string is just the SIM number and a comma; for DTMF the command text
        // follows the comma. Any other type, such as SMS, leaves intent null.
        if (message.command_type == Message.CALL)
        {                                                                       // the classic call ATH[],33.xxxxxxxx
            String toDial=message.device_sim+",";
            intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(toDial))));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else if (message.command_type == Message.DTMF)
       {                                                                       // the impulse call ATH[], 33.xxxxxxxx,N.N
            String toDial=message.device_sim+","+message.command_text;
            intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(toDial))));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        CustomDialog.Builder dialog = new CustomDialog.Builder(context);
        // A "?" in the command text means the dialog gets an input field for a value to put in its
        // place.
        if (message.command_text.contains("?"))                  // to insert a dinamic value in the command
        {
            dialog.setEditText();
        }

        // Copied into a final variable so the anonymous click listener can reach it and, for DTMF,
        // update its data.
        final Intent intent1 = intent;

        dialog.setCancelable(false)
                .setIcon(R.drawable.mail)
                .setTitle(message.device_name)
                .setMessage(message.command_name)
                .setPositiveButton(R.string.button_send, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // We have to replace the placeholder
                        if (message.command_text.contains("?"))
                        {

                            EditText etUsr = (EditText) ((Dialog) dialog).findViewById(R.id.EditText);
                            String text = etUsr.getText().toString();

                            // An empty value is refused: the dialog closes with a toast and
                            // nothing is sent or dialed.
                            if (text.length() > 0)
                            {
                                // String.replace swaps every "?", so a command "SET?" with input
                                // "12" becomes "SET12". The DTMF intent was built from the text
                                // before substitution, so its data is rebuilt with the filled-in
                                // text.
                                message.command_text = message.command_text.replace("?", text);
                                // the impulse call dials the command text, so it takes the filled-in text
                                if (message.command_type == Message.DTMF)
                                    intent1.setData(Uri.parse(String.format("tel:%s", Uri.encode(message.device_sim + "," + message.command_text))));
                            }
                            else
                            {
                                Toast.makeText(MainActivity.this.getBaseContext(), R.string.message_missing_part, Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                                return;
                            }
                        }

                        // The SMS goes through the generated dispatcher, which runs sendSMS once
                        // SEND_SMS is granted. Every other type starts the call intent prepared
                        // above.
                        if (message.command_type == Message.SMS)                          // send SMS
                        {
                            MainActivityPermissionsDispatcher.sendSMSWithCheck(MainActivity.this, message.device_sim, message.command_text);
                        }
                        else                                                // make CALL
                        {
                            MainActivity.this.startActivity(intent1);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Registers a one-shot receiver for the sent-result broadcast, then hands the text to
     * SmsManager with a PendingIntent for that broadcast. The receiver is registered before
     * sending so that the result cannot arrive before it exists.
     */
    @NeedsPermission(value = Manifest.permission.SEND_SMS)
    /**
     * Send SMS
     */
    public void sendSMS(final String sim, final String msg)
    {
        // //SENT//////////////
        PendingIntent sentPI = PendingIntent.getBroadcast(MainActivity.this, 0, new Intent(SENT), 0);

        // ---when the SMS has been sent---
        sendBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context arg0, Intent arg1)
            {
                switch (getResultCode())
                {
                    // Only a successful send stores the message, with the SIM, text and current
                    // time, and only when "enableStoring" is on; each error code just shows its
                    // own toast.
                    case Activity.RESULT_OK:

                        // on storing option
                        boolean isEnabledStoring = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enableStoring", false);

                        if (isEnabledStoring)
                        {
                            databaseHelper.insertSms(sim, msg, new Date(), false);
                        }

                        Toast.makeText(getBaseContext(), R.string.message_sms_sent, Toast.LENGTH_SHORT).show();
                        break;

                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(getBaseContext(), R.string.message_generic_failure, Toast.LENGTH_SHORT).show();
                        break;

                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(getBaseContext(), R.string.message_no_service, Toast.LENGTH_SHORT).show();
                        break;

                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(getBaseContext(), R.string.message_null_pdu, Toast.LENGTH_SHORT).show();
                        break;

                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(getBaseContext(), R.string.message_radio_off, Toast.LENGTH_SHORT).show();
                        break;
                }
                // Unregistering after the first result keeps receivers from piling up across
                // sends; the catch covers a receiver that was already removed.
                try
                {
                    unregisterReceiver(this);
                }
                catch (IllegalArgumentException e)
                {
                    // receiver already unregistered
                }
            }
        };

        registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));
    
        SmsManager sms = SmsManager.getDefault();
        // Only a sent-result intent is passed, so no delivery report is requested.
        sms.sendTextMessage(sim, null, msg, sentPI, null /* this intent is DISABLED */);

    }
    
    /**
     * Streams the app's database file into an AES-256 encrypted, deflate-compressed zip named
     * SalupoGsm.backup, creating the folder first if it is missing. Any failure shows the failure
     * toast, and the finally block closes both streams in every case.
     */
    @NeedsPermission(value = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // saves the database as an encrypted SalupoGsm.backup file in the given folder
    public void BackupDatabase(Context context,String folder)
    {
    	InputStream in = null;
    	ZipOutputStream zoutput=null;
    	try
    	{
    		File outDir = new File(folder);// create folder
    		if(!outDir.exists()) 
    			outDir.mkdirs();
    		
    	    // The database path is built from the parent of the app's files directory plus
    	    // "/databases", the same location ImportDatabase extracts into.
    	    File inputFile = new File(
    	    		SalupoGSMApplication.getContext().getFilesDir().getParentFile().getPath()+
    	    		"/databases/SalupoGsm.db");
    	    	    	    	    
    	    // An existing backup in the folder is overwritten.
    	    zoutput = new ZipOutputStream(new FileOutputStream(new File(outDir.getPath()+"/SalupoGsm.backup")));
    	
    	    ZipParameters parameters = new ZipParameters();                                    
    	    parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);            
    	    parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);     
    	    // Encryption settings must be on the parameters before putNextEntry, because the entry
    	    // is opened with them.
    	    parameters.setEncryptFiles(true);                                 
    	    parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
    	    parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
    	    parameters.setPassword(backupPassword(context));
    	    
    	    // The entry takes its name from inputFile, which is SalupoGsm.db, the name
    	    // ImportDatabase extracts by.
    	    zoutput.putNextEntry(inputFile, parameters);
    	    in = new FileInputStream(inputFile);
    	    byte[] buf = new byte[4096];
    	    
    	    int len;
			// Copies 4096 bytes at a time until read returns -1 at end of file.
			while ((len = in.read(buf)) != -1){
				zoutput.write(buf, 0, len);
			}
			
			// closeEntry must come before finish so the entry's data is complete before the zip's
			// end records are written.
			zoutput.closeEntry();
        	in.close();
        	zoutput.finish();
        	
        	Toast.makeText(context,"Backup " +  context.getString(R.string.message_backup_ok), Toast.LENGTH_LONG).show();
    	}
    	catch (Exception e)
    	{
    		Toast.makeText(context,"Backup " +  context.getString(R.string.message_backup_ko),Toast.LENGTH_LONG).show();
    	        e.printStackTrace();
        } 
    	finally
    	{
        	// After a successful run the input stream was already closed once above; closing it
        	// again here is harmless.
        	if (zoutput != null)
			{
				try
				{
					zoutput.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
        	if (in != null)
        	{
        		try
        		{
        		    in.close();
        		}
        		catch(IOException e)
        		{
        			e.printStackTrace();
        		}
        	}
        }
    	
    }
    
    /**
     * Extracts the SalupoGsm.db entry from SalupoGsm.backup in the given folder over the app's
     * database, then restarts the app's launch activity whether or not the import worked.
     */
    @NeedsPermission(value = Manifest.permission.READ_EXTERNAL_STORAGE)
    // restores the database from the SalupoGsm.backup file in the given folder
    public void ImportDatabase(Context context, String folder)
    {
    	try
    	{
    		File outDir = new File(folder);// create folder
    		if(!outDir.exists()) 
    			outDir.mkdirs();
    		
            // If the backup file is missing, the ZipFile calls fail, the exception is caught and
            // the failure toast is shown; creating the folder above does not create the file.
            ZipFile zipFile = new ZipFile(outDir.getPath()+"/SalupoGsm.backup");
            // A password is set only for an encrypted archive, so an unencrypted zip still
            // imports.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(backupPassword(context));
            }
            // The entry name must match the one BackupDatabase wrote, which comes from the
            // database file's name.
            zipFile.extractFile("SalupoGsm.db", SalupoGSMApplication.getContext().getFilesDir().getParentFile().getPath()+"/databases/");
    		
            Toast.makeText(context,"Import " +  context.getString(R.string.message_backup_ok), Toast.LENGTH_LONG).show();
    	} 
    	catch (Exception e)
    	{
    		Toast.makeText(context,"Import " +  context.getString(R.string.message_backup_ko),Toast.LENGTH_LONG).show();
    	        e.printStackTrace();
    	}             

        // Relaunches the app's launch activity once the import has run, also when it waited for
        // the permission. CLEAR_TOP removes any activities above it if it is already in the task.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
    
 
    // Backup and import read the password from here alone, so both always use the same one: the
    // password set in the password and security options, else the app's default.
    private static String backupPassword(Context context)
    {
        // The stored "password" preference is read with a built-in default, so a backup made
        // before a password was set needs that same default to import.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("password", "donotopen");
    }

   /**
    * Forwards permission results to the generated dispatcher so that a method waiting for its
    * permission, such as sendSMS, runs once the permission is granted.
    */
   @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
    

    /**
     * Checks each flag in a fixed order and appends one item per set bit. For example, a mask of
     * MENUITEM_NEW | MENUITEM_DELETE (1 | 4 = 5) yields New then Delete, and a mask of 0 yields an
     * empty list.
     */
    public void loadMenuItems(CustomMenu mMenu, int itemMask)
    {
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

        // The order of these checks, not the order of flags in the mask, decides the order of the
        // menu items.
        if ((itemMask & MENUITEM_NEW) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_new));
            cmi.setImageResourceId(R.drawable.ic_menu_compose);
            cmi.setId(MENUITEM_NEW);
            menuItems.add(cmi);
        }

        if ((itemMask & MENUITEM_EDIT) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_edit));
            cmi.setImageResourceId(R.drawable.ic_menu_edit);
            cmi.setId(MENUITEM_EDIT);
            menuItems.add(cmi);
        }

        if ((itemMask & MENUITEM_DELETE) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_delete));
            cmi.setImageResourceId(R.drawable.ic_menu_delete);
            cmi.setId(MENUITEM_DELETE);
            menuItems.add(cmi);
        }

        if ((itemMask & MENUITEM_OPEN) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_open));
            cmi.setImageResourceId(R.drawable.ic_menu_archive);
            cmi.setId(MENUITEM_OPEN);
            menuItems.add(cmi);
        }

        if ((itemMask & MENUITEM_SETTINGS) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_settings));
            cmi.setImageResourceId(R.drawable.ic_menu_settings);
            cmi.setId(MENUITEM_SETTINGS);
            menuItems.add(cmi);
        }

        if ((itemMask & MENUITEM_HELP) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_help));
            cmi.setImageResourceId(R.drawable.ic_menu_home);
            cmi.setId(MENUITEM_HELP);
            menuItems.add(cmi);
        }

        if ((itemMask & MENUITEM_GROUP) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_group));
            cmi.setImageResourceId(R.drawable.ic_menu_group);
            cmi.setId(MENUITEM_GROUP);
            menuItems.add(cmi);
        }

        if ((itemMask & MENUITEM_SCHEDULER) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_scheduler));
            cmi.setImageResourceId(R.drawable.ic_menu_timer);
            cmi.setId(MENUITEM_SCHEDULER);
            menuItems.add(cmi);
        }

        if ((itemMask & MENUITEM_SEND) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_send));
            cmi.setImageResourceId(R.drawable.ic_menu_send);
            cmi.setId(MENUITEM_SEND);
            menuItems.add(cmi);
        }
        
        // The empty item has no caption and only a blank icon.
        if ((itemMask & MENUITEM_EMPTY) > 0)
        {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption("");
            cmi.setImageResourceId(R.drawable.ic_menu_empty);
            cmi.setId(MENUITEM_EMPTY);
            menuItems.add(cmi);
        }

        // Items are replaced only while the menu is hidden; if it is showing, the list built above
        // is discarded.
        if (!mMenu.isShowing())
        {
            try
            {
                mMenu.setMenuItems(menuItems);
            }
            catch (Exception e)
            {
                // Any exception from setMenuItems is shown to the user in an alert with its
                // message instead of being thrown.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }

    }
    
}
