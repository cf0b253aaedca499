package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {

    @Test
    public void keepsUsersApart() {
        PrefStore store = PrefStore.getInstance(RuntimeEnvironment.getApplication());
        store.addUser("u1");
        store.putValue("u1", "_TOKEN", "t1");
        store.putValue("u2", "_TOKEN", "t2");
        store.putValue("u1_", "TOKEN", "t3");
        assertEquals("t1", store.getValue("u1", "_TOKEN"));
        assertEquals("t2", PrefStore.getInstance(RuntimeEnvironment.getApplication()).getValue("u2", "_TOKEN"));
        assertTrue(store.isUserValid("u1"));
        assertFalse(store.isUserValid("u2"));

        store.clear("u1");
        assertNull(store.getValue("u1", "_TOKEN"));
        assertEquals("t2", store.getValue("u2", "_TOKEN"));
        assertEquals("t3", store.getValue("u1_", "TOKEN"));
    }
}
