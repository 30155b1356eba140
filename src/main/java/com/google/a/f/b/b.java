package com.google.a.f.b;

import java.lang.reflect.Array;

/**
 * Grid of byte cells stored row-major as a[y][x]. Cells hold 0 or 1, and d() marks them -1;
 * toString prints any other value as blank.
 */
public final class b {
   private final byte[][] a;
   private final int b;
   private final int c;

   public b(int width, int height) {
      super();
      // Height is the outer dimension, so every accessor indexes the row first: a(x, y) reads
      // a[y][x].
      this.a = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{height, width});
      this.b = width;
      this.c = height;
   }

   public final byte a(int x, int y) {
      return this.a[y][x];
   }

   public final int a() {
      return this.c;
   }

   public final int b() {
      return this.b;
   }

   public final void a(int x, int y, int value) {
      this.a[y][x] = (byte)value;
   }

   public final void a(int x, int y, boolean value) {
      byte one = 1;
      byte[] row = this.a[y];
      if(value) {
         // The row was fetched above, so y is no longer needed as an index and is reused to hold
         // the cell value.
         y = one;
      } else {
         y = 0;
      }

      row[x] = (byte)y;
   }

   /**
    * This returns the backing array itself, so writes through it change this grid.
    */
   public final byte[][] c() {
      return this.a;
   }

   // Marks every cell as empty (-1).
   public final void d() {
      for(int y = 0; y < this.c; ++y) {
         for(int x = 0; x < this.b; ++x) {
            this.a[y][x] = -1;
         }
      }
   }

   @Override
   public final String toString() {
      // Sized at two characters per cell, for example 14 for a 3x2 grid. Newlines add one per row,
      // and the builder grows if needed.
      StringBuilder builder = new StringBuilder(this.b * 2 * this.c + 2);
      for(int y = 0; y < this.c; ++y) {
         for(int x = 0; x < this.b; ++x) {
            String cell;
            switch(this.a[y][x]) {
               case 0:
                  cell = " 0";
                  break;
               case 1:
                  cell = " 1";
                  break;
               default:
                  cell = "  ";
                  break;
            }
            builder.append(cell);
         }
         builder.append('\n');
      }
      return builder.toString();
   }
}
