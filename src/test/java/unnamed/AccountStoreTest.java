/*
 * Checks AccountStore's list as queryAll returns it, with each entry printed as message:data, i.e.
 * user:password. The list keeps one entry per user with the newest first, updates passwords, and
 * drops entries on remove. A second AccountStore reads back the same list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.galdario.dysdk.Dy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    @Before
    public void setUp() {
        SdkStub.reset();
        Dy.createSoldetixDir();
    }

    @Test
    public void keepsOneEntryAUserNewestFirstAndUpdatesPasswords() {
        AccountStore store = new AccountStore();
        store.save("a", "1");
        store.save("b", "2");
        // Saving an existing user again replaces the entry and moves it to the front.
        store.save("a", "3");
        assertEquals("a:3 b:2", list(store));

        // With 0 the updated entry keeps its place; with 1 it moves to the front, as the next
        // assert shows.
        store.updateAccount(0, "b", "4");
        assertEquals("a:3 b:4", list(store));
        store.updateAccount(1, "b", "5");
        assertEquals("b:5 a:3", list(store));
        // An unknown user is not added: after removing a only b:5 is left.
        store.updateAccount(1, "nobody", "6");
        store.remove("a");
        // another game reads the same file
        assertEquals("b:5", list(new AccountStore()));
    }

    private static String list(AccountStore store) {
        StringBuilder text = new StringBuilder();
        for (DysdkResponseBean account : store.queryAll()) {
            // The space is added only between entries, so an empty store gives an empty string.
            text.append(text.length() > 0 ? " " : "").append(account.getMessage()).append(':').append(account.getData());
        }
        return text.toString();
    }
}
