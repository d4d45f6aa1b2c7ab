/*
 * Shows each image in logoPaths on a white 240x320 screen: it fades in from black, holds, fades
 * back to black, and then the next one starts. After the last image, onTick passes control to the
 * title screen. One alpha counter drives all of it: onTick moves the counter by alphaStep, render
 * darkens the screen with it, and both onTick and onKey advance logoIndex and reset it. loadImages
 * must run before render, because render indexes logoImages directly.
 */
package unnamed;

import Engine.GameCanvas;
import Engine.Widget;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Widget {
    private Image[] logoImages;
    /**
     * Opacity of the black overlay while positive; after passing zero it keeps falling and acts as
     * a hold timer for the fully visible logo.
     */
    private int alpha;
    private short alphaStep;
    private static int[] polygonX = new int[]{0, 0, 240, 240};
    private static int[] polygonY = new int[]{0, 320, 320, 0};
    private boolean finished = false;
    private byte logoIndex;
    private String[] logoPaths;

    public SplashScreen() {
        this.logoPaths = new String[]{"/logo.png", "/logo1.png", "/logo2.png"};
        this.alpha = 255;
        this.alphaStep = -18;
    }

    public final void render(Graphics g) {
        if (this.logoIndex >= this.logoPaths.length) {
            return;
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.logoImages[this.logoIndex], 120, 160, 3);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (this.alpha > 0) {
            int alphaVal = this.alpha;
            // The alpha sits in the top byte of an ARGB colour whose RGB is zero, so 255 gives
            // opaque black 0xFF000000 and 216 gives a mostly opaque black.
            dg.fillPolygon(polygonX, 0, polygonY, 0, 4, alphaVal << 24);
        }
        g.setColor(0);
        g.setFont(GameCanvas.font);
    }

    public final void loadImages() {
        try {
            this.logoIndex = 0;
            this.logoImages = new Image[this.logoPaths.length];
            for (int i = 0; i < this.logoPaths.length; ++i) {
                this.logoImages[i] = GraphicsUtil.getImageByPath(this.logoPaths[i]);
            }

            this.finished = false;
        } catch (Exception ignored) {
        }
    }

    public final void releaseImages() {
        for (int i = 0; i < this.logoPaths.length; ++i) {
            this.logoImages[i] = GraphicsUtil.releaseImage(this.logoImages[i]);
        }
        this.logoImages = null;
    }

    public final void onKey(int key) {
        ++this.logoIndex;
        this.alpha = 255;
        this.alphaStep = -18;
        if (this.logoIndex >= this.logoPaths.length) {
            this.finished = true;
        }
    }

    public final void onTick() {
        if (this.finished) {
            this.canvas.showWidget(this.canvas.titleScreen);
        }

        this.alpha += this.alphaStep;
        // Starting at 255 with step -18, alpha drops below -1500 after 98 ticks (255 - 18*98 =
        // -1509); that is how long a logo stays fully visible before its fade-out.
        if (this.alpha < -1500L) {
            this.alpha = 0;
            this.alphaStep = 18;
        }

        // Fading out from 0 by 18 reaches 216 after 12 ticks; then the next logo restarts at 255,
        // or past the last logo the sequence ends.
        if (this.alpha >= 200) {
            if (this.alphaStep > 0) {
                ++this.logoIndex;
                if (this.logoIndex >= this.logoPaths.length) {
                    this.finished = true;
                    return;
                }

                this.alpha = 255;
                this.alphaStep = -18;
            }
        }
    }
}
