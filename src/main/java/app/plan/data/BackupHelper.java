/*
 * Copies the app's SQLite database to and from a folder on external storage, and saves its
 * preferences beside each copy as a typed text file. Export and restore take the helper's monitor,
 * close the database, copy the files and reopen the database in a finally block. Every file is
 * checked by isValidBackup before it is kept or restored, and restore keeps a rollback copy of the
 * live database until the swap has worked.
 */
package app.plan.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import app.store.DatabaseHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BackupHelper {
    public static File getBackupDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "MinePlan");
    }

    /**
     * Removes the rollback journal and WAL files so SQLite cannot replay stale changes from the
     * old database onto a swapped-in file; a missing file is skipped because delete just returns
     * false.
     */
    private static void deleteDatabaseSidecars(File databaseFile) {
        new File(databaseFile.getPath() + "-journal").delete();
        new File(databaseFile.getPath() + "-wal").delete();
        new File(databaseFile.getPath() + "-shm").delete();
    }

    /**
     * Failures are only logged, so a caller in a finally block still returns its own result.
     */
    private static void reopenDatabase(DatabaseHelper dbHelper) {
        try {
            dbHelper.getWritableDatabase();
        } catch (Exception ex) {
            Log.w("BackupHelper", "reopenDatabase failed", ex);
        }
    }

    /**
     * Returns the new backup, or null if the database is missing, the folder cannot be made, the
     * copy throws or the result fails validation; a partial file is deleted in each failure case.
     */
    public static File exportBackup(Context context, DatabaseHelper dbHelper) {
        File source = context.getDatabasePath("mine_plan.db");
        if (source == null || !source.exists()) {
            return null;
        }
        File dir = getBackupDirectory();
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File backup = new File(dir, "MinePlan_" + timestampNow() + ".db");
        try {
            // Closing under the helper's lock keeps other code that synchronizes on the same
            // helper from using the database while its file is copied; the reopen runs even if the
            // copy throws.
            synchronized (dbHelper) {
                dbHelper.close();
                try {
                    copyFile(source, backup);
                } finally {
                    reopenDatabase(dbHelper);
                }
            }
            if (!isValidBackup(context, backup)) {
                Log.w("BackupHelper", "exportBackup produced an invalid file, discarded");
                backup.delete();
                return null;
            }
            return backup;
        } catch (Exception ex) {
            Log.w("BackupHelper", "exportBackup failed", ex);
            if (backup.exists()) {
                backup.delete();
            }
            return null;
        }
    }

    /**
     * Streams in 8 KB chunks and fsyncs the target before closing, so a normal return means the
     * bytes reached storage; close errors are ignored, but a read or write error reaches the
     * caller.
     */
    private static void copyFile(File sourceFile, File targetFile) throws IOException {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(targetFile);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            output.flush();
            output.getFD().sync();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Replaces the live database with a backup and returns true only after the file swap succeeds;
     * the backup's settings file is not touched here.
     */
    public static boolean restoreBackup(Context context, DatabaseHelper dbHelper, File backupFile) {
        if (backupFile == null || !backupFile.exists()) {
            return false;
        }
        File target = context.getDatabasePath("mine_plan.db");
        if (target == null) {
            return false;
        }
        if (!isValidBackup(context, backupFile)) {
            Log.w("BackupHelper", "restoreBackup rejected invalid or too-new backup");
            return false;
        }
        File staging = new File(target.getPath() + ".restore");
        File rollback = new File(target.getPath() + ".rollback");
        // A leftover rollback file means an earlier restore could not be undone, so aborting keeps
        // that copy from being overwritten.
        if (rollback.exists()) {
            Log.w("BackupHelper", "restoreBackup aborted: previous rollback copy kept at "
                    + rollback.getAbsolutePath());
            return false;
        }
        boolean rollbackReady = false;
        synchronized (dbHelper) {
            dbHelper.close();
            try {
                // Sidecars of the old database are removed before the swap so they cannot be
                // applied to the restored file.
                deleteDatabaseSidecars(target);
                copyFile(backupFile, staging);
                // Validates the staged bytes themselves, guarding against a copy that differs from
                // the backup checked above.
                if (!isValidBackup(context, staging)) {
                    Log.w("BackupHelper", "restoreBackup working copy is invalid");
                    return false;
                }
                boolean hadTarget = target.exists();
                if (hadTarget) {
                    copyFile(target, rollback);
                    rollbackReady = true;
                }
                try {
                    // A rename is tried first, and if it returns false the bytes are copied
                    // instead; the finally below removes the staging file in either case.
                    if (!staging.renameTo(target)) {
                        copyFile(staging, target);
                    }
                    deleteDatabaseSidecars(target);
                } catch (Exception ex) {
                    Log.w("BackupHelper", "restoreBackup failed", ex);
                    // After a successful undo the rollback copy is released for deletion; if the
                    // undo fails, rollbackReady stays true so finally keeps it, which also blocks
                    // later restores until it is removed.
                    if (hadTarget) {
                        if (restoreRollback(rollback, target)) {
                            rollbackReady = false;
                        } else {
                            Log.e("BackupHelper", "restoreBackup rollback failed, kept copy: "
                                    + rollback.getAbsolutePath());
                        }
                    }
                    return false;
                }
                // The rollback copy is only kept when a failed restore could not be undone.
                rollbackReady = false;
                return true;
            } catch (Exception ex) {
                Log.w("BackupHelper", "restoreBackup failed", ex);
                return false;
            } finally {
                // This finally runs on every return inside the lock, including the early
                // invalid-copy return, so staging is always removed and the database always
                // reopened.
                staging.delete();
                if (!rollbackReady) {
                    rollback.delete();
                }
                reopenDatabase(dbHelper);
            }
        }
    }

    /**
     * Copies the saved database back over the target and clears its sidecars, returning false when
     * no rollback file exists or the copy throws.
     */
    private static boolean restoreRollback(File rollback, File target) {
        if (!rollback.exists()) {
            return false;
        }
        try {
            copyFile(rollback, target);
            deleteDatabaseSidecars(target);
            return true;
        } catch (Exception ex) {
            Log.w("BackupHelper", "restoreRollback failed", ex);
            return false;
        }
    }

    /**
     * Writes one UTF-8 line per preference as type|key|value, for example int|theme|2, and returns
     * the file, or null on any error.
     */
    public static File exportSettings(Context context, File backup) {
        if (backup == null) {
            return null;
        }
        File output = getSettingsFile(backup);
        BufferedWriter writer = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences("mine_plan_settings",
                    Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output),
                    "UTF-8"));
            Map<String, ?> values = preferences.getAll();
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                // Values with no type tag, such as string sets, are left out of the file.
                String typeName = typeTagOf(entry.getValue());
                if (typeName == null) {
                    continue;
                }
                writer.write(typeName + "|" + entry.getKey() + "|" + String.valueOf(entry.getValue()));
                writer.newLine();
            }
            // Flushing here lets a failed write reach the catch below instead of the ignored close.
            writer.flush();
            return output;
        } catch (Exception ex) {
            Log.w("BackupHelper", "exportSettings failed", ex);
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String typeTagOf(Object value) {
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof Integer) {
            return "int";
        }
        if (value instanceof Long) {
            return "long";
        }
        if (value instanceof Float) {
            return "float";
        }
        if (value instanceof String) {
            return "string";
        }
        return null;
    }

    /**
     * Returns true only when at least one line was restored; the clear and all puts sit in one
     * editor, so nothing changes unless apply is reached.
     */
    public static boolean importSettings(Context context, File backup) {
        if (backup == null) {
            return false;
        }
        File input = getSettingsFile(backup);
        if (!input.exists()) {
            return false;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(input), "UTF-8"));
            SharedPreferences preferences = context.getSharedPreferences("mine_plan_settings",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Clearing first makes the file the whole new state: keys absent from it are dropped
            // once the edit is applied.
            editor.clear();
            String line;
            int restored = 0;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any further | characters inside the value, so string|k|a|b
                // stores a|b; lines with fewer than three parts are skipped.
                String[] parts = line.split("\\|", 3);
                if (parts.length < 3) {
                    continue;
                }
                if (putTypedSetting(editor, parts[0], parts[1], parts[2])) {
                    restored = restored + 1;
                }
            }
            // Returning here skips apply, so the pending clear and puts are dropped and the stored
            // settings stay as they were.
            if (restored == 0) {
                Log.w("BackupHelper", "importSettings found no valid entry, settings unchanged");
                return false;
            }
            editor.apply();
            return true;
        } catch (Exception ex) {
            Log.w("BackupHelper", "importSettings failed", ex);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns false for an unknown type tag or a number that fails to parse, so that line is not
     * counted; any boolean text other than true, ignoring case, becomes false.
     */
    private static boolean putTypedSetting(SharedPreferences.Editor editor, String typeName, String key,
            String value) {
        try {
            if ("boolean".equals(typeName)) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
                return true;
            }
            if ("int".equals(typeName)) {
                editor.putInt(key, Integer.parseInt(value));
                return true;
            }
            if ("long".equals(typeName)) {
                editor.putLong(key, Long.parseLong(value));
                return true;
            }
            if ("float".equals(typeName)) {
                editor.putFloat(key, Float.parseFloat(value));
                return true;
            }
            if ("string".equals(typeName)) {
                editor.putString(key, value);
                return true;
            }
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    private static boolean hasRequiredColumns(SQLiteDatabase db) {
        String[] required = new String[] {
                "task_id", "task_title", "task_note", "scope_type", "scope_anchor_date",
                "scope_start_date", "scope_end_date", "due_date", "reminder_flag", "reminder_time",
                "repeat_type", "repeat_end_date", "repeat_rolled_flag", "repeat_chain_id",
                "completed_flag", "completed_time", "cancelled_flag", "cancelled_time",
                "goal_id", "importance_flag", "urgency_flag", "habit_flag",
                "create_time", "update_time"
        };
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(plan_task)", null);
            Set<String> columns = new HashSet<String>();
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
            for (int i = 0; i < required.length; i = i + 1) {
                if (!columns.contains(required[i])) {
                    Log.w("BackupHelper", "missing required column in backup: " + required[i]);
                    return false;
                }
            }
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists only regular .db files in the backup folder, newest first; an absent or unreadable
     * folder gives an empty list because listFiles returns null.
     */
    public static List<File> listBackups() {
        List<File> result = new ArrayList<File>();
        File dir = getBackupDirectory();
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        for (int i = 0; i < files.length; i = i + 1) {
            File file = files[i];
            if (file.isFile() && file.getName().endsWith(".db")) {
                result.add(file);
            }
        }
        Collections.sort(result, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                // Comparing by sign instead of casting the long difference to int avoids overflow;
                // a newer right file gives a positive delta, so left sorts after it.
                long delta = right.lastModified() - left.lastModified();
                if (delta > 0L) {
                    return 1;
                }
                if (delta < 0L) {
                    return -1;
                }
                return 0;
            }
        });
        return result;
    }

    /**
     * Maps X.db to X.settings in the backup folder, whatever folder the backup itself is in; a
     * name without .db just gets .settings appended.
     */
    public static File getSettingsFile(File backup) {
        String name = backup.getName();
        String base = name.endsWith(".db") ? name.substring(0, name.length() - 3) : name;
        return new File(getBackupDirectory(), base + ".settings");
    }

    private static String timestampNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return format.format(new Date());
    }

    /**
     * Appending the separator makes the check match only paths below the root, not the root itself
     * or a sibling that shares its prefix; any exception counts as outside.
     */
    private static boolean isInsideExternalStorage(File target) {
        try {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            return target.getAbsolutePath().startsWith(root + File.separator);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns true only for a readable SQLite file with user version 1 to 5 that has a plan_task
     * table holding every required column; any exception yields false.
     */
    private static boolean isValidBackup(Context ctx, File f) {
        SQLiteDatabase db = null;
        Cursor c = null;
        boolean isTemp = false;
        try {
            // Files on external storage are checked through a temporary copy in the cache dir.
            if (isInsideExternalStorage(f) && ctx.getCacheDir() != null) {
                File check = new File(ctx.getCacheDir(), "verify_" + System.currentTimeMillis() + ".db");
                copyFile(f, check);
                // Reassigning f makes the rest of the method, including the delete in finally,
                // work on the copy and never on the caller's file.
                f = check;
                isTemp = true;
            }
        } catch (Exception e) {
            Log.w("BackupHelper", "isValidDatabaseFile copy to cache failed", e);
            return false;
        }
        try {
            db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            int version = db.getVersion();
            // getVersion reads the user version; 0, which a database that never set one reports,
            // is rejected along with anything above 5.
            if (version < 1 || version > 5) {
                Log.w("BackupHelper", "unexpected database version: " + version);
                return false;
            }
            c = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{"plan_task"});
            if (!c.moveToFirst()) {
                return false;
            }
            c.close();
            c = null;
            return hasRequiredColumns(db);
        } catch (Exception e) {
            Log.w("BackupHelper", "isValidDatabaseFile failed", e);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
            if (isTemp) {
                f.delete();
            }
        }
    }
}
