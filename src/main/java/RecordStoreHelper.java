/*
 * Keeps a high-score table in an RMS record store, where each record holds a UTF name followed by
 * an int score. The constructor opens or creates the store by name. getRecords reads all records
 * sorted by descending score into name/score rows, and addEntry stores a new score, first deleting
 * the lowest-scoring record once eight or more exist. The nested Entry class converts between
 * fields and record bytes in both directions. Exceptions are swallowed throughout, so a failed
 * open leaves the store null and later calls quietly do nothing or return an empty table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

    /**
     * Stays null if opening failed; every public method catches the resulting exception instead of
     * checking.
     */
    private RecordStore store;
    
    String name;

    public RecordStoreHelper(String name) {
        this.name = name;
        open();
    }
    
    private void open() {
        try {
			// Passing true creates the store on first use, so a new installation starts with an
			// empty table.
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
		}
	}

    public final String[][] getRecords() {
    	// Returned as is when enumeration fails, so callers get an empty array rather than null.
    	String[][] result = new String[0][0];
    	int i = 0;
    	// orders records by descending score
        RecordComparator cmp = new RecordComparator() {
			public final int compare(byte[] rec1, byte[] rec2) {
				// A record that cannot be parsed keeps score 0 and is ordered as if it scored
				// zero.
				int score1 = 0, score2 = 0;
				try {
					ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
					DataInputStream dis1 = new DataInputStream(bais1);
					ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
					DataInputStream dis2 = new DataInputStream(bais2);
					
					dis1.readUTF();
					score1 = dis1.readInt();
					
					dis2.readUTF();
					score2 = dis2.readInt();
					
					
					bais1.close();
					dis1.close();
					bais2.close();
					dis2.close();
				} catch (Exception e) {
				}
				
				if (score1 > score2)
					return RecordComparator.PRECEDES;
				else if (score1 < score2)
					return RecordComparator.FOLLOWS;
				else
					return RecordComparator.EQUIVALENT;
			}
        };
        
		
		try {
			RecordEnumeration re = store.enumerateRecords(null, cmp, false);
			// Rows have three slots but only the name and score columns are filled; the third
			// stays null.
			result = new String[re.numRecords()][3];
			while (re.hasNextElement()) {
				Entry entry = new Entry();
				entry.load(store, re.nextRecordId());
				result[i][0] = entry.name;
				// Concatenation turns the int into decimal text, e.g. 150 becomes "150".
				result[i][1] = "" + entry.score;
				i++;
			}
			re.destroy();
		} catch (Exception e) {
		}

        return result;
    }

    public final void addEntry(String name, int score) {
        try {
        	// with 8 or more records, the lowest-scoring one is removed first
        	if (store.getNumRecords() >= 8) {
                RecordComparator cmp = new RecordComparator() {
        			public final int compare(byte[] rec1, byte[] rec2) {
        				int score1 = 0, score2 = 0;
        				try {
        					ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
        					DataInputStream dis1 = new DataInputStream(bais1);
        					ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
        					DataInputStream dis2 = new DataInputStream(bais2);
        					
        					dis1.readUTF();
        					score1 = dis1.readInt();
        					
        					dis2.readUTF();
        					score2 = dis2.readInt();
        					
        					
        					bais1.close();
        					dis1.close();
        					bais2.close();
        					dis2.close();
        				} catch (Exception e) {
        				}
        				
        				if (score1 > score2)
        					return RecordComparator.PRECEDES;
        				else if (score1 < score2)
        					return RecordComparator.FOLLOWS;
        				else
        					return RecordComparator.EQUIVALENT;
        			}
                };
                
                // With descending order, the last id visited belongs to the lowest score, e.g.
                // scores 900 down to 200 leave lastId on the 200 record.
                RecordEnumeration re = store.enumerateRecords(null, cmp, false);
                int lastId = 0;
                while (re.hasNextElement()) {
                	lastId = re.nextRecordId();
                }
                re.destroy();
                
                // Deleting before saving keeps the table at eight: eight records drop to seven,
                // then the new entry makes eight again, even if the new score is lower than the
                // one removed.
                store.deleteRecord(lastId);
                
                Entry entry = new Entry();
                entry.name = name;
                entry.score = score;
                entry.save(store);
        	} else {
                Entry entry = new Entry();
                entry.name = name;
                entry.score = score;
                entry.save(store);
        	}
        	
        } catch (Exception e) {
        }
    }


    private static final class Entry {
        String name;
        int score;

        /**
         * Writes the UTF name then the int score; load and both comparators read in this same
         * order.
         */
        public final void save(RecordStore store) {
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeUTF(name);
                dos.writeInt(score);
                byte[] data = baos.toByteArray();
                store.addRecord(data, 0, data.length);
                baos.close();
                dos.close();
            } catch (Exception e) {
            }
        }

        /**
         * If reading fails, name and score keep their previous values (null and 0 for a fresh
         * Entry).
         */
        public final void load(RecordStore store, int id) {
            ByteArrayInputStream bis;
            DataInputStream dis;
            byte[] buf;
            try {
                buf = store.getRecord(id);
                bis = new ByteArrayInputStream(buf);
                dis = new DataInputStream(bis);
                name = dis.readUTF();
                score = dis.readInt();
                bis.close();
                dis.close();
            } catch (Exception e) {
            }
        }
    }

}
