/*
 * Checks PolyominoImage by drawing into new ARGB_8888 bitmaps under Robolectric and reading pixels
 * back. Such bitmaps start with every pixel 0, so 0 in an assert means nothing was drawn there.
 * createBitmaps fills the static pms table, with its flags choosing the slot. Each test therefore
 * calls it before reading pms or calling drawUnit.
 */
package com.solvevex.bagleyd.welltris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import com.solvevex.bagleyd.util.Colour;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolyominoImageTest {
  private static final int BOX = 30;
  /**
   * Opaque, so getColor gives 0xff102030 and compares directly with pixels.
   */
  private static final Colour BACKGROUND = new Colour(0x102030);
  private static final int RED = 0xffff0000;

  private static Bitmap bitmap(int width, int height) {
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
  }

  @Test
  public void createBitmapsFillsTheSlotAndSharesLookalikeMasks() {
    var image = new PolyominoImage();
    image.createBitmaps(true, false, BOX, BACKGROUND);
    assertFalse(image.getPlainPiece());
    var slot = PolyominoImage.pms[0][0];
    // The slot holds one Bitmap for masks that look alike: index 255, with all eight bits, shares
    // it with the four sides alone, since the diagonals add nothing then.
    assertSame(slot[255], slot[PolyominoImage.LEFT | PolyominoImage.DOWN | PolyominoImage.RIGHT | PolyominoImage.UP]);
    assertSame(slot[PolyominoImage.LEFT], slot[PolyominoImage.LEFT | PolyominoImage.LEFT_UP]);
    assertNotEquals(slot[PolyominoImage.LEFT], slot[PolyominoImage.UP]);
    // Mask 0, a cell matching all eight neighbours, has no bitmap.
    assertNull(slot[0]);
    // on the left side: the outer G strip (column 0) is background, the T line (columns 1, 2) transparent
    var left = slot[PolyominoImage.LEFT];
    assertEquals(BACKGROUND.getColor(), left.getPixel(0, BOX / 2));
    assertEquals(0, left.getPixel(1, BOX / 2));
    assertEquals(0, left.getPixel(2, BOX / 2));

    // These flags fill pms[1][1] and turn plainPiece on.
    image.createBitmaps(false, true, BOX, BACKGROUND);
    assertTrue(image.getPlainPiece());
    var plain = PolyominoImage.pms[1][1][255];
    // plain units are a checkerboard inside their borders
    assertEquals(BACKGROUND.getColor(), plain.getPixel(BOX / 2, BOX / 2));
    assertEquals(0, plain.getPixel(BOX / 2 + 1, BOX / 2));
  }

  @Test
  public void drawUnitPaintsEachCellOfAPieceWithItsMask() {
    int[][] t = {{1, 1, 1, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    // cells at the edge differ from outside, filled or not; diagonals count apart from sides
    assertEquals(PolyominoImage.LEFT | PolyominoImage.DOWN | PolyominoImage.UP
        | PolyominoImage.LEFT_DOWN | PolyominoImage.RIGHT_UP | PolyominoImage.LEFT_UP,
        PolyominoImage.polyPixmap(0, 0, t, 4));
    assertEquals(PolyominoImage.UP | PolyominoImage.LEFT_DOWN | PolyominoImage.RIGHT_DOWN
        | PolyominoImage.RIGHT_UP | PolyominoImage.LEFT_UP, PolyominoImage.polyPixmap(1, 0, t, 4));
    assertEquals(PolyominoImage.LEFT | PolyominoImage.DOWN | PolyominoImage.RIGHT
        | PolyominoImage.LEFT_DOWN | PolyominoImage.RIGHT_DOWN, PolyominoImage.polyPixmap(1, 1, t, 4));
    // The empty corner (3, 3) matches its empty neighbours to the left, up and left-up, and
    // differs from the outside on the other five.
    assertEquals(PolyominoImage.RIGHT | PolyominoImage.DOWN | PolyominoImage.RIGHT_DOWN
        | PolyominoImage.LEFT_DOWN | PolyominoImage.RIGHT_UP, PolyominoImage.polyPixmap(3, 3, t, 4));

    var image = new PolyominoImage();
    image.createBitmaps(true, false, BOX, BACKGROUND);
    var board = bitmap(4 * BOX, 4 * BOX);
    var g = new Canvas(board);
    for (int j = 0; j < 4; j++) {
      for (int i = 0; i < 4; i++) {
        if (t[j][i] > 0) {
          // Colour index 0 draws red here, as the RED checks below expect; offsets 0 put cell (i,
          // j) at (i*BOX, j*BOX).
          image.drawUnit(g, false, PolyominoImage.polyPixmap(i, j, t, 4), 0, 0, 0, i, j, BOX, BOX);
        }
      }
    }
    // cell (1, 1): background on its left, right and bottom edges, red just inside them
    assertEquals(BACKGROUND.getColor(), board.getPixel(BOX, BOX + BOX / 2));
    assertEquals(RED, board.getPixel(BOX + 1, BOX + BOX / 2));
    assertEquals(BACKGROUND.getColor(), board.getPixel(2 * BOX - 1, BOX + BOX / 2));
    assertEquals(BACKGROUND.getColor(), board.getPixel(BOX + BOX / 2, 2 * BOX - 1));
    assertEquals(0, board.getPixel(BOX + BOX / 2, 2 * BOX + 1));
    // the join between (1, 0) and (1, 1) has no border
    assertEquals(RED, board.getPixel(BOX + BOX / 2, BOX));

    // the slot read follows makeNextPiece and setPlainPiece
    var next = new Colour(0x00ff00);
    // Green and blue backgrounds for the two new slots let the edge pixel at column 0 show which
    // slot drawUnit read.
    image.createBitmaps(true, true, BOX, next);
    var plain = new Colour(0x0000ff);
    image.createBitmaps(false, false, BOX, plain);
    var cell = bitmap(BOX, BOX);
    g = new Canvas(cell);
    image.setPlainPiece(false);
    // next on with plainPiece off reads the green slot.
    image.drawUnit(g, true, PolyominoImage.LEFT, new Colour(RED), 0, 0, 0, 0, BOX, BOX);
    assertEquals(next.getColor(), cell.getPixel(0, BOX / 2));
    image.setPlainPiece(true);
    // next off with plainPiece on reads the blue slot, repainting the same edge pixel.
    image.drawUnit(g, false, PolyominoImage.LEFT, new Colour(RED), 0, 0, 0, 0, BOX, BOX);
    assertEquals(plain.getColor(), cell.getPixel(0, BOX / 2));
    // With a null canvas the call must return without throwing.
    image.drawUnit(null, false, PolyominoImage.LEFT, 0, 0, 0, 0, 0, BOX, BOX);
  }

  /** Tints of 0xff204080: brighter raises red to 50, darker scales each channel to 80%. */
  private static final int CID = 0xff204080, B = 0xff324080, D = 0xff193366, DD = 0xff142851;

  /** Pixels of the left, top, right and bottom triangles of a 40×40 wall unit. */
  private static int[] wallUnit(boolean plain, int pmid, int draw) {
    var image = new PolyominoImage();
    image.setPlainPiece(plain);
    var unit = bitmap(40, 40);
    image.drawWallUnit(new Canvas(unit), pmid, CID, CID, 0, 0, 0, 0, 40, 0, 40, 40, 40, 0, draw);
    return new int[] {unit.getPixel(6, 26), unit.getPixel(20, 5), unit.getPixel(34, 26), unit.getPixel(20, 35)};
  }

  @Test
  public void drawWallUnitShadesEachDifferingSide() {
    int all = PolyominoImage.LEFT | PolyominoImage.UP | PolyominoImage.RIGHT | PolyominoImage.DOWN;
    // With every side differing and DRAW_COLOR, left and top come out brighter, right darker and
    // bottom darker twice; XOR_COLOR instead lights right and bottom and darkens left and top.
    assertArrayEquals(new int[] {B, B, D, DD}, wallUnit(false, all, PolyominoImage.DRAW_COLOR));
    assertArrayEquals(new int[] {D, DD, B, B}, wallUnit(false, all, PolyominoImage.XOR_COLOR));
    // Adding 256 to pmid darkens the left and brightens the right, leaving top and bottom as with
    // DRAW_COLOR.
    assertArrayEquals(new int[] {D, B, B, DD}, wallUnit(false, 256 + all, PolyominoImage.DRAW_COLOR));
    int[] flat = {CID, CID, CID, CID};
    // A plain piece, or CLEAR_COLOR, leaves every side flat in CID.
    assertArrayEquals(flat, wallUnit(true, all, PolyominoImage.DRAW_COLOR));
    assertArrayEquals(flat, wallUnit(false, all, PolyominoImage.CLEAR_COLOR));
    // a side that matches takes its neighbours' tints only next to a differing side
    assertArrayEquals(new int[] {CID, B, CID, CID}, wallUnit(false, PolyominoImage.UP, PolyominoImage.DRAW_COLOR));

    var border = bitmap(40, 40);
    PolyominoImage.drawWallUnitBorder(new Canvas(border), RED, 0, 0, 5, 5, 30, 0, 35, 35, 30, 0);
    assertTrue(outlined(border.getPixel(20, 5)));
    assertTrue(outlined(border.getPixel(5, 20)));
    // The centre stays 0, so the border outlines the unit without filling it.
    assertEquals(0, border.getPixel(20, 20));
  }

  @Test
  public void clearUnitsPaintsOneCell() {
    var board = bitmap(90, 90);
    // Cell (1, 2), with width 20 and height 10 from (5, 5), covers x 25..44 and y 25..34; the four
    // 0 checks sit one pixel outside each edge.
    PolyominoImage.clearUnits(new Canvas(board), BACKGROUND, 5, 5, 1, 2, 20, 10);
    assertEquals(BACKGROUND.getColor(), board.getPixel(25, 25));
    assertEquals(BACKGROUND.getColor(), board.getPixel(44, 34));
    assertEquals(0, board.getPixel(24, 30));
    assertEquals(0, board.getPixel(45, 30));
    assertEquals(0, board.getPixel(30, 24));
    assertEquals(0, board.getPixel(30, 35));
  }

  @Test
  public void drawBorderPaintsAroundTheRectangle() {
    var screen = bitmap(100, 80);
    // The frame lies just outside the rectangle, on row 19 above, row 70 below and columns 9 and
    // 90; pixels just inside the corners stay 0.
    PolyominoImage.drawBorder(new Canvas(screen), 10, 20, 90, 70);
    assertEquals(0xff404040, screen.getPixel(50, 19));
    assertEquals(0xff404040, screen.getPixel(50, 70));
    assertEquals(0xff404040, screen.getPixel(9, 40));
    assertEquals(0xff404040, screen.getPixel(90, 40));
    assertEquals(0, screen.getPixel(10, 20));
    assertEquals(0, screen.getPixel(89, 69));
  }

  /** Lines are antialiased: a red line over the background or nothing leaves red above half. */
  private static boolean outlined(int pixel) {
    return Color.red(pixel) > 0x80;
  }

  @Test
  public void polygonsFillAndOutline() {
    Point[] square = {new Point(10, 10), new Point(30, 10), new Point(30, 30), new Point(10, 30)};
    var picture = bitmap(80, 80);
    var g = new Canvas(picture);
    // fillPolygon fills in the first colour and outlines in the second, so the inside is
    // background and the top edge red.
    PolyominoImage.fillPolygon(g, BACKGROUND.getColor(), RED, square);
    assertEquals(BACKGROUND.getColor(), picture.getPixel(20, 20));
    assertTrue(outlined(picture.getPixel(20, 10)));
    // The offset overload shifts the square to x 50..70 and only outlines it, so (60, 20) stays 0.
    PolyominoImage.drawPolygon(g, RED, 40, 0, square);
    assertEquals(0, picture.getPixel(60, 20));
    assertTrue(outlined(picture.getPixel(60, 10)));
    PolyominoImage.fillPolygon(g, BACKGROUND.getColor(), RED, 40, 40, square);
    assertEquals(BACKGROUND.getColor(), picture.getPixel(60, 60));
    assertTrue(outlined(picture.getPixel(60, 50)));
    // The offset calls must leave the caller's Point array unmoved.
    assertEquals(10, square[0].x);
    assertEquals(10, square[0].y);
  }

  @Test
  public void simpleBitmapIsAnOpaqueCheckerboard() {
    // The 0x80 alpha is dropped: squares where x + y is even are opaque red and the rest opaque
    // white.
    var board = PolyominoImage.simpleBitmap(3, 2, new Colour(0x80ff0000, true));
    assertEquals(RED, board.getPixel(0, 0));
    assertEquals(0xffffffff, board.getPixel(1, 0));
    assertEquals(RED, board.getPixel(1, 1));
    assertEquals(0xffffffff, board.getPixel(2, 1));
  }

  @Test
  public void coloursAndTints() {
    // colorStrings and colorThings are parallel tables, so a name's index finds its Colour.
    assertEquals(PolyominoImage.colorStrings.length, PolyominoImage.colorThings.length);
    var names = Arrays.asList(PolyominoImage.colorStrings);
    assertEquals(RED, PolyominoImage.colorThings[names.indexOf("Red")].getColor());
    assertEquals(0xffffa500, PolyominoImage.colorThings[names.indexOf("Orange")].getColor());
    assertEquals(0xff7f7f7f, PolyominoImage.colorThings[names.indexOf("Gray")].getColor());
    // brighter lifts a zero channel to 0x32 and leaves 0xff alone.
    assertEquals(0xff3232ff, PolyominoImage.brighter(0xff0000ff));
  }
}
