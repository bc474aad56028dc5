/*
 * Settings screen built from R.xml.preferences, with click handlers attached to its entries. The
 * storing checkbox is unchecked again whenever SalupoGSMApplication.MainContext.checkDemo returns
 * true. Backup and import open dialogs that list storage paths and hand the choice to
 * MainActivityPermissionsDispatcher, using the MainActivity stored in SalupoGSMApplication as the
 * target, so that activity must already be set. The command-set and device entries open their list
 * activities with edit flags. On Back, the stored checkbox value decides whether the SmsListner
 * service is started or stopped.
 */
package application.salupogsm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import application.database.StorageUtils;

import java.util.List;

public class Preferences extends PreferenceActivity {
    public static final int DIALOG_BACKUP_ID = 1;
    public static final int DIALOG_CONFIRM_IMPORT_ID = 2;

    private String importpath;
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        final CheckBoxPreference enableStoring = (CheckBoxPreference) findPreference("enableStoring");
        enableStoring.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The click listener runs after the checkbox has toggled and saved its value, so
                // this read gives the state chosen by this click.
                settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean storing = settings.getBoolean("enableStoring", false);

                if (storing) {
                    if (SalupoGSMApplication.MainContext.checkDemo(Preferences.this)) {
                        // Unchecking also saves false, so onBackPressed will then stop the
                        // service.
                        enableStoring.setChecked(false);
                    }
                }
                return true;
            }
        });

        Preference backupDatabase  = findPreference("backupDatabase");
        backupDatabase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The backup dialog opens only when checkDemo returns false; the click counts as
                // handled either way.
                if (!SalupoGSMApplication.MainContext.checkDemo(Preferences.this))
                    showDialog(DIALOG_BACKUP_ID, null);
                return true;
            }
        });

        Preference importDatabase  = findPreference("importDatabase");
        importDatabase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!SalupoGSMApplication.MainContext.checkDemo(Preferences.this))
                    showDialog(DIALOG_CONFIRM_IMPORT_ID, null);

                return true;
            }
        });

        Preference commandSetPref  = findPreference("commandSetPref");
        commandSetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getApplicationContext(), CommandSetListActivity.class);
                i.putExtra("command_set", true);
                startActivity(i);

                return true;
            }
        });

        Preference devicesPref  = findPreference("devicePref");
        devicesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getApplicationContext(), DeviceListActivity.class);
                i.putExtra("editDevice", true);
                startActivity(i);
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The saved value, not the current checkbox widget, decides whether the listener service
        // runs after leaving the screen.
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean storing = settings.getBoolean("enableStoring", false);

        if (storing)
            startService(new Intent(this, SmsListner.class));
        else
            stopService(new Intent(this, SmsListner.class));

        super.onBackPressed();
    }

    /**
     * Called through showDialog the first time each id is shown. Later shows reuse the same
     * dialog, so the storage list and the initial importpath are taken only when the dialog is
     * built.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle arg) {
        StorageUtils s = new StorageUtils();

        List<StorageUtils.StorageInfo> list = s.getStorageList();

        // One entry per storage location reported by StorageUtils, in its order; the index "which"
        // in both dialogs refers back into this array.
        final String[] options = new String[list.size()];
        int i = 0;

        for (StorageUtils.StorageInfo info : list) {
            options[i++] = info.path;
        }

        Dialog dialog = null;
        switch (id) {
            case DIALOG_BACKUP_ID:
                dialog = new CustomDialog.Builder(this)
                        .setTitle(R.string.title_storage_devices)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The saved MainActivity receives the action, and this screen is
                                // passed as the context for the backup.
                                MainActivityPermissionsDispatcher.BackupDatabaseWithCheck(SalupoGSMApplication.MainContext, Preferences.this, options[which]);
                                dismissDialog(DIALOG_BACKUP_ID);
                            }
                        }).setCancelable(true)
                        .create();
                break;

            // Later shows reuse this dialog, so importpath keeps the user's last radio choice
            // instead of resetting to the first entry.
            case DIALOG_CONFIRM_IMPORT_ID:
                // the first entry is shown as checked, so it is the initial choice
                importpath = options.length > 0 ? options[0] : null;
                dialog = new CustomDialog.Builder(this)
                        .setCancelable(false)
                        .setIcon(R.drawable.alert)
                        .setTitle(R.string.title_confirm_import)
                        .setMessage(R.string.message_confirm_import)
                        .setAlertTxt(R.string.message_restart_app)
                        .setCancelable(false)
                        .setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                importpath = options[which];
                            }
                        })
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The import goes to whatever path the radio buttons last
                                // selected.
                                MainActivityPermissionsDispatcher.ImportDatabaseWithCheck(SalupoGSMApplication.MainContext, Preferences.this, importpath);

                                dismissDialog(DIALOG_CONFIRM_IMPORT_ID);
                                // ImportDatabase relaunches the app once the import has run.
                            }
                        })
                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(DIALOG_CONFIRM_IMPORT_ID);
                            }
                        })
                        .create();
                break;
        }

        // An id other than the two constants returns null.
        return dialog;
    }
}
