package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void welcomeShowsModelAndLogoTapStartsTutorial() {
        SetupWizardActivity welcome = Host.launch(SetupWizardActivity.class, new Intent());
        TextView title = (TextView) welcome.findViewById(R.id.welcome_title);
        assertEquals("Welcome to your robolectric", title.getText().toString());
        welcome.findViewById(R.id.android_logo).performClick();
        Intent tutorial = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.SYSTEM_TUTORIAL", tutorial.getAction());
    }
}
