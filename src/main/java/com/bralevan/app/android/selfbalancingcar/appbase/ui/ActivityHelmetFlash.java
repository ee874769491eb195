/*
 * Shows FragmentHelmetFlash for two seconds, then opens ActivityHelmet and finishes itself, so
 * Back from the helmet screen does not return here.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class ActivityHelmetFlash extends AbstractAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helmet_flash);
        View container = findViewById(R.id.container);

        FragmentHelmetFlash fragment = new FragmentHelmetFlash();
        addFragment(R.id.container, fragment, FragmentHelmetFlash.TAG);
        // The delayed task is posted on the container view, so it runs on the main thread 2000 ms
        // after onCreate.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Left (Back) or recreated (rotation) in the meantime: this screen opens nothing.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Intent intent = new Intent(ActivityHelmetFlash.this, ActivityHelmet.class);
                startActivity(intent);
                ActivityHelmetFlash.this.finish();
            }
        }, 2000);
    }
}
