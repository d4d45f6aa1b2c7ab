/*
 * Shows the current stage's status. A top panel holds the portrait, stage header, slogan, silver
 * and reputation, and a lower panel holds the hospital name and map sprite; each is chosen by
 * canvas.data.stage - 1, so stage must be 1 or more. Any key in mode 1 sets actionPending, and
 * each onTick while it is set shows mapScreen or wardScreen, as pathMode decides. onFocus(true)
 * resets both the mode and the flag, and the static images must be loaded before render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene
        extends Engine.Widget implements Theme {

    private static Image groundImage;
    private static Image numberImage;
    private static Image panelImage;
    private static Image headImage;
    private static Image mapImage;
    private static Image hospitalImage;

    /**
     * Raised by any key and cleared only by onFocus(true).
     */
    private boolean actionPending = false;
    /**
     * Only 1 draws and accepts keys; it starts at 0 until onFocus(true).
     */
    private int screenMode;
    /**
     * Public and read by onTick: 1 leads to mapScreen, and any other value leads to wardScreen.
     */
    public int pathMode = 1;

    public final void releaseImages() {
        groundImage = GraphicsUtil.releaseImage(groundImage);
        numberImage = GraphicsUtil.releaseImage(numberImage);
        panelImage = GraphicsUtil.releaseImage(panelImage);
        headImage = GraphicsUtil.releaseImage(headImage);
        // The hospital image takes the result of releasing the map image.
        hospitalImage = GraphicsUtil.releaseImage(mapImage = GraphicsUtil.releaseImage(mapImage));
    }

    public final void onFocus(boolean gained) {
        if (gained) {
            this.screenMode = 1;
            this.actionPending = false;
        }
    }

    public final void loadImages() {
        // An exception from any load passes to the caller and leaves the later images unset.
        groundImage = GraphicsUtil.getImageByPath("/ground1.png");
        numberImage = GraphicsUtil.getImageByPath("/number.png");
        panelImage = GraphicsUtil.getImageByPath("/panel.png");
        headImage = GraphicsUtil.getImageByPath("/head.png");
        mapImage = GraphicsUtil.getImageByPath("/map.png");
        hospitalImage = GraphicsUtil.getImageByPath("/hospital.png");
    }

    public final void render(Graphics graphics) {
        switch (this.screenMode) {
            case 1:
                GraphicsUtil.fillBackground(graphics, groundImage);
                Graphics g = graphics;

                int labelWidth = GraphicsUtil.maxStringWidth(TextTable.tableHeaders);
                GraphicsUtil.drawNinePatch(g, 15, 22, 210, 108, panelImage, Theme.pattern, Theme.palette[21]);
                GraphicsUtil.fillRoundBox(g, 22, 30, 64, 64, 3, 3, Theme.palette[22]);
                // Stage 1 passes 0 as the portrait index.
                GraphicsUtil.drawTileSimple(g, 54, 94, headImage, 7, 0 + this.canvas.data.stage - 1, 33);
                headImage.getHeight();
                // The two upper value boxes start at labelWidth + 90 and are 128 - labelWidth
                // wide, so they always end at x 218 whatever the label width. Their texts are
                // centred at start + boxWidth / 2.
                int boxWidth = 125 - labelWidth + 3;
                GraphicsUtil.fillRoundBox(g, labelWidth + 93 - 3, 32, boxWidth, 16, 3, 3, Theme.palette[22]);
                GraphicsUtil.drawText(g, TextTable.tableHeaders[6], 93, 31, Theme.palette[39], 20);
                GraphicsUtil.drawText(g, TextTable.tableHeaders[0], labelWidth + 93 - 3 + boxWidth / 2, 31, Theme.palette[40], 17);
                GraphicsUtil.fillRoundBox(g, labelWidth + 93 - 3, 68, boxWidth, 16, 3, 3, Theme.palette[22]);
                GraphicsUtil.drawText(g, TextTable.tableHeaders[7], 93, 67, Theme.palette[39], 20);
                GraphicsUtil.drawText(g, TextTable.slogans[this.canvas.data.stage - 1], labelWidth + 93 - 3 + boxWidth / 2, 67, Theme.palette[40], 17);
                // Worked the same way, the lower boxes end at 116 and 217 and hold silver and
                // reputation.
                GraphicsUtil.fillRoundBox(g, labelWidth + 22 - 3, 104, 94 - labelWidth + 3, 16, 3, 3, Theme.palette[22]);
                GraphicsUtil.drawText(g, TextTable.tableHeaders[2], 22, 112, Theme.palette[39], 6);
                GraphicsUtil.drawNumber(this.canvas.data.silver, 113, 112 - numberImage.getHeight() / 2, g, numberImage, 13);
                GraphicsUtil.fillRoundBox(g, labelWidth + 123 - 3, 104, 94 - labelWidth + 3, 16, 3, 3, Theme.palette[22]);
                GraphicsUtil.drawText(g, TextTable.tableHeaders[1], 123, 112, Theme.palette[39], 6);
                GraphicsUtil.drawNumber(this.canvas.data.reputation, 214, 112 - numberImage.getHeight() / 2, g, numberImage, 13);

                GraphicsUtil.drawNinePatch(g, 15, 154, 210, 144, panelImage, Theme.pattern, Theme.palette[23]);
                GraphicsUtil.drawText(g, TextTable.statLabels[11], 22, 161, Theme.palette[39], 20);
                GraphicsUtil.drawText(g, TextTable.hospitalNamesRepeat[this.canvas.data.stage - 1], 218, 161, Theme.palette[39], 24);
                GraphicsUtil.fillRoundBox(g, 25, 186, 190, 105, 3, 3, Theme.palette[24]);
                // Draws the map and hospital sprites into the box above, using the stage's grid
                // colour.
                MapScreen2.drawSlotSprite(g, mapImage, hospitalImage, 27, Theme.gridColors[this.canvas.data.stage - 1], 186, 101, 27, 188, this.canvas.data.stage - 1);
        }
    }

    public final void onKey(int key) {
        // Only mode 1 reacts, and any key value counts.
        switch (this.screenMode) {
            case 1:
                this.actionPending = true;
                break;
        }
    }

    public final void onTick() {
        if (this.actionPending) {
            // pathMode 1 goes to the map; any other value goes to the ward screen. The flag
            // stays set until onFocus(true).
            if (this.pathMode == 1) {
                this.canvas.showWidget(this.canvas.mapScreen);
            } else {
                this.canvas.showWidget(this.canvas.wardScreen);
            }
        }
    }

}
