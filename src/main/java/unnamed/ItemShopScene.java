/*
 * Runs a shop screen where the player picks one of nine aid items from a 3×3 grid, queues a
 * quantity and buys it with silver. onKey is the only place that changes the selection, the queued
 * count, the stock and silver, and the screen state. render reads that state and draws through
 * paintContent, adding an overlay panel in state 3. Leaving takes two steps: onKey only raises a
 * flag, and the next onTick shows canvas.mapScreen. The images are static and shared by every
 * instance, so loadImages must run before render, because paintContent calls methods on them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemShopScene
        extends Engine.Widget implements Theme {

    /**
     * 1 shows the shop and 3 shows it with an overlay panel. Any other value, including the
     * initial 0 before onFocus(true), draws nothing and ignores keys.
     */
    private int screenState;

    /**
     * Static, so one load serves every instance of this screen.
     */
    private static Image groundImage;
    private static Image backIconImage;
    private static Image aidImage;
    private static Image numberImage;
    private static Image footnoteImage;
    private static Image gridImage;
    private static Image panelImage;
    private static Image rightPanelImage;
    private static Image barImage;
    private static Image headImage;
    private static Image buyArrowImage;
    private static Image vxImage;

    /**
     * Index 0 to 8 of the selected grid cell, read as row index / 3 and column index % 3. It also
     * indexes aidStock, aidPrices and aidTexts.
     */
    private int selectedIndex;
    /**
     * Units queued but not yet paid for; it is cleared when another cell is picked and after every
     * confirm key.
     */
    private int pendingCount;
    /**
     * Set in onKey and consumed in onTick, so the change of screen happens outside key handling.
     */
    private boolean exitRequested = false;

    private void setState(int state) {
        screenState = state;
        // Only state 3 has an entry action: it shows the first aid text of the selected item,
        // passing 200 to showMessage.
        switch (state) {
            case 3:
                GraphicsUtil.showMessage(Engine.GameCanvas.store.aidTexts[selectedIndex][0], 200);
                break;
        }
    }

    public final void render(Graphics graphics) {
        switch (screenState) {
            case 1:
                this.paintContent(graphics);
                break;
            // State 3 paints the shop first and the panel after it, so the panel sits on top.
            case 3:
                this.paintContent(graphics);
                GraphicsUtil.drawPanel(graphics, Theme.palette[9], Theme.palette[10], panelImage, Theme.pattern);
                break;
        }
    }

    /**
     * Every image field is replaced by the result of releaseImage; loadImages loads them again.
     */
    public final void releaseImages() {
        groundImage = GraphicsUtil.releaseImage(groundImage);
        backIconImage = GraphicsUtil.releaseImage(backIconImage);
        aidImage = GraphicsUtil.releaseImage(aidImage);
        numberImage = GraphicsUtil.releaseImage(numberImage);
        footnoteImage = GraphicsUtil.releaseImage(footnoteImage);
        gridImage = GraphicsUtil.releaseImage(gridImage);
        panelImage = GraphicsUtil.releaseImage(panelImage);
        rightPanelImage = GraphicsUtil.releaseImage(rightPanelImage);
        barImage = GraphicsUtil.releaseImage(barImage);
        headImage = GraphicsUtil.releaseImage(headImage);
        buyArrowImage = GraphicsUtil.releaseImage(buyArrowImage);
        vxImage = GraphicsUtil.releaseImage(vxImage);
    }

    public final void onFocus(boolean gained) {
        // Losing focus changes nothing, and gaining it keeps the previous selection and queued
        // count.
        if (gained) {
            this.setState(1);
        }
    }

    public final void loadImages() {
        // A failing load ends the block and the exception is dropped, so that image and every
        // later one keep their earlier values, which are null on a first load.
        try {
            groundImage = GraphicsUtil.getImageByPath("/ground1.png");
            backIconImage = GraphicsUtil.getImageByPath("/backicon.png");
            aidImage = GraphicsUtil.getImageByPath("/aid.png");
            numberImage = GraphicsUtil.getImageByPath("/number.png");
            footnoteImage = GraphicsUtil.getImageByPath("/numfootnote.png");
            gridImage = GraphicsUtil.getImageByPath("/grid.png");
            panelImage = GraphicsUtil.getImageByPath("/panel.png");
            rightPanelImage = GraphicsUtil.getImageByPath("/rightpanel.png");
            barImage = GraphicsUtil.getImageByPath("/bar.png");
            headImage = GraphicsUtil.getImageByPath("/head.png");
            buyArrowImage = GraphicsUtil.getImageByPath("/buyarrow.png");
            vxImage = GraphicsUtil.getImageByPath("/vx.png");
        } catch (Exception ex) {
        }
    }

    public final void onKey(int key) {
        // Key codes 6 and 7 are negated before they are mapped to an action.
        if (key == 6 || key == 7) {
            key = -key;
        }
        // When filterKey returns -1, the action comes from getGameAction instead.
        int action = GraphicsUtil.filterKey(key);
        if (action == -1) action = this.getGameAction();
        // Stock of the selected item as it was before this key, used by the add-one check.
        int level = this.canvas.data.aidStock[this.selectedIndex];
        switch (this.screenState) {
            case 1:
                switch (action) {
                    // Only raises the exit flag; onTick does the switch.
                    case -7:
                        this.exitRequested = true;
                        break;
                    // Opens the info overlay for the selected item; in state 3 the next key of any
                    // kind closes it.
                    case 35:
                        this.setState(3);
                        break;
                    // Digit actions 49 to 57 pick cells 0 to 8, so 53 picks cell 4, the centre.
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        // Picking the cell that is already selected keeps the queued count.
                        if (this.selectedIndex != action - 49) {
                            this.pendingCount = 0;
                            this.selectedIndex = action - 49;
                        }
                        break;
                    case 1:
                        // Adds one only if level + pending stays at most 25 and one more unit is
                        // affordable. With a cost of 10 and 2 pending, silver must be at least
                        // 30.
                        if (this.pendingCount + level < 25 && this.canvas.data.silver >= Engine.GameCanvas.store.aidPrices[this.selectedIndex] * (1 + this.pendingCount)) {
                            ++this.pendingCount;
                        }
                        break;
                    case 6:
                        // Removes one queued unit, never going below zero.
                        if (this.pendingCount > 0) --this.pendingCount;
                        break;
                    case 8:
                        // The purchase applies only when level + pending fits within
                        // store.maxAidStock and silver covers price × pending; 3 × 10 deducts 30.
                        int slot = this.selectedIndex;
                        int delta = this.pendingCount;
                        int currentLevel = canvas.data.aidStock[slot];
                        int price = Engine.GameCanvas.store.aidPrices[slot];
                        if (currentLevel + delta <= Engine.GameCanvas.store.maxAidStock) {
                            int totalCost = price * delta;
                            if (canvas.data.silver >= totalCost) {
                                canvas.data.aidStock[slot] = currentLevel + delta;
                                canvas.data.silver -= totalCost;
                            }
                        }
                        // The queue is emptied whether or not the purchase applied.
                        if (this.pendingCount != 0) {
                            this.pendingCount = 0;
                        }
                        break;
                }
                break;
            case 3:
                this.setState(1);
        }
    }

    public final void onTick() {
        if (this.exitRequested) {
            // Clearing the flag before showWidget makes one request lead to one switch.
            this.exitRequested = false;
            this.canvas.showWidget(this.canvas.mapScreen);
        }
    }

    private void paintContent(Graphics graphics) {
        GraphicsUtil.fillBackground(graphics, groundImage);

        int labelWidth = GraphicsUtil.maxStringWidth(TextTable.statLabels);
        int cellWidth = barImage.getWidth() + 8;
        // Layout assumes a fixed 240×320 screen. The grid, a 4-pixel gap and the 62-wide right
        // column are centred together: a 150-wide grid gives gridX = (240 - 216) / 2 = 12.
        int gridX = (240 - (gridImage.getWidth() + 4 + 62)) / 2;
        int panelX = gridX + gridImage.getWidth();
        // panelY is the gap between the grid bottom (36 + grid height) and the middle of the
        // bottom bar, less the 60 of the mini panel. Adding half of it to the grid bottom centres
        // that 60-high panel in the gap.
        int panelY = 316 - barImage.getHeight() / 2 - (36 + gridImage.getHeight()) - 60;
        int miniPanelY = 36 + gridImage.getHeight() + panelY / 2;

        GraphicsUtil.drawText(graphics, TextTable.assistItems[0], 8, 5, Theme.palette[39], 20);
        GraphicsUtil.drawText(graphics, TextTable.statLabels[10], 231 - labelWidth, 5, Theme.palette[39], 20);
        // The clip is set to the icon's own rectangle; anchor 40 is BOTTOM | RIGHT, so the icon
        // touches the bottom-right corner.
        graphics.setClip(240 - backIconImage.getWidth(), 320 - backIconImage.getHeight(), backIconImage.getWidth(), backIconImage.getHeight());
        graphics.drawImage(backIconImage, 240 - 1, 320 - 1, 40);

        GraphicsUtil.drawToggleButton(graphics, 4, 298, barImage, numberImage, 13, this.canvas.data.silver, true, 20);
        GraphicsUtil.drawToggleButton(graphics, cellWidth, 298, barImage, numberImage, 13, this.canvas.data.reputation, false, 20);

        // Fills the grid area inset by 2 before the frame image is drawn over it.
        GraphicsUtil.fillClipRect(graphics, gridX + 2, 38, gridImage.getWidth() - 4, gridImage.getHeight() - 4, Theme.palette[11]);
        graphics.setClip(gridX, 36, gridImage.getWidth(), gridImage.getHeight());
        graphics.drawImage(gridImage, gridX, 36, 20);

        // Cell i sits at column i % 3 and row i / 3, 46×52 on a pitch of 49 by 55, so cell 5 is
        // column 2, row 1, at gridX + 104, y 97. Its footnote shows i + 1, the digit that selects
        // it. The selected cell takes palette[13] instead of palette[12].
        for (int i = 0; i < 9; ++i) {
            int col = i % 3;
            int row = i / 3;
            int cx = gridX + 6 + col * 49;
            int cy = 42 + row * 55;
            int bgIdx = i == this.selectedIndex ? 13 : 12;
            GraphicsUtil.fillClipRect(graphics, cx, cy, 46, 52, Theme.palette[bgIdx]);
            int spriteX = cx + 23;
            int spriteY = cy + 26;
            GraphicsUtil.drawTile(graphics, spriteX, spriteY, aidImage, 3, 3, col, row, 3);
            GraphicsUtil.drawNumber(i + 1, cx + 46 - 1, cy + 52 - footnoteImage.getHeight(), graphics, footnoteImage, 10);
            // 25 is the same limit the add-one key checks; an item at that stock gets the vx
            // overlay.
            if (this.canvas.data.aidStock[i] >= 25) {
                GraphicsUtil.drawTileSimple(graphics, spriteX, spriteY, vxImage, 2, 0, 3);
            }
        }

        // The right column has a 64-high top panel and a lower panel that ends 8 above the grid
        // bottom. The selected item's tile is centred in the lower panel, taking one third of the
        // aid image each way.
        GraphicsUtil.drawNinePatch(graphics, panelX + 2, 38, 62, 64, rightPanelImage, Theme.pattern, Theme.palette[1]);
        GraphicsUtil.drawNinePatch(graphics, panelX + 2, 106, 62, gridImage.getHeight() - 8 - 64, rightPanelImage, Theme.pattern, Theme.palette[13]);
        GraphicsUtil.drawTile(graphics, panelX + 2 + (62 - aidImage.getWidth() / 3) / 2, 106 + (gridImage.getHeight() - 8 - 64 - aidImage.getHeight() / 3) / 2, aidImage, 3, 3, this.selectedIndex % 3, this.selectedIndex / 3, 20);
        GraphicsUtil.drawTileSimple(graphics, panelX + 2 + 31, 101, headImage, 7, 5, 33);
        GraphicsUtil.drawNinePatch(graphics, 20, miniPanelY, 200, 60, panelImage, Theme.pattern, Theme.palette[14]);

        // An item at 25 or more shows a hint in place of the price rows.
        if (this.canvas.data.aidStock[this.selectedIndex] >= 25) {
            GraphicsUtil.drawText(graphics, TextTable.hintMessages[3], 120, miniPanelY + 30, Theme.palette[30], 3);
        } else {
            int unitCost = Engine.GameCanvas.store.aidPrices[this.selectedIndex];
            // With a price of 10 and 3 queued, the total row shows 30 and the level row shows
            // stock + 3, the level after buying.
            int totalCost = Engine.GameCanvas.store.aidPrices[this.selectedIndex] * this.pendingCount;
            int newLevel = this.pendingCount + this.canvas.data.aidStock[this.selectedIndex];
            int y1 = miniPanelY + 8;
            // Places the second 18-high row so it ends 8 above the panel bottom, matching the
            // 8-pixel top margin of the first row.
            int y2 = miniPanelY + 60 - 8 - 18;
            // The level row ends 70 past arrowX, and the arrow is drawn at that same x.
            int arrowX = 142 - buyArrowImage.getWidth();
            int arrowY = miniPanelY + 30;
            int statWidth = GraphicsUtil.maxStringWidth(TextTable.tableHeaders);

            GraphicsUtil.fillRoundBox(graphics, statWidth + 28 - 3, y1 + 1, 90 - statWidth + 3, 16, 3, 3, Theme.palette[15]);
            GraphicsUtil.drawNumber(unitCost, 115, y1 + (18 - numberImage.getHeight()) / 2, graphics, numberImage, 13);
            GraphicsUtil.drawText(graphics, TextTable.tableHeaders[4], 28, y1, Theme.palette[39], 20);

            GraphicsUtil.fillRoundBox(graphics, statWidth + 28 - 3, y2 + 1, 90 - statWidth + 3, 16, 3, 3, Theme.palette[15]);
            GraphicsUtil.drawNumber(totalCost, 115, y2 + (18 - numberImage.getHeight()) / 2, graphics, numberImage, 13);
            GraphicsUtil.drawText(graphics, TextTable.tableHeaders[5], 28, y2, Theme.palette[39], 20);

            GraphicsUtil.drawTileSimple(graphics, arrowX + 70, arrowY, buyArrowImage, 1, 0, 6);
            int ly = arrowY - 9;
            GraphicsUtil.fillRoundBox(graphics, arrowX + statWidth - 3, ly + 1, 70 - statWidth + 3, 16, 3, 3, Theme.palette[15]);
            GraphicsUtil.drawNumber(newLevel, arrowX + 70 - 3, ly + (18 - numberImage.getHeight()) / 2, graphics, numberImage, 13);
            GraphicsUtil.drawText(graphics, TextTable.tableHeaders[3], arrowX, ly, Theme.palette[39], 20);
        }
    }
}
