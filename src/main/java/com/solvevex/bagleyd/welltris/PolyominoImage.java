/*
 * Builds and caches small square bitmaps that decorate one cell of a polyomino according to which
 * of its eight neighbours differ from it, and paints cells, polygons and borders onto an Android
 * Canvas. polyPixmap turns an occupancy grid into an 8-bit neighbour mask. createBitmaps fills one
 * slot of the static pms cache by drawing pattern characters into the data rows through
 * createBitmapPiece, and lets masks that would look alike share a bitmap. drawUnit then fills a
 * cell rectangle with its colour and scales the cached bitmap for that mask over it, so
 * createBitmaps must have run for the same slot first; it also sets plainPiece, which drawUnit
 * reads to pick the slot. drawWallUnit and drawWallUnitBorder outline or shade four-sided wall
 * pieces, using tints made by brighter and darker.
 */
package com.solvevex.bagleyd.welltris;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.solvevex.bagleyd.util.Colour;

/**
 * Instance state is the plainPiece flag and the data rows of the bitmap being built; the bitmap
 * cache and the colour tables are static and shared by every instance.
 */
public class PolyominoImage {
  public static final int SMALL = 16;
  public static final int BIG = 256;
  public static final int NUM_BITMAPS = BIG;
  /**
   * Cache indexed [plain][next][mask]: the first index is 1 for the non-3D style, the second is 1
   * for bitmaps made for the next-piece display, and the third is the neighbour mask 0..255. Many
   * masks can hold the same Bitmap reference, and entries never assigned stay null.
   */
  static Bitmap[][][] pms = new Bitmap[2][2][NUM_BITMAPS];
  /**
   * Values for drawWallUnit's draw argument; only DRAW_COLOR and XOR_COLOR lead to the shaded
   * triangles being drawn.
   */
  static final int CLEAR_COLOR = -3;
  static final int XOR_CLEAR_COLOR = -2;
  static final int XOR_COLOR = -1;
  static final int DRAW_COLOR = 0;
  private static final boolean BG_DARK = true;
  /**
   * Each test reads one bit of a neighbour mask as built by polyPixmap: a set bit means that
   * neighbour differs from the cell.
   */
  static boolean IS_LEFT(int pmid) {return  (pmid & LEFT) != 0; }
  static boolean IS_DOWN(int pmid) {return  (pmid & DOWN) != 0; }
  static boolean IS_RIGHT(int pmid) {return (pmid & RIGHT) != 0; }
  static boolean IS_UP(int pmid) {return    (pmid & UP) != 0; }
  static boolean IS_LEFT_DOWN(int pmid) {return((pmid & LEFT_DOWN) != 0);}
  static boolean IS_RIGHT_DOWN(int pmid) {return((pmid & RIGHT_DOWN) != 0);}
  static boolean IS_RIGHT_UP(int pmid) {return((pmid & RIGHT_UP) != 0);}
  static boolean IS_LEFT_UP(int pmid) {return ((pmid & LEFT_UP) != 0);}
  /**
   * Sides use the low four bits in the order left, down, right, up, and diagonal 0x10<<k lies
   * between side k and side k+1 (LEFT_DOWN between LEFT and DOWN, LEFT_UP between UP and LEFT);
   * drawWallUnit tests bits by these shifts.
   */
  static final int LEFT = 1;
  static final int DOWN = 2;
  static final int RIGHT = 4;
  static final int UP = 8;
  static final int LEFT_DOWN = 16;
  static final int RIGHT_DOWN = 32;
  static final int RIGHT_UP = 64;
  static final int LEFT_UP = 128;
  /**
   * Each returns the mask with that side bit added and every other bit kept.
   */
  public static int CHECKLEFT (int x) { return            (x | LEFT); }
  public static int CHECKDOWN (int x) { return            (x | DOWN); }
  public static int CHECKRIGHT (int x) { return           (x | RIGHT); }
  public static int CHECKUP (int x) { return              (x | UP); }

  /**
   * When true, drawUnit reads the non-3D slot of pms and drawWallUnit skips its shading.
   */
  boolean plainPiece = false;
  private static final boolean LARGE_BELLYBUTTON = false;
  private static final boolean SMALL_BELLYBUTTON = false; // stick with false for Android!

  /**
   * One StringBuilder per pixel row, allocated by createBitmapPiece; the bit helpers below write
   * into it, so they need it allocated and row y at least x+1 chars long.
   */
  StringBuilder data[] = null;

  /**
   * Index 1 ('.') marks a set pixel and index 0 ('*') a reset one; createBitmapPiece turns '.'
   * into its second colour and any other char into the background.
   */
  private static final char[] PATTERN_CHARS = {'*', '.'};
  void SETBIT(int x, int y) {
    data[y].setCharAt(x, PATTERN_CHARS[1]);
  }
  void  RESBIT(int x, int y) {
    data[y].setCharAt(x, PATTERN_CHARS[0]);
  }
  /**
   * Checkerboard: even x+y gives '*' and odd gives '.', so (0,0) is '*' and (1,0) is '.';
   * NOTHALFBIT is the inverse.
   */
  void HALFBIT(int xx, int yy) { if ((xx+yy)%2 == 0) RESBIT(xx, yy); else SETBIT(xx, yy); }
  void NOTHALFBIT(int xx, int yy) { if ((xx+yy)%2 == 0) SETBIT(xx, yy); else RESBIT(xx, yy); }
  /**
   * Sets one anti-diagonal in three: (x+y+2)%3 is 0 at (1,0), (0,1) and (4,0); TWOTHIRDSBIT sets
   * the other two in three.
   */
  void THIRDBIT(int xx, int yy) { if ((xx+yy+2)%3 == 0) SETBIT(xx, yy); else RESBIT(xx, yy); }
  void TWOTHIRDSBIT(int xx, int yy) { if ((xx+yy+2)%3 == 0) RESBIT(xx, yy); else SETBIT(xx, yy); }
  /**
   * Odd rows are fully set; even rows set every other pixel, shifting each two rows (row 0 sets
   * even x, since (x+3)&1 is 1 there, and row 2 sets odd x), so three pixels in four are set.
   */
  void THREEQUARTERSBIT(int xx, int yy) {
    if ((((yy&1) == 1) || ((xx+2+yy/2+1)&1) == 1)) SETBIT(xx, yy); else RESBIT(xx, yy);
  }

  /**
   * G is the outer margin and grows by one per 45 pixels (boxsize 32 gives 1, 90 gives 3); T, R
   * and RT are 1 up to boxsize 12, and at boxsize 32 they are 2, 5 and 3.
   */
  static int G(int boxsize) {return (boxsize/45+1);}
  static int T(int boxsize) {return boxsize<=12?1:G(boxsize*2);}
  static int R(int boxsize) {return boxsize<=12?1:G(boxsize*6);}
  static int RT(int boxsize) {return boxsize<=12?1:G(boxsize*3);}
  // RR - what remains inside border
  static int RR() {return 0;}

  /**
   * Names line up by index with colorThings, 55 entries each; the trailing hex comments give the
   * index of each row's first names.
   */
  static String[] colorStrings = {
    "Red", "Green", "Blue", "Yellow", "Magenta", "Cyan", "FireBrick", "GreenYellow", // 0 1 2 3 4 5 6 7 (8)
    "SlateBlue", "Khaki", "Plum", "Violet", "DarkTurquoise", "Gold", "Orchid", "Turquoise", // 8 9 A B C D E F (16)
    "Orange", "OrangeRed", "VioletRed", "BlueViolet", "SeaGreen", "Pink", "ForestGreen", "SkyBlue", // 10 11 12 13 14 15 16 17 (24)
    "Coral", "Wheat", "Goldenrod", "IndianRed", "SpringGreen", "CornflowerBlue", "Thistle", "Aquamarine", // 18 19 1A 1B 1C 1D 1E 1F (32)
    "CadetBlue", "LightSteelBlue", "NavyBlue", "SteelBlue", "YellowGreen", "DarkViolet", "MediumSeaGreen", "DarkSlateGray", // 20 21 22 23 24 25 26 27 (40)
    "White", "MediumVioletRed", "Sienna", "MediumAquamarine", "MediumBlue", "Navy", "DarkOliveGreen", "DarkGreen", // 28 29 2A 2B 2C 2D 2E 2F (48)
    "DimGray", "Tan", "MediumTurquoise", "DarkSlateBlue", "Maroon", "Gray",  "Black" // 30 31 32 33 34 35 36 (55)
    };
  /**
   * Entry k is the colour drawUnit(…, int cid, …) paints for index k, so cid must lie in 0..54;
   * entries are given either as packed ARGB ints or as three components.
   */
  static Colour[] colorThings = {new Colour(0xffff0000),new Colour(0xff00ff00),new Colour(0xff0000ff),new Colour(0xffffff00),new Colour(0xffff00ff),new Colour(0xff00ffff),
                            new Colour(178, 34, 34),new Colour(173, 255, 47),
                            new Colour(131, 111, 255),new Colour(255, 246, 143),new Colour(255, 187, 255),new Colour(238, 130, 238),new Colour(0, 206, 209),new Colour(255, 215, 0),new Colour(218, 112, 214),new Colour(0, 229, 238),
                            new Colour(255, 165, 0),new Colour(255, 69, 0),new Colour(208, 32, 144),new Colour(138, 43, 226),new Colour(78, 238, 148),new Colour(238, 169, 184),new Colour(34, 139, 34),new Colour(126, 192, 238),
                            new Colour(255, 127, 80),new Colour(245, 222, 179),new Colour(218, 165, 32),new Colour(205, 92, 92),new Colour(  0, 238, 118),new Colour(100, 149, 237),new Colour(216, 191, 216),new Colour(127, 255, 212),
                            new Colour(95, 158, 160),new Colour(176, 196, 222),new Colour(  0, 0, 128),new Colour(70, 130, 180),new Colour(154, 205, 50),new Colour(148, 0, 211),new Colour(60, 179, 113),new Colour(151, 255, 255),
                            new Colour(0xffffffff),new Colour(199, 21, 133),new Colour(238, 121, 66),new Colour(102, 205, 170),new Colour(  0, 0, 0xd0),new Colour(  0, 0, 0xb1),new Colour(85, 107, 47),new Colour(0, 100, 0),
                            new Colour(170, 170, 170),new Colour(210, 180, 140),new Colour(72, 209, 204),new Colour(72, 61, 139),new Colour(176, 48, 96),new Colour(0xff7f7f7f),new Colour(0xff000000)};

  // neighbour masks that get a bitmap of their own; -1 ends the list
  static int[] imagesNeeded = {255,240,97,148,
    56, 194, 65, 132,
    24,130,33,20,
    40,66,1,
    4,8,2,
    112,224,176,208,
    41,67,28, 134,
    9,3,12, 6,
    5, 10,14, 11, 7, 13,
    -1};

  /**
   * Gives 1 for a filled cell, 0 for an empty one and -2 outside the width by width square; as -2
   * equals neither, a cell on the grid edge gets the bit for each side that points out of the
   * grid. Both coordinates are checked against width, so the grid is taken as square.
   */
  static int ARR(int xx, int yy, int array[][], int width) {return ((xx >= 0)&&(xx < width)&&(yy >=0)&&(yy < width))?((array[yy][xx]>0)?1:0):-2;}
  // mask of the neighbours whose state differs from this cell
  static int polyPixmap(int xx, int yy, int pixmap[][], int width) {
    // Rows grow downward, so DOWN compares row yy+1. A lone filled cell among empty ones, or in a
    // grid corner, gives 255; a filled cell whose only filled neighbour is on its right gives
    // 255-RIGHT = 251.
    int pmid = 0;
    if (ARR(xx, yy, pixmap,width) != ARR(xx-1,yy, pixmap, width)) pmid |= LEFT;
    if (ARR(xx, yy, pixmap,width) != ARR(xx,yy+1, pixmap, width)) pmid |= DOWN;
    if (ARR(xx, yy, pixmap,width) != ARR(xx+1,yy, pixmap, width)) pmid |= RIGHT;
    if (ARR(xx, yy, pixmap,width) != ARR(xx,yy-1, pixmap, width)) pmid |= UP;
    if (ARR(xx, yy, pixmap,width) != ARR(xx-1,yy+1, pixmap, width)) pmid |= LEFT_DOWN;
    if (ARR(xx, yy, pixmap,width) != ARR(xx+1,yy+1, pixmap, width)) pmid |= RIGHT_DOWN;
    if (ARR(xx, yy, pixmap,width) != ARR(xx+1,yy-1, pixmap, width)) pmid |= RIGHT_UP;
    if (ARR(xx, yy, pixmap,width) != ARR(xx-1,yy-1, pixmap, width)) pmid |= LEFT_UP;
    return pmid;
  }

  /**
   * The path starts at pa[0], runs through every point (the first lineTo repeats the start) and
   * returns to pa[0], closing the outline; pa needs at least one point.
   */
  public static void drawPoly(Canvas g, Paint paint, Point [] pa)
  {
    var p = new Path();
    p.moveTo(pa[0].x, pa[0].y);
    for (Point point : pa) {
      p.lineTo(point.x, point.y);
    }
    p.lineTo(pa[0].x, pa[0].y);
    g.drawPath(p, paint);
  }

  /**
   * Outline only, with a fresh Paint per call and its default stroke width.
   */
  public static void drawPolygon(Canvas g, int lineColor, Point[] pa)
  {
    var p = new Paint();
    p.setColor(lineColor);
    p.setStyle(Paint.Style.STROKE);
    drawPoly(g, p, pa);
  }

  /**
   * The fill is drawn first and the outline second, so the outline colour lies on top of the
   * fill's edge.
   */
  public static void fillPolygon(Canvas g, int fillColor, int lineColor, Point[] pa) {
    var p = new Paint();
    p.setColor(fillColor);
    p.setStyle(Paint.Style.FILL);
    drawPoly(g, p, pa);
    p.setColor(lineColor);
    p.setStyle(Paint.Style.STROKE);
    drawPoly(g, p, pa);
  }

  /**
   * Works on translated copies so the caller's offset shape can be reused at other places; cid and
   * bid are ARGB ints here, not colour indexes.
   */
  static void fillPolygon(Canvas g, int cid, int bid, int x, int y, Point[] pa) {
    var t = new Point[pa.length];
    for(int i=0;i<pa.length;i++) {t[i] = new Point(); t[i].x = pa[i].x+x; t[i].y = pa[i].y+y;}
    fillPolygon(g, cid, bid, t);
  }

  /**
   * Same translation as the fill variant, outline only.
   */
  static void drawPolygon(Canvas g, int cid, int x, int y, Point[] pa) {
    var t = new Point[pa.length];
    for(int i=0;i<pa.length;i++) {t[i] = new Point(); t[i].x = pa[i].x+x; t[i].y = pa[i].y+y;}
    drawPolygon(g, cid, t);
  }

  /**
   * Raises any colour channel below 50 to 50 and keeps the rest and the alpha, so 0xffff0000
   * becomes 0xffff3232. The signed shift makes a negative for alpha from 0x80 up, but shifting it
   * back by 24 restores the same top byte.
   */
  static int brighter(int color) {
    int a = (color&0xff000000)>>24;
    int r = (color&0x00ff0000)>>16;
    int gr= (color&  0xff00)>>8;
    int b = (color& 0x0ff);
    int above = 50;
    if (r >= 0 && r < above) r = above;
    if (gr>= 0 && gr< above) gr= above;
    if (b >= 0 && b < above) b = above;
    return ((a<<24)+(r<<16)+(gr<<8)+b);
  }

  /**
   * Scales each colour channel by 0.8, dropping the fraction, so (100, 100, 200) becomes (80, 80,
   * 160); alpha is kept the same way as in brighter.
   */
  static int darker(int color) {
    int a = (color&0xff000000)>>24;
    int r = (color&0x00ff0000)>>16;
    int gr= (color&  0xff00)>>8;
    int b = (color& 0x0ff);
    r = (int)(r * 0.80);
    gr= (int)(gr* 0.80);
    b = (int)(b * 0.80);
    return ((a<<24)+(r<<16)+(gr<<8)+b);
  }

  /**
   * Fills a quadrilateral in cid outlined in bid, then, in the two colour modes and when
   * plainPiece is false, paints shaded triangles from its sides toward its centre, chosen by the
   * side and diagonal bits of pmid.
   */
  void drawWallUnit(Canvas g, int pmid, int cid, int bid, int x, int y,
                    int ulx, int uly, int base_x, int base_y,
                    int lrx, int lry, int plateau_x, int plateau_y,
                    int draw) {
    final int MAX_SIDES = 4;
    Point[] tPoly = new Point[MAX_SIDES];
    for(int i=0;i<MAX_SIDES;i++) tPoly[i] = new Point();
    // Corners are built as steps from the previous one: corner 0 is (x+ulx, y+uly), corner 1 adds
    // base, corner 2 lands on (x+lrx, y+lry), and corner 3 steps back by plateau. With all of x,
    // y, ulx, uly at 0, base (10,0), lr (10,10) and plateau (10,0), the corners are (0,0), (10,0),
    // (10,10), (0,10).
    tPoly[0].x = x; tPoly[0].y = y;
    tPoly[1].x = base_x; tPoly[1].y = base_y;
    tPoly[2].x = lrx-base_x-ulx; tPoly[2].y = lry-base_y-uly;
    tPoly[3].x = -plateau_x; tPoly[3].y = -plateau_y;
    for(int i=0;i<MAX_SIDES;i++) {
      tPoly[i].x += ((i>0) ? tPoly[i-1].x : ulx);
      tPoly[i].y += ((i>0) ? tPoly[i-1].y : uly);
    }
    fillPolygon(g, cid, bid, tPoly);
    if ((draw == DRAW_COLOR || draw == XOR_COLOR) && (!(plainPiece))) {
      Point[] nt = new Point[MAX_SIDES];
      Point[] pt = new Point[MAX_SIDES];
      int midx = 0, midy = 0;
      int[] tint = new int[MAX_SIDES];
      // XOR mode and a pmid above 256 each change which corner slots get the lighter and which the
      // darker tints of cid.
      if (draw == XOR_COLOR) {
        if (pmid > 256) {
          tint[0] = brighter(cid);
          tint[3] = brighter(brighter(cid));
          tint[2] = darker(cid);
          tint[1] = darker(darker(cid));
        } else {
          tint[2] = brighter(cid);
          tint[3] = brighter(brighter(cid));
          tint[0] = darker(cid);
          tint[1] = darker(darker(cid));
        }
      } else {
        if (pmid > 256) {
          tint[2] = brighter(cid);
          tint[1] = brighter(brighter(cid));
          tint[0] = darker(cid);
          tint[3] = darker(darker(cid));
        } else {
          tint[0] = brighter(cid);
          tint[1] = brighter(brighter(cid));
          tint[2] = darker(cid);
          tint[3] = darker(darker(cid));
        }
      }
      // The centre is the integer average of the four corners; nt[k] below is the midpoint of the
      // edge from corner k to corner k+1, and nt[3] is the edge back to corner 0.
      for(int i=0;i<MAX_SIDES;i++) {
        midx += tPoly[i].x;
        midy += tPoly[i].y;
      }
      midx /= MAX_SIDES;
      midy /= MAX_SIDES;
      for(int i=0;i<MAX_SIDES;i++) {
        nt[i] = new Point();
        pt[i] = new Point();
      }
      for(int i=0;i<MAX_SIDES-1;i++) {
        nt[i].x = (tPoly[i+1].x+tPoly[i].x)/2; nt[i].y = (tPoly[i+1].y+tPoly[i].y)/2;
      }
      nt[MAX_SIDES-1].x = (tPoly[0].x+tPoly[MAX_SIDES-1].x)/2; nt[MAX_SIDES-1].y = (tPoly[0].y+tPoly[MAX_SIDES-1].y)/2;
      // shade each side towards the middle point, or half of it next to a corner
      for(int i=0;i<MAX_SIDES;i++) {
        // Side i runs from corner i3 to corner i; invi maps i = 0, 1, 2, 3 to the side bits LEFT,
        // UP, RIGHT, DOWN, invi3 and invi1 are the sides on either side of it, and 0x10<<k is the
        // diagonal after side k.
        int   invi = (MAX_SIDES-i)%MAX_SIDES,
            invi1= (MAX_SIDES-i+3)%MAX_SIDES,
            invi3= (MAX_SIDES-i+1)%MAX_SIDES,
            i1 = (i+1)%MAX_SIDES,
            i3 = (i+3)%MAX_SIDES;

        // With that side's bit set, the whole triangle from corner i3 through corner i to the
        // centre takes tint[i].
        if ((pmid & (1<<invi)) != 0) {
          pt[0].x = tPoly[i3].x; pt[0].y = tPoly[i3].y;
          pt[1].x = tPoly[i].x;  pt[1].y = tPoly[i].y;
          pt[2].x = midx;        pt[2].y = midy;
          pt[3].x = tPoly[i3].x; pt[3].y = tPoly[i3].y;
          fillPolygon(g, tint[i], tint[i], pt);
        } else {
          // Otherwise each half of the side, split at its midpoint nt[i3], is shaded only when the
          // neighbouring side or diagonal on that end differs: the half at corner i3 with
          // tint[i3], the half at corner i with tint[i1].
          if ((pmid & (1<<invi3)) != 0 || (pmid&(0x10<<invi)) != 0) {
            pt[0].x = tPoly[i3].x; pt[0].y = tPoly[i3].y;
            pt[1].x = midx;        pt[1].y = midy;
            pt[2].x = nt[i3].x;    pt[2].y = nt[i3].y;
            pt[3].x = tPoly[i3].x; pt[3].y = tPoly[i3].y;
            fillPolygon(g, tint[i3], tint[i3], pt);
          }
          if ((pmid & (1<<invi1)) != 0 || (pmid&(0x10<<invi1)) != 0) {
            pt[0].x = tPoly[i].x;  pt[0].y = tPoly[i].y;
            pt[1].x = midx;        pt[1].y = midy;
            pt[2].x = nt[i3].x;    pt[2].y = nt[i3].y;
            pt[3].x = tPoly[i].x;  pt[3].y = tPoly[i].y;
            fillPolygon(g, tint[i1], tint[i1], pt);
          }
        }
      }
    }
  }
  /**
   * Uses the same corner construction as drawWallUnit, but only outlines the shape in cid.
   */
  static void drawWallUnitBorder(Canvas g, int cid, int x, int y,
                                 int ulx, int uly, int base_x, int base_y,
                                 int lrx, int lry, int plateau_x, int plateau_y) {
    Point[] tPoly = new Point[4];
    final int MAX_SIDES = 4;
    for(int i=0;i<MAX_SIDES;i++) tPoly[i] = new Point();
    tPoly[0].x = x; tPoly[0].y = y;
    tPoly[1].x = base_x; tPoly[1].y = base_y;
    tPoly[2].x = lrx-base_x-ulx; tPoly[2].y = lry-base_y-uly;
    tPoly[3].x = -plateau_x; tPoly[3].y = -plateau_y;
    for(int i=0;i<MAX_SIDES;i++) {tPoly[i].x += ((i>0) ? tPoly[i-1].x : ulx); tPoly[i].y += ((i>0) ? tPoly[i-1].y : uly);}
    drawPolygon(g, cid, tPoly);
  }

  /**
   * Cell (i, j) of a grid with width by height cells offset by (x, y): i=2, j=3, width=height=20,
   * x=5, y=10 gives (45,70)-(65,90). The rectangle is filled with cid and the cached bitmap is
   * scaled over it; masks above 255 wrap through %BIG (257 uses slot 1). A null canvas draws
   * nothing, and a null cache entry leaves only the colour.
   */
  void drawUnit(Canvas g, boolean makeNextPiece, int pmid, Colour cid, int x, int y, int i, int j, int width, int height) {
    final int cplain = plainPiece ? 1 : 0;
    final int cnext = makeNextPiece ? 1 : 0;
    if (g != null) {
      Paint p = new Paint();
      Rect r = new Rect();
      p.setColor(cid.getColor());
      r.set(width*i+x, height*j+y, (i+1)*width+x, (j+1)*height+y);
      g.drawRect(r,p);
      var pm = pms[cplain][cnext][pmid%BIG];
      if (pm != null) {
        g.drawBitmap(pm, null, r, null);
      }
    }
  }
  /**
   * cid is an index into colorThings, valid from 0 to 54.
   */
  void drawUnit(Canvas g, boolean makeNextPiece, int pmid, int cid, int x, int y, int i, int j, int width, int height) {
    drawUnit(g, makeNextPiece, pmid, colorThings[cid], x, y, i, j, width, height);
  }

  /**
   * Paints the same cell rectangle as drawUnit in a plain colour with no bitmap; unlike drawUnit
   * it draws on g without a null check.
   */
  public static void clearUnits(Canvas g, Colour cid, int x, int y, int i, int j, int width, int height) {
    Paint p = new Paint();
    Rect r = new Rect();
    p.setColor(cid.getColor());
    r.set(width*i+x, height*j+y, (i+1)*width+x, (j+1)*height+y);
    g.drawRect(r, p);
  }

  /**
   * Here width and height are the right and bottom coordinates of the inner area, not sizes. On a
   * 100 by 200 canvas with inner area (10,20)-(90,180), the grey strips are (0,0,100,20),
   * (0,180,100,200), (0,20,10,180) and (90,20,100,180).
   */
  public static void drawBorder(Canvas g, int x, int y, int width, int height) {
    var p = new Paint();
    var r = new Rect();
    p.setColor(0xff404040);
    r.set(0, 0, g.getWidth(), y);
    g.drawRect(r, p);
    r.set(0, height, g.getWidth(), g.getHeight());
    g.drawRect(r, p);
    r.set(0, y, x, height);
    g.drawRect(r, p);
    r.set(width, y, g.getWidth(), height);
    g.drawRect(r, p);
  }

  void setPlainPiece(boolean n) {
    plainPiece = n;
  }
  boolean getPlainPiece() {
    return plainPiece;
  }

  /**
   * Builds a boxsize by boxsize bitmap for one neighbour mask by drawing '.' and '*' into fresh
   * data rows, replacing any earlier rows, and then turning the chars into pixels.
   */
  Bitmap createBitmapPiece(int pmid, boolean use3D, int boxsize, Colour backgroundcolor) {
    var cc = new Colour[]{backgroundcolor, new Colour(0, true)};

    // Every pixel starts as '.', so any pixel no rule below touches ends up in the second colour.
    char[] rowChars = new char[boxsize];
    for(int i=0;i<boxsize;i++) rowChars[i] = PATTERN_CHARS[1];
    data = new StringBuilder[boxsize];
    for(int i=0;i<boxsize;i++) data[i] = new StringBuilder(new String(rowChars));

    Bitmap bitmap;
    if (data == null) { System.out.println("No images"); bitmap = null;} else {
      // In 3D mode the square is split by its two diagonals into top, left, right and bottom
      // triangles. A triangle whose side has an edge gets that side's density (top all '.', left
      // two thirds, right half, bottom one third); a triangle without one is split at the half-way
      // line between the shades of its two neighbours. The first matching branch wins, so pixels
      // on a diagonal take the earlier shade.
      for(int sy=0;sy<boxsize;sy++) for(int sx=0;sx<boxsize;sx++)
        if (!use3D)
        {
          // Plain style: the whole square becomes the HALFBIT checkerboard before the edges are
          // drawn.
          HALFBIT(sx, sy);
        }
        else {
          // shade the four sides of the unit differently
          if ((sx >= sy && sx <= boxsize - sy - 1 && IS_UP(pmid)) || (sx <= sy && sx <= boxsize - sy - 1 && sy < boxsize/2 && !IS_LEFT(pmid)) || (sx >= sy && sx >= boxsize - sy - 1 && sy < boxsize/2 && !IS_RIGHT(pmid)))
            SETBIT(sx, sy);
          else
            if (
                (sx <= sy && sx <= boxsize - sy - 1 && IS_LEFT(pmid)) || (sx >= sy && sx <= boxsize - sy - 1 && sx < boxsize/2 && !IS_UP(pmid))
                    || (sx <= sy && sx >= boxsize - sy - 1 && sx < boxsize/2 && !IS_DOWN(pmid))
            )
              TWOTHIRDSBIT(sx, sy);
            else
              if ((sx >= sy && sx >= boxsize - sy - 1 && IS_RIGHT(pmid)) || (sx >= sy && sx <= boxsize - sy - 1 && sx >= boxsize/2 && !IS_UP(pmid))
                  || (sx <= sy && sx >= boxsize - sy - 1 && sx >= boxsize/2 && !IS_DOWN(pmid))
              )
                HALFBIT(sx, sy);
              else
                if ((sx <= sy && sx >= boxsize - sy - 1 && IS_DOWN(pmid)) || (sx <= sy && sx <= boxsize - sy - 1 && sy >= boxsize/2 && !IS_LEFT(pmid))
                    || (sx >= sy && sx >= boxsize - sy - 1 && sy >= boxsize/2 && !IS_RIGHT(pmid))
                )
                  THIRDBIT(sx, sy);
        }
      // For each side with an edge, a '.' line T pixels thick is drawn starting G pixels in from
      // it; the block below then resets the outer G pixels to '*'. At boxsize 32 that gives column
      // 0 '*' and columns 1 and 2 '.'. The corner steps after these overwrite both.
      if (IS_LEFT(pmid)) for(int sy=0;sy<boxsize;sy++) for(int sx=G(boxsize);sx<G(boxsize)+T(boxsize);sx++) SETBIT(sx,sy);
      if (IS_RIGHT(pmid)) for(int sy=0;sy<boxsize;sy++) for(int sx=G(boxsize);sx<G(boxsize)+T(boxsize);sx++) SETBIT(boxsize-1-sx,sy);
      if (IS_UP(pmid)) for(int sx=0;sx<boxsize;sx++) for(int sy=G(boxsize);sy<G(boxsize)+T(boxsize);sy++) SETBIT(sx,sy);
      if (IS_DOWN(pmid)) for(int sx=0;sx<boxsize;sx++) for(int sy=G(boxsize);sy<G(boxsize)+T(boxsize);sy++) SETBIT(sx,boxsize-1-sy);

      if (IS_LEFT(pmid)) for(int sy=0;sy<boxsize;sy++) for(int sx=0;sx<G(boxsize);sx++) RESBIT(sx,sy);
      if (IS_RIGHT(pmid)) for(int sy=0;sy<boxsize;sy++) for(int sx=0;sx<G(boxsize);sx++) RESBIT(boxsize-1-sx,sy);
      if (IS_UP(pmid)) for(int sx=0;sx<boxsize;sx++) for(int sy=0;sy<G(boxsize);sy++) RESBIT(sx,sy);
      if (IS_DOWN(pmid)) for(int sx=0;sx<boxsize;sx++) for(int sy=0;sy<G(boxsize);sy++) RESBIT(sx,boxsize-1-sy);
      // Where two edge sides meet, the inner corner is bevelled. At boxsize 32 (G=1, R=5, RT=3),
      // the pixels with x, y at least 1 and x+y at most 7 are touched: those with x+y at most 4
      // become '*' and those with x+y from 5 to 7 become '.'.
      if (IS_LEFT(pmid) && IS_UP(pmid)) for(int sx=G(boxsize);sx<=G(boxsize)+R(boxsize);sx++) for(int sy=G(boxsize);sy<=R(boxsize)+G(boxsize)*2-sx;sy++) if (sx+sy > R(boxsize)+G(boxsize)*2-RT(boxsize)) SETBIT(sx,sy); else RESBIT(sx, sy);
      if (IS_LEFT(pmid) && IS_DOWN(pmid)) for(int sx=G(boxsize);sx<=G(boxsize)+R(boxsize);sx++) for(int sy=G(boxsize);sy<=R(boxsize)+G(boxsize)*2-sx;sy++) if (sx+sy > R(boxsize)+G(boxsize)*2-RT(boxsize)) SETBIT(sx,boxsize-1-sy); else RESBIT(sx,boxsize-1-sy);
      if (IS_RIGHT(pmid) && IS_UP(pmid)) for(int sx=G(boxsize);sx<=G(boxsize)+R(boxsize);sx++) for(int sy=G(boxsize);sy<=R(boxsize)+G(boxsize)*2-sx;sy++) if (sx+sy > R(boxsize)+G(boxsize)*2-RT(boxsize)) SETBIT(boxsize-1-sx,sy); else RESBIT(boxsize-1-sx,sy);
      if (IS_RIGHT(pmid) && IS_DOWN(pmid)) for(int sx=G(boxsize);sx<=G(boxsize)+R(boxsize);sx++) for(int sy=G(boxsize);sy<=R(boxsize)+G(boxsize)*2-sx;sy++) if (sx+sy > R(boxsize)+G(boxsize)*2-RT(boxsize)) SETBIT(boxsize-1-sx,boxsize-1-sy); else RESBIT(boxsize-1-sx,boxsize-1-sy);

      // When only the diagonal neighbour differs, a G by G corner square is reset to '*' and edged
      // on its inner sides by an L of '.' lines T pixels thick.
      if (!IS_LEFT(pmid) && !IS_UP(pmid) && IS_LEFT_UP(pmid)) {
        for(int sx=0;sx<G(boxsize);sx++) for(int sy=0;sy<G(boxsize);sy++) RESBIT(sx, sy);
        for(int sx=G(boxsize);sx<G(boxsize)+T(boxsize);sx++) for(int sy=0;sy<G(boxsize);sy++) SETBIT(sx, sy);
        for(int sx=0;sx<G(boxsize)+T(boxsize);sx++) for(int sy=G(boxsize);sy<G(boxsize)+T(boxsize);sy++) SETBIT(sx, sy);
      }
      if (!IS_LEFT(pmid) && !IS_DOWN(pmid) && IS_LEFT_DOWN(pmid)) {
        for(int sx=0;sx<G(boxsize);sx++) for(int sy=0;sy<G(boxsize);sy++) RESBIT(sx, boxsize-1-sy);
        for(int sx=G(boxsize);sx<G(boxsize)+T(boxsize);sx++) for(int sy=0;sy<G(boxsize);sy++) SETBIT(sx, boxsize-1-sy);
        for(int sx=0;sx<G(boxsize)+T(boxsize);sx++) for(int sy=G(boxsize);sy<G(boxsize)+T(boxsize);sy++) SETBIT(sx, boxsize-1-sy);
      }
      if (!IS_RIGHT(pmid) && !IS_UP(pmid) && IS_RIGHT_UP(pmid)) {
        for(int sx=0;sx<G(boxsize);sx++) for(int sy=0;sy<G(boxsize);sy++) RESBIT(boxsize-1-sx, sy);
        for(int sx=G(boxsize);sx<G(boxsize)+T(boxsize);sx++) for(int sy=0;sy<G(boxsize);sy++) SETBIT(boxsize-1-sx, sy);
        for(int sx=0;sx<G(boxsize)+T(boxsize);sx++) for(int sy=G(boxsize);sy<G(boxsize)+T(boxsize);sy++) SETBIT(boxsize-1-sx, sy);
      }
      if (!IS_RIGHT(pmid) && !IS_DOWN(pmid) && IS_RIGHT_DOWN(pmid)) {
        for(int sx=0;sx<G(boxsize);sx++) for(int sy=0;sy<G(boxsize);sy++) RESBIT(boxsize-1-sx, boxsize-1-sy);
        for(int sx=G(boxsize);sx<G(boxsize)+T(boxsize);sx++) for(int sy=0;sy<G(boxsize);sy++) SETBIT(boxsize-1-sx, boxsize-1-sy);
        for(int sx=0;sx<G(boxsize)+T(boxsize);sx++) for(int sy=G(boxsize);sy<G(boxsize)+T(boxsize);sy++) SETBIT(boxsize-1-sx, boxsize-1-sy);
      }
      // In 3D, each quadrant with no side or diagonal bit toward it is overwritten with the
      // THREEQUARTERSBIT pattern, replacing the triangle shading there; for mask 0 that covers the
      // whole square, since the two loop halves together span 0..boxsize-1.
      if (use3D) {
        if (!IS_LEFT(pmid) && !IS_UP(pmid) && !IS_LEFT_UP(pmid))
          for(int sx=0;sx<boxsize/2-RR();sx++) for(int sy=0;sy<boxsize/2-RR();sy++) THREEQUARTERSBIT(sx, sy);
        if (!IS_LEFT(pmid) && !IS_DOWN(pmid) && !IS_LEFT_DOWN(pmid))
          for(int sx=0;sx<boxsize/2-RR();sx++) for(int sy=boxsize/2+RR();sy<boxsize;sy++) THREEQUARTERSBIT(sx, sy);
        if (!IS_RIGHT(pmid) && !IS_UP(pmid) && !IS_RIGHT_UP(pmid))
          for(int sx=boxsize/2+RR();sx<boxsize;sx++) for(int sy=0;sy<boxsize/2-RR();sy++) THREEQUARTERSBIT(sx, sy);
        if (!IS_RIGHT(pmid) && !IS_DOWN(pmid) && !IS_RIGHT_DOWN(pmid))
          for(int sx=boxsize/2+RR();sx<boxsize;sx++) for(int sy=boxsize/2+RR();sy<boxsize;sy++) THREEQUARTERSBIT(sx, sy);
      }
      // Pixels go row-major at x + y*boxsize, the layout Bitmap.createBitmap expects; '.' takes
      // cc[1] and anything else the background.
      int[] image_pixels = new int[boxsize*boxsize];
      for (int y = 0; y < boxsize; y++) {
        for (int x = 0; x < boxsize; x++) {
          var current = this.data[y].charAt(x);
          image_pixels[x + y * boxsize] = ((current == '.')?cc[1]:cc[0]).getColor();
        }
      }
      bitmap = Bitmap.createBitmap(image_pixels, boxsize, boxsize, Bitmap.Config.ARGB_8888);
    }
    return bitmap;
  }

  /**
   * Fills one slot of the pms cache for a style and a next-piece flag, and sets plainPiece so that
   * later drawUnit calls read the same slot. On a null bitmap it prints and returns early, leaving
   * later entries as they were.
   */
  void createBitmaps(boolean use3D, boolean makeNextPiece, int boxsize, Colour backgroundcolor) {
    final int cplain = use3D ? 0 : 1;
    final int cnext = makeNextPiece ? 1 : 0;
    this.plainPiece = !use3D;
    // Mask 255 is built first because every mask with all four side bits is pointed at it.
    if ((pms[cplain][cnext][255] = createBitmapPiece(255, use3D, boxsize, backgroundcolor)) == null) { System.out.println("null: "+255); return;}
    // masks that look the same as a simpler one share its bitmap
    for (int i = 0; i < 255; i++) {
      // The loop runs upward and each alias clears one bit, so it points at a smaller mask that
      // has already been handled: 137 (LEFT_UP, UP, LEFT) takes the entry for 9, and 15 takes 255.
      if (IS_UP(i) && IS_DOWN(i) && IS_LEFT(i) && IS_RIGHT(i)) {
        pms[cplain][cnext][i] = pms[cplain][cnext][255];
        continue;
      }
      // A diagonal bit changes nothing when either adjacent side bit is set, since
      // createBitmapPiece draws the diagonal notch and the 3D quadrant fill only when both
      // adjacent sides are clear.
      if (IS_LEFT_UP(i) && (IS_LEFT(i) || IS_UP(i))) {
        pms[cplain][cnext][i] = pms[cplain][cnext][i & (~LEFT_UP)];
        continue;
      }
      if (IS_LEFT_DOWN(i) && (IS_LEFT(i) || IS_DOWN(i))) {
        pms[cplain][cnext][i] = pms[cplain][cnext][i & (~LEFT_DOWN)];
        continue;
      }
      if (IS_RIGHT_UP(i) && (IS_RIGHT(i) || IS_UP(i))) {
        pms[cplain][cnext][i] = pms[cplain][cnext][i & (~RIGHT_UP)];
        continue;
      }
      if (IS_RIGHT_DOWN(i) && (IS_RIGHT(i) || IS_DOWN(i))) {
        pms[cplain][cnext][i] = pms[cplain][cnext][i & (~RIGHT_DOWN)];
        continue;
      }
      // Masks left over get a bitmap of their own only if listed in imagesNeeded; the others, mask
      // 0 among them, are not assigned and stay null on the first run, so drawUnit paints just
      // their colour.
      if (imageNeeded(i)) {
        pms[cplain][cnext][i] = createBitmapPiece(i, use3D, boxsize, backgroundcolor);
        if (pms[cplain][cnext][i] == null) {
          System.out.println("image needed but null: " + i);
          return;
        }
      }
    }
  }
  /**
   * Linear scan that stops at the -1 sentinel.
   */
  static boolean imageNeeded(int pmid) { for(int i=0; imagesNeeded[i] != -1; i++) if (pmid == imagesNeeded[i]) return true; return false;}

  /**
   * Checkerboard size wide and size2 high: even x+y pixels take c's RGB with full alpha and odd
   * ones are -1, which is opaque white 0xffffffff, so the top-left pixel is c.
   */
  public static Bitmap simpleBitmap(int size, int size2, Colour c) {
    int[] image_pixels = new int[size*size2];
    for (int y = 0; y < size2; y++) {
      for (int x = 0; x < size; x++) {
        image_pixels[x + y * size] = ((x + y) % 2 == 0)?(0xff000000 | (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue()): -1;
      }
    }
    return Bitmap.createBitmap(image_pixels, size, size2, Bitmap.Config.ARGB_8888);
  }
}
