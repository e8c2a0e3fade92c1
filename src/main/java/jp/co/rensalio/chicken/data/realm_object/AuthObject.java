/*
 * Realm-stored record of a device-type auth entry: a uuid key, a raw auth type and a token byte
 * array.
 */
package jp.co.rensalio.chicken.data.realm_object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

public class AuthObject extends RealmObject {
    public static final int AUTH_TYPE_DEVICE = 1;

    @PrimaryKey @Getter @Setter
    private String uuid;

    @Getter @Setter
    private int authTypeRaw;

    @Getter @Setter
    private byte[] token;

    public AuthObject() {
        // AUTH_TYPE_DEVICE is the only type defined here, so it is the default for every new
        // record.
        setAuthTypeRaw(AUTH_TYPE_DEVICE);
    }
}
