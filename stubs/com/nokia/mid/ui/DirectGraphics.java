/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * member the game calls. Written from its callers for MicroEmulator.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the polygon with an ARGB colour; the top byte is the alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
