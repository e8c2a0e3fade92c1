/*
 * Holds one decoded status snapshot of a device: id bytes, firmware version and revision, pairing
 * flag, position, movement, a duration, a reference hour and minute, an update counter and an
 * authentication seed. The constructor takes raw integers and turns version, position and movement
 * into value objects. Every other field keeps the value passed in, with no range check. After
 * construction every field can be replaced through its setter, so the object is a mutable record
 * rather than a fixed reading.
 */
package jp.co.rensalio.chicken.domain.entity;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.value_object.ChickenMovement;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;

public class ChickenStatus {

    @NonNull
    private byte[] mId;

    @NonNull
    private FirmwareVersion mVersion;

    private int mRevision;

    private boolean mIsPaired;

    @NonNull
    private ChickenPosition mPosition;

    @NonNull
    private ChickenMovement mMovement;

    private int mDuration;

    private int mTimeRefHour;

    private int mTimeRefMin;

    private int mUpdateCount;

    @NonNull
    private byte[] mAuthSeed;

    /**
     * The id and authSeed arrays are stored by reference, not copied, so later writes by the
     * caller to those arrays show up here.
     */
    public ChickenStatus(@NonNull byte[] id, int version, int rev, boolean isPaired, int posValue, int movValue,
                         int dur, int refH, int refM, int updCount, @NonNull byte[] authSeed) {
        mId = id;
        mVersion = new FirmwareVersion(version);
        mRevision = rev;
        mIsPaired = isPaired;
        mPosition = ChickenPosition.fromRawValue(posValue);
        mMovement = ChickenMovement.fromRawValue(movValue);
        mDuration = dur;
        mTimeRefHour = refH;
        mTimeRefMin = refM;
        mUpdateCount = updCount;
        mAuthSeed = authSeed;
    }

    // region Accessors

    @NonNull
    public byte[] getId() {
        // Returns the stored array itself, so writing into it changes this status.
        return mId;
    }

    public void setId(@NonNull byte[] chickenID) {
        mId = chickenID;
    }

    @NonNull
    public FirmwareVersion getVersion() {
        return mVersion;
    }

    /**
     * Unlike the constructor, which builds the version from a raw int, this takes an already built
     * FirmwareVersion.
     */
    public void setVersion(@NonNull FirmwareVersion version) {
        mVersion = version;
    }

    public int getRevision() {
        return mRevision;
    }

    public void setRevision(int revision) {
        mRevision = revision;
    }

    public boolean isPaired() {
        return mIsPaired;
    }

    public void setPaired(boolean isPaired) {
        mIsPaired = isPaired;
    }

    @NonNull
    public ChickenPosition getPosition() {
        return mPosition;
    }

    /**
     * The position and movement setters take value objects; the raw-value conversion happens only
     * in the constructor.
     */
    public void setPosition(@NonNull ChickenPosition position) {
        mPosition = position;
    }

    @NonNull
    public ChickenMovement getMovement() {
        return mMovement;
    }

    public void setMovement(@NonNull ChickenMovement movement) {
        mMovement = movement;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getTimeRefHour() {
        return mTimeRefHour;
    }

    public void setTimeRefHour(int timeRefHour) {
        mTimeRefHour = timeRefHour;
    }

    public int getTimeRefMin() {
        return mTimeRefMin;
    }

    public void setTimeRefMin(int timeRefMin) {
        mTimeRefMin = timeRefMin;
    }

    public int getUpdateCount() {
        return mUpdateCount;
    }

    public void setUpdateCount(int updateCount) {
        mUpdateCount = updateCount;
    }

    @NonNull
    public byte[] getAuthSeed() {
        // Returns the stored seed array itself, so any write into it is seen by every holder of
        // this status.
        return mAuthSeed;
    }

    public void setAuthSeed(@NonNull byte[] authSeed) {
        mAuthSeed = authSeed;
    }

    // endregion
}
