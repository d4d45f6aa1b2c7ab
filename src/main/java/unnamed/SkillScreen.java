/*
 * Sells nine skills laid out as a 3x3 grid: number keys 1-9 pick a slot, FIRE buys the selected
 * one if it is not owned, and # shows its help text. A purchase checks silver against the slot's
 * price in upgradeTable and reputation against the stageTable row that upgradeTable names, then
 * marks the slot in canvas.data.skillsLearned. Three states, default, purchase result and help,
 * drive both onKey and render, and closing either overlay returns to the default state. Back only
 * sets a flag, which onTick turns into showing canvas.mapScreen.
 */
package unnamed;

import Engine.GameCanvas;
import Engine.Widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillScreen extends Widget implements Theme
{
    
    // 画像リソース
    private static Image groundImage;         // 地面画像
    private static Image backIconImage;       // 戻るアイコン画像
    private static Image skillImage;          // スキルアイコン画像
    private static Image numberImage;         // 数字フォント（HUD用）
    private static Image numFootnoteImage;    // 数字フォント（脚注用）
    private static Image gridImage;          // インベントリグリッド背景
    private static Image panelImage;          // 汎用パネル画像
    private static Image rightPanelImage;     // 右パネル背景（汎用ボックス）
    private static Image barImage;            // ステータスバー用フレーム
    private static Image headImage;           // キャラクター肖像
    private static Image vxImage;            // 装備済みチェックマーク
    
    // 画面状態
    private static final int STATE_DEFAULT = 1;     // 通常状態
    private static final int STATE_PURCHASE = 2;    // 購入結果表示
    private static final int STATE_ATTACK = 3;      // #キーで開く表示状態
    
    /**
     * Holds one of the three STATE_ constants; render has no default case, so any other value
     * draws nothing.
     */
    private int state2;                // 現在の画面状態
    /**
     * Range 0-8. It indexes canvas.data.skillsLearned, the store tables and the 3x3 skill tile sheet. It
     * is not reset on focus, so the last selection stays.
     */
    private int selectedSlot;          // 選択中の装備スロット（0-8）
    /**
     * Chooses the result message, index 3 on success and 2 on failure, and the result panel
     * colour.
     */
    private boolean purchased = false; // 購入成功フラグ
    private boolean backRequested = false; // 戻る要求フラグ
    
    /**
     * 画面状態を変更
     */
    private void changeState(int newState)
    {
        this.state2 = newState;
        switch (newState) {
            case STATE_ATTACK:
                // Shows the first entry of the selected slot's helpTexts row.
                GraphicsUtil.showMessage(GameCanvas.store.helpTexts[this.selectedSlot][0], 200);
                break;
            case STATE_PURCHASE:
                // resultMessages entries 2 and 3 serve this screen; MapScreen uses entries 0 and 1
                // of the same table.
                int messageIndex = this.purchased ? 3 : 2;
                GraphicsUtil.showDefaultMessage(TextTable.resultMessages[messageIndex]);
                break;
        }
    }
    
    /**
     * Widgetインターフェース実装
     */
    
    public final void onTick() {
        if (this.backRequested) {
            this.backRequested = false;
            // Cleared before the hand-off, so the switch happens on one tick only.
            this.canvas.showWidget(this.canvas.mapScreen);
        }
    }
    
    public final void onFocus(boolean focused) {
        if (focused) {
            // Only the state is reset, so an overlay that was open when focus left is closed on
            // return.
            this.changeState(STATE_DEFAULT);
        }
    }
    
    public final void loadImages() {
        // 画像リソースの読み込み
        try {
            // The images are static and shared; if one load throws, the fields after it keep their
            // previous values.
            groundImage = GraphicsUtil.getImageByPath("/ground1.png");
            backIconImage = GraphicsUtil.getImageByPath("/backicon.png");
            skillImage = GraphicsUtil.getImageByPath("/skill.png");
            numberImage = GraphicsUtil.getImageByPath("/number.png");
            numFootnoteImage = GraphicsUtil.getImageByPath("/numfootnote.png");
            gridImage = GraphicsUtil.getImageByPath("/grid.png");
            panelImage = GraphicsUtil.getImageByPath("/panel.png");
            rightPanelImage = GraphicsUtil.getImageByPath("/rightpanel.png");
            barImage = GraphicsUtil.getImageByPath("/bar.png");
            headImage = GraphicsUtil.getImageByPath("/head.png");
            vxImage = GraphicsUtil.getImageByPath("/vx.png");
        } catch (Exception e) {
            // 画像の読み込み失敗は無視
        }
    }
    
    public final void releaseImages() {
        groundImage = GraphicsUtil.releaseImage(groundImage);
        backIconImage = GraphicsUtil.releaseImage(backIconImage);
        skillImage = GraphicsUtil.releaseImage(skillImage);
        numberImage = GraphicsUtil.releaseImage(numberImage);
        numFootnoteImage = GraphicsUtil.releaseImage(numFootnoteImage);
        gridImage = GraphicsUtil.releaseImage(gridImage);
        panelImage = GraphicsUtil.releaseImage(panelImage);
        rightPanelImage = GraphicsUtil.releaseImage(rightPanelImage);
        barImage = GraphicsUtil.releaseImage(barImage);
        headImage = GraphicsUtil.releaseImage(headImage);
        vxImage = GraphicsUtil.releaseImage(vxImage);
    }
    
    /**
     * キー入力処理
     */
    public final void onKey(int keyCode) {
        // キーコードの正規化
        if (keyCode == 6 || keyCode == 7) {
            // Raw codes 6 and 7 become -6 and -7 so they reach the same cases as the negative
            // codes below.
            keyCode = -keyCode;
        }
        
        // filterKey returns -1 when it has no mapping; the widget's game action is then used, so
        // one switch covers both.
        int action = GraphicsUtil.filterKey(keyCode);
        if (action == -1) {
            action = this.getGameAction();
        }
        
        switch (this.state2) {
            case STATE_DEFAULT:
                switch (action) {
                    case -7:
                        // 戻る要求
                        this.backRequested = true;
                        return;
                    case Canvas.FIRE:
                        // 装備購入処理
                        this.purchased = false;
                        
                        // 選択スロットが未所持の場合のみ処理
                        if (!this.canvas.data.skillsLearned[this.selectedSlot]) {
                            int slot = this.selectedSlot;
                            int price = GameCanvas.store.upgradeTable[slot][0];  // 価格
                            int stageIndex = GameCanvas.store.upgradeTable[slot][1];  // ステージインデックス
                            // Column 1 of upgradeTable names a stage row, and that row's column 1
                            // is the reputation required, so a skill shares its rating threshold
                            // with a stage.
                            int requiredRating = GameCanvas.store.stageTable[stageIndex][1];    // 要求レーティング
                            
                            // 購入条件をチェック
                            if (this.canvas.data.silver >= price && 
                                this.canvas.data.reputation >= requiredRating && 
                                !this.canvas.data.skillsLearned[slot]) {
                                // Reached only when gold is at least the price (gold 100, price
                                // 100 is accepted) and rating is at least the stage requirement.
                                this.canvas.data.skillsLearned[slot] = true;
                                // Silver was at least the price here, so it cannot go below zero.
                                this.canvas.data.silver -= price;
                                this.purchased = true;
                            } else {
                                this.purchased = false;
                            }
                            
                            // The result state is entered on success and failure alike; only
                            // purchased differs.
                            this.changeState(STATE_PURCHASE);
                            return;
                        }
                        // FIRE on an owned skill does nothing; the info panel already shows the
                        // owned hint instead of a price.
                        return;
                    case Canvas.KEY_POUND:
                        // Opens the help overlay for the selected slot, whether it is owned or
                        // not.
                        this.changeState(STATE_ATTACK);
                        return;
                    // KEY_NUM1 is 49 in MIDP, so action - 49 maps keys 1-9 to slots 0-8 in reading
                    // order of the grid: key 5 selects slot 4, the centre.
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                        // 数字キーによるスロット選択
                        this.selectedSlot = action - 49;  // 1-9 -> 0-8
                        return;
                    default:
                        return;
                }
                
            case STATE_PURCHASE:
                // 購入結果表示中のキャンセル処理
                switch (action) {
                    // These keys close the result and stay on this screen; back from here does not
                    // leave it.
                    case -7:
                    case -6:
                    case Canvas.FIRE:
                    case Canvas.KEY_POUND:
                        this.changeState(STATE_DEFAULT);
                        return;
                    default:
                        return;
                }
                
            // Any key closes the help overlay, including back, which here does not leave the
            // screen.
            case STATE_ATTACK:
                // 表示中は任意のキーで通常状態へ戻る
                this.changeState(STATE_DEFAULT);
                return;
                
            default:
                return;
        }
    }
    
    /**
     * 描画処理
     */
    public final void render(Graphics g) {
        switch (this.state2) {
            case STATE_DEFAULT:
                this.drawContents(g);
                break;
                
            case STATE_PURCHASE:
                // The result panel is drawn over the full screen, in palette[8] after a success
                // and palette[7] after a failure.
                this.drawContents(g);
                // 購入確認パネルを描画
                GraphicsUtil.drawPanel(g, palette[30],
                    palette[this.purchased ? 8 : 7], panelImage, pattern);
                break;
                
            case STATE_ATTACK:
                // The help panel uses palette entries 9 and 10 over the full screen.
                this.drawContents(g);
                // 詳細パネルを描画
                GraphicsUtil.drawPanel(g, palette[9], palette[10], panelImage, pattern);
                break;
        }
    }
    
    /**
     * メイン画面の描画処理
     */
    private void drawContents(Graphics g) {
        GraphicsUtil.fillBackground(g, groundImage);
        
        // レイアウト計算
        // 装備グリッドの配置計算（3x3グリッド + 右側パネル）
        int gridSpace = 240 - (gridImage.getWidth() + 4 + 62);
        // gridSpace is the width left after the grid, a 4-px gap and the 62-px side panels;
        // halving it centres that block: a 152-px grid gives gridSpace 22 and gridX 11.
        int gridX = gridSpace / 2;
        // The side panels are drawn 2 px to the right of this point.
        int rightPanelX = gridX + gridImage.getWidth();
        // Centres the 60-px info panel between the grid bottom and the bar line: a 172-px grid and
        // 20-px bar give (306 - 208 - 60) / 2 = 19, so the panel starts at 227.
        int infoPanelY = 36 + gridImage.getHeight() + (316 - barImage.getHeight() / 2 - (36 + gridImage.getHeight()) - 60) / 2;
        
        int titleX_equip = 8;
        // Puts the title's left edge so that even the widest stat label would end by x 231.
        int titleX_skill = 231 - GraphicsUtil.maxStringWidth(TextTable.statLabels);
        
        GraphicsUtil.drawText(g, TextTable.assistItems[1], titleX_equip, 5, palette[39], 20);
        GraphicsUtil.drawText(g, TextTable.statLabels[10], titleX_skill, 5, palette[39], 20);
        
        
        // 戻るアイコン描画（右下）
        g.setClip(240 - backIconImage.getWidth(), 320 - backIconImage.getHeight(),
            backIconImage.getWidth(), backIconImage.getHeight());
        g.drawImage(backIconImage, 239, 319, Graphics.RIGHT | Graphics.BOTTOM);
        
        // ステータスバー描画（ゴールドとレーティング表示）
        GraphicsUtil.drawToggleButton(g, 4, 316 - barImage.getHeight() / 2,
            barImage, numberImage, 13, this.canvas.data.silver, true, 20);
        GraphicsUtil.drawToggleButton(g, 8 + barImage.getWidth(), 316 - barImage.getHeight() / 2,
            barImage, numberImage, 13, this.canvas.data.reputation, false, 20);
        
        // 装備グリッド背景を描画
        GraphicsUtil.fillClipRect(g, gridX + 2, 36 + 2, gridImage.getWidth() - 4,
            gridImage.getHeight() - 4, palette[2]);
        // The grid image is drawn over a fill inset by 2 px, clipped to the grid's own box.
        g.setClip(gridX, 36, 
            gridImage.getWidth(), gridImage.getHeight());
        g.drawImage(gridImage, gridX, 36, Graphics.TOP | Graphics.LEFT);
        
        for (int slot = 0; slot < 9; ++slot) {
            // 各スロットの位置を計算（選択時はハイライト）
            int column = slot % 3;  // 列（0-2）
            int row = slot / 3;  // 行（0-2）
            int colorIndex = 3;
            
            // Cells are 46x52 on a 49x55 pitch, leaving 3-px gaps: slot 4 (column 1, row 1) starts
            // at gridX + 55, y 97.
            int slotX = gridX + 2 + 4 + column * 49;  // X座標
            int slotY = 36 + 6 + row * 55;         // Y座標
            
            // スロット背景の描画
            if (slot == this.selectedSlot) {
                colorIndex = 4;  // 選択時は少し明るく
            }
            
            GraphicsUtil.fillClipRect(g, slotX, slotY, 46, 52, palette[colorIndex]);
            // Moving to the cell centre (half of 46 and 52) lets the icon and check mark use
            // anchor 3, centred; the slot number below subtracts the offset again to reach the
            // cell's bottom-right corner.
            slotX += 23;
            slotY += 26;
            
            // スキルアイコン描画（3x3グリッド）
            GraphicsUtil.drawTile(g, slotX, slotY, skillImage, 3, 3,
                column, row, 3);
            
            // 装備済みマーク描画
            if (this.canvas.data.skillsLearned[slot]) {
                // Owned slots get the check mark on top of the icon.
                GraphicsUtil.drawTileSimple(g, slotX, slotY,
                    vxImage, 2, 0, 3);
            }
            
            // スロット番号描画（1-9の表示）
            GraphicsUtil.drawNumber(
                slot + 1, 
                slotX - 23 + 46 - 1,
                slotY - 26 + 52 - numFootnoteImage.getHeight(), 
                g, numFootnoteImage, 10);
        }
        
        // 右側パネル：キャラクター肖像部分
        GraphicsUtil.drawNinePatch(g, rightPanelX + 2, 36 + 2, 62,
            64, rightPanelImage, pattern, palette[1]);
        
        // 選択スキル詳細表示
        int skillPanelX = rightPanelX + 2;
        // The lower side panel starts at y 106 (2 + 64 + 4 below the grid top); subtracting 8 and
        // 64 from the grid height makes it end 2 px above the grid bottom.
        int skillPanelHeight = gridImage.getHeight() - 8 - 64;
        // The enlarged icon below is centred using one frame's size, a third of the sheet in each
        // direction.
        GraphicsUtil.drawNinePatch(g, skillPanelX, 36 + 2 + 64 + 4,
            62, skillPanelHeight, rightPanelImage, pattern, palette[4]);
        
        // 選択スキルアイコン描画
        GraphicsUtil.drawTile(g, skillPanelX + (62 - skillImage.getWidth() / 3) / 2,
            36 + 2 + 64 + 4 + (skillPanelHeight - skillImage.getHeight() / 3) / 2,
            skillImage, 3, 3, this.selectedSlot % 3,
            this.selectedSlot / 3, 20);
        
        // キャラクター肖像描画
        GraphicsUtil.drawTileSimple(g, rightPanelX + 2 + 31, 36 + 2 + 64 - 3,
            headImage, 7, 4, 33);
        
        // 下部情報パネル（コスト・要求レーティング表示）
        int panelY = infoPanelY;
        GraphicsUtil.drawNinePatch(g, 20, panelY, 200, 60,
            panelImage, pattern, palette[5]);
        
        // すでに所持している場合
        if (this.canvas.data.skillsLearned[this.selectedSlot]) {
            // An owned skill replaces both rows with a hint centred at x 120 and the middle of the
            // 60-px panel.
            GraphicsUtil.drawText(g, TextTable.hintMessages[2], 240 / 2,
                panelY + 30, palette[30], 3);
        } else {
            int labelX = 4 + 20 + 4;
            int boxX = labelX + GraphicsUtil.maxStringWidth(TextTable.statLabels);
            int boxWidth = 20 + 200 - 8;
            
            // Width is cut using boxX before boxX moves 3 px left, so the box ends at x 212, 8 px
            // inside the panel's right edge.
            boxWidth -= boxX - 3;
            boxX -= 3;
            int rowOffset = 0;
            int price = GameCanvas.store.upgradeTable[this.selectedSlot][0];  // コスト
            int stageIndex = GameCanvas.store.upgradeTable[this.selectedSlot][1];  // ステージインデックス
            // The same lookups as the purchase in onKey, so the values shown are the ones FIRE
            // checks.
            int requiredRating = GameCanvas.store.stageTable[stageIndex][1];               // 要求レーティング
            
            // 要求レーティングの表示
            GraphicsUtil.fillRoundBox(g, boxX, panelY + 8 + rowOffset + 1,
                boxWidth, 16, 3, 3, palette[6]);
            
            GraphicsUtil.drawNumber(requiredRating, boxX + boxWidth - 3,
                panelY + 8 + rowOffset + (18 - numberImage.getHeight()) / 2,
                g, numberImage, 13);
            
            GraphicsUtil.drawText(g, TextTable.statLabels[0],
                labelX, panelY + 8 + rowOffset, palette[39], 20);
            
            // 価格の表示
            rowOffset += 34;
            // The price row sits 34 px below the panel top, 26 px under the rating row at offset
            // 8.
            GraphicsUtil.fillRoundBox(g, boxX, panelY + rowOffset + 1,
                boxWidth, 16, 3, 3, palette[6]);
            
            GraphicsUtil.drawNumber(price, boxX + boxWidth - 3,
                panelY + rowOffset + (18 - numberImage.getHeight()) / 2,
                g, numberImage, 13);
            
            GraphicsUtil.drawText(g, TextTable.statLabels[4],
                labelX, panelY + rowOffset, palette[39], 20);
        }
    }
}
