/*
 * Checks that the local database keeps what the contracts write and reads it back through the
 * cursors they return. The test base prepares the database before each test. The first test stores
 * a user and reads its columns back. The second stores a plan, then changes its like state and
 * reads the plan again.
 */
package com.evtetia.groupup.db;

import android.database.Cursor;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.LoginContract;
import com.evtetia.groupup.models.Status;
import com.evtetia.groupup.models.User;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The database layer as the app uses it: GroupUpApplication sets up DatabaseManager, and the
 * contracts read back what they stored through the cursors they return.
 */
public class DatabaseTest extends AppTest {

    @Test
    public void storedUserIsReadBackAndCountsAsLoggedIn() {
        // Starts from an empty user table, so the later true result can only come from the row
        // added below.
        assertFalse(LoginContract.isUserLoggedIn());

        LoginContract.addUser("Ada", "Lovelace", "ada@example.com", "42", "US", "15551234567",
                "+1 555 123 4567", "12/10/1990", "Female", null, null, null, null, "token-1", 0, 77L);

        // The assertions read from this cursor without moving it first, so they expect it to
        // already sit on the stored row.
        Cursor user = LoginContract.getUserDetails();
        assertEquals("42", user.getString(user.getColumnIndex(LoginContract.KEY_UID)));
        assertEquals("ada@example.com", user.getString(user.getColumnIndex(LoginContract.KEY_EMAIL_PHONE)));
        assertEquals("token-1", user.getString(user.getColumnIndex(LoginContract.KEY_FC)));
        assertEquals(77L, user.getLong(user.getColumnIndex(LoginContract.KEY_PROFILE_IMAGE_TS)));
        user.close();
        // Checked after the cursor is closed, so the login state comes from a fresh query and not
        // from the open cursor.
        assertTrue(LoginContract.isUserLoggedIn());
    }

    @Test
    public void storedBroadcastIsMarkedLiked() {
        ArrayList<Status> statuses = new ArrayList<>();
        // The plan id is 900 and the message is Coffee; the later lookups and the like use that
        // same id.
        statuses.add(new Status(900L, "Coffee", new User("7", "Grace", "Hopper", 0L), 1, 1, 0,
                37.0, -122.0, 37.1, -122.1, "Blue Bottle", "1 Main St", null, 0, null,
                1000, 2000, null, 1, 1, 0.5, 0, 0, 0, "", false));
        BroadcastContract.addStatus(statuses);

        // The heart value is 0 right after the plan is stored, which shows that markLike alone
        // turns it to 1.
        Cursor before = BroadcastContract.getBroadcastById(900L);
        assertEquals(0, before.getInt(before.getColumnIndex(BroadcastContract.KEY_HEART_VALUE)));
        before.close();

        BroadcastContract.markLike(900L, "42");

        // The message is read again here to show that marking the like updates the plan's row and
        // keeps its other columns.
        Cursor after = BroadcastContract.getBroadcastById(900L);
        assertEquals("Coffee", after.getString(after.getColumnIndex(BroadcastContract.KEY_MESSAGE)));
        assertEquals(1, after.getInt(after.getColumnIndex(BroadcastContract.KEY_HEART_VALUE)));
        after.close();
    }
}
