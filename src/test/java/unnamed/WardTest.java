/*
 * Tests the ward, starting from a fresh game with events and emergencies off and the shared Random
 * seeded. It covers patient arrival, decay and death, treatment by technique, aids and key combo,
 * each way treatment fails, events, emergencies, the ward menu, the clock, the final task and game
 * over. Helpers tick until a patient arrives, type combos and check what a failure charges. Ward
 * states are read as plain numbers by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Engine.GameCanvas;
import Engine.Midlet;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

public class WardTest extends Harness {
    /**
     * The shared parameter store. Expected values are computed from its figures, and some tests
     * raise its chances directly.
     */
    private static ParamLoader store;
    private NurseScreen ward;

    @Before
    public void inTheWard() {
        newGame();
        // Seeding the shared Random makes its draws repeat from run to run.
        GameCanvas.random.setSeed(7);
        enterQuietWard();
        store = GameCanvas.store;
        ward = canvas.wardScreen;
    }

    private int state() {
        return (Integer) get(ward, "state");
    }

    /** Ticks until the next patient arrives; returns the bed. */
    private int nextPatient() {
        // Notes which beds are taken, ticks once past the spawn interval, and returns the first
        // bed that has become taken.
        boolean[] before = new boolean[9];
        for (int i = 0; i < 9; i++) {
            before[i] = canvas.cells[i].health != -1;
        }
        tick(ward.spawnInterval + 1);
        for (int i = 0; i < 9; i++) {
            if (!before[i] && canvas.cells[i].health != -1) {
                return i;
            }
        }
        throw new AssertionError("no patient arrived");
    }

    private static void typeCombo(String sequence) {
        for (char c : sequence.toCharArray()) {
            // U, D, L and R become arrow key codes; any other character, such as a digit, is sent
            // as its own code.
            int arrow = "UDLR".indexOf(c);
            key(arrow >= 0 ? new int[]{UP, DOWN, LEFT, RIGHT}[arrow] : c);
        }
    }

    private String combo() {
        return (String) get(ward, "comboSequence");
    }

    /** Picks the bed and its right technique: the aid grid opens. */
    private PlayerStats startTreatment(int bed) {
        PlayerStats cell = canvas.cells[bed];
        // '1' + bed picks the bed, so bed 0 is key '1'. Enter opens the technique choice (state
        // 22), and the patient's own technique key moves on to the aid grid (state 21).
        key('1' + bed, FIRE);
        assertEquals(22, state());
        key('1' + cell.skill);
        assertEquals(21, state());
        return cell;
    }

    /**
     * A failure ends in state 26 with success false and the bed emptied. It takes the technique's
     * silver penalty times the stage: a penalty of 30 at stage 2 takes 500 to 440. It also takes
     * the reputation penalty once, and Enter returns to state 0.
     */
    private void assertFailureCharged(PlayerStats cell, int technique, int silver, int reputation) {
        assertEquals(26, state());
        assertEquals(false, get(ward, "success"));
        assertEquals(-1, cell.health);
        assertEquals(silver - canvas.data.stage * store.failPenalties[technique][0], canvas.data.silver);
        assertEquals(reputation - store.failPenalties[technique][1], canvas.data.reputation);
        key(FIRE);
        assertEquals(0, state());
    }

    @Test
    public void patientsArriveInThisStagesBedsDecayAndDie() {
        // Three arrivals land only in beds 0 to 2, each with aids that bedSkills allows and a
        // learned technique. A fourth spawn interval adds nobody, leaving three beds taken.
        for (int n = 0; n < 3; n++) {
            int bed = nextPatient();
            assertTrue(bed < 3);
            PlayerStats cell = canvas.cells[bed];
            for (char d : cell.aids.toCharArray()) {
                assertTrue(store.bedSkills[bed].indexOf(d) >= 0);
            }
            assertTrue(canvas.data.skillsLearned[cell.skill]);
        }
        assertEquals(3, ward.patientCount);
        tick(ward.spawnInterval + 1);
        assertEquals(3, occupiedBeds());

        // After one decay interval, bed 0 loses its illness's decay amount. Set to health 1, it
        // dies on the next decay, which frees the bed and charges the illness's death penalty.
        PlayerStats cell = canvas.cells[0];
        int health = cell.health;
        tick(store.decayIntervals[cell.illness] + 1);
        assertEquals(health - store.decayAmounts[cell.illness], cell.health);
        int silver = canvas.data.silver, reputation = canvas.data.reputation;
        cell.health = 1;
        tick(store.decayIntervals[cell.illness] + 1);
        assertEquals(-1, cell.health);
        assertEquals(2, ward.patientCount);
        assertEquals(silver - store.deathPenalties[cell.illness][0], canvas.data.silver);
        assertEquals(reputation - store.deathPenalties[cell.illness][1], canvas.data.reputation);
    }

    @Test
    public void rightTechniqueAidsAndComboCureThePatient() {
        // Stage 2 gives a combo of comboLengths[1] keys. The expected silver is twice the reward
        // plus the aid bonuses, while reputation is added once.
        canvas.data.stage = 2;
        int bed = nextPatient();
        int silver = canvas.data.silver, reputation = canvas.data.reputation;
        PlayerStats cell = startTreatment(bed);
        String aids = cell.aids;
        int silverReward = store.cureRewards[cell.skill][0], reputationReward = store.cureRewards[cell.skill][1];
        // Each aid key takes one from stock, 10 to 9, and adds that aid's bonus. After the last
        // aid the combo starts, in state 25.
        for (char d : aids.toCharArray()) {
            key(d);
            silverReward += store.skillBonuses[d - '1'][0];
            reputationReward += store.skillBonuses[d - '1'][1];
            assertEquals(9, canvas.data.aidStock[d - '1']);
        }
        assertEquals(25, state());
        assertEquals(store.comboLengths[1], combo().length());
        String sequence = combo();
        typeCombo(sequence.substring(0, sequence.length() - 1));
        // The last key lands on the combo's last tick.
        set(NurseScreen.class, "timeLeft", 0);
        typeCombo(sequence.substring(sequence.length() - 1));
        assertEquals(26, state());
        assertEquals(true, get(ward, "success"));
        assertEquals(silver + 2 * silverReward, canvas.data.silver);
        assertEquals(reputation + reputationReward, canvas.data.reputation);
        assertEquals(-1, cell.health);
        // A cure empties the bed, and the ward's count still matches the occupied beds.
        assertEquals(occupiedBeds(), ward.patientCount);
        key(FIRE);
        assertEquals(0, state());
    }

    @Test
    public void wrongTechniqueAidEmptyStockComboKeyOrTimeFailTheTreatment() {
        // Five patients, one failure each. Attempt 0 gives the next technique, wrapping after 9.
        // Attempt 1 gives the next aid. Attempt 2 gives the right aid with its stock at zero.
        // Attempt 3 types a wrong combo key. Attempt 4 lets the combo time run out.
        for (int attempt = 0; attempt < 5; attempt++) {
            int bed = nextPatient();
            PlayerStats cell = canvas.cells[bed];
            int technique = cell.skill;
            int silver = canvas.data.silver, reputation = canvas.data.reputation;
            if (attempt == 0) {
                key('1' + bed, FIRE, '1' + (technique + 1) % 9);
            } else {
                startTreatment(bed);
                int aid = cell.aids.charAt(0) - '1';
                if (attempt == 1) {
                    key('1' + (aid + 1) % 9);
                } else if (attempt == 2) {
                    canvas.data.aidStock[aid] = 0;
                    key('1' + aid);
                } else {
                    for (char d : cell.aids.toCharArray()) {
                        // A stock of 5 keeps any aid from running out, so only the combo decides
                        // attempts 3 and 4.
                        canvas.data.aidStock[d - '1'] = 5;
                        key(d);
                    }
                    if (attempt == 3) {
                        // Sends a key that differs from the combo's first character.
                        key(combo().charAt(0) == '9' ? '8' : '9');
                    } else {
                        tick((Integer) get(NurseScreen.class, "timeLeft") + 1);
                    }
                }
            }
            assertFailureCharged(cell, technique, silver, reputation);
        }
    }

    @Test
    public void eventsApplyTheirRewardOrPenaltyOnceWhenClosed() {
        // With eventChance at 20000, each single tick opens an event in state 14, good or bad,
        // with its text in the panel.
        store.eventChance = 20000;
        for (int n = 0; n < 4; n++) {
            tick(1);
            assertEquals(14, state());
            int index = (Integer) get(ward, "eventIndex");
            boolean good = (Boolean) get(ward, "goodEvent");
            String text = (good ? store.goodEventTexts : store.badEventTexts)[index][0];
            assertEquals(text, panelText());
            int silver = canvas.data.silver, reputation = canvas.data.reputation;
            int[] change = good ? store.eventRewards[index] : store.eventPenalties[index];
            int sign = good ? 1 : -1;
            // These keys are sent without ticks. Enter closes the event to state 0, and a second
            // Enter must not apply the change again. Resetting silver and reputation to 1000 keeps
            // penalties from driving them below zero, which would end the game.
            canvas.keyPressed(FIRE);
            assertEquals(0, state());
            canvas.keyPressed(FIRE);
            assertEquals(silver + sign * change[0], canvas.data.silver);
            assertEquals(reputation + sign * change[1], canvas.data.reputation);
            canvas.data.silver = 1000;
            canvas.data.reputation = 1000;
        }
    }

    @Test
    public void emergencyOfferCanBeDeclinedOrAcceptedAndPlayed() {
        // With emergencyChance at 20000, one tick offers an emergency in state 5, and SOFT2
        // declines it with no charge.
        store.emergencyChance = 20000;
        tick(1);
        assertEquals(5, state());
        int silver = canvas.data.silver;
        canvas.keyPressed(SOFT2);
        assertEquals(0, state());
        assertEquals(silver, canvas.data.silver);

        tick(1);
        int index = (Integer) get(ward, "emergencyIndex");
        assertEquals(store.emergencyTexts[index][0], panelText());
        // SOFT1 accepts and starts the combo in state 24. Typing it all in earns
        // emergencyRewards[index].
        key(SOFT1);
        assertEquals(24, state());
        typeCombo(combo());
        assertEquals(26, state());
        assertEquals(silver + store.emergencyRewards[index], canvas.data.silver);
        key(FIRE);

        tick(1);
        // The third offer is accepted and then failed with a wrong first key; it leaves silver at
        // the total after the earlier reward.
        key(SOFT1, combo().charAt(0) == '9' ? '8' : '9');
        assertEquals(26, state());
        assertEquals(silver + store.emergencyRewards[index], canvas.data.silver);
        key(FIRE);
    }

    @Test
    public void wardMenuEntriesDoTheirJobs() {
        // Ward menu entries: the first shows status, the third saves (state 1), the fourth opens
        // state 23, which SOFT2 closes. Two UPs reach help, the second entry goes to the map, and
        // one UP, the last entry, goes to the title.
        key(SOFT1, FIRE);
        tick(1);
        assertSame(canvas.statusScreen, current());
        key('5');
        assertSame(ward, current());

        key(SOFT1, DOWN, DOWN, FIRE);
        tick(1);
        assertEquals(1, state());
        key(FIRE);
        key(SOFT1, DOWN, DOWN, DOWN, FIRE);
        tick(1);
        assertEquals(23, state());
        key(SOFT2);
        key(SOFT1, UP, UP, FIRE);
        tick(1);
        settle();
        assertTrue(Display.getDisplay(Midlet.instance).getCurrent() instanceof HelpForm);
        Display.getDisplay(Midlet.instance).setCurrent(canvas);
        assertSame(ward, current());
        key(SOFT1, DOWN, FIRE);
        tick(1);
        assertSame(canvas.mapScreen, current());
        enterQuietWard();
        key(SOFT1, UP, FIRE);
        tick(1);
        assertSame(canvas.titleScreen, current());
    }

    @Test
    public void clockMovesOnEachClockInterval() {
        int minutes = canvas.date.getMinutes();
        // The clock advances once every scale150(clockInterval) ticks, so one tick more than that
        // adds exactly one minute.
        tick(GraphicsUtil.scale150(store.clockInterval) + 1);
        assertEquals(minutes + 1, canvas.date.getMinutes());
    }

    @Test
    public void finalTaskWonOrLostEndsWithItsDialogOnTheTitle() {
        // Runs the final task twice, won and then lost. Stage 4, the win thresholds and all nine
        // skills bring up the task (state 17) within two ticks. Enter starts a 40-key combo in
        // state 16, which is won by typing it or lost by ticking past scale150(finalTime). State
        // 18 shows doctorComments[won], then the map runs the matching dialog and ends on the
        // title.
        for (int won = 1; won >= 0; won--) {
            newGame();
            enterQuietWard();
            canvas.data.stage = 4;
            canvas.data.silver = store.winThresholds[0];
            canvas.data.reputation = store.winThresholds[1];
            for (int i = 0; i < 9; i++) {
                canvas.data.skillsLearned[i] = true;
            }
            tick(2);
            assertEquals(17, state());
            assertEquals(store.finalTaskText, panelText());
            key(FIRE);
            assertEquals(16, state());
            assertEquals(40, combo().length());
            if (won == 1) {
                typeCombo(combo());
            } else {
                tick(GraphicsUtil.scale150(store.finalTime) + 1);
            }
            assertEquals(18, state());
            assertEquals(TextTable.doctorComments[won], panelText());
            key(FIRE);
            tick(1);
            assertSame(canvas.mapScreen, current());
            assertEquals((won == 1 ? store.finalWonDialog : store.finalLostDialog)[0][1], panelText());
            for (int i = 0; i < 10 && current() == canvas.mapScreen; i++) {
                key(FIRE);
            }
            assertSame(canvas.titleScreen, current());
        }
    }

    @Test
    public void negativeSilverOrReputationEndsTheGame() {
        // With reputation below zero, the ward hands over to the map within two ticks. The map
        // shows gameOverDialog, and paging through it ends on the title.
        canvas.data.reputation = -1;
        tick(2);
        assertSame(canvas.mapScreen, current());
        assertEquals(store.gameOverDialog[0][1], panelText());
        for (int i = 0; i < 10 && current() == canvas.mapScreen; i++) {
            key(FIRE);
        }
        assertSame(canvas.titleScreen, current());
    }
}
