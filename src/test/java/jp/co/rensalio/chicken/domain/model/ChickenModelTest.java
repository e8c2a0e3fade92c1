/*
 * Unit-tests ChickenModel against repositories and BLE APIs built with fake, whose handler
 * receives each call's method name and arguments and either returns an answer or records what the
 * model asked for or wrote. The first test checks that generating an id keeps probing the
 * repository until a lookup throws ChickenNotExistException, then returns that free id. The second
 * test checks that an update takes the new name while keeping the display order of the stored
 * copy.
 */
package jp.co.rensalio.chicken.domain.model;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.domain.api.BleChickenApi;
import jp.co.rensalio.chicken.domain.api.BleChickenConnectionApi;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenTimerRepository;

import rx.subjects.BehaviorSubject;

import static jp.co.rensalio.chicken.Fakes.fake;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ChickenModelTest {

    @Test
    public void genNewIdSkipsIdsAChickenHas() {
        List<byte[]> probed = new ArrayList<>();
        // Any call other than getChickens is treated as an id lookup. Its argument is cloned so
        // that a later change to the model's array cannot alter what was recorded. The first
        // lookup finds a chicken and every later one throws.
        ChickenRepository repo = fake(ChickenRepository.class, (method, args) -> {
            if (method.equals("getChickens")) {
                return BehaviorSubject.create(new ArrayList<Chicken>());
            }
            // The first id drawn is taken, the next one is free.
            probed.add(((byte[]) args[0]).clone());
            if (probed.size() == 1) {
                return new Chicken(probed.get(0), "taken", 0, new byte[16], false);
            }
            throw new ChickenNotExistException();
        });
        ChickenModel model = new ChickenModel(repo, fake(ChickenTimerRepository.class, null),
                fake(BleChickenApi.class, null), fake(BleChickenConnectionApi.class, null));

        byte[] id = model.genNewId();

        // Two probes are expected, the taken id and then the free one, and the free one is the
        // 4-byte id the model returns.
        assertEquals(2, probed.size());
        assertEquals(4, id.length);
        assertArrayEquals(probed.get(1), id);
    }

    @Test
    public void aRenamedChickenKeepsItsPlaceInTheList() {
        Chicken saved = new Chicken(new byte[]{1, 2, 3, 4}, "Porch", 0, new byte[16], false);
        saved.setDisplayOrder(2);
        List<Chicken> written = new ArrayList<>();
        // findByUuid always answers with the stored chicken, which has display order 2. Every
        // other call is recorded as a write and echoes its argument back.
        ChickenRepository repo = fake(ChickenRepository.class, (method, args) -> {
            switch (method) {
                case "getChickens": return BehaviorSubject.create(new ArrayList<Chicken>());
                case "findByUuid": return saved;
                default: written.add((Chicken) args[0]); return args[0];
            }
        });
        ChickenModel model = new ChickenModel(repo, fake(ChickenTimerRepository.class, null),
                fake(BleChickenApi.class, null), fake(BleChickenConnectionApi.class, null));

        // The incoming chicken has the same id but a new name and no display order set, so an
        // order of 2 in the write can only come from the stored copy.
        model._update(new Chicken(new byte[]{1, 2, 3, 4}, "Attic", 0, new byte[16], false));

        assertEquals("Attic", written.get(0).getName());
        assertEquals(2, written.get(0).getDisplayOrder());
    }
}
