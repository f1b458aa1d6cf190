/*
 * Checks the promo interstitial screens, the store-link helper and the promo broadcasts under
 * Robolectric, against a LocalServer that serves the ad images and records stats events. Before
 * each test, serveImages puts two generated PNGs on the server and installs the store package, so
 * every test starts with a store present. showClickAndClose later removes the store to reach the
 * browser path. promoIntent builds the ad data that both screen classes read. showClickAndClose
 * then drives one screen through loading, a click, closing, and a second click without the store.
 * Stats and images are awaited with SdkStartTest.waitFor, since they arrive through the main
 * looper after work elsewhere.
 */
package com.ralbevik.untierope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.galvotor.common.tough.R;
import com.galvotor.proguard.BaseTipHandler;
import com.galvotor.stump.ToughSplashReportReceiver;
import com.weldedex.promo.sf.stump.Data;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoTest {
    /**
     * Robolectric's application for the current test, set in serveImages before each test and used
     * for its package manager and broadcasts.
     */
    private Application app;

    @Before
    public void serveImages() {
        app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.get();
        // The names match the paths promoIntent builds under the server base, promo/bg.png and
        // promo/action.png, so the screens find both images.
        server.images.put("bg.png", png(40, 60));
        server.images.put("action.png", png(20, 8));
        installStore(true);
    }

    /**
     * Encodes a blank ARGB_8888 bitmap of w by h pixels as PNG bytes. PNG is lossless, so the
     * quality of 100 does not change the output. The sizes only need to give two real, decodable
     * images.
     */
    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * With true, registers a package named com.android.vending so the store app counts as
     * installed. With false, it removes that package and resolves the promo's market URI to a fake
     * browser activity, so a VIEW intent for that link has one other handler.
     */
    private void installStore(boolean installed) {
        if (installed) {
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            shadowOf(app.getPackageManager()).installPackage(store);
        } else {
            shadowOf(app.getPackageManager()).removePackage("com.android.vending");
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "com.example.browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.promo")), browser);
        }
    }

    /**
     * Builds the intent both screen classes expect: a Data parsed from JSON and put under the
     * ad_data extra. Both images point at this server's base, playurl is the market link the
     * clicks must open, and sid 9 is the number the show stat is checked for.
     */
    static Intent promoIntent(Class<? extends Activity> screen) throws Exception {
        String base = LocalServer.get().base;
        Data data = Data.parse(new JSONObject().put("channel", "download").put("pkg", "com.example.promo")
                .put("name", "Promo").put("playurl", "market://details?id=com.example.promo").put("opentype", 1)
                .put("sid", 9).put("image", base + "promo/bg.png").put("actionImage", base + "promo/action.png"));
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ad_data", data);
    }

    private void showClickAndClose(Class<? extends Activity> screen) throws Exception {
        // setup() runs create, start and resume, so the screen starts loading its images at once.
        Activity activity = Robolectric.buildActivity(screen, promoIntent(screen)).setup().get();
        View close = activity.findViewById(R.id.iv_close);
        // The close button is waited on before the drawable checks. The action image may land
        // later than the background, so it gets its own wait.
        SdkStartTest.waitFor(() -> close.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_is_bg)).getDrawable());
        SdkStartTest.waitFor(() -> ((ImageView) activity.findViewById(R.id.iv_is_action)).getDrawable() != null);
        // The 9 in the awaited stat is the sid set in promoIntent.
        SdkStartTest.waitFor(() -> SdkStartTest.statsHas("\"key\":\"is_promo\",\"\":9,\"\":\"show\",\"info\":\"0\""));

        // The action opens the store page in the store.
        activity.findViewById(R.id.rl_parent).performClick();
        // getNextStartedActivity pops the intent the click started. Its package pins the link to
        // the store app installed in serveImages.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.promo", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        close.performClick();
        assertTrue(activity.isFinishing());

        // Without a store, the browser opens the link.
        installStore(false);
        // A fresh screen is built so its click runs with the store removed. The link then resolves
        // to the browser registered by installStore(false), and the intent names that package.
        Activity again = Robolectric.buildActivity(screen, promoIntent(screen)).setup().get();
        again.findViewById(R.id.rl_parent).performClick();
        Intent browser = shadowOf(again).getNextStartedActivity();
        assertEquals("com.example.browser", browser.getPackage());
        assertEquals("market://details?id=com.example.promo", browser.getDataString());
    }

    @Test
    public void promoScreenShowsTheAdAndOpensItsLink() throws Exception {
        showClickAndClose(com.galvotor.proguard.InterstitialActivity.class);
    }

    @Test
    public void theOtherVersionOfThePromoScreenDoesTheSame() throws Exception {
        showClickAndClose(com.weldedex.promo.sf.interstitial.InterstitialActivity.class);
    }

    @Test
    public void theStoreLinkTakesTheAdsIdAndKeepsItsOtherParameters() {
        // appendIdParam puts the given package in place of the link's id value and keeps the other
        // query parameters, so com.example.old becomes com.example.promo while utm_cid=7 stays.
        assertEquals("market://details?id=com.example.promo&utm_cid=7",
                BaseTipHandler.appendIdParam("com.example.promo", "market://details?id=com.example.old&utm_cid=7").toString());
    }

    @Test
    public void splashReportReceiverReportsShowsAndOpensClicks() throws Exception {
        // This click broadcast carries only the package, with no tag and no url, and must start no
        // activity.
        app.sendBroadcast(new Intent("com.fi.action.ACTION_TOUGH_HANDLE_CLICK").setPackage(app.getPackageName())
                .putExtra("pkg", "com.example.promo"));
        // Broadcasts are delivered on the main looper, so it is idled before the results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The show broadcast carries tag t1, and its report is then awaited among the stats.
        app.sendBroadcast(new Intent("com.fi.action.ACTION_TOUGH_SHOW").setPackage(app.getPackageName())
                .putExtra("pkg", "com.example.promo").putExtra("tag", "t1"));
        shadowOf(Looper.getMainLooper()).idle();
        SdkStartTest.waitFor(() -> SdkStartTest.statsHas("\"key\":\"show\",\"\":-2000"));

        // The click now carries the same tag t1 and a url, and opens that url in the store package
        // installed by serveImages.
        app.sendBroadcast(new Intent("com.fi.action.ACTION_TOUGH_HANDLE_CLICK").setPackage(app.getPackageName())
                .putExtra("pkg", "com.example.promo").putExtra("tag", "t1")
                .putExtra("url", "market://details?id=com.example.promo"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.promo", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }
}
