/*
 * Builds and caches the icon shown for a launcher folder, keyed by folder id in the cached-icon
 * list held by AppSettings. getFolderIcon tries that list first, then an image stored on the
 * folder's own drag_drop_table row, and otherwise calls loadFolderFromDb. loadFolderFromDb turns
 * the folder's child rows into drawables, recursing through getFolderIcon for nested folders, and
 * createMosaicIcon paints them over a scaled copy of the shared folder bitmap. A folder whose
 * child rows give no drawable is deleted from both tables and from AppCache. Default icons used as
 * fallbacks are never cached, so they are rebuilt on the next call.
 */
package app.gl.dialog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import g.app.gl.al.activity.HomeActivity;
import database.AppDatabase;
import database.CursorUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import util.DrawableLoader;

public final class FolderIconLoader {
    /**
     * Unless reload is set, the cached entry for folderId is returned; with reload,
     * evictCachedIcon drops it first and the icon is rebuilt. A null folderId gets the uncached
     * default icon with checked false. fromCache and reload are passed down to loadFolderFromDb
     * and so to nested folders.
     */
    public final AppSettings.CachedIcon getFolderIcon(String folderId, Context context, boolean fromCache, boolean reload) {
        if (folderId == null) {
            return createDefaultFolderIcon(folderId, false, context);
        }
        AppSettings settings = AppSettings.instance;
        // createMosaicIcon later reads this folder bitmap's width and height, so an IconCache is
        // built when none is set.
        if (settings.getFolderBitmap() == null) {
            // constructed only for its side effects
            new IconCache(context);
        }
        if (reload) {
            evictCachedIcon(folderId);
        } else {
            // The first entry whose title equals the id wins; the comparison is a null-safe
            // equals.
            for (AppSettings.CachedIcon cachedIcon : settings.getCachedIcons()) {
                if (Intrinsics.areEqual(cachedIcon.getTitle(), folderId)) {
                    return cachedIcon;
                }
            }
        }
        try {
            // A decodable current_icon blob on the row whose pname is the folder id is used as it
            // is, instead of a mosaic, and is cached. An empty or undecodable blob, or a failed
            // query (only logged), falls through to the mosaic path.
            Cursor rawQuery = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT current_icon FROM drag_drop_table WHERE pname=?", new String[]{folderId});
            if (CursorUtils.hasRows(rawQuery) && rawQuery.moveToNext()) {
                byte[] blob = rawQuery.getBlob(0);
                if (blob != null && blob.length != 0) {
                    AppSettings.CachedIcon storedIcon = new AppSettings.CachedIcon();
                    storedIcon.setTitle(folderId);
                    storedIcon.setChecked(false);
                    storedIcon.setIcon(decodeIcon(blob, context));
                    if (storedIcon.getIcon() != null) {
                        rawQuery.close();
                        AppSettings.instance.getCachedIcons().add(storedIcon);
                        return storedIcon;
                    }
                }
            }
            rawQuery.close();
        } catch (Exception e) {
            ErrorLogger.instance.log(e);
        }
        return loadFolderFromDb(folderId, context, fromCache, reload);
    }

    /**
     * Each set bit in mask swaps in a default: 2 takes the context from the settings' context
     * holder, 4 forces fromCache false and 8 forces reload false. Bit 1 is not read, so folderId
     * always passes through. For example, mask 12 keeps the given context and forces both flags
     * false.
     */
    public static AppSettings.CachedIcon getFolderIcon$default(FolderIconLoader loader, String folderId, Context context, boolean fromCache, boolean reload, int mask, Object unused) {
        return loader.getFolderIcon(folderId, (mask & 2) != 0 ? AppSettings.instance.getContextHolder().getContext() : context, (mask & 4) != 0 ? false : fromCache, (mask & 8) != 0 ? false : reload);
    }

    /**
     * Removes only the first cached entry whose title equals id. Ids that contain a dot return at
     * once and are never removed, so a reload of such an id still skips the lookup and adds a
     * second entry beside the old one.
     */
    public final void evictCachedIcon(String id) {
        AppSettings.CachedIcon found = null;
        if (StringsKt.contains(id, ".", false)) {
            return;
        }
        for (AppSettings.CachedIcon cachedIcon : AppSettings.instance.getCachedIcons()) {
            if (Intrinsics.areEqual(cachedIcon.getTitle(), id)) {
                found = cachedIcon;
                break;
            }
        }
        if (found != null) {
            AppSettings.instance.getCachedIcons().remove(found);
        }
    }

    /**
     * Reads the child rows (pageid equal to folderId) in ascending x and keeps up to
     * getMaxFolderPreviews drawables. checked becomes true when a nested folder icon is checked or
     * a looked-up app detail reports isFolder. A row whose stored image fails to decode is deleted
     * by id and skipped.
     */
    private final AppSettings.CachedIcon loadFolderFromDb(String folderId, Context context, boolean fromCache, boolean reload) {
        ArrayList<Drawable> previews = new ArrayList<>();
        boolean checked = false;
        try {
            AppDatabase appDatabase = AppDatabase.INSTANCE;
            Cursor rawQuery = appDatabase.getDatabase().rawQuery("SELECT id,pname,cname,current_icon,icon,label FROM drag_drop_table WHERE pageid=? ORDER BY x ASC", new String[]{folderId});
            // With no child rows, the folder's own row and its folder-table row are deleted and
            // AppCache evicts it. The returned entry has a null icon and is not cached.
            if (CursorUtils.isEmpty(rawQuery)) {
                appDatabase.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{folderId});
                appDatabase.getDatabase().execSQL("DELETE FROM drag_drop_folder_table WHERE id=?", new Object[]{folderId});
                AppCache.INSTANCE.evictFolder(folderId);
                rawQuery.close();
                AppSettings.CachedIcon cachedIcon = new AppSettings.CachedIcon();
                cachedIcon.setIcon(null);
                cachedIcon.setTitle(folderId);
                cachedIcon.setChecked(false);
                return cachedIcon;
            }
            while (rawQuery.moveToNext()) {
                int size = previews.size();
                AppSettings settings = AppSettings.instance;
                // Reading stops once the preview limit is reached, so rows later in x order are
                // never looked at.
                if (size == settings.getMaxFolderPreviews()) {
                    break;
                }
                AppDetail appDetail = new AppDetail();
                appDetail.setId(rawQuery.getInt(0));
                appDetail.setPackageName(rawQuery.getString(1));
                appDetail.setType(rawQuery.getString(2));
                // A row whose cname is the folder class name is a nested folder. A row naming the
                // folder itself is skipped, so the recursion cannot loop on it. A nested folder
                // that comes back with a null icon, as an emptied folder does, adds nothing.
                if (Intrinsics.areEqual(appDetail.getType(), settings.getFolderClassName())) {
                    if (!Intrinsics.areEqual(appDetail.getPackageName(), folderId)) {
                        AppSettings.CachedIcon subFolderIcon = getFolderIcon(appDetail.getPackageName(), context, fromCache, reload);
                        if (subFolderIcon.getIcon() == null) {
                            continue;
                        }
                        Drawable icon = subFolderIcon.getIcon();
                        previews.add(icon);
                        if (subFolderIcon.isChecked()) {
                            checked = true;
                        }
                    }
                    continue;
                }
                String type = appDetail.getType();
                // Rows whose cname starts with the icon-pack prefix take their image from
                // current_icon, or else from the icon column. Other rows use current_icon, or else
                // the app's own drawable.
                boolean isIconPackItem = StringsKt.startsWith(type, settings.getIconPackPrefix(), false);
                appDetail.setIcon(rawQuery.getBlob(3));
                Drawable drawable;
                if (!isIconPackItem) {
                    if (appDetail.getIcon() != null && appDetail.getIcon().length != 0) {
                        drawable = decodeIcon(appDetail.getIcon(), context);
                        if (drawable == null) {
                            AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE id=" + appDetail.getId());
                            continue;
                        }
                    } else {
                        AppDetail foundDetail;
                        // fromCache chooses the cached lookup over the live one. The drawable
                        // found is passed through copyDrawable, so the mutate and setBounds calls
                        // in the mosaic act on that copy where one can be made.
                        if (fromCache) {
                            foundDetail = HomeActivity.Companion.findAppDetailFromCache(appDetail.getPackageName(), appDetail.getType());
                        } else {
                            foundDetail = HomeActivity.Companion.findAppDetail(appDetail.getPackageName(), appDetail.getType());
                        }
                        if (foundDetail != null) {
                            if (foundDetail.isFolder()) {
                                checked = true;
                            }
                            Drawable foundDrawable = foundDetail.getDrawable();
                            drawable = DrawableCopyKt.copyDrawable(foundDrawable);
                        } else {
                            // An app that cannot be found still fills a slot, using the generic
                            // android icon.
                            DrawableLoader drawableLoader = new DrawableLoader(context);
                            drawable = DrawableCopyKt.copyDrawable(drawableLoader.loadDrawable(R.drawable.android_icon));
                        }
                    }
                } else {
                    boolean hasCurrentIcon = appDetail.getIcon() != null && appDetail.getIcon().length != 0;
                    // An empty current_icon falls back to column 4. decodeIcon returns null for a
                    // null blob too, which also deletes the row.
                    appDetail.setIcon(hasCurrentIcon ? appDetail.getIcon() : rawQuery.getBlob(4));
                    drawable = decodeIcon(appDetail.getIcon(), context);
                    if (drawable == null) {
                        AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE id=" + appDetail.getId());
                        continue;
                    }
                }
                previews.add(drawable);
            }
            rawQuery.close();
        } catch (Exception e) {
            ErrorLogger.instance.log(e);
            // A read that failed before anything was collected keeps the folder: it gets the
            // default icon, which is not cached, so the next call reads it again.
            if (previews.isEmpty()) {
                return createDefaultFolderIcon(folderId, checked, context);
            }
        }
        // A folder whose rows gave nothing is deleted: its child rows, its own row, its
        // folder-table row and its AppCache entry are all removed.
        if (previews.isEmpty()) {
            AppDatabase appDatabase = AppDatabase.INSTANCE;
            appDatabase.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE pageid=?", new Object[]{folderId});
            appDatabase.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{folderId});
            appDatabase.getDatabase().execSQL("DELETE FROM drag_drop_folder_table WHERE id=?", new Object[]{folderId});
            AppCache.INSTANCE.evictFolder(folderId);
            AppSettings.CachedIcon emptyIcon = new AppSettings.CachedIcon();
            emptyIcon.setIcon(null);
            emptyIcon.setTitle(folderId);
            emptyIcon.setChecked(false);
            return emptyIcon;
        }
        // Only a finished mosaic is added to the cache. If building it throws, the default icon is
        // returned uncached, keeping the checked flag.
        try {
            AppSettings.CachedIcon mosaicIcon = new AppSettings.CachedIcon();
            mosaicIcon.setIcon(new BitmapDrawable(context.getResources(), createMosaicIcon(previews)));
            mosaicIcon.setTitle(folderId);
            mosaicIcon.setChecked(checked);
            AppSettings.instance.getCachedIcons().add(mosaicIcon);
            return mosaicIcon;
        } catch (Exception unused) {
            return createDefaultFolderIcon(folderId, checked, context);
        }
    }

    // Draws the drawables two per row, each scaled to half the folder bitmap, with a 5 px gap.
    private final Bitmap createMosaicIcon(List<? extends Drawable> list) {
        AppSettings settings = AppSettings.instance;
        Bitmap folderBitmap = settings.getFolderBitmap();
        int cellWidth = folderBitmap.getWidth() / 2;
        int cellHeight = folderBitmap.getHeight() / 2;
        Bitmap mosaic;
        try {
            // Each axis is scaled to two cells plus half a cell plus 5 px: a 96x96 folder bitmap
            // gives 48 px cells and a 125x125 mosaic. On OutOfMemoryError the unscaled folder
            // bitmap itself is returned, with no previews drawn.
            mosaic = Bitmap.createScaledBitmap(folderBitmap, cellWidth * 2 + cellWidth / 2 + 5, cellHeight * 2 + cellHeight / 2 + 5, false);
        } catch (OutOfMemoryError e) {
            return AppSettings.instance.getFolderBitmap();
        }
        Canvas canvas = new Canvas(mosaic);
        int size = list.size();
        // The row count is the item count divided by two, rounded up: 3 previews give 2 rows, the
        // second holding one item.
        int rows = size / 2;
        if (size % 2 != 0) {
            rows++;
        }
        int index = 0;
        for (int row = 0; row < rows; row++) {
            int column = 0;
            // index carries across rows, so each drawable is drawn once; the size check ends the
            // last row after an odd item.
            for (; column < 2 && size - 1 >= index; index++, column++) {
                Drawable drawable = list.get(index).mutate();
                int intrinsicHeight = drawable.getIntrinsicHeight();
                int intrinsicWidth = drawable.getIntrinsicWidth();
                float dx;
                float dy;
                if (column == 0) {
                    if (row != 0) {
                        // A cell's offset is its size times its column or row, plus 5 px per gap
                        // before it, plus an inset of the cell size divided by
                        // getMaxFolderPreviews. With 48 px cells and a limit of 4, the inset is
                        // 12: column 0 starts at 12 and column 1 at 48 + 12 + 5 = 65, ending at
                        // 113 inside the 125 px mosaic.
                        dx = cellWidth / settings.getMaxFolderPreviews();
                        dy = cellHeight * row + cellHeight / settings.getMaxFolderPreviews() + 5 * row;
                    } else {
                        dx = cellWidth / settings.getMaxFolderPreviews();
                        dy = cellHeight / settings.getMaxFolderPreviews();
                    }
                } else {
                    dx = cellWidth * column + cellWidth / settings.getMaxFolderPreviews() + 5 * column;
                    dy = row == 0 ? cellHeight / settings.getMaxFolderPreviews() : cellHeight * row + cellHeight / settings.getMaxFolderPreviews() + 5 * row;
                }
                // The translation is undone after each draw, so every offset is measured from the
                // mosaic's top-left corner.
                canvas.translate(dx, dy);
                drawable.setBounds(0, 0, cellWidth, cellHeight);
                drawable.draw(canvas);
                // Bounds are reset to the intrinsic size, not to their earlier values. Nested
                // folder icons drawn here are the same objects held in the cached-icon list.
                drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                canvas.translate(-dx, -dy);
            }
        }
        canvas.save();
        return mosaic;
    }

    /**
     * Returns null for a null array, for bytes BitmapFactory cannot decode, and on any exception;
     * callers take null to mean there is no usable image.
     */
    private final Drawable decodeIcon(byte[] bytes, Context context) {
        if (bytes == null) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return null;
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Callers return this without adding it to the cache, so the folder is loaded again on the
     * next call.
     */
    private final AppSettings.CachedIcon createDefaultFolderIcon(String folderId, boolean checked, Context context) {
        AppSettings.CachedIcon cachedIcon = new AppSettings.CachedIcon();
        cachedIcon.setIcon(DrawableLoader.Companion.loadIcon(context, R.drawable.augl_folder));
        cachedIcon.setTitle(folderId);
        cachedIcon.setChecked(checked);
        return cachedIcon;
    }
}
