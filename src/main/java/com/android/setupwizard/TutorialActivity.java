/*
 * First tutorial screen. It sets the layout, fills the title with the device name and the body
 * from the "bodyMessage" extra, and finishes with RESULT_OK when a later tutorial screen brings it
 * back with the completed flag.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class TutorialActivity extends TutorialBaseActivity {
    private TextView mTitleTextView;
    private TextView mBodyMessageTextView;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("com.google.android.tutorial.completed", false)) {
            setResult(RESULT_OK);  // The Tutorial is complete
            finish();
        }
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // The layout must be set before super.onCreate, which looks up the shared next, back and
        // skip buttons.
        setContentView(R.layout.tutorial_activity);
        super.onCreate(icicle);
        
        mTitleTextView = (TextView) findViewById(R.id.tutorial_intro_title);
        mTitleTextView.setText(getStringWithDeviceName(R.string.tutorial_intro_title));
        mBodyMessageTextView = (TextView) findViewById(R.id.tutorial_common_message);

        Intent i = getIntent();
        CharSequence msg = i.getCharSequenceExtra("bodyMessage");
        // The body view may be missing from the layout and the extra may be absent; in either case
        // the default text stays.
        if (mBodyMessageTextView != null && msg != null) {
            mBodyMessageTextView.setText(msg);
        }
    }
}
