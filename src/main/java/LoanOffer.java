// A challenge: pay cost, play payout in chips for duration weeks from startWeek,
// reach threshold to win reward (and BlackjackScreen.prizeNames[prizeIndex] when > -1).
public class LoanOffer {

    /**
     * Loans are written and read in this field order, from venueId to duration.
     */
    public int venueId;
    public int prizeIndex;
    public int reward;
    public int cost;
    public int payout;
    public int threshold;
    public int startWeek;
    public int duration;

    public LoanOffer(int venueId, int prizeIndex, int reward, int cost, int payout, int threshold, int startWeek, int duration) {
        this.venueId = venueId;
        this.prizeIndex = prizeIndex;
        this.reward = reward;
        this.cost = cost;
        this.payout = payout;
        this.threshold = threshold;
        this.startWeek = startWeek;
        this.duration = duration;
    }

    /**
     * A field-by-field copy of int values, so changing the copy leaves the other offer as it was.
     */
    public LoanOffer(LoanOffer other) {
        this(other.venueId, other.prizeIndex, other.reward, other.cost, other.payout, other.threshold, other.startWeek, other.duration);
    }
}
