/*
 * Realm-stored timer record keyed by uuid: an id, an action type, a day-and-time schedule, an
 * expiry and a RealmList of ChickenTimerTargetObject entries naming the chickens it acts on.
 * Lombok generates the accessors.
 */
package jp.co.rensalio.chicken.data.realm_object;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

public class ChickenTimerObject extends RealmObject {
    @PrimaryKey @Getter @Setter
    private String uuid;

    @Getter @Setter
    private byte[] timerId;

    @Getter @Setter
    private int actionTypeRaw;

    @Getter @Setter
    private RealmList<ChickenTimerTargetObject> targets;

    @Getter @Setter
    private String name;

    @Getter @Setter
    private int weekDays;

    @Getter @Setter
    private int hour;

    @Getter @Setter
    private int minute;

    @Getter @Setter
    private int second;

    @Getter @Setter
    private int timeReferenceRaw;

    @Getter @Setter
    private long expireDate;

    public ChickenTimerObject() {
        // timerId starts as an empty array rather than null, while targets is left unset by the
        // constructor.
        setTimerId(new byte[0]);
        setActionTypeRaw(0);
        setName("");
        setWeekDays(0);
        setHour(0);
        setMinute(0);
        setSecond(0);
        setTimeReferenceRaw(0);
        setExpireDate(0L);
    }
}
