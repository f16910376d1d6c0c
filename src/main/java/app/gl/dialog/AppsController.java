/*
 * Cleans up launcher data after another app has been fully uninstalled. onReceive accepts only
 * PACKAGE_FULLY_REMOVED and keeps the broadcast alive with goAsync. A background task then opens
 * the database and preferences, removes the package's traces and closes the database before
 * finishing the broadcast. Removal resets the icon-pack setting if it named the package and evicts
 * the app from AppCache. It also deletes the package's hide, locked, swipe, drag-and-drop and
 * folder rows and rewrites saved gestures on a separate thread. Folders left empty are deleted in
 * turn, recursing up through parent folders. Every step reads the context field that onReceive
 * sets.
 */
package app.gl.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import database.AppDatabase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import layout.HomeLayoutStore;

public final class AppsController extends BroadcastReceiver {
    /**
     * Set in onReceive before any background work starts; each helper that reads it throws if it
     * is still null.
     */
    private Context context;

    private final void releaseResources() {
        // Called after the removal work, so the database is closed before the broadcast is
        // finished.
        AppDatabase.instance.close();
    }

    private final void initStorage() {
        AppDatabase appDatabase = AppDatabase.instance;
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            context = null;
        }
        appDatabase.open(context);

        AppSettings appSettings = AppSettings.instance;
        // The preferences are set from the default shared preferences file so the removal steps
        // that call AppSettings.getPrefs have an instance to read.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intrinsics.checkNotNullExpressionValue(preferences, "getDefaultSharedPreferences(context)");
        appSettings.setPrefs(preferences);
    }

    private final void handlePackageRemoved(Intent intent) {
        // Package broadcasts carry a package: URI, so the scheme-specific part is the package
        // name; checkNotNull throws if the intent has no data.
        Uri data = intent.getData();
        Intrinsics.checkNotNull(data);
        String schemeSpecificPart = data.getSchemeSpecificPart();
        if (schemeSpecificPart == null) {
            return;
        }
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            context = null;
        }
        // Skips the launcher's own package name.
        if (Intrinsics.areEqual(schemeSpecificPart, context.getPackageName())) {
            return;
        }
        // Checked again here even though onReceive already filters on the same action.
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_FULLY_REMOVED")) {
            AppSettings appSettings = AppSettings.instance;
            // If the removed package was the chosen icon pack, icon packs are switched off and the
            // package and its label are reset to the default values.
            if (Intrinsics.areEqual(schemeSpecificPart, appSettings.getPrefs().getString("ICONPACKPACKAGE", appSettings.getDefaultIconPack()))) {
                appSettings.getPrefs().edit().putBoolean("ICONPACK", false).putString("ICONPACKPACKAGE", appSettings.getDefaultIconPack()).putString("ICONPACKPACKAGELABEL", "Default").apply();
            }
            AppCache.instance.removeApp(schemeSpecificPart);
            // Errors during deletion are logged, so control returns to doInBackground, which then
            // releases storage and finishes the broadcast.
            try {
                removePackageData(schemeSpecificPart);
            } catch (Exception e) {
                ErrorLogger.instance.log(e);
            }
        }
    }

    private final void removePackageData(String pName) {
        removeGestures(pName);
        AppDatabase appDatabase = AppDatabase.instance;
        appDatabase.getHideDatabase().execSQL("DELETE FROM hide WHERE name=?", new Object[]{pName});
        appDatabase.getLockedAppsDatabase().execSQL("DELETE FROM lockedapps WHERE name=?", new Object[]{pName});
        removeSwipeEntries(pName);
        Cursor cursor = appDatabase.getDragDropDatabase().rawQuery("SELECT id FROM drag_drop_table WHERE pname=?", new String[]{pName});
        ArrayList<Integer> itemIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            itemIds.add(cursor.getInt(0));
        }
        cursor.close();
        HomeLayoutStore.instance.removePackage(pName);
        appDatabase.getDragDropDatabase().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{pName});
        // The folder ids holding the package are read before those rows are deleted, and only
        // afterwards is each folder checked for emptiness, so removeFolderEntry sees the folder
        // without this package.
        Cursor cursor2 = appDatabase.getFolderDatabase().rawQuery("SELECT * FROM folderapps WHERE pname=?", new String[]{pName});
        ArrayList<String> folderIds = new ArrayList<>();
        while (cursor2.moveToNext()) {
            folderIds.add(cursor2.getString(0));
        }
        cursor2.close();
        AppDatabase.instance.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{pName});
        // Example: if the package sat in folders 3 and 7, both membership rows are gone by now,
        // and removeFolderEntry("3") and removeFolderEntry("7") each delete their folder only if
        // no members remain.
        Iterator<String> it = folderIds.iterator();
        while (it.hasNext()) {
            String id = it.next();
            Intrinsics.checkNotNullExpressionValue(id, "id");
            removeFolderEntry(id);
        }
    }

    private final void removeSwipeEntries(String pName) {
        // The swipe rows are read before the delete so their names in column 0 can be reset
        // afterwards.
        Cursor cursor = AppDatabase.instance.getSwipeDatabase().rawQuery("SELECT * FROM swipe WHERE pname=?", new String[]{pName});
        // No rows means there are no swipe bindings to clear.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }
        AppDatabase.instance.getSwipeDatabase().execSQL("DELETE FROM swipe WHERE pname=?", new Object[]{pName});
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            Intrinsics.checkNotNullExpressionValue(name, "e.getString(0)");
            resetPackageSwipe(name);
        }
        cursor.close();
    }

    private final void resetPackageSwipe(String name) {
        // Each binding name has two preference keys, the name itself and the name plus cna; both
        // are set back to None.
        AppSettings.instance.getPrefs().edit().putString(name, "None").putString(name + "cna", "None").apply();
    }

    /**
     * Deletes a folder once it has no members and returns true; returns false if members remain or
     * if any step throws. A folder can itself be a member of another folder, stored with its id as
     * pname, so after deleting it the method recurses into each parent folder, which is deleted
     * too if this was its last member.
     */
    private final boolean removeFolderEntry(String id) {
        try {
            AppDatabase appDatabase = AppDatabase.instance;
            Cursor cursor = appDatabase.getFolderDatabase().rawQuery("SELECT * FROM folderapps WHERE id=" + id, null);
            if (cursor.getCount() < 1) {
                cursor.close();
                removeGestures(id);
                // Parent folders are collected before their membership rows for this folder are
                // deleted below.
                Cursor cursor2 = appDatabase.getFolderDatabase().rawQuery("SELECT * FROM folderapps WHERE pname=?", new String[]{id});
                ArrayList<String> parentIds = new ArrayList<>();
                while (cursor2.moveToNext()) {
                    parentIds.add(cursor2.getString(0));
                }
                cursor2.close();
                appDatabase.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{id});
                appDatabase.getFolderDatabase().execSQL("DELETE FROM folder WHERE id=" + id);
                AppCache.instance.evictFolder(id);
                removeSwipeEntries(id);
                appDatabase.getDragDropDatabase().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{id});
                Iterator<String> it = parentIds.iterator();
                while (it.hasNext()) {
                    String id2 = it.next();
                    Intrinsics.checkNotNullExpressionValue(id2, "id");
                    removeFolderEntry(id2);
                }
                return true;
            }
            cursor.close();
            return false;
        } catch (Exception e) {
            ErrorLogger.instance.log(e);
            return false;
        }
    }

    private final void removeGestures(final String pName) {
        // Runs on a new thread and returns at once, so gesture cleanup can still be running after
        // the broadcast has been finished.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                AppsController.cleanGestures(pName, AppsController.this);
            }
        }).start();
    }

    // Drops or renames the home gestures that point at the removed package.
    // One thread at a time loads and saves geshome, so no cleanup overwrites another's.
    private static synchronized final void cleanGestures(String pName, AppsController controller) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("[!na]");
            sb.append(pName);
            sb.append("[!cln]");
            String nameTag = sb.toString();
            // An entry matches if the package name follows either the [!na] marker or a path
            // separator and is followed by [!cln].
            String pathTag = File.separatorChar + pName + "[!cln]";
            StringBuilder pathBuilder = new StringBuilder();
            Context context = controller.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context = null;
            }
            pathBuilder.append(context.getFilesDir().toString());
            pathBuilder.append("/geshome");
            GestureLibrary library = GestureLibraries.fromFile(pathBuilder.toString());
            if (library.load()) {
                // The entries are copied into a new list so that removing and re-adding entries
                // does not change the collection being iterated.
                Iterator<String> it = new ArrayList<>(library.getGestureEntries()).iterator();
                while (it.hasNext()) {
                    String entry = it.next();
                    Intrinsics.checkNotNullExpressionValue(entry, "s");
                    if (StringsKt.contains(entry, pName, false)) {
                        if ((StringsKt.contains(entry, nameTag, false)) || StringsKt.contains(entry, pathTag, false)) {
                            // Entries that launch an app or a shortcut are deleted outright.
                            if (StringsKt.contains(entry, "/OnApp?!/", false) || StringsKt.contains(entry, "/OnShortcut?!", false)) {
                                library.removeEntry(entry);
                            } else {
                                for (Gesture gesture : library.getGestures(entry)) {
                                    library.removeEntry(entry);
                                    // Other entries keep their gesture under the name cut at the
                                    // first " / ". If there is no " / ", indexOf gives -1,
                                    // substring throws, and the catch below skips the save, so no
                                    // change is written.
                                    String substring = entry.substring(0, StringsKt.indexOf(entry, " / ", 0, false));
                                    Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                                    library.addGesture(substring, gesture);
                                }
                            }
                        }
                    }
                }
                // The library is saved once, after every entry has been handled; if load fails,
                // nothing is written.
                library.save();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Null arguments or any other action end handling immediately.
        if (intent == null || context == null || !Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_FULLY_REMOVED")) {
            return;
        }
        try {
            // While AppSettings reports a pending package, the broadcast is ignored and nothing is
            // cleaned up.
            if (AppSettings.instance.getPendingPackage() != null) {
                return;
            }
            this.context = context;
            // goAsync keeps the broadcast alive after onReceive returns; finish on the background
            // thread then releases it.
            final BroadcastReceiver.PendingResult pendingResult = goAsync();
            new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    Intrinsics.checkNotNullParameter(strings, "strings");
                    AppsController appsController = AppsController.this;
                    // The order is fixed: storage is opened, the package is handled, storage is
                    // closed, and only then is the broadcast finished.
                    appsController.initStorage();
                    appsController.handlePackageRemoved(intent);
                    appsController.releaseResources();
                    pendingResult.finish();
                    return "Completed";
                }
            }.execute(new String[0]);
        } catch (Exception ignored) {
        }
    }

    /**
     * These static forwarders expose the private steps; callers need the same order as
     * doInBackground, with init before removal and release after.
     */
    public static final void doRelease(AppsController appsController) {
        appsController.releaseResources();
    }

    public static final void doInit(AppsController appsController) {
        appsController.initStorage();
    }

    public static final void doHandleRemoval(AppsController appsController, Intent intent) {
        appsController.handlePackageRemoved(intent);
    }
}
