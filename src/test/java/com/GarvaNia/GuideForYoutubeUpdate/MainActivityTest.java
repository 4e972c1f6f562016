/*
 * Each test puts JSON for the apps path, the ad path or both into answers, builds MainActivity
 * through Robolectric, and then runs the main looper until the views reach the expected state.
 * After that it checks the view tree, the colours and the intents that clicks start. The answers
 * map and the served list are shared between the test thread and the server's dispatcher thread,
 * so both are concurrent collections. The proxy properties and the trusted socket factory are set
 * before any activity starts and are restored after each test, because both are JVM-wide.
 */
package com.GarvaNia.GuideForYoutubeUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does, against a stand-in for the promotion and ad servers: a
 * MockWebServer that the JVM uses as its HTTPS proxy, answering each path with the JSON a test
 * wrote and anything else with 404.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The two request paths the dispatcher can answer; any other path gets 404.
     */
    private static final String APPS = "/APPLICATIONS/COMMON/all_application_ad.json";
    private static final String AD = "/latest_update_for_youtube";
    /**
     * Two apps with the three keys each item needs: image_url, app_name and pckg_id.
     */
    private static final String TWO_APPS = "[{\"image_url\":\"https://promotions.example/one.png\",\"app_name\":\"First\",\"pckg_id\":\"com.first\"},"
            + "{\"image_url\":\"https://promotions.example/two.png\",\"app_name\":\"Second\",\"pckg_id\":\"com.second\"}]";

    private final MockWebServer server = new MockWebServer();
    /**
     * Written by the test thread in start and read by the dispatcher thread while it answers.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Holds every non-CONNECT path the server answered, so a test can tell when the app's request
     * has arrived.
     */
    private final List<String> served = new CopyOnWriteArrayList<>();
    /**
     * The JVM default that stopPromotionServers puts back, so later test classes do not inherit
     * this test's trust settings.
     */
    private SSLSocketFactory systemSocketFactory;

    @Before
    public void startPromotionServers() throws Exception {
        // The certificate names both hosts, so a TLS handshake for either one passes the host name
        // check.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("promotions.example")
                .addSubjectAlternativeName("bit.ly")
                .build();
        // A CONNECT answered with this policy turns the proxied connection into TLS served with
        // the held certificate.
        final MockResponse tunnel = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The tunnel setup is not recorded, so served lists only the real requests.
                if (request.getMethod().equals("CONNECT"))
                    return tunnel;
                served.add(request.getPath());
                String json = answers.get(request.getPath());
                return json == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(json);
            }

            // Any look-ahead made before a request is read sees the same tunnel response that a
            // CONNECT gets.
            @Override
            public MockResponse peek() {
                return tunnel;
            }
        });
        // Passing true makes the server expect a CONNECT first, and TLS only inside that tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.start();
        systemSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Trusts just the held certificate, so every HTTPS handshake the app makes through the
        // proxy succeeds.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // HTTPS connections opened through HttpsURLConnection read these properties and go to the
        // server as a proxy.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopPromotionServers() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSocketFactory);
        server.shutdown();
    }

    @Test
    public void appStartFillsTheCardAndPutsTheBannerBelowIt() throws Exception {
        // Answers both paths: two apps and a banner ad that is available and set to show.
        MainActivity activity = start(TWO_APPS, ad("banner", true, true));
        ViewGroup screen = activity.findViewById(R.id.widget_Container);
        // Two children means the card plus the banner, and the card must hold one row.
        waitFor(() -> screen.getChildCount() == 2 && rows(activity).getChildCount() == 1);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.allapp_cardview).getVisibility());
        // The card stays first, so the ad is added after it.
        assertEquals(R.id.allapp_cardview, screen.getChildAt(0).getId());
        ViewGroup banner = (ViewGroup) screen.getChildAt(1);
        assertTrue(banner.getChildAt(0) instanceof ImageView);
        banner.performClick();
        // Clicking the banner opens the ad's webAddress.
        assertEquals("https://ads.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void allAppsRowShowsEachAppAndOpensItsStorePage() throws Exception {
        // The ad path is left unanswered and gets 404.
        MainActivity activity = start(TWO_APPS, null);
        waitFor(() -> rows(activity).getChildCount() == 1);

        // Walks down the first row to the view that holds one child per app, so the count matches
        // the two JSON items.
        ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) rows(activity).getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(2, items.getChildCount());
        ViewGroup second = (ViewGroup) items.getChildAt(1);
        assertTrue(second.getChildAt(0) instanceof ImageView);
        TextView name = (TextView) second.getChildAt(1);
        assertEquals("Second", name.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.black), name.getCurrentTextColor());

        second.getChildAt(0).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.second", store.getDataString());

        // Without a store app, only a browser takes the web store's page
        String webStore = "https://play.google.com/store/apps/details?id=com.second";
        // Only the web-store intent resolves, to a browser registered here.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webStore)), browser);
        // With activity checks on, starting an intent nothing resolves fails, so the market intent
        // can no longer be started.
        shadowOf(app).checkActivities(true);
        // The name click also leads to the store, and here it ends at the web address with the
        // same id.
        name.performClick();
        assertEquals(webStore, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void cardAdShowsIconTitleAndTextAndOpensTheWebAddress() throws Exception {
        // The apps path returns 404, so only the ad is added to the screen.
        MainActivity activity = start(null, ad("card", true, true));
        ViewGroup screen = activity.findViewById(R.id.widget_Container);
        waitFor(() -> screen.getChildCount() == 2);

        ViewGroup card = (ViewGroup) screen.getChildAt(1);
        View icon = card.getChildAt(0);
        // The icon has fixed layout params of 95 by 95.
        assertEquals(95, icon.getLayoutParams().width);
        assertEquals(95, icon.getLayoutParams().height);
        ViewGroup texts = (ViewGroup) card.getChildAt(1);
        TextView title = (TextView) texts.getChildAt(0);
        TextView text = (TextView) texts.getChildAt(1);
        assertEquals("New update", title.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.black), title.getCurrentTextColor());
        assertEquals("Read what changed", text.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark), text.getCurrentTextColor());

        card.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ads.example/offer", opened.getDataString());
    }

    @Test
    public void markerOrAnItemMissingAKeyAddsNoRow() throws Exception {
        // With this body the card is hidden and no row is added; the log under video_json shows
        // the body was handled.
        MainActivity marked = start("null000", null);
        waitFor(() -> !ShadowLog.getLogsForTag("video_json").isEmpty());
        assertEquals(View.GONE, marked.findViewById(R.id.allapp_cardview).getVisibility());
        assertEquals(0, rows(marked).getChildCount());

        // The second item lacks pckg_id, and the whole list then adds no row, not even the
        // complete first item.
        MainActivity broken = start("[{\"image_url\":\"https://promotions.example/one.png\",\"app_name\":\"First\",\"pckg_id\":\"com.first\"},"
                + "{\"image_url\":\"https://promotions.example/two.png\",\"app_name\":\"Second\"}]", null);
        waitFor(() -> !ShadowLog.getLogsForTag("notice error").isEmpty());
        assertEquals(0, rows(broken).getChildCount());
    }

    @Test
    public void adFlagsFalseOrAnotherTypeAddNothing() throws Exception {
        // Three cases: a banner with adAvailable false, a card with toShow false, and the unknown
        // type popup.
        for (String ad : new String[]{ad("banner", false, true), ad("card", true, false), ad("popup", true, true)}) {
            // Cleared so the wait below sees this loop's request and not the previous one's.
            served.clear();
            MainActivity activity = start(null, ad);
            waitFor(() -> served.contains(AD));
            // The request arriving does not mean its answer was handled, so the main looper gets
            // extra time.
            settle();
            // One child is the card alone, so no ad view was added.
            assertEquals(1, ((ViewGroup) activity.findViewById(R.id.widget_Container)).getChildCount());
        }
    }

    @Test
    public void failedRequestsAddNothingAndTheAdShowsAToast() throws Exception {
        MainActivity activity = start(null, null);
        // Waits for both the toast and a log under Miscellaneous before checking that nothing was
        // added.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowLog.getLogsForTag("Miscellaneous").isEmpty());
        assertEquals("Check internet connection & Press Home", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.allapp_cardview).getVisibility());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.widget_Container)).getChildCount());
    }

    private MainActivity start(String appsJson, String adJson) {
        // Clearing keeps an earlier call's JSON from answering; a null argument leaves that path
        // unanswered, so it gets 404.
        answers.clear();
        if (appsJson != null)
            answers.put(APPS, appsJson);
        if (adJson != null)
            answers.put(AD, adJson);
        // setup runs the lifecycle through resume, so the requests made in onCreate go out before
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The flags are written as JSON booleans, so ad("card", true, false) gives "adAvailable":true
     * and "toShow":false.
     */
    private static String ad(String type, boolean available, boolean toShow) {
        return "{\"adId\":\"7\",\"buttonText\":\"Open\",\"adTitle\":\"New update\",\"webAddress\":\"https://ads.example/offer\","
                + "\"smallIconAddress\":\"https://promotions.example/icon.png\",\"adType\":\"" + type + "\",\"adText\":\"Read what changed\","
                + "\"adImageAddress\":\"https://promotions.example/banner.png\",\"adAvailable\":" + available
                + ",\"toShow\":" + toShow + ",\"adTextAvailable\":true}";
    }

    private static ViewGroup rows(MainActivity activity) {
        return activity.findViewById(R.id.allapp_container);
    }

    /** Volley answers on the main looper, which the test thread runs. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds in all, and each round runs the callbacks
        // posted to the main looper.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Gives an answer that changes nothing on screen the time to arrive. */
    private static void settle() throws InterruptedException {
        // A fixed 20 rounds, about half a second, because nothing visible marks that the answer
        // has been handled.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
