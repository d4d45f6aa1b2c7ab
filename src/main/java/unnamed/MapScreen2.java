/*
 * Draws a map screen and handles its input and timed actions. render draws the map with the
 * building sprite for the current stage and a selector over one of four slots. On top of that it
 * draws whatever the current mode calls for: a name label, option menu, settings popup, dialog,
 * text panel or message. onKey changes mode, selectedSlot and menuIndex, while the actions chosen
 * in modes 2, 3, 5 and 6 are carried out by the next onTick, which opens other screens or enters
 * dialog mode 5 through setState. subMode is shared by setState, onTick and applySound to pick
 * dialog content, the destination after a dialog, and the music track.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen2 extends Engine.Widget implements Theme {
   /**
    * Cumulative x offsets into the hospital image strip: slot i's frame spans stepOffsets[i] to
    * stepOffsets[i+1], so slot 1 is 153 - 69 = 84 pixels wide starting at x 69.
    */
   private static short[] stepOffsets = new short[]{0, 69, 153, 261, 384};
   /**
    * (x, y) pairs giving where each slot's frame is drawn on the map, relative to the map origin;
    * slot 2 sits at (78, 48).
    */
   private static short[] markerPositions = new short[]{90, 48, 86, 48, 78, 48, 66, 45};
   /**
    * (x, y) pairs per selectable slot: the selector is centred on x with its bottom edge at y, so
    * slot 3 points at (120, 105).
    */
   private static short[] panelAnchors = new short[]{23, 139, 163, 29, 217, 228, 120, 105};
   private static Image mapImage;
   private static Image hospitalImage;
   private static Image selectorImage;
   private static Image panelImage;
   private static Image headImage;
   private static Image menuIcon;
   private static Image settingIcon;
   private static Image settingImage;
   /**
    * Kept in 0..3 because it indexes the pairs in panelAnchors and the four-entry rows of
    * transitionTable.
    */
   private int selectedSlot = 3;
   /**
    * Wraps within 0..4 to match the five menuEntries, and selects the action that onTick runs in
    * mode 2.
    */
   private int menuIndex = 0;
   /**
    * Changed only through setState: 0 browses the map, 1 shows the menu, 2 and 3 hold an action
    * for the next tick, 4 is settings, 5 is a dialog, 6 a text panel and 7 a message.
    */
   private int mode;
   // Neighbouring slot per direction (up, down, left, right); -1 means none.
   private static byte[] transitionTable = new byte[]{1, -1, -1, 3, -1, 3, 3, 2, 3, -1, 3, -1, 1, 2, 0, 2};
   /**
    * Mode to enter on the next onFocus from a pop; -1 means mode 0.
    */
   private int pendingArg = -1;
   private int subMode = 0;
   /**
    * Set by onKey when the dialog or panel reports it has ended, and cleared by onTick, which
    * makes the follow-up transition on the tick rather than inside key handling.
    */
   private boolean awaitingKey = false;
   private static final byte[] menuEntries = new byte[]{6, 7, 2, 4, 9};

   /**
    * Because subMode is stored here too, a pending arg of 5 makes onFocus open the dialog chosen
    * by that subMode.
    */
   public final void setPending(int arg, int mode) {
      this.pendingArg = arg;
      this.subMode = mode;
   }

   /**
    * A settingValue of 0 unmutes the music and plays track 3, or track 2 while mode 5 is showing
    * subMode 4 or 5; any other value stops playback and mutes.
    */
   private void applySound() {
      if(GraphicsUtil.settingValue == 0) {
         canvas.music.setMuted(false);
         int track = 3;
         if(this.mode == 5) {
            switch(this.subMode) {
            case 4:
            case 5:
               track = 2;
               break;
            }
         }

         canvas.music.play(track, -1);
      } else {
         canvas.music.stopPlayback();
         canvas.music.setMuted(true);
      }
   }

   /**
    * A soundDelay of 1 makes onTick call applySound one tick later. If syncSetting
    * throws, no countdown is set and the sound is left as it was.
    */
   public final void onFocus(boolean arrivingFromPop) {
      if(arrivingFromPop) {
         // Resetting pendingArg afterwards means a later pop without setPending returns to mode 0.
         this.setState(this.pendingArg < 0?0:this.pendingArg);
         this.pendingArg = -1;

         try {
            GraphicsUtil.syncSetting(false);
            this.soundDelay = 1;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Draws the map shifted so that (srcX, srcY) lands at (destX, destY), clipped to width by
    * height, and then overlays slot slotIndex's frame from the hospital strip. A slot outside 0..3
    * returns before anything is drawn, including the map. Anchor 20 is TOP | LEFT.
    */
   public static void drawSlotSprite(Graphics g, Image map, Image hospital, int srcX, int srcY, int width, int height, int destX, int destY, int slotIndex) {
      int dx = destX - srcX;
      int dy = destY - srcY;
      int slot = slotIndex;
      if(slotIndex < 0 || slot >= 4) {
         return;
      }

      g.setClip(destX, destY, width, height);
      g.drawImage(map, dx, dy, 20);
      int clipWidth = stepOffsets[slot + 1] - stepOffsets[slot];
      // clipRect intersects with the clip above, so the frame stays inside the destination area;
      // for slot 0 the visible region starts at (90, 48) and is 69 wide.
      g.clipRect(dx + markerPositions[slot << 1], dy + markerPositions[(slot << 1) + 1], clipWidth, hospital.getHeight());
      // Shifting the strip left by stepOffsets[slot] lines up that slot's frame with the clip; for
      // slot 1 the strip starts at x 86 - 69 = 17, so its columns 69..152 show.
      g.drawImage(hospital, dx + markerPositions[slot << 1] - stepOffsets[slot], dy + markerPositions[(slot << 1) + 1], 20);
   }

   public final void render(Graphics g) {
      // Stages 1 to 4 become slots 0 to 3; any other stage leaves the map undrawn.
      drawSlotSprite(g, mapImage, hospitalImage, 0, 0, 240, 320, 0, 0, this.canvas.data.stage - 1);
      // Resets the clip that drawSlotSprite left narrowed.
      g.setClip(0, 0, 240, 320);
      g.drawImage(selectorImage, panelAnchors[this.selectedSlot << 1] - selectorImage.getWidth() / 2, panelAnchors[(this.selectedSlot << 1) + 1] - selectorImage.getHeight(), 20);
      if(this.mode == 0) {
         int textWidth = GraphicsUtil.maxStringWidth(TextTable.hospitalNames);
         // Sizing the panel to the widest name keeps it from resizing as the selection moves; it
         // is textWidth + 8 wide and centred on x 120.
         int panelX = 120 - textWidth / 2 - 4;
         GraphicsUtil.drawNinePatch(g, panelX, 279, textWidth + 8, 26, panelImage, pattern, palette[0]);
         // Slots 0 to 2 use their own name; slot 3 uses index stage + 2, so stage 2 shows entry 4.
         int textIndex = this.selectedSlot == 3?this.canvas.data.stage - 1 + this.selectedSlot:this.selectedSlot;
         GraphicsUtil.drawText(g, TextTable.hospitalNames[textIndex], 120, 292, palette[40], 3);
         GraphicsUtil.drawTileSimple(g, 0, 319, menuIcon, 1, 0, 36);
      }

      switch(this.mode) {
      case 1:
         GraphicsUtil.drawOptionMenu(g, 0, menuEntries, menuIcon, this.menuIndex, palette[0]);
         break;
      case 2:
      case 3:
      default:
         break;
      case 4:
         GraphicsUtil.drawCenteredPopup(g, settingImage, settingIcon);
         break;
      case 5:
         GraphicsUtil.drawDialog(g, panelImage, pattern, headImage, 7);
         break;
      case 6:
         GraphicsUtil.textPanel.paintFull(g, palette[30], palette[29], panelImage, pattern, null, 0, 0);
         break;
      case 7:
         GraphicsUtil.drawOverlay(g, palette[40], palette[25]);
      }

   }

   /**
    * Counts down soundDelay before the mode's pending action runs.
    */
   public final void onTick() {
      if(this.soundDelay > 0) {
         --this.soundDelay;
         if(this.soundDelay == 0) {
            this.applySound();
         }
      }

      switch(this.mode) {
      case 0:
      case 1:
         break;
      case 2:
         // Entry 0 opens the status screen, 1 saves and shows the message in mode 7, 2 reads the
         // stored setting before showing the settings popup, 3 returns to mode 0 and shows the
         // info screen, and 4 starts the game.
         switch(this.menuIndex) {
         case 0:
            this.canvas.statusScreen.pathMode = 1;
            this.canvas.showWidget(this.canvas.statusScreen);
            break;
         case 1:
            this.canvas.wardScreen.saveGame();
            this.setState(7);
            break;
         case 2:
            GraphicsUtil.syncSetting(false);
            this.setState(4);
            break;
         case 3:
            this.setState(0);
            this.canvas.showInfoScreen(true);
            break;
         case 4:
            this.canvas.startGame();
         }
         break;
      case 3:
         // Slots 0, 1 and 2 first show a dialog with subMode 1, 3 and 2; slot 3 opens wardScreen
         // at once.
         switch(this.selectedSlot) {
         case 0:
            this.subMode = 1;
            this.setState(5);
            break;
         case 1:
            this.subMode = 3;
            this.setState(5);
            break;
         case 2:
            this.subMode = 2;
            this.setState(5);
            break;
         default:
            this.canvas.showWidget(this.canvas.wardScreen);
         }
         break;
      case 5:
         if(this.awaitingKey) {
            this.awaitingKey = false;
            // subModes 0, 4 and 5 start the game, 1 to 3 open the skill, shop and rank screens,
            // and 6 to 8 return to the map.
            switch(this.subMode) {
            case 0:
            case 4:
            case 5:
               this.canvas.startGame();
               break;
            case 1:
               this.canvas.showWidget(this.canvas.skillScreen);
               break;
            case 2:
               this.canvas.showWidget(this.canvas.itemShopScreen);
               break;
            case 3:
               this.canvas.showWidget(this.canvas.rankScreen);
               break;
            case 6:
            case 7:
            case 8:
               this.setState(0);
            }
         }
         break;
      case 6:
         // When the text panel ends, the opening dialog (subMode 8) follows, and it in turn
         // returns to the map.
         if(this.awaitingKey) {
            this.awaitingKey = false;
            this.subMode = 8;
            this.setState(5);
         }
      }

   }

   /**
    * render calls selectorImage.getWidth() without a check, so this must run before the first
    * render.
    */
   public final void loadImages() {
      // Loads into static fields, so every instance shares these images until releaseImages
      // releases them.
      mapImage = GraphicsUtil.getImageByPath("/map.png");
      hospitalImage = GraphicsUtil.getImageByPath("/hospital.png");
      selectorImage = GraphicsUtil.getImageByPath("/mapselector.png");
      panelImage = GraphicsUtil.getImageByPath("/panel.png");
      headImage = GraphicsUtil.getImageByPath("/head.png");
      menuIcon = GraphicsUtil.getImageByPath("/menuicon.png");
      settingIcon = GraphicsUtil.getImageByPath("/settingicon.png");
      settingImage = GraphicsUtil.getImageByPath("/setting.png");
   }

   public final void releaseImages() {
      // Each field takes whatever releaseImage returns.
      mapImage = GraphicsUtil.releaseImage(mapImage);
      hospitalImage = GraphicsUtil.releaseImage(hospitalImage);
      selectorImage = GraphicsUtil.releaseImage(selectorImage);
      panelImage = GraphicsUtil.releaseImage(panelImage);
      headImage = GraphicsUtil.releaseImage(headImage);
      menuIcon = GraphicsUtil.releaseImage(menuIcon);
      settingIcon = GraphicsUtil.releaseImage(settingIcon);
      settingImage = GraphicsUtil.releaseImage(settingImage);
   }

   public final void onKey(int keyCode) {
      // Treat 6 and 7 like the soft keys -6 and -7.
      if(keyCode == 6 || keyCode == 7) {
         keyCode = -keyCode;
      }

      int action;
      // A key that filterKey maps to -1 falls back to getGameAction.
      if((action = GraphicsUtil.filterKey(keyCode)) == -1) {
         action = this.getGameAction();
      }

      switch(this.mode) {
      // -6 opens the menu at entry 0, 8 confirms the slot by entering mode 3, and actions 1, 6, 2
      // and 5 pick column 0 to 3 of transitionTable.
      case 0:
         int transitionCol = -1;
         switch(action) {
         case -6:
            this.menuIndex = 0;
            this.setState(1);
            break;
         case 1:
            transitionCol = 0;
            break;
         case 2:
            transitionCol = 2;
            break;
         case 5:
            transitionCol = 3;
            break;
         case 6:
            transitionCol = 1;
            break;
         case 8:
            this.setState(3);
         }

         if(transitionCol >= 0) {
            short target;
            // Row is selectedSlot * 4; from slot 3, action 1 reads index 12, which holds 1, so the
            // selector moves to slot 1. A negative entry leaves the selection as it is.
            if((target = (short)transitionTable[(this.selectedSlot << 2) + transitionCol]) >= 0) {
               this.selectedSlot = target;
            }
         }
         break;
      case 1:
         switch(action) {
         case -7:
            this.setState(0);
            break;
         // Confirming enters mode 2, so the chosen entry runs on the next onTick.
         case -6:
         case 8:
            this.setState(2);
            break;
         case 1:
            --this.menuIndex;
            if(this.menuIndex < 0) {
               this.menuIndex = 4;
            }
            break;
         case 6:
            ++this.menuIndex;
            if(this.menuIndex > 4) {
               this.menuIndex = 0;
            }
         }
         break;
      case 2:
         // Keys are ignored while an action waits for the tick.
         break;
      case 4:
         switch(action) {
         case -7:
            this.setState(0);
            break;
         // Applies the sound before syncSetting(true) stores the value.
         case -6:
         case 8:
            this.applySound();
            GraphicsUtil.syncSetting(true);
            this.setState(0);
            break;
         case 2:
         case 5:
            // Flips the value between 0 and 1.
            GraphicsUtil.settingValue = (byte)(1 - GraphicsUtil.settingValue);
         }
         break;
      case 5:
         // A false result from canAdvance means the dialog has ended.
         if(!GraphicsUtil.canAdvance(action)) {
            this.awaitingKey = true;
         }
         break;
      case 6:
         if(!GraphicsUtil.textPanel.handleKey(action)) {
            this.awaitingKey = true;
         }
         break;
      case 7:
         switch(action) {
         case -6:
         case 8:
            this.setState(0);
         }
      }

   }

   /**
    * Only modes 5, 6 and 7 set up content; other modes just record the new mode.
    */
   private void setState(int newState) {
      this.mode = newState;
      switch(newState) {
      case 0:
         return;
      case 1:
      case 2:
      case 3:
      case 4:
      default:
         return;
      case 5:
         String[][] content = null;
         switch(this.subMode) {
         case 0:
            content = Engine.GameCanvas.store.gameOverDialog;
            break;
         case 1:
            int slot;
            // Counts learned skills from index 0 and stops at the first unlearned one, so slot
            // reaches 9 only when all nine are learned.
            for(slot = 0; slot < 9 && this.canvas.data.skillsLearned[slot]; ++slot) {
            }

            if(slot == 9) {
               content = Engine.GameCanvas.store.allSkillsDialog;
               // With subMode 6, finishing the dialog returns to the map and not to skillScreen.
               this.subMode = 6;
            } else {
               content = Engine.GameCanvas.store.skillShopDialog;
            }
            break;
         case 2:
            content = Engine.GameCanvas.store.itemShopDialog;
            break;
         case 3:
            if(this.canvas.data.stage >= 4) {
               content = Engine.GameCanvas.store.topRankDialog;
               // subMode 6 sends the player back to the map after this dialog instead of opening
               // rankScreen.
               this.subMode = 6;
            } else {
               content = Engine.GameCanvas.store.rankHallDialog;
            }
            break;
         case 4:
            content = Engine.GameCanvas.store.finalLostDialog;
            break;
         case 5:
            content = Engine.GameCanvas.store.finalWonDialog;
            break;
         case 7:
            // Any stage other than 2, 3 or 4 leaves content null.
            switch(this.canvas.data.stage) {
            case 2:
               content = Engine.GameCanvas.store.stage2Dialog;
               break;
            case 3:
               content = Engine.GameCanvas.store.stage3Dialog;
               break;
            case 4:
               content = Engine.GameCanvas.store.stage4Dialog;
            }
            break;
         case 8:
            content = Engine.GameCanvas.store.openingDialog;
            break;
         default:
            this.setState(0);
            break;
         }

         // Places the dialog box in the bottom 96 rows of the 240 by 320 screen.
         GraphicsUtil.startDialog(content, 0, 224, 240, 96, headImage, 7);
         break;
      case 6:
         // Centres a 160 by 120 panel at (40, 100).
         GraphicsUtil.showPanel(Engine.GameCanvas.store.openingText, 40, 100, 160, 120, 0, 8, 4);
         break;
      case 7:
         // Mode 7 is entered after saving, and this shows statLabels entry 12.
         GraphicsUtil.showDefaultMessage(TextTable.statLabels[12]);
      }

   }
}
