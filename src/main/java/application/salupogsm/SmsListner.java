/*
 * Stores SMS from known contacts and keeps one notification updated with a running count. onCreate
 * registers a receiver for incoming SMS and prepares the database helper and a notification
 * builder; onStartCommand resets the count and the earliest-date mark. For each PDU from a sender
 * that locateContact finds, the receiver aborts the broadcast, saves the message, moves the mark
 * back to the earliest message time and refreshes the notification. Tapping it opens
 * SmsListActivity from that mark, and dismissing it starts this service again, which resets the
 * count.
 */
package application.salupogsm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsMessage;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsListner extends Service {
	private DatabaseHelper databaseHelper;
	/**
	 * Number of messages since the last start command, shown in the notification text and badge.
	 */
	private int numMessages=0;
    /**
     * Earliest message time since the last start command, sent to the list as its DATE filter.
     */
    private Date timestamp;
    SimpleDateFormat dateFormat;
    private NotificationManager notificationManager;
    Notification note;
    Intent notifyIntent,deleteIntent;
    NotificationCompat.Builder mBuilder;
    
    
   @Override
    public void onCreate() {
        super.onCreate();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        // Priority 1000 puts this receiver early in the ordered SMS broadcast, so abortBroadcast
        // can keep the message from lower-priority receivers.
        intentFilter.setPriority(1000);
        
        registerReceiver(receiver, intentFilter);
        
        databaseHelper = new DatabaseHelper(this);
        
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        notifyIntent = new Intent(this, SmsListActivity.class);
        
        // Dismissing the notification starts the service with this action, which reaches
        // onStartCommand and zeroes the count.
        deleteIntent = new Intent(this, SmsListner.class);
        deleteIntent.setAction("DELETE_ACTION");
        note = new Notification(R.drawable.ic_launcher, getResources().getString(R.string.message_sms_notification), System.currentTimeMillis());

        mBuilder = new NotificationCompat.Builder(this)
	    .setSmallIcon(R.drawable.sms)
	    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
	    .setContentTitle(getResources().getString(R.string.app_name)); 
    }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {		
	   // Every start, including the one from dismissing the notification, begins a new count and
	   // sets the mark to now.
	   numMessages=0;
	   timestamp=new Date();
	   // The system does not recreate the service after killing it unless a start request is
	   // pending.
	   return Service.START_NOT_STICKY;
   }
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            
            if(action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            	
            	SmsMessage[] msgs = null;

            	Bundle bundle = intent.getExtras();            
            	String body="";
            	
            	if (bundle != null) {
            		Date date=new Date();
            	    // Each PDU becomes one SmsMessage, so a long text can arrive as several
            	    // entries.
            	    Object[] pdus = (Object[]) bundle.get("pdus");
            	    msgs = new SmsMessage[pdus.length];            
            	    for (int i=0; i<msgs.length; i++){
            	        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
            	        String sim=msgs[i].getOriginatingAddress();
            	        String[] contactInfo = new String[2];
            	        contactInfo[0] = "";
            	        contactInfo[1] = sim;
            	        // An unknown sender ends the whole call: later PDUs are skipped and no
            	        // toast appears.
            	        if(!databaseHelper.locateContact(contactInfo)) {
            	        	//sim is not a number in the contact list
            	        	return;
            	        }
            	        
            	        // SMS from known senders are kept from lower-priority receivers.
            	        abortBroadcast();
            	        
            	        body=msgs[i].getMessageBody().toString();
            	        // The stored date is the message's own timestamp, not the time it arrived.
            	        date=new Date(msgs[i].getTimestampMillis());
            	        
                    	databaseHelper.insertSms(contactInfo[1],body,date,true);
                    	
                    	// The mark moves back when a message is older: a service started at 10:00
                    	// that gets a message stamped 09:58 opens the list from 09:58.
                    	if(date.before(timestamp))
                    		timestamp=date;
                    	
                    	createNotification(dateFormat.format(timestamp));		                    	
            	    } 
            	    
            	    // The toast shows the body of the last PDU processed.
            	    Toast.makeText(context, body, Toast.LENGTH_SHORT).show();
                }
            } else if(action.equals("android.intent.action.PHONE_STATE")) {
            	
            	// Phone-state broadcasts are registered for but ignored.
            	return;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        
        if (databaseHelper != null)
			databaseHelper.close();
    }
	
	public void createNotification(String timestamp) {
		// build notification
	    
	    notifyIntent.removeExtra("DATE");
    	notifyIntent.putExtra("DATE",timestamp);
    	
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    	
    	// Adds the back stack for Intent
    	stackBuilder.addParentStack(SmsListActivity.class);

    	// Adds the Intent to the top of the stack
    	stackBuilder.addNextIntent(notifyIntent);
	    
	   // The count is incremented inside the text, so the third message reads "(3)".
	   // FLAG_UPDATE_CURRENT makes the pending intent carry the latest DATE extra.
	   mBuilder.setContentText(getResources().getString(R.string.message_sms_notification)+
				" ("+ ++numMessages+")").setTicker(getResources().getString(R.string.message_sms_notification))
			.setContentIntent(PendingIntent.getActivity(this, 0,notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT))
			    .setDeleteIntent(PendingIntent.getService(this, 0,deleteIntent,0));
	    
	    mBuilder.setNumber(numMessages).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
	    
	    // The fixed id 1 makes each message update the same notification instead of adding a new
	    // one.
	    notificationManager.notify(1, mBuilder.build());
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is started, not bound.
        return null;
    }
}
