/*
 * Holds a colour as one packed 0xAARRGGBB int. The one-int and channel constructors force alpha to
 * 0xff through the two-argument constructor, and the getters unpack channels by shifting and
 * masking.
 */
package com.solvevex.bagleyd.util;

/**
 * A colour held as one 0xAARRGGBB int, the form that android.graphics takes.
 */
public class Colour {
  private final int value;

  /**
   * An opaque colour from 0xRRGGBB; any alpha byte given is replaced by 0xff.
   */
  public Colour(int rgb) {
    this(rgb, false);
  }

  /**
   * An opaque colour from channels of 0..255.
   */
  public Colour(int r, int g, int b) {
    this((r << 16) | (g << 8) | b);
  }

  /**
   * With hasAlpha the top byte of value is kept as the alpha, so new Colour(0, true) is fully
   * transparent; without it the colour is opaque.
   */
  public Colour(int value, boolean hasAlpha) {
    this.value = hasAlpha ? value : (0xff000000 | value);
  }

  public int getColor() {
    return value;
  }

  public int getRed() {
    // Masking with 0xff drops the alpha bits that the signed shift carries down.
    return (value >> 16) & 0xff;
  }

  public int getGreen() {
    return (value >> 8) & 0xff;
  }

  public int getBlue() {
    return value & 0xff;
  }
}
