/*
 * Unit tests pin ByteMatrix and two MaskUtil penalty rules using small grids built from strings of
 * '0' and '1'. grid takes the width from the first row and the height from the row count, and sets
 * each cell with x as the column and y as the row.
 */
package com.google.a.f.b;

import static org.junit.Assert.*;

import org.junit.Test;

/** The byte grid ByteMatrix and its mask-penalty rules MaskUtil. */
public class LibraryPartsTest {
    static ByteMatrix grid(String... rows) {
        ByteMatrix m = new ByteMatrix(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++) m.set(x, y, rows[y].charAt(x) == '1');
        return m;
    }

    @Test
    public void gridIsIndexedXThenYAndClears() {
        ByteMatrix m = new ByteMatrix(3, 2);
        m.set(2, 1, 1);
        m.set(1, 0, true);
        m.set(0, 1, true);
        m.set(0, 1, false);
        assertEquals(1, m.get(2, 1));
        assertEquals(1, m.getArray()[1][2]);
        // Each cell prints as a space plus its value, one line per row; after clear the cells are
        // -1 and print as two spaces.
        assertEquals(" 0 1 0\n 0 0 1\n", m.toString());
        m.clear();
        assertEquals(-1, m.get(2, 1));
        assertEquals("      \n      \n", m.toString());
    }

    @Test
    public void runsOfFiveOrMoreArePenalised() {
        // A run of five scores 3 and each cell beyond five adds 1, so seven zeros give 5; a column
        // of five scores 3 too.
        assertEquals(3, MaskUtil.applyMaskPenaltyRule1(grid("1111100")));
        assertEquals(5, MaskUtil.applyMaskPenaltyRule1(grid("0000000")));
        assertEquals(3, MaskUtil.applyMaskPenaltyRule1(grid("0", "0", "0", "0", "0")));
        assertEquals(0, MaskUtil.applyMaskPenaltyRule1(grid("1101100")));
    }

    @Test
    public void finderLikePatternsNeedClearSpaceOnOneSide() {
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(grid("000010111011111")));
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(grid("111110111010000")));
        assertEquals(0, MaskUtil.applyMaskPenaltyRule3(grid("111110111011111")));
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(grid("1", "0", "1", "1", "1", "0", "1")));
    }
}
