/*
 * Shows a splash and then routes either to the main screen, for a logged-in user, or through the
 * login screen, leaving this activity once routing is done.
 */
package com.mellalix.hxscooter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import cn.bmob.v3.BmobUser;

import com.mellalix.hxscooter.activity.login.LoginActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the splash up for 2000 ms before routing, without blocking the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BmobUser.isLogin()) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    // Clearing the task leaves MainActivity as its only activity, so back does not
                    // return to the splash.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent=new Intent(SplashActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 2 is matched in onActivityResult.
                    startActivityForResult(intent,2);
                }
            }
        }, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The splash finishes on any login result; MainActivity opens only when login returns
        // RESULT_OK.
        if(requestCode==2){
            finish();
            if (resultCode==RESULT_OK){
                startActivity(new Intent(this,MainActivity.class));
            }
        }
    }
}
