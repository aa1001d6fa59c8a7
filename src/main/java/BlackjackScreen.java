/*
 * Runs a blackjack table and, in career mode, the map, house, venue, bank and sleep screens around
 * it, all as one state object driven by handleKeys for input and paint for drawing. Key handling
 * branches on phase, then on screen, then on stage, while dealPhase and dealStep track play inside
 * a round. Menu codes are also indexes into actionLabels, and applyAction carries them out. Card
 * moves are queued as AnimatedSprite effects; when every effect has finished, updateEffects runs
 * nextAction, so a deal is a chain of animate-then-apply steps. Money is kept in hundredths, in
 * player.balance or, on the offer table (screen 13), in wager, and renderHand redraws each hand
 * into its own off-screen image.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Much of the state is static (mode, week, dayProgress, deck, venueNames, venueIds, prizeNames),
 * so building another instance resets values that every instance reads. Screen, stage and hand
 * state are per instance.
 */
public class BlackjackScreen {

    private GameCanvas canvas;
    /**
     * Copied from the constructor argument. With 0, play starts straight at a table with a fresh
     * bankroll. With 1, the map opens and week and day progress come from the player record. Day
     * advance, venue locking and the out-of-funds message text all branch on it.
     */
    public static int mode;
    /**
     * 0 when only the table runs, 1 when the map, house, venue, table and sleep screens are
     * navigated; handleKeys and paint branch on it before anything else.
     */
    public int phase;
    /**
     * Round stage read by handleTableKeys and paintTable: 0 betting, 1 playing the hands, 2 timed
     * wait, 3 insurance choice, 5 result popup, 7 out-of-funds message, 16 leave confirmation, 17
     * intro or help message.
     */
    private int stage;
    /**
     * Current screen id, -1 until the first changeScreen: 8 map, 9 house, 10 venue, 12 table, 13
     * offer table played with wager, 14 offer result, 15 sleep.
     */
    public int screen = -1;
    public PlayerData player;
    /**
     * Set by action 5: the side stake is half of handOneBet, and it comes back three times over if
     * the dealer's first two cards make 21.
     */
    private boolean insured = false;
    private int insuranceBet = 0;
    /**
     * Funds used in place of player.balance while screen is 13. It starts at the accepted offer's
     * payout and is compared with the offer's threshold once screen 14 opens.
     */
    private int wager;
    /**
     * Stake chosen during betting, in hundredths; it becomes handOneBet only when the fourth card
     * of the deal lands.
     */
    private int bet;
    /**
     * Stakes already taken from funds for the first and the split hand. Doubling doubles them, and
     * settlement pays against them and then zeroes both.
     */
    private int handOneBet;
    private int handTwoBet;
    /**
     * Menu code that updateEffects runs once every running effect has finished: -1 runs nothing,
     * 18 returns from sleep to the house, and any other code goes to applyAction.
     */
    private int nextAction = -1;
    /**
     * Soft-key text indexed by menu code, so one number stored in menuOptions is both what is
     * drawn and what applyAction receives; entry 6 is empty for the wait-only menus.
     */
    public String[] actionLabels = null;
    /**
     * Running card or sleep animations. While this is non-null, handleKeys only advances them
     * (plus the sleep clock) and passes no input to the handlers.
     */
    public AnimatedSprite[] effects = null;
    /**
     * Card size in pixels, matching the 32 by 41 split of cardBack.png. The hand centres below are
     * overwritten in the constructor from the screen height.
     */
    private int cardWidth = 32;
    private int cardHeight = 41;
    private int handX = 104;
    private int handY = 125;
    private int playerX = 156;
    private int playerY = 125;
    private int splitX = 52;
    private int splitY = 125;
    private int dealerX = 104;
    private int dealerY = 25;
    /**
     * Card arrays hold values 0 to 51, 99 for the dealer's face-down card and -66 for a slot whose
     * card is still animating in. Null means the hand does not exist; the totals cache handValue
     * results.
     */
    private int[] firstHand = null;
    private int firstTotal = 0;
    private int[] secondHand = null;
    private int secondTotal = 0;
    private int[] dealerHand;
    private int dealerTotal = 0;
    /**
     * For each venue id, two speaker indexes used for message headers and avatar frames.
     * handleVenueKeys takes the second one when player.currentVenue equals the first.
     */
    public static final int[][] venueLinks = {{0, 0}, {-1, 0}, {2, 0}, {3, 5}, {1, 4}, {6, 4}};
    public static String[] prizeNames = null;
    /**
     * Offer parameters for venue slots 0 to 3 (venue id minus 2), five rows each. advanceWeek
     * passes the columns to LoanOffer in the order 4, 5, 0, 1, 2, then the start week, then column
     * 3. Column 4 holds -1 or a prizeNames index.
     */
    public static final int[][][] loanTable = {{{6000, 10000, 18000, 3, -1, 20000}, {8000, 10000, 20000, 3, -1, 24000},
        {7000, 20000, 45000, 4, -1, 30000}, {9000, 15000, 30000, 4, 0, 35000}, {10000, 20000, 50000, 5, 0, 40000}}, {{10000, 20000, 40000, 3, -1, 25000}, {10000, 20000, 35000, 3, -1, 20000},
        {14000, 15000, 40000, 5, -1, 40000}, {16000, 20000, 37500, 4, -1, 35000}, {15000, 15000, 30000, 2, 2, 40000}}, {{24000, 30000, 50000, 3, -1, 50000}, {30000, 40000, 60000, 3, -1, 65000},
        {30000, 40000, 80000, 4, -1, 70000}, {35000, 40000, 55000, 1, -1, 80000}, {40000, 30000, 90000, 5, 1, 85000}}, {{40000, 100000, 150000, 4, -1, 90000}, {47000, 100000, 175000, 4, -1, 120000},
        {50000, 100000, 140000, 3, -1, 110000}, {50000, 100000, 140000, 2, -1, 150000}, {65000, 150000, 400000, 5, 3, 200000}}};
    public static String[] venueNames;
    public static int[] venueIds;
    /**
     * Indexed by venue: how many 52-card decks initCurrentDecks puts in the shoe.
     */
    public final int[] deckCounts = {2, 4, 6, 2, 4, 6};
    /**
     * Balance in hundredths at which each venue unlocks; venues 0 to 2 cost nothing, so a locked
     * one unlocks at the first check that runs.
     */
    public final int[] venueUnlockCosts = {0, 0, 0, 65000, 115000, 180000};
    /**
     * Minimum and maximum bet per venue, copied by reference into betLimits when a table opens;
     * the zero rows belong to venues 0 and 1, which open the house and the bank instead of a
     * table.
     */
    public final int[][] venueLimits = {{0, 0}, {0, 0}, {50, 10000}, {1000, 20000}, {5000, 50000}, {5000, 100000}};
    public int venue = 0;
    /**
     * House menu labels for options 0, 1 and 2; menuIcons maps each option to the frame of
     * mapIcons that paintMenu draws.
     */
    public static final String[] menuTitles = {Main.getText(80), Main.getText(78), Main.getText(79)};
    public static final int[] menuIcons = {0, 1, 3};
    /**
     * week counts from 1 once a career starts. dayProgress rises with each settled round and each
     * sleep tick, and the week rolls over when it reaches dayLimit.
     */
    private static int week = 0;
    private static int dayLimit = 8;
    private static int dayProgress = 0;
    /**
     * Identity order 0 to 51, filled by the constructor.
     */
    public final byte[] cardOrder;
    /**
     * How many copies of each card value are already in the shoe; only meaningful while
     * initCurrentDecks runs.
     */
    public byte[] deckUsage;
    /**
     * The shoe, shared statically; deckPos indexes the next card to deal.
     */
    public static int[] deck;
    private Sprite boardSprite;
    private Sprite betPanel;
    private Sprite helpTip;
    private Sprite[] betArrows;
    private Sprite[] numberSprites;
    private Sprite cardBack = null;
    private Sprite[] cardBacks;
    private Sprite cardFront;
    private Sprite transCard;
    private Sprite suitHearts;
    private Sprite suitClubs;
    private Sprite suitSpades;
    private Sprite suitDiamonds;
    private Sprite spareSprite;
    private String[] winMessages = null;
    private String[] pushMessages = null;
    private String[] loseMessages = null;
    private Sprite mapBg;
    private Sprite[] mapIcons;
    private Sprite[] smallIcons;
    private Sprite[] taskMarkers;
    private Sprite[] sparks;
    private Sprite[] calendarIcons;
    private Sprite marker;
    private Sprite clockFace;
    private Sprite dayPanel;
    private Sprite houseBg;
    private Sprite[] prizeIcons;
    private Sprite[] sleepIcons;
    /**
     * Number of unread messages. It drives the header alert marker and the badge on the house
     * icon.
     */
    public int alertCount = 0;
    /**
     * Frame countdowns for the sparks beside the two header markers, set to 60 and decremented by
     * paint; the spark frame indexes advance every third frame.
     */
    public int newLoanFlash = 0;
    public int loanDueFlash = 0;
    public int sparkFrameA = 0;
    public int sparkFrameB = 0;
    /**
     * selectedLoan is the offer shown for the current week. pendingLoan is built from it when
     * accepted and governs the offer table until screen 14 settles it.
     */
    public LoanOffer selectedLoan = null;
    public LoanOffer pendingLoan = null;
    /**
     * Calendar notice state read by paint; noticeStart holds the tick at which the current notice
     * phase began.
     */
    public boolean showNotice = false;
    public int noticePhase = 0;
    public int noticeStart = 0;
    public int lineSpacing = 3;
    /**
     * Bet panel geometry that loadTableResources computes from the sprite sizes.
     */
    private int panelX;
    private int statusY;
    private int statusOffset;
    /**
     * True only while initCurrentDecks runs. handleDealing and dealToHand return early, and
     * paintTable clears the soft keys, while it is set.
     */
    private boolean deckBuilding = false;
    private int deckPos = 0;
    public int highlightIndex = -1;
    private String currentNotice = null;
    private String nextNotice = null;
    private StringBuffer weekLabel = null;
    /**
     * Scroll state returned by GameCanvas.drawScrollText and passed back on the next frame, so the
     * balance and week labels keep scrolling across frames.
     */
    private int balanceScroll = -1;
    private int weekScroll = -1;
    private boolean scrollPaused = false;
    private boolean busy = false;
    public int cardGap;
    public int scrollY = 0;
    /**
     * Codes of the current soft-key menu. Null means the active handler builds a new menu on its
     * next call, before it reads any key.
     */
    private int[] menuOptions = null;
    private int menuCursor = 0;
    /**
     * Stage restored when a help message or the leave confirmation closes.
     */
    private int returnStage = -1;
    /**
     * True while the table waits for a player choice; it shows the help tip and enables the back
     * (0x100) and help (0x4000) keys.
     */
    private boolean menuActive = false;
    /**
     * Map scroll offset. panStepX and panStepY hold the last step taken per frame, a fifth of the
     * remaining overshoot with a minimum of 1.
     */
    public int panX = 0;
    public int panY = 0;
    public int viewWidth = 208;
    public int timeStamp = -1;
    public int panStepX = 1;
    public int panStepY = 1;
    /**
     * House sub-view flags: the message list or the prize list. entryIndex is the entry shown, and
     * menuReturn is the main-menu cursor restored on back.
     */
    private boolean inMessages = false;
    private boolean inPrizeMenu = false;
    private int entryIndex = 0;
    private int menuReturn = 0;
    private int menuOffsetX = 0;
    private int menuOffsetY = 0;
    /**
     * Balance put aside when an offer is accepted; screen 14 restores it before adding any reward.
     */
    private int savedBalance = -1;
    private boolean hasPendingLoan = false;
    /**
     * Progress through the bank key sequence, 0 to 5.
     */
    private int sequenceStep = 0;
    private int visibleRows = 6;
    private int spinTicks = 0;
    private StringBuffer betText = null;
    /**
     * Countdowns that light the bet arrows for five table-key calls after the bet changes.
     */
    private int leftArrowTimer = 0;
    private int rightArrowTimer = 0;
    /**
     * Current minimum and maximum bet. When a table opens, this is replaced by the venue's row of
     * venueLimits.
     */
    private int[] betLimits = {50, 50000};
    /**
     * Bet key repeat state: betStep grows while the same key repeats within repeatWindow ticks,
     * and returns to 50 after a pause or on a different key.
     */
    private int betStep = 50;
    private int repeatWindow = 3;
    private int lastKeyTime = -1;
    private int lastKey = 0;
    private int repeatCount = 0;
    /**
     * Round result: 1 win, 2 push, 3 loss. It selects which of the three popup message tables is
     * used.
     */
    private int outcome = 0;
    /**
     * Set once the result popup has waited 10 frames; paintTable draws the popup only while it is
     * set.
     */
    private boolean messageDone = false;
    private int lastMessage = -1;
    private String[] resultLines = null;
    private int messageId = -1;
    /**
     * Menu and cursor put aside while the help message shows, and restored when it closes.
     */
    private int[] savedMenu = null;
    private int savedCursor = -1;
    private int frameCounter = 0;
    /**
     * Outline colour for the active split hand, pulsed between 32255 and 65535 by highlightStep.
     * The values 0 and 4166710 make handleDealing restart the pulse.
     */
    private int highlightColor = 0;
    private int highlightStep = 0;
    /**
     * Part of the round in play: 0 first hand, 1 split hand, 2 dealer draws, 3 settlement.
     */
    private int dealPhase;
    /**
     * True while split (19) is in the menu, so it can be withdrawn once the first hand gets a
     * third card.
     */
    private boolean splitPending = false;
    /**
     * Clock geometry in header pixels: the hand is orbitRadius long from (compassX, compassY), and
     * degreesPerDay is 360 / 8 = 45 per step of dayProgress.
     */
    public static int orbitRadius = 7;
    public static int markerOffset = 10;
    public static int compassX = 194;
    public static int compassY = 14;
    public static int hourHandX = 0;
    public static int hourHandY = 0;
    public static int degreesPerDay = 360 / dayLimit;
    /**
     * The dealer's face-down card, kept here while the hand shows 99 in its place; 99 here means
     * no card is held.
     */
    private int pendingCard = 99;
    /**
     * Step counter for the multi-animation deal and split sequences in applyAction; reset to 0
     * when a sequence ends.
     */
    private int dealStep = 0;
    /**
     * The two cards of a split pair while they animate to their new hands; -1 when no split is in
     * flight.
     */
    private int swapCardA = -1;
    private int swapCardB = -1;
    /**
     * One off-screen image per hand. renderHand draws into it and paintTable copies it to the
     * screen; the image is dropped on unload and rebuilt on the next render.
     */
    private Image firstHandImage = null;
    private Image secondHandImage = null;
    private Image dealerHandImage = null;
    private Graphics firstHandGraphics = null;
    private Graphics secondHandGraphics = null;
    private Graphics dealerHandGraphics = null;
    private int firstHandWidth = 0;
    private int secondHandWidth = 0;
    private int dealerHandWidth = 0;
    /**
     * Horizontal step between overlapping cards, chosen by layoutCards for the card count of the
     * hand being rendered.
     */
    private int cardOverlap;
    /**
     * Wrapped text of the venue or house message box, with the index of the top visible line, the
     * number of visible lines and the gap between lines.
     */
    private String[] messageLines = null;
    private int messageScroll = 0;
    private int messageVisible = 0;
    private int messageLeading = 2;
    /**
     * Speaker index for venue message headers and avatar frame for drawMessageBox.
     */
    private int alternateVenue = 0;
    public Sprite venueBg = null;
    public Sprite cashierBg = null;
    /**
     * Y at which the table or map begins below the header, and below the day panel in career mode.
     */
    private int tableTop = 0;
    /**
     * Wrapped texts of the result popup and of the leave confirmation; lineScroll and visibleLines
     * page the confirmation and message panels.
     */
    private String[] popupLines = null;
    private String[] choiceLines = null;
    private int lineScroll = 0;
    private int visibleLines = 3;
    private int tickCount = 0;

    /**
     * Stores the canvas and player, builds the label tables, and prepares the starting screen for
     * gameMode. Hand positions are computed last because the dealer row reads tableTop, which
     * resetGame or enterMainScreen has just set.
     */
    public BlackjackScreen(GameCanvas gameCanvas, int gameMode, PlayerData playerData) {
        this.canvas = gameCanvas;
        mode = gameMode;
        this.player = playerData;
        venueNames = new String[6];
        venueIds = new int[6];
        venueNames[0] = Main.getText(76);
        venueNames[1] = Main.getText(77);
        venueIds[0] = 0;
        venueIds[1] = 1;
        venueIds[2] = 2;
        venueIds[3] = 3;
        venueIds[4] = 4;
        venueIds[5] = 5;
        // Venue names 2 to 5 take texts 72 to 75; the first two are filled individually above.
        for (int i = 0; i < venueNames.length - 2; i++) {
            venueNames[(i + 2)] = Main.getText(72 + i);
        }
        // Indexed by menu code. Codes 16, 17 and 19 reuse the texts of codes 1, 0 and 4, so
        // different actions can share a label.
        this.actionLabels = new String[22];
        this.actionLabels[0] = Main.getText(51);
        this.actionLabels[1] = Main.getText(52);
        this.actionLabels[2] = Main.getText(53);
        this.actionLabels[3] = Main.getText(55);
        this.actionLabels[4] = Main.getText(54);
        this.actionLabels[5] = Main.getText(56);
        this.actionLabels[6] = "";
        this.actionLabels[7] = Main.getText(57);
        this.actionLabels[8] = Main.getText(58);
        this.actionLabels[9] = Main.getText(59);
        this.actionLabels[10] = Main.getText(60);
        this.actionLabels[11] = Main.getText(61);
        this.actionLabels[12] = Main.getText(63);
        this.actionLabels[13] = Main.getText(62);
        this.actionLabels[14] = Main.getText(64);
        this.actionLabels[15] = Main.getText(65);
        this.actionLabels[16] = Main.getText(52);
        this.actionLabels[17] = Main.getText(51);
        this.actionLabels[18] = Main.getText(1);
        this.actionLabels[19] = Main.getText(54);
        this.actionLabels[20] = Main.getText(66);
        this.actionLabels[21] = Main.getText(67);
        // Filled out of order so that prizeNames[i] is the same text that setResultText pairs with
        // prizeCounts[i] (ids 18 to 21).
        prizeNames = new String[4];
        prizeNames[2] = Main.getText(82);
        prizeNames[0] = Main.getText(83);
        prizeNames[3] = Main.getText(84);
        prizeNames[1] = Main.getText(85);
        // Identity order: each slot holds its own index.
        this.cardOrder = new byte[52];
        for (byte card = 51; card >= 0; card--) {
            this.cardOrder[card] = card;
        }
        switch (mode) {
            case 0:
                loadTableResources();
                resetGame();
                break;
            case 1:
                enterMainScreen();
                // A stored week of 0 marks a new career, and advanceWeek turns it into week 1,
                // including the first calendar notice and offer checks, before the career is
                // saved.
                week = this.player.week;
                if (week == 0) {
                    advanceWeek();
                }
                GameCanvas.saveCareer();
                dayProgress = this.player.dayProgress;
                updateClockHand();
                if (this.weekLabel == null) {
                    this.weekLabel = new StringBuffer(Main.getText(70) + ": " + week);
                }
                // Column 2 of each message row is its unread flag, so alertCount is the number of
                // rows where that flag is non-zero.
                if (this.player.messages != null) {
                    this.alertCount = 0;
                    for (int i = 0; i < this.player.messages.length; i++) {
                        if (this.player.messages[i][2] != 0) {
                            this.alertCount += 1;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Example: with a 208-pixel screen and an 11-pixel font, handY = 208 - 11 - 41 - 3 = 153,
        // leaving room for the total drawn under the cards. The split and player hands share that
        // row.
        this.handX = 103;
        this.handY = (GameCanvas.screenHeight - GameScreen.smallFontHeight - this.cardHeight - 3);
        this.playerX = 155;
        this.playerY = this.handY;
        this.splitX = 51;
        this.splitY = this.handY;
        this.dealerX = 103;
        this.dealerY = 25;
        // Raises the dealer row until its cards and total clear the player row, then lowers it
        // until it sits at least one pixel below tableTop. The second loop has the last word if
        // the two limits conflict.
        while (this.dealerY + this.cardHeight + GameScreen.smallFontHeight >= this.handY) {
            this.dealerY -= 1;
        }
        while (this.dealerY < this.tableTop + 1) {
            this.dealerY += 1;
        }
    }

    /**
     * Releases the sprites of the screen being left. Screens 12 and 13 also drop the hand images
     * and their Graphics so renderHand creates new ones after a reload.
     */
    public void unloadScreen(int screenId) {
        switch (screenId) {
            case 8:
                unloadMapResources();
                break;
            case 9:
                unloadHouseResources();
                break;
            case 11:
            case 10:
            case 14:
                unloadVenueResources();
                break;
            case 12:
            case 13:
                this.secondHandGraphics = null;
                this.secondHandImage = null;
                this.firstHandGraphics = null;
                this.firstHandImage = null;
                this.dealerHandGraphics = null;
                this.dealerHandImage = null;
                unloadTableResources();
                break;
            case 15:
                unloadSleepResources();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the resources of the screen being entered. A table screen also chooses the card back
     * by venue and re-renders the three hands; renderHand does nothing for a null hand.
     */
    public void loadScreen(int screenId) {
        switch (screenId) {
            case 8:
                loadMapResources();
                break;
            case 9:
                loadHouseResources();
                break;
            case 11:
            case 10:
            case 14:
                loadVenueResources();
                break;
            case 15:
                loadSleepResources();
                break;
            case 12:
            case 13:
                loadTableResources();
                // The card back is kept across loads until unloadTableResources clears it. Venues
                // 2 and 3 and table-only mode use frame 0, venue 4 frame 1, and venue 5 frame 2.
                if (this.cardBack == null) {
                    if ((mode == 0) || (venue == 2) || (venue == 3)) {
                        this.cardBack = this.cardBacks[0];
                    } else if (venue == 4) {
                        this.cardBack = this.cardBacks[1];
                    } else if (venue == 5) {
                        this.cardBack = this.cardBacks[2];
                    }
                }
                renderHand(2);
                renderHand(0);
                renderHand(1);
                break;
            default:
                break;
        }
    }

    /**
     * Swaps resources while the game is paused: the old screen's are released before the new one's
     * load, so both sets are never held together. screen is assigned last, so unloadScreen still
     * receives the previous id.
     */
    public void changeScreen(int screenId) {
        this.canvas.pauseGame();
        unloadScreen(this.screen);
        loadScreen(screenId);
        // Clearing messageLines makes the venue and house handlers build fresh text for the new
        // screen on their next call.
        this.messageLines = null;
        System.gc();
        this.canvas.resumeGame();
        this.screen = screenId;
    }

    /**
     * Moves the career to the next week. It relabels the header, resets the day, starts the
     * calendar notice, may add an offer, picks this week's offer, drops expired offers, recounts
     * alerts, and records a debt event every tenth week after borrowing.
     */
    public void advanceWeek() {
        week += 1;
        this.player.week = week;
        if (this.weekLabel == null) {
            this.weekLabel = new StringBuffer(Main.getText(70) + ": " + week);
        } else {
            // Keeps the label up to and including its first space, then appends the new number, so
            // a label ending ": 3" ends ": 4".
            this.weekLabel.delete(this.weekLabel.toString().indexOf(" ") + 1, this.weekLabel.length());
            this.weekLabel.append(week);
        }
        dayProgress = 0;
        this.player.dayProgress = dayProgress;
        this.showNotice = true;
        this.noticeStart = GameCanvas.tickCounter;
        // Both notice texts come from a seven-entry cycle starting at text 99. Week 3 shows 100
        // then 101, and week 4 opens with 101, so each week's closing text opens the following
        // week.
        this.currentNotice = Main.getText(99 + (week + 5) % 7);
        this.nextNotice = Main.getText(99 + (week - 1) % 7);
        if (this.selectedLoan != null) {
            this.selectedLoan = null;
        }
        // every third week a new offer appears at a random unlocked venue
        if (week % 3 == 0) {
            // New offers start five weeks ahead, at venue slot 0 to 3 (venue 2 to 5). The retry
            // loop needs at least one of venues 2 to 5 to be unlocked.
            this.newLoanFlash = 60;
            int venueSlot = GameCanvas.nextRandom(4);
            while (!this.player.venueUnlocked[(venueSlot + 2)]) {
                venueSlot = GameCanvas.nextRandom(4);
            }
            int offerIndex = GameCanvas.nextRandom(5);
            this.player.loans = appendLoan(this.player.loans, new LoanOffer(venueSlot + 2, loanTable[venueSlot][offerIndex][4], loanTable[venueSlot][offerIndex][5], loanTable[venueSlot][offerIndex][0], loanTable[venueSlot][offerIndex][1], loanTable[venueSlot][offerIndex][2], week + 5, loanTable[venueSlot][offerIndex][3]));
            // The event records the start week of the offer just appended.
            this.player.recordEvent(0, this.player.loans[(this.player.loans.length - 1)].startWeek);
        }
        int i;
        if (this.player.loans != null) {
            for (i = 0; i < this.player.loans.length; i++) {
                // An offer starting this week at an unlocked venue becomes selectedLoan and
                // flashes for 60 frames; if there are several, the last one in the array wins.
                if ((this.player.loans[i].startWeek == week) && (this.player.venueUnlocked[this.player.loans[i].venueId])) {
                    this.selectedLoan = this.player.loans[i];
                    this.loanDueFlash = 60;
                }
                // An offer whose start week plus duration equals this week is removed. The array
                // is rebuilt without index i, and i-- makes the loop revisit the index that now
                // holds the next offer.
                if (this.player.loans[i].startWeek + this.player.loans[i].duration == week) {
                    LoanOffer[] remaining = new LoanOffer[this.player.loans.length - 1];
                    System.arraycopy(this.player.loans, 0, remaining, 0, i);
                    if (i != this.player.loans.length - 1) {
                        System.arraycopy(this.player.loans, i + 1, remaining, i, remaining.length - i);
                    }
                    this.player.loans = remaining;
                    i--;
                }
            }
        }
        if (this.player.messages != null) {
            this.alertCount = 0;
            for (i = 0; i < this.player.messages.length; i++) {
                if (this.player.messages[i][2] != 0) {
                    this.alertCount += 1;
                }
            }
        }
        // While loanWeek is set (not -1), a debt event with the current debt is recorded every 10
        // weeks after borrowing: with loanWeek 4, at weeks 14, 24 and so on.
        if ((this.player.loanWeek >= 0) && ((week - this.player.loanWeek) % 10 == 0)) {
            this.player.recordEvent(1, this.player.loanDebt);
        }
    }

    private void loadTableResources() {
        // Lines that fit 50 pixels: an 11-pixel font with a line gap of 2 gives 50 / 13 = 3, which
        // becomes visibleLines for the message and confirmation panels.
        this.lineSpacing = (50 / (GameScreen.smallFontHeight + this.canvas.lineGap));
        this.visibleLines = this.lineSpacing;
        GameCanvas.loadResources("/res_1");
        // Each sprite is created only when missing, so reloading the table keeps those still held.
        // GameCanvas.loadResources selects the resource pack first.
        if (this.betPanel == null) {
            this.betPanel = new Sprite("betpanel.png");
        }
        if (this.betArrows == null) {
            this.betArrows = new Sprite("bet_arrows.png").split(54, 17);
        }
        if (this.boardSprite == null) {
            this.boardSprite = new Sprite("board.png");
        }
        if (this.cardBacks == null) {
            this.cardBacks = new Sprite("cardBack.png").split(32, 41);
        }
        if (this.cardFront == null) {
            this.cardFront = new Sprite("cardFront.png");
        }
        if (this.suitSpades == null) {
            // Frames of cardtype.png in order: spades, hearts, diamonds, clubs.
            Sprite[] suitSprites = new Sprite("cardtype.png").split(19, 20);
            this.suitSpades = suitSprites[0];
            this.suitHearts = suitSprites[1];
            this.suitDiamonds = suitSprites[2];
            this.suitClubs = suitSprites[3];
        }
        if (this.helpTip == null) {
            this.helpTip = new Sprite("helpTip.png");
        }
        if (this.numberSprites == null) {
            this.numberSprites = new Sprite("numbers_cards.png").split(6, 10);
        }
        if (this.transCard == null) {
            this.transCard = new Sprite("transCard.png");
        }
        // Six popup texts each, from ids 124 (win), 136 (loss) and 130 (push); handleWinnings
        // picks one at random.
        this.winMessages = new String[6];
        this.loseMessages = new String[6];
        this.pushMessages = new String[6];
        for (int i = 0; i < 6; i++) {
            this.winMessages[i] = Main.getText(124 + i);
        }
        for (int i = 0; i < 6; i++) {
            this.loseMessages[i] = Main.getText(136 + i);
        }
        for (int i = 0; i < 6; i++) {
            this.pushMessages[i] = Main.getText(130 + i);
        }
        this.cardGap = 14;
        // The bet panel is right-aligned on the 208-pixel screen. statusY vertically centres the
        // bet text in the panel, which sits below the top arrow.
        this.panelX = (208 - this.betPanel.width);
        this.statusY = (this.betArrows[0].height + (this.betPanel.height >> 1) - (GameScreen.smallFontHeight >> 1));
        this.statusOffset = (this.betPanel.width >> 1);
        GameCanvas.setLoading(true);
    }

    private void unloadTableResources() {
        this.boardSprite = null;
        this.betPanel = null;
        this.betArrows = null;
        this.spareSprite = null;
        this.helpTip = null;
        this.numberSprites = null;
        this.cardBacks = null;
        this.cardBack = null;
        this.cardFront = null;
        this.transCard = null;
        this.suitSpades = null;
        this.suitHearts = null;
        this.suitDiamonds = null;
        this.suitClubs = null;
    }

    /**
     * Header sprites for screen mode, loaded once by enterMainScreen; no unload method releases
     * them.
     */
    private void loadHudResources() {
        GameCanvas.loadResources("/res_2");
        this.calendarIcons = new Sprite("calendar.png").split(39, 39);
        this.clockFace = new Sprite("clockFace.png");
        this.dayPanel = new Sprite("dayPanel.png");
        this.sparks = new Sprite("spark.png").split(5, 5);
        this.taskMarkers = new Sprite("taskBarMarkers.png").split(11, 9);
        GameCanvas.setLoading(true);
    }

    /**
     * The marker sprite loaded here is also needed by the house screen, and unloadMapResources
     * leaves it in place.
     */
    private void loadMapResources() {
        GameCanvas.loadResources("/res_2");
        this.mapBg = new Sprite("map.png");
        this.mapIcons = new Sprite("mapicons.png").split(30, 27);
        this.marker = new Sprite("marker.png");
        this.smallIcons = new Sprite("smallicons.png").split(17, 17);
        GameCanvas.setLoading(true);
    }

    private void unloadMapResources() {
        this.mapBg = null;
        this.mapIcons = null;
        this.smallIcons = null;
    }

    private void loadSleepResources() {
        GameCanvas.loadResources("/res_2");
        this.sleepIcons = new Sprite("z.png").split(35, 34);
        GameCanvas.setLoading(true);
    }

    private void unloadSleepResources() {
        this.sleepIcons = null;
    }

    /**
     * Reads marker, which only loadMapResources creates; in screen mode the map opens before the
     * house can be reached.
     */
    private void loadHouseResources() {
        GameCanvas.loadResources("/res_2");
        this.houseBg = new Sprite("house.png");
        // Places the three house options: left and right at y 104 (x 52 and 156) and the third
        // below at (104, 156).
        GameScreen.arrowPositions[0][1] = (GameScreen.arrowPositions[1][1] = 104);
        GameScreen.arrowPositions[0][0] = 52;
        GameScreen.arrowPositions[1][0] = (208 - GameScreen.arrowPositions[0][0]);
        GameScreen.arrowPositions[2][0] = 104;
        GameScreen.arrowPositions[2][1] = 156;
        // Moves all three options up together until the lowest marker's lower half fits on screen.
        // Example: a 160-pixel screen and a 20-pixel marker give 156 + 10 >= 161, so they move up
        // 6 pixels to stop at 150.
        while (GameScreen.arrowPositions[2][1] + (this.marker.height >> 1) >= GameCanvas.screenHeight + 1) {
            GameScreen.arrowPositions[0][1] -= 1;
            GameScreen.arrowPositions[1][1] -= 1;
            GameScreen.arrowPositions[2][1] -= 1;
        }
        this.mapIcons = new Sprite("mapicons.png").split(30, 27);
        this.prizeIcons = new Sprite("prizes.png").split(52, 50);
        GameCanvas.setLoading(true);
    }

    private void unloadHouseResources() {
        this.houseBg = null;
        this.mapIcons = null;
        this.prizeIcons = null;
    }

    /**
     * Chooses the background by venue id; ids 2 and 3 share one image, and 4 and 5 another. The
     * bank adds the cashier portrait, while other venues load the avatar frames from /res_0.
     */
    private void loadVenueResources() {
        GameCanvas.loadResources("/res_2");
        switch (venueIds[this.venue]) {
            case 1:
                this.venueBg = new Sprite("bank_bg.png");
                break;
            case 2:
                this.venueBg = new Sprite("pub_bg.png");
                break;
            case 3:
                this.venueBg = new Sprite("pub_bg.png");
                break;
            case 4:
                this.venueBg = new Sprite("casino_bg.png");
                break;
            case 5:
                this.venueBg = new Sprite("casino_bg.png");
                break;
            default:
                break;
        }
        if (venueIds[this.venue] == 1) {
            this.cashierBg = new Sprite("cashier.png");
            GameCanvas.setLoading(true);
        } else {
            GameCanvas.setLoading(true);
            GameCanvas.loadResources("/res_0");
            GameCanvas.avatars = new Sprite("avatars.png").split(46, 59);
            GameCanvas.setLoading(true);
        }
    }

    private void unloadVenueResources() {
        this.venueBg = null;
        GameCanvas.avatars = null;
        this.cashierBg = null;
    }

    /**
     * Builds a fresh shoe for the current venue and rewinds deckPos. The method is called when a
     * table opens and whenever the shoe runs out.
     */
    private void initCurrentDecks() {
        System.out.println("initCurrentDecks() called...");
        this.deckBuilding = true;
        // Shoe size: 2 decks give 104 slots, 6 decks give 312.
        int decks = this.deckCounts[this.venue];
        deck = new int[decks * 52];
        this.deckUsage = new byte[52];
        for (byte card = 51; card >= 0; card--) {
            this.deckUsage[card] = 0;
        }
        // fill the shoe with random cards, each card used at most once per deck
        int card;
        // Rejection sampling: a value is drawn again once it has been used decks times. Because
        // there are exactly 52 * decks slots, every value ends up in the shoe exactly decks times.
        for (int slot = deck.length - 1; slot >= 0; slot--) {
            for (card = GameCanvas.nextRandom(52); this.deckUsage[card] >= decks; card = GameCanvas.nextRandom(52)) {
            }
            this.deckUsage[card] = ((byte) (this.deckUsage[card] + 1));
            deck[slot] = card;
        }
        this.deckPos = 0;
        this.deckBuilding = false;
    }

    /**
     * Cards left before the next reshuffle.
     */
    public int cardsRemaining() {
        return deck.length - this.deckPos;
    }

    /**
     * Adds the next shoe card to hand 0 (first), 1 (split) or 2 (dealer), rebuilding the shoe
     * first when it is spent.
     */
    public void dealToHand(int handIndex) {
        int[] grown;
        if (cardsRemaining() <= 0) {
            initCurrentDecks();
        }
        // No card is dealt while a rebuild is marked as running.
        if (this.deckBuilding) {
            return;
        }
        int[] hand = null;
        switch (handIndex) {
            case 0:
                hand = this.firstHand;
                break;
            case 1:
                hand = this.secondHand;
                break;
            case 2:
                hand = this.dealerHand;
                break;
            default:
                break;
        }
        // A null hand stays null, so this only extends hands that already exist. A trailing -66
        // placeholder is filled in place; otherwise the array grows by one.
        if (hand != null) {
            // -66 marks an empty slot waiting for a card
            if (hand[(hand.length - 1)] == -66) {
                hand[(hand.length - 1)] = deck[(this.deckPos++)];
            } else {
                grown = new int[hand.length + 1];
                System.arraycopy(hand, 0, grown, 0, hand.length);
                grown[hand.length] = deck[(this.deckPos++)];
                hand = grown;
            }
        }
        switch (handIndex) {
            case 0:
                this.firstHand = hand;
                return;
            case 1:
                this.secondHand = hand;
                break;
            case 2:
                this.dealerHand = hand;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the next shoe card without touching any hand, rebuilding the shoe first when none
     * are left.
     */
    public int nextCard() {
        if (cardsRemaining() <= 0) {
            initCurrentDecks();
        }
        return deck[(this.deckPos++)];
    }

    /**
     * Points the header clock hand at the day. Example: day 0 gives angle 90 and an offset of (0,
     * -7), straight up; each further day turns the hand 45 degrees clockwise. The radius is scaled
     * by 1024 before the multiply and the result divided by 1024 afterwards.
     */
    public void updateClockHand() {
        int angle = -degreesPerDay * dayProgress + 90;
        int dx = GameCanvas.fixedMul(orbitRadius << 10, GameCanvas.cosFixed(angle));
        int dy = GameCanvas.fixedMul(orbitRadius << 10, -GameCanvas.sinFixed(angle));

        hourHandX = (compassX + (dx >> 10));
        hourHandY = (compassY + (dy >> 10));
    }

    /**
     * Redraws hand 0, 1 or 2 into its off-screen image. It lays out the overlap, creates the image
     * on first use, repaints the piece of board the image covers, then draws the cards from left
     * to right.
     */
    public void renderHand(int handIndex) {
        int count = 0;
        int handWidth = 0;
        int[] hand = null;
        Graphics handGraphics = null;

        int boardX = 0;
        int boardY = 0;
        switch (handIndex) {
            case 0:
                if (this.firstHand != null) {
                    count = this.firstHand.length;
                    layoutCards(count);
                    if (this.firstHandImage == null) {
                        // The image is 103 by 41 pixels whatever the card count; layoutCards keeps
                        // a hand within 104 pixels.
                        this.firstHandImage = newHandImage(104, count < 7 ? 6 : 12);
                        this.firstHandGraphics = this.firstHandImage.getGraphics();
                    }
                    hand = this.firstHand;
                    handGraphics = this.firstHandGraphics;
                    // paintTable draws the image centred on the hand position, so its left edge is
                    // centre - width / 2. Drawing the board at minus that edge, and at tableTop
                    // minus the hand's y, makes the image background match the table under it.
                    boardX = (this.secondHand != null ? -this.playerX : -this.handX) + (this.firstHandImage.getWidth() >> 1);
                    boardY = this.secondHand != null ? -this.playerY : -this.handY;
                    // Example: three cards at overlap 14 span 32 + 2 * 14 = 60 pixels; the first
                    // split hand uses the playerX row instead of handX.
                    this.firstHandWidth = (handWidth = this.cardWidth + (count - 1) * this.cardOverlap);
                }
                break;
            case 1:
                if (this.secondHand != null) {
                    count = this.secondHand.length;
                    layoutCards(count);
                    if (this.secondHandImage == null) {
                        this.secondHandImage = newHandImage(104, count < 7 ? 6 : 12);
                        this.secondHandGraphics = this.secondHandImage.getGraphics();
                    }
                    hand = this.secondHand;
                    handGraphics = this.secondHandGraphics;
                    boardX = -this.splitX + (this.secondHandImage.getWidth() >> 1);
                    boardY = -this.splitY;

                    this.secondHandWidth = (handWidth = this.cardWidth + (count - 1) * this.cardOverlap);
                }
                break;
            case 2:
                if (this.dealerHand != null) {
                    count = this.dealerHand.length;
                    layoutCards(count);
                    if (this.dealerHandImage == null) {
                        this.dealerHandImage = newHandImage(104, count < 7 ? 6 : 12);
                        this.dealerHandGraphics = this.dealerHandImage.getGraphics();
                    }
                    hand = this.dealerHand;
                    handGraphics = this.dealerHandGraphics;
                    boardX = -this.dealerX + (this.dealerHandImage.getWidth() >> 1);
                    boardY = -this.dealerY;

                    this.dealerHandWidth = (handWidth = this.cardWidth + (count - 1) * this.cardOverlap);
                }
                break;
            default:
                break;
        }
        if (handGraphics != null) {
            // repaint the board behind the hand before drawing the cards
            this.boardSprite.draw(handGraphics, boardX, boardY + this.tableTop);
            handGraphics.setFont(GameScreen.smallFont);
            // Centres the cards in the image; a hand wider than the image starts at x 0.
            int startX = (handGraphics.getClipWidth() >> 1) - (handWidth >> 1);
            if (startX < 0) {
                startX = 0;
            }
            for (int i = 0; i < count; i++) {
                drawCard(handGraphics, hand[i], startX + this.cardOverlap * i, 0);
            }
        }
    }

    /**
     * Chooses the largest overlap up to 14 that keeps the hand within 104 pixels, never going
     * below 3. Example: 7 cards at 14 need 32 + 6 * 14 = 116, so the overlap falls to 12 for
     * exactly 104; 10 cards settle at 8.
     */
    public void layoutCards(int count) {
        this.cardOverlap = 14;
        if (this.cardWidth + this.cardOverlap * (count - 1) > 104) {
            do {
                if (this.cardWidth + this.cardOverlap * (count - 1) <= 104) {
                    break;
                }
                this.cardOverlap -= 1;
            } while (this.cardOverlap != 3);
        }
    }

    /**
     * Returns a new array one element longer with card at the end, or a one-element array for
     * null; callers must store the result.
     */
    private int[] appendCard(int[] cards, int card) {
        if (cards != null) {
            int[] grown = new int[cards.length + 1];
            System.arraycopy(cards, 0, grown, 0, cards.length);
            grown[cards.length] = card;
            return grown;
        }
        return new int[]{card};
    }

    /**
     * Same append for effect lists; null starts a new list.
     */
    private AnimatedSprite[] appendEffect(AnimatedSprite[] sprites, AnimatedSprite sprite) {
        if (sprites != null) {
            AnimatedSprite[] grown = new AnimatedSprite[sprites.length + 1];
            System.arraycopy(sprites, 0, grown, 0, sprites.length);
            grown[sprites.length] = sprite;
            return grown;
        }
        return new AnimatedSprite[]{sprite};
    }

    /**
     * Same append for offers; the input array is left unchanged.
     */
    private LoanOffer[] appendLoan(LoanOffer[] loans, LoanOffer loan) {
        if (loans != null) {
            LoanOffer[] grown = new LoanOffer[loans.length + 1];
            System.arraycopy(loans, 0, grown, 0, loans.length);
            grown[loans.length] = loan;
            return grown;
        }
        return new LoanOffer[]{loan};
    }

    /**
     * Appends a row; the one-element placeholder rows created by the new array are replaced by the
     * copied references.
     */
    public static String[][] appendRow(String[][] rows, String[] row) {
        if (rows != null) {
            String[][] grown = new String[rows.length + 1][1];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            grown[rows.length] = row;
            return grown;
        }
        return new String[][]{row};
    }

    /**
     * Drops the last row. It returns null both for a null array and for one holding a single row.
     */
    public static String[][] removeLastRow(String[][] rows) {
        if ((rows != null) && (rows.length > 1)) {
            String[][] shrunk = new String[rows.length - 1][1];
            System.arraycopy(rows, 0, shrunk, 0, rows.length - 1);
            return shrunk;
        }
        return null;
    }

    /**
     * Returns a copy without value, or the input when value is absent. In that case the final
     * write overruns the shorter array, the exception is caught, and because found stayed false
     * the original is returned.
     */
    private int[] removeValue(int[] values, int value) {
        if (values == null) {
            return null;
        }
        int[] shrunk = new int[values.length - 1];
        boolean found = false;
        try {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) {
                    found = true;
                } else {
                    shrunk[(i - (found ? 1 : 0))] = values[i];
                }
            }
        } catch (Exception ignored) {
        }
        if (found) {
            return shrunk;
        }
        return values;
    }

    /**
     * Glyph index by rank: ranks 0 to 7 use rank + 2 (equal to the card's value, 2 to 9), rank 8
     * draws glyphs 1 and 0 side by side, and ranks 9 to 12 use glyphs 10 to 13.
     */
    private void drawCardNumber(Graphics graphics, int rank, int x, int y) {
        int glyph;
        int secondGlyph = 99;
        switch (rank) {
            case 8:
                // a ten is drawn as two glyphs
                glyph = 1;
                secondGlyph = 0;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                glyph = rank + 1;
                break;
            default:
                glyph = rank + 2;
                break;
        }
        if (secondGlyph == 99) {
            this.numberSprites[glyph].draw(graphics, x, y);
        } else {
            this.numberSprites[glyph].draw(graphics, x, y);
            this.numberSprites[secondGlyph].draw(graphics, x + this.numberSprites[glyph].width, y);
        }
    }

    /**
     * Blackjack total that skips 99 and -66, so a dealer hand with its card face down counts only
     * the visible card; null gives 0.
     */
    private int handValue(int[] hand) {
        if (hand == null) {
            return 0;
        }
        int total = 0;
        int rank = 0;
        int aces = 0;
        for (int i = 0; i < hand.length; i++) {
            if ((hand[i] != 99) && (hand[i] != -66)) {
                // Rank is card % 13: ranks 0 to 7 count 2 to 9, ranks 8 to 11 count 10, and rank
                // 12 is an ace, counted as 1 here.
                rank = hand[i] % 13;
                if (rank == 12) {
                    aces++;
                    total++;
                } else {
                    total += (rank < 9 ? rank + 2 : 10);
                }
            }
        }
        // count aces as eleven where that does not bust the hand
        for (int i = 0; i < aces; i++) {
            // Example: an ace and a 6 give 1 + 6 = 7, raised to 17. Two aces give 2, then 12, and
            // the second ace stays at 1 because 12 is not below 12.
            total += (total < 12 ? 10 : 0);
        }
        return total;
    }

    /**
     * Used only to compare two ranks and to find aces (11). Tens and face cards give 10, the ace
     * 11, and ranks 0 to 7 give '0' + 2 to '0' + 9 (50 to 57), which never equal 10 or 11.
     */
    private int cardRank(int card) {
        switch (card % 13) {
            case 8:
            case 9:
            case 10:
            case 11:
                return 10;
            case 12:
                return 11;
            default:
                return '0' + (card % 13 + 2);
        }
    }

    /**
     * Entry point for a key tick. Handled keys arrive as bit flags in keys, and
     * GameCanvas.heldKeys holds keys still pressed.
     */
    public void handleKeys(int keys) {
        // Bit 0x80 quits from anywhere except the sleep screen: back to the main menu in
        // table-only mode, or through leaveCareer in screen mode.
        if (((keys & 0x80) != 0) && (this.screen != 15)) {
            if (this.phase == 0) {
                GameScreen.stopMusic();
                this.canvas.pauseGame();
                unloadScreen(12);
                this.canvas.backToMenu();
                GameCanvas.canvasState = 10;
                this.canvas.startFire();
                this.canvas.stopFire();
                this.canvas.startLeft();
                GameCanvas.repaintFrame();
                this.canvas.resumeGame();
                this.canvas.nextTrack = 0;
            } else if (this.phase == 1) {
                this.canvas.pauseGame();
                this.canvas.leaveCareer();
                this.canvas.resumeGame();
                GameCanvas.repaintFrame();
            }
        }
        // While effects run, only they (and the sleep clock) advance, and the key never reaches
        // the stage handlers.
        if (this.effects != null) {
            updateEffects(keys);
            if (this.screen == 15) {
                handleSleepScreen(keys);
            }
            GameCanvas.repaintFrame();
            return;
        }
        switch (this.phase) {
            case 0:
                handleTableKeys(keys);
                break;
            case 1:
                handleScreenKeys(keys);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the phase's screen, then any effects on top, then the header. Exceptions thrown by the
     * screen painters are caught and dropped, so the effects and header still draw.
     */
    public void paint(Graphics graphics) {
        switch (this.phase) {
            case 0:
                try {
                    paintTable(graphics);
                } catch (Exception ignored) {
                }
                break;
            case 1:
                try {
                    paintScreen(graphics);
                } catch (Exception ignored) {
                }
                break;
            default:
                break;
        }
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; i++) {
                if (this.effects[i] != null) {
                    this.effects[i].draw(graphics);
                }
            }
        }
        switch (this.phase) {
            case 0:
                GameCanvas.header.draw(graphics, 0, this.scrollY);
                graphics.setColor(3351808);
                graphics.setFont(GameScreen.smallFont);
                // Balance is shown as balance / 100 and balance % 100 joined by a dot.
                graphics.drawString(Main.getText(68) + ": " + this.player.balance / 100 + "." + this.player.balance % 100, 2, -1 + this.scrollY, 20);
                break;
            case 1:
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(3351808);
                graphics.fillRect(0, GameCanvas.header.height + this.scrollY, 208, this.dayPanel.height);
                GameCanvas.header.draw(graphics, 0, this.scrollY);
                this.dayPanel.draw(graphics, 208, GameCanvas.header.height + this.scrollY, 24);
                graphics.setColor(16776936);
                graphics.setFont(GameScreen.smallFont);
                // The value returned by drawScrollText goes back into weekScroll so the next frame
                // continues the scroll.
                this.weekScroll = GameCanvas.drawScrollText(graphics, this.weekLabel.toString(), 208 - this.dayPanel.width + 25, GameCanvas.header.height - 2 + this.scrollY, this.dayPanel.width - 25 - this.clockFace.width, this.dayPanel.height + 2, 16776936, this.weekScroll);
                graphics.setColor(3351808);
                String balanceText;
                // On the offer table the header shows the wager in place of the balance.
                if (this.screen == 13) {
                    balanceText = Main.getText(69) + ": " + this.wager / 100 + "." + this.wager % 100;
                } else {
                    balanceText = Main.getText(68) + ": " + this.player.balance / 100 + "." + this.player.balance % 100;
                }
                this.balanceScroll = GameCanvas.drawScrollText(graphics, balanceText, 2, -1 + this.scrollY, 208 - this.clockFace.width, GameCanvas.header.height + 1, 3351808, this.balanceScroll);
                this.clockFace.draw(graphics, 208, this.scrollY, 24);
                // Clock: one line from the centre to the hand end set by updateClockHand, and a
                // fixed line markerOffset pixels straight up.
                graphics.drawLine(compassX, compassY + this.scrollY, hourHandX, hourHandY + this.scrollY);
                graphics.drawLine(compassX, compassY + this.scrollY, compassX, compassY - markerOffset + this.scrollY);
                // The first marker shows while unread messages exist. Its sparks run for
                // newLoanFlash frames, and the spark frame advances every third paint and wraps.
                if (this.alertCount > 0) {
                    this.taskMarkers[0].draw(graphics, 2, GameCanvas.header.height + 1 + this.scrollY);
                    if (this.newLoanFlash > 0) {
                        this.sparks[this.sparkFrameA].draw(graphics, 2 + this.taskMarkers[0].width, GameCanvas.header.height + 1 + this.scrollY, 3);
                        this.newLoanFlash -= 1;
                        if (this.newLoanFlash % 3 == 0) {
                            this.sparkFrameA += 1;
                            if (this.sparkFrameA >= this.sparks.length) {
                                this.sparkFrameA = 0;
                            }
                        }
                    }
                }
                // The second marker shows while this week's offer is selected, with its own spark
                // countdown and frame.
                if ((this.selectedLoan != null) && (this.selectedLoan.startWeek == week)) {
                    this.taskMarkers[1].draw(graphics, 2 + this.taskMarkers[0].width + 2, GameCanvas.header.height + 1 + this.scrollY);
                    if (this.loanDueFlash > 0) {
                        this.sparks[this.sparkFrameB].draw(graphics, 4 + 2 * this.taskMarkers[0].width, GameCanvas.header.height + 1 + this.scrollY, 3);
                        this.loanDueFlash -= 1;
                        if (this.loanDueFlash % 3 == 0) {
                            this.sparkFrameB += 1;
                            if (this.sparkFrameB >= this.sparks.length) {
                                this.sparkFrameB = 0;
                            }
                        }
                    }
                }
                // Calendar notice: phase 0 slides in one pixel per tick until 6 short of the icon
                // width; 1 holds the current text 30 ticks; 2 moves the second calendar frame
                // diagonally 4 pixels per tick until past its width; 3 holds the next text 30
                // ticks; 4 slides out and ends the notice.
                if (this.showNotice) {
                    int noticeX = 0;
                    int noticeY = -2;
                    String noticeText = null;
                    int progress = 0;
                    switch (this.noticePhase) {
                        case 0:
                            progress = GameCanvas.tickCounter - this.noticeStart;
                            noticeX = 208 - progress;
                            noticeText = this.currentNotice;
                            if (progress >= this.calendarIcons[0].width - 6) {
                                this.noticePhase += 1;
                                this.noticeStart = GameCanvas.tickCounter;
                            }
                            break;
                        case 1:
                            noticeX = 208 - this.calendarIcons[0].width + 6;
                            noticeText = this.currentNotice;
                            if (GameCanvas.tickCounter - this.noticeStart > 30) {
                                this.noticePhase += 1;
                                this.noticeStart = GameCanvas.tickCounter;

                                this.currentNotice = null;
                            }
                            break;
                        case 2:
                            noticeX = 208 - this.calendarIcons[0].width + 6;
                            progress = (GameCanvas.tickCounter - this.noticeStart) * 4;
                            noticeText = this.nextNotice;
                            if (progress > this.calendarIcons[1].width) {
                                this.noticePhase += 1;
                                this.noticeStart = GameCanvas.tickCounter;
                            }
                            break;
                        case 3:
                            noticeX = 208 - this.calendarIcons[0].width + 6;
                            noticeText = this.nextNotice;
                            if (GameCanvas.tickCounter - this.noticeStart > 30) {
                                this.noticePhase += 1;
                                this.noticeStart = GameCanvas.tickCounter;
                            }
                            break;
                        case 4:
                            progress = GameCanvas.tickCounter - this.noticeStart;
                            noticeX = 208 - this.calendarIcons[0].width + 6 + progress;
                            noticeText = this.nextNotice;
                            if (progress >= this.calendarIcons[0].width - 6) {
                                this.noticePhase = 0;
                                this.noticeStart = 0;
                                this.showNotice = false;
                                noticeText = null;
                                this.nextNotice = null;
                            }
                            break;
                        default:
                            break;
                    }
                    this.calendarIcons[0].draw(graphics, noticeX, noticeY);
                    if (noticeText != null) {
                        graphics.setColor(3351808);
                        graphics.drawString(noticeText, noticeX + (this.calendarIcons[0].width >> 1), noticeY + (this.calendarIcons[0].height >> 1) - (GameScreen.smallFontHeight >> 1), 17);
                    }
                    if (this.noticePhase == 2) {
                        this.calendarIcons[1].draw(graphics, noticeX + progress, noticeY + progress);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Table-only start: the table sits right under the header, a new shoe is built, the balance is
     * set to 50000 (500.00), and the intro message (142) shows before betting at stage 0.
     */
    public void resetGame() {
        this.tableTop = GameCanvas.header.height;
        this.scrollY = 0;
        initCurrentDecks();
        // The bet starts at the minimum of betLimits.
        this.bet = this.betLimits[0];
        this.handOneBet = 0;
        this.handTwoBet = 0;
        this.deckPos = 0;
        this.player.balance = 50000;
        this.phase = 0;
        this.menuActive = false;
        this.messageId = 142;
        this.stage = 17;
        this.returnStage = 0;
        this.savedCursor = 0;
        this.savedMenu = null;
    }

    /**
     * loadHudResources must come first because tableTop adds the day panel's height. The map then
     * opens with its pan aligned to the top of the play area.
     */
    public void enterMainScreen() {
        loadHudResources();
        this.tableTop = (GameCanvas.header.height + this.dayPanel.height);
        this.scrollY = 0;
        this.panX = 0;
        this.panY = this.tableTop;
        this.phase = 1;
        changeScreen(8);
    }

    /**
     * Advances every effect once per key tick. When all report finished, the list is dropped and
     * nextAction runs, and that action may queue the next animation, which continues a chain.
     */
    private void updateEffects(int keys) {
        int finished = 0;
        if (this.effects != null) {
            for (int j = 0; j < this.effects.length; j++) {
                if (this.effects[j] != null) {
                    this.effects[j].update();
                    if (this.effects[j].finished) {
                        finished++;
                    }
                }
            }
            // The count includes only non-null finished entries, so the list ends when every slot
            // is filled and finished.
            if (finished == this.effects.length) {
                this.effects = null;
                switch (this.nextAction) {
                    case -1:
                        break;
                    // Code 18 ends the sleep screen by returning to the house.
                    case 18:
                        this.effects = null;
                        changeScreen(9);
                        this.canvas.startLeft();
                        this.canvas.startRight();
                        break;
                    default:
                        applyAction(this.nextAction);
                        break;
                }
            }
        }
    }

    private void handleScreenKeys(int keys) {
        // Menu screens move the cursor with bits 0x8 and 0x10 and wrap at both ends; table screens
        // do this inside handleTableKeys instead.
        if ((this.menuOptions != null) && (this.screen != 12) && (this.screen != 13)) {
            if ((keys & 0x8) != 0) {
                this.menuCursor -= 1;
                if (this.menuCursor < 0) {
                    this.menuCursor = (this.menuOptions.length - 1);
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x10) != 0) {
                this.menuCursor += 1;
                if (this.menuCursor >= this.menuOptions.length) {
                    this.menuCursor = 0;
                }
                GameCanvas.repaintFrame();
            }
        }
        switch (this.screen) {
            case 8:
                handleMapKeys(keys);
                break;
            case 9:
                handleHouseKeys(keys);
                break;
            case 10:
                handleVenueKeys(keys);
                break;
            case 12:
                handleTableKeys(keys);
                break;
            case 13:
                handleTableKeys(keys);
                break;
            case 14:
                handleVenueKeys(keys);
                break;
            case 15:
                handleSleepScreen(keys);
                break;
            default:
                break;
        }
    }

    private void handleTableKeys(int keys) {
        // Keeps the canvas left-key state in step with the table. It is started at stage 0 in
        // screen mode or at stage 17 in table-only mode, and stopped while effects run or when it
        // is held during another stage.
        if ((this.effects == null) && ((this.phase == 0) || (!this.canvas.leftHeld) || (this.stage == 0) || (this.stage == 7) || (this.stage == 17))) {
            if ((this.phase != 0) && (!this.canvas.leftHeld) && ((this.stage == 0) || ((this.stage == 7) && (this.stage == 17)))) {
                this.canvas.startLeft();
            } else if ((this.phase == 0) && (this.stage == 17)) {
                this.canvas.startLeft();
            }
        } else {
            this.canvas.stopLeft();
        }
        if (this.menuOptions != null) {
            if ((keys & 0x10) != 0) {
                this.menuCursor += 1;
                if (this.menuCursor >= this.menuOptions.length) {
                    this.menuCursor = 0;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x8) != 0) {
                this.menuCursor -= 1;
                if (this.menuCursor < 0) {
                    this.menuCursor = (this.menuOptions.length - 1);
                }
                GameCanvas.repaintFrame();
            } else if ((this.menuActive) && ((keys & 0x100) != 0)) {
                // The back key leaves only from betting or the out-of-funds message in career
                // mode. A normal table returns straight to the map, while the offer table first
                // asks for confirmation.
                if ((mode == 1) && ((this.stage == 0) || (this.stage == 7))) {
                    if (this.screen != 13) {
                        GameScreen.stopMusic();
                        this.menuOptions = null;
                        this.betText = null;
                        changeScreen(8);
                        this.canvas.stopLeft();
                        this.menuOptions = null;
                        this.canvas.nextTrack = 1;
                        GameCanvas.repaintFrame();
                        return;
                    }
                    // leaving a challenge table asks for confirmation first
                    this.choiceLines = GameCanvas.wrapText(Main.getText(106), 122, GameScreen.smallFont);
                    // returnStage lets option 21 return the table to the stage it was in.
                    this.returnStage = this.stage;
                    this.stage = 16;
                    this.menuOptions = new int[2];
                    this.menuOptions[0] = 21;
                    this.menuOptions[1] = 20;
                    this.menuCursor = 0;
                }
            } else if ((this.menuActive) && ((keys & 0x4000) != 0)) {
                // The help key shows message 17 and parks the menu in savedMenu and savedCursor,
                // which handleMessageKeys restores on close.
                this.returnStage = this.stage;
                this.stage = 17;
                this.menuActive = false;
                this.savedMenu = this.menuOptions;
                this.menuOptions = null;
                this.savedCursor = this.menuCursor;
                this.menuCursor = 0;
                this.lineScroll = 0;
                // The bit is cleared so the handlers called below do not also react to it.
                keys &= ~0x4000;
                GameCanvas.repaintFrame();
            }
        }
        // Falls back to choosing the card back here when loadScreen has not done so; in table-only
        // mode loadScreen never runs.
        if (this.cardBack == null) {
            if ((mode == 0) || (this.venue == 2) || (this.venue == 3)) {
                this.cardBack = this.cardBacks[0];
            } else if (this.venue == 4) {
                this.cardBack = this.cardBacks[1];
            } else if (this.venue == 5) {
                this.cardBack = this.cardBacks[2];
            }
        }
        // Stages without a case here, such as 4 and 6, ignore keys.
        switch (this.stage) {
            case 0:
                handleIdleKeys(keys);
                break;
            case 1:
                handleDealing(keys);
                break;
            case 2:
                handleWait(keys);
                break;
            case 3:
                handleInsuranceKeys(keys);
                break;
            case 5:
                handleWinnings(keys);
                break;
            case 7:
            case 17:
                handleMessageKeys(keys);
                break;
            case 16:
                handleLeaveChoice(keys);
                break;
            default:
                break;
        }
        // A queued animation hides the help tip until a handler offers the next choice.
        if (this.effects != null) {
            this.menuActive = false;
        }
        // The arrow highlight timers count down once per table key call, not per paint.
        if (this.leftArrowTimer > 0) {
            this.leftArrowTimer -= 1;
        }
        if (this.rightArrowTimer > 0) {
            this.rightArrowTimer -= 1;
        }
    }

    private void handleMapKeys(int keys) {
        // The first call lists every venue index as an option and puts the cursor on the current
        // venue.
        if (this.menuOptions == null) {
            this.menuOptions = new int[venueNames.length];
            for (int i = 0; i < venueNames.length; i++) {
                this.menuOptions[i] = i;
            }
            this.menuCursor = this.venue;
            this.timeStamp = GameCanvas.tickCounter;
        } else {
            // Restarts map music (track 1) when nothing is playing and music is on.
            if ((!this.canvas.trackRunning) && (GameScreen.musicEnabled) && (GameScreen.currentSong != 1)) {
                this.canvas.nextTrack = 1;
            }
            if (this.canvas.leftHeld) {
                this.canvas.stopLeft();
            }
            int markerX = GameScreen.buttonPositions[this.menuCursor][0];
            int markerY = GameScreen.buttonPositions[this.menuCursor][1];
            // scroll the map so the selected venue stays visible
            if (this.panX + markerX + (this.marker.width >> 1) > this.viewWidth) {
                // Pans a fifth of the overshoot per frame, at least one pixel. Example: a marker
                // edge 23 pixels past viewWidth moves the map 4 pixels this frame.
                this.panStepX = ((this.panX + markerX + (this.marker.width >> 1) - this.viewWidth) / 5);
                if (this.panStepX == 0) {
                    this.panStepX = 1;
                }
                this.panX -= this.panStepX;
            } else if ((this.panX + markerX - (this.marker.width >> 1) < 0) && (this.panX <= 0)) {
                this.panStepX = (Math.abs(this.panX + markerX - (this.marker.width >> 1)) / 5);
                if (this.panStepX == 0) {
                    this.panStepX = 1;
                }
                this.panX += this.panStepX;
            }
            // Vertically the marker is kept between tableTop and tableTop + 145.
            if (this.panY + markerY + (this.marker.height >> 1) > this.tableTop + 145) {
                this.panStepY = ((this.panY + markerY + (this.marker.height >> 1) - (this.tableTop + 145)) / 5);
                if (this.panStepY == 0) {
                    this.panStepY = 1;
                }
                this.panY -= this.panStepY;
            } else if ((this.panY + markerY - (this.marker.height >> 1) < this.tableTop) && (this.panY <= this.tableTop)) {
                this.panStepY = ((this.tableTop - (this.panY + markerY - (this.marker.height >> 1))) / 5);
                if (this.panStepY == 0) {
                    this.panStepY = 1;
                }
                this.panY += this.panStepY;
            }
            // Selecting venue id 0 opens the house; ids 1 to 5 open the venue screen. Afterwards
            // the pan snaps at once so the marker is fully visible.
            if ((keys & 0x40) != 0) {
                switch (venueIds[this.menuOptions[this.menuCursor]]) {
                    case 0:
                        this.venue = this.menuOptions[this.menuCursor];
                        this.menuReturn = 0;
                        changeScreen(9);
                        this.menuOptions = null;
                        this.canvas.startLeft();
                        GameCanvas.repaintFrame();
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        this.venue = this.menuOptions[this.menuCursor];
                        changeScreen(10);
                        this.menuOptions = null;
                        this.canvas.startLeft();
                        GameCanvas.repaintFrame();
                        break;
                    default:
                        break;
                }
                if (markerX + (this.marker.width >> 1) > this.viewWidth) {
                    this.panX = (-(markerX + (this.marker.width >> 1) - this.viewWidth));
                } else if (this.panX + markerX - (this.marker.width >> 1) < 0) {
                    this.panX -= (this.panX + markerX - (this.marker.width >> 1));
                }
                if (this.panY + markerY + (this.marker.height >> 1) > this.tableTop + 145) {
                    this.panY -= (this.panY + markerY + (this.marker.height >> 1) - (this.tableTop + 145));
                } else if (this.panY + markerY - (this.marker.height >> 1) < this.tableTop) {
                    this.panY -= (this.panY + markerY - (this.marker.height >> 1) - this.tableTop);
                }
            }
        }
    }

    private void handleHouseKeys(int keys) {
        if (this.menuOptions == null) {
            // Builds the menu for the current sub-view: the three main options, the prize list, or
            // the message actions.
            if (!this.inMessages && !this.inPrizeMenu) {
                this.menuOptions = new int[menuTitles.length];
                for (int i = 0; i < menuTitles.length; i++) {
                    this.menuOptions[i] = i;
                }
                this.menuCursor = this.menuReturn;
            } else if (this.inPrizeMenu) {
                // Prize options in the order 0, 2, 1, 3. paintMenu labels each with prizeNames by
                // value, while drawMessageBox picks the prize icon by cursor position.
                this.menuOptions = new int[4];
                this.menuOptions[0] = 0;
                this.menuOptions[1] = 2;
                this.menuOptions[2] = 1;
                this.menuOptions[3] = 3;
                this.menuCursor = 0;
            } else {
                // Message actions exist only when the first message's type is not 3: option 12
                // alone for a single message, or 12 and 13 when there are more.
                int count = 0;
                if ((this.player.messages != null) && (this.player.messages.length > 0) && (this.player.messages[0][0] != 3)) {
                    if (this.player.messages.length > 1) {
                        count += 2;
                    } else {
                        count++;
                    }
                }
                this.menuOptions = new int[count];
                if ((count > 0) && (this.player.messages[0][0] != 3)) {
                    this.menuOptions[0] = 12;
                    if (count > 1) {
                        this.menuOptions[1] = 13;
                    }
                }
                this.menuCursor = 0;
            }
        } else {
            // Showing an unread message clears its flag and lowers alertCount, which never goes
            // below 0.
            if ((this.inMessages) && (this.player.messages != null) && (this.player.messages[this.entryIndex][2] != 0)) {
                this.player.messages[this.entryIndex][2] = 0;
                if (this.alertCount > 0) {
                    this.alertCount -= 1;
                }
            }
            if ((keys & 0x2) != 0) {
                if (this.messageScroll > 0) {
                    this.messageScroll -= 1;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x4) != 0) {
                if ((this.messageLines != null) && (this.messageScroll + this.messageVisible < this.messageLines.length)) {
                    this.messageScroll += 1;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x40) != 0) {
                if (!this.inMessages && !this.inPrizeMenu) {
                    switch (this.menuOptions[this.menuCursor]) {
                        case 0:
                            this.entryIndex = 0;
                            if ((this.player.messages != null) && (this.player.messages.length > 0)) {
                                setResultText(0, this.player.messages[this.entryIndex][0], this.player.messages[this.entryIndex][1]);
                            } else {
                                setResultText(0, 3, -1);
                            }
                            this.menuOptions = null;
                            this.menuReturn = 0;
                            this.inMessages = true;
                            break;
                        case 1:
                            // Sleep: nextAction 18 makes updateEffects return to the house once
                            // the sleep sprites finish, and the notice animation is cut short.
                            this.nextAction = 18;
                            changeScreen(15);
                            this.showNotice = false;
                            this.noticePhase = 0;
                            this.noticeStart = 0;
                            this.canvas.stopLeft();
                            this.canvas.startFire();
                            this.menuReturn = 1;
                            this.timeStamp = GameCanvas.tickCounter;
                            break;
                        case 2:
                            this.entryIndex = 0;
                            this.menuCursor = 0;
                            if ((this.player.prizeCounts != null) && (this.player.prizeCounts.length > 0)) {
                                setResultText(0, 18, -1);
                            }
                            this.menuOptions = null;
                            this.menuReturn = 2;
                            this.inPrizeMenu = true;
                            break;
                        default:
                            break;
                    }
                } else if ((this.menuOptions != null) && (this.menuOptions.length > 0)) {
                    switch (this.menuOptions[this.menuCursor]) {
                        case 12:
                            // After removeMessage the view steps back one entry, or shows the
                            // empty-list text (3) and clears the alerts when no messages remain.
                            this.player.removeMessage(this.entryIndex);
                            this.entryIndex -= 1;
                            if (this.entryIndex < 0) {
                                this.entryIndex = 0;
                            }
                            if ((this.player.messages != null) && ((this.player.messages == null) || (this.player.messages.length > 0))) {
                                setResultText(0, this.player.messages[this.entryIndex][0], this.player.messages[this.entryIndex][1]);
                                this.menuOptions = null;
                                break;
                            }
                            setResultText(0, 3, -1);
                            this.menuOptions = null;
                            this.alertCount = 0;
                            break;
                        case 13:
                            // Option 13 moves to the next message and wraps to the first after the
                            // last.
                            this.entryIndex += 1;
                            if (this.entryIndex >= this.player.messages.length) {
                                this.entryIndex = 0;
                            }
                            setResultText(0, this.player.messages[this.entryIndex][0], this.player.messages[this.entryIndex][1]);
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x100) != 0) {
                // Back leaves a sub-view for the main menu at the remembered option, or leaves the
                // main menu for the map.
                if (this.inMessages) {
                    this.menuCursor = this.menuReturn;
                    this.inMessages = false;
                    this.menuOptions = null;
                } else if (this.inPrizeMenu) {
                    this.menuCursor = this.menuReturn;
                    this.inPrizeMenu = false;
                    this.menuOptions = null;
                } else {
                    changeScreen(8);
                    this.canvas.stopLeft();
                    this.menuOptions = null;
                }
                GameCanvas.repaintFrame();
            }
            // Rebuilds the prize text whenever the cursor moves; entryIndex records which option
            // the current text belongs to.
            if ((this.inPrizeMenu) && (this.entryIndex != this.menuCursor)) {
                this.entryIndex = this.menuCursor;
                switch (this.menuOptions[this.menuCursor]) {
                    case 0:
                        setResultText(0, 18, -1);
                        break;
                    case 1:
                        setResultText(0, 19, -1);
                        break;
                    case 2:
                        setResultText(0, 20, -1);
                        break;
                    case 3:
                        setResultText(0, 21, -1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void handleVenueKeys(int keys) {
        if (this.menuOptions == null) {
            // The first call builds the menu. A gaming venue offers play (10) when unlocked and
            // funded, or the offer (11) plus leave (15) when this week's offer is here; otherwise
            // only leave. Screen 14 offers leave only, and the bank offers 8 and 9.
            if (venueIds[this.venue] != 1) {
                if (this.screen == 10) {
                    if ((this.player.venueUnlocked[venueIds[this.venue]]) && (this.player.balance > 0) && (this.player.balance >= this.betLimits[0])) {
                        if ((this.selectedLoan != null) && (this.selectedLoan.venueId == venueIds[this.venue]) && (week == this.selectedLoan.startWeek)) {
                            this.menuOptions = new int[2];
                            this.menuOptions[0] = 11;
                            this.menuOptions[1] = 15;
                        } else {
                            this.menuOptions = new int[1];
                            this.menuOptions[0] = 10;
                        }
                    } else {
                        this.menuOptions = new int[1];
                        this.menuOptions[0] = 15;
                    }
                } else if (this.screen == 14) {
                    this.menuOptions = new int[1];
                    this.menuOptions[0] = 15;
                }
            } else {
                this.menuOptions = new int[2];
                this.menuOptions[0] = 8;
                this.menuOptions[1] = 9;

                this.sequenceStep = 0;
            }
            this.menuCursor = 0;
        } else {
            // The message is built once per visit, because changeScreen clears messageLines.
            if (this.messageLines == null) {
                if (this.screen != 14) {
                    // Picks whichever of the venue's two speakers is not matched by currentVenue.
                    // Example: venue id 3 has links {3, 5}, so currentVenue 3 gives speaker 5 and
                    // anything else gives 3.
                    this.alternateVenue = (this.player.currentVenue == venueLinks[venueIds[this.venue]][0] ? venueLinks[venueIds[this.venue]][1] : venueLinks[venueIds[this.venue]][0]);
                    // The bank always shows its greeting. Other venues show theirs only when
                    // unlocked and funded, with the offer text in place of it when the offer is
                    // for this venue.
                    if ((venueIds[this.venue] == 1) || ((this.player.venueUnlocked[venueIds[this.venue]]) && ((this.player.balance > 0) && (this.player.balance >= this.betLimits[0])))) {
                        if ((this.selectedLoan != null) && (this.selectedLoan.venueId == venueIds[this.venue])) {
                            setResultText(this.alternateVenue, 16, -1);
                        } else {
                            switch (venueIds[this.venue]) {
                                case 1:
                                    setResultText(7, 8, -1);
                                    break;
                                case 2:
                                    setResultText(this.alternateVenue, 5, -1);
                                    break;
                                case 3:
                                    setResultText(this.alternateVenue, 4, -1);
                                    break;
                                case 4:
                                    setResultText(this.alternateVenue, 6, -1);
                                    break;
                                case 5:
                                    setResultText(this.alternateVenue, 7, -1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        setResultText(this.alternateVenue, 23, -1);
                    }
                } else {
                    // a challenge has ended: settle it
                    this.alternateVenue = (this.player.currentVenue == venueLinks[venueIds[this.venue]][0] ? venueLinks[venueIds[this.venue]][1] : venueLinks[venueIds[this.venue]][0]);
                    // The balance put aside at acceptance is restored first. Reaching the
                    // threshold then adds the reward and any prize and counts a repayment; missing
                    // it counts a default.
                    setResultText(this.alternateVenue, this.wager >= this.pendingLoan.threshold ? 14 : 15, -1);
                    this.player.balance = this.savedBalance;
                    if (this.wager >= this.pendingLoan.threshold) {
                        try {
                            if (this.pendingLoan.prizeIndex > -1) {
                                System.out.println("You win a " + prizeNames[this.pendingLoan.prizeIndex]);
                                this.player.prizeCounts[this.pendingLoan.prizeIndex] += 1;
                            }
                            this.player.balance += this.pendingLoan.reward;
                            this.player.loansRepaid += 1;
                            // Unlocks every venue the new balance covers. Venues 0 to 2 cost 0, so
                            // any of them still locked unlock here too.
                            for (int i = 0; i < 6; i++) {
                                if ((!this.player.venueUnlocked[i]) && (this.player.balance >= this.venueUnlockCosts[i])) {
                                    this.player.venueUnlocked[i] = true;
                                    this.player.recordEvent(24, venueIds[i]);
                                    this.newLoanFlash = 60;

                                    this.alertCount += 1;
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        this.player.loansDefaulted += 1;
                    }
                    // The offer is finished either way, and wager is cleared for the next one.
                    if (this.selectedLoan == this.pendingLoan) {
                        this.selectedLoan = null;
                    }
                    this.pendingLoan = null;
                    this.hasPendingLoan = false;
                    this.wager = 0;
                }
            }
            // expectedStep remembers the sequence step before this key, so a key that does not
            // advance the bank sequence resets it at the end.
            int expectedStep = -1;
            if ((venueIds[this.venue] == 1) && (keys != 0) && (this.sequenceStep > 0)) {
                expectedStep = this.sequenceStep;
            }
            if ((keys & 0x2) != 0) {
                if (this.messageScroll > 0) {
                    this.messageScroll -= 1;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x4) != 0) {
                if (this.messageScroll + this.messageVisible < this.messageLines.length) {
                    this.messageScroll += 1;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x40) != 0) {
                switch (this.menuOptions[this.menuCursor]) {
                    // Accepting the offer: its cost leaves the balance, what remains is put aside
                    // in savedBalance, and the table plays with the payout as wager. Example:
                    // balance 100000 and cost 6000 leave savedBalance 94000.
                    case 11:
                        if ((venueIds[this.venue] != 1) && (venueIds[this.venue] == this.selectedLoan.venueId)) {
                            if (this.player.balance >= this.selectedLoan.cost) {
                                GameScreen.stopMusic();
                                initCurrentDecks();
                                // pendingLoan is built from selectedLoan before selectedLoan is
                                // cleared, so the terms stay available for the table and for
                                // screen 14.
                                this.pendingLoan = new LoanOffer(this.selectedLoan);
                                this.selectedLoan = null;
                                this.player.balance -= this.pendingLoan.cost;
                                this.savedBalance = this.player.balance;
                                this.wager = this.pendingLoan.payout;
                                this.hasPendingLoan = true;
                                this.messageLines = null;
                                this.menuOptions = null;
                                // betLimits now points at the venue's row of venueLimits, and the
                                // bet starts at its minimum.
                                this.betLimits = this.venueLimits[this.venue];
                                this.bet = this.betLimits[0];
                                this.handOneBet = 0;
                                this.handTwoBet = 0;
                                this.firstHand = null;
                                this.secondHand = null;
                                this.dealerHand = null;
                                this.lineScroll = 0;
                                this.deckPos = 0;
                                this.menuActive = false;
                                this.messageId = 143;
                                this.stage = 17;
                                this.returnStage = 0;
                                this.savedCursor = 0;
                                this.savedMenu = null;
                                changeScreen(13);
                                this.canvas.nextTrack = 2;
                            } else {
                                setResultText(this.alternateVenue, 17, -1);
                                this.menuOptions = new int[1];
                                this.menuOptions[0] = 15;
                                this.menuCursor = 0;
                            }
                        }
                        break;
                    // Normal table: a fresh shoe and hands, the venue's limits, and the intro
                    // message (142) before betting. returnStage 7 sends a player who cannot cover
                    // the minimum straight to the out-of-funds message.
                    case 10:
                        GameScreen.stopMusic();
                        initCurrentDecks();
                        this.messageLines = null;
                        this.menuOptions = null;
                        this.handOneBet = 0;
                        this.handTwoBet = 0;
                        this.firstHand = null;
                        this.secondHand = null;
                        this.dealerHand = null;
                        this.lineScroll = 0;
                        this.deckPos = 0;
                        this.betLimits = this.venueLimits[this.venue];
                        this.bet = this.betLimits[0];
                        this.menuActive = false;
                        this.messageId = 142;
                        this.stage = 17;
                        if ((this.player.balance != 0) && (this.player.balance >= this.betLimits[0])) {
                            this.returnStage = 0;
                        } else {
                            this.returnStage = 7;
                        }
                        this.savedCursor = 0;
                        this.savedMenu = null;
                        changeScreen(12);
                        this.canvas.nextTrack = 2;
                        break;
                    case 9:
                        // Repays 10000 (100.00) per press when there is debt and the balance
                        // covers it. Clearing the debt sets loanWeek to -1, which stops the
                        // ten-week event in advanceWeek.
                        if (this.player.loanDebt != 0) {
                            if (this.player.balance >= 10000) {
                                this.player.loanDebt -= 10000;
                                this.player.balance -= 10000;
                                if (this.player.loanDebt == 0) {
                                    this.player.loanWeek = -1;
                                }
                                setResultText(7, 13, -1);
                                if (mode == 1) {
                                    // Paying can drop the balance below an unlock cost, and in
                                    // career mode those venues lock again.
                                    for (int j = 0; j < 6; j++) {
                                        if ((this.player.venueUnlocked[j]) && (this.player.balance < this.venueUnlockCosts[j])) {
                                            System.out.println("Locking venue " + j);
                                            this.player.venueUnlocked[j] = false;
                                        }
                                    }
                                }
                            } else {
                                setResultText(7, 11, -1);
                            }
                        } else {
                            setResultText(7, 12, -1);
                        }
                        break;
                    case 8:
                        // Borrowing 10000 is allowed only while the balance is under 10000.
                        // loanWeek restarts the ten-week event count.
                        if (this.player.balance < 10000) {
                            this.player.loanDebt += 10000;
                            this.player.loanWeek = week;
                            this.player.balance += 10000;
                            setResultText(7, 10, -1);
                        } else {
                            setResultText(7, 9, -1);
                        }
                        break;
                    case 15:
                        changeScreen(8);
                        this.canvas.stopLeft();
                        this.menuOptions = null;
                        this.messageLines = null;
                        GameCanvas.repaintFrame();
                        break;
                    default:
                        break;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x100) != 0) {
                changeScreen(8);
                this.canvas.stopLeft();
                this.menuOptions = null;
                GameCanvas.repaintFrame();
            } else if ((venueIds[this.venue] == 1) && (this.sequenceStep == 0) && ((keys & 0x800) != 0)) {
                // secret key sequence at the bank grants extra money
                this.sequenceStep += 1;
            } else if ((venueIds[this.venue] == 1) && (this.sequenceStep == 1) && ((keys & 0x8) != 0)) {
                // Full order: 0x800, 0x8, 0x10, 0x800, 0x10, then 0x400, which adds 10000 and
                // unlocks any venue that amount now covers. Keys handled earlier in the chain,
                // such as 0x40, never advance it.
                this.sequenceStep += 1;
            } else if ((venueIds[this.venue] == 1) && (this.sequenceStep == 2) && ((keys & 0x10) != 0)) {
                this.sequenceStep += 1;
            } else if ((venueIds[this.venue] == 1) && (this.sequenceStep == 3) && ((keys & 0x800) != 0)) {
                this.sequenceStep += 1;
            } else if ((venueIds[this.venue] == 1) && (this.sequenceStep == 4) && ((keys & 0x10) != 0)) {
                this.sequenceStep += 1;
            } else if ((venueIds[this.venue] == 1) && (this.sequenceStep == 5) && ((keys & 0x400) != 0)) {
                this.player.balance += 10000;
                for (int k = 0; k < 6; k++) {
                    if ((!this.player.venueUnlocked[k]) && (this.player.balance >= this.venueUnlockCosts[k])) {
                        this.player.venueUnlocked[k] = true;
                        this.player.recordEvent(24, venueIds[k]);
                        this.newLoanFlash = 60;

                        this.alertCount += 1;
                    }
                }
                this.sequenceStep = 0;
            }
            // A non-zero key that left sequenceStep where it was before this call resets it to 0.
            if ((venueIds[this.venue] == 1) && (keys != 0) && (expectedStep > 0) &&
                    (this.sequenceStep == expectedStep)) {
                this.sequenceStep = 0;
            }
        }
    }

    /**
     * The first call creates four rising sleep sprites. Every call then advances the day clock, so
     * the days left in the week pass within 100 frames.
     */
    private void handleSleepScreen(int keys) {
        if (this.effects == null) {
            this.frameCounter = 0;
            this.spinTicks = 0;
            int spacing = 26;
            int startY = 208;
            int endY = 0;
            Random random = new Random();
            for (int m = 0; m < 4; m++) {
                // Each sprite gets a random vertical offset below twice the icon height, making
                // the four rise out of step.
                int offset = Math.abs(random.nextInt() % (this.sleepIcons[0].height * 2));
                AnimatedSprite sleepSprite = new AnimatedSprite(AnimatedSprite.MODE_CIRCULAR);
                sleepSprite.setFrames(this.sleepIcons);
                sleepSprite.start((m + 1) * spacing, startY + offset, (m + 1) * spacing, endY + 2 * offset, 100, this.sleepIcons.length);
                this.effects = appendEffect(this.effects, sleepSprite);
            }
            this.timeStamp = GameCanvas.tickCounter;
            // Example: at dayProgress 3, 100 / 5 + 1 = 21, so days tick at frames 0, 21, 42, 63
            // and 84 and reach 8, which rolls the week. From 0 the step is 13, and eight ticks end
            // at frame 91.
            this.spinTicks = (100 / (dayLimit - dayProgress) + 1);
        }
        if (this.spinTicks != 0) {
            if (this.frameCounter % this.spinTicks == 0) {
                dayProgress += 1;
                // Reaching dayLimit calls advanceWeek. applyAction has no case 18, so its call
                // here only writes funds back, and the return to the house comes from
                // updateEffects.
                if (dayProgress >= dayLimit) {
                    advanceWeek();
                    dayProgress = 0;
                    applyAction(this.nextAction);
                }
                this.player.dayProgress = dayProgress;
                updateClockHand();
            }
            this.frameCounter += 1;
            // Frame 100 marks the end of the clock run; after it, the modulo test above keeps
            // ticking only at multiples of spinTicks.
            if (this.frameCounter == 100) {
                applyAction(this.nextAction);
            }
        }
    }

    /**
     * Runs only at stage 3, after the deal shows an ace in the dealer's hand.
     */
    private void handleInsuranceKeys(int keys) {
        // The first call shows the take (5) or refuse (7) choice; 0x40 then applies the one under
        // the cursor.
        if ((this.menuOptions == null) && (this.dealPhase == 0)) {
            this.menuOptions = new int[2];
            this.menuOptions[0] = 5;
            this.menuOptions[1] = 7;
            this.menuCursor = 0;
            this.menuActive = true;
            this.messageId = 123;
        } else if (this.dealPhase != 2) {
            if ((keys & 0x40) != 0) {
                this.menuActive = false;
                applyAction(this.menuOptions[this.menuCursor]);
                GameCanvas.repaintFrame();
            }
        } else if (handValue(new int[]{this.dealerHand[0], this.pendingCard}) == 21) {
            // With insurance decided, the face-down card is checked: a dealer 21 is revealed and
            // the round ends here.
            this.dealerHand[1] = this.pendingCard;
            renderHand(2);
            if (this.insured) {
                if (this.screen == 13) {
                    // Example: 1000 staked and 500 insured. The dealer's 21 keeps the 1000 but
                    // returns 3 * 500 = 1500, so the player is even and a push is counted.
                    this.wager += this.insuranceBet * 3;
                } else {
                    this.player.balance += this.insuranceBet * 3;
                }
                this.insured = false;
                this.insuranceBet = 0;
                this.menuOptions = null;
                this.outcome = 2;
                this.player.pushes += 1;
                this.stage = 5;
            } else {
                // Uninsured against 21: the stake is lost. If the remaining funds cannot cover the
                // minimum bet, a normal table moves to the out-of-funds message.
                int funds = this.screen == 13 ? this.wager : this.player.balance;
                if (this.bet > funds) {
                    this.bet = funds;
                    updateBetText();
                }
                this.outcome = 3;
                this.player.losses += 1;
                this.menuOptions = null;
                if ((funds <= 0) || (funds < this.betLimits[0])) {
                    if (!this.hasPendingLoan) {
                        if (mode == 1) {
                            this.messageId = 145;
                        } else {
                            this.messageId = 146;
                        }
                        this.resultLines = null;
                        this.stage = 7;
                        this.menuOptions = null;
                    } else {
                        this.stage = 5;
                    }
                } else {
                    this.stage = 5;
                }
            }
            // The first stake is spent in both cases, so it is cleared before the next round.
            this.handOneBet = 0;
        } else {
            // No dealer 21: the insurance stake, already taken from funds by action 5, is dropped,
            // and play starts on the first hand.
            this.insured = false;
            this.insuranceBet = 0;
            this.menuOptions = null;
            this.stage = 1;
            this.dealPhase = 0;
        }
    }

    /**
     * Betting stage: builds the single deal option (0), then moves the bet with bits 2 and 4 or
     * deals with 0x40.
     */
    private void handleIdleKeys(int keys) {
        if (this.menuOptions == null) {
            this.menuOptions = new int[1];
            this.menuOptions[0] = 0;
            this.menuCursor = 0;
            this.menuActive = true;
            this.messageId = 121;
        } else {
            int funds;
            if (this.screen == 13) {
                funds = this.wager;
            } else {
                funds = this.player.balance;
            }
            // Clamps the stake to funds on every call, so a loss that shrank the funds also
            // shrinks the bet.
            if (this.bet > funds) {
                this.bet = funds;
            }
            int previousBet = this.bet;
            // holding a bet key speeds up the bet change
            if ((GameCanvas.heldKeys & 2) != 0 || (GameCanvas.heldKeys & 4) != 0) {
                // Acceleration: more than five repeats of the same key within repeatWindow (3)
                // ticks raise betStep by 50 per call, up to 1000. A pause longer than the window,
                // or a different key, drops it back to 50.
                if (keys == this.lastKey) {
                    if (this.lastKeyTime > 0 && GameCanvas.tickCounter - this.lastKeyTime < this.repeatWindow && this.repeatCount > 5) {
                        this.betStep += 50;
                        if (this.betStep > 1000) {
                            this.betStep = 1000;
                        }
                    } else if (GameCanvas.tickCounter - this.lastKeyTime > this.repeatWindow && this.betStep != 50) {
                        this.betStep = 50;
                        this.repeatCount = 0;
                    }
                } else {
                    this.betStep = 50;
                    this.repeatCount = 0;
                }
                this.lastKey = keys;
                this.lastKeyTime = GameCanvas.tickCounter;
                this.repeatCount++;
            }
            if ((keys & 0x40) != 0) {
                this.menuActive = false;
                applyAction(this.menuOptions[this.menuCursor]);
                GameCanvas.repaintFrame();
            } else if ((keys & 2) == 0 && ((GameCanvas.heldKeys & 2) == 0 || this.repeatCount < 5)) {
                // Bit 4, or bit 4 held after five repeats, lowers the bet by betStep but not below
                // the minimum, and lights the second arrow.
                if ((keys & 4) != 0 || (GameCanvas.heldKeys & 4) != 0 && this.repeatCount >= 5) {
                    this.bet -= this.betStep;
                    if (this.betLimits[0] >= 0 && this.bet < this.betLimits[0]) {
                        this.bet = this.betLimits[0];
                    }
                    this.rightArrowTimer = 5;
                }
            } else {
                // Bit 2, or bit 2 held after five repeats, raises the bet by betStep, capped first
                // by funds and then by the maximum, and lights the first arrow.
                this.bet += this.betStep;
                if (this.bet > funds) {
                    this.bet = funds;
                }
                if (this.betLimits[1] > 0 && this.bet > this.betLimits[1]) {
                    this.bet = this.betLimits[1];
                }
                this.leftArrowTimer = 5;
            }
            // The text is rebuilt only when the bet changed or has never been drawn.
            if (previousBet != this.bet || this.betText == null) {
                updateBetText();
            }
        }
    }

    /**
     * Formats bet as units, a dot and hundredths. Example: 1250 gives "12.50", and 1200 gives
     * "12.0" plus a padding "0", so "12.00".
     */
    private void updateBetText() {
        if (this.betText == null) {
            this.betText = new StringBuffer();
        }
        this.betText.delete(0, this.betText.length());
        this.betText.append(this.bet / 100);
        this.betText.append('.');
        this.betText.append(this.bet % 100);
        if (this.bet % 100 == 0) {
            this.betText.append('0');
        }
    }

    /**
     * Pages the confirmation text with bits 4 and 2 and acts on 0x40. Option 20 drops the offer
     * and returns to the map; 21 goes back to the saved stage.
     */
    private void handleLeaveChoice(int keys) {
        if (this.menuOptions != null) {
            if ((keys & 4) != 0) {
                if (this.choiceLines != null && this.lineScroll + this.visibleLines < this.choiceLines.length) {
                    this.lineScroll++;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 2) != 0) {
                if (this.choiceLines != null && this.lineScroll > 0) {
                    this.lineScroll--;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x40) != 0) {
                this.choiceLines = null;
                switch (this.menuOptions[this.menuCursor]) {
                    case 20:
                        GameScreen.stopMusic();
                        changeScreen(8);
                        this.canvas.stopLeft();
                        this.menuOptions = null;
                        this.betText = null;
                        this.selectedLoan = null;
                        this.pendingLoan = null;
                        this.loanDueFlash = 0;
                        this.canvas.nextTrack = 1;
                        break;
                    case 21:
                        this.stage = this.returnStage;
                        this.menuOptions = null;
                        break;
                    default:
                        break;
                }
                GameCanvas.repaintFrame();
            }
        }
    }

    /**
     * Result popup: the first call picks and wraps a message, later calls time its display and
     * then return to betting.
     */
    private void handleWinnings(int keys) {
        if (this.menuOptions == null) {
            this.menuOptions = new int[1];
            this.menuOptions[0] = 6;
            this.menuCursor = 0;
            this.frameCounter = 0;
            // pick a message different from the last one
            int messageIndex;
            for (messageIndex = GameCanvas.nextRandom(6); messageIndex == this.lastMessage; messageIndex = GameCanvas.nextRandom(6)) {
            }
            this.lastMessage = messageIndex;
            // The outcome chooses the win, push or loss table, and the text is wrapped to 122
            // pixels for the popup panel.
            if (this.outcome == 1) {
                this.popupLines = GameCanvas.wrapText(this.winMessages[messageIndex], 122, GameScreen.smallFont);
            } else if (this.outcome == 2) {
                this.popupLines = GameCanvas.wrapText(this.pushMessages[messageIndex], 122, GameScreen.smallFont);
            } else if (this.outcome == 3) {
                this.popupLines = GameCanvas.wrapText(this.loseMessages[messageIndex], 122, GameScreen.smallFont);
            }
        } else {
            // The popup appears after 10 frames, because paintTable draws it only once messageDone
            // is set, and closes after 60 more frames or on any key.
            if (!this.messageDone && this.frameCounter > 10) {
                this.messageDone = true;
                this.frameCounter = 0;
            }
            if ((this.frameCounter > 60 || keys != 0) && this.messageDone) {
                this.stage = 0;
                this.menuOptions = null;
                this.dealPhase = 3;
                this.popupLines = null;
                this.messageDone = false;
                GameCanvas.repaintFrame();
                // The offer table ends when its last week is reached or the wager is used up, and
                // switches to screen 14, where handleVenueKeys settles it.
                if (this.pendingLoan != null && this.hasPendingLoan && (this.pendingLoan.startWeek + this.pendingLoan.duration == week || this.wager <= 0)) {
                    changeScreen(14);
                    this.menuOptions = null;
                    this.betText = null;
                    this.menuCursor = 0;
                }
            }
            this.frameCounter++;
        }
    }

    private void handleMessageKeys(int keys) {
        if (this.menuOptions == null) {
            // Builds a single option. In career mode, option 15 leaves for the map after the
            // out-of-funds message, and option 14 closes other messages.
            if (mode == 1) {
                this.menuOptions = new int[1];
                if (this.stage == 7) {
                    this.menuOptions[0] = 15;
                } else {
                    this.menuOptions[0] = 14;
                }
                this.canvas.startLeft();
            } else {
                this.menuOptions = new int[1];
                this.menuOptions[0] = 14;
                this.canvas.startLeft();
            }
            this.menuCursor = 0;
        } else {
            if (this.resultLines == null && this.messageId > -1) {
                // The intro texts append the table limits: a minimum of 50 shows as "0.50" and
                // 5000 as "50", and the maximum appears in whole units. The option then becomes 7.
                if (this.messageId == 142) {
                    this.resultLines = GameCanvas.wrapText(Main.getText(this.messageId)
                            + Main.getText(144, new String[]{this.betLimits[0] % 100 != 0
                                    ? this.betLimits[0] / 100 + "." + this.betLimits[0] % 100
                                    : this.betLimits[0] / 100 + "",
                                    "" + this.betLimits[1] / 100}), 122, GameScreen.smallFont);
                    this.menuOptions[0] = 7;
                } else if (this.messageId == 143) {
                    // The offer intro fills in the wager, the duration in weeks, and the threshold
                    // in whole units.
                    this.resultLines = GameCanvas.wrapText(Main.getText(143,
                            new String[]{"" + this.wager / 100, "" + this.pendingLoan.duration, "" + this.pendingLoan.threshold / 100})
                            + Main.getText(144, new String[]{this.betLimits[0] % 100 != 0
                                    ? this.betLimits[0] / 100 + "." + this.betLimits[0] % 100
                                    : this.betLimits[0] / 100 + "",
                                    "" + this.betLimits[1] / 100}), 122, GameScreen.smallFont);
                    this.menuOptions[0] = 7;
                } else {
                    this.resultLines = GameCanvas.wrapText(Main.getText(this.messageId), 122, GameScreen.smallFont);
                }
            }
            if ((keys & 4) != 0) {
                if (this.resultLines != null && this.lineScroll + this.visibleLines < this.resultLines.length) {
                    this.lineScroll++;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 2) != 0) {
                if (this.resultLines != null && this.lineScroll > 0) {
                    this.lineScroll--;
                }
                GameCanvas.repaintFrame();
            } else if ((keys & 0x40) != 0 || (keys & 0x100) != 0) {
                // Of the codes other than 14 and 7, only 15 acts: it clears the offer and returns
                // to the map.
                if (this.menuOptions[this.menuCursor] != 14 && this.menuOptions[this.menuCursor] != 7) {
                    if (this.menuOptions[this.menuCursor] == 15) {
                        GameScreen.stopMusic();
                        this.menuOptions = null;
                        this.lineScroll = 0;
                        this.betText = null;
                        this.resultLines = null;
                        this.lineScroll = 0;
                        this.selectedLoan = null;
                        this.pendingLoan = null;
                        this.loanDueFlash = 0;
                        changeScreen(8);
                        this.canvas.stopLeft();
                        this.canvas.nextTrack = 1;
                    }
                } else if (mode == 0 && this.stage == 7) {
                    // In table-only mode, closing the out-of-funds message returns to the main
                    // menu.
                    GameScreen.stopMusic();
                    this.canvas.pauseGame();
                    unloadScreen(12);
                    this.canvas.backToMenu();
                    GameCanvas.canvasState = 10;
                    this.canvas.startFire();
                    GameCanvas.repaintFrame();
                    this.canvas.resumeGame();
                    this.canvas.nextTrack = 0;
                } else {
                    // Any other close restores the stage, menu and cursor saved when the message
                    // opened. After the intro the saved menu is null, so the betting handler
                    // builds its own.
                    this.stage = this.returnStage;
                    this.menuOptions = this.savedMenu;
                    this.menuCursor = this.savedCursor;
                    this.resultLines = null;
                    this.menuActive = true;
                    this.lineScroll = 0;
                }
                this.canvas.stopLeft();
                GameCanvas.repaintFrame();
            }
        }
    }

    /**
     * Holds the empty option 6 for 50 frames, then returns to betting with dealPhase 3.
     */
    private void handleWait(int keys) {
        if (this.menuOptions == null) {
            this.menuOptions = new int[1];
            this.menuOptions[0] = 6;
            this.menuCursor = 0;
            this.frameCounter = 0;
        } else {
            if (this.frameCounter > 50) {
                this.stage = 0;
                this.menuOptions = null;
                this.dealPhase = 3;
            }
            this.frameCounter++;
        }
    }

    private void handleDealing(int keys) {
        // The first call of a turn builds the choice menu {16, 2, 3} for the hand in play, then
        // adds split (19) or removes double (3) according to the cards and the funds.
        if (this.menuOptions == null && (this.dealPhase == 1 || this.dealPhase == 0)) {
            this.menuActive = true;
            this.messageId = 122;
            this.menuOptions = new int[3];
            this.menuOptions[0] = 16;
            this.menuOptions[1] = 2;
            this.menuOptions[2] = 3;
            int handBet;
            int cardCount = -1;
            if (this.dealPhase == 0) {
                handBet = this.handOneBet;
                if (this.firstHand != null) {
                    cardCount = this.firstHand.length;
                }
            } else {
                handBet = this.handTwoBet;
                if (this.secondHand != null) {
                    cardCount = this.secondHand.length;
                }
            }
            // doubling needs two cards and enough money; a pair may also be split
            if (handBet <= (this.screen == 13 ? this.wager : this.player.balance) && cardCount == 2) {
                // cardRank makes tens and face cards equal, so a ten and a king can be split. The
                // affordability test compares the hand's stake with the funds.
                if (this.dealPhase == 0 && cardRank(this.firstHand[0]) == cardRank(this.firstHand[1]) && cardCount == 2 && this.secondHand == null) {
                    this.menuOptions = appendCard(this.menuOptions, 19);
                    this.splitPending = true;
                }
            } else {
                // removeValue returns the same array when 3 is already absent.
                this.menuOptions = removeValue(this.menuOptions, 3);
            }
            this.menuCursor = 0;
        } else {
            // pulse the outline of the active hand while split
            if (this.secondHand != null && (this.dealPhase == 0 || this.dealPhase == 1)) {
                // Example: from 32255 with step 5120 the colour climbs for six frames to 62975;
                // the seventh overshoots, is clamped at 65535, and the step turns negative.
                if (this.highlightColor != 0 && this.highlightColor != 4166710) {
                    this.highlightColor += this.highlightStep;
                    if (this.highlightColor < 32255) {
                        this.highlightStep = -this.highlightStep;
                        this.highlightColor = 32255;
                    } else if (this.highlightColor > 65535) {
                        this.highlightStep = -this.highlightStep;
                        this.highlightColor = 65535;
                    }
                } else {
                    this.highlightColor = 32255;
                    this.highlightStep = 5120;
                }
            }
            // No automatic step runs while the shoe is being rebuilt.
            if (this.deckBuilding) {
                return;
            }
            // Split stays on offer only until the first hand gets a third card or a split already
            // exists.
            if (this.splitPending && (this.firstHand.length > 2 || this.secondHand != null)) {
                this.menuOptions = removeValue(this.menuOptions, 19);
                this.splitPending = false;
            }
            if (this.dealPhase != 2 && this.dealPhase != 3) {
                if (this.dealPhase == 0) {
                    this.firstTotal = handValue(this.firstHand);
                    // A bust on the first hand settles an unsplit round, or passes play to the
                    // split hand; menuOptions is cleared so the menu is rebuilt for it.
                    if (this.firstTotal > 21) {
                        if (this.secondHand == null) {
                            this.dealPhase = 3;
                        } else {
                            renderHand(0);
                            this.dealPhase = 1;
                            this.menuOptions = null;
                        }
                    } else if (this.firstTotal == 21) {
                        // A 21 ends the choices: two cards unsplit settle as a natural, three or
                        // more go to the dealer, and with a split play passes to the second hand.
                        if (this.secondHand == null) {
                            if (this.firstHand.length == 2) {
                                this.dealPhase = 3;
                            } else {
                                this.dealPhase = 2;
                            }
                        } else {
                            this.dealPhase = 1;
                            renderHand(0);
                            this.menuOptions = null;
                        }
                    }
                } else if (this.dealPhase == 1) {
                    // A split hand that still holds one card is given its second card
                    // automatically.
                    if (this.secondHand.length == 1) {
                        applyAction(16);
                        renderHand(1);
                    }
                    this.secondTotal = handValue(this.secondHand);
                    // Second-hand bust: settle at once if the first hand also bust, otherwise let
                    // the dealer play against the first.
                    if (this.secondTotal > 21) {
                        if (this.firstTotal > 21) {
                            this.dealPhase = 3;
                        } else {
                            this.dealPhase = 2;
                        }
                        renderHand(1);
                    } else if (this.secondTotal == 21) {
                        // Before the dealer plays, the face-down card replaces the 99 placeholder.
                        if (this.dealerHand[1] == 99) {
                            this.dealerHand[1] = this.pendingCard;
                            renderHand(2);
                        }
                        this.dealPhase = 2;
                        renderHand(1);
                    }
                }
                // The chosen code runs through applyAction, with menuActive cleared until the next
                // choice is offered.
                if ((keys & 0x40) != 0) {
                    this.menuActive = false;
                    applyAction(this.menuOptions[this.menuCursor]);
                    GameCanvas.repaintFrame();
                }
            } else {
                if (this.menuActive) {
                    this.menuActive = false;
                }
                if (this.dealPhase == 2) {
                    // the dealer draws to 17
                    this.dealerTotal = handValue(this.dealerHand);
                    // The dealer draws below 17 unless both totals exceed 21. Without a split
                    // secondTotal stays 0, so only the 17 rule applies. Action 2 in dealPhase 2
                    // moves on to settlement.
                    if (this.dealerTotal < 17 && (this.firstTotal < 22 || this.secondTotal < 22)) {
                        if (this.dealerHand[1] == 99) {
                            this.dealerHand[1] = this.pendingCard;
                            renderHand(2);
                        } else {
                            applyAction(16);
                        }
                    } else {
                        applyAction(2);
                    }
                } else if (this.dealPhase == 3) {
                    // Settlement first reveals the face-down card. In career mode each finished
                    // round then counts as one step of the day.
                    if (this.dealerHand[1] == 99) {
                        this.dealerHand[1] = this.pendingCard;
                        renderHand(2);
                    }
                    if (mode == 1) {
                        dayProgress++;
                        if (dayProgress >= dayLimit) {
                            advanceWeek();
                        }
                        this.player.dayProgress = dayProgress;
                        updateClockHand();
                    }
                    int funds;
                    if (this.screen == 13) {
                        funds = this.wager;
                    } else {
                        funds = this.player.balance;
                    }
                    this.menuOptions = null;
                    this.dealerTotal = handValue(this.dealerHand);
                    this.firstTotal = handValue(this.firstHand);
                    this.secondTotal = handValue(this.secondHand);
                    // returned sums everything that goes back to the player, stakes included, so
                    // it can be compared with the total staked to classify the round.
                    int returned = 0;
                    // Against any dealer 21, only player hands that also total 21 get their stake
                    // back.
                    if (this.dealerTotal == 21) {
                        if (this.firstTotal == 21) {
                            funds += this.handOneBet;
                            returned += this.handOneBet;
                        }
                        if (this.firstHand != null && this.secondTotal == 21) {
                            funds += this.handTwoBet;
                            returned += this.handTwoBet;
                        }
                    } else {
                        if (this.firstTotal <= 21) {
                            if (this.firstTotal == 21 && this.firstHand.length == 2 && this.secondHand == null) {
                                // blackjack pays 3 to 2
                                funds += this.handOneBet * 2 + (this.handOneBet >> 1);
                                // Example: 1000 staked on a two-card 21 returns 2000 + 500 = 2500.
                                returned += this.handOneBet * 2 + (this.handOneBet >> 1);
                            } else if (this.dealerTotal <= 21) {
                                // Against a standing dealer, equal totals return the stake and
                                // higher totals return double. A dealer bust pays double to every
                                // hand still at 21 or under.
                                if (this.firstTotal == this.dealerTotal) {
                                    funds += this.handOneBet;
                                    returned += this.handOneBet;
                                } else if (this.firstTotal > this.dealerTotal) {
                                    funds += this.handOneBet * 2;
                                    returned += this.handOneBet * 2;
                                }
                            } else {
                                funds += this.handOneBet * 2;
                                returned += this.handOneBet * 2;
                            }
                        }
                        // The split hand settles by the same rules, except that it has no natural
                        // payout.
                        if (this.secondHand != null && this.secondTotal <= 21) {
                            if (this.dealerTotal <= 21) {
                                if (this.secondTotal == this.dealerTotal) {
                                    funds += this.handTwoBet;
                                    returned += this.handTwoBet;
                                }
                                if (this.secondTotal > this.dealerTotal) {
                                    funds += this.handTwoBet * 2;
                                    returned += this.handTwoBet * 2;
                                }
                            } else {
                                funds += this.handTwoBet * 2;
                                returned += this.handTwoBet * 2;
                            }
                        }
                    }
                    // Example: after a split with 1000 on each hand, one win (2000 back) and one
                    // loss give returned 2000, equal to the 2000 staked, so the round counts as a
                    // push.
                    if (returned > this.handOneBet + this.handTwoBet) {
                        this.outcome = 1;
                        this.player.wins++;
                    } else if (returned == this.handOneBet + this.handTwoBet) {
                        this.outcome = 2;
                        this.player.pushes++;
                    } else {
                        this.outcome = 3;
                        this.player.losses++;
                    }
                    // The offer table updates only the wager; the balance is restored when screen
                    // 14 settles.
                    if (this.screen == 13) {
                        this.wager = funds;
                    } else {
                        if (mode == 1) {
                            // In career mode at a normal table: when funds grew, locked venues
                            // whose cost is now covered unlock and raise an alert. In every other
                            // case, a venue whose unlock cost exceeds the funds is locked.
                            for (int v = 0; v < 6; v++) {
                                if (funds > this.player.balance && !this.player.venueUnlocked[v]) {
                                    if (funds >= this.venueUnlockCosts[v]) {
                                        this.player.venueUnlocked[v] = true;
                                        this.player.recordEvent(24, venueIds[v]);
                                        this.newLoanFlash = 60;
                                        this.alertCount++;
                                    }
                                } else if (funds < this.venueUnlockCosts[v]) {
                                    this.player.venueUnlocked[v] = false;
                                }
                            }
                        }
                        this.player.balance = funds;
                    }
                    this.handOneBet = 0;
                    this.handTwoBet = 0;
                    // Keeps the next stake affordable.
                    if (this.bet > funds) {
                        this.bet = funds;
                        updateBetText();
                    }
                    // Play goes on while funds cover the minimum bet. Otherwise a normal table
                    // shows message 145 in career mode or 146 in table-only mode and stops, while
                    // the offer table still shows the result so handleWinnings can close it.
                    if (funds > 0 && funds >= this.betLimits[0]) {
                        this.stage = 5;
                    } else if (!this.hasPendingLoan) {
                        if (mode == 1) {
                            this.messageId = 145;
                        } else {
                            this.messageId = 146;
                        }
                        this.resultLines = null;
                        this.stage = 7;
                        this.menuOptions = null;
                    } else {
                        this.stage = 5;
                    }
                }
            }
        }
    }

    /**
     * Carries out menu code action for the hand in play. Every money change goes through the local
     * funds, which is written back once at the end.
     */
    private void applyAction(int action) {
        int funds;
        if (this.screen == 13) {
            funds = this.wager;
        } else {
            funds = this.player.balance;
        }
        switch (action) {
            case 0:
                // initial deal, one card per animation step
                switch (this.dealStep) {
                    // Clears the previous round and animates the first card toward the player.
                    // nextAction stays 0, so each landing re-enters this switch with the next
                    // dealStep.
                    case 0:
                        if (mode == 1) {
                            this.canvas.stopLeft();
                        }
                        this.menuOptions = null;
                        this.menuCursor = 1;
                        this.secondHand = null;
                        this.secondHandImage = null;
                        this.secondTotal = 0;
                        this.firstHand = null;
                        this.dealerTotal = 0;
                        this.dealerHand = null;
                        this.dealerTotal = 0;
                        setAction(0, 0);
                        this.dealStep++;
                        break;
                    case 1:
                        // Fills the placeholder that setAction appended, then sends the next card
                        // toward the dealer.
                        this.firstHand[0] = nextCard();
                        renderHand(0);
                        setAction(0, 2);
                        this.dealStep++;
                        break;
                    case 2:
                        this.dealerHand[0] = nextCard();
                        renderHand(2);
                        setAction(0, 0);
                        this.dealStep++;
                        break;
                    case 3:
                        // dealToHand fills the second placeholder in the player's hand, and the
                        // last card heads for the dealer.
                        dealToHand(0);
                        renderHand(0);
                        setAction(0, 2);
                        this.dealStep++;
                        break;
                    case 4:
                        // the dealer's second card stays hidden (99) until revealed
                        this.pendingCard = nextCard();
                        this.dealerHand[1] = 99;
                        // The stake leaves funds only here, once all four cards are out.
                        this.handOneBet = this.bet;
                        funds -= this.handOneBet;
                        this.menuOptions = null;
                        // With the dealer hand [card, 99], handValue sees one card, and only an
                        // ace makes 11. An ace facing a player short of 21 opens insurance, which
                        // is skipped (dealPhase 2) when half the bet cannot be covered.
                        if (handValue(this.dealerHand) == 11 && handValue(this.firstHand) != 21) {
                            this.stage = 3;
                            if (this.bet >> 1 <= funds) {
                                this.dealPhase = 0;
                            } else {
                                this.insured = false;
                                this.dealPhase = 2;
                            }
                        } else {
                            // Without an ace showing, a dealer 21 is revealed and settled at once.
                            // Otherwise a player 21 settles, and anything else starts play on the
                            // first hand.
                            int[] dealerCards = {this.dealerHand[0], this.pendingCard};
                            this.stage = 1;
                            if (handValue(dealerCards) != 21) {
                                if (handValue(this.firstHand) == 21) {
                                    this.dealPhase = 3;
                                } else {
                                    this.dealPhase = 0;
                                }
                            } else {
                                this.dealerHand[1] = this.pendingCard;
                                this.pendingCard = 99;
                                this.dealPhase = 3;
                            }
                        }
                        renderHand(2);
                        renderHand(0);
                        this.dealStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Runs when a drawn card lands: it fills the placeholder on the hand for
                // dealPhase, and after the third card on a player hand the double option is
                // removed.
                switch (this.dealPhase) {
                    case 0:
                        dealToHand(0);
                        renderHand(0);
                        if (this.menuOptions != null && this.firstHand.length == 3) {
                            this.menuOptions = removeValue(this.menuOptions, 3);
                        }
                        this.menuCursor = 0;
                        this.menuActive = true;
                        break;
                    case 1:
                        dealToHand(1);
                        renderHand(1);
                        if (this.menuOptions != null && this.secondHand.length == 3) {
                            this.menuOptions = removeValue(this.menuOptions, 3);
                        }
                        this.menuCursor = 0;
                        this.menuActive = true;
                        break;
                    case 2:
                        dealToHand(2);
                        renderHand(2);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Standing on the first hand hands play to the dealer when unsplit. With a split
                // it moves the outline to the second hand and animates its next card. Standing on
                // the second hand, or in dealer play, moves one phase on.
                switch (this.dealPhase) {
                    case 0:
                        if (this.secondHand == null) {
                            this.dealPhase = 2;
                            this.menuOptions = null;
                            this.menuCursor = 0;
                            break;
                        }
                        renderHand(0);
                        this.menuCursor = 0;
                        this.dealPhase = 1;
                        this.highlightColor = 4166710;
                        setAction(1, 1);
                        renderHand(1);
                        this.menuActive = true;
                        this.menuOptions = null;
                        this.menuCursor = 0;
                        break;
                    case 1:
                        this.dealPhase = 2;
                        this.menuOptions = null;
                        this.menuCursor = 0;
                        renderHand(1);
                        break;
                    case 2:
                        this.dealPhase = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Double only starts the card animation; action 200 handles the money and the card
                // when it lands.
                this.menuOptions = null;
                this.menuCursor = 0;
                setAction(200, this.dealPhase);
                break;
            case 4:
                // deal the split cards back onto both hands
                switch (this.dealStep) {
                    case 0:
                        // Puts the pair back, one card per hand, then animates a new card to the
                        // first hand, and for a pair of aces to the second as well. nextAction
                        // stays 4, so the step below runs next.
                        this.secondHand[0] = this.swapCardA;
                        this.swapCardA = -1;
                        this.firstHand[0] = this.swapCardB;
                        this.swapCardB = -1;
                        renderHand(1);
                        setAction(4, 0);
                        // cardRank 11 marks an ace.
                        if (cardRank(this.firstHand[0]) == 11 && cardRank(this.secondHand[0]) == 11) {
                            setAction(4, 1);
                        }
                        this.dealStep++;
                        break;
                    case 1:
                        dealToHand(0);
                        renderHand(0);
                        // The split hand gets a stake equal to the first, taken from funds now; a
                        // 1000 stake leaves 2000 committed across both hands.
                        this.handTwoBet = this.handOneBet;
                        funds -= this.handTwoBet;
                        if (this.menuOptions != null) {
                            this.menuOptions = removeValue(this.menuOptions, 19);
                        }
                        this.splitPending = false;
                        this.menuCursor = 0;
                        // Split aces take one card each and go straight to the dealer. Other pairs
                        // return to the player's choices on the first hand.
                        if (cardRank(this.firstHand[0]) == 11 && cardRank(this.secondHand[0]) == 11) {
                            dealToHand(1);
                            renderHand(1);
                            this.dealPhase = 2;
                            this.menuOptions = null;
                        } else {
                            this.menuActive = true;
                        }
                        this.dealStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // Insurance costs half the first stake, so 1000 staked takes 500 more. dealPhase 2
                // makes handleInsuranceKeys check the face-down card next.
                this.menuOptions = null;
                this.menuCursor = 0;
                this.insured = true;
                funds -= this.handOneBet >> 1;
                this.insuranceBet = this.handOneBet >> 1;
                this.menuCursor = 0;
                this.dealPhase = 2;
                this.menuActive = true;
                break;
            case 7:
                // Refusing only moves on to the face-down check.
                this.menuOptions = null;
                this.menuCursor = 0;
                this.dealPhase = 2;
                break;
            case 16:
                // Animates a card back to the active hand; action 1 deals its value when it lands.
                this.menuOptions = null;
                this.menuCursor = 0;
                setAction(1, this.dealPhase);
                break;
            case 19: {
                // split the pair: animate both cards to their new positions
                this.menuOptions = null;
                this.menuCursor = 0;
                // Both hands restart as a single placeholder, so the two moving cards have a slot
                // to land in. swapCardA goes to the split hand, and swapCardB stays with the
                // first.
                this.secondHand = new int[1];
                this.secondHand[0] = -66;
                this.swapCardA = this.firstHand[1];
                this.swapCardB = this.firstHand[0];
                this.firstHand = new int[1];
                this.firstHand[0] = -66;
                this.highlightColor = 4166710;
                renderHand(0);
                renderHand(1);
                // Once both animations finish, action 4 puts the cards into the hands.
                this.nextAction = 4;
                AnimatedSprite toSplitHand = new AnimatedSprite(0);
                Image splitImage = Image.createImage(this.cardFront.width, this.cardFront.height);
                Graphics splitGraphics = splitImage.getGraphics();
                splitGraphics.setColor(4166710);
                splitGraphics.fillRect(0, 0, splitImage.getWidth(), splitImage.getHeight());
                drawCard(splitGraphics, this.swapCardA, 0, 0);
                toSplitHand.setFrame(new Sprite(splitImage));
                // Both cards start from the last-card position of the unsplit hand and end at the
                // left edge of the new hand centres, drawn on card-sized images filled with the
                // highlight colour.
                toSplitHand.start(this.handX + (this.firstHandWidth >> 1) - this.cardWidth, this.handY, this.splitX - (this.secondHandWidth >> 1), this.splitY, 5, 0);
                this.effects = appendEffect(this.effects, toSplitHand);
                AnimatedSprite toPlayerHand = new AnimatedSprite(0);
                Image playerImage = Image.createImage(this.cardFront.width, this.cardFront.height);
                Graphics playerGraphics = playerImage.getGraphics();
                playerGraphics.setColor(4166710);
                playerGraphics.fillRect(0, 0, playerImage.getWidth(), playerImage.getHeight());
                drawCard(playerGraphics, this.swapCardB, 0, 0);
                toPlayerHand.setFrame(new Sprite(playerImage));
                toPlayerHand.start(this.handX + (this.firstHandWidth >> 1) - this.cardWidth, this.handY, this.playerX - (this.firstHandWidth >> 1), this.playerY, 5, 0);
                this.effects = appendEffect(this.effects, toPlayerHand);
                break;
            }
            case 200:
                // double down: double the stake and take exactly one card
                switch (this.dealPhase) {
                    case 0:
                        // Example: with 1000 staked, another 1000 leaves funds and handOneBet
                        // becomes 2000; exactly one card follows. Unsplit, a bust settles and
                        // anything else goes to the dealer.
                        funds -= this.handOneBet;
                        this.handOneBet *= 2;
                        dealToHand(0);
                        this.firstTotal = handValue(this.firstHand);
                        renderHand(0);
                        this.menuCursor = 0;
                        if (this.secondHand == null) {
                            if (this.menuOptions != null) {
                                this.menuOptions = removeValue(this.menuOptions, 3);
                            }
                            if (this.firstTotal > 21) {
                                this.dealPhase = 3;
                                break;
                            }
                            this.dealPhase = 2;
                            break;
                        }
                        // With a split, doubling the first hand also deals to the second hand and
                        // moves play there.
                        dealToHand(1);
                        renderHand(1);
                        this.dealPhase = 1;
                        this.menuActive = true;
                        break;
                    case 1:
                        funds -= this.handTwoBet;
                        this.handTwoBet *= 2;
                        dealToHand(1);
                        renderHand(1);
                        this.secondTotal = handValue(this.secondHand);
                        this.dealPhase = 2;
                        if (this.menuOptions != null) {
                            this.menuOptions = removeValue(this.menuOptions, 3);
                        }
                        this.menuCursor = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Writes funds back to wager on the offer table or to the balance everywhere else, so
        // every code above shares one commit point.
        if (this.screen == 13) {
            this.wager = funds;
        } else {
            this.player.balance = funds;
        }
    }

    /**
     * Queues one card-back animation from just above the top centre of the screen to hand
     * handIndex, and sets the code to run when it lands. A -66 placeholder is appended first, so
     * the hand reserves the slot and its new width sets the target.
     */
    public void setAction(int action, int handIndex) {
        this.nextAction = action;
        int targetX;
        int targetY;
        switch (handIndex) {
            case 0:
                this.firstHand = appendCard(this.firstHand, -66);
                renderHand(0);
                if (this.secondHand == null) {
                    // The target is the left edge of the last card: centre + width / 2 -
                    // cardWidth. With centre 103 and two cards (46 wide), that is 103 + 23 - 32 =
                    // 94.
                    targetX = this.handX + (this.firstHandWidth >> 1) - this.cardWidth;
                    targetY = this.handY;
                    break;
                }
                targetX = this.playerX + (this.firstHandWidth >> 1) - this.cardWidth;
                targetY = this.playerY;
                break;
            case 1:
                this.secondHand = appendCard(this.secondHand, -66);
                renderHand(1);
                targetX = this.splitX + (this.secondHandWidth >> 1) - this.cardWidth;
                targetY = this.splitY;
                break;
            case 2:
                this.dealerHand = appendCard(this.dealerHand, -66);
                renderHand(2);
                targetX = this.dealerX + (this.dealerHandWidth >> 1) - this.cardWidth;
                targetY = this.dealerY;
                break;
            // Any other index only sets nextAction and queues nothing.
            default:
                return;
        }
        AnimatedSprite cardSprite = new AnimatedSprite(0);
        cardSprite.setFrame(this.cardBack);
        // The animation moves from (104, -10) to the placeholder's position.
        cardSprite.start(104, -10, targetX, targetY, 5, 0);
        this.effects = appendEffect(this.effects, cardSprite);
    }

    private Image newHandImage(int width, int cards) {
        return Image.createImage(width - 1, this.cardHeight);
    }

    /**
     * Screen-mode painter for the current screen; both table screens share paintTable.
     */
    private void paintScreen(Graphics graphics) {
        switch (this.screen) {
            case 8:
                paintMap(graphics);
                break;
            case 9:
                paintMenu(graphics);
                break;
            case 10:
            case 14:
                paintBank(graphics);
                break;
            case 12:
            case 13:
                paintTable(graphics);
                break;
            case 15:
                paintBlank(graphics);
                break;
            default:
                break;
        }
    }

    private void paintMap(Graphics graphics) {
        // Draws the map at the pan offset. Then, for each option, it draws the cursor marker, the
        // icon chosen by venue id, and badges: a lock on a locked venue beyond index 1, an alert
        // on the house, and the offer badge on this week's offer venue.
        graphics.setClip(this.panX, this.panY, 208 - this.panX, 208 - this.panY);
        this.mapBg.draw(graphics, this.panX, this.panY);
        if (this.menuOptions != null) {
            Sprite icon = null;
            for (int i = 0; i < this.menuOptions.length; i++) {
                if (this.menuCursor == i) {
                    this.marker.draw(graphics, GameScreen.buttonPositions[i][0] + this.panX, GameScreen.buttonPositions[i][1] + this.panY, 3);
                }
                if (venueIds[this.menuOptions[i]] == 0) {
                    icon = this.mapIcons[0];
                } else if (venueIds[this.menuOptions[i]] == 2) {
                    icon = this.mapIcons[7];
                } else if (venueIds[this.menuOptions[i]] == 3) {
                    icon = this.mapIcons[8];
                } else if (venueIds[this.menuOptions[i]] == 4) {
                    icon = this.mapIcons[1];
                } else if (venueIds[this.menuOptions[i]] == 5) {
                    icon = this.mapIcons[2];
                } else if (venueIds[this.menuOptions[i]] == 1) {
                    icon = this.mapIcons[3];
                }
                icon.draw(graphics, GameScreen.buttonPositions[i][0] + this.panX, GameScreen.buttonPositions[i][1] + this.panY, 3);
                if ((i > 1) && (!this.player.venueUnlocked[i])) {
                    this.smallIcons[1].draw(graphics, GameScreen.buttonPositions[i][0] + this.panX, GameScreen.buttonPositions[i][1] + this.panY);
                }
                if ((venueIds[this.menuOptions[i]] == 0) && (this.alertCount > 0)) {
                    this.smallIcons[0].draw(graphics, GameScreen.buttonPositions[i][0] + this.panX, GameScreen.buttonPositions[i][1] + this.panY);
                }
                if ((this.selectedLoan != null) && (venueIds[this.menuOptions[i]] == this.selectedLoan.venueId) && (week == this.selectedLoan.startWeek)) {
                    this.smallIcons[2].draw(graphics, GameScreen.buttonPositions[i][0] + this.panX, GameScreen.buttonPositions[i][1] + this.panY);
                }
            }
        }
        if (this.menuOptions != null) {
            // The soft key shows the selected venue's name.
            this.canvas.drawSoftKeys(graphics, venueNames[this.menuOptions[this.menuCursor]], true, this.menuCursor, this.menuOptions.length);
        }
    }

    /**
     * Builds the message box text from a header and a body chosen by textId; value fills in the
     * message-list texts that need a number or venue.
     */
    private void setResultText(int speaker, int textId, int value) {
        String body = null;
        // The speaker header is text 13 + speaker, and speaker 0 gives none. Message-list entries
        // (ids 0, 1, 2 and 24) replace it with a position such as "# 2/5", and id 8 replaces it
        // with the debt line.
        String header = speaker != 0 ? Main.getText(13 + speaker) + ":\n" : "";
        if (textId != 2 && textId != 1 && textId != 0 && textId != 24) {
            if (textId == 8) {
                header = Main.getText(119, new String[]{"" + this.player.loanDebt / 100}) + "\n";
            }
        } else {
            header = "# " + (this.entryIndex + 1) + "/" + this.player.messages.length + "\n";
        }
        switch (textId) {
            case 0:
                body = Main.getText(107, new String[]{"" + value});
                break;
            case 1:
                body = Main.getText(86, new String[]{"" + value / 100});
                break;
            case 2:
                body = Main.getText(81);
                break;
            case 3:
                body = Main.getText(87);
                break;
            case 4:
                body = Main.getText(92);
                break;
            case 5:
                body = Main.getText(91);
                break;
            case 6:
                body = Main.getText(93, new String[]{this.player.name});
                break;
            case 7:
                body = Main.getText(94, new String[]{this.player.name});
                break;
            case 8:
                body = Main.getText(120);
                break;
            case 9:
                body = Main.getText(114);
                break;
            case 10:
                body = Main.getText(115);
                break;
            case 11:
                body = Main.getText(117);
                break;
            case 12:
                body = Main.getText(118);
                break;
            case 13:
                body = Main.getText(116);
                break;
            case 14:
                body = Main.getText(111,
                        new String[]{this.player.name, "" + this.pendingLoan.reward / 100,
                                this.pendingLoan.prizeIndex > -1 ? Main.getText(112, new String[]{prizeNames[this.pendingLoan.prizeIndex]}) : ""});
                break;
            case 15:
                body = Main.getText(113, new String[]{this.player.name});
                break;
            case 16:
                body = Main.getText(108,
                        new String[]{"" + this.selectedLoan.cost / 100, "" + this.selectedLoan.reward / 100,
                                this.selectedLoan.prizeIndex > -1 ? Main.getText(109, new String[]{prizeNames[this.selectedLoan.prizeIndex]}) : ""});
                break;
            case 17:
                body = Main.getText(110);
                break;
            case 18:
                body = this.player.prizeCounts[0] + " x " + Main.getText(83);
                break;
            case 19:
                body = this.player.prizeCounts[1] + " x " + Main.getText(85);
                break;
            case 20:
                body = this.player.prizeCounts[2] + " x " + Main.getText(82);
                break;
            case 21:
                body = this.player.prizeCounts[3] + " x " + Main.getText(84);
                break;
            case 23:
                switch (this.venue) {
                    case 2:
                        body = Main.getText(95);
                        break;
                    case 3:
                        // A locked venue quotes its unlock cost and an unlocked one its minimum
                        // bet, both in whole units.
                        body = Main.getText(96, new String[]{"" + (this.player.venueUnlocked[3] ? this.venueLimits[3][0] / 100 : this.venueUnlockCosts[this.venue] / 100)});
                        break;
                    case 4:
                        body = Main.getText(97, new String[]{"" + (this.player.venueUnlocked[4] ? this.venueLimits[4][0] / 100 : this.venueUnlockCosts[this.venue] / 100)});
                        break;
                    case 5:
                        body = Main.getText(98, new String[]{"" + (this.player.venueUnlocked[5] ? this.venueLimits[5][0] / 100 : this.venueUnlockCosts[this.venue] / 100)});
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (value) {
                    case 3:
                        body = Main.getText(88, new String[]{venueNames[value]});
                        break;
                    case 4:
                        body = Main.getText(89, new String[]{venueNames[value]});
                        break;
                    case 5:
                        body = Main.getText(90, new String[]{this.player.name, venueNames[value]});
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Wrapped at 136 pixels, which leaves room for a portrait at the left of the box.
        this.messageLines = GameCanvas.wrapText(header + body, 136, GameScreen.smallFont);
        // Lines per box: 70 / (2 + font height + 1), so an 11-pixel font fits 5. The scroll resets
        // to the top.
        this.messageVisible = 70 / (this.messageLeading + GameScreen.smallFontHeight + 1);
        this.messageScroll = 0;
    }

    /**
     * House screen: the background, bottom-aligned, then either the three option icons with the
     * marker on the selected one, or the message box for prizes and messages. The soft-key label
     * comes from menuTitles, prizeNames or actionLabels.
     */
    private void paintMenu(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        this.houseBg.draw(graphics, 0, 208 - this.houseBg.height);
        String label = null;
        boolean showArrows = true;
        graphics.setColor(7686144);
        graphics.setFont(GameScreen.smallFont);
        if ((this.menuOptions != null) && (!this.inMessages) && (!this.inPrizeMenu)) {
            label = menuTitles[this.menuCursor];
            Sprite icon = null;
            for (int i = 0; i < this.menuOptions.length; i++) {
                if (this.menuCursor == i) {
                    this.marker.draw(graphics, GameScreen.arrowPositions[i][0] + this.menuOffsetX, GameScreen.arrowPositions[i][1] + this.menuOffsetY, 3);
                }
                if (menuIcons[this.menuOptions[i]] == 0) {
                    icon = this.mapIcons[5];
                } else if (menuIcons[this.menuOptions[i]] == 1) {
                    icon = this.mapIcons[4];
                } else if (menuIcons[this.menuOptions[i]] == 3) {
                    icon = this.mapIcons[6];
                }
                icon.draw(graphics, GameScreen.arrowPositions[i][0] + this.menuOffsetX, GameScreen.arrowPositions[i][1] + this.menuOffsetY, 3);
            }
        } else if (this.inPrizeMenu) {
            if ((this.menuOptions != null) && (this.menuOptions.length > 0)) {
                label = prizeNames[this.menuOptions[this.menuCursor]];
            }
            if (this.messageLines != null) {
                drawMessageBox(graphics, this.messageLines);
            }
        } else if (this.inMessages) {
            if ((this.menuOptions != null) && (this.menuOptions.length > 0)) {
                label = this.actionLabels[this.menuOptions[this.menuCursor]];

                // Arrows are hidden when only one message action exists.
                if (this.menuOptions.length <= 1) {
                    showArrows = false;
                }
            }
            if (this.messageLines != null) {
                drawMessageBox(graphics, this.messageLines);
            }
        }
        if (label != null) {
            this.canvas.drawSoftKeys(graphics, label, showArrows, this.menuCursor, this.menuOptions.length);
        }
    }

    /**
     * Draws up to messageVisible lines from messageScroll in a 194 by 70 box at (7, 78), stopping
     * after the last line, then the portrait and the scroll arrows.
     */
    public void drawMessageBox(Graphics graphics, String[] lines) {
        graphics.setColor(3351808);
        graphics.fillRoundRect(7, 78, 194, 70, 3, 3);
        graphics.setColor(16776936);
        graphics.setFont(GameScreen.smallFont);
        for (int i = 0; i < this.messageVisible; i++) {

            // Message entries are centred because they have no portrait; other text is
            // right-aligned at x 198, beside the portrait at (10, 80).
            if (this.inMessages) {
                graphics.drawString(this.messageLines[(this.messageScroll + i)], 208 >> 1, 79 + i * (this.messageLeading + GameScreen.smallFontHeight), 17);
            } else {
                graphics.drawString(lines[(this.messageScroll + i)], 208 - 10, 79 + i * (this.messageLeading + GameScreen.smallFontHeight), 24);
            }
            if (this.messageScroll + i + 1 >= lines.length) {
                break;
            }
        }
        // Portrait: the cashier at the bank, the cursor's prize icon in the house prize view,
        // otherwise the avatar frame of alternateVenue.
        if (venueIds[this.venue] == 1) {
            this.cashierBg.draw(graphics, 10, 80);
        } else if ((venueIds[this.venue] == 0) && (this.inPrizeMenu)) {
            this.prizeIcons[this.menuCursor].draw(graphics, 10, 80);
        } else if (!this.inMessages) {
            GameCanvas.avatars[this.alternateVenue].draw(graphics, 10, 80);
        }
        // The down arrow shows while lines remain below, and the up arrow while lines are scrolled
        // off the top.
        if ((this.messageLines.length > this.messageVisible) && (this.messageScroll + this.messageVisible < lines.length)) {
            GameCanvas.scrollArrows[0].draw(graphics, 208 >> 1, 150, 17);
        }
        if (this.messageScroll > 0) {
            GameCanvas.scrollArrows[1].draw(graphics, 208 >> 1, 76, 33);
        }
    }

    private void paintBlank(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
    }

    /**
     * Venue screens 10 and 14: the background, the message box and a soft key, with arrows only
     * when there is more than one option. Nothing is drawn until the background is loaded.
     */
    private void paintBank(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        if (this.venueBg == null) {
            return;
        }
        this.venueBg.draw(graphics, 0, 208 - this.venueBg.height);
        if (this.messageLines != null) {
            drawMessageBox(graphics, this.messageLines);
        }
        if (this.menuOptions != null) {
            this.canvas.drawSoftKeys(graphics, this.actionLabels[this.menuOptions[this.menuCursor]], 1 < this.menuOptions.length, this.menuCursor, this.menuOptions.length);
        }
    }

    /**
     * Draws the board, each hand at its position with its total beneath, the bet arrows and panel,
     * the soft keys, the help tip, and the panel for the current stage.
     */
    private void paintTable(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        this.boardSprite.draw(graphics, 0, this.tableTop);
        // When split, the second hand sits left at splitX and the first moves right to playerX,
        // and the hand in play gets the pulsing outline.
        if ((this.secondHand != null) && (this.secondHandImage != null)) {
            graphics.drawImage(this.secondHandImage, this.splitX, this.splitY, 17);
            if (this.dealPhase == 1) {
                graphics.setColor(this.highlightColor);
                graphics.drawRect(this.splitX - (this.secondHandWidth >> 1) - 1, this.splitY - 1, this.secondHandWidth + 1, this.cardHeight + 1);
            }
            if (handValue(this.secondHand) > 0) {
                GameCanvas.drawText(graphics, "" + handValue(this.secondHand), this.splitX, this.splitY + this.cardHeight, 17);
            }
            if ((this.firstHand != null) && (this.firstHandImage != null)) {
                graphics.drawImage(this.firstHandImage, this.playerX, this.playerY, 17);
                if (this.dealPhase == 0) {
                    graphics.setColor(this.highlightColor);
                    graphics.drawRect(this.playerX - (this.firstHandWidth >> 1) - 1, this.playerY - 1, this.firstHandWidth + 1, this.cardHeight + 1);
                }
                if (handValue(this.firstHand) > 0) {
                    GameCanvas.drawText(graphics, "" + handValue(this.firstHand), this.playerX, this.playerY + this.cardHeight, 17);
                }
            }
        } else if ((this.firstHand != null) && (this.firstHandImage != null)) {
            graphics.drawImage(this.firstHandImage, this.handX, this.handY, 17);
            if (handValue(this.firstHand) > 0) {
                GameCanvas.drawText(graphics, "" + handValue(this.firstHand), this.handX, this.handY + this.cardHeight, 17);
            }
        }
        if ((this.dealerHand != null) && (this.dealerHandImage != null)) {
            graphics.drawImage(this.dealerHandImage, this.dealerX, this.dealerY, 17);
            // The dealer's total counts only visible cards until the face-down one is revealed.
            if (handValue(this.dealerHand) > 0) {
                GameCanvas.drawText(graphics, "" + handValue(this.dealerHand), this.dealerX, this.dealerY + this.cardHeight, 17);
            }
        }
        if (this.stage == 0) {
            // While betting, frames 1 and 3 light an arrow while its timer runs; other stages show
            // frames 4 and 5.
            this.betArrows[this.leftArrowTimer > 0 ? 1 : 0].draw(graphics, this.panelX, 80);
            this.betArrows[this.rightArrowTimer > 0 ? 3 : 2].draw(graphics, this.panelX, 80 + this.betArrows[0].height + this.betPanel.height);
        } else {
            this.betArrows[4].draw(graphics, this.panelX, 80);
            this.betArrows[5].draw(graphics, this.panelX, 80 + this.betArrows[0].height + this.betPanel.height);
        }
        this.betPanel.draw(graphics, this.panelX, 80 + this.betArrows[0].height);
        graphics.setColor(3351808);
        graphics.setFont(GameScreen.smallFont);
        if (this.betText != null) {
            graphics.drawString(this.betText.toString(), this.panelX + this.statusOffset, 80 + this.statusY, 17);
        }
        // Soft keys are cleared while the shoe is being rebuilt.
        if ((this.menuOptions != null) && (this.menuOptions.length > 0) && (!this.deckBuilding)) {
            this.canvas.drawSoftKeys(graphics, this.actionLabels[this.menuOptions[this.menuCursor]], this.menuOptions.length > 1, this.menuCursor, this.menuOptions.length);
        } else {
            this.canvas.drawSoftKeys(graphics, null, false, 0, 0);
        }
        if (this.menuActive) {
            this.helpTip.draw(graphics, 208 - this.helpTip.width, this.tableTop + 2);
        }
        switch (this.stage) {
            case 2:
            case 5:
                if ((this.messageDone) && (this.popupLines != null)) {
                    GameCanvas.drawPanel(graphics, 39, 74, 130, 60);
                    graphics.setColor(16776936);
                    // Popup lines are centred vertically on y 104: three lines at 13 pixels each
                    // start at 104 - 19 = 85.
                    int top = 104 - (this.popupLines.length * (GameScreen.smallFontHeight + this.canvas.lineGap) >> 1);
                    for (int line = 0; line < this.popupLines.length; line++) {
                        graphics.drawString(this.popupLines[line], 104, top + line * (GameScreen.smallFontHeight + this.canvas.lineGap), 17);
                    }
                }
                break;
            case 7:
            case 17:
                if (this.resultLines != null) {
                    GameCanvas.drawPanel(graphics, 39, 74, 130, 60);
                    graphics.setColor(16776936);
                    int lineIndex = this.lineScroll;
                    // Shows at most visibleLines lines from lineScroll, with arrows when more
                    // lines remain above or below.
                    int rows = this.visibleLines > this.resultLines.length ? this.resultLines.length : this.visibleLines;
                    for (int row = 0; row < rows; row++) {
                        int rowY = 79 + row * (GameScreen.smallFontHeight + this.canvas.lineGap);
                        graphics.drawString(this.resultLines[lineIndex], 104, rowY + 2 + 3, 17);
                        lineIndex++;
                    }
                    if (this.resultLines.length > this.visibleLines) {
                        if (this.lineScroll > 0) {
                            GameCanvas.scrollArrows[1].draw(graphics, 104, 72, 33);
                        }
                        if (this.lineScroll < this.resultLines.length - this.visibleLines) {
                            GameCanvas.scrollArrows[0].draw(graphics, 104, 136, 17);
                        }
                    }
                }
                break;
            case 16:
                if (this.choiceLines != null) {
                    GameCanvas.drawPanel(graphics, 39, 74, 130, 60);
                    graphics.setColor(16776936);
                    int lineIndex = this.lineScroll;
                    int rows = this.visibleLines > this.choiceLines.length ? this.choiceLines.length : this.visibleLines;
                    for (int row = 0; row < rows; row++) {
                        int rowY = 79 + row * (GameScreen.smallFontHeight + this.canvas.lineGap);
                        graphics.drawString(this.choiceLines[lineIndex], 104, rowY + 2, 17);
                        lineIndex++;
                    }
                    if (this.choiceLines.length > this.visibleLines) {
                        if (this.lineScroll > 0) {
                            GameCanvas.scrollArrows[1].draw(graphics, 104, 72, 33);
                        }
                        if (this.lineScroll < this.choiceLines.length - this.visibleLines) {
                            GameCanvas.scrollArrows[0].draw(graphics, 104, 136, 17);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one card at (x, y): the face with suit and rank, the transparent placeholder for -66,
     * or the current card back for 99.
     */
    private void drawCard(Graphics graphics, int card, int x, int y) {
        // 99 is the dealer's hidden card, -66 an empty slot
        if (card != 99 && card != -66) {
            this.cardFront.draw(graphics, x, y);
            Sprite suit = null;
            // The suit follows the range of card: 0 to 12 hearts, 13 to 25 diamonds, 26 to 38
            // clubs, 39 to 51 spades.
            if (card >= 0 && card < 13) {
                suit = this.suitHearts;
            } else if (card >= 13 && card < 26) {
                suit = this.suitDiamonds;
            } else if (card >= 26 && card < 39) {
                suit = this.suitClubs;
            } else if (card >= 39 && card < 52) {
                suit = this.suitSpades;
            }
            // The suit is centred horizontally, with its top a third of its height above the
            // card's middle, and the rank goes 3 pixels in from the top-left corner.
            suit.draw(graphics, x + (this.cardWidth >> 1) - (suit.width >> 1), y + (this.cardHeight >> 1) - suit.height / 3);
            drawCardNumber(graphics, card % 13, x + 3, y + 3);
        } else if (card == -66) {
            this.transCard.draw(graphics, x, y);
        } else {
            this.cardBack.draw(graphics, x, y);
        }
    }
}
