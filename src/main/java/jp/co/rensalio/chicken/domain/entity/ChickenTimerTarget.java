/*
 * Links one timer, given by its id bytes, to one device, given by its uuid. A flag tells whether
 * the timer is active on that device, and the link's own uuid identifies the link itself.
 */
package jp.co.rensalio.chicken.domain.entity;

import android.support.annotation.NonNull;

import java.util.UUID;

public class ChickenTimerTarget {

    @NonNull
    private String mUuid;

    @NonNull
    private byte[] mTimerId;

    @NonNull
    private String mChickenUuid;

    private boolean mIsActive;

    /**
     * Creating a new link draws a fresh random UUID string, while the other constructor keeps a
     * uuid that already exists.
     */
    public ChickenTimerTarget(@NonNull byte[] timerId, @NonNull String chickenUuid, boolean isActive) {
        mUuid = UUID.randomUUID().toString();
        // The timer id array is kept by reference, not copied.
        mTimerId = timerId;
        mChickenUuid = chickenUuid;
        mIsActive = isActive;
    }

    public ChickenTimerTarget(@NonNull String uuid, @NonNull byte[] timerId, @NonNull String chickenUuid, boolean isActive) {
        mUuid = uuid;
        mTimerId = timerId;
        mChickenUuid = chickenUuid;
        mIsActive = isActive;
    }

    // region Accessors

    @NonNull
    public String getUuid() {
        return mUuid;
    }

    public void setUuid(@NonNull String uuid) {
        mUuid = uuid;
    }

    @NonNull
    public byte[] getTimerId() {
        return mTimerId;
    }

    public void setTimerId(@NonNull byte[] timerid) {
        mTimerId = timerid;
    }

    @NonNull
    public String getChickenUuid() {
        return mChickenUuid;
    }

    public void setChickenUuid(@NonNull String chickenUuid) {
        mChickenUuid = chickenUuid;
    }

    /**
     * This is a flag for one device only; the timer's overall state is held separately in
     * ChickenTimer.
     */
    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean isActive) {
        mIsActive = isActive;
    }

    // endregion
}
