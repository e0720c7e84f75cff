import javax.microedition.rms.RecordStore;

/**
 * Keeps ints in one record store; index i is record ID i + 1, as IDs start at 1. A store that
 * cannot be opened or read gives 0 for every value, like a new one.
 */
public class SaveStore {

    private RecordStore store;

    public SaveStore() {
        try {
            // true creates the store if it is missing. If opening fails, store stays null and
            // every call below ends in its catch.
            store = RecordStore.openRecordStore("HighwayRacing", true);
        } catch (Exception e) {
        }
    }

    // adds zero records until the store holds n; existing records are kept
    final void createRecords(int n) {
        try {
            while (store.getNumRecords() < n) {
                // Four zero bytes, so a new value reads as 0.
                store.addRecord(new byte[4], 0, 4);
            }
        } catch (Exception e) {
        }
    }

    int getValue(int index) {
        try {
            byte[] b = store.getRecord(index + 1);
            // High byte first: the bytes 0, 0, 1, 244 read as 500.
            return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
        } catch (Exception e) {
            return 0;
        }
    }

    final void setValue(int value, int index) {
        // Written high byte first, the order getValue reads back.
        byte[] b = {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
        try {
            store.setRecord(index + 1, b, 0, 4);
        } catch (Exception e) {
        }
    }
}
