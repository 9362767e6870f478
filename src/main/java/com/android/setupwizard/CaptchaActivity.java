/*
 * Shows the captcha image stored in mUserData, collects the user's typed answer and hands it back
 * to the caller. onCreate loads the bitmap and wires the answer field. updateWidgetState ties the
 * next button to whether an answer exists, and start() writes the answer into both mUserData and
 * the result intent before closing.
 */
package com.android.setupwizard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * This class is responsible for showing the captcha image and
 * gathering the captcha answer from the user.
 */
public class CaptchaActivity extends BaseActivity {
    private Button mNextButton;

    private EditText mCaptchaEditText;

    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        addContentView(R.layout.captcha_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (LOCAL_LOGV) Log.v("SetupWizard", "Doing captcha...");

        // The cast assumes whoever filled this shared entry stored a Bitmap under the captcha key.
        Bitmap bitmap = (Bitmap)mUserData.get(BackendStub.Key.CAPTCHA_BITMAP.getWire());

        mImageView = (ImageView)findViewById(R.id.captcha_image_view);
        mImageView.setImageBitmap(bitmap);

        mCaptchaEditText = (EditText)findViewById(R.id.captcha_answer_edit);
        mCaptchaEditText.addTextChangedListener(this);

        mNextButton = (Button)findViewById(R.id.next_button);

        setDefaultButton(mCaptchaEditText, false);
        setDefaultButton(mNextButton, true);

        requestAnyKeyboard();
        // Run once here so the next button starts disabled while the answer field is still empty.
        updateWidgetState();
    }

    @Override
    public void start() {
        // Pack up info and put in result
        String endUserAnswer = mCaptchaEditText.getText().toString();
        mUserData.put(BackendStub.Key.CAPTCHA_ANSWER.getWire(), endUserAnswer);
        // The answer also travels as the result intent's action string, so the caller gets it
        // through onActivityResult as well as through mUserData.
        setResult(Activity.RESULT_OK, new Intent().setAction(endUserAnswer));
        finish();
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();

        CharSequence text = mCaptchaEditText.getText();

        boolean enabled = !TextUtils.isEmpty(text);
        mNextButton.setEnabled(enabled);
        mNextButton.setFocusable(enabled);
    }
}
