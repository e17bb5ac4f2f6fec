/*
 * Stand-in for the trial-by-launches part of a billing library that no registry serves. It counts
 * launches in a record store of its own and reports expiry once more than TRIAL_LAUNCHES launches
 * have been made. Nothing here can pay, so it never reports a purchase.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialOnLaunches {

    static final int TRIAL_LAUNCHES = 5;
    static boolean checkedExpiration;

    /**
     * Counts this launch and answers true once the trial is over. A store that cannot be read
     * counts as expired.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        if (checkedExpiration) {
            return false;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("trial", true);
            byte[] count = {0};
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(count, 0, 1);
            } else {
                count = rs.getRecord(1);
            }
            if (count[0] <= TRIAL_LAUNCHES) {
                count[0]++;
            }
            rs.setRecord(1, count, 0, 1);
            rs.closeRecordStore();
            return count[0] > TRIAL_LAUNCHES;
        } catch (RecordStoreException ex) {
            return true;
        }
    }

    /**
     * Marks this run's check as made, so a later check in the same run counts no new launch.
     */
    public static void setIsCheckedExpiration() {
        checkedExpiration = true;
    }
}
