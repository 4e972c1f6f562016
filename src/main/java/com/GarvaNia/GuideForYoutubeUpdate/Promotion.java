/*
 * Fetches promotion JSON over HTTP with Volley and turns it into views added to a LinearLayout the
 * caller passes in. publishersAllAppScroller reads a JSON array of apps and appends a horizontally
 * scrolling row of icon-and-name items, each opening that app's store page. createAd reads one
 * JSON object into the shared static fields, then, only when adAvailable and toShow are both true,
 * inserts a banner or a card near the top of the container. Each call makes its own request queue,
 * sends one GET, and stops that queue once the request finishes, so the view work runs later in
 * the response callback.
 */
package com.GarvaNia.GuideForYoutubeUpdate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that fetch promotion JSON with Volley and add views to a caller's container. Ad
 * state lives in static fields shared by every call.
 */
public class Promotion {

    /**
     * Written only by createAd's parse step. Because they are static, each new response overwrites
     * values left by an earlier one, and the ad click listeners read webAddress when clicked, so
     * they follow the latest parsed value.
     */
    private static String adID;
    private static String adType;
    private static String adText;
    private static String adImageAddress;
    private static String noticeTitle;
    private static String noticeText;
    private static String noticeAddress;
    private static String noticeIconAddress;
    private static String buttonText;
    private static String adTitle;
    private static String webAddress;
    private static String smallIconAddress;
    private static boolean adAvailable;
    private static boolean availableNoticeAddress;
    private static boolean adTextAvailable;
    private static boolean news_data_available;
    private static int noticeIndex;
    /**
     * Read by createAd to choose where a card ad is inserted in the container.
     */
    private static boolean showNotice;
    private static boolean toShow;

    /**
     * Appends one vertical container holding a horizontal scroll row to the end of
     * widget_Container, and makes allapp_cardview visible only after every item was built. On a
     * network error, a skip marker or a parse failure, neither view is touched.
     */
    public static void publishersAllAppScroller(final Context cntxt, final LinearLayout widget_Container, final CardView allapp_cardview) {
        // A new queue is created per call and stopped by the finished listener registered below,
        // so repeated calls do not leave queues running.
        final RequestQueue appsQueue = Volley.newRequestQueue(cntxt);
        String urlForApps = "https://promotions.example/APPLICATIONS/COMMON/all_application_ad.json";
        StringRequest requestForApps = new StringRequest(Request.Method.GET, urlForApps,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e("video_json", response);
                            // A body containing the marker "null000" is treated as no data:
                            // nothing is parsed or added, and the card keeps its current
                            // visibility.
                            if (!response.contains("null000")) {
                                JSONArray json_array = new JSONArray(response);

                                // This single params object is shared by every app item, so
                                // changing it later would change all of them; the 20 px right
                                // margin spaces items apart in the row.
                                LinearLayout.LayoutParams mainlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                mainlp.setMargins(0, 0, 20, 0);

                                // The 200 px label width matches the 200 x 200 size the icon is
                                // loaded at, so long names wrap under the icon instead of widening
                                // the item.
                                LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                tvlp.setMargins(0, 10, 0, 0);

                                // This wrapper is the only view handed to widget_Container; it
                                // carries the elevation and holds the scroll view.
                                final LinearLayout scrollable_linear_container = new LinearLayout(cntxt);
                                scrollable_linear_container.setOrientation(LinearLayout.VERTICAL);

                                HorizontalScrollView hsv = new HorizontalScrollView(cntxt);
                                LinearLayout apps_row = new LinearLayout(cntxt);
                                apps_row.setOrientation(LinearLayout.HORIZONTAL);

                                // A missing key in any item throws and ends the loop. The card is
                                // shown and the row attached only after the loop, so nothing
                                // partial is shown. An empty array adds an empty row.
                                for (int i = 0; i < json_array.length(); i++) {
                                    JSONObject json_object = json_array.getJSONObject(i);

                                    String img_url = json_object.getString("image_url");
                                    String app_name = json_object.getString("app_name");
                                    final String pckg_id = json_object.getString("pckg_id");

                                    LinearLayout app_item = new LinearLayout(cntxt);
                                    app_item.setOrientation(LinearLayout.VERTICAL);
                                    app_item.setLayoutParams(mainlp);

                                    ImageView iv = new ImageView(cntxt);
                                    // Only exceptions thrown while starting the Glide load are
                                    // caught here; the item is still added, just without an image.
                                    try {
                                        Glide.with(cntxt)
                                                .load(Uri.parse(img_url))
                                                .apply(new RequestOptions()
                                                        .override(200, 200))
                                                .into(iv);
                                    } catch (Exception e) {
                                        Log.e("image error", e.getMessage());
                                    }
                                    // The icon and the label get the same handler, so tapping
                                    // either opens the store page for this item's pckg_id.
                                    iv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Open the app's store page, falling back to the web store
                                            try {
                                                // The market scheme is handled by an installed store
                                                // app; for pckg_id "com.a.b" this opens
                                                // details?id=com.a.b there, and if no app handles it
                                                // the https store page is opened in a browser
                                                // instead.
                                                cntxt.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pckg_id)));
                                            } catch (ActivityNotFoundException anfe) {
                                                cntxt.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pckg_id)));
                                            }
                                        }
                                    });

                                    TextView tv = new TextView(cntxt);
                                    tv.setText(app_name);
                                    tv.setTextSize(14);
                                    tv.setTextColor(cntxt.getResources().getColor(R.color.black));
                                    tv.setPadding(20, 4, 20, 4);
                                    tv.setLayoutParams(tvlp);
                                    tv.setGravity(Gravity.CENTER_VERTICAL);
                                    tv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                cntxt.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pckg_id)));
                                            } catch (ActivityNotFoundException anfe) {
                                                cntxt.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pckg_id)));
                                            }
                                        }
                                    });
                                    app_item.setGravity(Gravity.CENTER);
                                    // Index 0 then 1 puts the icon above the name in the vertical
                                    // item.
                                    app_item.addView(iv, 0);
                                    app_item.addView(tv, 1);
                                    apps_row.addView(app_item);
                                }
                                // setElevation exists only from API 21, so older devices get a
                                // flat container.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    scrollable_linear_container.setElevation(1);
                                hsv.addView(apps_row);
                                // A zero scrollbar size hides the scrollbar while keeping
                                // horizontal scrolling.
                                hsv.setScrollBarSize(0);
                                scrollable_linear_container.addView(hsv);
                                // Reached only after the loop finished without throwing, so the
                                // card never appears around a half-built row.
                                allapp_cardview.setVisibility(View.VISIBLE);
                                widget_Container.addView(scrollable_linear_container);
                            }
                        } catch (Exception e) {
                            // Catches JSON errors and view errors from the whole response path;
                            // the failure is only logged.
                            Log.e("notice error", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network failure the error is logged and nothing else changes.
                        try {
                            Log.e("Miscellaneous", "Error in video loading..");
                        } catch (Exception e) {
                            Log.e("Miscellaneous", "Error in video loading..");
                        }
                    }
                });
        // Stopping inside the finished callback ends the queue's threads once its single request
        // has been delivered or has failed.
        appsQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                appsQueue.stop();
            }
        });
        // Adding the request starts it; the method returns at once and all view work happens later
        // in the callbacks.
        appsQueue.add(requestForApps);
    }

    /**
     * Inserts at most one ad view into widget_Container at index 1, or at index 2 for a card when
     * showNotice is set. addView throws when the index is larger than the child count, so the
     * container must already hold one child (two for a card with showNotice); otherwise the
     * exception is caught below and only logged.
     */
    public static void createAd(final Context cntxt, final LinearLayout widget_Container) {
        try {
            final RequestQueue adQueue = Volley.newRequestQueue(cntxt);
            String urlForAd = "https://bit.ly/latest_update_for_youtube";
            StringRequest requestForAd = new StringRequest(Request.Method.GET, urlForAd,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json_object = new JSONObject(response);
                                // Fields are assigned in order, so a missing key midway leaves the
                                // earlier fields holding this response's values and the later ones
                                // holding the previous response's values.
                                adID = json_object.getString("adId");
                                buttonText = json_object.getString("buttonText");
                                adTitle = json_object.getString("adTitle");
                                webAddress = json_object.getString("webAddress");
                                smallIconAddress = json_object.getString("smallIconAddress");
                                adType = json_object.getString("adType");
                                adText = json_object.getString("adText");
                                adImageAddress = json_object.getString("adImageAddress");
                                // The booleans are read after all the strings. If any key is
                                // missing or the JSON is malformed, the catch below returns, so
                                // no ad is shown.
                                adAvailable = json_object.getBoolean("adAvailable");
                                toShow = json_object.getBoolean("toShow");
                                adTextAvailable = json_object.getBoolean("adTextAvailable");
                            } catch (Exception e) {
                                Log.e("json parsing error", e.getMessage());
                                return;
                            }
                            try {
                                // Both flags must be true; an adType other than exactly "banner"
                                // or "card" (case-sensitive) adds nothing.
                                if (adAvailable && toShow) {
                                    if (adType.equals("banner")) {
                                        // Banner: one full-width image loaded from adImageAddress,
                                        // with maximum size hints of 660 x 130 px.
                                        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                        LinearLayout adcontainer = new LinearLayout(cntxt);
                                        ImageView adimage = new ImageView(cntxt);

                                        adimage.setLayoutParams(l);
                                        adimage.setMaxWidth(660);
                                        adimage.setMaxHeight(130);
                                        try {
                                            Glide.with(cntxt).load(Uri.parse(adImageAddress)).into(adimage);
                                        } catch (Exception e) {
                                            Log.e("image error", e.getMessage());
                                        }

                                        adcontainer.setLayoutParams(l);
                                        adcontainer.addView(adimage);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                            adcontainer.setElevation(1);

                                        // Index 1 places the banner right after the container's
                                        // first existing child.
                                        widget_Container.addView(adcontainer, 1);

                                        // The URL is read from the static field at click time, not
                                        // captured when the banner is built.
                                        adcontainer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse(webAddress));
                                                cntxt.startActivity(i);
                                            }
                                        });
                                    } else if (adType.equals("card")) {
                                        // Card: a 95 x 95 icon from smallIconAddress on the left,
                                        // and a vertical column with the title above the text on
                                        // the right.
                                        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                        LinearLayout adcontainer = new LinearLayout(cntxt);
                                        adcontainer.setOrientation(LinearLayout.HORIZONTAL);
                                        LinearLayout textcontainer = new LinearLayout(cntxt);
                                        textcontainer.setLayoutParams(l);
                                        textcontainer.setOrientation(LinearLayout.VERTICAL);

                                        ImageView adimage = new ImageView(cntxt);
                                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(95, 95);
                                        adimage.setLayoutParams(imageParams);
                                        try {
                                            Glide.with(cntxt).load(Uri.parse(smallIconAddress)).into(adimage);
                                        } catch (Exception e) {
                                            Log.e("image error", e.getMessage());
                                        }

                                        TextView adtitleview = new TextView(cntxt);
                                        adtitleview.setText(adTitle);
                                        adtitleview.setLayoutParams(l);
                                        // Both text views are capped at 500 px wide so long text
                                        // wraps beside the icon instead of pushing the card wider.
                                        adtitleview.setMaxWidth(500);
                                        adtitleview.setTextSize(18);
                                        adtitleview.setTextColor(cntxt.getResources().getColor(R.color.black));
                                        adtitleview.setPadding(20, 4, 4, 4);


                                        TextView adtextview = new TextView(cntxt);
                                        adtextview.setText(adText);
                                        adtextview.setLayoutParams(l);
                                        adtextview.setMaxWidth(500);
                                        adtextview.setTextColor(cntxt.getResources().getColor(R.color.colorPrimaryDark));
                                        adtextview.setPadding(20, 0, 4, 4);

                                        // Children are added by explicit index: the icon at 0 and
                                        // the text column at 1, then the title at 0 and the text
                                        // at 1 inside the column.
                                        adcontainer.addView(adimage, 0);
                                        adcontainer.addView(textcontainer, 1);
                                        textcontainer.addView(adtitleview, 0);
                                        textcontainer.addView(adtextview, 1);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                            adcontainer.setElevation(1);

                                        // Example: with children [header, notice] and showNotice
                                        // true the result is [header, notice, card]; with
                                        // showNotice false and children [header] it is [header,
                                        // card].
                                        if (showNotice)
                                            widget_Container.addView(adcontainer, 2);
                                        else
                                            widget_Container.addView(adcontainer, 1);

                                        adcontainer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse(webAddress));
                                                cntxt.startActivity(i);
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                // Catches failures while building or inserting the ad, including
                                // an out-of-range insert index, and only logs them.
                                Log.e("ad ERROR", e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            try {
                                // A network failure shows a short toast; the catch keeps a failing
                                // toast from escaping the callback.
                                Toast.makeText(cntxt, "Check internet connection & Press Home", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Log.e("Miscellaneous", "Error in creating ad..");
                            }
                        }
                    });
            // As in publishersAllAppScroller, the queue is stopped once its one request has
            // finished.
            adQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    adQueue.stop();
                }
            });
            adQueue.add(requestForAd);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
