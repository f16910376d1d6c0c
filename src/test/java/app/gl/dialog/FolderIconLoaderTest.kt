/*
 * Checks how folder icons are built from drag_drop_table rows: a folder row's pname is its id, and
 * member rows give that id as their pageid and a slot in x. getFolderIcon draws a mosaic from the
 * member icons, taken from cached drawables or stored PNG blobs, keeps it in
 * AppSettings.cachedIcons, and deletes folders left with no members. Native graphics mode gives
 * real pixels, so the mosaic can be read back. Each test starts from TestLauncher.reset, which
 * empties the caches and closes the database, so db() opens it afresh.
 */
package app.gl.dialog

import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.UserHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/** Icons are pixels: real decoding and drawing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FolderIconLoaderTest {
    private val ctx get() = TestLauncher.context
    private val db get() = TestLauncher.db()
    /**
     * The loader's cache lives in AppSettings, which reset clears, so a new loader per test starts
     * empty.
     */
    private val loader = FolderIconLoader()
    private val folder = AppSettings.folderClassName

    @Before
    fun setUp() = TestLauncher.reset()

    /**
     * Inserts one item row. Folder rows here use pageId "0"; a folder's members use that folder's
     * id.
     */
    private fun row(pname: String, cname: String, pageId: String, x: Int, currentIcon: ByteArray? = null) =
        db.execSQL("INSERT INTO drag_drop_table (pname, cname, pageid, x, current_icon) VALUES (?, ?, ?, ?, ?)",
            arrayOf(pname, cname, pageId, x, currentIcon))

    /**
     * Reads the first column of every result row as text, in cursor order.
     */
    private fun column(sql: String) = db.rawQuery(sql, null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /**
     * Passes true as the third argument; reload forces the icon to be rebuilt.
     */
    private fun icon(id: String, reload: Boolean = false) = loader.getFolderIcon(id, ctx, true, reload)

    @Test
    fun folderIconIsACachedMosaicOfItsMembers() {
        AppCache.apps.add(AppDetail().apply { packageName = "com.x"; className = "com.x.Main"; drawable = ColorDrawable(Color.RED) })
        row("-1", folder, "0", 0)
        row("com.x", "com.x.Main", "-1", 0)
        row("com.y", "com.y.Main", "-1", 1, TestLauncher.png())

        val icon = icon("-1")
        // folderBitmap is null after reset and is set by the first getFolderIcon call, so it is
        // read afterwards.
        val cell = AppSettings.folderBitmap!!.width / 2
        val mosaic = (icon.icon as BitmapDrawable).bitmap
        // For a cell of 40, the mosaic is 80 + 20 + 5 = 105 pixels wide.
        assertEquals(cell * 2 + cell / 2 + 5, mosaic.width)
        // the first member fills the first cell, inset by a quarter cell
        assertEquals(Color.RED, mosaic.getPixel(cell / 4 + cell / 2, cell / 4 + cell / 2))
        // A second call without reload returns the same cached object.
        assertSame(icon, icon("-1"))
        val reloaded = icon("-1", reload = true)
        assertNotSame(icon, reloaded)
        // A reload replaces the cached entry rather than adding a second one.
        assertEquals(listOf(reloaded), AppSettings.cachedIcons)
    }

    @Test
    fun storedIconWinsAndAnEmptyFolderIsDeleted() {
        row("-1", folder, "0", 0, TestLauncher.png())
        row("com.x", "com.x.Main", "-1", 0)
        // The folder's own stored 8-pixel PNG is used in place of a mosaic.
        assertEquals(8, (icon("-1").icon as BitmapDrawable).bitmap.width)

        row("-2", folder, "0", 1)
        db.execSQL("INSERT INTO drag_drop_folder_table VALUES ('-2')")
        AppCache.folders["-2"] = "Empty"
        // A folder with no members gets no icon and is removed from both tables and from the
        // folder name cache.
        assertNull(icon("-2").icon)
        assertEquals(listOf("-1", "com.x"), column("SELECT pname FROM drag_drop_table"))
        assertEquals(listOf<String>(), column("SELECT id FROM drag_drop_folder_table"))
        assertFalse("-2" in AppCache.folders)
    }

    @Test
    @Config(shadows = [LockedProfileLauncherApps::class])
    fun aFailedMemberLookupKeepsTheFolder() {
        row("-1", folder, "0", 0)
        row("com.x", "com.x.Main", "-1", 0)
        // Under this shadow every activity lookup throws, yet the folder still gets an icon, keeps
        // its rows and is not cached.
        assertNotNull(loader.getFolderIcon("-1", ctx, false, false).icon)
        assertEquals(listOf("-1", "com.x"), column("SELECT pname FROM drag_drop_table"))
        assertTrue(AppSettings.cachedIcons.isEmpty())
    }

    @Test
    fun nestedFoldersRecurseBadIconsAreDroppedAndFourMembersAreRead() {
        val bad = byteArrayOf(1, 2, 3)
        // Folder -2 sits in -1 at slot 0 and holds com.a.
        row("-2", folder, "-1", 0)
        row("com.a", "com.a.Main", "-2", 0, TestLauncher.png())
        row("com.b", "com.b.Main", "-1", 1, bad)
        for (x in 2..4) row("com.c$x", "com.c.Main", "-1", x, TestLauncher.png())
        row("com.d", "com.d.Main", "-1", 5, bad)

        assertEquals(true, icon("-1").icon is BitmapDrawable)
        // The inner folder is cached before the outer one, because the outer icon is built from
        // it.
        assertEquals(listOf("-2", "-1"), AppSettings.cachedIcons.map { it.title })
        // The unreadable blob of com.b at x 1 gets its row deleted, while the equally bad blob of
        // com.d at x 5 stays: no more than four members are read, so com.d is never reached.
        assertEquals(listOf("0", "2", "3", "4", "5"), column("SELECT x FROM drag_drop_table WHERE pageid='-1'"))
    }

    @Test
    fun evictionSparesDottedIdsAndCopiesAreFresh() {
        // Evicting the dotted class name leaves it in place; only the folder id -1 is removed.
        AppSettings.cachedIcons.addAll(listOf("com.x.Main", "-1").map { AppSettings.CachedIcon().apply { title = it } })
        loader.evictCachedIcon("com.x.Main")
        loader.evictCachedIcon("-1")
        assertEquals(listOf("com.x.Main"), AppSettings.cachedIcons.map { it.title })

        val original = BitmapDrawable(ctx.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val copy = DrawableCopyKt.copyDrawable(original)
        // Changing the copy's alpha leaves the original at 255, so the two don't share that state.
        copy.alpha = 10
        assertNotSame(original, copy)
        assertEquals(255, original.alpha)
    }
}

/** LauncherApps while the profile is locked: it refuses to list the profile's apps. */
@Implements(LauncherApps::class)
class LockedProfileLauncherApps : ShadowLauncherApps() {
    /**
     * Every call fails, as it would for a locked profile.
     */
    @Implementation
    public override fun getActivityList(packageName: String?, user: UserHandle?): List<LauncherActivityInfo> =
        throw SecurityException("profile locked")
}
