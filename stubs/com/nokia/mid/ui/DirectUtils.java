/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * member the game calls. Written from its callers for MicroEmulator; the polygon is filled row by
 * row with Graphics.drawRGB, which blends the alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[i] + yOffset);
                    bottom = Math.max(bottom, yPoints[i] + yOffset);
                }
                int[] crossings = new int[nPoints];
                for (int y = top; y < bottom; y++) {
                    // Edges are crossed at the pixel row's centre, y + 0.5, in doubled units.
                    int centre = 2 * y + 1;
                    int count = 0;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        int y1 = 2 * (yPoints[j] + yOffset);
                        int y2 = 2 * (yPoints[i] + yOffset);
                        if ((y1 <= centre) != (y2 <= centre)) {
                            int x1 = xPoints[j] + xOffset;
                            int x2 = xPoints[i] + xOffset;
                            crossings[count++] = x1 + (x2 - x1) * (centre - y1) / (y2 - y1);
                        }
                    }
                    java.util.Arrays.sort(crossings, 0, count);
                    for (int k = 0; k + 1 < count; k += 2) {
                        int width = crossings[k + 1] - crossings[k];
                        if (width > 0) {
                            int[] span = new int[width];
                            java.util.Arrays.fill(span, argbColor);
                            g.drawRGB(span, 0, width, crossings[k], y, width, 1, true);
                        }
                    }
                }
            }
        };
    }
}
