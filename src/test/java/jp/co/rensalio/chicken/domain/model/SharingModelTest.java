/*
 * Runs SharingModel round trips on the app's Container under Robolectric, with chickens written
 * straight into Realm and ChickenModel refreshed to load them. A code is generated for one
 * chicken, the model is cleared with _cleanUp, and the code is then applied. The generated,
 * applied and error streams are collected into lists for the assertions. The first test also
 * checks that a code changed in one character is rejected and adds nothing. The second checks that
 * a shared chicken whose id is already taken comes back under a new id, with the taken one kept as
 * its conflicted id.
 */
package jp.co.rensalio.chicken.domain.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.sharing.InternalSharingException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingInvalidDataException;
import jp.co.rensalio.chicken.domain.value_object.SharingValue;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharingModelTest {

    @Test
    public void sharedCodeBringsTheChickenBackAndAGarbledCodeIsRejected() {
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        SharingModel sharing = container.getSharingModel();
        ChickenModel chickenModel = container.getChickenModel();
        // A token with only its last byte set, compared byte for byte after the round trip.
        byte[] token = new byte[16];
        token[15] = 9;
        // The last argument is what isReversed reports, and it is checked after the round trip.
        Chicken shared = new Chicken(new byte[]{9, 8, 7, 6}, "Kitchen", 0, token, true);
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(shared, realm);
        }
        // Loads the stored record into the model's chicken list.
        chickenModel.refreshAll();
        List<String> codes = new ArrayList<>();
        List<SharingValue> applied = new ArrayList<>();
        List<InternalSharingException> errors = new ArrayList<>();
        sharing.getGenerated().subscribe(codes::add);
        sharing.getApplied().subscribe(applied::add);
        sharing.getApplyError().subscribe(errors::add);

        sharing.generateEncryptedString(Collections.singletonList(shared.getUuid()));
        // Clears the model, so only applying the code can bring the chicken back.
        chickenModel._cleanUp();
        String code = codes.get(0);
        char last = code.charAt(code.length() - 1);
        // The final character becomes '1' if it was '0', and '0' otherwise, so the code differs
        // from the real one in exactly one place.
        sharing.applyEncryptedString(code.substring(0, code.length() - 1) + (last == '0' ? '1' : '0'));

        // The garbled code yields exactly one SharingInvalidDataException and leaves the list
        // empty.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof SharingInvalidDataException);
        assertTrue(chickenModel.getChickens().getValue().isEmpty());

        sharing.applyEncryptedString(code);

        // The applied chicken keeps its id, name, token and reversed flag, and it is back in the
        // model.
        Chicken received = applied.get(0).getChickens().get(0);
        assertArrayEquals(shared.getId(), received.getId());
        assertEquals("Kitchen", received.getName());
        assertArrayEquals(token, received.getToken());
        assertTrue(received.isReversed());
        assertEquals(1, chickenModel.getChickens().getValue().size());
    }

    @Test
    public void aSharedChickenWhoseIdIsTakenComesBackAsACopyUnderANewId() {
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        SharingModel sharing = container.getSharingModel();
        ChickenModel chickenModel = container.getChickenModel();
        byte[] id = {1, 2, 3, 4};
        Chicken theirs = new Chicken(id, "Theirs", 0, new byte[16], false);
        // Has the same id as theirs, but a different name and token.
        Chicken mine = new Chicken(id, "Mine", 0, new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, false);
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(theirs, realm);
        }
        chickenModel.refreshAll();
        List<String> codes = new ArrayList<>();
        List<SharingValue> applied = new ArrayList<>();
        sharing.getGenerated().subscribe(codes::add);
        sharing.getApplied().subscribe(applied::add);
        sharing.generateEncryptedString(Collections.singletonList(theirs.getUuid()));
        // After the code is made, the model is cleared and mine is stored under the same id, so
        // the applied chicken collides with it.
        chickenModel._cleanUp();
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(mine, realm);
        }

        sharing.applyEncryptedString(codes.get(0));

        // The copy keeps theirs' name and records the taken id as its conflicted id, while its own
        // id differs.
        Chicken copy = applied.get(0).getChickens().get(0);
        assertEquals("Theirs", copy.getName());
        assertArrayEquals(id, copy.getConflictedId());
        assertFalse(Arrays.equals(id, copy.getId()));
    }
}
