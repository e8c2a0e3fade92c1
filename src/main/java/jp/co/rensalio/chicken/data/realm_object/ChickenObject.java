/*
 * Realm-stored record of one chicken, keyed by uuid, holding byte arrays for ids and a token plus
 * name, icon, movement, battery and ordering values. Lombok generates its accessors, and the
 * constructor sets starting values for every field except the byte arrays and uuid, which callers
 * must set. ChickenTimerTargetObject links to it, and the timer target store matches chickens by
 * this uuid.
 */
package jp.co.rensalio.chicken.data.realm_object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

public class ChickenObject extends RealmObject {
    @PrimaryKey @Getter @Setter
    private String uuid;

    @Getter @Setter
    private byte[] id;

    @Getter @Setter @Nullable
    private byte[] conflictId;

    @Getter @Setter
    private byte[] token;

    @Setter
    private String pAddress;

    @Getter @Setter
    private String name;

    @Getter @Setter
    private int iconRaw;

    @Getter @Setter
    private int runningDuration;

    @Getter @Setter
    private int positionRaw;

    @Getter @Setter
    private int movementRaw;

    @Getter @Setter
    private int revisionRaw;

    @Getter @Setter
    private int versionRaw;

    @Getter @Setter
    private int updateCount;

    @Getter @Setter
    private int displayOrder;

    @Getter @Setter
    private int batteryLevel;

    @Getter @Setter
    private long batteryLastSyncDate;

    @Getter @Setter
    private boolean reversed;

    public ChickenObject() {
        setPAddress("");
        setName("");
        setIconRaw(0);
        setRunningDuration(50);
        setPositionRaw(0);
        setMovementRaw(50);
        setVersionRaw(0);
        setRevisionRaw(0);
        // -1 for updateCount and batteryLevel lies outside the range of real counts and levels,
        // marking values not yet set.
        setUpdateCount(-1);
        // Integer.MAX_VALUE sorts a new chicken after any chicken with a smaller displayOrder when
        // ordered ascending.
        setDisplayOrder(Integer.MAX_VALUE);
        setBatteryLevel(-1);
        setBatteryLastSyncDate(0L);
        setReversed(false);
    }

    @NonNull
    public String getPAddress() {return pAddress == null ? "" : pAddress;}
}
