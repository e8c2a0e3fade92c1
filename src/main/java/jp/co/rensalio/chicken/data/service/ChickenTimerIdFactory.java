/*
 * Hands out one-byte timer IDs from the 256 values 0 to 255 by keeping an ascending list of the
 * values not in use. setUp builds that list as the complement of the given used IDs. genNewId
 * takes a random free value, useId claims a named one, and reuseId puts one back. All of these
 * share mUnusedTimerIdVals, which stays empty after construction until setUp runs.
 */
package jp.co.rensalio.chicken.data.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.NoTimerVacancyInLocalException;
import jp.co.rensalio.chicken.util.app.ByteUtils;

public class ChickenTimerIdFactory {

  //<editor-fold desc="Constants">

  private static final String TAG = "ChickenTimerIdFactory";
  private static final int MAX_NUM_OF_TIMERS = 0x100;

  //</editor-fold>

  //<editor-fold desc="State Properties">

  /** Timer IDs that is not used by other timer. */
  private List<Integer> mUnusedTimerIdVals;

  //</editor-fold>

  //<editor-fold desc="Setup">

  public ChickenTimerIdFactory() {
    mUnusedTimerIdVals = new ArrayList<>();
  }

  public void setUp(@NonNull List<byte[]> usedTimerIds) {
    List<Integer> usedIdVals = new ArrayList<>(MAX_NUM_OF_TIMERS);
    for(byte[] usedId : usedTimerIds) {
      if(usedId.length != 1) {
        Log.w(TAG, "Invalid Used Timer ID: " + ByteUtils.pretty(usedId));
        continue;
      }
      // Masking turns the signed byte into 0..255; for example, byte -16 gives 240.
      usedIdVals.add(usedId[0] & 0xFF);
    }
    sort(usedIdVals);

    List<Integer> unusedIdVals = new ArrayList<>(usedIdVals.size());
    // Walks 0..255 against the sorted used list, dropping its head on a match. For example, used
    // [3, 1] sorts to [1, 3] and leaves 0, 2 and 4..255 free. A duplicate used value stays at the
    // head without matching again, so every later value is still added.
    for(int i = 0; i < MAX_NUM_OF_TIMERS; i++) {
      if(usedIdVals.isEmpty()) {
        unusedIdVals.add(i);
        continue;
      }

      int used = usedIdVals.get(0);
      if(i == used) {
        usedIdVals.remove(0);
        continue;
      }

      unusedIdVals.add(i);
    }

    mUnusedTimerIdVals = unusedIdVals;
  }

  //</editor-fold>

  //<editor-fold desc="Public API">

  public List<Integer> getUnusedTimerIdVals() {
    // Returns the internal list rather than a copy, so a caller's changes alter the factory's
    // pool.
    return mUnusedTimerIdVals;
  }

  public boolean hasUnusedTimerId() {
    return !mUnusedTimerIdVals.isEmpty();
  }

  //</editor-fold>

  //<editor-fold desc="Factory API">

  public byte[] genNewId() throws InternalException {
    TimerIdSet set = genNewTimerIdVal();

    if(set == null) {
      throw new NoTimerVacancyInLocalException();
    }

    // set.index is an int, so this removes by position, at the slot picked in genNewTimerIdVal.
    mUnusedTimerIdVals.remove(set.index);

    return set.id;
  }

  @Nullable
  public byte[] useId(byte[] id) {
    if(id == null || id.length != 1) {
      Log.w(TAG, "Invalid timer id: " + ByteUtils.pretty(id));
      return null;
    }

    int idVal = id[0] & 0xFF;
    for(int i = 0; i < mUnusedTimerIdVals.size(); i++) {
      // The Integer unboxes against the int idVal, so values are compared, not references. Null is
      // returned when the ID is invalid or already taken.
      if(mUnusedTimerIdVals.get(i) == idVal) {
        mUnusedTimerIdVals.remove(i);
        return id;
      }
    }

    return null;
  }

  public void reuseId(byte[] id) {
    if(id == null || id.length != 1) {
      Log.w(TAG, "Invalid timer id: " + ByteUtils.pretty(id));
      return;
    }

    int idVal = id[0] & 0xFF;
    mUnusedTimerIdVals.add(idVal);
    sort(mUnusedTimerIdVals);
  }

  //</editor-fold>

  //<editor-fold desc="Helper">

  private void sort(List<Integer> alist) {
    // Subtraction cannot overflow because every value is within 0..255.
    Collections.sort(alist, (o1, o2) -> o1 - o2);
  }

  @Nullable
  private TimerIdSet genNewTimerIdVal() {
    if(mUnusedTimerIdVals.isEmpty()) {
      return null;
    }

    int index = new Random().nextInt(mUnusedTimerIdVals.size());

    // Unboxes, then narrows to a byte; for example, 200 is stored as -56, and & 0xFF turns it back
    // into 200.
    byte id = (byte) (int) mUnusedTimerIdVals.get(index);
    return new TimerIdSet(new byte[]{ id }, index);
  }

  //</editor-fold>

  //<editor-fold desc="Inner Class">

  private static class TimerIdSet {
    byte[] id;
    /**
     * Position of id in mUnusedTimerIdVals, valid only until that list changes.
     */
    int index;

    TimerIdSet(byte[] id, int index) {
      this.id = id;
      this.index = index;
    }
  }

  //</editor-fold>

}
