/*
 * Holds one chicken as a mutable entity: identity (uuid, id bytes, peripheral address), name and
 * icon, token, motion settings, firmware, battery and connection state. There are three
 * constructors. One takes typed values, one takes raw ints that it decodes into value objects, and
 * one sets only a few fields and leaves the rest at their field defaults. cloneSelf builds an
 * independent copy through the raw-value constructor. equals compares a fixed subset of fields,
 * and equalsList applies it pairwise in list order.
 */
package jp.co.rensalio.chicken.domain.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ChickenMovement;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;
import jp.co.rensalio.chicken.util.app.ByteUtils;

public class Chicken {
    /**
     * Used by the minimal constructor; the other two constructors take an explicit duration.
     */
    public static final int DEFAULT_RUNNING_DURATION = 50;
    /**
     * Random by default, so the minimal constructor gives a fresh uuid; the other constructors
     * overwrite it.
     */
    private @NonNull String mUuid = UUID.randomUUID().toString();
    private @NonNull byte[] mId = new byte[0];
    private @Nullable byte[] mConflictedId = null;
    private @NonNull String mPAddress = "";
    private @NonNull String mPName = "";
    /**
     * Null only until a constructor runs; all three assign it, and getName and equals depend on it
     * being set.
     */
    private @Nullable String mName = null;
    private @NonNull ChickenIcon mIcon = ChickenIcon.NONE;
    private @NonNull byte[] mToken = new byte[0];
    private int mRunningDuration = DEFAULT_RUNNING_DURATION;
    private @NonNull ChickenPosition mPosition = ChickenPosition.NOT_CONFIGURED;
    private @NonNull ChickenMovement mMovement = ChickenMovement.MIDDLE_LOW_POWER;
    private @NonNull FirmwareVersion mVersion = FirmwareVersion.getNone();
    private int mRevision = 0;
    /**
     * Update count and battery level start at -1; the minimal constructor keeps -1 for both.
     */
    private int mUpdateCount = -1;
    /**
     * No constructor sets this; it stays at Integer.MAX_VALUE until setDisplayOrder, which is also
     * how cloneSelf copies it.
     */
    private int mDisplayOrder = Integer.MAX_VALUE;
    private int mBatteryLevel = -1;
    /**
     * Epoch time until the raw-value constructor or setBatteryLastSyncDate replaces it.
     */
    private @NonNull Date mBatteryLastSyncDate = new Date(0);
    private boolean mIsReversed = false;
    private boolean mHasUpdate = false;
    private @NonNull ConnectionState mState = ConnectionState.DISCONNECTED;
    /**
     * Each instance gets its own empty list; the raw-value constructor and the setter store the
     * caller's list itself, not a copy.
     */
    private @NonNull List<String> mRelatedTimerUuids = new ArrayList<>();

    /**
     * Conflicted id, pName, battery sync date, hasUpdate, display order and related timers keep
     * their field defaults here.
     */
    public Chicken(@NonNull String uuid, @NonNull byte[] id, @NonNull String pAddress, @NonNull String name, @NonNull ChickenIcon icon, @NonNull byte[] token, int runningDuration, @NonNull ChickenPosition position, @NonNull ChickenMovement movement, @NonNull FirmwareVersion version, int revision, int updateCount, int batteryLevel, boolean isReversed, @NonNull ConnectionState state) {
        // Values are stored as given, so the id and token arrays stay shared with the caller.
        mUuid = uuid;
        mId = id;
        mPAddress = pAddress;
        mName = name;
        mIcon = icon;
        mToken = token;
        mRunningDuration = runningDuration;
        mPosition = position;
        mMovement = movement;
        mVersion = version;
        mRevision = revision;
        mUpdateCount = updateCount;
        mBatteryLevel = batteryLevel;
        mIsReversed = isReversed;
        mState = state;
    }

    /**
     * Icon, position and movement are decoded with fromRawValue, the version is built from
     * versionRaw, and lastSyncDate is read as epoch milliseconds. cloneSelf builds its copy
     * through this constructor.
     */
    public Chicken(@NonNull String uuid, @NonNull byte[] id, @Nullable byte[] conflictedId, @NonNull String pAddress, @NonNull String name, int iconRaw, @NonNull byte[] token, int duration, int positionRaw, int movementRaw, int versionRaw, int rev, int updateCount, int batteryLevel, long lastSyncDate, boolean isReversed, boolean hasUpdate, @NonNull ConnectionState state, @NonNull List<String> relatedTimers) {
        mUuid = uuid;
        mId = id;
        mConflictedId = conflictedId;
        mPAddress = pAddress;
        mName = name;
        mIcon = ChickenIcon.fromRawValue(iconRaw);
        mToken = token;
        mRunningDuration = duration;
        mPosition = ChickenPosition.fromRawValue(positionRaw);
        mMovement = ChickenMovement.fromRawValue(movementRaw);
        mVersion = new FirmwareVersion(versionRaw);
        mRevision = rev;
        mUpdateCount = updateCount;
        mBatteryLevel = batteryLevel;
        mBatteryLastSyncDate = new Date(lastSyncDate);
        mIsReversed = isReversed;
        mHasUpdate = hasUpdate;
        mState = state;
        mRelatedTimerUuids = relatedTimers;
    }

    /**
     * Sets only id, name, icon, token and the reversed flag. As a result uuid is random, pAddress
     * and pName are empty, state is DISCONNECTED, duration is 50 and position is NOT_CONFIGURED.
     */
    public Chicken(@NonNull byte[] id, @NonNull String name, int iconRawValue, @NonNull byte[] token, boolean isReversed) {
        mId = id;
        mName = name;
        mIcon = ChickenIcon.fromRawValue(iconRawValue);
        mToken = token;
        mIsReversed = isReversed;
    }

    @NonNull
    public Chicken cloneSelf() {
        // Copies id, conflicted id, token, sync date and the timer list, so the clone shares no
        // mutable array, Date or list with this one. Version and state are rebuilt from their raw
        // values; pName and display order, which the constructor leaves out, are set after it.
        Chicken clone = new Chicken(
                getUuid(),
                getId().clone(),
                getConflictedId() == null ? null : getConflictedId().clone(),
                getPAddress(),
                getName(),
                getIcon().getRawValue(),
                getToken().clone(),
                getRunningDuration(),
                getPosition().getRawValue(),
                getMovement().getRawValue(),
                getVersion().getVersionRaw(),
                getRevision(),
                getUpdateCount(),
                getBatteryLevel(),
                getBatteryLastSyncDate().getTime(),
                isReversed(),
                hasUpdate(),
                ConnectionState.fromRawValue(getState().getRawValue()),
                new ArrayList<>(getRelatedTimerUuids())
        );
        clone.setPName(getPName());
        clone.setDisplayOrder(getDisplayOrder());
        return clone;
    }

    public @NonNull String getUuid() {
        return mUuid;
    }

    public void setUuid(@NonNull String uuid) {
        mUuid = uuid;
    }

    @NonNull
    public byte[] getId() {
        // Returns the live array, so writing into it changes this entity and what equals compares.
        return mId;
    }

    public void setId(@NonNull byte[] id) {
        mId = id;
    }

    @Nullable
    public byte[] getConflictedId() {
        return mConflictedId;
    }

    public void setConflictedId(@Nullable byte[] conflictedId) {
        mConflictedId = conflictedId;
    }

    @NonNull
    public String getPAddress() {
        return mPAddress;
    }

    public void setPAddress(@NonNull String pAddr) {
        mPAddress = pAddr;
    }

    @NonNull
    public String getPName() {
        return mPName;
    }

    public void setPName(@NonNull String pName) {
        mPName = pName;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public void setName(@NonNull String name) {
        mName = name;
    }

    public @NonNull ChickenIcon getIcon() {
        return mIcon;
    }

    public void setIcon(@NonNull ChickenIcon icon) {
        mIcon = icon;
    }

    @NonNull
    public byte[] getToken() {
        return mToken;
    }

    public void setToken(@NonNull byte[] token) {
        mToken = token;
    }

    public int getRunningDuration() {
        return mRunningDuration;
    }

    public void setRunningDuration(int duration) {
        mRunningDuration = duration;
    }

    public @NonNull ChickenPosition getPosition() {
        return mPosition;
    }

    public void setPosition(@NonNull ChickenPosition pos) {
        mPosition = pos;
    }

    public @NonNull ChickenMovement getMovement() {
        return mMovement;
    }

    public void setMovement(@NonNull ChickenMovement movement) {
        mMovement = movement;
    }

    @NonNull
    public FirmwareVersion getVersion() {
        return mVersion;
    }

    public void setVersion(@NonNull FirmwareVersion version) {
        mVersion = version;
    }

    public int getRevision() {
        return mRevision;
    }

    public void setRevision(int rev) {
        mRevision = rev;
    }

    public int getUpdateCount() {
        return mUpdateCount;
    }

    public void setUpdateCount(int updateCount) {
        mUpdateCount = updateCount;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        mDisplayOrder = displayOrder;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    @NonNull
    public Date getBatteryLastSyncDate() {
        return mBatteryLastSyncDate;
    }

    public void setBatteryLastSyncDate(@NonNull Date date) {
        mBatteryLastSyncDate = date;
    }

    public boolean isReversed() {
        return mIsReversed;
    }

    public void setReversed(boolean isReversed) {
        mIsReversed = isReversed;
    }

    public boolean hasUpdate() {
        return mHasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        mHasUpdate = hasUpdate;
    }

    @NonNull
    public ConnectionState getState() {
        return mState;
    }

    public void setState(@NonNull ConnectionState state) {
        mState = state;
    }

    @NonNull
    public List<String> getRelatedTimerUuids() {
        // Returns the live list, so changes through it show in this entity; a clone made earlier
        // holds its own copy.
        return mRelatedTimerUuids;
    }

    public void setRelatedTimerUuids(@NonNull List<String> relatedTimerUuids) {
        mRelatedTimerUuids = relatedTimerUuids;
    }

    /**
     * Sizes are checked first, so lists of different length return false without calling equals,
     * and two empty lists return true. Order matters: [a, b] and [b, a] match only if a equals b
     * on the compared fields.
     */
    public static boolean equalsList(@NonNull List<Chicken> lhs, @NonNull List<Chicken> rhs) {
        if (lhs.size() != rhs.size()) return false;
        for (int i = 0; i < lhs.size(); i++) {
            // Both elements are typed Chicken, so this call resolves to the equals(Chicken)
            // overload below, not to Object.equals.
            if (!lhs.get(i).equals(rhs.get(i))) return false;
        }
        return true;
    }

    // hasUpdate, updateCount, displayOrder, conflictedId, pName, runningDuration,
    // battery sync date and related timers are not compared
    public boolean equals(@NonNull Chicken other) {
        // This overloads equals(Object) rather than overriding it, and the class has no hashCode,
        // so collections and Objects.equals fall back to identity. Arrays are compared by content
        // through Arrays.equals, and the version by its raw int.
        return getUuid().equals(other.getUuid()) &&
                Arrays.equals(getId(), other.getId()) &&
                getPAddress().equals(other.getPAddress()) &&
                getName().equals(other.getName()) &&
                getIcon() == other.getIcon() &&
                Arrays.equals(getToken(), other.getToken()) &&
                getPosition() == other.getPosition() &&
                getMovement() == other.getMovement() &&
                getVersion().getVersionRaw() == other.getVersion().getVersionRaw() &&
                getRevision() == other.getRevision() &&
                getBatteryLevel() == other.getBatteryLevel() &&
                getState() == other.getState() &&
                isReversed() == other.isReversed();
    }

    @Override
    public String toString() {
        // Formats with the default locale; id and token go through ByteUtils.pretty, and the other
        // fields through their own toString.
        return String.format(Locale.getDefault(),
                "Chicken(uuid: %s, id: %s, name: %s, pAddr: %s, icon: %s, token: %s, state: %s)",
                getUuid(), ByteUtils.pretty(getId()), getName(), getPAddress(), getIcon(), ByteUtils.pretty(getToken()), getState());
    }
}
