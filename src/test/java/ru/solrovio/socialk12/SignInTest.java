/*
 * Drives sign-in on a launched ActivityK12 through AndroidWebBrowserK12's static entry points, and
 * checks the results in the inherited calls record and in values stored under keys such as state,
 * accessToken and currentSocNet. The browser test builds the web screen from the intent it starts,
 * then plays redirects, page ends and Back against its WebView client. The app tests register a
 * package with ShadowPackageManager before show can succeed, then feed replies into the launching
 * activity through answer. KVStorage is checked both without and with a context.
 */
package ru.solrovio.socialk12;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.jalrodex.haha.ActivityK12;
import com.jalrodex.haha.QtHalf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/** Sign-in in the browser, with the OK and VK apps, its state, and KVStorage. */
public class SignInTest extends QtHalf {
    /**
     * Used both for the installed component and as the class the login intent must target.
     */
    static final String OK_LOGIN = "ru.ok.android.external.LoginExternal";
    ActivityK12 activity;

    @Before
    public void launchApp() {
        // Each test gets a freshly launched activity, which every helper uses as its context.
        activity = launch(new Intent()).get();
    }

    /**
     * Registers a package with one signature and one activity. okAppSignIn installs the same
     * package twice and expects the second signature to decide the outcome.
     */
    void install(String pkg, String activityName, Signature signature, String action) {
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        app.signatures = new Signature[] {signature};
        ShadowPackageManager device = shadowOf(activity.getPackageManager());
        device.installPackage(app);
        ComponentName login = new ComponentName(pkg, activityName);
        device.addActivityIfNotPresent(login);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity only resolve to filters that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        device.addIntentFilterForActivity(login, filter);
    }

    /** Answers the sign-in app's screen through ActivityK12.onActivityResult. */
    void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // The reply goes to the activity's pending request for that intent. The tests answer the
        // same request several times.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    String stored(String key) {
        // The empty default makes a missing key read as "".
        return AndroidWebBrowserK12.getStringValue(activity, key, "");
    }

    int state() {
        // The -1 default tells an unset state apart from a stored 0.
        return AndroidWebBrowserK12.getIntValue(activity, "state", -1);
    }

    @Test
    public void browserSignIn() {
        AndroidWebBrowserK12.setUrl("https://example.com/login");
        // With network 0, show returns false and starts the browser screen as a plain activity.
        assertFalse(AndroidWebBrowserK12.show(activity, 0, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidWebBrowserK12.class.getName(), started.getComponent().getClassName());
        // The browser is built from the started intent, so it sees the same extras.
        ActivityController<AndroidWebBrowserK12> screen = Robolectric.buildActivity(AndroidWebBrowserK12.class, started).setup();
        AndroidWebBrowserK12 browser = screen.get();
        WebView web = (WebView) shadowOf(browser).getContentView();
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("https://example.com/login", shadowWeb.getLastLoadedUrl());
        AndroidWebBrowserK12.setUrl("https://example.com/again");
        // Calling setUrl while the browser is open reloads its WebView at once.
        assertEquals("https://example.com/again", shadowWeb.getLastLoadedUrl());

        String done = "https://example.com/done?code=1";
        // The first redirect is reported to the callback and opens a loading dialog.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, done);
        assertEquals("[onRedirect_SOCIALK12[" + done + "]]", calls.toString());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(browser.getString(R.string.loading), shadowOf(dialog).getMessage().toString());
        // A repeated redirect to the same URL hides that dialog.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, done);
        assertFalse(dialog.isShowing());
        dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        shadowWeb.getWebViewClient().onPageFinished(web, done);
        assertFalse(dialog.isShowing());

        // Back reports cancelled and stores state 1.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(calls.contains("cancelled_SOCIALK12[]"));
        assertEquals(1, state());
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, done);
        // closeActivity finishes the browser. Destroying it afterwards leaves no dialog showing.
        AndroidWebBrowserK12.closeActivity();
        assertTrue(browser.isFinishing());
        screen.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void okAppSignIn() throws Exception {
        // Reads the private expected signature, so the second install matches it and the first one
        // does not.
        java.lang.reflect.Field certificate = AndroidWebBrowserK12.class.getDeclaredField("ODKL_APP_SIGNATURE");
        certificate.setAccessible(true);
        AndroidWebBrowserK12.setAppParameters("512", "secret", false, new String[] {"VALUABLE_ACCESS"});
        install("ru.ok.android", OK_LOGIN, new Signature("3082"), Intent.ACTION_MAIN);
        // A signature mismatch makes show return false.
        assertFalse(AndroidWebBrowserK12.show(activity, 2, 0));

        install("ru.ok.android", OK_LOGIN, new Signature((String) certificate.get(null)), Intent.ACTION_MAIN);
        assertTrue(AndroidWebBrowserK12.show(activity, 2, 0));
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // 31337 is the request code expected for network 2 replies.
        assertEquals(31337, login.requestCode);
        assertEquals(OK_LOGIN, login.intent.getComponent().getClassName());
        assertEquals("512 secret", login.intent.getStringExtra("client_id") + " " + login.intent.getStringExtra("client_secret"));
        assertArrayEquals(new String[] {"VALUABLE_ACCESS"}, login.intent.getStringArrayExtra("scopes"));

        answer(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("refresh_token", "ref"));
        // A success reply stores state 2, currentSocNet 2 and both tokens. The record lists tok,
        // ref, 0 and an empty string.
        assertEquals("[authorizationAppSuccess_SOCIALK12[tok, ref, 0, ]]", calls.toString());
        assertEquals(2, state());
        assertEquals(2, AndroidWebBrowserK12.getIntValue(activity, "currentSocNet", -1));
        assertEquals("tok ref", stored("accessToken") + " " + stored("refreshToken"));

        // A cancelled reply drops state back to 1.
        answer(login, Activity.RESULT_CANCELED, null);
        assertEquals(1, state());
        calls.clear();
        // RESULT_OK without an access_token is reported as an error.
        answer(login, Activity.RESULT_OK, new Intent());
        assertEquals("[error_SOCIALK12[]]", calls.toString());
    }

    @Test
    public void vkAppSignIn() {
        AndroidWebBrowserK12.setAppParameters("512", "", true, new String[] {"friends", "wall"});
        // With no matching app installed, show returns false for network 1.
        assertFalse(AndroidWebBrowserK12.show(activity, 1, 0));

        install("com.vkontakte.android", "com.vkontakte.android.SdkAuth", new Signature("3082"), "com.vkontakte.android.action.SDK_AUTH");
        assertTrue(AndroidWebBrowserK12.show(activity, 1, 0));
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(61992, login.requestCode);
        // The id "512" travels as an int. Scopes are joined with commas, so {friends, wall}
        // becomes "friends,wall". The true flag becomes the revoke extra.
        assertEquals(512, login.intent.getIntExtra("client_id", 0));
        assertEquals("friends,wall 5.27", login.intent.getStringExtra("scope") + " " + login.intent.getStringExtra("version"));
        assertTrue(login.intent.getBooleanExtra("revoke", false));

        // The token data is split on & and =. access_token=abc becomes accessToken,
        // expires_in=86400 becomes accessTokenTTL, and user_id=42 becomes UserID.
        answer(login, Activity.RESULT_OK, new Intent().putExtra("extra-token-data", "access_token=abc&expires_in=86400&user_id=42"));
        assertEquals(2, state());
        assertEquals("abc 42", stored("accessToken") + " " + stored("UserID"));
        assertEquals(86400, AndroidWebBrowserK12.getIntValue(activity, "accessTokenTTL", 0));
        AndroidWebBrowserK12.removeValue(activity, "accessToken");
        assertEquals("none", AndroidWebBrowserK12.getStringValue(activity, "accessToken", "none"));

        // A part with no '=' yields cancelled and state 1. Null data, or token data lacking
        // expires_in, yields an error and state 0.
        answer(login, Activity.RESULT_OK, new Intent().putExtra("extra-token-data", "access_token=abc&broken"));
        assertEquals(1, state());
        answer(login, Activity.RESULT_OK, null);
        assertEquals(0, state());
        answer(login, Activity.RESULT_OK, new Intent().putExtra("extra-token-data", "access_token=abc&user_id=42"));
        assertEquals(0, state());
        // Records follow reply order: one success, one cancel and two errors.
        assertEquals("[authorizationAppSuccess_SOCIALK12[abc, , 86400, 42], cancelled_SOCIALK12[], error_SOCIALK12[], error_SOCIALK12[]]", calls.toString());
    }

    @Test
    public void kvStorageWorksOnceItHasAContext() {
        // Without a context, writes are dropped and reads return "" and -1.
        KVStorage.setContext(null);
        KVStorage.setStringValue("name", "Anna");
        assertEquals("", KVStorage.getStringValue("name"));
        assertEquals(-1, KVStorage.getIntValue("age"));

        KVStorage.setContext(activity.getApplicationContext());
        // The write made before the context was set did not persist.
        assertEquals("", KVStorage.getStringValue("name"));
        KVStorage.setStringValue("name", "Anna");
        KVStorage.setIntValue("age", 30);
        assertEquals("Anna", KVStorage.getStringValue("name"));
        assertEquals(30, KVStorage.getIntValue("age"));
        KVStorage.removeValue("name");
        // A removed key reads back as the empty default.
        assertEquals("", KVStorage.getStringValue("name"));
    }
}
