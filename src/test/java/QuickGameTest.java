/*
 * Plays quick blackjack rounds on shoes rigged through Phone.deal and checks the balance, the
 * counters and the stage that follow. Setup opens the menu entry with text id 2 and waits for
 * stage 17, whose text states the bet limits. It then fires through to betting at stage 0. Money
 * is kept in hundredths, so 50000 is 500.00, and the bet leaves the balance when the cards are
 * dealt. Rigged cards are dealt player, dealer, player, dealer, then any draws.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class QuickGameTest {

    /**
     * Action codes as they appear in menuOptions. Phone.choose presses RIGHT until the cursor sits
     * on one of them, then fires.
     */
    private static final int HIT = 16, STAND = 2, DOUBLE = 3, INSURANCE = 5, NO_INSURANCE = 7, SPLIT = 19;

    private BlackjackScreen table;

    @Before
    public void quickGame() throws Exception {
        Phone.start();
        Phone.menu(2);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.screen() != null && Phone.stage() == 17);
        table = Phone.screen();
        Phone.until(() -> Phone.get(table, "resultLines") != null);
        assertTrue(String.join(" ", (String[]) Phone.get(table, "resultLines")).contains("Bets from 0.50 to 500."));
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.stage() == 0 && Phone.get(table, "menuOptions") != null);
    }

    @Test
    public void roundHitStandAndWin() {
        // UP raises the default bet from 50 to 100.
        Phone.press(Phone.UP);
        assertEquals(100, Phone.getInt(table, "bet"));
        // The player holds 10 and 5 and the dealer holds 10 and 6. The hit adds 4 for 19, and the
        // dealer's 16 draws 10 and busts.
        Phone.deal(10, 10, 5, 6, 4, 10);
        assertEquals(49900, table.player.balance);
        Phone.choose(HIT);
        assertEquals(19, Phone.getInt(table, "firstTotal"));
        Phone.choose(STAND);
        assertEquals(5, Phone.stage());
        assertEquals(50100, table.player.balance);
        assertEquals(1, table.player.wins);
        Phone.until(() -> ((Boolean) Phone.get(table, "messageDone")).booleanValue());
        assertTrue(Arrays.asList((String[]) Phone.get(table, "winMessages")).contains(((String[]) Phone.get(table, "popupLines"))[0]));
        Phone.next();
    }

    @Test
    public void handValuesCountAcesAsElevenWhereTheyFit() throws Exception {
        Method value = BlackjackScreen.class.getDeclaredMethod("handValue", int[].class);
        value.setAccessible(true);
        // Hands use the card codes from Phone.card: 12 is an ace, 8, 10 and 11 count ten, 7 is
        // nine and 4 is six. So {12,12,7} is 11+1+9 = 21, and {12,4,8} counts the ace as 1 for
        // 1+6+10 = 17. Codes 99 and -66 add nothing.
        int[][] hands = {{12, 12, 7}, {12, 4}, {12, 4, 8}, {12, 11}, {11, 10, 3}, {12, 12}, {12, 99}, {8, -66}};
        int[] totals = {21, 17, 17, 21, 25, 12, 11, 10};
        for (int i = 0; i < hands.length; i++) {
            assertEquals(Arrays.toString(hands[i]), totals[i], ((Integer) value.invoke(table, hands[i])).intValue());
        }
    }

    @Test
    public void standingSettlesPushAndLoss() {
        // 18 against 18 pushes. Then 17 against the dealer's 19 loses the 50 bet.
        Phone.deal(10, 10, 8, 8);
        Phone.choose(STAND);
        assertEquals(50000, table.player.balance);
        assertEquals(1, table.player.pushes);
        Phone.next();
        Phone.deal(10, 10, 7, 9);
        Phone.choose(STAND);
        assertEquals(49950, table.player.balance);
        assertEquals(1, table.player.losses);
    }

    @Test
    public void bustLosesWithoutTheDealerDrawing() {
        // 10 and 6 hit a 10 for 26, so the dealer never draws past two cards.
        Phone.deal(10, 10, 6, 7, 10);
        Phone.choose(HIT);
        assertEquals(5, Phone.stage());
        assertEquals(49950, table.player.balance);
        assertEquals(2, ((int[]) Phone.get(table, "dealerHand")).length);
    }

    @Test
    public void blackjackPaysThreeToTwo() {
        // An ace and a 10 against the dealer's 10 and 7 settle at once and pay 75 on a 50 bet.
        Phone.deal(11, 10, 10, 7);
        assertEquals(5, Phone.stage());
        assertEquals(50075, table.player.balance);
        Phone.next();
        // the dealer's blackjack beats a player's 20 at once
        Phone.deal(10, 10, 10, 11);
        assertEquals(5, Phone.stage());
        assertEquals(50025, table.player.balance);
    }

    @Test
    public void doubleTakesOneCardForTwiceTheBet() {
        // 5 and 6 make 11. Doubling to 100 takes one 10 for 21 against the dealer's 18.
        Phone.deal(5, 10, 6, 8, 10);
        Phone.choose(DOUBLE);
        assertEquals(5, Phone.stage());
        assertEquals(3, ((int[]) Phone.get(table, "firstHand")).length);
        assertEquals(50100, table.player.balance);
    }

    @Test
    public void splitPlaysTwoHandsOfOneBetEach() {
        // Two 8s against 10 and 7, with SPLIT offered. The first hand draws 10 for 18 and stands,
        // and the second draws 3 and then hits a 10 for 21. Both beat 17 and win 50 each, after
        // two bets of 50 were taken.
        Phone.deal(8, 10, 8, 7, 10, 3, 10);
        assertTrue(Arrays.toString((int[]) Phone.get(table, "menuOptions")).contains("19"));
        Phone.choose(SPLIT);
        Phone.until(() -> Phone.get(table, "secondHand") != null && ((int[]) Phone.get(table, "firstHand")).length == 2 && table.effects == null);
        assertEquals(49900, table.player.balance);
        Phone.choose(STAND);
        Phone.choose(HIT);
        assertEquals(5, Phone.stage());
        assertEquals(18, Phone.getInt(table, "firstTotal"));
        assertEquals(21, Phone.getInt(table, "secondTotal"));
        assertEquals(50100, table.player.balance);
    }

    @Test
    public void insuranceIsOfferedAgainstAnAce() {
        // The dealer's ace and 10 make blackjack against the player's 19. Stage 3 offers only
        // these two choices.
        Phone.deal(10, 11, 9, 10);
        assertEquals(3, Phone.stage());
        assertArrayEquals(new int[]{INSURANCE, NO_INSURANCE}, (int[]) Phone.get(table, "menuOptions"));
        Phone.choose(INSURANCE);
        assertEquals(5, Phone.stage());
        assertEquals(1, table.player.pushes);
        // the insurance pays two to one: the lost bet comes back
        assertEquals(50000, table.player.balance);
        Phone.next();
        // declined, and the dealer has no blackjack: the hand goes on
        Phone.deal(10, 11, 9, 6);
        // The dealer's ace and 6 make 17, so the player's 19 wins after standing.
        Phone.choose(NO_INSURANCE);
        assertEquals(1, Phone.stage());
        Phone.choose(STAND);
        assertEquals(50050, table.player.balance);
    }

    @Test
    public void betStaysWithinTheLimitsAndTheMoney() {
        Phone.press(Phone.DOWN);
        assertEquals(50, Phone.getInt(table, "bet"));
        // Held for 150 ticks, UP stops at 50000, which is both the 500.00 limit and the whole
        // balance.
        Phone.hold(Phone.UP, 150);
        assertEquals(50000, Phone.getInt(table, "bet"));
        assertNotNull(Phone.get(table, "betText"));
        assertEquals("500.00", Phone.get(table, "betText").toString());
    }

    @Test
    public void helpShowsOnStarAndReturns() {
        // Key code 42 is the star key.
        Phone.press(42);
        Phone.until(() -> Phone.get(table, "resultLines") != null);
        assertEquals(121, Phone.getInt(table, "messageId"));
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.stage() == 0 && Phone.get(table, "menuOptions") != null);
    }

    @Test
    public void outOfMoneyEndsTheGame() {
        // A balance of 50 covers just the lowest bet, so losing it leads to stage 7 and then,
        // after FIRE, back to the menu.
        table.player.balance = 50;
        Phone.deal(10, 10, 7, 9);
        Phone.choose(STAND);
        assertEquals(7, Phone.stage());
        Phone.until(() -> Phone.get(table, "resultLines") != null);
        assertEquals(146, Phone.getInt(table, "messageId"));
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameCanvas.canvasState == 10);
    }
}
