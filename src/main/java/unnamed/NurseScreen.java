/*
 * Runs the ward gameplay screen as a state machine. onFocus reloads the timers and enters state 0,
 * onTick advances the ward (clock, health decay, spawning, random events and emergencies) and
 * resolves timeouts, onKey routes each key by state, and render draws the view for the current
 * state. Patients live in canvas.cells and the player's silver, reputation, aid stock and stage in
 * canvas.data; this screen changes them directly and tracks occupied beds in patientCount. A
 * treatment runs state 22 (pick the cell's skill), then 21 (press its aid digits in order), then
 * 25 (type a timed combo), and ends in the state 26 result box. The sprite sheets are static and
 * filled by loadImages, and saveGame writes the progress to record store nurse.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Ward screen driven by state: 0 ward, 1 message after saving, 2 option menu, 3 runs the chosen
 * item, 5 emergency offer, 14 event, 16 final combo, 17 final task, 18 final result, 19 hand-off
 * to the map screen, 21 treatment steps, 22 slot choice, 23 sound popup, 24 emergency combo,
 * 25 treatment combo, 26 result box.
 */
public final class NurseScreen extends Engine.Widget implements Theme {
    // per level: beds per row, first x, first y, x step, y step
    private static final short[][] BED_LAYOUTS = {{3, 18, 115, 84, 82}, {3, 18, 115, 84, 82}, {3, 18, 115, 84, 82},
            {3, 18, 115, 84, 82}};
    /**
     * Beds in use per level, indexed by stage - 1. spawnPatient compares patientCount with it and
     * picks beds below it, and updatePatients and drawWard loop over that many cells. The largest
     * entry, 9, matches the nine cells saveGame writes and the digit keys 1 to 9.
     */
    private static int[] bedCounts = {3, 6, 6, 9};
    /**
     * Floor height in pixels per level. drawWard centres the floor below a 30 pixel top strip, or
     * pins it to the bottom when 30 plus the height passes 320: level 0 gives (320 - 150) / 2 + 30
     * = 115, level 3 gives 30.
     */
    private static final short[] FLOOR_HEIGHTS = {
        120, 220, 220, 290
    };
    // pairs of band height and colour, painted upwards above the floor
    private static final int[] SKY_BANDS = {
        3, 13408614, 2, 14724745, 3, 13408614, 7, 14724745, 4, 13408614, 3, 14724745, 8, 14724745
    };
    /**
     * Frames of the ward sheet, in groups of four values, six frames in all, handed to
     * GraphicsUtil.drawFrame by frame index. drawWard also reads the third value of a group as
     * that frame's width, so beds of frame 4 or 5 are 50 pixels wide and their patient is centred
     * 25 pixels in.
     */
    private static short[] wardFrames = {50, 0, 62, 85, 50, 85, 35, 37, 85, 85, 27, 34, 112, 0, 16, 80, 0, 0, 50, 77, 0, 77, 50, 77};
    // per level: triples of x, y offset and frame of the ward decoration
    private static short[][] wardDecor = {
        {
            0, 10, 3, 58, -11, 1, 136, -11, 1, 178, -46, 0, 71, 40, 2, 155, 40, 2
        }, {0, 10, 3, 0, 128, 3, 58, -11, 1, 136, -11, 1, 178, -46, 0, 71, 40, 2, 155, 40, 2, 71, 122, 2, 155, 122, 2}, {0, 10, 3, 0, 128, 3, 58, -11, 1, 136, -11, 1, 178, -46, 0, 71, 40, 2, 155, 40, 2, 71, 122, 2, 155, 122, 2}, {0, 10, 3, 0, 128, 3, 58, -11, 1, 136, -11, 1, 178, -46, 0, 71, 40, 2, 155, 40, 2, 71, 122, 2, 155, 122, 2, 71, 204, 2, 155, 204, 2}
    };
    /**
     * The sprite sheets are static, so every instance shares them. loadImages must have run before
     * any draw method, since those read image widths and heights directly.
     */
    private static Image groundImage1;
    private static Image groundImage2;
    private static Image nurseImage;
    private static Image wardImage;
    private static Image patientHeadImage;
    private static Image barImage;
    private static Image numberImage;
    private static Image number2Image;
    private static Image footnoteImage;
    private static Image slotImage;
    private static Image menuIconImage;
    private static Image skillImage;
    private static Image aidImage;
    private static Image panelImage;
    private static Image rightPanelImage;
    private static Image gridImage;
    private static Image settingIconImage;
    private static Image settingImage;
    private static Image nurseFaceImage;
    private static Image nursePortraitImage;
    private static Image faceImage;
    private static Image arrowImage;
    private static Image taskImage;
    private static Image crossImage;
    private static Image headImage;
    /**
     * Occupied beds. spawnPatient stops adding once it reaches the level's bed count, and each
     * path that sets a cell's health to -1 lowers it by one, so it has to stay equal to the number
     * of cells whose health is not -1. saveGame stores it with the rest of the progress.
     */
    public int patientCount;
    /**
     * Current screen state, written only by setState; render, onKey and onTick all switch on it.
     */
    private int state;
    /**
     * Ticks left before applySound runs; onFocus sets it to 1 so the sound setting takes effect on
     * the first tick after the screen is shown.
     */
    private int delay;
    /**
     * Selected option menu entry, 0 to 5. State 3 reads it on the following tick to pick the
     * action.
     */
    private int menuIndex;
    /**
     * Bed chosen with keys 1 to 9 in state 0, or -1 before any choice. The nurse sprite is drawn
     * at it, and select starts a treatment there.
     */
    private int selectedBed;
    /**
     * Row of the event tables for the current event, 0 to 9. onTick chooses it before setState(14)
     * reads it.
     */
    private int eventIndex;
    /**
     * Row of emergencyRewards paid when the emergency combo is completed, set by startEmergency;
     * -1 until the first emergency.
     */
    private int emergencyIndex = -1;
    /**
     * Position in the selected cell's aids string during state 21. State 22 resets it to 0, and it
     * reaches the string's length just before state 25 starts.
     */
    private int skillStep = -1;
    /**
     * Index in comboSequence of the next key to match. It is reset to 0 when the result box is
     * dismissed or when state 16 ends.
     */
    private int inputPos = 0;
    /**
     * Ward counters, decremented on each state 0 tick and reloaded from the store intervals
     * through scale150. clockTimer going below zero advances canvas.date by one step.
     */
    private int clockTimer;
    private int eventTimer;
    private int emergencyTimer;
    /**
     * Ticks between spawn rounds for the current stage, taken from spawnIntervals[stage - 1] in
     * onFocus; spawnTimer counts down from it.
     */
    public int spawnInterval;
    private int spawnTimer;
    /**
     * Silver and reputation change of the last result, shown in the state 26 box. The same value
     * is subtracted for a penalty and added for a reward, and the box draws it without its
     * direction.
     */
    private int silverDelta = 0;
    private int reputationDelta = 0;
    /**
     * Ticks left for the running combo. It is static, so it is shared by every instance.
     * startEmergency, the end of the aid steps in state 21 and state 17 set it, and onTick counts
     * it down in states 16, 24 and 25.
     */
    private static int timeLeft = -1;
    /**
     * State that produced the current result, or 0 for a game over. render uses it to pick what
     * stays visible under the result box, state 18 shows the final verdict only for 16, and state
     * 19 turns it into the value passed to the map screen.
     */
    private int resultSource;
    /**
     * Outcome flag shared by several states. In states 21, 24 and 25, onTick reads false as a
     * failure on the next tick, so every way into those states sets it true first.
     */
    private boolean success = false;
    /**
     * Chooses the good or bad event text, and whether eventRewards or eventPenalties apply when
     * state 14 closes.
     */
    private boolean goodEvent = false;
    /**
     * Set true at the start of each state 0 tick and false when an event opens.
     */
    private boolean canEmergency = true;
    /**
     * Hand-off from key handling to onTick. It is raised when a combo ends or when the final task
     * text is done, and onTick acts on it one tick later. onTick clears it in states 0, 16 and 17
     * and on a completed emergency or treatment combo; the select key of state 26 clears it as
     * well.
     */
    private boolean finished = false;
    private boolean spareFlag = false;
    /**
     * Set only when the whole combo is matched. State 25 needs it together with finished, so a
     * mismatch, which raises finished alone, is not taken as a cure.
     */
    private boolean comboDone = false;
    /**
     * Keys matched so far. Only matching keys are appended, so it follows the matched start of
     * comboSequence, and drawCombo shows these keys in the typed row.
     */
    private String typedInput;
    /**
     * Keys to type for the running combo: U, D, L, R and the digits 1 to 9, as produced by
     * randomDirectionChar.
     */
    private String comboSequence;
    /**
     * The option menu's entries in gameMenuItems, by menuIndex 0 to 5, which wraps at both ends.
     */
    private static final byte[] MENU_ENTRIES = {6, 8, 7, 2, 4, 9};

    /**
     * Starts with no bed selected and nothing typed; the timers, the menu and the state are set in
     * onFocus.
     */
    public NurseScreen() {
        this.selectedBed = -1;
        this.typedInput = "";
    }

    /**
     * The image fields are static, so this resets sheets shared by every instance, and loadImages
     * loads them again.
     */
    public final void releaseImages() {
        groundImage1 = GraphicsUtil.releaseImage(groundImage1);
        groundImage2 = GraphicsUtil.releaseImage(groundImage2);
        nurseImage = GraphicsUtil.releaseImage(nurseImage);
        wardImage = GraphicsUtil.releaseImage(wardImage);
        patientHeadImage = GraphicsUtil.releaseImage(patientHeadImage);
        barImage = GraphicsUtil.releaseImage(barImage);
        numberImage = GraphicsUtil.releaseImage(numberImage);
        footnoteImage = GraphicsUtil.releaseImage(footnoteImage);
        slotImage = GraphicsUtil.releaseImage(slotImage);
        menuIconImage = GraphicsUtil.releaseImage(menuIconImage);
        skillImage = GraphicsUtil.releaseImage(skillImage);
        aidImage = GraphicsUtil.releaseImage(aidImage);
        panelImage = GraphicsUtil.releaseImage(panelImage);
        rightPanelImage = GraphicsUtil.releaseImage(rightPanelImage);
        gridImage = GraphicsUtil.releaseImage(gridImage);
        settingIconImage = GraphicsUtil.releaseImage(settingIconImage);
        settingImage = GraphicsUtil.releaseImage(settingImage);
        faceImage = GraphicsUtil.releaseImage(faceImage);
        arrowImage = GraphicsUtil.releaseImage(arrowImage);
        taskImage = GraphicsUtil.releaseImage(taskImage);
        crossImage = GraphicsUtil.releaseImage(crossImage);
        headImage = GraphicsUtil.releaseImage(headImage);
        number2Image = GraphicsUtil.releaseImage(number2Image);
        nursePortraitImage = GraphicsUtil.releaseImage(nursePortraitImage);
        nurseFaceImage = GraphicsUtil.releaseImage(nurseFaceImage);
    }

    /**
     * A settingValue of 0 unmutes the music and starts track 0; any other value stops playback and
     * mutes. It is called once delay runs out and when the sound popup is confirmed.
     */
    private void applySound() {
        if (GraphicsUtil.settingValue == 0) {
            this.canvas.music.setMuted(false);
            this.canvas.music.play(0, -1);
            return;
        }
        this.canvas.music.stopPlayback();
        this.canvas.music.setMuted(true);
    }

    /**
     * Only gaining focus does anything. Every timer reloads from the store through scale150, the
     * spawn countdown starts full, and delay 1 applies the sound setting on the next tick.
     * spawnIntervals is indexed by stage - 1, so stage must be at least 1 here.
     */
    public final void onFocus(boolean focused) {
        if (focused) {
            this.clockTimer = GraphicsUtil.scale150(Engine.GameCanvas.store.clockInterval);
            this.eventTimer = GraphicsUtil.scale150(Engine.GameCanvas.store.eventInterval);
            this.emergencyTimer = GraphicsUtil.scale150(Engine.GameCanvas.store.emergencyInterval);
            this.menuIndex = 0;
            this.spawnInterval = GraphicsUtil.scale150(Engine.GameCanvas.store.spawnIntervals[this.canvas.data.stage - 1]);
            this.spawnTimer = this.spawnInterval;
            this.delay = 1;
            this.setState(0);
        }
    }

    /**
     * The paths load in order. An exception at one path ends the method quietly, leaving that
     * sheet and every later one with its earlier value.
     */
    public final void loadImages() {
        try {
            groundImage1 = GraphicsUtil.getImageByPath("/ground1.png");
            groundImage2 = GraphicsUtil.getImageByPath("/ground2.png");
            nurseImage = GraphicsUtil.getImageByPath("/nurse.png");
            wardImage = GraphicsUtil.getImageByPath("/ward.png");
            patientHeadImage = GraphicsUtil.getImageByPath("/patienthead.png");
            barImage = GraphicsUtil.getImageByPath("/bar.png");
            numberImage = GraphicsUtil.getImageByPath("/number.png");
            footnoteImage = GraphicsUtil.getImageByPath("/numfootnote.png");
            slotImage = GraphicsUtil.getImageByPath("/slot.png");
            menuIconImage = GraphicsUtil.getImageByPath("/menuicon.png");
            skillImage = GraphicsUtil.getImageByPath("/skill.png");
            aidImage = GraphicsUtil.getImageByPath("/aid.png");
            panelImage = GraphicsUtil.getImageByPath("/panel.png");
            rightPanelImage = GraphicsUtil.getImageByPath("/rightpanel.png");
            gridImage = GraphicsUtil.getImageByPath("/grid.png");
            settingIconImage = GraphicsUtil.getImageByPath("/settingicon.png");
            settingImage = GraphicsUtil.getImageByPath("/setting.png");
            faceImage = GraphicsUtil.getImageByPath("/face.png");
            arrowImage = GraphicsUtil.getImageByPath("/arrow.png");
            taskImage = GraphicsUtil.getImageByPath("/task.png");
            crossImage = GraphicsUtil.getImageByPath("/vx.png");
            headImage = GraphicsUtil.getImageByPath("/head.png");
            number2Image = GraphicsUtil.getImageByPath("/number2.png");
            nursePortraitImage = GraphicsUtil.getImageByPath("/nurseportrait.png");
            nurseFaceImage = GraphicsUtil.getImageByPath("/nurseface.png");
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * States 3 and any state number without a case draw nothing here.
     */
    public final void render(Graphics gfx) {
        switch (this.state) {
            case 0:
                this.drawWard(gfx);
                return;
            case 1:
                this.drawWard(gfx);
                // State 1 shows the message that setState(1) prepared, drawn over the ward, until
                // select or -6 returns to state 0.
                GraphicsUtil.drawPanel(gfx, Theme.palette[40], Theme.palette[25], panelImage, Theme.pattern);
                return;
            case 2:
                this.drawWard(gfx);
                GraphicsUtil.drawOptionMenu(gfx, 0, MENU_ENTRIES, menuIconImage, this.menuIndex, Theme.palette[0]);
                return;
            case 5:
                this.drawTaskDialog(gfx, false);
                return;
            case 14: {
                // face is 0 for a good event and 1 for a bad one, so the face overlay is drawn in
                // both cases.
                int face = this.goodEvent ? 0 : 1;
                this.drawWard(gfx);
                // The portrait is centred across the 240 pixel width, with its bottom edge on y
                // 228, where the event text box starts.
                int portraitY = 228 - nursePortraitImage.getHeight();
                int portraitX = (240 - nursePortraitImage.getWidth()) / 2;
                GraphicsUtil.drawTileSimple(gfx, portraitX, portraitY, nursePortraitImage, 1, 0, 20);
                if (face != 2) {
                    GraphicsUtil.drawTileSimple(gfx, portraitX + 30, portraitY + 54, nurseFaceImage, 2, face, 20);
                }

                GraphicsUtil.drawNinePatch(gfx, 2, 228, 236, 90, panelImage, Theme.pattern, Theme.palette[29]);
                GraphicsUtil.textPanel.paint(gfx, Theme.palette[30], 0);
                return;
            }
            case 16:
                this.drawComboScreen(gfx);
                return;
            case 17:
                this.drawTaskDialog(gfx, true);
                return;
            case 18:
                this.drawWard(gfx);
                // Only the final task uses this box. Its colour follows success, with palette 25
                // for success and 27 for failure, as in the result box.
                if (this.resultSource == 16) {
                    GraphicsUtil.drawPanel(gfx, Theme.palette[40], Theme.palette[this.success ? 25 : 27], panelImage,
                            Theme.pattern);
                    return;
                }
                break;
            case 19:
                this.drawWard(gfx);
                return;
            case 21:
                this.drawTreatment(gfx, false);
                return;
            case 22:
                this.drawSkillSelect(gfx);
                return;
            case 23:
                this.drawWard(gfx);
                GraphicsUtil.drawCenteredPopup(gfx, settingImage, settingIconImage);
                return;
            case 24:
                this.drawComboScreen(gfx);
                return;
            case 25:
                this.drawTreatment(gfx, true);
                break;
            case 26: {
                // the screen the result came from stays visible under the result box
                switch (this.resultSource) {
                    case 21:
                        this.drawTreatment(gfx, false);
                        break;
                    case 22:
                        this.drawSkillSelect(gfx);
                        break;
                    case 24:
                        this.drawComboScreen(gfx);
                        break;
                    case 25:
                        this.drawTreatment(gfx, true);
                        break;
                    default:
                        break;
                }

                // Result box: a title, then two rows, each with a label on the left and the silver
                // or reputation delta right-aligned in a rounded box.
                boolean ok = this.success;
                int firstValue = this.silverDelta;
                int secondValue = this.reputationDelta;
                GraphicsUtil.drawNinePatch(gfx, 35, 115, 170, 90, panelImage, Theme.pattern, Theme.palette[ok ? 25 : 27]);
                GraphicsUtil.drawText(gfx, TextTable.statLabels[ok ? 7 : 8], 120, 137, Theme.palette[40], 3);
                int labelWidth = GraphicsUtil.maxStringWidth(TextTable.statLabels);
                // The value boxes start just past the widest statLabels string and end at x 199. A
                // widest label of 60 pixels gives boxX 98 and width 101, and the numbers are
                // right-aligned 3 pixels inside, at x 196.
                int boxX = labelWidth + 41 - 3;
                int boxWidth = 158 - labelWidth + 3;
                GraphicsUtil.fillRoundBox(gfx, boxX, 151, boxWidth, 16, 3, 3, Theme.palette[ok ? 26 : 28]);
                GraphicsUtil.fillRoundBox(gfx, boxX, 173, boxWidth, 16, 3, 3, Theme.palette[ok ? 26 : 28]);
                GraphicsUtil.drawText(gfx, TextTable.statLabels[ok ? 6 : 9], 41, 159, Theme.palette[39], 6);
                GraphicsUtil.drawText(gfx, TextTable.statLabels[ok ? 2 : 3], 41, 181, Theme.palette[39], 6);
                // drawNumber returns the drawn width, which places the prefix tile 2 pixels left
                // of the digits. Column 10 of the number sheet is used on success and column 11 on
                // failure, and a zero value gets no prefix.
                int firstWidth = GraphicsUtil.drawNumber(firstValue, boxX + boxWidth - 3, 159 - numberImage.getHeight() / 2,
                        gfx, numberImage, 13);
                if (firstValue != 0) {
                    int sign = ok ? 10 : 11;
                    GraphicsUtil.drawTile(gfx, boxX + boxWidth - 3 - firstWidth - 2, 159, numberImage, 13, 1, sign, 0, 10);
                }

                int secondWidth = GraphicsUtil.drawNumber(secondValue, boxX + boxWidth - 3, 181 - numberImage.getHeight() / 2,
                        gfx, numberImage, 13);
                if (secondValue != 0) {
                    int sign = ok ? 10 : 11;
                    GraphicsUtil.drawTile(gfx, boxX + boxWidth - 3 - secondWidth - 2, 181, numberImage, 13, 1, sign, 0, 10);
                }
                return;
            }
            default:
                break;
        }

    }

    public final void onKey(int keyCode) {
        // Codes 6 and 7 are negated first, so they reach filterKey as -6 and -7. When filterKey
        // gives -1 the widget's game action is used, so action may be a digit key code from 49 to
        // 57, or one of 1, 2, 5, 6 and 8, which the states handle like the Canvas game actions UP,
        // LEFT, RIGHT, DOWN and FIRE.
        if (keyCode == 6 || keyCode == 7) {
            keyCode = -keyCode;
        }
        int action;
        if ((action = GraphicsUtil.filterKey(keyCode)) == -1) {
            action = this.getGameAction();
        }

        switch (this.state) {
            case 0:
                switch (action) {
                    case -6:
                        // -6 opens the option menu on its first entry.
                        this.menuIndex = 0;
                        this.setState(2);
                        break;
                    case 8: {
                        // A treatment starts only on a chosen bed that holds a patient.
                        // selectedIndex carries the bed into the later states, and success is
                        // cleared because state 22 passes only when a matching digit sets it
                        // again.
                        int bed = this.selectedBed;
                        if (bed >= 0 && this.canvas.cells[bed].health != -1) {
                            this.canvas.selectedIndex = bed;
                            this.setState(22);
                            this.success = false;
                        }
                        break;
                    }
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        this.selectedBed = action - 49;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (action) {
                    case -6:
                    case 8:
                        this.setState(0);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (action) {
                    case -7:
                        this.setState(0);
                        break;
                    case -6:
                    case 8:
                        // The chosen item runs in onTick's state 3 on the next tick, not here.
                        this.setState(3);
                        break;
                    case 1:
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 5;
                        }
                        break;
                    case 6:
                        ++this.menuIndex;
                        if (this.menuIndex > 5) {
                            this.menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (action) {
                    // -7 declines the emergency and returns to the ward at no cost. -6 accepts and
                    // starts the combo that startEmergency already built. success must be true on
                    // entry, since onTick's state 24 ends the combo as a failure as soon as it is
                    // false.
                    case -7:
                        this.goodEvent = false;
                        this.setState(0);
                        break;
                    case -6:
                        this.goodEvent = true;
                        this.success = true;
                        this.setState(24);
                        break;
                    case 1:
                    case 6:
                        GraphicsUtil.textPanel.handleKey(action);
                        break;
                    default:
                        break;
                }
                return;
            case 14:
                switch (action) {
                    // Any of these keys closes the event and applies row eventIndex of the reward
                    // or penalty table, silver from column 0 and reputation from column 1. A drop
                    // below zero is caught by the game-over check on the next state 0 tick.
                    case -7:
                    case -6:
                    case 8:
                        this.setState(0);
                        if (!this.goodEvent) {
                            this.canvas.data.silver -= Engine.GameCanvas.store.eventPenalties[this.eventIndex][0];
                            this.canvas.data.reputation -= Engine.GameCanvas.store.eventPenalties[this.eventIndex][1];
                            break;
                        }

                        this.canvas.data.silver += Engine.GameCanvas.store.eventRewards[this.eventIndex][0];
                        this.canvas.data.reputation += Engine.GameCanvas.store.eventRewards[this.eventIndex][1];
                        break;
                    case 1:
                    case 6:
                        GraphicsUtil.textPanel.handleKey(action);
                        break;
                    default:
                        break;
                }
                return;
            case 16:
            case 24:
            case 25:
                // The final, emergency and treatment combos share one matching routine; only what
                // happens on completion differs by state.
                this.handleTypedInput(action);
                return;
            case 17:
                switch (action) {
                    case 1:
                    case 6:
                    case 8:
                        // When handleKey returns false, finished is raised, and onTick's state 17
                        // then builds the final combo.
                        if (!GraphicsUtil.textPanel.handleKey(action)) {
                            this.finished = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                switch (action) {
                    case -6:
                    case 8:
                        // State 19 hands over to the map screen on its next tick.
                        this.setState(19);
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                switch (action) {
                    // -7 does nothing here, so a treatment in progress cannot be backed out of.
                    case -7:
                        return;
                    case 1:
                    case 6:
                        GraphicsUtil.textPanel.handleKey(action);
                        return;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        // The cell's aids are the ordered list of slot digits to press. A correct
                        // digit with stock left uses one unit and advances. Anything else clears
                        // success, and onTick then applies the failure penalty.
                        if (this.skillStep < this.canvas.cells[this.canvas.selectedIndex].aids.length()) {
                            // pressed is the 0-based slot of the key, and expected is the 0-based
                            // slot of the aid digit at skillStep. With aids "31" at skillStep 0,
                            // slot 2 is expected, so key 3 passes if aidStock[2] is above 0.
                            int pressed = action - 49;
                            int expected;
                            if ((expected = Integer.parseInt(this.canvas.cells[this.canvas.selectedIndex].aids.substring(
                                    this.skillStep, this.skillStep + 1)) - 1) == pressed
                                    && this.canvas.data.aidStock[pressed] > 0) {
                                this.canvas.data.aidStock[pressed]--;
                                ++this.skillStep;
                                // After the last aid, the treatment moves on to the state 25
                                // combo, with success left true for onTick.
                                if (this.canvas.cells[this.canvas.selectedIndex].aids.length() == this.skillStep) {
                                    this.success = true;
                                    this.comboSequence = "";
                                    System.out.println("m_Manager.m_nurse.m_level=" + this.canvas.data.stage);
                                    System.out.println("count=" + Engine.GameCanvas.store.comboLengths[this.canvas.data.stage - 1]);

                                    // On completion the combo gets comboLengths[stage - 1] keys,
                                    // each allowing digits with comboDigitChances percent chance.
                                    // Its timer comes from comboTime, the same value drawTreatment
                                    // uses for a full bar.
                                    for (int i = 0; i < Engine.GameCanvas.store.comboLengths[this.canvas.data.stage - 1]; ++i) {
                                        this.comboSequence = this.comboSequence + randomDirectionChar(GraphicsUtil.randomBelow(100) < Engine.GameCanvas.store.comboDigitChances[this.canvas.data.stage - 1]);
                                    }

                                    timeLeft = GraphicsUtil.scale150(Engine.GameCanvas.store.comboTime);
                                    this.setState(25);
                                }

                                // After a correct key, success normally stays true from state 22,
                                // so this branch is skipped and the next aid digit is awaited.
                                if (!this.success) {
                                    this.resultSource = 21;
                                    this.setState(26);
                                    return;
                                }
                            } else {
                                // A wrong slot or an empty stock clears success without using any
                                // stock, and onTick's state 21 then ends the treatment with the
                                // failure penalty.
                                this.success = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                switch (action) {
                    case 6:
                    case 8:
                        GraphicsUtil.textPanel.handleKey(action);
                        break;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        // The key must name the cell's required skill, slots 0 to 8 for keys 1 to
                        // 9. success was cleared when leaving state 0, so only that digit reaches
                        // state 21.
                        if (this.canvas.cells[this.canvas.selectedIndex].skill == action - 49) {
                            this.success = true;
                        }

                        if (this.success) {
                            this.setState(21);
                            // skillStep starts at the first aid digit, which drawTreatment
                            // highlights.
                            this.skillStep = 0;
                            this.success = true;
                            break;
                        }

                        // A wrong skill empties the bed at once and charges failPenalties for the
                        // cell's skill, the same penalty onTick applies for a failed aid or combo.
                        this.canvas.cells[this.canvas.selectedIndex].health = -1;
                        --this.patientCount;
                        this.silverDelta = Engine.GameCanvas.store.failPenalties[this.canvas.cells[this.canvas.selectedIndex].skill][0];
                        this.reputationDelta = Engine.GameCanvas.store.failPenalties[this.canvas.cells[this.canvas.selectedIndex].skill][1];
                        // Only the silver penalty scales with stage. failPenalties row 5 at stage 3
                        // takes 15 off silver, while the reputation penalty is applied as it is.
                        this.silverDelta = this.canvas.data.stage * this.silverDelta;
                        this.canvas.data.silver -= this.silverDelta;
                        this.canvas.data.reputation -= this.reputationDelta;
                        this.resultSource = 22;
                        this.setState(26);
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                switch (action) {
                    // -7 leaves the popup without calling applySound or syncSetting(true),
                    // although the value toggled below has already changed in memory.
                    case -7:
                        this.setState(0);
                        break;
                    case -6:
                    case 8:
                        this.applySound();
                        GraphicsUtil.syncSetting(true);
                        this.setState(0);
                        break;
                    // Left and right flip settingValue between 0 and 1.
                    case 2:
                    case 5:
                        GraphicsUtil.settingValue = (byte) (1 - GraphicsUtil.settingValue);
                        break;
                    default:
                        break;
                }
                return;
            case 26:
                switch (action) {
                    // Only select dismisses the result box. Clearing the combo buffers lets the
                    // next combo start at position 0, and clearing finished keeps a leftover flag
                    // from opening the final task in state 0.
                    case 8:
                        this.typedInput = "";
                        this.comboSequence = "";
                        this.inputPos = 0;
                        this.finished = false;
                        this.setState(0);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }

    }

    /**
     * Records the new state and prepares the text panel or message that render paints for it; for
     * states without a case it only changes the number.
     */
    private void setState(int state) {
        this.state = state;

        switch (state) {
            case 1:
                GraphicsUtil.showDefaultMessage(TextTable.statLabels[12]);
                return;
            case 5:
            case 17: {
                // The panel is 85 high for the emergency offer and 107 for the final task, the
                // same sizes drawTaskDialog uses for its box at 45, 145 with width 150.
                int height = 85;
                if (state != 5) {
                    height = 107;
                }

                // For state 5, startEmergency has already run. The text is column 0 of the
                // emergency text row, with the row index read through canvas.wardScreen.
                GraphicsUtil.showPanel(state == 5 ? Engine.GameCanvas.store.emergencyTexts[this.canvas.wardScreen.emergencyIndex][0] : Engine.GameCanvas.store.finalTaskText,
                        45, 145, 150, height, 12, 3, 3);
                break;
            }
            // Callers set goodEvent and eventIndex before this, since both pick the text row.
            case 14:
                GraphicsUtil.showPanel(this.goodEvent ? Engine.GameCanvas.store.goodEventTexts[this.eventIndex][0] : Engine.GameCanvas.store.badEventTexts[this.eventIndex][0], 8, 231, 224, 84, 12, 3, 3);
                return;
            case 18:
                // The final verdict text depends on success; other sources show nothing extra in
                // state 18.
                if (this.resultSource == 16) {
                    GraphicsUtil.showDefaultMessage(TextTable.doctorComments[this.success ? 1 : 0]);
                    return;
                }
                break;
            default:
                break;
        }

    }

    private void drawStats(Graphics gfx) {
        // Silver and reputation bars at the top left, the second placed half the bar image's
        // height plus 2 pixels below the first.
        GraphicsUtil.drawToggleButton(gfx, 4, 4, barImage, numberImage, 13, this.canvas.data.silver, true, 20);
        GraphicsUtil.drawToggleButton(gfx, 4, barImage.getHeight() / 2 + 4 + 2, barImage, numberImage, 13, this.canvas.data.reputation, false, 20);
    }

    /**
     * Draws frame 0 of the slot sheet as the empty bar, then clips to the filled width and draws
     * the whole sheet shifted up by half its height, so only its lower half shows inside the clip.
     * x is the centre, as anchor 17 on drawImage is HCENTER with TOP. The fill width is (image
     * width - 4) * value / max: a 64 pixel sheet at health 50 of 100 fills 30 pixels. The clip is
     * left set for the caller.
     */
    private static void drawProgressBar(Graphics gfx, int x, int y, int value, int max) {
        GraphicsUtil.drawTileSimple(gfx, x, y, slotImage, 2, 0, 17);
        gfx.setClip(x - slotImage.getWidth() / 2 + 2, y, (slotImage.getWidth() - 4) * value / max,
                slotImage.getHeight() / 2);
        gfx.drawImage(slotImage, x, y - slotImage.getHeight() / 2, 17);
    }

    /**
     * Paints the ward for levels 0 to 3 (stages 1 to 4): sky bands, the tiled floor, decoration,
     * and beds with their patients, then the stats, the menu icon and the clock on top. Any other
     * stage draws only the black background and the overlay.
     */
    private void drawWard(Graphics gfx) {
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        int level = this.canvas.data.stage - 1;
        if (level >= 0 && level < 4) {
            int top;
            int floorTop;
            if ((top = 30 + FLOOR_HEIGHTS[level]) > 320) {
                floorTop = 320 - FLOOR_HEIGHTS[level];
            } else {
                floorTop = (320 - top) / 2 + 30;
            }

            // The bands stack upward from just above the floor, each taking its height off bandY
            // before it is filled. The seven heights add up to 30 pixels, the strip reserved above
            // the floor: on level 0, with the floor at 115, they cover y 84 to 113.
            int bandY = floorTop - 1;
            for (int band = 0; band < SKY_BANDS.length / 2; band++) {
                gfx.setColor(SKY_BANDS[(band << 1) + 1]);
                bandY -= SKY_BANDS[band << 1];
                gfx.fillRect(0, bandY, 240, SKY_BANDS[band << 1]);
            }

            // Floor tiles repeat downward inside a clip of the floor's height; levels 2 and 3 use
            // the second ground sheet.
            int tileY = floorTop;
            gfx.setClip(0, floorTop, 240, FLOOR_HEIGHTS[level]);
            for (; tileY < floorTop + FLOOR_HEIGHTS[level];
                 tileY += level > 1 ? groundImage2.getHeight() : groundImage1.getHeight()) {
                gfx.drawImage(level > 1 ? groundImage2 : groundImage1, 0, tileY, 20);
            }

            // Each decoration is a triple: x, y below the floor top, and frame. Level 0's first
            // triple, 0, 10, 3, draws frame 3 at x 0, y floorTop + 10.
            for (int decor = 0; decor < wardDecor[level].length / 3; decor++) {
                GraphicsUtil.drawFrame(gfx, wardDecor[level][decor * 3], floorTop + wardDecor[level][decor * 3 + 1], wardImage, wardFrames,
                        wardDecor[level][decor * 3 + 2],
                        20);
            }

            // Beds use frame 5 on levels 2 and 3 and frame 4 otherwise; both frames are 50 pixels
            // wide.
            int bedFrame = level > 1 ? 5 : 4;
            short bedWidth = wardFrames[(bedFrame << 2) + 2];

            for (int bed = 0; bed < bedCounts[level]; bed++) {
                // Beds fill a grid row by row. On level 1, bed 4 has column 4 % 3 = 1 and row 4 /
                // 3 = 1, so x is 18 + 84 = 102 and y is floorTop + 115 + 82, which is 262 with
                // floorTop 65.
                int bedX = BED_LAYOUTS[level][1] + bed % BED_LAYOUTS[level][0] * BED_LAYOUTS[level][3];
                int bedY = floorTop + BED_LAYOUTS[level][2] + bed / BED_LAYOUTS[level][0] * BED_LAYOUTS[level][4];
                GraphicsUtil.drawFrame(gfx, bedX, bedY, wardImage, wardFrames, bedFrame, 36);
                // Bed numbers are shown from 1.
                GraphicsUtil.drawNumber(bed + 1, bedX + bedWidth - 1,
                        bedY - 3 - footnoteImage.getHeight(), gfx, footnoteImage, 10);
                int centerX = bedX + bedWidth / 2;
                // A health of -1 marks an empty bed. Any other health is drawn against
                // 100.
                if (this.canvas.cells[bed].health != -1) {
                    GraphicsUtil.drawTile(gfx, centerX, bedY - 54, patientHeadImage, 4, 1, this.canvas.cells[bed].face, 0, 33);
                    drawProgressBar(gfx, centerX, bedY - 82, this.canvas.cells[bed].health, 100);
                }

                // The nurse marks the selected bed whether or not it holds a patient.
                if (bed == this.selectedBed) {
                    GraphicsUtil.drawTileSimple(gfx, centerX, bedY - 8, nurseImage, 1, 0, 33);
                }
            }
        }

        this.drawStats(gfx);
        GraphicsUtil.drawTileSimple(gfx, 0, 319, menuIconImage, 1, 0, 36);
        // The clock is drawn right to left from x 236: minutes, a tile from column 12 of the
        // number sheet, then days, another such tile, then hours, each in two digits. Each group's
        // returned width moves the cursor left, and one digit width is kept for each separating
        // tile.
        int digitWidth = numberImage.getWidth() / 13;
        int minutesX = 236 - GraphicsUtil.drawNumberWithDigits(this.canvas.date.getMinutes(), 236, 4, gfx, numberImage, 13, 2, -1);
        GraphicsUtil.drawTile(gfx, minutesX, 4, numberImage, 13, 1, 12, 0, 24);
        int daysRight = minutesX - digitWidth;
        int daysX = daysRight - GraphicsUtil.drawNumberWithDigits(this.canvas.date.getDays(), daysRight, 4, gfx, numberImage, 13, 2, -1);
        GraphicsUtil.drawTile(gfx, daysX, 4, numberImage, 13, 1, 12, 0, 24);
        GraphicsUtil.drawNumberWithDigits(this.canvas.date.getHours(), daysX - digitWidth, 4, gfx, numberImage, 13, 2, -1);
    }

    /**
     * Game loop step: counts down delay, then runs the work of the current state. Several key
     * handlers only set a state or finished and leave the follow-up to the next call here.
     */
    public final void onTick() {
        if (this.delay > 0) {
            --this.delay;
            if (this.delay == 0) {
                this.applySound();
            }
        }

        switch (this.state) {
            case 0: {
                // A negative silver or reputation ends the game through state 19 with
                // resultSource 0.
                if (this.canvas.data.silver < 0 || this.canvas.data.reputation < 0) {
                    this.resultSource = 0;
                    this.setState(19);
                    return;
                }

                if (this.finished) {
                    this.finished = false;
                    this.setState(17);
                    return;
                }

                // Winning needs stage 4, both thresholds met and all nine skillsLearned set. It only
                // raises finished, so the final task opens on the next tick.
                if (this.canvas.data.silver >= Engine.GameCanvas.store.winThresholds[0]
                        && this.canvas.data.reputation >= Engine.GameCanvas.store.winThresholds[1] && this.canvas.data.stage == 4) {
                    this.success = true;

                    for (int i = 0; i < 9; ++i) {
                        if (!this.canvas.data.skillsLearned[i]) {
                            this.success = false;
                        }
                    }

                    if (this.success) {
                        this.finished = true;
                        return;
                    }
                }

                // The ward timers advance only in state 0, so menus, events and treatments pause
                // the clock, spawning and decay.
                --this.clockTimer;
                --this.spawnTimer;
                --this.eventTimer;
                --this.emergencyTimer;
                this.canEmergency = true;
                if (this.clockTimer < 0) {
                    this.clockTimer = GraphicsUtil.scale150(Engine.GameCanvas.store.clockInterval);
                    this.canvas.date.advance();
                }

                this.updatePatients();
                // A spawn round makes extra + 1 attempts; spawnPatient returns early once every
                // bed of the level is taken.
                if (this.spawnTimer < 0) {
                    this.spawnTimer = this.spawnInterval;
                    int extra = GraphicsUtil.randomBelow(Engine.GameCanvas.store.spawnCounts[this.canvas.data.stage - 1]);

                    for (int i = 0; i <= extra; ++i) {
                        this.spawnPatient(this.canvas.data.stage);
                    }
                }

                int roll;
                // One roll serves both checks: a roll below eventChance opens an event, and
                // otherwise a roll below emergencyChance offers an emergency. With eventChance 100
                // and emergencyChance 300, rolls 100 to 299 start emergencies, so an emergency can
                // occur only when emergencyChance is the larger.
                if ((roll = GraphicsUtil.randomBelow(20000)) < Engine.GameCanvas.store.eventChance) {
                    this.eventTimer = GraphicsUtil.scale150(Engine.GameCanvas.store.eventInterval);
                    int kind = GraphicsUtil.randomBelow(2);
                    int pick;
                    // Event rows are weighted over 0 to 99: rows 0 and 1 take 20 each, rows 2, 3,
                    // 4 and 9 take 8 each, and rows 5 to 8 take 7 each, 100 in total.
                    if ((pick = GraphicsUtil.randomBelow(100)) >= 0 && pick < 20) {
                        this.eventIndex = 0;
                    } else if (pick >= 20 && pick < 40) {
                        this.eventIndex = 1;
                    } else if (pick >= 40 && pick < 48) {
                        this.eventIndex = 2;
                    } else if (pick >= 48 && pick < 56) {
                        this.eventIndex = 3;
                    } else if (pick >= 56 && pick < 64) {
                        this.eventIndex = 4;
                    } else if (pick >= 64 && pick < 71) {
                        this.eventIndex = 5;
                    } else if (pick >= 71 && pick < 78) {
                        this.eventIndex = 6;
                    } else if (pick >= 78 && pick < 85) {
                        this.eventIndex = 7;
                    } else if (pick >= 85 && pick < 92) {
                        this.eventIndex = 8;
                    } else if (pick >= 92 && pick < 100) {
                        this.eventIndex = 9;
                    }

                    // kind 0 makes a good event.
                    this.goodEvent = kind == 0;
                    this.setState(14);
                    this.canEmergency = false;
                    return;
                }

                if (roll < Engine.GameCanvas.store.emergencyChance) {
                    this.emergencyTimer = GraphicsUtil.scale150(Engine.GameCanvas.store.emergencyInterval);
                    if (this.canEmergency) {
                        this.startEmergency();
                        // startEmergency runs before setState(5), which shows the chosen
                        // emergency's text.
                        this.setState(5);
                        this.goodEvent = true;
                        return;
                    }
                }
                break;
            }
            case 3:
                switch (this.menuIndex) {
                    // Confirmed menu items run here on the tick after the key, by menuIndex: 0
                    // status screen, 1 map, 2 save, 3 sound popup, 4 info screen, 5 startGame.
                    case 0:
                        this.canvas.statusScreen.pathMode = 0;
                        this.canvas.showWidget(this.canvas.statusScreen);
                        break;
                    case 1:
                        this.canvas.showWidget(this.canvas.mapScreen);
                        break;
                    case 2:
                        // The save runs before the saved message appears. saveGame handles its own
                        // errors, so the message is shown in either case.
                        this.saveGame();
                        this.setState(1);
                        break;
                    case 3:
                        // syncSetting(false) runs before the popup opens, and syncSetting(true)
                        // when it is confirmed in onKey.
                        GraphicsUtil.syncSetting(false);
                        this.setState(23);
                        break;
                    case 4:
                        this.setState(0);
                        this.canvas.showInfoScreen(true);
                        break;
                    case 5:
                        this.canvas.startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                // Final combo: time running out without finished is a failure. A finished combo
                // keeps the success that handleTypedInput set, true when fully matched and false
                // on a wrong key. Both paths stop the music and show the verdict in state 18.
                if (--timeLeft < 0 && !this.finished) {
                    this.success = false;
                    this.typedInput = "";
                    this.inputPos = 0;
                    this.resultSource = 16;
                    this.canvas.music.stopPlayback();
                    this.setState(18);
                }

                if (this.finished) {
                    this.typedInput = "";
                    this.inputPos = 0;
                    this.canvas.music.stopPlayback();
                    this.resultSource = 16;
                    this.finished = false;
                    this.setState(18);
                    return;
                }
                break;
            case 17:
                if (this.finished) {
                    this.comboSequence = "";
                    this.typedInput = "";
                    // The final combo is 40 keys drawn from all 13 symbols, with finalTime as its
                    // limit.
                    for (int i = 0; i < 40; i++) {
                        this.comboSequence = this.comboSequence + randomDirectionChar(true);
                    }
                    timeLeft = GraphicsUtil.scale150(Engine.GameCanvas.store.finalTime);
                    this.setState(16);
                    this.finished = false;
                    return;
                }
                break;
            case 19: {
                // Value for the map screen: 5 after a won final task, 4 after a lost one, and 0
                // for any other source, such as a game over.
                int result = 0;
                if (this.resultSource == 16) {
                    result = this.success ? 5 : 4;
                }

                this.canvas.mapScreen.setPending(5, result);
                this.canvas.showWidget(this.canvas.mapScreen);
                return;
            }
            case 21:
                // A wrong aid key left success false, so the bed is emptied and the skill's
                // failure penalty is charged, with silver scaled by stage as in state 22.
                if (!this.success) {
                    this.canvas.cells[this.canvas.selectedIndex].health = -1;
                    --this.patientCount;
                    this.silverDelta = Engine.GameCanvas.store.failPenalties[this.canvas.cells[this.canvas.selectedIndex].skill][0];
                    this.reputationDelta = Engine.GameCanvas.store.failPenalties[this.canvas.cells[this.canvas.selectedIndex].skill][1];
                    this.silverDelta = this.canvas.data.stage * this.silverDelta;
                    this.canvas.data.silver -= this.silverDelta;
                    this.canvas.data.reputation -= this.reputationDelta;
                    this.resultSource = 21;
                    this.setState(26);
                    return;
                }
                break;
            case 24:
                // Emergency combo: a timeout or a wrong key is a failure that costs nothing, so
                // both deltas are zeroed for the result box. A completed combo already had its
                // reward added by handleTypedInput.
                if (--timeLeft < 0 && !this.finished) {
                    this.success = false;
                }

                if (!this.success) {
                    this.reputationDelta = 0;
                    this.silverDelta = 0;
                    this.resultSource = 24;
                    this.setState(26);
                    return;
                }

                if (this.finished) {
                    this.resultSource = 24;
                    this.setState(26);
                    this.finished = false;
                    return;
                }
                break;
            case 25:
                // Treatment combo: a timeout or a wrong key empties the bed and charges the
                // failure penalty. On completion, handleTypedInput has already emptied the bed and
                // paid the cure, so only the result box remains. comboDone keeps a mismatch, which
                // also sets finished, from taking that path.
                if (--timeLeft < 0 && !this.finished) {
                    this.success = false;
                }

                if (!this.success) {
                    this.canvas.cells[this.canvas.selectedIndex].health = -1;
                    --this.patientCount;
                    this.silverDelta = Engine.GameCanvas.store.failPenalties[this.canvas.cells[this.canvas.selectedIndex].skill][0];
                    this.reputationDelta = Engine.GameCanvas.store.failPenalties[this.canvas.cells[this.canvas.selectedIndex].skill][1];
                    this.silverDelta = this.canvas.data.stage * this.silverDelta;
                    this.canvas.data.silver -= this.silverDelta;
                    this.canvas.data.reputation -= this.reputationDelta;
                    this.resultSource = 25;
                    this.setState(26);
                }

                if (this.finished && this.comboDone) {
                    this.comboDone = false;
                    this.finished = false;
                    this.resultSource = 25;
                    this.setState(26);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Serialises the player data, the nine cells, the date and patientCount into one record; the
     * option menu's save entry calls it.
     */
    final void saveGame() {
        try {
            ByteArrayOutputStream bytes;
            // Write order and count form the record layout, and any reader of record 1 depends on
            // them: 3 ints, 9 ints, 9 booleans, 8 booleans, nine cells of 6 ints plus the UTF aids,
            // 4 ints, one boolean. With no aids at all that is 316 bytes, and each aid digit
            // adds one.
            DataOutputStream out = new DataOutputStream(bytes = new ByteArrayOutputStream());
            out.writeInt(this.canvas.data.silver);
            out.writeInt(this.canvas.data.reputation);
            out.writeInt(this.canvas.data.stage);

            int i;
            for (i = 0; i < 9; ++i) {
                out.writeInt(this.canvas.data.aidStock[i]);
            }

            for (i = 0; i < 9; ++i) {
                out.writeBoolean(this.canvas.data.skillsLearned[i]);
            }

            for (i = 0; i < 8; ++i) {
                out.writeBoolean(this.canvas.data.doneFlags[i]);
            }

            // Cells 0 to 8 are written for every level, so the record size does not depend on the
            // stage.
            for (i = 0; i < 9; ++i) {
                out.writeInt(this.canvas.cells[i].health);
                out.writeInt(this.canvas.cells[i].illness);
                out.writeInt(this.canvas.cells[i].bed);
                out.writeInt(this.canvas.cells[i].skill);
                out.writeInt(this.canvas.cells[i].face);
                out.writeInt(this.canvas.cells[i].count);
                out.writeUTF(this.canvas.cells[i].aids);
            }

            out.writeInt(this.canvas.date.getHours());
            out.writeInt(this.canvas.date.getDays());
            out.writeInt(this.canvas.date.getMinutes());
            out.writeInt(this.patientCount);
            out.writeBoolean(false);
            out.close();
            bytes.close();
            byte[] data = bytes.toByteArray();
            // The store is created if it does not exist. Any exception, whether from writing or
            // from the store, ends the method without saving.
            RecordStore store = RecordStore.openRecordStore("nurse", true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    // MIDP numbers the first record of a new store 1, which is why later saves
                    // overwrite record 1.
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // The store is closed even when writing the record throws.
                store.closeRecordStore();
            }
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fills one empty bed of the level with a new patient. It picks the bed, the illness by
     * weight, the required skill among the learned slots, the face and count, and an ordered aids
     * string taken from bedSkills.
     */
    private void spawnPatient(int level) {
        if (this.patientCount >= bedCounts[level - 1]) {
            return;
        }

        int bed;
        // Random probing for an empty bed; the check above means one exists as long as
        // patientCount matches the occupied cells.
        do {
            bed = GraphicsUtil.randomBelow(bedCounts[level - 1]);
        } while (this.canvas.cells[bed].health != -1);

        // weighted pick of the illness kind for the current level
        int roll = GraphicsUtil.randomBelow(100);
        // Each weight is taken off roll until roll falls below one: weights 50, 30, 20 and a roll
        // of 65 give 65 - 50 = 15, which is below 30, so kind 1. A roll past the sum leaves kind
        // 0.
        int kind = 0;

        for (int i = 0; i < Engine.GameCanvas.store.diseaseWeights[this.canvas.data.stage - 1].length; ++i) {
            if (roll < Engine.GameCanvas.store.diseaseWeights[this.canvas.data.stage - 1][i]) {
                kind = i;
                break;
            }

            roll -= Engine.GameCanvas.store.diseaseWeights[this.canvas.data.stage - 1][i];
        }

        this.canvas.cells[bed].illness = kind;
        this.canvas.cells[bed].bed = bed;
        this.canvas.cells[bed].health = 100;
        // The decay countdown uses decayIntervals as stored, without scale150.
        this.canvas.cells[bed].decayTimer = Engine.GameCanvas.store.decayIntervals[kind];
        ++this.patientCount;

        // walk to the n-th enabled skill slot
        int skip = GraphicsUtil.randomBelow(9);
        // Learned slots are counted, wrapping around, until skip reaches 0: with learned slots 0,
        // 2 and 5 and a skip of 2, the walk stops on slot 2. A skip of 0 leaves slot 0.
        int slot = 0;
        while (skip != 0) {
            if (this.canvas.data.skillsLearned[slot]) {
                --skip;
            }

            if (skip == 0) {
                break;
            }

            if (++slot >= 9) {
                slot = 0;
            }
        }

        this.canvas.cells[bed].skill = slot;
        // count and face are random; face selects the head column that drawWard takes from the
        // four-column head sheet.
        int count = GraphicsUtil.randomBelow(6);
        this.canvas.cells[bed].count = count;
        int item = GraphicsUtil.randomBelow(4);
        this.canvas.cells[bed].face = item;
        this.canvas.cells[bed].aids = "";
        // Aids per patient: up to the stage number, capped by the length of this bed's bedSkills
        // string, and at least 2 from stage 2. Stage 3 with a four-character string allows up to
        // 3, and a draw of 1 is raised to 2.
        int maxSkills = this.canvas.data.stage;
        String skills = Engine.GameCanvas.store.bedSkills[bed];
        if (maxSkills > skills.length()) {
            maxSkills = skills.length();
        }

        int skillCount = GraphicsUtil.randomBelow(maxSkills) + 1;
        if (this.canvas.data.stage > 1 && skillCount < 2) {
            skillCount = 2;
        }

        // used marks the characters already taken, so the aid digits are distinct; a pick that is
        // already taken steps forward with wrap-around.
        boolean[] used = new boolean[skills.length()];
        for (int i = 0; i < skills.length(); ++i) {
            used[i] = false;
        }

        this.canvas.cells[bed].aids = "";

        for (int i = 0; i < skillCount; ++i) {
            int pick;
            for (pick = GraphicsUtil.randomBelow(skills.length()); used[pick]; pick = (pick + 1) % skills
                    .length()) {
            }

            used[pick] = true;
            // The aids string keeps the pick order, which is the order state 21 requires.
            StringBuffer buffer = new StringBuffer();
            PlayerStats cell = this.canvas.cells[bed];
            cell.aids = buffer.append(cell.aids).append(skills.charAt(pick)).toString();
        }
    }

    /**
     * For each occupied bed of the current level, decayTimer counts down. On a tick where it is
     * already 0, it reloads and health drops by the illness's decay amount, so decay comes every
     * interval + 1 ticks. Health 100 with an amount of 10 empties the bed after ten drops and
     * charges deathPenalties for the illness.
     */
    private void updatePatients() {
        for (int bed = 0; bed < bedCounts[this.canvas.data.stage - 1]; ++bed) {
            if (this.canvas.cells[bed].health >= 0) {
                if (this.canvas.cells[bed].decayTimer > 0) {
                    --this.canvas.cells[bed].decayTimer;
                } else {
                    this.canvas.cells[bed].decayTimer = Engine.GameCanvas.store.decayIntervals[this.canvas.cells[bed].illness];
                    PlayerStats cell = this.canvas.cells[bed];
                    cell.health -= Engine.GameCanvas.store.decayAmounts[this.canvas.cells[bed].illness];
                    if (this.canvas.cells[bed].health <= 0) {
                        this.canvas.cells[bed].health = -1;
                        --this.patientCount;
                        this.canvas.data.silver -= Engine.GameCanvas.store.deathPenalties[this.canvas.cells[bed].illness][0];
                        this.canvas.data.reputation -= Engine.GameCanvas.store.deathPenalties[this.canvas.cells[bed].illness][1];
                    }
                }
            }
        }

    }

    /**
     * The emergency kind is below the stage, so emergencyRanges needs stage + 1 entries: kind k
     * picks emergencyIndex between entries k and k + 1. The combo length, its digit chance in
     * percent and its time limit all come from the same kind.
     */
    private void startEmergency() {
        int kind = GraphicsUtil.randomBelow(this.canvas.data.stage);
        this.emergencyIndex = GraphicsUtil.randomRange(Engine.GameCanvas.store.emergencyRanges[kind], Engine.GameCanvas.store.emergencyRanges[kind + 1]);
        this.comboSequence = "";

        for (int i = 0; i < Engine.GameCanvas.store.emergencyComboLengths[kind]; ++i) {
            this.comboSequence = this.comboSequence + randomDirectionChar(GraphicsUtil.randomBelow(100) < Engine.GameCanvas.store.emergencyDigitChances[kind]);
        }

        timeLeft = GraphicsUtil.scale150(Engine.GameCanvas.store.emergencyTimes[kind]);
    }

    /**
     * 0 to 3 give U, D, L and R, and 4 to 12 give the digits 1 to 9: 6 gives 6 - 4 + 49, the code
     * of 3. Without digits, only the four arrows can come out.
     */
    private static char randomDirectionChar(boolean withDigits) {
        int v;
        if ((v = GraphicsUtil.randomBelow(withDigits ? 13 : 4)) < 4) {
            return "UDLR".charAt(v);
        } else {
            return (char) (v - 4 + 49);
        }
    }

    private void handleTypedInput(int action) {
        // Maps the four directions to U, L, R and D, and key codes 49 to 57 to the digits 1 to 9,
        // the same symbols randomDirectionChar produces; any other key is ignored.
        char key = '\0';
        switch (action) {
            case 1:
                key = 'U';
                break;
            case 2:
                key = 'L';
                break;
            case 5:
                key = 'R';
                break;
            case 6:
                key = 'D';
                break;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                key = (char) action;
                break;
            default:
                break;
        }

        if (key == '\0') {
            return;
        }

        // A key past the end of the sequence, such as one typed after completion before onTick
        // reacts, makes charAt throw and is ignored.
        try {
            if (this.comboSequence.charAt(this.inputPos) == key) {
                this.typedInput += key;
                ++this.inputPos;
                // Completion pays out by state: state 24 pays the emergency reward and state 25
                // the cure, while state 16 pays nothing here.
                if (this.inputPos == this.comboSequence.length() && this.inputPos > 0) {
                    switch (this.state) {
                        case 24:
                            this.reputationDelta = 0;
                            // An emergency reward changes silver only.
                            this.silverDelta = Engine.GameCanvas.store.emergencyRewards[this.emergencyIndex];
                            this.canvas.data.silver += this.silverDelta;
                            break;
                        case 25:
                            this.canvas.cells[this.canvas.selectedIndex].health = -1;
                            --this.patientCount;
                            this.silverDelta = Engine.GameCanvas.store.cureRewards[this.canvas.cells[this.canvas.selectedIndex].skill][0];
                            this.reputationDelta = Engine.GameCanvas.store.cureRewards[this.canvas.cells[this.canvas.selectedIndex].skill][1];

                            // Each skill digit in the cell's aids adds its bonus, then only the silver
                            // part is scaled by stage. Cure (4, 2), aids "13" with bonuses (1, 0)
                            // and (2, 1), stage 2: silver 14, reputation 3.
                            for (int i = 0; i < this.canvas.cells[this.canvas.selectedIndex].aids.length(); ++i) {
                                int skill = Integer.parseInt(this.canvas.cells[this.canvas.selectedIndex].aids.substring(i, i + 1)) - 1;
                                this.silverDelta += Engine.GameCanvas.store.skillBonuses[skill][0];
                                this.reputationDelta += Engine.GameCanvas.store.skillBonuses[skill][1];
                            }

                            this.silverDelta = this.canvas.data.stage * this.silverDelta;
                            this.canvas.data.silver += this.silverDelta;
                            this.canvas.data.reputation += this.reputationDelta;
                            break;
                        default:
                            break;
                    }

                    // All three flags rise together, so onTick treats this as a completed success
                    // in every combo state.
                    this.success = true;
                    this.finished = true;
                    this.comboDone = true;
                }
                return;
            }

            // A mismatch ends the combo at once: finished is set with success false, which onTick
            // turns into the state's failure path.
            this.success = false;
            this.finished = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Combo view for states 16 and 24: the ward, a panel, a countdown row, then the key grid with
     * eight keys per row.
     */
    private void drawComboScreen(Graphics gfx) {
        this.drawWard(gfx);
        GraphicsUtil.drawNinePatch(gfx, 27, 60, 186, 200, panelImage, Theme.pattern, Theme.palette[31]);
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(Theme.palette[32]);
        int labelWidth = GraphicsUtil.maxStringWidth(TextTable.statLabels);
        int secondsWidth = Engine.GameCanvas.font.stringWidth("\u79d2");
        gfx.fillRect(labelWidth + 42, 80 - taskImage.getHeight() / 2 + 1,
                156 - labelWidth - secondsWidth + 3, taskImage.getHeight() - 2);
        GraphicsUtil.drawText(gfx, "\u79d2", 197, 80, Theme.palette[40], 10);
        GraphicsUtil.drawText(gfx, TextTable.statLabels[13], 42, 80, Theme.palette[40], 6);
        // The countdown shows timeLeft divided by 15, so 90 remaining ticks draw 6.
        GraphicsUtil.drawNumber(timeLeft / 15, 198 - taskImage.getWidth() - 2, 80 - numberImage.getHeight() / 2, gfx, numberImage, 13);
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(Theme.palette[33]);
        gfx.fillRoundRect(42, 102, 156, 147, 3, 3);
        gfx.setColor(Theme.palette[34]);
        gfx.drawRoundRect(39, 99, 161, 152, 4, 4);
        this.drawCombo(gfx, 42, 102, 156, 147, 8);
        gfx.setClip(0, 0, 240, 320);
    }

    /**
     * Skill choice for state 22: a 3 by 3 grid of skill icons, slots 0 to 8 for keys 1 to 9, with
     * the cell's required skill highlighted and repeated in the box on the right.
     */
    private void drawSkillSelect(Graphics gfx) {
        GraphicsUtil.fillBackground(gfx, groundImage1);
        this.drawStats(gfx);
        int gridX;
        int panelX;
        // The grid and a 62 pixel right column, with a 4 pixel gap, are centred on the 240 pixel
        // width; the right panels start 2 pixels past the grid.
        int rightX = (panelX = (gridX = (240 - (gridImage.getWidth() + 4 + 62)) / 2) + gridImage.getWidth()) + 2;
        // hintY centres the 80 pixel hint box in the space under the grid: a 180 pixel grid leaves
        // 320 - 218 - 80 = 22, so hintY is 218 + 11 = 229.
        int hintY = 36 + gridImage.getHeight() + 2 + (320 - (36 + gridImage.getHeight() + 2) - 80) / 2;
        GraphicsUtil.fillClipRect(gfx, gridX + 2, 38, gridImage.getWidth() - 4, gridImage.getHeight() - 4,
                Theme.palette[2]);
        gfx.setClip(gridX, 36, gridImage.getWidth(), gridImage.getHeight());
        gfx.drawImage(gridImage, gridX, 36, 20);
        int wanted = this.canvas.cells[this.canvas.selectedIndex].skill;

        for (int slot = 0; slot < 9; ++slot) {
            int col = slot % 3;
            int row = slot / 3;
            // Cells are 46 by 52 pixels at 49 and 55 pixel steps: slot 5 is column 2, row 1, at
            // gridX + 104, y 97.
            int cellX = gridX + 6 + col * 49;
            int cellY = 42 + row * 55;
            GraphicsUtil.fillClipRect(gfx, cellX, cellY, 46, 52, Theme.palette[slot == wanted ? 4 : 3]);
            GraphicsUtil.drawTile(gfx, cellX + (46 - skillImage.getWidth() / 3) / 2, cellY + (52 - skillImage.getHeight() / 3) / 2, skillImage, 3, 3, col, row, 20);
            GraphicsUtil.drawNumber(slot + 1, cellX + 46 - 1, cellY + 52 - footnoteImage.getHeight(), gfx, footnoteImage, 10);
        }

        GraphicsUtil.drawNinePatch(gfx, panelX + 2, 38, 62, 64, rightPanelImage, Theme.pattern, Theme.palette[1]);
        GraphicsUtil.drawTileSimple(gfx, panelX + 2 + 31, 70, faceImage, 1, 0, 3);
        int boxHeight = gridImage.getHeight() - 8 - 64;
        GraphicsUtil.drawNinePatch(gfx, rightX, 106, 62, boxHeight, rightPanelImage, Theme.pattern, Theme.palette[4]);
        GraphicsUtil.drawTile(gfx, rightX + (62 - skillImage.getWidth() / 3) / 2, 106 + (boxHeight - skillImage.getHeight() / 3) / 2, skillImage, 3, 3, wanted % 3, wanted / 3, 20);
        GraphicsUtil.drawNinePatch(gfx, 20, hintY, 200, 80, panelImage, Theme.pattern, Theme.palette[5]);
        GraphicsUtil.drawText(gfx, TextTable.hintMessages[1], 120, hintY + 40, Theme.palette[39], 3);
    }

    /**
     * Aid view for state 21, and with combo true for state 25. It shows the aid grid with empty
     * stock crossed out, the face and required-aid boxes, and either the hint text or the combo
     * with its time bar.
     */
    private void drawTreatment(Graphics gfx, boolean combo) {
        GraphicsUtil.fillBackground(gfx, groundImage1);
        this.drawStats(gfx);
        int totalWidth = gridImage.getWidth() + 4 + 62;
        int gridX;
        int panelX;
        int rightX = (panelX = (gridX = (240 - totalWidth) / 2) + gridImage.getWidth()) + 2;
        int hintY = 36 + gridImage.getHeight() + 2 + (320 - (36 + gridImage.getHeight() + 2) - 80) / 2;
        GraphicsUtil.fillClipRect(gfx, gridX + 2, 38, gridImage.getWidth() - 4, gridImage.getHeight() - 4,
                Theme.palette[11]);
        gfx.setClip(gridX, 36, gridImage.getWidth(), gridImage.getHeight());
        gfx.drawImage(gridImage, gridX, 36, 20);
        int wanted = -1;
        if (!combo) {
            // The highlighted aid is the next digit of the cell's aids. Combo mode highlights none,
            // since skillStep then equals the aids length.
            wanted = this.canvas.cells[this.canvas.selectedIndex].aids.charAt(this.skillStep) - 49;
        }

        for (int slot = 0; slot < 9; ++slot) {
            int col = slot % 3;
            int row = slot / 3;
            int cellX = gridX + 6 + col * 49;
            int cellY = 42 + row * 55;
            GraphicsUtil.fillClipRect(gfx, cellX, cellY, 46, 52, Theme.palette[slot == wanted ? 13 : 12]);
            int centerX = cellX + 23;
            int centerY = cellY + 26;
            GraphicsUtil.drawTile(gfx, centerX, centerY, aidImage, 3, 3, col, row, 3);
            // A slot with no stock left gets the cross overlay, matching onKey's refusal to use
            // it.
            if (this.canvas.data.aidStock[slot] <= 0) {
                GraphicsUtil.drawTileSimple(gfx, centerX, centerY, crossImage, 2, 1, 3);
            }

            GraphicsUtil.drawNumber(slot + 1, cellX + 46 - 1, cellY + 52 - footnoteImage.getHeight(), gfx, footnoteImage, 10);
        }

        GraphicsUtil.drawNinePatch(gfx, panelX + 2, 38, 62, 64, rightPanelImage, Theme.pattern, Theme.palette[1]);
        GraphicsUtil.drawTileSimple(gfx, panelX + 2 + 31, 70, faceImage, 1, 0, 3);
        int boxHeight = gridImage.getHeight() - 8 - 64;
        GraphicsUtil.drawNinePatch(gfx, rightX, 106, 62, boxHeight, rightPanelImage, Theme.pattern, Theme.palette[13]);
        // No aid is shown in the box while wanted is -1, which is the case in combo mode.
        if (wanted >= 0 && wanted < 9) {
            GraphicsUtil.drawTile(gfx, rightX + (62 - aidImage.getWidth() / 3) / 2, 106 + (boxHeight - aidImage.getHeight() / 3) / 2, aidImage, 3, 3, wanted % 3, wanted / 3, 20);
        }

        GraphicsUtil.drawNinePatch(gfx, 20, hintY, 200, 80, panelImage, Theme.pattern, Theme.palette[5]);
        if (combo) {
            // The time bar is measured against the full comboTime, so it empties as timeLeft
            // counts down; the combo goes in the hint box, five keys per row.
            drawProgressBar(gfx, (240 - totalWidth) / 2 + totalWidth - slotImage.getWidth(), 4, timeLeft, GraphicsUtil.scale150(Engine.GameCanvas.store.comboTime));
            this.drawCombo(gfx, 28, hintY + 8, 184, 64, 5);
            return;
        }

        GraphicsUtil.drawText(gfx, TextTable.hintMessages[0], 120, hintY + 40, Theme.palette[40], 3);
    }

    /**
     * Dialog shared by the emergency offer and the final task. isFinal picks the title and the box
     * height, and only the offer adds the two bottom labels. The text itself is the panel that
     * setState prepared for state 5 or 17.
     */
    private void drawTaskDialog(Graphics gfx, boolean isFinal) {
        this.drawWard(gfx);
        gfx.setClip(0, 0, 240, 320);
        int textX = (240 - GraphicsUtil.maxStringWidth(TextTable.taskItems)) / 2;
        int boxHeight = isFinal ? 107 : 85;
        GraphicsUtil.drawNinePatch(gfx, 27, 60, 186, 200, panelImage, Theme.pattern, Theme.palette[31]);
        GraphicsUtil.fillRoundBox(gfx, 69, 72, 102, 41, 3, 3, Theme.palette[32]);
        GraphicsUtil.drawTileSimple(gfx, 120, 92, faceImage, 1, 0, 3);
        GraphicsUtil.drawText(gfx, TextTable.taskItems[isFinal ? 0 : 1], textX, 118, Theme.palette[40], 20);
        if (!isFinal) {
            GraphicsUtil.drawText(gfx, TextTable.taskItems[2], 45, 234, Theme.palette[40], 20);
            GraphicsUtil.drawText(gfx, TextTable.taskItems[3], 195, 234, Theme.palette[40], 24);
        }

        GraphicsUtil.fillRoundBox(gfx, 45, 145, 150, boxHeight, 3, 3, Theme.palette[33]);
        GraphicsUtil.textPanel.paint(gfx, Theme.palette[30], 0);
    }

    // typed keys are drawn in the second row of the sprite sheets
    private void drawCombo(Graphics gfx, int x, int y, int width, int height, int perRow) {
        // Rows are total / perRow rounded up and share the height evenly: 12 keys at 8 per row
        // make 2 rows of height / 2. Each symbol is centred in its cell. Arrows come from the
        // four-column sheet in U, D, L, R order, and digits from the ten-column sheet at column ch
        // - 48, so 3 uses column 3.
        int total = this.comboSequence.length();
        int typed = this.typedInput.length();
        int rows = (total + perRow - 1) / perRow;
        int cellWidth = width / perRow;
        int cellHeight = height / rows;
        int arrowOffsetX = (cellWidth - arrowImage.getWidth() / 4) / 2;
        int arrowOffsetY = (cellHeight - arrowImage.getHeight() / 2) / 2;
        int digitOffsetX = (cellWidth - number2Image.getWidth() / 10) / 2;
        int digitOffsetY = (cellHeight - number2Image.getHeight() / 2) / 2;

        for (int i = 0; i < total; ++i) {
            char ch;
            int done;
            if (i < typed) {
                ch = this.typedInput.charAt(i);
                done = 1;
            } else {
                ch = this.comboSequence.charAt(i);
                done = 0;
            }

            int frame = "UDLR".indexOf(ch);
            int cellX = x + i % perRow * cellWidth;
            int cellY = y + i / perRow * cellHeight;
            boolean digit = frame < 0;
            int drawX;
            int drawY;
            int columns;
            if (digit) {
                frame = ch - 48;
                drawX = cellX + digitOffsetX;
                drawY = cellY + digitOffsetY;
                columns = 10;
            } else {
                drawX = cellX + arrowOffsetX;
                drawY = cellY + arrowOffsetY;
                columns = 4;
            }

            GraphicsUtil.drawTile(gfx, drawX, drawY, digit ? number2Image : arrowImage, columns, 2, frame, done, 20);
        }
    }
}
