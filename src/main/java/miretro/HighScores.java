/*
 * Keeps five high scores and the sound, vibrate and difficulty settings in record 1 of the "rms"
 * record store as five ints, two booleans and a byte. load creates that record from the current
 * fields when the store is empty and otherwise reads them back; save rewrites it, and addScore
 * inserts a score in descending order and saves. Record store and I/O exceptions are caught and
 * dropped.
 */
package miretro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScores {

    /**
     * Kept in descending order by addScore; index 0 is the best.
     */
    int[] scores;
    boolean soundEnabled;
    boolean vibrateEnabled;
    byte difficulty;
    
    public HighScores(){
        scores = new int[5];
    }
    
    public void load() {

        RecordStore rs = null;

        try {

            rs = RecordStore.openRecordStore("rms", true);          

            // On first run the record holds whatever the fields hold, zeros and false for a new
            // object; as the store's first record it gets ID 1, which save later overwrites.
            if (rs.getNumRecords() <= 0) { //create

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                
                for (int i = 0; i < scores.length; ++i) {
                    dos.writeInt(scores[i]);
                }
                                
                // The write order here and in save must match the read order in load.
                dos.writeBoolean(soundEnabled);
                dos.writeBoolean(vibrateEnabled);
                dos.writeByte(difficulty);
                dos.flush();

                byte[] array = os.toByteArray();

                rs.addRecord(array, 0, array.length);

                dos.close();
                dos = null;
                array = null;

                rs.closeRecordStore();
                return;

            } else { //exists, fill

                byte[] array = rs.getRecord(1);

                ByteArrayInputStream is =
                        new ByteArrayInputStream(array);

                DataInputStream dis = new DataInputStream(is);
                
                for (int i = 0; i < scores.length; ++i) {
                    
                    scores[i] = dis.readInt();
                }
                
                soundEnabled = dis.readBoolean();
                vibrateEnabled = dis.readBoolean();
                difficulty = dis.readByte();
                
                dis.close();
                dis = null;
                array = null;                

                rs.closeRecordStore();
            }

        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
    }

    public void save(){
    
        RecordStore rs = null;

        try {

            rs = RecordStore.openRecordStore("rms", true);            

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            
            for (int i = 0; i < scores.length; ++i) {               
                dos.writeInt(scores[i]);
            }
            
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrateEnabled);
            dos.writeByte(difficulty);
            dos.flush();

            byte[] array = os.toByteArray();
            
            // setRecord overwrites record 1 in place, so save relies on load having created it.
            rs.setRecord(1, array, 0, array.length);               

            dos.close();
            dos = null;
            array = null;

            rs.closeRecordStore();

        } catch (RecordStoreException ex) {
            // A failed setRecord leaves the store open.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        } catch (IOException ex) {
        }
    }

    /**
     * The first slot whose score is at most newScore takes it, lower ones shift down and the fifth
     * drops; e.g. [500,300,300,100,0] with 300 becomes [500,300,300,300,100]. vibrateEnabled is
     * stored only when the score enters the table.
     */
    public void addScore(int newScore, boolean vibrate) {

        vibrateEnabled = vibrate;
        
        for (int i = 0; i < 5; i++) {
            if (newScore >= scores[i]) {
                for (int j = 4; j > i; --j) {
                    scores[j] = scores[j - 1];
                }                
                scores[i] = newScore;
                save();
                return;
            }

        }
    }
    
}
