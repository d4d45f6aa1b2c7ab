/*
 * Tests the six title menu entries against a real save: new game, continue, sound setting, about
 * and help forms, and exit. Several tests exit and restart the MIDlet in the same emulator. A
 * restart builds a new canvas, so what carries over comes only from the "nurse" record store.
 * deleteSave empties that store to test the no-save path.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Engine.GameCanvas;
import Engine.Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleMenuTest extends Harness {
    private static void deleteSave() throws Exception {
        // Deleting throws when no store exists yet; that case is ignored.
        try {
            RecordStore.deleteRecordStore("nurse");
        } catch (Exception e) {
            // no save yet
        }
    }

    @Test
    public void newGameAfterPlayingStartsFreshWithEmptyBeds() {
        newGame();
        enterQuietWard();
        // 600 ticks in a quiet ward, 40 seconds at 15 ticks a second, fill some beds. Together
        // with the odd silver this proves that entry 0 resets them.
        tick(600);
        assertTrue(occupiedBeds() > 0);
        canvas.data.silver = 7;

        // Entry 0 shows the map in mode 6. Enter starts the opening dialog in mode 5, and the loop
        // pages through it to mode 0 with the selector on the ward, slot 3.
        titleMenu(0);
        assertSame(canvas.mapScreen, current());
        assertEquals(6, get(canvas.mapScreen, "mode"));
        key(FIRE);
        tick(1);
        assertEquals(5, get(canvas.mapScreen, "mode"));
        assertSame(GameCanvas.store.openingDialog, get(GraphicsUtil.class, "dialogLines"));
        for (int i = 0; i < 10 && !get(canvas.mapScreen, "mode").equals(0); i++) {
            key(FIRE);
        }
        assertEquals(0, get(canvas.mapScreen, "mode"));
        assertEquals(3, get(canvas.mapScreen, "selectedSlot"));

        assertEquals(GameCanvas.store.startSilver, canvas.data.silver);
        assertEquals(GameCanvas.store.startReputation, canvas.data.reputation);
        assertEquals(GameCanvas.store.startStage, canvas.data.stage);
        // A fresh game has every aid stock at 10, skill 2 learned but not skill 3, no occupied
        // beds and a patient count of 0.
        assertArrayEquals(new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10}, canvas.data.aidStock);
        assertTrue(canvas.data.skillsLearned[2] && !canvas.data.skillsLearned[3]);
        assertEquals(0, occupiedBeds());
        assertEquals(0, canvas.wardScreen.patientCount);

        enterQuietWard();
        tick(600);
        assertTrue(occupiedBeds() > 0);
        // After the reset, the ward's count of patients still matches the occupied beds.
        assertEquals(occupiedBeds(), canvas.wardScreen.patientCount);
    }

    @Test
    public void continueGivesBackWhatWasSavedAfterARestart() {
        newGame();
        // Skill 5 and an aid stock of 3 are values a fresh game would not give, so getting them
        // back shows they came from the save.
        canvas.data.skillsLearned[5] = true;
        canvas.data.aidStock[4] = 3;
        enterQuietWard();
        tick(600);
        // The ward menu's third entry saves, and state 1 shows the confirmation until Enter.
        key(SOFT1, DOWN, DOWN, FIRE);
        tick(1);
        assertEquals(1, get(canvas.wardScreen, "state"));
        key(FIRE);
        // These old objects keep the expected values. After the restart the new canvas has its own
        // data, its own cells and its own clock.
        StageData saved = canvas.data;
        PlayerStats[] cells = canvas.cells.clone();
        int hours = canvas.date.getHours(), days = canvas.date.getDays(), minutes = canvas.date.getMinutes();
        int patients = canvas.wardScreen.patientCount;
        assertTrue(minutes > 0 && patients > 0);

        titleMenu(5);
        restartMidlet();
        // Before Continue loads anything, the new canvas has zero silver.
        assertEquals(0, canvas.data.silver);
        // Continue (entry 1) goes to the map in mode 0 and restores the data, every bed's fields,
        // the clock and the patient count.
        titleMenu(1);
        assertSame(canvas.mapScreen, current());
        assertEquals(0, get(canvas.mapScreen, "mode"));
        assertEquals(saved.silver, canvas.data.silver);
        assertEquals(saved.reputation, canvas.data.reputation);
        assertEquals(saved.stage, canvas.data.stage);
        assertArrayEquals(saved.aidStock, canvas.data.aidStock);
        assertArrayEquals(saved.skillsLearned, canvas.data.skillsLearned);
        assertArrayEquals(saved.doneFlags, canvas.data.doneFlags);
        for (int i = 0; i < 9; i++) {
            PlayerStats a = cells[i], b = canvas.cells[i];
            assertArrayEquals(new Object[]{a.health, a.illness, a.bed, a.skill, a.face, a.count, a.aids},
                    new Object[]{b.health, b.illness, b.bed, b.skill, b.face, b.count, b.aids});
        }
        assertEquals(hours, canvas.date.getHours());
        assertEquals(days, canvas.date.getDays());
        assertEquals(minutes, canvas.date.getMinutes());
        assertEquals(patients, canvas.wardScreen.patientCount);
    }

    @Test
    public void continueWithNoSaveStartsFromTheStartingFigures() throws Exception {
        // With the store deleted, Continue uses the starting figures from the parameter store,
        // with technique 0 learned.
        deleteSave();
        titleMenu(5);
        restartMidlet();
        titleMenu(1);
        assertSame(canvas.mapScreen, current());
        assertEquals(0, get(canvas.mapScreen, "mode"));
        assertEquals(GameCanvas.store.startSilver, canvas.data.silver);
        assertEquals(GameCanvas.store.startReputation, canvas.data.reputation);
        assertEquals(GameCanvas.store.startStage, canvas.data.stage);
        assertTrue(canvas.data.skillsLearned[0]);
    }

    @Test
    public void soundChoiceIsStoredOnConfirmOnlyAndSurvivesARestart() {
        // Entry 2 opens the sound setting in title mode 2. RIGHT followed by SOFT2 cancels, and
        // syncSetting(false) still gives 0, so nothing was stored.
        titleMenu(2);
        assertEquals(2, get(canvas.titleScreen, "mode"));
        key(RIGHT, SOFT2);
        assertEquals(0, get(canvas.titleScreen, "mode"));
        GraphicsUtil.syncSetting(false);
        assertEquals(0, GraphicsUtil.settingValue);

        // Confirming with LEFT then Enter gives 1. That value comes back after exit and restart
        // even though the field is zeroed first. In the ward the music player then has no current
        // track and no player.
        key(FIRE);
        key(LEFT, FIRE);
        assertEquals(1, GraphicsUtil.settingValue);
        try {
            titleMenu(5);
            GraphicsUtil.settingValue = 0;
            restartMidlet();
            toTitle();
            assertEquals(1, GraphicsUtil.settingValue);
            newGame();
            enterQuietWard();
            tick(5);
            assertEquals(-1, canvas.music.current);
            assertNull(get(canvas.music, "player"));
        } finally {
            // Resetting the setting to 0 and storing it keeps the music on for later tests.
            GraphicsUtil.settingValue = 0;
            GraphicsUtil.syncSetting(true);
        }
    }

    @Test
    public void aboutAndHelpFormsReturnToTheTitle() {
        // Entries 3 and 4 open the about and help forms, each with its own opening text. The
        // form's Back command puts back the canvas, still on the title screen.
        for (int entry = 3; entry <= 4; entry++) {
            titleMenu(entry);
            Display display = Display.getDisplay(Midlet.instance);
            settle();
            HelpForm form = (HelpForm) display.getCurrent();
            String text = ((StringItem) form.get(0)).getText();
            assertTrue(text, text.startsWith(entry == 3 ? "运营商" : "游戏简介"));
            form.commandAction((Command) get(form, "backCommand"), form);
            settle();
            assertSame(canvas, display.getCurrent());
            assertSame(canvas.titleScreen, current());
        }
    }

    @Test
    public void exitEndsTheMidlet() {
        // Exit clears Midlet.instance and leaves GameCanvas.instance no longer pointing at this
        // canvas. The restart gives later tests a running MIDlet.
        titleMenu(5);
        assertNull(Midlet.instance);
        assertFalse(canvas == GameCanvas.instance);
        restartMidlet();
    }
}
