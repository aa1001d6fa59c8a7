/*
 * Drives a career end to end through the Phone test helper. Each test starts the canvas, creates a
 * career named Ann, then presses keys and waits until the BlackjackScreen reaches given states,
 * reading its fields by name. The helpers walk to a venue, read the message shown, sleep at the
 * house and sit down at a table. The tests cover saving and continuing, the day and week count,
 * bank loans, the inbox, venues opening with the balance, and challenges won and lost.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CareerTest {

    /**
     * Option ids as they appear in the screen's menuOptions; tests wait for them and choose by
     * these values.
     */
    private static final int BORROW = 8, REPAY = 9, PLAY = 10, ACCEPT = 11, DELETE = 12, NEXT = 13, LEAVE = 15, YES = 20, NO = 21;

    private GameCanvas canvas;
    private BlackjackScreen career;
    private PlayerData player;

    @Before
    public void newCareer() throws Exception {
        // Every test gets a fresh canvas and career; the first test checks that the career was
        // already saved when it was created.
        canvas = Phone.start();
        career = Phone.newCareer("Ann");
        player = career.player;
    }

    private void goTo(int venue) {
        // RIGHT is pressed only while the cursor is not yet on the venue, so the walk stops
        // exactly there. It then waits until the screen leaves 8, offers options and has no
        // effects running.
        Phone.until(() -> {
            if (Phone.getInt(career, "menuCursor") != venue) {
                Phone.press(Phone.RIGHT);
            }
            return Phone.getInt(career, "menuCursor") == venue;
        });
        Phone.press(Phone.FIRE);
        Phone.until(() -> career.screen != 8 && Phone.get(career, "menuOptions") != null && career.effects == null);
    }

    private String message() {
        Phone.until(() -> Phone.get(career, "messageLines") != null);
        // The lines are joined with spaces so that tests can search for text split across wrapped
        // lines.
        return String.join(" ", (String[]) Phone.get(career, "messageLines"));
    }

    private void sleep() {
        // Venue 0 is the house. The wait goes through screen 15 and then back to screen 9.
        goTo(0);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.until(() -> career.screen == 15);
        Phone.until(() -> career.screen == 9);
    }

    // from a venue's greeting to the table's first bet
    private void sit(int choice) {
        // FIRE picks the first option, so the test waits until the wanted one is first. It then
        // passes the stage 17 result page to reach betting at stage 0.
        Phone.until(() -> ((int[]) Phone.get(career, "menuOptions"))[0] == choice);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.stage() == 17 && Phone.get(career, "resultLines") != null);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.stage() == 0 && Phone.get(career, "menuOptions") != null);
    }

    @Test
    public void newCareerAsksTheNameAndIsSaved() {
        assertEquals("Ann", player.name);
        // The week is 1 even though a new PlayerData starts at 0, so creating the career sets it.
        assertEquals(1, player.week);
        assertEquals(50000, player.balance);
        assertEquals(-1, player.loanWeek);
        assertArrayEquals(new boolean[]{true, true, true, false, false, false}, player.venueUnlocked);
        assertEquals("Ann", PlayerData.load().name);
    }

    @Test
    public void aHandAtAVenuePassesADay() {
        int top = career.panY;
        goTo(2);
        // Walking to venue 2 pans the view up, so panY drops.
        assertTrue(career.panY < top);
        assertTrue(message().contains(Main.getText(91)));
        sit(PLAY);
        // Holding UP for 60 ticks reaches the top bet of 10000, and holding DOWN reaches the
        // bottom bet of 50.
        Phone.hold(Phone.UP, 60);
        assertEquals(10000, Phone.getInt(career, "bet"));
        Phone.hold(Phone.DOWN, 60);
        assertEquals(50, Phone.getInt(career, "bet"));
        // The stacked deal wins the 50 bet, so 50000 becomes 50050 and one day of the week passes.
        Phone.deal(10, 10, 10, 8);
        Phone.choose(2);
        assertEquals(50050, player.balance);
        assertEquals(1, player.dayProgress);
        Phone.next();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> career.screen == 8);
    }

    @Test
    public void lockedVenueTurnsThePlayerAway() {
        goTo(3);
        // Venue 3 starts locked; its message carries 650 through text 96, and LEAVE is the only
        // option.
        assertTrue(message().contains(Main.getText(96, new String[]{"650"})));
        assertArrayEquals(new int[]{LEAVE}, (int[]) Phone.get(career, "menuOptions"));
    }

    @Test
    public void messagesAreReadNextAndDeleted() {
        player.recordEvent(2, 0);
        player.recordEvent(24, 3);
        // The two messages are added by hand, so alertCount is set to match them.
        career.alertCount = 2;
        goTo(0);
        // down on the house menu, before any message shows
        synchronized (canvas) {
            career.handleKeys(4);
        }
        Phone.press(Phone.FIRE);
        assertTrue(message().startsWith("# 1/2 " + Main.getText(81)));
        // Showing a message clears its unread flag and lowers alertCount.
        Phone.until(() -> career.alertCount == 1 && player.messages[0][2] == 0);
        assertArrayEquals(new int[]{DELETE, NEXT}, (int[]) Phone.get(career, "menuOptions"));
        Phone.choose(NEXT);
        assertTrue(message().startsWith("# 2/2 " + Main.getText(88, new String[]{career.venueNames[3]})));
        Phone.until(() -> career.alertCount == 0);
        Phone.choose(DELETE);
        // Deleting the second message leaves the first, whose text id is 2.
        assertEquals(1, player.messages.length);
        assertEquals(2, player.messages[0][0]);
        Phone.choose(DELETE);
        // Deleting the last message returns the inbox to null, and the empty-inbox text 87 is
        // shown.
        assertNull(player.messages);
        assertEquals(Main.getText(87), message());
    }

    @Test
    public void sleepTurnsTheDaysToTheNextWeekAndEveryThirdBringsAChallenge() throws Exception {
        // With week set to 2 on the screen class, one sleep brings the week to 3, which offers a
        // challenge starting in week 8 and adds the unread message {0, 8, 1}.
        Phone.set(BlackjackScreen.class, "week", Integer.valueOf(2));
        sleep();
        assertEquals(3, player.week);
        assertEquals(0, player.dayProgress);
        assertEquals(1, player.loans.length);
        assertEquals(8, player.loans[0].startWeek);
        assertArrayEquals(new int[]{0, 8, 1}, player.messages[0]);
        assertEquals(1, career.alertCount);
        // a sleep icon started again sways from the start
        AnimatedSprite icon = new AnimatedSprite(AnimatedSprite.MODE_CIRCULAR);
        icon.setFrame(GameCanvas.header);
        // The icon runs to its end, is restarted, and after one update must not be finished again.
        icon.start(26, 208, 26, 0, 100, 1);
        while (!icon.finished) {
            icon.update();
        }
        icon.start(26, 208, 26, 0, 100, 1);
        icon.update();
        assertFalse(icon.finished);
    }

    @Test
    public void bankLendsAndTakesBackAHundred() {
        player.balance = 5000;
        goTo(1);
        assertTrue(message().contains(Main.getText(120)));
        // With a balance of 5000, BORROW lends 10000 and records week 1. A second BORROW while in
        // debt is refused with text 114, REPAY takes the 10000 back, and repaying again gives text
        // 118.
        Phone.choose(BORROW);
        assertEquals(15000, player.balance);
        assertEquals(10000, player.loanDebt);
        assertEquals(1, player.loanWeek);
        Phone.choose(BORROW);
        assertTrue(message().contains(Main.getText(114)));
        Phone.choose(REPAY);
        assertEquals(5000, player.balance);
        assertEquals(0, player.loanDebt);
        assertEquals(-1, player.loanWeek);
        Phone.choose(REPAY);
        assertTrue(message().contains(Main.getText(118)));
        // the key sequence the bank rewards
        player.balance = 64000;
        // After this sequence, 64000 becomes 74000 and venue 3 opens, with the message {24, 3, 1}
        // noting it.
        Phone.press('7', Phone.LEFT, Phone.RIGHT, '7', Phone.RIGHT, '3');
        assertEquals(74000, player.balance);
        assertTrue(player.venueUnlocked[3]);
        assertArrayEquals(new int[]{24, 3, 1}, player.messages[0]);
    }

    @Test
    public void loanReminderComesEveryTenWeeks() throws Exception {
        player.balance = 5000;
        goTo(1);
        Phone.choose(BORROW);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> career.screen == 8);
        // Week 10 on the screen class makes the next sleep bring the reminder, whose last message
        // carries text 1 and the 10000 debt.
        Phone.set(BlackjackScreen.class, "week", Integer.valueOf(10));
        sleep();
        assertArrayEquals(new int[]{1, 10000, 1}, player.messages[player.messages.length - 1]);
    }

    @Test
    public void venuesOpenAndCloseWithTheMoney() {
        // One winning hand from 64950 opens venue 3, and the next losing hand closes it again.
        player.balance = 64950;
        goTo(2);
        sit(PLAY);
        Phone.deal(10, 10, 10, 8);
        Phone.choose(2);
        assertTrue(player.venueUnlocked[3]);
        assertArrayEquals(new int[]{24, 3, 1}, player.messages[0]);
        Phone.next();
        Phone.deal(10, 10, 8, 10);
        Phone.choose(2);
        assertFalse(player.venueUnlocked[3]);
    }

    private void acceptChallenge(LoanOffer offer) {
        // Offers one challenge and selects it, then checks the offer text: cost and reward divided
        // by 100, plus the prize name when prizeIndex > -1. It accepts and expects the cost to be
        // taken and screen 13 to be shown.
        player.loans = new LoanOffer[]{offer};
        career.selectedLoan = offer;
        goTo(2);
        assertTrue(message().contains(Main.getText(108, new String[]{"" + offer.cost / 100, "" + offer.reward / 100,
                offer.prizeIndex > -1 ? Main.getText(109, new String[]{BlackjackScreen.prizeNames[offer.prizeIndex]}) : ""})));
        sit(ACCEPT);
        assertEquals(50000 - offer.cost, player.balance);
        assertEquals(13, career.screen);
    }

    @Test
    public void challengeWonPaysTheRewardAndATrophy() throws Exception {
        // The cost of 5000 leaves 45000, and the 10000 in chips must reach 10050. With dayProgress
        // set to 7, the winning hand ends the challenge: the reward of 20000 makes 65000, trophy 0
        // is counted and the loan list is left empty.
        acceptChallenge(new LoanOffer(2, 0, 20000, 5000, 10000, 10050, 1, 1));
        Phone.set(BlackjackScreen.class, "dayProgress", Integer.valueOf(7));
        Phone.deal(10, 10, 10, 8);
        Phone.choose(2);
        Phone.press(Phone.FIRE);
        Phone.until(() -> career.screen == 14);
        assertTrue(message().contains(Main.getText(111, new String[]{"Ann", "200", Main.getText(112, new String[]{BlackjackScreen.prizeNames[0]})})));
        assertEquals(65000, player.balance);
        assertEquals(1, player.prizeCounts[0]);
        assertEquals(1, player.loansRepaid);
        assertTrue(player.venueUnlocked[3]);
        assertEquals(0, player.loans.length);
    }

    @Test
    public void challengeLostWhenTheChipsAreGone() {
        // Only 50 in chips against a goal of 100000, so one lost hand ends the challenge. The cost
        // is not returned (45000) and the loss counts as a default.
        acceptChallenge(new LoanOffer(2, -1, 20000, 5000, 50, 100000, 1, 3));
        // leaving asks first
        Phone.press(Phone.SOFT_RIGHT);
        // Stage 16 asks for confirmation before leaving; NO returns to betting at stage 0.
        Phone.until(() -> Phone.stage() == 16);
        Phone.choose(NO);
        assertEquals(0, Phone.stage());
        Phone.deal(10, 10, 7, 10);
        Phone.choose(2);
        Phone.press(Phone.FIRE);
        Phone.until(() -> career.screen == 14);
        assertTrue(message().contains(Main.getText(113, new String[]{"Ann"})));
        assertEquals(45000, player.balance);
        assertEquals(1, player.loansDefaulted);
    }

    @Test
    public void softLeftSavesAndContinueGoesOn() {
        goTo(2);
        sit(PLAY);
        Phone.deal(10, 10, 10, 8);
        Phone.choose(2);
        // SOFT_LEFT saves and returns to the main menu, where Continue (3) now comes first.
        // Choosing it opens a new screen whose player matches the saved one.
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(() -> GameCanvas.canvasState == 10);
        assertEquals(3, canvas.menuItems[0]);
        Phone.menu(3);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.screen() != null && Phone.screen() != career && Phone.screen().screen == 8);
        PlayerData loaded = Phone.screen().player;
        assertEquals("Ann", loaded.name);
        assertEquals(50050, loaded.balance);
        assertEquals(1, loaded.dayProgress);
        assertEquals(1, loaded.wins);
    }
}
