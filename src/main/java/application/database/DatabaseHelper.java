/*
 * Stores the app's data in an SQLite file through SQLiteOpenHelper: a list of command sets, one
 * table of SMS commands per set, devices bound to a set by its display name, an archive of sent
 * and received messages, and scheduled commands. onCreate builds and seeds the tables, and
 * onUpgrade adds the TOP GSM set to databases created at version 1. Per-set reads and writes first
 * map the set's display name to its CommandSet_N table through CommandSetList. The insert, update
 * and delete methods catch exceptions, return false or a fallback value, and keep the message in a
 * static field that getLastError reads.
 */
package application.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * SQLite database helper class
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; at 2, a
	 * database created at version 1 gets the TOP GSM set added there.
	 */
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "SalupoGsm.db";
	
	// filter for getAllSms method
	public static final int FILTER_CONTACT = 1;
	/**
	 * With FILTER_DATE, getAllSms returns only received messages from known devices, bounded below
	 * by a timestamp string.
	 */
	public static final int FILTER_DATE = 2;
	
	/**
	 * Static, so every DatabaseHelper instance shares it: it holds the message of the most recent
	 * caught exception from any of them, and a later success does not clear it.
	 */
	private static String last_error;
	/**
	 * Assigned anew by each constructor call and shared by all instances; insertSms formats
	 * timestamps with it, year first, so stored strings sort in time order.
	 */
	private static SimpleDateFormat dateFormat;
	
	public DatabaseHelper(Context ctx){
		// SQLiteOpenHelper opens nothing here; onCreate or onUpgrade runs on the first
		// getReadableDatabase or getWritableDatabase call.
		super(ctx, DB_NAME, null, DB_VERSION);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	
	/**
	 * The return values of the helpers are ignored, so a failed table shows only in last_error.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		//creating table
		createDevice(db);
		createCmdSetList(db);
		createArchive(db);
		createScheduler(db);
		
		// Runs last because it drops CommandSetList, archive and devices and recreates them with
		// its own definitions, so on a new database those three tables follow fillDatabase; only
		// scheduler keeps the definition from its create helper.
		fillDatabase(db);
		
	}
	
	

	/**
	 * Only the step from version 1 exists and newVersion is not read, so an upgrade starting at
	 * version 2 or later changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Upgrading from version 1 adds the TOP GSM set with the same 21 commands that fillDatabase
		// inserts. A set the user created may already hold list id 8 or CommandSet_7, so the row
		// takes the next free id and the table the number after the highest listed one, as in
		// createCmdSet; on an install without such a set these are 8 and CommandSet_7.
		if(oldVersion < 2) {
		
			// The whole step shares one try block, so the first statement that throws stops the
			// loop, later statements never run, and the message goes only to last_error.
			try {
				// Sorting by length then text puts the highest-numbered table last, the same
				// ordering countCmdSet uses.
				Cursor tab = db.rawQuery("SELECT command_set FROM CommandSetList ORDER BY LENGTH(command_set), command_set", null);
				tab.moveToLast();
				// substring(11) drops the 11-character prefix CommandSet_, so a last row of
				// CommandSet_9 gives CommandSet_10. An empty list makes getString throw, and
				// nothing is added.
				String table = "CommandSet_" + (Integer.valueOf(tab.getString(0).substring(11)) + 1);
				tab.close();
				// The list row passes NULL for _id so AUTOINCREMENT picks it; a set already named
				// TOP GSM makes this first INSERT fail on the UNIQUE name column, before the table
				// is created.
				String[] sql = {
						"INSERT INTO 'CommandSetList' VALUES(NULL,'CommandSet_7','TOP GSM',1)",
						"CREATE TABLE 'CommandSet_7' " +
							"('_id' INTEGER PRIMARY KEY ," +
							"'name' TEXT NOT NULL ," +
							"'cmd_text' TEXT NOT NULL ," +
							"'cmd_type' INTEGER NOT NULL  DEFAULT (0) , " +
							"'editable' BOOL NOT NULL  DEFAULT 0)",
						"INSERT INTO 'CommandSet_7' VALUES(1,'ABILITA USCITA 1','.on.out.1',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(2,'ABILITA USCITA 2','.on.out.2',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(3,'ABILITA USCITA 3','.on.out.3',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(4,'ABILITA USCITA 4','.on.out.4',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(5,'DISABILITA USCITA 1','.off.out.1',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(6,'DISABILITA USCITA 2','.off.out.2',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(7,'DISABILITA USCITA 3','.off.out.3',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(8,'DISABILITA USCITA 4','.off.out.4',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(9,'ABILITA TUTTE LE USCITE','.on.all',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(10,'DISABILITA TUTTE LE USCITE','.off.all',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(11,'STATO USCITE','.stat.out',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(12,'STATO INGRESSI','.stat.input',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(13,'ATTIVA PRESENZA RETE','.rete.on',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(14,'DISATTIVA PRESENZA RETE','.rete.off',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(15,'STATO RETE','.stat.rete',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(16,'ATTIVA TERMOSTATO','.on.termo',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(17,'DISATTIVA TERMOSTATO','.off.termo',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(18,'ATTIVA ANTIGELO','.on.antig',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(19,'DISATTIVA ANTIGELO','.off.antig',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(20,'STATO TEMPERATURA','.stat.termo',0,1)",
						"INSERT INTO 'CommandSet_7' VALUES(21,'APRICANCELLO','',2,1)"
				}; 
						
						
				// replace rewrites the list row and every table statement with the computed name,
				// so the CommandSetList entry and the new table carry the same name.
				for(int i=0; i<sql.length; i++)
					db.execSQL(sql[i].replace("CommandSet_7", table));
				
			} catch(Exception sqle) {
				last_error = sqle.getMessage().toString();
			}
			
		}
		
		
	}
	
	/*
	 * Insert default data into the database
	 */
	private boolean fillDatabase(SQLiteDatabase db) {
		// Stays true unless a statement throws; onCreate ignores the result.
		boolean ret = true;
		try{
			// Each table is dropped before it is created so the array can run over tables onCreate
			// has just made. CommandSetList pairs each display name with a CommandSet_N table;
			// rows 1 to 7 are not editable and row 8 is, and every seeded command row carries its
			// set's editable flag. The seeded set tables declare _id without AUTOINCREMENT and
			// name without UNIQUE, unlike those from createCmdSet. The devices definition here
			// replaces the one from createDevice and has no UNIQUE on sim.
			String[] sql = { 
					"DROP TABLE IF EXISTS 'CommandSetList'",
					"CREATE TABLE CommandSetList " +
							"(_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
							"command_set TEXT NOT NULL UNIQUE ," +
							"name TEXT NOT NULL UNIQUE, " +
							"editable BOOL NOT NULL  DEFAULT 0)" ,	
					"INSERT INTO 'CommandSetList' VALUES(1,'CommandSet_0','RESERVED',0)",
					"INSERT INTO 'CommandSetList' VALUES(2,'CommandSet_1','LEVEL',0)",
					"INSERT INTO 'CommandSetList' VALUES(3,'CommandSet_2','DRY CONTROL',0)",
					"INSERT INTO 'CommandSetList' VALUES(4,'CommandSet_3','PRESS CONTROL PLUS',0)",
					"INSERT INTO 'CommandSetList' VALUES(5,'CommandSet_4','DUAL MOTOR',0)",
					"INSERT INTO 'CommandSetList' VALUES(6,'CommandSet_5','SEWAGE',0)",
					"INSERT INTO 'CommandSetList' VALUES(7,'CommandSet_6','SEWAGE 2 MOTORS',0)",
					"INSERT INTO 'CommandSetList' VALUES(8,'CommandSet_7','TOP GSM',1)",
					"DROP TABLE IF EXISTS 'CommandSet_0'",	
			 		"CREATE TABLE 'CommandSet_0' " +
			 				"('_id' INTEGER PRIMARY KEY ," +
			 				"'name' TEXT NOT NULL ," +
			 				"'cmd_text' TEXT NOT NULL ," +
			 				"'cmd_type' INTEGER NOT NULL  DEFAULT (0) , " +
			 				"'editable' BOOL NOT NULL  DEFAULT 0)",
			 	 	"INSERT INTO 'CommandSet_0' VALUES(1,'','',0,0)",
			 	 	"INSERT INTO 'CommandSet_0' VALUES(2,'RICHIESTA CONTATTI RICEVI SMS','.lista.ing0',0,0)",
			 	    "INSERT INTO 'CommandSet_0' VALUES(3,'RICHIESTA CONTATTI INVIA SMS','.listautenti',0,0)",
			 	 	"INSERT INTO 'CommandSet_0' VALUES(4,'AGGIUNGI CONTATTO RICEVI SMS','.save.ing0.?.',0,0)",
			 	    "INSERT INTO 'CommandSet_0' VALUES(5,'AGGIUNGI CONTATTO INVIA SMS','.utentsave.?.',0,0)",
			 	   	"INSERT INTO 'CommandSet_0' VALUES(6,'CANCELLA CONTATTO RICEVI SMS','.delete.ing0.?.',0,0)",
			 	    "INSERT INTO 'CommandSet_0' VALUES(7,'CANCELLA CONTATTO INVIA SMS','.cancutent.?.',0,0)",
			 	    "INSERT INTO 'CommandSet_0' VALUES(8,'AGIUNGI CONTATTO CONTROLLO RETE','.save.ingr.?.',0,0)",	    
                    "INSERT INTO 'CommandSet_0' VALUES(9,'CANCELLA CONTATTO CONTROLLO RETE','.delete.ingr.?.',0,0)",
                    "INSERT INTO 'CommandSet_0' VALUES(10,'RICHIESTA CONTATTO CONTROLLO RETE','.lista.ingr',0,0)",
			        "DROP TABLE IF EXISTS 'CommandSet_1'",
			 	    "CREATE TABLE 'CommandSet_1' " +
			 	   		    "('_id' INTEGER PRIMARY KEY ," +
			 				"'name' TEXT NOT NULL ," +
			 				"'cmd_text' TEXT NOT NULL ," +
			 				"'cmd_type' INTEGER NOT NULL  DEFAULT (0) , " +
			 				"'editable' BOOL NOT NULL  DEFAULT 0)",
			 		"INSERT INTO 'CommandSet_1' VALUES(1,'COMANDO REMOTO ON','.remoto on',0,0)",
			 		"INSERT INTO 'CommandSet_1' VALUES(2,'COMANDO REMOTO OFF','.remoto off',0,0)",
					"INSERT INTO 'CommandSet_1' VALUES(3,'AUTOMATICO','.motore1 on',0,0)",
					"INSERT INTO 'CommandSet_1' VALUES(4,'STOP','.motore1 off',0,0)",
					"INSERT INTO 'CommandSet_1' VALUES(5,'CONTROLLO TENSIONE ON','.tensione on',0,0)",
					"INSERT INTO 'CommandSet_1' VALUES(6,'CONTROLLO TENSIONE OFF','.tensione off',0,0)",
					"INSERT INTO 'CommandSet_1' VALUES(7,'RESET ALLARMI','.reset allarmi',0,0)",
					"INSERT INTO 'CommandSet_1' VALUES(8,'STATO MOTORE','.stato motore1',0,0)",
					"INSERT INTO 'CommandSet_1' VALUES(9,'STATO AVVIATORE','.stato centralina',0,0)",
					"DROP TABLE IF EXISTS 'CommandSet_2'",		
					"CREATE TABLE 'CommandSet_2' " +
							"('_id' INTEGER PRIMARY KEY ," +
				 			"'name' TEXT NOT NULL ," +
				 			"'cmd_text' TEXT NOT NULL ," +
				 			"'cmd_type' INTEGER NOT NULL  DEFAULT (0) , " +
				 			"'editable' BOOL NOT NULL  DEFAULT 0)",
			 		"INSERT INTO 'CommandSet_2' VALUES(1,'COMANDO REMOTO ON','.remoto on',0,0)",
			 		"INSERT INTO 'CommandSet_2' VALUES(2,'COMANDO REMOTO OFF','.remoto off',0,0)",
					"INSERT INTO 'CommandSet_2' VALUES(3,'AUTOMATICO','.motore1 on',0,0)",
					"INSERT INTO 'CommandSet_2' VALUES(4,'STOP','.motore1 off',0,0)",
					"INSERT INTO 'CommandSet_2' VALUES(5,'CONTROLLO TENSIONE ON','.tensione on',0,0)",
					"INSERT INTO 'CommandSet_2' VALUES(6,'CONTROLLO TENSIONE OFF','.tensione off',0,0)",
					"INSERT INTO 'CommandSet_2' VALUES(7,'RESET ALLARMI','.reset allarmi',0,0)",
					"INSERT INTO 'CommandSet_2' VALUES(8,'STATO MOTORE','.stato motore1',0,0)",
					"INSERT INTO 'CommandSet_2' VALUES(9,'STATO AVVIATORE','.stato centralina',0,0)",		
					"DROP TABLE IF EXISTS 'CommandSet_3'",	
					"CREATE TABLE 'CommandSet_3' " +
							"('_id' INTEGER PRIMARY KEY ," +
				 			"'name' TEXT NOT NULL ," +
				 			"'cmd_text' TEXT NOT NULL ," +
				 			"'cmd_type' INTEGER NOT NULL  DEFAULT (0) , " +
				 			"'editable' BOOL NOT NULL  DEFAULT 0)",
				 	"INSERT INTO 'CommandSet_3' VALUES(1,'AUTOMATICO','.motore1 on',0,0)",	
				 	"INSERT INTO 'CommandSet_3' VALUES(2,'STOP','.motore1 off',0,0)",
				 	"INSERT INTO 'CommandSet_3' VALUES(3,'CONTROLLO TENSIONE ON','.tensione on',0,0)",
				 	"INSERT INTO 'CommandSet_3' VALUES(4,'CONTROLLO TENSIONE OFF','.tensione off',0,0)",
				 	"INSERT INTO 'CommandSet_3' VALUES(5,'RESET ALLARMI','.reset allarmi',0,0)",
				 	"INSERT INTO 'CommandSet_3' VALUES(6,'STATO MOTORE','.stato motore1',0,0)",
				 	"INSERT INTO 'CommandSet_3' VALUES(7,'STATO AVVIATORE','.stato centralina',0,0)",	
				 	"DROP TABLE IF EXISTS 'CommandSet_4'",	
				 	"CREATE TABLE 'CommandSet_4' " +
							"('_id' INTEGER PRIMARY KEY ," +
				 			"'name' TEXT NOT NULL ," +
				 			"'cmd_text' TEXT NOT NULL ," +
				 			"'cmd_type' INTEGER NOT NULL  DEFAULT (0) , " +
				 		    "'editable' BOOL NOT NULL  DEFAULT 0)",
				 	"INSERT INTO 'CommandSet_4' VALUES(1,'AUTOMATICO MOTORE 1','.motore1 on',0,0)",	
				 	"INSERT INTO 'CommandSet_4' VALUES(2,'STOP MOTORE 1','.motore1 off',0,0)",		
				 	"INSERT INTO 'CommandSet_4' VALUES(3,'AUTOMATICO MOTORE 2','.motore2 on',0,0)",	
				 	"INSERT INTO 'CommandSet_4' VALUES(4,'STOP MOTORE 2','.motore2 off',0,0)",
				 	"INSERT INTO 'CommandSet_4' VALUES(5,'CONTROLLO TENSIONE ON','.tensione on',0,0)",	
				 	"INSERT INTO 'CommandSet_4' VALUES(6,'CONTROLLO TENSIONE OFF','.tensione off',0,0)",
				 	"INSERT INTO 'CommandSet_4' VALUES(7,'RESET ALLARMI','.reset allarmi',0,0)",
				 	"INSERT INTO 'CommandSet_4' VALUES(8,'STATO MOTORE 1','.stato motore1',0,0)",
				 	"INSERT INTO 'CommandSet_4' VALUES(9,'STATO MOTORE 2','.stato motore2',0,0)",	
				 	"INSERT INTO 'CommandSet_4' VALUES(10,'STATO AVVIATORE','.stato centralina',0,0)",					
				 	"DROP TABLE IF EXISTS 'CommandSet_5'",	
				 	"CREATE TABLE 'CommandSet_5' " +
							"('_id' INTEGER PRIMARY KEY ," +
				 			"'name' TEXT NOT NULL ," +
				 			"'cmd_text' TEXT NOT NULL ," +
				 			"'cmd_type' INTEGER NOT NULL  DEFAULT (0) , " +
				 			"'editable' BOOL NOT NULL  DEFAULT 0)",
				 	"INSERT INTO 'CommandSet_5' VALUES(1,'AUTOMATICO','.motore1 on',0,0)",	
				 	"INSERT INTO 'CommandSet_5' VALUES(2,'STOP','.motore1 off',0,0)",
				 	"INSERT INTO 'CommandSet_5' VALUES(3,'CONTROLLO TENSIONE ON','.tensione on',0,0)",
				 	"INSERT INTO 'CommandSet_5' VALUES(4,'CONTROLLO TENSIONE OFF','.tensione off',0,0)",
				 	"INSERT INTO 'CommandSet_5' VALUES(5,'RESET ALLARMI','.reset allarmi',0,0)",
				 	"INSERT INTO 'CommandSet_5' VALUES(6,'STATO MOTORE','.stato motore1',0,0)",
				 	"INSERT INTO 'CommandSet_5' VALUES(7,'STATO AVVIATORE','.stato centralina',0,0)",	   				
				 	"DROP TABLE IF EXISTS 'CommandSet_6'",	
				 	"CREATE TABLE 'CommandSet_6' " +
							"('_id' INTEGER PRIMARY KEY ," +
				 			"'name' TEXT NOT NULL ," +
				 			"'cmd_text' TEXT NOT NULL ," +
				 			"'cmd_type' INTEGER NOT NULL  DEFAULT (0) , " +
				 		    "'editable' BOOL NOT NULL  DEFAULT 0)",
				 	"INSERT INTO 'CommandSet_6' VALUES(1,'AUTOMATICO MOTORE 1','.motore1 on',0,0)",	
				 	"INSERT INTO 'CommandSet_6' VALUES(2,'STOP MOTORE 1','.motore1 off',0,0)",		
				 	"INSERT INTO 'CommandSet_6' VALUES(3,'AUTOMATICO MOTORE 2','.motore2 on',0,0)",	
				 	"INSERT INTO 'CommandSet_6' VALUES(4,'STOP MOTORE 2','.motore2 off',0,0)",
				 	"INSERT INTO 'CommandSet_6' VALUES(5,'CONTROLLO TENSIONE ON','.tensione on',0,0)",	
				 	"INSERT INTO 'CommandSet_6' VALUES(6,'CONTROLLO TENSIONE OFF','.tensione off',0,0)",	
				 	"INSERT INTO 'CommandSet_6' VALUES(7,'RESET ALLARMI','.reset allarmi',0,0)",	
				 	"INSERT INTO 'CommandSet_6' VALUES(8,'STATO MOTORE 1','.stato motore1',0,0)",
				 	"INSERT INTO 'CommandSet_6' VALUES(9,'STATO MOTORE 2','.stato motore2',0,0)",	
				 	"INSERT INTO 'CommandSet_6' VALUES(10,'STATO AVVIATORE','.stato centralina',0,0)",
				 	"DROP TABLE IF EXISTS 'CommandSet_7'",	
				 	"CREATE TABLE 'CommandSet_7' " +
							"('_id' INTEGER PRIMARY KEY ," +
				 			"'name' TEXT NOT NULL ," +
				 			"'cmd_text' TEXT NOT NULL ," +
				 			"'cmd_type' INTEGER NOT NULL  DEFAULT (0) , " +
				 	 		"'editable' BOOL NOT NULL  DEFAULT 0)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(1,'ABILITA USCITA 1','.on.out.1',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(2,'ABILITA USCITA 2','.on.out.2',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(3,'ABILITA USCITA 3','.on.out.3',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(4,'ABILITA USCITA 4','.on.out.4',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(5,'DISABILITA USCITA 1','.off.out.1',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(6,'DISABILITA USCITA 2','.off.out.2',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(7,'DISABILITA USCITA 3','.off.out.3',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(8,'DISABILITA USCITA 4','.off.out.4',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(9,'ABILITA TUTTE LE USCITE','.on.all',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(10,'DISABILITA TUTTE LE USCITE','.off.all',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(11,'STATO USCITE','.stat.out',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(12,'STATO INGRESSI','.stat.input',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(13,'ATTIVA PRESENZA RETE','.rete.on',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(14,'DISATTIVA PRESENZA RETE','.rete.off',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(15,'STATO RETE','.stat.rete',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(16,'ATTIVA TERMOSTATO','.on.termo',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(17,'DISATTIVA TERMOSTATO','.off.termo',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(18,'ATTIVA ANTIGELO','.on.antig',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(19,'DISATTIVA ANTIGELO','.off.antig',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(20,'STATO TEMPERATURA','.stat.termo',0,1)",
				 	 "INSERT INTO 'CommandSet_7' VALUES(21,'APRICANCELLO','',2,1)",
				 	"DROP TABLE IF EXISTS 'archive'",	
				 	"CREATE TABLE archive " +
							"(_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
							"sim TEXT NOT NULL ," +
							"content TEXT NOT NULL," +
                            "timestamp DATE NOT NULL, " +
                            "received BOOL NOT NULL )",
                    "DROP TABLE IF EXISTS 'devices'",                
                    "CREATE TABLE devices " +
							"(_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
							"sim TEXT NOT NULL ," +
                            "name TEXT NOT NULL UNIQUE," +
                            "cmd_set TEXT NOT NULL , " +
                            "prefix TEXT)"
                    
				}; // SQL array
			
			// Statements run in array order; after a failure the ones already run stay applied and
			// the rest are skipped.
			for( int i=0; i<sql.length; i++)
				db.execSQL(sql[i]);
			
		} catch(Exception e){
			last_error = e.getMessage().toString();
			ret = false;
		}
		return ret;
	}
	
	/*
	 * Create the table that contains devices
	 */
	private boolean createDevice(SQLiteDatabase db) {
		boolean ret = true;
		try {
			// During onCreate, fillDatabase drops this table and recreates it, so on a new
			// database the surviving devices table comes from fillDatabase.
			String sql = "CREATE TABLE devices " +
								"(_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
								"sim TEXT NOT NULL UNIQUE," +
								"name TEXT NOT NULL UNIQUE," +
								"cmd_set TEXT NOT NULL," +
								"prefix TEXT )";
			db.execSQL(sql);
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ret = false;
		}
		return ret;
	}
	
	/*
	 * Create the table that contains command sets list
	 */
	private boolean createCmdSetList(SQLiteDatabase db) {
		boolean ret = true;
		try {
			// Same columns as the CommandSetList that fillDatabase recreates; editable is 0 when
			// an insert leaves it out.
			String sql = "CREATE TABLE CommandSetList " +
									"(_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
									"command_set TEXT NOT NULL UNIQUE ," +
									"name TEXT NOT NULL UNIQUE, " +
									"editable BOOL NOT NULL  DEFAULT 0)";
			db.execSQL(sql);
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ret = false;
		}
		return ret;
	}
	
	/*
	 * Create the table that contains scheduled commands
	 */
	private boolean createScheduler(SQLiteDatabase db) {
		boolean ret = true;
		try {
			// Each row holds copies of the device name, sim, set name, command name and command
			// text rather than ids, so renaming or deleting a set or device does not change it.
			// date and days may be null, time may not, and enable defaults to 1.
			String sql = "CREATE TABLE scheduler " +
								"(_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
								"device VARCHAR NOT NULL," +    // per la lista nella selezione contatti
								"sim VARCHAR NOT NULL, " +	// per l'invio agli smspool
								"cmdset VARCHAR NOT NULL," +
								"cmdname VARCHAR NOT NULL," +		// per la lista nell'apertura del dialog
								"cmdtext VARCHAR NOT NULL, " +	// comando da inviare
								"date VARCHAR," +	
								"time VARCHAR NOT NULL, " +
								"days VARCHAR," +
								"enable BOOL DEFAULT (1) )";
			db.execSQL(sql);
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Returns the number of the highest-numbered CommandSet_N table in CommandSetList, 0 when the
	 * list is empty and -1 on any error. It is the largest suffix, not a row count, so after sets
	 * are deleted it can exceed the number of rows.
	 */
	public int countCmdSet() {
		int id = 0;
		try {
			
			// ordered by length first so that CommandSet_10 follows CommandSet_9
			String query = "SELECT command_set FROM CommandSetList ORDER BY LENGTH(command_set), command_set";
			// On seeded data the last row is CommandSet_7, and the substring after the
			// 11-character prefix yields 7; a name with no number there throws
			// NumberFormatException and gives -1.
			Cursor tab = getReadableDatabase().rawQuery(query, null);
			
			if( tab.getCount() > 0 ) {
				tab.moveToLast();
				String table = tab.getString(0);
				// il nome delle tabelle deve contenere un _ cosi da poterlo eliminare
				id = Integer.valueOf(table.substring(11, table.length()));
			} 
			// Not reached when the query throws, so in that case the cursor stays open.
			tab.close();
			
		} catch ( Exception e ) {
			last_error = e.getMessage().toString();
			id = -1;
		}
		return id;
	}
	
	/**
	 * Creates a new command set
	 * if unsuccessful, the new set will not appear in the list
	 * @param setname the name of the new command set
	 * @return true if successful
	 */
	public boolean createCmdSet(String setname) {
		
		boolean ok = true;
		
		// The table and its list row are made together or not at all.
		getWritableDatabase().beginTransaction();
		try {
			
			// in quanto è dinamico non posso basarmi
			// sullo id, possono essere stati eliminati dei comandi
			int id = countCmdSet() + 1;
			
			// With sets up to CommandSet_7 listed, id is 8 and CommandSet_8 is created. If
			// countCmdSet returns -1, id is 0 and the CREATE fails against the seeded
			// CommandSet_0. Tables made here have an AUTOINCREMENT _id, UNIQUE command names and
			// editable defaulting to 1, so rows from insertCommand, which leaves editable out, get
			// 1.
			String query = "CREATE TABLE CommandSet_" + id + " "+
								"(_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
								"name TEXT NOT NULL UNIQUE," +
								"cmd_text TEXT NOT NULL," +
								"cmd_type INTEGER NOT NULL DEFAULT (0), " +
								"editable BOOL NOT NULL DEFAULT 1)";
			
			// The read in countCmdSet uses getReadableDatabase, which SQLiteOpenHelper serves from
			// the same open writable connection, so both steps share the transaction begun above.
			getWritableDatabase().execSQL(query);
			
			
			
			ContentValues cv = new ContentValues();
			cv.put("command_set", "CommandSet_" + id);
			cv.put("name", setname);
			cv.put("editable", 1); // default editable
			
			// A name already listed throws here, and the table made above is rolled back.
			getWritableDatabase().insertOrThrow("CommandSetList", null, cv);
			// Reached only after both the CREATE and the list insert succeed; without it,
			// endTransaction in the finally block rolls both back.
			getWritableDatabase().setTransactionSuccessful();
			
		} catch( Exception e ) {
			last_error = e.getMessage().toString();
			ok = false;
		} finally {
			// Runs on success and failure alike, committing or rolling back depending on whether
			// setTransactionSuccessful was reached.
			getWritableDatabase().endTransaction();
		}
		
		return ok;
	}
	
	/**
	 * Create the table that contains messages sent and received
	 * @return true if successful
	 */
	private boolean createArchive(SQLiteDatabase db) {
		boolean ret = true;
		try {
			// received holds the boolean passed to insertSms, and FILTER_DATE in getAllSms keeps
			// only rows where it is 1.
			String sql = "CREATE TABLE archive " +
								"(_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
								"sim TEXT NOT NULL ," +
								"content TEXT NOT NULL," +
								"timestamp DATE NOT NULL, " +
								"received BOOL NOT NULL )";
			db.execSQL(sql);
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Deletes a command set
	 * @param name the name of the command set
	 * @return true, if successful
	 */
	public boolean deleteCmdSet(String name) {
		
		boolean ok = true;
		
		try{
			
			// Maps the display name to its table; an unknown name leaves the cursor empty,
			// getString throws, and the method returns false with nothing changed.
			Cursor tab = getReadableDatabase().query(
					"CommandSetList", 
					new String[] {"command_set"}, 
					"name=?", 
					new String[]{name}, 
					null, 
					null, 
					null);
			
			tab.moveToFirst();
			String table = tab.getString(0);
			tab.close();
			// The table is dropped before its list row is removed. Devices whose cmd_set names
			// this set are left as they are; isSetUsed returns such a device.
			getWritableDatabase().execSQL("DROP TABLE " + table);
			getWritableDatabase().delete("CommandSetList", "name=?", new String[]{name});
			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Deletes a specific device
	 * @param deleted
	 * @return true if successful
	 */
	public boolean deleteDevice(String deleted) {
		
		boolean ok = true;
		try {
			
			// Removes by device name, which is UNIQUE in devices; archived messages and scheduler
			// rows for the device stay, and a name with no row still returns true.
			getWritableDatabase().delete("devices", "name=?", new String[]{deleted});
			
		} catch ( Exception e ){
			ok = false;
			last_error = e.getMessage().toString();
		}
		
		return ok;
	}
	
	/**
	 * Deletes a specific command
	 * @param set_name the name of the command set
	 * @param deleted the name of the command to be deleted
	 * @return true if successful
	 */
	public boolean deleteCommand(String set_name, String deleted) {
		
		boolean ok = true;
		
		try{
			
			Cursor tab = getReadableDatabase().query(
					"CommandSetList",
					new String[] {"command_set"},
					"name=?",
					new String[] {set_name},
					null,
					null,
					null);
			
			tab.moveToFirst();
			String table = tab.getString(0);
			tab.close();
			// Deletes by command name in the set's table; seeded tables allow repeated names, so
			// every row with that name is removed, and no matching row still returns true.
			getWritableDatabase().delete(table, "name=?", new String[]{deleted});
			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Deletes a schedule
	 * @param id the id value of the entry
	 * @return true if successful
	 */
	public boolean deleteSchedule(int id) {
		
		boolean ok = true;
		
		try{
			// Matches on _id; an id with no row still returns true.
			getWritableDatabase().delete("scheduler", "_id=?", new String[]{String.valueOf(id)});
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Clear the sms archive of a device
	 * @return true, if successfull
	 */
	public boolean clearSmsArchive(String device){
		boolean ok = true;
		try{
			
			// The value is matched against archive.sim, so it must be the number the messages were
			// stored under in insertSms.
			getWritableDatabase().delete("archive", "sim=?", new String[]{device});
			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Inserts a new device into the table devices
	 * @param name
	 * @param sim
	 * @param cmd_set
	 * @param prefix
	 * @return true if successful
	 */
	public boolean insertDevice(String name, String sim, String cmd_set, String prefix) {
		
		boolean ok = true;
		
		try{
			
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("sim", sim);
			cv.put("cmd_set", cmd_set);
			cv.put("prefix", prefix);
			// insertOrThrow turns a constraint failure, such as a name already in devices, into an
			// exception, so it comes back as false. cmd_set is stored as given; the rest of this
			// class treats it as a set's display name.
			getWritableDatabase().insertOrThrow("devices", null, cv);

			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Maps a set's display name to its CommandSet_N table, or returns an empty string when the
	 * name is not listed or the query fails. With an empty result, insertCommand fails and returns
	 * false, while getAllGroups, getAllCommands and getCommandSubset build malformed SQL that
	 * throws to their caller.
	 */
	private String retriveSetTable(String set_name){
		String setTable = "";
		try{
			
			Cursor tab = getReadableDatabase().query(
					"CommandSetList",
					new String[] { "command_set" },
					"name=?",
					new String[] { set_name },
					null,
					null,
					null);
			// On an empty cursor moveToFirst returns false and getString throws, and the catch
			// turns that into the empty result.
			tab.moveToFirst();
			setTable = tab.getString(0);
			tab.close();
			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			setTable = "";
		}
		return setTable;
	}
	/**
	 * Inserts a new command into a set
	 * @param set_name the name of the command set
	 * @param name the customized name of the command
	 * @param cmd_text the SMS command to send
	 * @return true if successful
	 */
	public boolean insertCommand(String set_name, String name, String cmd_text, int cmd_type) {
		
		boolean ok = true;
		
		try{
			
			String table = retriveSetTable(set_name);
			
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("cmd_text", cmd_text);
			cv.put("cmd_type", cmd_type);
			
			// editable is left out, so the table default applies: 1 in tables from createCmdSet
			// and 0 in the seeded ones. In createCmdSet tables a repeated command name throws on
			// the UNIQUE column and returns false.
			getWritableDatabase().insertOrThrow(table, null, cv);
			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Stores one scheduled command with copies of the device, set and command data; date, time and
	 * days are kept as the caller's strings, and no format is checked here.
	 */
	public boolean insertSchedule(String device, String sim, String cmdset, String cmdname, String cmdtext, String date, String time, String days) {
		
		boolean ok = true;
		
		try{
		
			ContentValues cs = new ContentValues();
			cs.put("device", device);
			cs.put("sim", sim);
			cs.put("cmdset", cmdset);
			cs.put("cmdname", cmdname);
			cs.put("cmdtext", cmdtext);
			cs.put("date", date);
			cs.put("time", time);
			cs.put("days", days);
			// Stored as 1, so each new schedule starts active until enableSchedule or
			// updateSchedule changes it.
			cs.put("enable", true);
			
			getWritableDatabase().insert("scheduler", null, cs);
			
		} catch( Exception e){
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	
	/**
	 * Move up/down the command
	 * @param set_name the name of the command set
	 * @param old_id the old id of the command to move
	 * @param jump the position in which to move the command
	 * @return new id, or zero, if something has gone wrong
	 */
	public int move_command(String set_name, int old_id, int jump) {
		
		int new_id = 0;
		
		// An old_id of 0 returns at once with 0, the same value used for failure.
		if(old_id == 0)
			return new_id; 
		
		
		try{
			
			String table = retriveSetTable(set_name);
			
			/* 
			 * il nuovo id è ricavato come l'id max + 1
			 * necessario per non perdere l'id che prima 
			 * mi occcupavo di recuperare durante l'aggiornamento
			 * del db
			 */
			String query = "SELECT MAX(_id) AS maxId FROM " + table; 
			Cursor tab = getReadableDatabase().rawQuery(query, null);
			int max_id;
			
			tab.moveToFirst();
			max_id = tab.getInt(0);
			tab.close();
			// tmp_id is one past the largest id, so no row holds it, and the swap below can park a
			// row there without a primary key clash.
			int tmp_id = max_id + 1;
			
			// A negative jump lists lower ids nearest first and zero or positive lists higher ids
			// nearest first, so position n-1 is the row n steps away.
			if( jump < 0) {
				query = "SELECT _id FROM " + table + " WHERE _id<" + old_id + " ORDER BY _id DESC";
			} else {
				query = "SELECT _id FROM " + table + " WHERE _id>" + old_id + " ORDER BY _id ASC";
			}
			
			tab = getReadableDatabase().rawQuery(query,null);
			
			ContentValues cv;
			int count = tab.getCount();
			int toJump = Math.abs(jump);
			
			// No neighbour in that direction means the command is already first or last; 0 is
			// returned and nothing moves.
			if(count == 0){
				tab.close();
				return new_id;
			}
				
			
			tab.moveToFirst();
			
			// controllo che la selezione all'indietro
			// non superi l'ft di items, in tal caso
			// prendo il primo
			if(count >= toJump)
				tab.moveToPosition(toJump-1);
			else
				tab.moveToPosition(count-1);
			// A jump longer than the available neighbours stops at the farthest one. With ids 1,
			// 2, 3, 5, old_id 2 and jump 2, the query yields 3 and 5, and position 1 gives new_id
			// 5. A jump of 0 moves to position -1, getInt throws, and 0 is returned.
			new_id = tab.getInt(0);
			tab.close();
			
			cv = new ContentValues();
			cv.put("_id", tmp_id);
			
			// Three updates swap the ids through tmp_id: with new_id 5, old_id 2 and max 5, row 5
			// becomes 6, row 2 becomes 5, then row 6 becomes 2. The two commands trade places and
			// all other ids are unchanged.
			getWritableDatabase().update(table, cv, "_id="+new_id, null);
			
			cv.clear();
			cv.put("_id", new_id);
			
			getWritableDatabase().update(table, cv, "_id="+old_id, null);
			
			cv.clear();
			cv.put("_id", old_id);
			
			getWritableDatabase().update(table, cv, "_id="+tmp_id, null);
				
		} catch ( Exception e ){
			last_error = e.getMessage().toString();
			new_id = 0;
		}
		
		return new_id;
	}
	
	public boolean insertSms(String sim, String content, Date date, boolean received) {
		
		boolean ok = true;
		
		try{
			
			ContentValues cv = new ContentValues();
			cv.put("sim", sim);
			cv.put("content", content);
			// The yyyy-MM-dd HH:mm:ss pattern makes string order equal time order, which getAllSms
			// needs both for ORDER BY timestamp and for its >= bound.
			cv.put("timestamp", dateFormat.format(date));
			// ContentValues binds the boolean as 1 or 0, the values FILTER_DATE tests.
			cv.put("received", received);
			
			getWritableDatabase().insert("archive", null, cv);
			
		} catch( Exception e ){
			
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	public boolean updateSchedule( String date, String time, String days, boolean enable, int id ) {
		
		boolean ok = true;
		try{
			
			ContentValues cv = new ContentValues();
			cv.put("date", date);
			cv.put("time", time);
			cv.put("days", days);
			
			// enable is written only when days is non-null, so with null days the row keeps its
			// current enable value. date, time and days are written every time, so a null time
			// fails the NOT NULL column and returns false.
			if(days != null)
				cv.put("enable", enable);
			
			getWritableDatabase().update("scheduler", cv, "_id=?", new String[]{String.valueOf(id)});
			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	public boolean enableSchedule( boolean status, int id ){
		boolean ret = true;
		try{
			
			ContentValues cv = new ContentValues();
			// Only the enable flag of the row with this _id changes.
			cv.put("enable", status);
			getWritableDatabase().update("scheduler", cv, "_id=?", new String[]{String.valueOf(id)});
		} catch( Exception e ) {
			last_error = e.getMessage().toString();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Updates the selected device
	 * @param name
	 * @param sim
	 * @param cmd_set
	 * @param prefix
	 * @param where
	 * @param wargs
	 * @return true if successful
	 */
	public boolean updateDevice(String name, String sim, String cmd_set, String prefix, String where, String[] wargs) {
		
		boolean ok = true;
		
		try{
			
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("sim", sim);
			cv.put("cmd_set", cmd_set);
			cv.put("prefix", prefix);
			// The caller's where and wargs select the rows, and each matching row gets all four
			// values; a name already used by another device throws on the UNIQUE column and
			// returns false.
			getWritableDatabase().update("devices", cv, where, wargs);
			
		} catch (Exception e) {
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Updates the selected command set
	 * @param old_name
	 * @param new_name
	 * @return true if successful
	 */
	public boolean updateCmdSet(String old_name, String new_name) {
		
		boolean ok = true;
		
		try{
			
			ContentValues cv = new ContentValues();
			cv.put("name", new_name);
			// Only the display name changes; the CommandSet_N table keeps its name, so the set's
			// commands stay where they are.
			getWritableDatabase().update("CommandSetList", cv, "name=?", new String[]{old_name});
			
			cv.clear();
			cv.put("cmd_set", new_name);
			String where = "cmd_set=?";
			// Devices store the set by display name, so they are renamed to match. If the first
			// update throws, for example on a name already listed, this one does not run.
			// scheduler rows keep the old name in cmdset.
			getWritableDatabase().update("devices", cv, where, new String[]{old_name});
			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Updates the selected command
	 * @param set_name the command set name
	 * @param name
	 * @param cmd_text
	 * @param where
	 * @param wargs
	 * @return true if successful
	 */
	public boolean updateCommand(String set_name, String name, String cmd_text, int cmd_type, String where, String[] wargs) {
		
		boolean ok = true;
		
		try{
			
			// Same lookup as retriveSetTable; an unknown set name leaves the cursor empty,
			// getString throws, and the method returns false.
			Cursor tab = getReadableDatabase().query(
					"CommandSetList", 
					new String[] {"command_set"}, 
					"name=?", 
					new String[] { set_name }, 
					null, 
					null, 
					null);
			
			tab.moveToFirst();
			String table = tab.getString(0);
			tab.close();
			
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("cmd_text", cmd_text);
			cv.put("cmd_type", cmd_type);
			
			// where and wargs pick the rows. In createCmdSet tables, a name that matches another
			// command throws on the UNIQUE column.
			getWritableDatabase().update(table, cv, where, wargs);

		} catch( Exception e ){
			last_error = e.getMessage().toString();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Returns the name of the first device whose cmd_set equals the set name, or an empty string
	 * when none does or the query fails.
	 */
	public String isSetUsed(String set_name) {
		
		String name = "";
		
		try{
			
			Cursor tab = getReadableDatabase().query(
					"devices",
					new String[] { "*" },
					"cmd_set=?",
					new String[] { set_name },
					null,
					null,
					null);
			
			if( tab.getCount() > 0 ){
				tab.moveToFirst();
				name = tab.getString(tab.getColumnIndex("name"));
			}
			tab.close();
			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			name = "";
		}
		
		return name;
	}
	
	/**
	 * values is read and written and needs at least two slots, with values[1] holding an incoming
	 * number on entry. A device matches when that number contains its stored sim, so a number with
	 * an extra leading prefix still matches. The first matching device in table order wins:
	 * values[0] gets its name, values[1] becomes the stored sim, and true is returned. Otherwise
	 * values[0] gets the number itself and false is returned.
	 */
	public boolean locateContact(String[] values) {
		
		boolean ret = false;
		
		try{
			
			String query = "SELECT name, sim FROM devices";
			Cursor tab = getReadableDatabase().rawQuery(query, null);
			
			if (tab.moveToFirst() ) {
				
				do {
					
					String number = tab.getString(tab.getColumnIndex("sim"));
					if( values[1].contains(number) ) {
						values[0] = tab.getString(tab.getColumnIndex("name"));
						values[1] = number;
						// The cursor is closed here because the early return skips the close
						// below.
						tab.close();
						return true;
					}
					
				} while ( tab.moveToNext() );
			}
			tab.close();
			
			values[0] = values[1];
			
		} catch( Exception e ){
			last_error = e.getMessage().toString();
			values[0] = values[1];
		}
		
		return ret;
	}
	
	/**
	 * Runs any SQL with no arguments and no catch; the caller owns the returned cursor and must
	 * close it.
	 */
	public Cursor execQuery(String query){
		return getReadableDatabase().rawQuery(query,null);
	}
	
	public Cursor getAllGroups(String set_name) {
		
		String table = retriveSetTable(set_name);
		
		// Only rows whose cmd_type is 3 are returned, in _id order; the table name is spliced into
		// the SQL, so an unknown set throws to the caller.
		String query = "SELECT * FROM " + table + " WHERE cmd_type=3 ORDER BY _id";
		
		return getReadableDatabase().rawQuery(query,null);
	}
	
	/*
	 * Get a Cursor to all commands of a set
	 */
	public Cursor getAllCommands(String set_name){
		
		String table = retriveSetTable(set_name);
		
		// _id order is the display order, which move_command changes by swapping ids.
		String query = "SELECT * FROM " + table + " ORDER BY _id";
		return getReadableDatabase().rawQuery(query, null);
	}
	
	/*
	 * Get a Cursor to the subset of commands
	 */
	public Cursor getCommandSubset(String set_name, int id1, int id2){
		
		String table = retriveSetTable(set_name);
		
		// Both bounds are exclusive, and an id2 of 0 or less drops the upper bound. With id1 3 and
		// id2 7 the result is rows 4, 5 and 6; with id2 0 it is every row after 3.
		String query = "SELECT * FROM " + table + " WHERE _id>" + id1;
		if( id2 > 0 ) {
			query += " AND _id<" + id2;
		}
		query += " ORDER BY _id";
		return getReadableDatabase().rawQuery(query, null);
	}
	
	public String getPrefix(String dev) {
		
		String pref = "";
		Cursor tab = getReadableDatabase().query(
				"devices", 
				new String[] { "prefix" }, 
				"name=?", 
				new String[]{ dev },
				null,
				null,
				null);
		
		// An unknown device name leaves the cursor empty, so getString throws to the caller
		// because nothing here catches it; a device saved without a prefix yields null.
		tab.moveToFirst();
		
		pref = tab.getString(tab.getColumnIndex("prefix"));
		tab.close();
		
		return pref;
	}
	
	/*
	 * Get a Cursor to all command sets
	 */
	public Cursor getAllSets(){
		// _id > 1 leaves out the first list row, seeded as CommandSet_0 with the name RESERVED, so
		// it is not among the returned sets.
		String query = "SELECT * FROM CommandSetList WHERE " +
				"_id > 1 ORDER BY name";
		return getReadableDatabase().rawQuery(query, null);
	}
	
	/*
	 * Get a Cursor to all devices
	 */
	public Cursor getAllDevices(){
		String query = "SELECT * FROM devices ORDER BY name";
		return getReadableDatabase().rawQuery(query, null);
	}
	
	/**
	 * Returns a cursor for the chosen filter, or null if the query throws; content is a sim for
	 * FILTER_CONTACT and a lower timestamp bound for FILTER_DATE.
	 */
	public Cursor getAllSms(int filter, String content) {
		
		Cursor tab = null;
		
		try{
			
			String query = "";
			String[] args = null;
			
			if( filter == FILTER_CONTACT ) {
				query = "SELECT _id, sim, content, received, timestamp FROM archive WHERE sim=?" +
					" ORDER BY timestamp DESC";
				args = new String[] { content };
			} else if( filter == FILTER_DATE ) {
				// The inner join keeps only messages whose sim matches a device and returns that
				// device's name as sender. The returned timestamp is reformatted day first for
				// display, while ORDER BY uses the stored year-first archive.timestamp.
				query = "SELECT archive._id, devices.name AS sender, archive.content, archive.received, strftime('%d-%m-%Y %H:%M:%S', timestamp) AS timestamp FROM archive, devices " +
					"WHERE archive.sim = devices.sim AND archive.received = 1 AND " +
					"timestamp >= ? ORDER BY archive.timestamp DESC";
				args = new String[] { content };
			}

			tab = getReadableDatabase().rawQuery(query,args);
			
		} catch ( Exception e ) {
			last_error = e.getMessage().toString();
		}
		
		return tab;
	}
	
	public Cursor getAllSchedule() {
		
		Cursor tab = null;
	
		try{
			
			// date is a nullable string, so rows sort by its text, and rows without a date come
			// first because SQLite sorts NULL lowest.
			String query = "SELECT * FROM scheduler ORDER BY date ASC";
			tab = getReadableDatabase().rawQuery(query, null);
			
		} catch (Exception e) {
			last_error = e.getMessage().toString();
		}
		
		return tab;
	}
	
	/*
	 * Convenience method that search the 
	 * cursor for the specified column and value
	 * And return the position if the value is matched,
	 * the position of the last row otherwise,
	 * or -1 if the cursor is empty
	 */
	public int indexOf(Cursor c, String columnName, String s){
		if(c.getCount() == 0)
			return -1;
		c.moveToFirst();
		// The loop stops on the last row without comparing it, but a match there and no match both
		// return the last position, so the result is the same. The cursor is left on the row whose
		// position is returned.
		while(!c.isLast()){
			String r = c.getString(c.getColumnIndex(columnName));
			if(r.compareTo(s) == 0)
				return c.getPosition();
			c.moveToNext();
		}
		return c.getPosition();
	}
	
	/**
	 * Returns the message of the latest caught exception from any instance, or null if none has
	 * been caught in this process.
	 */
	public String getLastError() { return last_error; }
}
