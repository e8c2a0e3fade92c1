/*
 * Realm-stored link between one ChickenObject and an active flag, keyed by uuid; timers hold these
 * in their targets list.
 */
package jp.co.rensalio.chicken.data.realm_object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

public class ChickenTimerTargetObject extends RealmObject {
    @PrimaryKey @Getter @Setter
    private String uuid;

    @Getter @Setter
    private ChickenObject chickenObject;

    @Getter @Setter
    private boolean active;

    public ChickenTimerTargetObject() {
    }

    public ChickenTimerTargetObject(ChickenObject chickenObject, boolean active) {
        setChickenObject(chickenObject);
        setActive(active);
    }
}
