package com.GarvaNia.GuideForYoutubeUpdate;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.widget.LinearLayout;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Promotion.publishersAllAppScroller(this, (LinearLayout) findViewById(R.id.allapp_container), (CardView) findViewById(R.id.allapp_cardview));
        Promotion.createAd(this, (LinearLayout) findViewById(R.id.widget_Container));
    }
}
