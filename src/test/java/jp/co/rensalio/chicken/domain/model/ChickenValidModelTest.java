/*
 * Checks ChickenValidModel's name validation through its two streams, one for accepted names and
 * one for errors. The results are collected in call order, so three names checked here must yield
 * three entries.
 */
package jp.co.rensalio.chicken.domain.model;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.domain.exception.chicken_valid.ValidNameEmptyLengthException;
import jp.co.rensalio.chicken.domain.exception.chicken_valid.ValidNameOverLengthException;

import static org.junit.Assert.assertEquals;

public class ChickenValidModelTest {

    @Test
    public void nameMustBeOneTo24Bytes() {
        ChickenValidModel model = new ChickenValidModel();
        List<Object> results = new ArrayList<>();
        // Both subscriptions are made before any validation, so no result is missed.
        model.getNameOk().subscribe(v -> results.add("ok"));
        model.getNameError().subscribe(e -> results.add(e.getClass()));

        // An empty name gives the empty-length error. The limit is inclusive: the names are ASCII,
        // so 24 characters are 24 bytes and pass, while 25 fail.
        model.validateName("");
        model.validateName("abcdefghijklmnopqrstuvwxy");    // 25 bytes
        model.validateName("abcdefghijklmnopqrstuvwx");     // 24 bytes

        List<Object> expected = new ArrayList<>();
        expected.add(ValidNameEmptyLengthException.class);
        expected.add(ValidNameOverLengthException.class);
        expected.add("ok");
        assertEquals(expected, results);
    }
}
