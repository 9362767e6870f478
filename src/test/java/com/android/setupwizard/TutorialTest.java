/*
 * Drives the tutorial chain from TutorialActivity through ImeTutorialActivity to
 * AccountTutorialActivity, using Host.follow to pick up each activity the previous one started.
 * The first test builds the tutorial with an ActivityController instead of Host.launch because the
 * account page hands control back by starting the tutorial again, and only the controller can
 * deliver that intent to the still-running instance. The second test starts with an empty intent
 * to check the defaults.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void tutorialWalksItsPagesAndFinishesWithOk() {
        // The extras drive the first page: bodyMessage must show verbatim, allowSkip must make the
        // skip button visible, and isSetupWizard sends the chain on to the account page.
        Intent start = new Intent("android.intent.action.SYSTEM_TUTORIAL")
                .setClass(host.app, TutorialActivity.class).putExtra("isSetupWizard", true)
                .putExtra("bodyMessage", "Body text").putExtra("allowSkip", true);
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class, start).setup();
        TutorialActivity tutorial = controller.get();
        // The expected titles in these tests end with "robolectric", the device model name that
        // Robolectric reports.
        assertEquals("Getting to know your robolectric", ((TextView) tutorial
                .findViewById(R.id.tutorial_intro_title)).getText().toString());
        assertEquals("Body text", ((TextView) tutorial.findViewById(R.id.tutorial_common_message))
                .getText().toString());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.skip_button).getVisibility());

        tutorial.findViewById(R.id.next_button).performClick();
        ImeTutorialActivity ime = Host.follow(tutorial, ImeTutorialActivity.class);
        EditText sample = (EditText) ime.findViewById(R.id.sample_edittext);
        sample.setText("hello");
        // Simulates the keyboard's Done key on the sample field; the page must then reveal its
        // done-typing message.
        sample.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, ime.findViewById(R.id.done_typing_message).getVisibility());

        ime.findViewById(R.id.next_button).performClick();
        AccountTutorialActivity account = Host.follow(ime, AccountTutorialActivity.class);
        account.findViewById(R.id.next_button).performClick();
        // This pops the intent the account page started, which must carry the completed flag back
        // to the tutorial.
        Intent back = shadowOf(account).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("com.google.android.tutorial.completed", false));

        // newIntent hands that intent to the tutorial instance started at the top of the test,
        // which must then finish with RESULT_OK.
        controller.newIntent(back);
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void skipShowsOnlyWithAllowSkipAndImePageEndsOutsideSetup() {
        // With no allowSkip extra the skip button is INVISIBLE, not GONE, so it still takes its
        // space in the layout.
        TutorialActivity tutorial = Host.launch(TutorialActivity.class, new Intent());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.skip_button).getVisibility());
        tutorial.findViewById(R.id.next_button).performClick();
        ImeTutorialActivity ime = Host.follow(tutorial, ImeTutorialActivity.class);
        // Without isSetupWizard the IME page does not go on to the account page; its next button
        // returns to TutorialActivity instead.
        ime.findViewById(R.id.next_button).performClick();
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(ime).getNextStartedActivity().getComponent().getClassName());
    }
}
