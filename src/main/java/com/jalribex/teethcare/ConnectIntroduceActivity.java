package com.jalribex.teethcare;

import android.content.Intent;
import android.os.Bundle;

import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.utils.AppManager;

/**
 * The last page of the first run: how to pair and brush. Its button ends the first run.
 */
public class ConnectIntroduceActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_connect_introduce);
        findViewById(R.id.connectIntroduce_btn_start).setOnClickListener(v -> {
            Common.userInfo.setFirstTimeIntoAPP(true);
            Common.userInfo.SyncToLocal(getApplicationContext());
            startActivity(new Intent(this, MainActivity.class));
            AppManager.getInstance().killAllActivity();
        });
    }
}
