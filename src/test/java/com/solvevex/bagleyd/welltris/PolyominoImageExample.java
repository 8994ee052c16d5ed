/*
 * Renders a sample board to a PNG. createBitmaps first builds the masks for a 24-pixel box on a
 * black background. Each piece is then cut out of the board as a 0/1 grid, so polyPixmap judges
 * its edges against that piece alone, and drawUnit paints each filled cell. A wall unit, its
 * outline, a cleared cell and the frame go onto the same canvas before compress writes the file.
 */
package com.solvevex.bagleyd.welltris;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.solvevex.bagleyd.util.Colour;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part: draws three pieces, a wall unit and the frame of the play area, and
 * writes the picture to target/polyomino-example.png. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PolyominoImageExample {
  @Test
  public void draw() throws Exception {
    final int box = 24, size = 8, left = 16, top = 16;
    var background = new Colour(0x000000);
    var image = new PolyominoImage();
    image.createBitmaps(true, false, box, background);
    // the number of the piece in each cell: an L, a T and a square
    int[][] board = {
        {1, 1, 1, 0, 0, 0, 0, 0},
        {1, 0, 0, 0, 2, 2, 2, 0},
        {0, 0, 0, 0, 0, 2, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 3, 3, 0, 0, 0, 0, 0},
        {0, 3, 3, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0}};
    int[] colours = {0, 16, 29};
    // The screen is the board plus a margin on each side: 2*16 + 8*24 = 224 pixels square.
    var screen = Bitmap.createBitmap(2 * left + size * box, 2 * top + size * box, Bitmap.Config.ARGB_8888);
    var g = new Canvas(screen);
    g.drawColor(background.getColor());
    for (int piece = 1; piece <= colours.length; piece++) {
      var cells = new int[size][size];
      // Cells of other pieces become 0 here, so they count as empty when the mask of a cell is
      // worked out.
      for (int j = 0; j < size; j++) for (int i = 0; i < size; i++) cells[j][i] = board[j][i] == piece ? 1 : 0;
      for (int j = 0; j < size; j++) for (int i = 0; i < size; i++) {
        if (cells[j][i] > 0) {
          image.drawUnit(g, false, PolyominoImage.polyPixmap(i, j, cells, size), colours[piece - 1], left, top, i, j, box, box);
        }
      }
    }
    // a unit of the well's wall, narrower at the bottom, shaded on its four sides
    int wall = PolyominoImage.colorThings[22].getColor();
    image.drawWallUnit(g, 15, wall, background.getColor(), left + 4 * box, top + 5 * box, 0, 0, 72, 0, 60, 48, 48, 0,
        PolyominoImage.DRAW_COLOR);
    PolyominoImage.drawWallUnitBorder(g, 0xffffffff, left + 4 * box, top + 5 * box, 0, 0, 72, 0, 60, 48, 48, 0);
    // the end of the L is cleared, as when its row goes
    PolyominoImage.clearUnits(g, background, left, top, 2, 0, box, box);
    PolyominoImage.drawBorder(g, left, top, left + size * box, top + size * box);

    var file = new File("target/polyomino-example.png");
    try (var out = new FileOutputStream(file)) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(file.getAbsolutePath());
  }
}
