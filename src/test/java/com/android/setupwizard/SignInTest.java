package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "keysexposed-qwerty")
public class SignInTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private LoginActivityTask signIn(String username, String password) {
        ChooseAccountActivity choose = Host.launch(ChooseAccountActivity.class, new Intent());
        choose.findViewById(R.id.sign_in_button).performClick();
        LoginActivity login = Host.follow(choose, LoginActivity.class);
        ((EditText) login.findViewById(R.id.username_edit)).setText(username);
        assertFalse(login.findViewById(R.id.next_button).isEnabled());
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        assertTrue(login.findViewById(R.id.next_button).isEnabled());
        login.findViewById(R.id.next_button).performClick();
        return Host.follow(login, LoginActivityTask.class);
    }

    @Test
    public void signInSavesAccountAndGoesToCloseAndLaunch() {
        LoginActivityTask task = signIn("alex.tester", "secret123");
        Intent done = Host.nextStarted(task);
        assertEquals(CloseAndLaunchActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(task.getString(R.string.signed_in), done.getStringExtra("primaryMessage"));
        assertEquals("alex.tester@gmail.com", AccountManager.get(host.app)
                .getAccountsByType("com.google")[0].name);
    }
}
