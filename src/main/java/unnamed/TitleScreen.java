/*
 * Runs the title screen: cover art plus, depending on mode, the menu icon alone, a six-entry
 * option menu, or a sound setting popup. Mode 1 is shown on focus, mode 0 is the menu and mode 2
 * is the popup. onKey only switches modes, moves the selection or flags a choice, and onTick
 * carries out the flagged choice on the next tick. The menu entries start a new game, load a saved
 * game from the record store, open the sound popup, open an info screen in one of two variants, or
 * quit the MIDlet. The images are static, so every instance shares them.
 */
package unnamed;

import Engine.GameCanvas;
import Engine.Midlet;
import Engine.Widget;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TitleScreen extends Widget implements Theme {
    private static Image coverImage;
    private static Image coverLogoImage;
    private static Image coverTitleImage;
    private static Image panelImage;
    private static Image menuIconImage;
    private static Image settingIconImage;
    private static Image settingImage;
    /**
     * Set by onKey when an entry is chosen and consumed by the next onTick, which runs the entry
     * given by menuIndex.
     */
    private boolean actionPending;
    /**
     * Selected menu entry, kept in 0..5 by the wrap-around in onKey and used by onTick as the
     * action number.
     */
    private int menuIndex;
    /**
     * 0 shows the option menu, 1 only the menu icon, 2 the sound setting popup.
     */
    private int mode;
    /**
     * Passed to drawOptionMenu as the entries to list, in display order.
     */
    private static final byte[] menuOrder = {0, 1, 2, 3, 4, 5};

    /**
     * soundSetting 0 means sound on, so the music starts looping; any other value stops playback
     * and mutes the music.
     */
    private void applySoundSetting() {
        if (GraphicsUtil.settingValue == 0) {
            this.canvas.music.setMuted(false);
            this.canvas.music.play(1, -1);
        } else {
            this.canvas.music.stopPlayback();
            this.canvas.music.setMuted(true);
        }
    }

    /**
     * Gaining focus returns to the icon-only mode with the first entry selected and drops any
     * flagged action; syncSetting is called with false before the sound is applied.
     */
    public final void onFocus(boolean active) {
        if (active) {
            this.actionPending = false;
            this.menuIndex = 0;
            this.mode = 1;
            try {
                GraphicsUtil.syncSetting(false);
                // A soundDelay of 1 makes the next onTick apply the sound setting once. If syncSetting
                // throws, soundDelay is not set and nothing is applied.
                this.soundDelay = 1;
            } catch (Exception ignored) {
            }
        }
    }

    public final void loadImages() {
        try {
            coverImage = GraphicsUtil.getImageByPath("/cover.png");
            coverLogoImage = GraphicsUtil.getImageByPath("/coverlogo.png");
            coverTitleImage = GraphicsUtil.getImageByPath("/covertitle.png");
            menuIconImage = GraphicsUtil.getImageByPath("/menuicon.png");
            panelImage = GraphicsUtil.getImageByPath("/panel.png");
            settingIconImage = GraphicsUtil.getImageByPath("/settingicon.png");
            settingImage = GraphicsUtil.getImageByPath("/setting.png");
        } catch (Exception ignored) {
        }
    }

    public final void releaseImages() {
        // Because the images are static, releasing them from any instance affects every instance;
        // each field keeps what releaseImage returns.
        coverImage = GraphicsUtil.releaseImage(coverImage);
        coverLogoImage = GraphicsUtil.releaseImage(coverLogoImage);
        coverTitleImage = GraphicsUtil.releaseImage(coverTitleImage);
        menuIconImage = GraphicsUtil.releaseImage(menuIconImage);
        panelImage = GraphicsUtil.releaseImage(panelImage);
        settingIconImage = GraphicsUtil.releaseImage(settingIconImage);
        settingImage = GraphicsUtil.releaseImage(settingImage);
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, so the title is centred on x=120.
        g.drawImage(coverImage, 0, 0, 20);
        g.drawImage(coverLogoImage, 4, 8, 20);
        g.drawImage(coverTitleImage, 120, 28, 17);
        switch (this.mode) {
            case 0: {
                GraphicsUtil.drawOptionMenu(g, 0, menuOrder, menuIconImage, this.menuIndex, palette[0]);
                break;
            }
            case 2: {
                GraphicsUtil.drawCenteredPopup(g, settingImage, settingIconImage);
                break;
            }
            case 1: {
                // Anchor 0 counts as TOP|LEFT, so the icon sits in the bottom-left corner with its
                // top at 320 minus its height.
                g.drawImage(menuIconImage, 0, 320 - menuIconImage.getHeight(), 0);
            }
            default:
                break;
        }

    }

    public final void onKey(int code) {
        // Map 6 and 7 to the negative soft-key codes
        if (code == 6 || code == 7) {
            code = -code;
        }

        // When filterKey returns -1 the key is read as a game action; the cases below use the MIDP
        // Canvas values UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8, plus the soft-key codes -6 and
        // -7.
        if ((code = GraphicsUtil.filterKey(code)) == -1) {
            code = this.getGameAction();
        }

        switch (this.mode) {
            case 0: {
                switch (code) {
                    // -7 leaves the menu for the icon-only mode; -6 or FIRE only flags the choice,
                    // so onTick runs it.
                    case -7: {
                        this.mode = 1;
                        break;
                    }
                    case -6:
                    case 8: {
                        this.actionPending = true;
                        break;
                    }
                    case 1: {
                        // Selection wraps: UP from entry 0 goes to 5, and DOWN from 5 goes to 0.
                        if (--this.menuIndex < 0) {
                            this.menuIndex = 5;
                        }
                        break;
                    }
                    case 6: {
                        if (++this.menuIndex > 5) {
                            this.menuIndex = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }

                return;
            }
            case 1: {
                switch (code) {
                    // Only -6 opens the menu, always at entry 0; every other key is ignored in
                    // this mode.
                    case -6: {
                        this.menuIndex = 0;
                        this.mode = 0;
                        return;
                    }
                    default:
                        break;
                }


                return;
            }
            case 2: {
                switch (code) {
                    // -7 closes the popup without applying or syncing, but a toggle made before it
                    // stays in settingValue.
                    case -7: {
                        this.mode = 0;
                        break;
                    }
                    case 8:
                    case -6: {
                        this.applySoundSetting();
                        // Confirming applies the sound at once, then calls syncSetting with true,
                        // then returns to the menu.
                        GraphicsUtil.syncSetting(true);
                        this.mode = 0;
                        break;
                    }
                    case 2:
                    case 5: {
                        // LEFT or RIGHT flips the value between 0 and 1, e.g. 0 becomes 1 - 0 = 1
                        // and 1 becomes 0.
                        GraphicsUtil.settingValue = (byte) (1 - GraphicsUtil.settingValue);
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    public final void onTick() {

        // soundDelay counts down once per tick; onFocus sets it to 1, so the next tick reaches 0
        // and applies the setting once, while 0 or less does nothing.
        if (this.soundDelay > 0 && --this.soundDelay == 0) {
            this.applySoundSetting();
        }

        // Clearing the flag first means each choice runs once, even if the branch below throws or
        // switches widget.
        if (this.actionPending) {
            this.actionPending = false;
            int selected = this.menuIndex;
            switch (selected) {
                case 0: {
                    canvas.music.stopPlayback();
                    // A new game resets silver, reputation and stage to the initial values and starts
                    // the intro at index 0.
                    canvas.data.reset(GameCanvas.store.startSilver, GameCanvas.store.startReputation, GameCanvas.store.startStage);
                    // The ward's patient count is cleared and all nine cells get fresh
                    // PlayerStats, so nothing from an earlier game carries over.
                    canvas.wardScreen.patientCount = 0;
                    for (int i = 0; i < 9; ++i) {
                        canvas.cells[i] = new PlayerStats();
                    }
                    canvas.mapScreen.setPending(6, 0);
                    canvas.showWidget(canvas.mapScreen);
                    return;
                }
                case 1: {
                    // Restore saved progress from the record store
                    try {
                        // The read order must match the order in which the record was written.
                        // That order is three ints, 9 slot levels, 9 slot flags, 8 room flags,
                        // then 9 cells of six ints plus the UTF aids, then the clock's three values,
                        // patientCount and one unused boolean. Passing true creates the store if it
                        // is missing.
                        RecordStore store = RecordStore.openRecordStore("nurse", true);
                        byte[] recordData;
                        try {
                            // Closing in finally releases the store even when getRecord throws,
                            // e.g. when record 1 does not exist; parsing happens after the store
                            // is closed.
                            recordData = store.getRecord(1);
                        } finally {
                            store.closeRecordStore();
                        }
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
                        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        // If any read throws, the empty catch ends the load, keeping the fields
                        // read so far and leaving the rest unchanged.
                        canvas.data.silver = dataInputStream.readInt();
                        canvas.data.reputation = dataInputStream.readInt();
                        canvas.data.stage = dataInputStream.readInt();

                        int i;
                        for (i = 0; i < 9; ++i) {
                            this.canvas.data.aidStock[i] = dataInputStream.readInt();
                        }

                        for (i = 0; i < 9; ++i) {
                            this.canvas.data.skillsLearned[i] = dataInputStream.readBoolean();
                        }

                        for (i = 0; i < 8; ++i) {
                            this.canvas.data.doneFlags[i] = dataInputStream.readBoolean();
                        }

                        for (i = 0; i < 9; ++i) {
                            // These reads fill fields of the existing cells, so all nine cells
                            // must already exist before a load.
                            this.canvas.cells[i].health = dataInputStream.readInt();
                            this.canvas.cells[i].illness = dataInputStream.readInt();
                            this.canvas.cells[i].bed = dataInputStream.readInt();
                            this.canvas.cells[i].skill = dataInputStream.readInt();
                            this.canvas.cells[i].face = dataInputStream.readInt();
                            this.canvas.cells[i].count = dataInputStream.readInt();
                            this.canvas.cells[i].aids = dataInputStream.readUTF();
                        }

                        this.canvas.date.setHours(dataInputStream.readInt());
                        this.canvas.date.setDays(dataInputStream.readInt());
                        this.canvas.date.setMinutes(dataInputStream.readInt());
                        this.canvas.wardScreen.patientCount = dataInputStream.readInt();
                        // The trailing boolean is read only to consume it; its value is discarded.
                        dataInputStream.readBoolean();
                        dataInputStream.close();
                        byteArrayInputStream.close();
                        System.gc();
                    } catch (Exception ignored) {
                    }

                    // Silver of 0 after loading is treated as no usable save, so the initial data
                    // is written instead.
                    if (this.canvas.data.silver == 0) {
                        this.canvas.data.reset(GameCanvas.store.startSilver, GameCanvas.store.startReputation, GameCanvas.store.startStage);
                    }

                    // Loading stops the music, the same as a new game, before the map screen is
                    // shown.
                    this.canvas.music.stopPlayback();
                    this.canvas.showWidget(this.canvas.mapScreen);
                    return;
                }
                case 2: {
                    // Choosing the sound entry calls syncSetting with false, then switches to the
                    // popup; the title screen stays the active widget.
                    GraphicsUtil.syncSetting(false);
                    this.mode = 2;
                    break;
                }
                case 3:
                case 4: {
                    // Entries 3 and 4 share one info screen call, passing true only for entry 4.
                    this.canvas.showInfoScreen(selected == 4);
                    return;
                }
                case 5: {
                    Midlet mg = Midlet.instance;
                    // Quitting stops the canvas timer, clears the MIDlet and canvas instance
                    // references, and then tells the platform the MIDlet has ended.
                    if (mg.canvas != null) {
                        mg.canvas.stopTimer();
                    }
                    mg.canvas.instance = null;
                    mg.canvas = null;
                    Midlet.instance = null;
                    mg.notifyDestroyed();
                }
                default:
                    break;
            }
        }

    }
}
