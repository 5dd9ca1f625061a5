/*
 * Puts the user agreement string into the shared single-text layout under its own title; like
 * PrivacyActivity, it leaves the status bar color as the theme sets it.
 */
package com.mellalix.hxscooter.activity.login;

import android.widget.TextView;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.BaseActivity;

/**
 * Shows the user agreement.
 */
public class UserAcceptance extends BaseActivity {

    @Override
    public int getContentLayout() {
        return R.layout.activity_text;
    }

    @Override
    public void initComponent() {
        setTitle(R.string.label_user_acceptance);
        ((TextView) findViewById(R.id.tv_content)).setText(R.string.user_acceptance_text);
    }
}
