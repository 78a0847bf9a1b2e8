/*
 * Exercises the account list that Dy keeps in two backends: the shared AccountStore and the
 * accountDao database, chosen by Dy.useAccountStore. Before each test, setUp resets the stub SDK,
 * points Dy at the test activity's fragment manager, creates its directory and initialises its
 * components. The shared helper saves, deduplicates, offers and deletes accounts through Dy's
 * static methods, and each caller then checks the backend it selected. The last test flips the
 * flag and shows refreshAccounts moving database rows into the shared store.
 */
package com.galdario.dysdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import testsupport.SdkStub;
import unnamed.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class DyAccountsTest {
    private Activity activity;

    @Before
    public void setUp() {
        SdkStub.reset();
        activity = SdkStub.activity();
        // The fragments Dy adds must land in this manager, because the test later looks them up
        // through the activity's manager.
        Dy.fragmentManager = activity.getFragmentManager();
        Dy.createSoldetixDir();
        Dy.initComponents(activity);
    }

    @Test
    public void savesChoosesAndDeletesAccountsInTheStore() {
        savesChoosesAndDeletes(true);
        assertEquals("alice", new AccountStore().queryAll().get(0).getMessage());
    }

    @Test
    public void savesChoosesAndDeletesAccountsInTheDatabase() {
        savesChoosesAndDeletes(false);
        assertEquals("alice", Dy.accountDao.queryAll().get(0).getMessage());
    }

    /**
     * Runs the same steps against either backend, so both tests assert the same list behaviour.
     */
    private void savesChoosesAndDeletes(boolean store) {
        Dy.useAccountStore = store;
        Dy.saveAccount(activity, "alice", "p1");
        Dy.saveAccount(activity, "bob", "p2");
        // Saving alice a second time replaces her password instead of adding a row: the list stays
        // at two names, and alice's first index equals her last.
        Dy.saveAccount(activity, "alice", "p3");
        assertEquals(2, Dy.userNames.size());
        assertEquals(Dy.userNames.indexOf("alice"), Dy.userNames.lastIndexOf("alice"));

        // the last user signed in is offered with its newest password
        Dy.loginPrefs.edit().putString("uname", "alice").apply();
        // With uname set to alice, startLogin(false) shows the auto-login fragment, and its
        // password argument is the newest one (p3, not p1). executePendingTransactions commits it
        // so that findFragmentByTag can see it.
        Dy.startLogin(false);
        activity.getFragmentManager().executePendingTransactions();
        assertEquals("p3", activity.getFragmentManager().findFragmentByTag("dysdk_auto_login_new_fragment")
                .getArguments().getString("password"));

        // deleted by its row in the login screen's list, which drops the name first
        int row = Dy.userNames.indexOf("bob");
        // The caller takes the name out of userNames before passing the same row to removeAccount,
        // which returns the name it deleted.
        Dy.userNames.remove(row);
        assertEquals("bob", Dy.removeAccount(activity, row));
        assertEquals(Collections.singletonList("alice"), Dy.userNames);
        assertEquals("p3", Dy.accounts.get(0).getData());
        // Reloading from the backend still gives only alice, so the deletion reached storage and
        // not just the in-memory list.
        Dy.refreshAccounts(activity);
        assertEquals(Collections.singletonList("alice"), Dy.userNames);
    }

    @Test
    public void movesDatabaseAccountsIntoTheSharedStoreNewestFirst() {
        new AccountStore().save("other", "o");
        Dy.useAccountStore = false;
        Dy.saveAccount(activity, "old1", "a");
        Dy.saveAccount(activity, "old2", "b");

        Dy.useAccountStore = true;
        // After the switch, the list puts the newest database row first (old2, then old1),
        // followed by the entry already in the store. The database is left empty and the store
        // holds all three.
        Dy.refreshAccounts(activity);
        assertEquals(Arrays.asList("old2", "old1", "other"), Dy.userNames);
        assertEquals("b", Dy.accounts.get(0).getData());
        assertEquals(0, Dy.accountDao.queryAll().size());
        assertEquals(3, new AccountStore().queryAll().size());
    }
}
