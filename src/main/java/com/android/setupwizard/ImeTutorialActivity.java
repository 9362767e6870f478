/*
 * Shows the keyboard tutorial page: the sample field reports its editor actions to this activity,
 * which reveals the well-done message once the user presses Done on a field that holds text.
 */
package com.android.setupwizard;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Tutorial page for the keyboard: typing in the sample field and pressing done shows the
 * well-done message.
 */
public class ImeTutorialActivity extends TutorialBaseActivity
        implements TextView.OnEditorActionListener {
    private TextView mDoneTypingMessage;

    @Override
    protected void onCreate(Bundle icicle) {
        // As in AccountTutorialActivity, the layout is set before TutorialBaseActivity.onCreate.
        setContentView(R.layout.keyboard_tutorial_activity);
        ((TextView) findViewById(R.id.sample_edittext)).setOnEditorActionListener(this);
        mDoneTypingMessage = (TextView) findViewById(R.id.done_typing_message);
        super.onCreate(icicle);
    }

    /**
     * Consumes only Done on a non-empty field. Any other action, or Done on empty text, returns
     * false so the default editor handling still runs.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && v.length() > 0) {
            mDoneTypingMessage.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }
}
