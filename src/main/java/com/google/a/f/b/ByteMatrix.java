package com.google.a.f.b;

import java.lang.reflect.Array;

/**
 * Grid of byte cells stored row-major as bytes[y][x]. Cells hold 0 or 1, and clear() marks them -1;
 * toString prints any other value as blank.
 */
public final class ByteMatrix {
   private final byte[][] bytes;
   private final int width;
   private final int height;

   public ByteMatrix(int width, int height) {
      super();
      // Height is the outer dimension, so every accessor indexes the row first: get(x, y) reads
      // bytes[y][x].
      this.bytes = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{height, width});
      this.width = width;
      this.height = height;
   }

   public final byte get(int x, int y) {
      return this.bytes[y][x];
   }

   public final int getHeight() {
      return this.height;
   }

   public final int getWidth() {
      return this.width;
   }

   public final void set(int x, int y, int value) {
      this.bytes[y][x] = (byte)value;
   }

   public final void set(int x, int y, boolean value) {
      byte[] row = this.bytes[y];
      if(value) {
         // The row was fetched above, so y is no longer needed as an index and is reused to hold
         // the cell value.
         y = 1;
      } else {
         y = 0;
      }

      row[x] = (byte)y;
   }

   /**
    * This returns the backing array itself, so writes through it change this grid.
    */
   public final byte[][] getArray() {
      return this.bytes;
   }

   // Marks every cell as empty (-1).
   public final void clear() {
      for(int y = 0; y < this.height; ++y) {
         for(int x = 0; x < this.width; ++x) {
            this.bytes[y][x] = -1;
         }
      }
   }

   @Override
   public final String toString() {
      // Sized at two characters per cell, for example 14 for a 3x2 grid. Newlines add one per row,
      // and the builder grows if needed.
      StringBuilder builder = new StringBuilder(this.width * 2 * this.height + 2);
      for(int y = 0; y < this.height; ++y) {
         for(int x = 0; x < this.width; ++x) {
            String cell;
            switch(this.bytes[y][x]) {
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
