package org.cydelin.devicelog;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.cydelin.devicelog.common.Utils;
import org.cydelin.devicelog.db.DbHelper;

/**
 * Copies the app database "main" to or from a file in the external storage root, after permission
 * and overwrite prompts.
 */
public class DbBackuper {
    public static void backupDb(Context context, CharSequence backupDbFileName) {
        backupOrRestoreDbAsk(context, backupDbFileName, false);
    }
    public static void restoreDb(Context context, CharSequence backupDbFileName) {
        backupOrRestoreDbAsk(context, backupDbFileName, true);
    }

    /**
     * Runs at once when nothing would be overwritten. Otherwise it runs only after the user
     * confirms, and cancel does nothing.
     */
    private static void runOrAsk(Context context, boolean dialogNeeded, int messageId, int yesId, Runnable runnable) {
        if (dialogNeeded) {
            new AlertDialog.Builder(context)
                    .setMessage(messageId)
                    .setPositiveButton(yesId, (DialogInterface dialog, int which) -> {
                        runnable.run();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            runnable.run();
        }
    }

    private static void backupOrRestoreDbAsk(Context context, CharSequence backupDbFileName, boolean restore) {
        String permission;
        // A restore only reads the external file, so read permission is enough from API 16, where
        // it exists. A backup needs write permission.
        if (restore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        RxPermissions.getInstance(context).request(permission).subscribe(granted -> {
            // If permission is denied, only a toast is shown and nothing is copied.
            if (granted) {
                backupOrRestoreDb(context, backupDbFileName, restore);
            } else {
                NotificationHelper.toastShort(context, context.getString(R.string.settings_no_permissions));
            }
        });
    }

    private static void backupOrRestoreDb(Context context, CharSequence backupDbFileName, boolean restore) {
        try {
            File sd = Environment.getExternalStorageDirectory();

            // A backup needs a writable storage root, a restore a readable one.
            if (restore ? !sd.canRead() : !sd.canWrite()) {
                NotificationHelper.showWarning(context, context.getString(R.string.settings_backup_no_sd_message));
            } else {
                File currentDB = context.getDatabasePath(DbHelper.DATABASE_NAME);

                File backupDB = new File(sd, backupDbFileName.toString());
                if (!restore) {
                    if (!currentDB.exists()) {
                        NotificationHelper.showMessage(context, context.getString(R.string.settings_backup_no_current_db_message));
                    } else {
                        // Confirmation is asked only when a backup file already exists.
                        runOrAsk(context, backupDB.exists(), R.string.settings_backup_overwrite_confirm, R.string.settings_yes_overwrite, () -> {
                            try {
                                transferWithDialog(currentDB, backupDB, context, () -> {
                                    NotificationHelper.toastLong(context,
                                            context.getString(R.string.settings_backup_success_message, context.getString(R.string.settings_backup_file)));
                                });
                            } catch (Exception e) {
                                handle(context, e);
                            }
                        });
                    }
                } else {
                    if (!backupDB.exists()) {
                        NotificationHelper.showMessage(context, context.getString(R.string.settings_backup_no_backup_db_message));
                    } else {
                        // Confirmation is asked only when a current database would be replaced.
                        runOrAsk(context, currentDB.exists(), R.string.settings_restore_overwrite_confirm, R.string.settings_yes_overwrite, () -> {
                            try {
                                transferWithDialog(backupDB, currentDB, context, () -> {
                                    NotificationHelper.toastShort(context, context.getString(R.string.settings_restore_success_message));
                                });
                            } catch (Exception e) {
                                handle(context, e);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            handle(context, e);
        }
    }

    private static void handle(Context context, Exception e) {
        e.printStackTrace();
        NotificationHelper.showMessage(context, e.getMessage());
    }

    /**
     * Copies source into destination from position 0 with a single transferFrom. FileOutputStream
     * truncates any existing destination first.
     */
    public static void transfer(File source, File destination) throws IOException {
        try (FileChannel src = new FileInputStream(source).getChannel();
             FileChannel dst = new FileOutputStream(destination).getChannel()) {
            dst.transferFrom(src, 0, src.size());
        }
    }



    /**
     * Copies on a background thread behind a spinner that cannot be cancelled. A copy error is
     * shown as a message in onPostExecute, on the main thread, and onSuccess then does not run.
     */
    private static void transferWithDialog(File source, File destination, Context context, Runnable onSuccess) throws Exception {
        Utils.execute(new AsyncTask<Void, Void, Void>() {
            ProgressDialog d = new ProgressDialog(context);
            Exception ex = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                d.setMessage("Copying");
                d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                d.setCancelable(false);
                d.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    transfer(source, destination);
                }
                catch (Exception e) {
                    // The error is kept here so it can be handed to the main thread after the
                    // copy.
                    ex = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Dismissing before the message means the spinner is removed on failure too.
                d.dismiss();
                if (ex != null) {
                    handle(context, ex);
                    return;
                }

                onSuccess.run();
            }
        });
    }
}
