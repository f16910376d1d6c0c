/*
 * Turns a screen width or page area and a grid shape into pixel sizes for cells, icons and text,
 * and saveGridSizes writes the capped results to the shared preferences held by AppSettings. Each
 * compute method caps the requested icon size at the cell's size divided by 1.3, using the smaller
 * side where both are known. Results come back as plain int arrays whose index order callers must
 * know. Rows and columns must be nonzero, or the integer division throws.
 */
package app.gl.dialog;

import android.content.SharedPreferences;

import g.app.gl.al.activity.HomeActivity;

public final class GridSizeCalculator {
    public static final GridSizeCalculator INSTANCE = new GridSizeCalculator();

    private GridSizeCalculator() {
    }

    /**
     * Returns [cellSize, maxIcon, textSize, iconSize, textHeight, columnWidth]. cellSize is capped
     * at the width, less 2 dp for each inner gap, divided over the columns. If dpToPx(6) gives 18,
     * a width of 1080 with 4 columns and cellSize 300 yields 265, maxIcon 203, textSize 41,
     * textHeight 265 - iconSize and columnWidth 270.
     */
    public final int[] computeColumnSizes(int width, int columns, int cellSize, int iconSize) {
        int columnWidth = width / columns;
        int fittedCellSize = (width - HomeActivity.Companion.dpToPx((columns - 1) * 2)) / columns;
        if (fittedCellSize <= cellSize) {
            cellSize = fittedCellSize;
        }
        int maxIcon = (int) (((double) cellSize) / 1.3d);
        if (maxIcon <= iconSize) {
            iconSize = maxIcon;
        }
        int textHeight = cellSize - iconSize;
        int textSize = (int) (((double) (cellSize - maxIcon)) / 1.5d);
        return new int[]{cellSize, maxIcon, textSize, iconSize, textHeight, columnWidth};
    }

    /**
     * Returns [cellHeight, maxIcon, textSize, iconSize, textHeight, cellWidth]. Gaps are counted
     * at both edges, (columns + 1) * 2 dp. The cell height reduces to cellWidth + textSize, with
     * textSize a third of maxIcon.
     */
    public final int[] computeFolderSizes(int width, int columns, int iconSize) {
        int cellWidth = (width - HomeActivity.Companion.dpToPx((columns + 1) * 2)) / columns;
        int maxIcon = (int) (((double) cellWidth) / 1.3d);
        int textSize = maxIcon / 3;
        int cellHeight = cellWidth - maxIcon + textSize + maxIcon;
        if (maxIcon <= iconSize) {
            iconSize = maxIcon;
        }
        int textHeight = cellHeight - iconSize;
        return new int[]{cellHeight, maxIcon, textSize, iconSize, textHeight, cellWidth};
    }

    /**
     * Always five cells across the width less 8 dp, and cell height is cellWidth + maxIcon / 2.
     * This array differs from the others: index 1 is textSize, index 2 is maxIcon, and there is no
     * width entry.
     */
    public final int[] computeDockSizes(int width, int iconSize) {
        int cellWidth = (width - HomeActivity.Companion.dpToPx(8)) / 5;
        int maxIcon = (int) (((double) cellWidth) / 1.3d);
        int cellHeight = cellWidth - maxIcon + maxIcon / 2 + maxIcon;
        int textSize = maxIcon / 3;
        if (maxIcon <= iconSize) {
            iconSize = maxIcon;
        }
        int textHeight = cellHeight - iconSize;
        return new int[]{cellHeight, textSize, maxIcon, iconSize, textHeight};
    }

    /**
     * Splits the area evenly with no gaps. Text size comes from the smaller side, but textHeight
     * uses cellHeight.
     */
    public final int[] computeSizesForCount(int height, int width, int rows, int columns, int iconSize) {
        int cellHeight = height / rows;
        int cellWidth = width / columns;
        int maxIcon = (int) (((double) Math.min(cellHeight, cellWidth)) / 1.3d);
        if (maxIcon <= iconSize) {
            iconSize = maxIcon;
        }
        return new int[]{cellHeight, maxIcon, (int) (((double) (Math.min(cellHeight, cellWidth) - maxIcon)) / 1.5d), iconSize, cellHeight - iconSize, cellWidth};
    }

    /**
     * Same as computeSizesForCount after removing 2 dp per gap on each axis, edges included.
     */
    public final int[] computeSizesWithPadding(int height, int width, int rows, int columns, int iconSize) {
        HomeActivity.Companion companion = HomeActivity.Companion;
        int cellHeight = (height - companion.dpToPx((rows + 1) * 2)) / rows;
        int cellWidth = (width - companion.dpToPx((columns + 1) * 2)) / columns;
        int maxIcon = (int) (((double) Math.min(cellHeight, cellWidth)) / 1.3d);
        if (maxIcon <= iconSize) {
            iconSize = maxIcon;
        }
        return new int[]{cellHeight, maxIcon, (int) (((double) (Math.min(cellHeight, cellWidth) - maxIcon)) / 1.5d), iconSize, cellHeight - iconSize, cellWidth};
    }

    /**
     * Writes the drawer grid (padded sizes over pageHeight, copied to the HIDED keys) and the home
     * grid (unpadded sizes over homeHeight) in one synchronous commit.
     */
    public final void saveGridSizes(int pageHeight, int homeHeight, int width) {
        AppSettings settings = AppSettings.instance;
        SharedPreferences.Editor edit = settings.getPrefs().edit();
        edit.putInt("HEIGHTOFPAGE", pageHeight);
        int columns = settings.getPrefs().getInt("COLUMNNO", 4);
        int rows = settings.getPrefs().getInt("ROWNO", 5);
        int iconSize = settings.getPrefs().getInt("IMGHEIGHT", 50);
        settings.getPrefs().getInt("TXTHEIGHT", 20);
        int textSize = settings.getPrefs().getInt("TXTSIZE", 10);
        int[] sizes = computeSizesWithPadding(pageHeight, width, rows, columns, iconSize);
        // sizes[3] is already at most iconSize, so iconSize ends equal to it and textHeight equals
        // sizes[4].
        int fittedIconSize = sizes[3];
        if (fittedIconSize < iconSize) {
            iconSize = fittedIconSize;
        }
        int textHeight = sizes[0] - iconSize;
        // Text size is capped at two below the fitted size; a smaller stored value is kept.
        int fittedTextSize = sizes[2] - 2;
        if (fittedTextSize <= textSize) {
            textSize = fittedTextSize;
        }
        edit.putInt("IMGHEIGHT", iconSize);
        edit.putInt("TXTHEIGHT", textHeight);
        edit.putInt("TXTSIZE", textSize);
        edit.putInt("HIDEDIMGHEIGHT", iconSize);
        edit.putInt("HIDEDTXTHEIGHT", textHeight);
        edit.putInt("HIDEDTXTSIZE", textSize);
        int homeColumns = settings.getPrefs().getInt("HOMECOLUMNNO", 4);
        int homeRows = settings.getPrefs().getInt("HOMEROWNO", 5);
        int homeIconSize = settings.getPrefs().getInt("HOMEIMGHEIGHT", 50);
        settings.getPrefs().getInt("HOMETXTHEIGHT", 20);
        int homeTextSize = settings.getPrefs().getInt("HOMETXTSIZE", 10);
        int[] homeSizes = computeSizesForCount(homeHeight, width, homeRows, homeColumns, homeIconSize);
        int fittedHomeIconSize = homeSizes[3];
        if (fittedHomeIconSize < homeIconSize) {
            homeIconSize = fittedHomeIconSize;
        }
        int homeTextHeight = homeSizes[0] - homeIconSize;
        int fittedHomeTextSize = homeSizes[2] - 2;
        int finalHomeTextSize = fittedHomeTextSize <= homeTextSize ? fittedHomeTextSize : homeTextSize;
        edit.putInt("HOMEIMGHEIGHT", homeIconSize);
        edit.putInt("HOMETXTHEIGHT", homeTextHeight);
        edit.putInt("HOMETXTSIZE", finalHomeTextSize);
        edit.commit();
    }
}
