/*
 * Holds one player's career: money, loan, week, results, unlocked venues, an inbox of messages and
 * the offered challenges. save writes all of it with a DataOutputStream into record 1 of the
 * store, and load reads the same fields back in the same order, so the two must change together.
 * recordEvent and removeMessage replace the inbox with a copy one row longer or shorter. An empty
 * inbox and an empty loan list are both null, not zero-length arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The player of a career (or of a quick game), kept in the record store "career".
public class PlayerData {

    public static final String STORE = "career";

    public String name = "";
    public int week = 0;
    public int dayProgress = 0;
    public int balance = 50000;
    public int loanDebt = 0;
    /**
     * -1 means no loan is open, as for a new player.
     */
    public int loanWeek = -1;
    public int currentVenue = 0;
    public int wins, pushes, losses;
    public int loansRepaid, loansDefaulted;
    /**
     * Six venues, of which the first three start open.
     */
    public boolean[] venueUnlocked = {true, true, true, false, false, false};
    // the message inbox: rows of {textId, value, unread}
    public int[][] messages = null;
    // trophies won
    public int[] prizeCounts = new int[4];
    public LoanOffer[] loans = null;

    public void recordEvent(int textId, int value) {
        // Appends one row marked unread (third value 1). The array is copied one row longer on
        // each call.
        int count = messages == null ? 0 : messages.length;
        int[][] grown = new int[count + 1][];
        if (count > 0) {
            System.arraycopy(messages, 0, grown, 0, count);
        }
        grown[count] = new int[]{textId, value, 1};
        messages = grown;
    }

    public void removeMessage(int index) {
        // index must lie within the inbox. Removing the only message sets the inbox back to null,
        // which save writes as zero messages.
        if (messages.length == 1) {
            messages = null;
            return;
        }
        int[][] shrunk = new int[messages.length - 1][];
        // Rows before index are copied as they are and rows after it move down by one: removing
        // index 1 of 3 keeps row 0 and moves row 2 into slot 1.
        System.arraycopy(messages, 0, shrunk, 0, index);
        System.arraycopy(messages, index + 1, shrunk, index, shrunk.length - index);
        messages = shrunk;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            // This order is the record format; load reads the fields back in exactly this order.
            int[] values = {week, dayProgress, balance, loanDebt, loanWeek, currentVenue, wins, pushes, losses, loansRepaid, loansDefaulted,
                    prizeCounts[0], prizeCounts[1], prizeCounts[2], prizeCounts[3]};
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int i = 0; i < venueUnlocked.length; i++) {
                out.writeBoolean(venueUnlocked[i]);
            }
            // Each count is written before its rows so that load knows how many to read; null is
            // written as 0.
            out.writeInt(messages == null ? 0 : messages.length);
            for (int i = 0; messages != null && i < messages.length; i++) {
                out.writeInt(messages[i][0]);
                out.writeInt(messages[i][1]);
                out.writeInt(messages[i][2]);
            }
            out.writeInt(loans == null ? 0 : loans.length);
            for (int i = 0; loans != null && i < loans.length; i++) {
                LoanOffer l = loans[i];
                int[] loan = {l.venueId, l.prizeIndex, l.reward, l.cost, l.payout, l.threshold, l.startWeek, l.duration};
                for (int j = 0; j < loan.length; j++) {
                    out.writeInt(loan[j]);
                }
            }
            byte[] data = bytes.toByteArray();
            // The store holds a single record. The first save adds it, which gets id 1 in a new
            // store, and later saves overwrite record 1.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // The store is closed even when writing fails.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Failures are only printed; the caller is not told that the save failed.
            e.printStackTrace();
        }
    }

    // the saved career, or null where none is saved
    public static PlayerData load() {
        try {
            // Opening with create set to true means a first run makes an empty store, and load
            // returns null.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            PlayerData p = new PlayerData();
            p.name = in.readUTF();
            p.week = in.readInt();
            p.dayProgress = in.readInt();
            p.balance = in.readInt();
            p.loanDebt = in.readInt();
            p.loanWeek = in.readInt();
            p.currentVenue = in.readInt();
            p.wins = in.readInt();
            p.pushes = in.readInt();
            p.losses = in.readInt();
            p.loansRepaid = in.readInt();
            p.loansDefaulted = in.readInt();
            for (int i = 0; i < p.prizeCounts.length; i++) {
                p.prizeCounts[i] = in.readInt();
            }
            for (int i = 0; i < p.venueUnlocked.length; i++) {
                p.venueUnlocked[i] = in.readBoolean();
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                p.recordEvent(in.readInt(), in.readInt());
                // recordEvent rebuilds each row as unread, so the stored read flag is written back
                // over it afterwards.
                p.messages[i][2] = in.readInt();
            }
            count = in.readInt();
            // Zero loans load as null, the same as for a new player.
            p.loans = count == 0 ? null : new LoanOffer[count];
            for (int i = 0; i < count; i++) {
                p.loans[i] = new LoanOffer(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
            }
            return p;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
