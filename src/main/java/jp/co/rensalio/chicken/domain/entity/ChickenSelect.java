/*
 * Holds a chicken as a selectable list entry: uuid, id, name, icon, connection state and battery
 * level, plus a selected flag. It is built either field by field or from a Chicken. After that it
 * is independent of the Chicken, except that both share the id array.
 */
package jp.co.rensalio.chicken.domain.entity;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;

public class ChickenSelect {
    private @NonNull String mUuid;
    private @NonNull byte[] mId;
    /**
     * Both constructors overwrite this default.
     */
    private @NonNull String mName = "";
    private @NonNull ChickenIcon mIcon;
    private @NonNull ConnectionState mState;
    private int mBatteryLevel;
    private boolean mIsSelected;

    public ChickenSelect(@NonNull String uuid, @NonNull byte[] id, @NonNull String name, @NonNull ChickenIcon icon, @NonNull ConnectionState state, int batteryLevel, boolean isSelected) {
        mUuid = uuid;
        mId = id;
        mName = name;
        mIcon = icon;
        mState = state;
        mBatteryLevel = batteryLevel;
        mIsSelected = isSelected;
    }

    /**
     * Copies the values at call time, so later setters on the chicken don't show here. The id
     * array is the same object, though, so changes to its bytes do.
     */
    public ChickenSelect(@NonNull Chicken chicken, boolean isSelected) {
        mUuid = chicken.getUuid();
        mId = chicken.getId();
        mName = chicken.getName();
        mIcon = chicken.getIcon();
        mState = chicken.getState();
        mBatteryLevel = chicken.getBatteryLevel();
        // Selection is the only field not taken from the chicken.
        mIsSelected = isSelected;
    }

    @NonNull
    public String getUuid() {
        return mUuid;
    }

    public void setUuid(@NonNull String uuid) {
        mUuid = uuid;
    }

    @NonNull
    public byte[] getId() {
        return mId;
    }

    public void setId(@NonNull byte[] id) {
        mId = id;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public void setName(@NonNull String name) {
        mName = name;
    }

    @NonNull
    public ChickenIcon getIcon() {
        return mIcon;
    }

    public void setIcon(@NonNull ChickenIcon icon) {
        mIcon = icon;
    }

    @NonNull
    public ConnectionState getState() {
        return mState;
    }

    public void setState(@NonNull ConnectionState state) {
        mState = state;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
