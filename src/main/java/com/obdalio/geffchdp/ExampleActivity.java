package com.obdalio.geffchdp;

import android.app.Activity;
import android.os.Bundle;

/** The example host: an app's Activity that hands its window to CardCheck. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardCheck.show(this, getString(R.string.api_url));
    }
}
