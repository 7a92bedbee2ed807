/*
 * Persists game values in five record stores opened at construction. Ganu, Level and TotalBanana
 * hold decimal strings: each save appends a record, each load parses every record in order and
 * keeps the last, and each overwrite replaces record 1. Score and Banana hold one 4-byte
 * big-endian int per level at record id level + 1, appended in bulk and then read or replaced one
 * at a time. Every exception is swallowed, so a failed load returns the value its cache field
 * already held.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    private RecordStore ganuStore, totalBananaStore;
    public RecordStore levelStore, scoreStore, bananaStore;
    /**
     * Each cache keeps the last value read and starts at 0, which a load returns when its store is
     * empty or reading fails.
     */
    private int scoreCache, bananaCache, ganuCache, levelCache, totalBananaCache;

    public RecordStorage() {
        ganuStore = levelStore = scoreStore = bananaStore = totalBananaStore = null;
        try {
            // Passing true creates the store if it is missing. A failed open leaves the field
            // null, so later calls on that store hit the catch and do nothing or return their
            // cache.
            ganuStore = RecordStore.openRecordStore("Ganu", true);
        } catch (Exception ex) {
        }
        try {
            levelStore = RecordStore.openRecordStore("Level", true);
        } catch (Exception ex) {
        }
        try {
            scoreStore = RecordStore.openRecordStore("Score", true);
        } catch (Exception ex) {
        }
        try {
            bananaStore = RecordStore.openRecordStore("Banana", true);
        } catch (Exception ex) {
        }
        try {
            totalBananaStore = RecordStore.openRecordStore("TotalBanana", true);
        } catch (Exception ex) {
        }
    }

    public final synchronized void saveGanu(String s) {
        byte[] b = s.getBytes();
        try {
            ganuStore.addRecord(b, 0, b.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Record ids start at 1, and the 5-byte buffer grows to fit any longer record. For records "3"
     * and "7" the result is 7; a record that is not a number stops the loop and leaves the value
     * parsed before it.
     */
    public final int loadGanu() {
        try {
            byte[] b = new byte[5];
            for (int i = 1; i <= ganuStore.getNumRecords(); i++) {
                if (ganuStore.getRecordSize(i) > b.length) {
                    b = new byte[ganuStore.getRecordSize(i)];
                }
                int size = ganuStore.getRecord(i, b, 0);
                ganuCache = Integer.parseInt(new String(b, 0, size));
            }
        } catch (Exception ex) {
        }
        return ganuCache;
    }

    public final synchronized void saveLevel(String s) {
        byte[] b = s.getBytes();
        try {
            levelStore.addRecord(b, 0, b.length);
        } catch (Exception ex) {
        }
    }

    public final int loadLevel() {
        try {
            byte[] b = new byte[5];
            for (int i = 1; i <= levelStore.getNumRecords(); i++) {
                if (levelStore.getRecordSize(i) > b.length) {
                    b = new byte[levelStore.getRecordSize(i)];
                }
                int size = levelStore.getRecord(i, b, 0);
                levelCache = Integer.parseInt(new String(b, 0, size));
            }
        } catch (Exception ex) {
        }
        return levelCache;
    }

    /**
     * setRecord needs record 1 to exist, so an empty store ignores this write until saveLevel has
     * added one.
     */
    public final void overwriteLevel(String s) {
        byte[] b = s.getBytes();
        try {
            levelStore.setRecord(1, b, 0, b.length);
        } catch (Exception ex) {
        }
    }

    public final synchronized void saveTotalBanana(String s) {
        byte[] b = s.getBytes();
        try {
            totalBananaStore.addRecord(b, 0, b.length);
        } catch (Exception ex) {
        }
    }

    public final int loadTotalBanana() {
        try {
            byte[] b = new byte[5];
            for (int i = 1; i <= totalBananaStore.getNumRecords(); i++) {
                if (totalBananaStore.getRecordSize(i) > b.length) {
                    b = new byte[totalBananaStore.getRecordSize(i)];
                }
                int size = totalBananaStore.getRecord(i, b, 0);
                totalBananaCache = Integer.parseInt(new String(b, 0, size));
            }
        } catch (Exception ex) {
        }
        return totalBananaCache;
    }

    /**
     * As with overwriteLevel, this writes nothing until saveTotalBanana has created record 1.
     */
    public final void overwriteTotalBanana(String s) {
        byte[] b = s.getBytes();
        try {
            totalBananaStore.setRecord(1, b, 0, b.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Flushing, copying, then resetting the buffer makes each record exactly one 4-byte int. For
     * {120, 0}, records 1 and 2 hold 120 and 0 in an empty store; a second call appends after them
     * rather than replacing them.
     */
    public final void saveScores(int[] scores) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            for (int i = 0; i < scores.length; i++) {
                dout.writeInt(scores[i]);
                dout.flush();
                byte[] b = bout.toByteArray();
                scoreStore.addRecord(b, 0, b.length);
                bout.reset();
            }
            bout.close();
            dout.close();
        } catch (Exception ex) {
        }
    }

    /**
     * The stream wraps the buffer before getRecord fills it and reads that same array, so readInt
     * sees the copied bytes; level 0 reads record 1. A missing record, or one over 60 bytes,
     * throws and returns the cache.
     */
    public final int loadScore(int level) {
        try {
            byte[] b = new byte[60];
            ByteArrayInputStream bin = new ByteArrayInputStream(b);
            DataInputStream din = new DataInputStream(bin);
            scoreStore.getRecord(level + 1, b, 0);
            scoreCache = din.readInt();
            bin.reset();
            bin.close();
            din.close();
        } catch (Exception ex) {
        }
        return scoreCache;
    }

    /**
     * Replaces record level + 1 in place, so saveScores must have created that record first.
     */
    public final void setScore(int s, int level) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(s);
            dout.flush();
            byte[] b = bout.toByteArray();
            scoreStore.setRecord(level + 1, b, 0, b.length);
            bout.reset();
            bout.close();
            dout.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Same layout as saveScores: one 4-byte record per entry, appended.
     */
    public final void saveBananas(int[] bananas) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            for (int i = 0; i < bananas.length; i++) {
                dout.writeInt(bananas[i]);
                dout.flush();
                byte[] b = bout.toByteArray();
                bananaStore.addRecord(b, 0, b.length);
                bout.reset();
            }
            bout.close();
            dout.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads bananas the same way loadScore reads scores, also from record level + 1.
     */
    public final int loadBanana(int level) {
        try {
            byte[] b = new byte[60];
            ByteArrayInputStream bin = new ByteArrayInputStream(b);
            DataInputStream din = new DataInputStream(bin);
            bananaStore.getRecord(level + 1, b, 0);
            bananaCache = din.readInt();
            bin.reset();
            bin.close();
            din.close();
        } catch (Exception ex) {
        }
        return bananaCache;
    }

    public final void setBanana(int b, int level) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(b);
            dout.flush();
            byte[] barr = bout.toByteArray();
            bananaStore.setRecord(level + 1, barr, 0, barr.length);
            bout.reset();
            bout.close();
            dout.close();
        } catch (Exception ex) {
        }
    }
}
