/*
 * Collects the password and e-mail for a new account and hands them back to the caller. The
 * subtitle shows the number passed in as "+code number". On confirm the trimmed fields are checked
 * in this order: empty password, passwords that differ, empty e-mail. The first failure shows a
 * toast and keeps the screen open; otherwise both values go back as extras with RESULT_OK.
 */
package com.mellalix.hxscooter.activity.login;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.BaseActivity;

/**
 * Last step of signing up with a verified phone number (extras countrycode, phonenumber): asks the
 * password, twice, and the e-mail address, and returns them as "NEW_PASSWORD" and "NEW_EMAIL".
 */
public class SetProfileActivity extends BaseActivity {

    @Override
    public int getContentLayout() {
        return R.layout.activity_set_profile;
    }

    @Override
    public void initComponent() {
        setTitle(R.string.title_set_profile);
        clearStatusBarColor();
        // If the extras are missing, the subtitle reads "+null null", because string concatenation
        // prints null.
        toolbar.setSubtitle("+" + getIntent().getStringExtra("countrycode") + " " + getIntent().getStringExtra("phonenumber"));
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickConfirm();
            }
        });
    }

    private void onClickConfirm() {
        String password = ((EditText) findViewById(R.id.edt_password)).getText().toString().trim();
        String repassword = ((EditText) findViewById(R.id.edt_repassword)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.edt_email)).getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showToast(R.string.input_password);
        } else if (!password.equals(repassword)) {
            showToast(R.string.password_mismatch);
        } else if (TextUtils.isEmpty(email)) {
            showToast(R.string.input_regist_email);
        } else {
            Intent intent = new Intent();
            intent.putExtra("NEW_PASSWORD", password);
            intent.putExtra("NEW_EMAIL", email);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
