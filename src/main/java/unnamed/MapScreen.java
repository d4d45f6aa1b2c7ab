/*
 * Lets the player buy progress to a later stage: the screen lists the stages after the current
 * one, and a purchase pays for every stage from the current one up to the chosen one. onFocus
 * copies the saved stage into currentStage and picks the starting state, onKey moves the
 * selection, runs the purchase against canvas.data and switches to the result state, and render
 * redraws from that state. Leaving takes two steps: key handlers only set backRequested, and the
 * next onTick hands the display to canvas.mapScreen.
 */
package unnamed;

import Engine.GameCanvas;
import Engine.Widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends Widget implements Theme
{
    
    // 画像リソース
    private static Image groundImage;      // 地面画像
    private static Image backIconImage;    // 戻るアイコン画像
    private static Image numberImage;      // 数字フォント
    private static Image panelImage;       // 汎用パネル画像
    private static Image leftPanelImage;   // 左情報パネル画像
    private static Image barImage;         // ステータスバー用フレーム
    private static Image headImage;        // キャラクター肖像
    private static Image mapImage;         // マップタイル画像
    private static Image menuIconImage;    // メニューアイコン
    private static Image hospitalImage;    // 病院アイコン画像
    
    // 画面状態
    private static final int STATE_DEFAULT = 1;    // 通常状態
    private static final int STATE_RESULT = 2;     // 結果表示状態
    
    /**
     * Holds STATE_DEFAULT or STATE_RESULT; onKey and render both switch on it with no default
     * case, so any other value ignores keys and draws nothing.
     */
    private int state3;                // 現在の画面状態
    /**
     * An offset from the current stage, not a stage number: at stage 1, index 2 targets stageTable
     * row 3.
     */
    private int selectedIndex;         // 現在選択中の病院インデックス（0-3）
    /**
     * Chooses the result message and the result panel colour; onFocus also forces it true at stage
     * 4.
     */
    private boolean purchased = false; // 購入判定フラグ
    private boolean backRequested = false; // 戻る要求フラグ
    /**
     * A snapshot taken on focus. A purchase changes canvas.data.stage but not this field, so the
     * list, header and prices keep showing the pre-purchase stage until focus arrives again.
     */
    private int currentStage;          // 現在のプレイヤーステージ

    /**
     * 画面状態を変更
     */
    private void changeState(int newState) {
        this.state3 = newState;
        switch (newState) {
            case STATE_RESULT:
                // 購入結果メッセージを表示（成功: 1、失敗: 0）
                int messageIndex = this.purchased ? 1 : 0;
                GraphicsUtil.showDefaultMessage(TextTable.resultMessages[messageIndex]);
                break;
        }
    }


    public final void onTick() {
        if (this.backRequested) {
            this.backRequested = false;
            // The flag is cleared before the hand-off, so the switch happens on one tick only.
            this.canvas.showWidget(this.canvas.mapScreen);
        }
    }
    
    public final void onFocus(boolean focused) {
        if (focused) {
            // 現在のステージをリセット
            this.currentStage = this.canvas.data.stage;
            // 全ステージ進行済み（4）の場合は結果表示
            if (this.canvas.data.stage == 4) {
                // Progress 4 leaves nothing to buy, so the screen opens straight on the result
                // message, the one for a rank reached.
                this.purchased = true;
                this.changeState(STATE_RESULT);
            } else {
                // Each fresh focus starts the selection on the nearest following stage.
                this.selectedIndex = 0;
                this.changeState(STATE_DEFAULT);
            }
            // A back request left over from an earlier visit is dropped, so the screen does not
            // close on its first tick.
            this.backRequested = false;
        }
    }
    
    public final void loadImages() {
        try {
            // The images are static and shared by every instance; if one load throws, the fields
            // after it keep whatever they held before.
            groundImage = GraphicsUtil.getImageByPath("/ground1.png");
            backIconImage = GraphicsUtil.getImageByPath("/backicon.png");
            numberImage = GraphicsUtil.getImageByPath("/number.png");
            panelImage = GraphicsUtil.getImageByPath("/panel.png");
            leftPanelImage = GraphicsUtil.getImageByPath("/leftpanel.png");
            barImage = GraphicsUtil.getImageByPath("/bar.png");
            headImage = GraphicsUtil.getImageByPath("/head.png");
            mapImage = GraphicsUtil.getImageByPath("/map.png");
            menuIconImage = GraphicsUtil.getImageByPath("/menuicon.png");
            hospitalImage = GraphicsUtil.getImageByPath("/hospital.png");
        } catch (Exception e) {
            // 画像の読み込み失敗は無視
        }
    }
    
    public final void releaseImages() {
        groundImage = GraphicsUtil.releaseImage(groundImage);
        backIconImage = GraphicsUtil.releaseImage(backIconImage);
        numberImage = GraphicsUtil.releaseImage(numberImage);
        panelImage = GraphicsUtil.releaseImage(panelImage);
        leftPanelImage = GraphicsUtil.releaseImage(leftPanelImage);
        barImage = GraphicsUtil.releaseImage(barImage);
        headImage = GraphicsUtil.releaseImage(headImage);
        mapImage = GraphicsUtil.releaseImage(mapImage);
        menuIconImage = GraphicsUtil.releaseImage(menuIconImage);
        hospitalImage = GraphicsUtil.releaseImage(hospitalImage);
    }
    
    /**
     * キー入力処理
     */
    public final void onKey(int keyCode) {
        // キーコードの正規化
        if (keyCode == 6 || keyCode == 7) {
            // Raw codes 6 and 7 become -6 and -7 so they reach the same cases as the negative
            // codes handled below.
            keyCode = -keyCode;
        }
        
        // filterKey returns -1 when it has no mapping for the code; the widget's game action is
        // used instead, so one switch covers both kinds of code.
        int action = GraphicsUtil.filterKey(keyCode);
        if (action == -1) {
            action = this.getGameAction();
        }
        
        int stageIndex;
        switch (this.state3) {
            case STATE_DEFAULT:
                switch (action) {
                    case -7:
                        // 戻る要求
                        this.backRequested = true;
                        return;
                    case Canvas.UP:
                        // 上へ移動（インデックスを減算）
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            return;
                        }
                        break;
                    case Canvas.DOWN:
                        // 下へ移動（現在のステージ + インデックスが4未満の場合）
                        if (this.selectedIndex + this.canvas.data.stage + 1 < 4) {
                            ++this.selectedIndex;
                            return;
                        }
                        break;
                    case Canvas.FIRE:
                        // 購入処理：選択した病院の費用と要求レーティングをチェック
                        this.purchased = false;
                        
                        // 購入対象のステージインデックス
                        stageIndex = this.canvas.data.stage + this.selectedIndex;
                        
                        // 必要コストを計算（選択ステージまでの累計コスト）
                        int cost = 0;
                        
                        // Sums column 0 of stageTable from currentStage through the target row: at
                        // stage 1 with index 2 it adds rows 1, 2 and 3.
                        for (int stage = 0; stage <= this.selectedIndex; ++stage) {
                            cost += GameCanvas.store.stageTable[stage + this.currentStage][0];
                        }
                        
                        // 要求レーティングを取得
                        int requiredRating = GameCanvas.store.stageTable[stageIndex][1];
                        
                        // 所持金とレーティングが条件を満たす場合は購入成功
                        if (this.canvas.data.silver >= cost && this.canvas.data.reputation >= requiredRating) {
                            // Gold must reach the total, and only the target stage's
                            // rating requirement is checked. Progress jumps past every stage
                            // included in the total.
                            this.canvas.data.stage = stageIndex + 1;
                            // Both checks have passed, so silver was at least cost and cannot drop
                            // below zero here.
                            this.canvas.data.silver -= cost;
                            // The spawn interval comes from the target stage's entry in
                            // spawnIntervals, passed through scale150.
                            this.canvas.wardScreen.spawnInterval = GraphicsUtil.scale150(GameCanvas.store.spawnIntervals[stageIndex]);
                            this.purchased = true;
                            // Back on the map, the new stage's dialog runs.
                            this.canvas.mapScreen.setPending(5, 7);
                        } else {
                            this.purchased = false;
                        }
                        
                        // 購入結果メッセージを表示
                        this.changeState(STATE_RESULT);
                        // From the result state the only way on is backRequested, so one visit to
                        // this screen makes at most one purchase.
                        return;
                    default:
                        return;
                }
                // UP at the top and DOWN at the bottom end here and change nothing.
                break;
                
            case STATE_RESULT:
                // 結果表示中のキャンセル処理
                switch (action) {
                    // Back, the other negative key code, FIRE and # all leave the screen; any
                    // other key is ignored while the message shows.
                    case -7:
                    case -6:
                    case Canvas.FIRE:
                    case Canvas.KEY_POUND:
                        this.backRequested = true;
                        return;
                    default:
                        return;
                }
        }
    }
    
    /**
     * 描画処理
     */
    public final void render(Graphics g) {
        switch (this.state3) {
            case STATE_DEFAULT:
                this.drawContents(g);
                break;
                
            case STATE_RESULT:
                this.drawContents(g);
                // 結果パネルを描画
                int colorIndex = this.purchased ? 8 : 7;
                GraphicsUtil.drawPanel(g, palette[30], palette[colorIndex], panelImage, pattern);
                break;
        }
    }
    
    /**
     * メイン画面の描画処理
     */
    private void drawContents(Graphics g) {
        GraphicsUtil.fillBackground(g, groundImage);
        
        // 戻るアイコン描画（右下）
        g.setClip(240 - backIconImage.getWidth(), 320 - backIconImage.getHeight(),
            backIconImage.getWidth(), backIconImage.getHeight());
        // The clip is the icon's own box in the bottom-right corner of the 240x320 layout, and the
        // RIGHT|BOTTOM anchor at (239, 319) places the icon flush inside it.
        g.drawImage(backIconImage, 239, 319, Graphics.RIGHT | Graphics.BOTTOM);
        
        // レイアウト計算
        int ratingBarX = 8 + barImage.getWidth();
        // barY centres the bars on y 316; the rating bar at ratingBarX starts 4 px past the end of
        // the silver bar, which begins at x 4.
        int barY = 316 - barImage.getHeight() / 2;
        // Centres the 60-px info panel between y 194 and barY: with a 20-px bar, barY is 306, (306
        // - 194 - 60) / 2 = 26, so the panel starts at 220.
        int infoPanelY = 194 + (316 - barImage.getHeight() / 2 - 194 - 60) / 2;
        
        // ヘッダーテキスト描画
        GraphicsUtil.drawText(g, TextTable.assistItems[2], 0 + 8, 5, palette[39], 20);
        GraphicsUtil.drawText(g, TextTable.statLabels[11], 8, 0 + 32, palette[39], 20);
        // Indexing with currentStage - 1 means this header needs currentStage to be at least 1.
        GraphicsUtil.drawText(g, TextTable.hospitalNamesRepeat[this.currentStage - 1],
            240 - 9, 0 + 32, palette[40], 24);
        
        // ステータスバー描画（ゴールドとレーティング表示）
        GraphicsUtil.drawToggleButton(g, 4, barY, barImage, numberImage, 13,
            this.canvas.data.silver, true, 20);
        GraphicsUtil.drawToggleButton(g, ratingBarX, barY, barImage, numberImage, 13,
            this.canvas.data.reputation, false, 20);
        
        // 病院リスト表示エリア：現在の病院を表示
        GraphicsUtil.drawNinePatch(g, 8 + 1, 0 + 62, 62, 64,
            leftPanelImage, pattern, palette[1]);
        // The second left panel sits 4 px below the 64-px first one.
        GraphicsUtil.drawNinePatch(g, 8 + 1, 0 + 62 + 64 + 4, 62, 62,
            leftPanelImage, pattern, palette[16]);
        
        // 現在の病院アイコン描画
        MapScreen2.drawSlotSprite(g, mapImage, hospitalImage,
            93, 100, 56, 54, 13, 0 + 104 + 30,
            this.currentStage + this.selectedIndex);
        
        // メニューリスト表示エリア：次に進む病院一覧
        GraphicsUtil.drawNinePatch(g, 75, 0 + 62, 155, 130,
            panelImage, pattern, palette[17]);
        
        // 残りの病院を縦に並べて表示
        int remaining = 4 - this.currentStage;  // 残りの病院数
        // At stage 4 there is nothing to list; the guard also keeps the divisor remaining + 1 at 2
        // or more.
        if (remaining > 0) {
            // Splits the 130-px panel's free height into remaining + 1 equal gaps: with 3 rows,
            // (130 - 63) / 4 = 16, giving row tops at 78, 115 and 152.
            int spacing = (130 - remaining * 21) / (remaining + 1);
            int itemY = 0 + 62 + spacing;
            // Rows start after a slot for the selection icon: with a 13-px icon, 77 + 13 + (33 -
            // 13) / 2 = 100.
            int itemX = 75 + 2 + menuIconImage.getWidth() + (33 - menuIconImage.getWidth()) / 2;
            
            for (int item = 0; item < remaining; ++item) {
                // 各病院項目を描画
                GraphicsUtil.fillRoundBox(g, itemX, itemY, 120, 21, 3, 3, palette[18]);
                
                // Listed names start at offset 3 in hospitalNames, so at stage 1 the rows show
                // entries 4, 5 and 6.
                int nameIndex = 3 + this.currentStage + item;
                // x = itemX + 60 is the middle of the 120-px row box, and anchor 17 is TOP|HCENTER
                // in MIDP values, so the name is centred in it.
                GraphicsUtil.drawText(g, TextTable.hospitalNames[nameIndex],
                    itemX + 60, itemY + 1, palette[40], 17);
                
                // Only the row matching selectedIndex gets the marker, anchored at its right (24
                // is TOP|RIGHT) just left of the row box and centred in the 21-px height.
                if (item == this.selectedIndex) {
                    GraphicsUtil.drawTileSimple(g, itemX - 2,
                        itemY + (21 - menuIconImage.getHeight()) / 2,
                        menuIconImage, 1, 0, 24);
                }
                
                itemY += 21 + spacing;
            }
        }
        
        // キャラクター肖像描画
        GraphicsUtil.drawTileSimple(g, 8 + 1, 0 + 62 + 64 - 1,
            headImage, 7, 6, 36);
        
        // 下部情報パネル（コスト・要求レーティング表示）
        GraphicsUtil.drawNinePatch(g, 20, infoPanelY, 200, 60,
            panelImage, pattern, palette[19]);
        
        // 数値ボックスの位置と幅
        int labelX = 4 + 20 + 4;
        // Starting past the widest stat label lines up both value boxes whatever the label text.
        int boxX = labelX + GraphicsUtil.maxStringWidth(TextTable.statLabels);
        int boxWidth = 20 + 200 - 8;
        
        // Width is cut using boxX before boxX moves 3 px left, so the box ends at x 212, 8 px
        // inside the panel: a 60-px label gives boxX 88, width 212 - 85 = 127, then boxX 85. In
        // the other order the box would end at 215.
        boxWidth -= boxX - 3;
        boxX -= 3;
        
        int cost = 0;  // コスト
        int requiredRating = 0;  // 要求レーティング
        
        // 最終ステージ未満の場合はコスト・要求値を計算
        if (this.currentStage < 4) {
            // The same sum as the purchase in onKey, so the price shown is what FIRE charges; at
            // stage 4 both values stay 0.
            int total = 0;
            
            for (int stage = 0; stage <= this.selectedIndex; ++stage) {
                total += GameCanvas.store.stageTable[stage + this.currentStage][0];
            }
            
            cost = total;
            // Only the target stage's requirement is shown, which is the only one the purchase
            // checks.
            requiredRating = GameCanvas.store.stageTable[this.selectedIndex + this.currentStage][1];
        }
        
        // 要求レーティングの表示
        GraphicsUtil.fillRoundBox(g, boxX, infoPanelY + 8 + 1,
            boxWidth, 16, 3, 3, palette[20]);
        
        // Numbers sit 3 px inside the box's right edge and are centred vertically in an 18-px row.
        GraphicsUtil.drawNumber(requiredRating, boxX + boxWidth - 3,
            infoPanelY + 8 + 0 + (18 - numberImage.getHeight()) / 2,
            g, numberImage, 13);
        
        GraphicsUtil.drawText(g, TextTable.statLabels[0],
            labelX, infoPanelY + 8 + 0, palette[39], 20);
        
        // 価格の表示
        int rowOffset = 0 + 34;
        // The price row sits 34 px below the panel top, 26 px under the rating row at offset 8.
        GraphicsUtil.fillRoundBox(g, boxX, infoPanelY + rowOffset + 1,
            boxWidth, 16, 3, 3, palette[20]);
        
        GraphicsUtil.drawNumber(cost, boxX + boxWidth - 3,
            infoPanelY + rowOffset + (18 - numberImage.getHeight()) / 2,
            g, numberImage, 13);
        
        GraphicsUtil.drawText(g, TextTable.statLabels[4],
            labelX, infoPanelY + rowOffset, palette[39], 20);
    }
}
