/*
 * Tests the map screen from a fresh game: selector moves, the four places and their dialogs, the
 * map menu, and the skill shop, aid shop and rank hall reached from it. Each test starts on the
 * map after newGame. The tests set game data directly, read private fields by reflection, and
 * assert on the current screen, the map's mode and the shared text panel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Engine.GameCanvas;
import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MapTest extends Harness {
    @Before
    public void onTheMap() {
        newGame();
    }

    /** Enter on a map place, then Enter through its dialog. */
    private static void enterPlace(int slot) {
        set(canvas.mapScreen, "selectedSlot", slot);
        // Enter opens the place's dialog. Mode 5 is the map showing a dialog, so the loop keeps
        // pressing Enter, up to ten times, until the map leaves that mode or another screen is
        // shown.
        key(FIRE);
        tick(1);
        for (int i = 0; i < 10 && current() == canvas.mapScreen && get(canvas.mapScreen, "mode").equals(5); i++) {
            key(FIRE);
        }
    }

    private static int mapMode() {
        return (Integer) get(canvas.mapScreen, "mode");
    }

    @Test
    public void arrowsMoveTheSelectorAsTheTransitionTableSays() {
        // newGame leaves the selector on slot 3. From there: LEFT gives 0, UP gives 1, DOWN gives
        // 3, RIGHT gives 2, UP gives 3, UP gives 1, DOWN gives 3 and DOWN gives 2. Each pair of
        // keys[i] and slots[i] checks one step of this.
        int[] keys = {LEFT, UP, DOWN, RIGHT, UP, UP, DOWN, DOWN};
        int[] slots = {0, 1, 3, 2, 3, 1, 3, 2};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals(slots[i], get(canvas.mapScreen, "selectedSlot"));
        }
    }

    @Test
    public void eachPlaceLeadsThroughItsDialogToItsScreen() {
        set(canvas.mapScreen, "selectedSlot", 0);
        key(FIRE);
        tick(1);
        // The first Enter only opens the skill valley's dialog, in mode 5 with its first line in
        // the panel. enterPlace then pages through that dialog.
        assertEquals(5, mapMode());
        assertEquals(GameCanvas.store.skillShopDialog[0][1], panelText());
        enterPlace(0);
        assertSame(canvas.skillScreen, current());
        // SOFT2 leaves each place's screen back to the map, so the next place can be entered from
        // there.
        key(SOFT2);
        assertSame(canvas.mapScreen, current());
        enterPlace(1);
        assertSame(canvas.rankScreen, current());
        key(SOFT2);
        enterPlace(2);
        assertSame(canvas.itemShopScreen, current());
        key(SOFT2);
        enterPlace(3);
        assertSame(canvas.wardScreen, current());
    }

    @Test
    public void skillValleyAndRankHallKeepToTheMapWhenNothingIsLeft() {
        // With all nine skills learned the valley has nothing to sell, so its dialog ends on the
        // map in mode 0 instead of the skill screen.
        for (int i = 0; i < 9; i++) {
            canvas.data.skillsLearned[i] = true;
        }
        enterPlace(0);
        assertSame(canvas.mapScreen, current());
        assertEquals(0, mapMode());
        // At stage 4 the rank hall shows topRankDialog and, like the valley, ends on the map.
        canvas.data.stage = 4;
        set(canvas.mapScreen, "selectedSlot", 1);
        key(FIRE);
        tick(1);
        assertEquals(GameCanvas.store.topRankDialog[0][1], panelText());
        enterPlace(1);
        assertSame(canvas.mapScreen, current());
        assertEquals(0, mapMode());
    }

    @Test
    public void mapMenuEntriesDoTheirJobs() throws Exception {
        // SOFT1 opens the map menu in mode 1. Its first entry shows the status screen, and key '5'
        // closes it.
        key(SOFT1);
        assertEquals(1, mapMode());
        key(FIRE);
        tick(1);
        assertSame(canvas.statusScreen, current());
        key('5');
        assertSame(canvas.mapScreen, current());

        // The second entry saves and shows statLabels[12] in mode 7. Record 1 of the "nurse" store
        // begins with the silver as an int, so the 321 set here must read back.
        canvas.data.silver = 321;
        key(SOFT1, DOWN, FIRE);
        tick(1);
        assertEquals(7, mapMode());
        assertEquals(TextTable.statLabels[12], panelText());
        RecordStore store = RecordStore.openRecordStore("nurse", false);
        assertEquals(321, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        key(FIRE);
        assertEquals(0, mapMode());

        // The third entry puts the map in mode 4, and SOFT2 leaves it.
        key(SOFT1, DOWN, DOWN, FIRE);
        tick(1);
        assertEquals(4, mapMode());
        key(SOFT2);
        assertEquals(0, mapMode());

        // Two UPs from the first entry reach the help entry. The HelpForm is current only once the
        // display has acted on the change, hence settle; the test then puts the canvas back by
        // hand.
        key(SOFT1, UP, UP, FIRE);
        tick(1);
        settle();
        assertTrue(Display.getDisplay(Midlet.instance).getCurrent() instanceof HelpForm);
        Display.getDisplay(Midlet.instance).setCurrent(canvas);

        // One UP from the first entry selects the last entry, which returns to the title screen.
        key(SOFT1, UP, FIRE);
        tick(1);
        assertSame(canvas.titleScreen, current());
    }

    @Test
    public void skillShopSellsOnlyWhatSilverAndReputationAllow() {
        enterPlace(0);
        canvas.data.silver = 500;
        canvas.data.reputation = 99;
        // Key '4' picks technique index 3. At 99 reputation Enter is refused with
        // resultMessages[2]. At 100 it succeeds with resultMessages[3] and costs 300, taking
        // silver from 500 to 200.
        key('4', FIRE);
        assertEquals(TextTable.resultMessages[2], panelText());
        assertTrue(!canvas.data.skillsLearned[3]);
        key(FIRE);
        canvas.data.reputation = 100;
        key(FIRE);
        assertEquals(TextTable.resultMessages[3], panelText());
        assertTrue(canvas.data.skillsLearned[3]);
        assertEquals(200, canvas.data.silver);
        // Technique index 4, tried with 200 silver left, is neither learned nor paid for.
        key(FIRE, '5', FIRE);
        assertTrue(!canvas.data.skillsLearned[4]);
        assertEquals(200, canvas.data.silver);
        key(FIRE, '1', FIRE);
        assertEquals(1, get(canvas.skillScreen, "state2"));
        // After picking '1', POUND shows helpTexts[0][0] in the panel.
        key(POUND);
        assertEquals(GameCanvas.store.helpTexts[0][0], panelText());
        key('1', SOFT2);
        assertSame(canvas.mapScreen, current());
    }

    @Test
    public void aidShopBuysPendingAmountsWithinStockCapAndSilver() {
        enterPlace(2);
        canvas.data.silver = 500;
        // Key '2' picks aid index 1. Three UPs, a DOWN and an UP leave 3 pending, so stock goes
        // from 10 to 13 and silver drops by three times that aid's price.
        key('2', UP, UP, UP, DOWN, UP, FIRE);
        assertEquals(13, canvas.data.aidStock[1]);
        assertEquals(500 - 3 * GameCanvas.store.aidPrices[1], canvas.data.silver);
        canvas.data.aidStock[0] = 24;
        // From 24, two UPs still leave aid 0's stock at 25.
        key('1', UP, UP, FIRE);
        assertEquals(25, canvas.data.aidStock[0]);
        // Silver covers exactly one of aid index 2, so two UPs buy a single one: stock goes to 11
        // and silver to 0.
        canvas.data.silver = GameCanvas.store.aidPrices[2];
        key('3', UP, UP, FIRE);
        assertEquals(11, canvas.data.aidStock[2]);
        assertEquals(0, canvas.data.silver);
        key(POUND);
        assertEquals(GameCanvas.store.aidTexts[2][0], panelText());
        key('3', SOFT2);
        assertSame(canvas.mapScreen, current());
    }

    @Test
    public void rankPurchaseChangesStageAndRunsTheStageDialogOnTheMap() {
        canvas.data.silver = 5000;
        // With reputation one short of stageTable[1][1], Enter shows resultMessages[0] and the
        // stage stays at 1. Leaving returns to the map in mode 0, with no dialog.
        canvas.data.reputation = GameCanvas.store.stageTable[1][1] - 1;
        enterPlace(1);
        key(FIRE);
        assertEquals(TextTable.resultMessages[0], panelText());
        assertEquals(1, canvas.data.stage);
        key(FIRE);
        tick(1);
        assertSame(canvas.mapScreen, current());
        assertEquals(0, mapMode());

        canvas.data.reputation = GameCanvas.store.stageTable[2][1];
        enterPlace(1);
        // With reputation at stageTable[2][1], this purchase reaches stage 3 and charges the
        // silver of both stageTable rows 1 and 2. Back on the map, stage3Dialog runs in mode 5 and
        // two Enters close it.
        key(DOWN, DOWN, UP, FIRE);
        assertEquals(TextTable.resultMessages[1], panelText());
        assertEquals(3, canvas.data.stage);
        assertEquals(5000 - GameCanvas.store.stageTable[1][0] - GameCanvas.store.stageTable[2][0], canvas.data.silver);
        key(FIRE);
        tick(1);
        assertSame(canvas.mapScreen, current());
        assertEquals(5, mapMode());
        assertEquals(GameCanvas.store.stage3Dialog[0][1], panelText());
        key(FIRE, FIRE);
        assertEquals(0, mapMode());
    }

    @Test
    public void rankHallAtStageFourOpensOnItsMessage() {
        // Shown at stage 4, the rank hall opens straight on state3 2 with resultMessages[1], and
        // Enter goes back to the map.
        canvas.data.stage = 4;
        canvas.showWidget(canvas.rankScreen);
        tick(1);
        assertEquals(2, get(canvas.rankScreen, "state3"));
        assertEquals(TextTable.resultMessages[1], panelText());
        key(FIRE);
        assertSame(canvas.mapScreen, current());
    }
}
