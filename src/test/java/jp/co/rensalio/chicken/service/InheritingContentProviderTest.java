/*
 * Stores one chicken in the default Realm and reads it back through the content resolver at the
 * inheriting provider's URI, checking each column's value. Any other path, and every insert,
 * update or delete, must throw UnsupportedOperationException.
 */
package jp.co.rensalio.chicken.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InheritingContentProviderTest {

    private static final Uri CHICKENS = Uri.parse("content://jp.co.rensalio.chicken.inheriting/CK1Chickens");

    @Test
    public void anotherAppReadsTheStoredChickensAndChangesNothing() {
        byte[] token = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6};
        // The Realm is closed right after the write, so the provider can only see the chicken
        // through the stored data.
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(new Chicken(new byte[]{1, 2, 3, 4}, "Porch", 0x23, token, true), realm);
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        try (Cursor cursor = resolver.query(CHICKENS, null, null, null, null)) {
            // A count of exactly one expects the default Realm to hold nothing but the chicken
            // just stored.
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            // The id comes back as a blob in the _id column, not as a number.
            assertArrayEquals(new byte[]{1, 2, 3, 4}, cursor.getBlob(cursor.getColumnIndexOrThrow("_id")));
            assertEquals("Porch", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            assertEquals(0x23, cursor.getInt(cursor.getColumnIndexOrThrow("icon")));
            assertArrayEquals(token, cursor.getBlob(cursor.getColumnIndexOrThrow("token")));
            // The boolean given as the constructor's last argument is read back as an int, 1 for
            // true.
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("reversed")));
        }
        Uri other = Uri.parse("content://jp.co.rensalio.chicken.inheriting/CK1Timers");
        // Another path under the same authority throws rather than giving an empty cursor.
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(CHICKENS, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(CHICKENS, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(CHICKENS, null, null));
    }
}
