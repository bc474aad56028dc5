/*
 * Runs four MainActivity actions (placing a call or DTMF message, sending an SMS, backing up the
 * database, importing the database) only after the matching Android runtime permission is held.
 * Each *WithCheck method either calls the action at once or stores its arguments in a pending
 * request in a static field and asks the system for the permission under that action's request
 * code. MainActivity must pass its permission result to onRequestPermissionsResult, which matches
 * the code, replays the stored request through grant() only when the results verify, and then
 * clears the field. Pending requests hold the activity weakly, so grant and proceed do nothing
 * once it has been collected.
 */
package application.salupogsm;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
  /**
   * Request codes 0 to 3 must stay distinct, because onRequestPermissionsResult picks the action
   * to replay only by this code.
   */
  private static final int REQUEST_SENDMESSAGE = 0;

  private static final String[] PERMISSION_SENDMESSAGE = new String[] {"android.permission.CALL_PHONE"};

  /**
   * Holds at most one waiting send-message call; a second call before the result arrives
   * overwrites it, so only the latest arguments are replayed.
   */
  private static GrantableRequest PENDING_SENDMESSAGE;

  private static final int REQUEST_SENDSMS = 1;

  private static final String[] PERMISSION_SENDSMS = new String[] {"android.permission.SEND_SMS"};

  private static GrantableRequest PENDING_SENDSMS;

  private static final int REQUEST_BACKUPDATABASE = 2;

  private static final String[] PERMISSION_BACKUPDATABASE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static GrantableRequest PENDING_BACKUPDATABASE;

  private static final int REQUEST_IMPORTDATABASE = 3;

  private static final String[] PERMISSION_IMPORTDATABASE = new String[] {"android.permission.READ_EXTERNAL_STORAGE"};

  private static GrantableRequest PENDING_IMPORTDATABASE;

  private MainActivityPermissionsDispatcher() {
  }

  /**
   * If CALL_PHONE is already granted this behaves like calling target.sendMessage directly;
   * otherwise the call is deferred until the permission result comes back.
   */
  static void sendMessageWithCheck(MainActivity target, Context ctx, Message msg) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SENDMESSAGE)) {
      target.sendMessage(ctx, msg);
    } else {
      // The request is stored before the system dialog is requested so that the result callback
      // can find it.
      PENDING_SENDMESSAGE = new SendMessagePermissionRequest(target, ctx, msg);
      ActivityCompat.requestPermissions(target, PERMISSION_SENDMESSAGE, REQUEST_SENDMESSAGE);
    }
  }

  static void sendSMSWithCheck(MainActivity target, String sim, String msg) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SENDSMS)) {
      target.sendSMS(sim, msg);
    } else {
      PENDING_SENDSMS = new SendSMSPermissionRequest(target, sim, msg);
      ActivityCompat.requestPermissions(target, PERMISSION_SENDSMS, REQUEST_SENDSMS);
    }
  }

  static void BackupDatabaseWithCheck(MainActivity target, Context ctx, String path) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_BACKUPDATABASE)) {
      target.BackupDatabase(ctx, path);
    } else {
      PENDING_BACKUPDATABASE = new BackupDatabasePermissionRequest(target, ctx, path);
      ActivityCompat.requestPermissions(target, PERMISSION_BACKUPDATABASE, REQUEST_BACKUPDATABASE);
    }
  }

  static void ImportDatabaseWithCheck(MainActivity target, Context ctx, String path) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_IMPORTDATABASE)) {
      target.ImportDatabase(ctx, path);
    } else {
      PENDING_IMPORTDATABASE = new ImportDatabasePermissionRequest(target, ctx, path);
      ActivityCompat.requestPermissions(target, PERMISSION_IMPORTDATABASE, REQUEST_IMPORTDATABASE);
    }
  }

  /**
   * The activity's permission callback must forward here; codes other than the four above fall to
   * default and change nothing.
   */
  static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SENDMESSAGE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        // The null check covers a result that arrives with nothing stored, for example after the
        // static field has been reset.
        if (PENDING_SENDMESSAGE != null) {
          PENDING_SENDMESSAGE.grant();
        }
      }
      // The field is cleared whether the permission was granted or denied, so a later result with
      // the same code cannot replay a stale action.
      PENDING_SENDMESSAGE = null;
        break;
      case REQUEST_SENDSMS:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_SENDSMS != null) {
          PENDING_SENDSMS.grant();
        }
      }
      PENDING_SENDSMS = null;
        break;
      case REQUEST_BACKUPDATABASE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_BACKUPDATABASE != null) {
          PENDING_BACKUPDATABASE.grant();
        }
      }
      PENDING_BACKUPDATABASE = null;
        break;
      case REQUEST_IMPORTDATABASE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_IMPORTDATABASE != null) {
          PENDING_IMPORTDATABASE.grant();
        }
      }
      PENDING_IMPORTDATABASE = null;
        break;
      default:
        break;
    }
  }

  /**
   * Captures ctx and msg so sendMessage can be replayed with the original arguments once
   * CALL_PHONE is granted; cancel does nothing and proceed re-issues the same request code.
   */
  private static final class SendMessagePermissionRequest implements GrantableRequest {
    private final WeakReference<MainActivity> weakTarget;

    private final Context ctx;

    private final Message msg;

    private SendMessagePermissionRequest(MainActivity target, Context ctx, Message msg) {
      this.weakTarget = new WeakReference<MainActivity>(target);
      this.ctx = ctx;
      this.msg = msg;
    }

    @Override
    public void grant() {
      // The activity may have been collected while the permission dialog was showing; in that case
      // the action is dropped.
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.sendMessage(ctx, msg);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SENDMESSAGE, REQUEST_SENDMESSAGE);
    }
  }

  /**
   * Same deferred pattern as above, replaying sendSMS with the stored SIM number and text after
   * SEND_SMS is granted.
   */
  private static final class SendSMSPermissionRequest implements GrantableRequest {
    private final WeakReference<MainActivity> weakTarget;

    private final String sim;

    private final String msg;

    private SendSMSPermissionRequest(MainActivity target, String sim, String msg) {
      this.weakTarget = new WeakReference<MainActivity>(target);
      this.sim = sim;
      this.msg = msg;
    }

    @Override
    public void grant() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.sendSMS(sim, msg);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SENDSMS, REQUEST_SENDSMS);
    }
  }

  /**
   * Replays BackupDatabase with the stored context and target path after WRITE_EXTERNAL_STORAGE is
   * granted.
   */
  private static final class BackupDatabasePermissionRequest implements GrantableRequest {
    private final WeakReference<MainActivity> weakTarget;

    private final Context ctx;

    private final String path;

    private BackupDatabasePermissionRequest(MainActivity target, Context ctx, String path) {
      this.weakTarget = new WeakReference<MainActivity>(target);
      this.ctx = ctx;
      this.path = path;
    }

    @Override
    public void grant() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.BackupDatabase(ctx, path);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_BACKUPDATABASE, REQUEST_BACKUPDATABASE);
    }
  }

  /**
   * Replays ImportDatabase with the stored context and source path after READ_EXTERNAL_STORAGE is
   * granted.
   */
  private static final class ImportDatabasePermissionRequest implements GrantableRequest {
    private final WeakReference<MainActivity> weakTarget;

    private final Context ctx;

    private final String path;

    private ImportDatabasePermissionRequest(MainActivity target, Context ctx, String path) {
      this.weakTarget = new WeakReference<MainActivity>(target);
      this.ctx = ctx;
      this.path = path;
    }

    @Override
    public void grant() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.ImportDatabase(ctx, path);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_IMPORTDATABASE, REQUEST_IMPORTDATABASE);
    }
  }
}
