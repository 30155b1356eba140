package com.google.a.f.b;

import static org.junit.Assert.*;

import org.junit.Test;

/** The byte grid b and its mask-penalty rules e. */
public class LibraryPartsTest {
    static b grid(String... rows) {
        b m = new b(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++) m.a(x, y, rows[y].charAt(x) == '1');
        return m;
    }

    @Test
    public void gridIsIndexedXThenYAndClears() {
        b m = new b(3, 2);
        m.a(2, 1, 1);
        m.a(1, 0, true);
        m.a(0, 1, true);
        m.a(0, 1, false);
        assertEquals(1, m.a(2, 1));
        assertEquals(1, m.c()[1][2]);
        assertEquals(" 0 1 0\n 0 0 1\n", m.toString());
        m.d();
        assertEquals(-1, m.a(2, 1));
        assertEquals("      \n      \n", m.toString());
    }

    @Test
    public void runsOfFiveOrMoreArePenalised() {
        assertEquals(3, e.a(grid("1111100")));
        assertEquals(5, e.a(grid("0000000")));
        assertEquals(3, e.a(grid("0", "0", "0", "0", "0")));
        assertEquals(0, e.a(grid("1101100")));
    }

    @Test
    public void finderLikePatternsNeedClearSpaceOnOneSide() {
        assertEquals(40, e.b(grid("000010111011111")));
        assertEquals(40, e.b(grid("111110111010000")));
        assertEquals(0, e.b(grid("111110111011111")));
        assertEquals(40, e.b(grid("1", "0", "1", "1", "1", "0", "1")));
    }
}
