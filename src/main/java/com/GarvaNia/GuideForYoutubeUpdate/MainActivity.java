/*
 * Inflates the main layout, then hands its views to Promotion: the all-apps container and card for
 * app rows, and the widget container for an ad.
 */
package com.GarvaNia.GuideForYoutubeUpdate;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Promotion.publishersAllAppScroller(this, findViewById(R.id.allapp_container), findViewById(R.id.allapp_cardview));
        Promotion.createAd(this, findViewById(R.id.widget_Container));
    }
}
