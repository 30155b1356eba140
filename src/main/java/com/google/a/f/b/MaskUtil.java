/*
 * Scores a byte matrix for two mask penalties: long runs of equal cells, and a 1:0:1:1:1:0:1
 * pattern with four clear cells beside it. Both rules scan rows and columns and return an integer,
 * where a higher value is a worse score.
 */
package com.google.a.f.b;

final class MaskUtil {
   // Penalty for runs of five or more equal cells along rows or columns.
   private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean horizontal) {
      int outerLimit;
      int innerLimit;
      // Horizontal mode walks rows, with the outer index as the row, and vertical mode walks
      // columns, so one routine serves both directions.
      if(horizontal) {
         outerLimit = matrix.getHeight();
      } else {
         outerLimit = matrix.getWidth();
      }

      if(horizontal) {
         innerLimit = matrix.getWidth();
      } else {
         innerLimit = matrix.getHeight();
      }

      byte[][] array = matrix.getArray();
      int penalty = 0;

      for(int outer = 0; outer < outerLimit; ++outer) {
         // Starting at -1 lets the first cell, when it is 0 or 1, open a new run.
         byte previous = -1;
         int runLength = 0;

         for(int inner = 0; inner < innerLimit; ++inner) {
            byte cell;
            if(horizontal) {
               cell = array[outer][inner];
            } else {
               cell = array[inner][outer];
            }

            int nextLength;
            if(cell == previous) {
               nextLength = runLength + 1;
            } else {
               if(runLength >= 5) {
                  // A run of n cells, with n at least 5, costs n - 2: five equal cells add 3 and
                  // seven add 5.
                  penalty += runLength - 5 + 3;
               }

               nextLength = 1;
               previous = cell;
            }

            runLength = nextLength;
         }

         // A run that reaches the end of the line is never closed inside the loop, so it is scored
         // here.
         if(runLength >= 5) {
            penalty += runLength - 5 + 3;
         }
      }

      return penalty;
   }

   // True if no cell in [from, to) of the row is set; indices outside the row are ignored.
   private static boolean isWhiteHorizontal(byte[] row, int from, int to) {
      boolean clear = true;
      // to becomes the last index of the half-open range, and the scan walks down from it to from.
      to += -1;

      while(true) {
         if(to < from) {
            clear = true;
            break;
         }

         // Out-of-range indices count as clear; for example, from -2 to 2 checks only cells 1 and
         // 0.
         if(to >= 0 && to < row.length && row[to] == 1) {
            clear = false;
            break;
         }

         --to;
      }

      return clear;
   }

   // True if no cell in rows [from, to) of the column is set; indices outside the array are ignored.
   private static boolean isWhiteVertical(byte[][] array, int column, int from, int to) {
      boolean clear = true;
      to += -1;

      while(true) {
         if(to < from) {
            clear = true;
            break;
         }

         if(to >= 0 && to < array.length && array[to][column] == 1) {
            clear = false;
            break;
         }

         --to;
      }

      return clear;
   }

   static int applyMaskPenaltyRule1(ByteMatrix matrix) {
      return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
   }

   // Counts 1:1:3:1:1 patterns with clear space on one side, horizontally and vertically.
   static int applyMaskPenaltyRule3(ByteMatrix matrix) {
      int count = 0;
      byte[][] array = matrix.getArray();
      int width = matrix.getWidth();
      int height = matrix.getHeight();

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            byte[] row = array[y];
            // x + 6 < width keeps all seven cells inside the row; the clear side checked is x-4 to
            // x-1 or x+7 to x+10.
            if(x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1 && (isWhiteHorizontal(row, x - 4, x) || isWhiteHorizontal(row, x + 7, x + 11))) {
               ++count;
            }

            if(y + 6 < height && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1 && (isWhiteVertical(array, x, y - 4, y) || isWhiteVertical(array, x, y + 7, y + 11))) {
               ++count;
            }
         }
      }

      // Each match scores 40, so three matches give 120.
      return count * 40;
   }
}
