/*
 * Column names of the command-set table, plus the BaseColumns row id.
 */
package application.database;

import android.provider.BaseColumns;

public interface CmdSetTable extends BaseColumns {
	final static String NAME = "name";
	final static String TYPE = "cmd_type";
	final static String TEXT = "cmd_text";
	final static String EDITABLE = "editable";
	final static String ID = "_id";
}
