/*
 * Drives the app's side-menu jobs under Robolectric and checks their results: the toasts, dialogs,
 * started intents and requests the stub server recorded. Each test either walks from the launcher
 * through the splash to the main screen with fromMenu, or launches the target activity directly.
 * device() runs before each test: it writes this run's id as ANDROID_ID and starts the server, and
 * feedback() relies on that id to pick this run's posts out of the server's shared log. Background
 * work is awaited by polling Host.waitFor. await also moves the clock between polls, so results
 * held behind a frame get through.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import flashlight.led.call.theme.ringstone.activity.FeedBackActivity;
import flashlight.led.call.theme.ringstone.activity.FeedBackActivity2;
import flashlight.led.call.theme.ringstone.activity.PrivacyActivity;
import flashlight.led.call.theme.ringstone.business.share.FaceBookActivity;
import flashlight.led.call.theme.ringstone.business.share.ShareOptionsDialog;
import flashlight.led.call.theme.ringstone.views.RateDialog;
import stubserver.StubServer;

/** Feedback, share, rate, privacy and follow, from the main screen's side menu against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    /** This run's device id, so the feedback of other tests is told apart by its uid. */
    private final String uid = "f00d" + Long.toHexString(System.nanoTime());

    @Before
    public void device() {
        // Written before any activity starts, so the uid the app puts in its feedback is this
        // run's. Without it, feedback() could match a post left in the server log by another test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, uid);
        Host.startServer();
    }

    /** Launcher, splash, main screen, then the menu entry tapped in the open drawer. */
    private static Activity fromMenu(int entry) {
        Host.launchFromLauncher();
        Host.idle(8000);
        Activity main = Host.openNext();
        // Opens the drawer; the idle after it passes time before the menu entry inside the drawer
        // is clicked.
        main.findViewById(R.id.toolbar_iv_re).performClick();
        Host.idle(1000);
        main.findViewById(entry).performClick();
        // Returns the main screen, not what the entry opened; callers reach that through
        // Host.openNext, ShadowDialog or nextStarted.
        return main;
    }

    private static Intent nextStarted() {
        // Robolectric hands out each started intent once, oldest first, so two calls see two
        // different intents, and null means nothing more was started.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The feedback this run posted, or null. */
    private JSONObject feedback() {
        // Scans every recorded request and returns the first feedback post whose raw body contains
        // uid. A body that is not JSON fails the test as an AssertionError instead of a checked
        // exception.
        for (StubServer.Request r : Host.server.requests()) {
            if (r.path.equals(StubServer.FEEDBACK_PATH) && r.body.contains(uid)) {
                try {
                    return new JSONObject(r.body);
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    /**
     * Host.waitFor with the clock moving a frame at a time: with frames paused, a pending layout's
     * barrier holds back the background task's result until the next frame.
     */
    private static boolean await(java.util.function.BooleanSupplier done) {
        return Host.waitFor(() -> {
            // Each poll moves the clock 20 before checking; the 5000 bounds the whole wait, and
            // false means it ran out.
            Host.idle(20);
            return done.getAsBoolean();
        }, 5000);
    }

    private static TextView textView(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // Depth-first: the loop runs only for a ViewGroup, so a leaf that doesn't match yields
        // null, and the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void feedbackChatSendsTheFormThenShowsTheLink() throws Exception {
        fromMenu(R.id.menu_feedback);
        Activity chat = Host.openNext();
        assertTrue(chat instanceof FeedBackActivity2);
        Host.idle(100);
        // Answering yes brings up the form; the 2500 idle lets the chat's following rows appear
        // before the form is looked up.
        chat.findViewById(R.id.feedback_yes).performClick();
        Host.idle(2500);
        View form = chat.findViewById(R.id.feedback_ll);
        ((EditText) form.findViewById(R.id.feedback_content)).setText("Too dim at night");
        ((EditText) form.findViewById(R.id.feedback_email)).setText("me@mail.example");
        form.findViewById(R.id.feedback_submit).performClick();
        // Polled, because the post only shows in the server log once it has arrived.
        assertTrue(Host.waitFor(() -> feedback() != null, 5000));
        JSONObject sent = feedback();
        assertEquals("Too dim at night", sent.getString("content"));
        assertEquals("me@mail.example", sent.getString("contact"));
        // Besides the two typed fields, the body carries the package name and the uid written in
        // device().
        assertEquals(chat.getPackageName(), sent.getString("packageName"));
        assertEquals(uid, sent.getString("uid"));
        Host.idle(4500);
        // The screen text lists a view as its id after # followed by its quoted text, which is
        // what the next two checks match against the chat's echo rows.
        String screen = Host.screen(chat);
        assertTrue(screen, screen.contains("#feedback_content2 \"Too dim at night\""));
        assertTrue(screen, screen.contains("#feedback_email2 \"me@mail.example\""));
        assertTrue(screen, screen.contains(chat.getString(R.string.feedback_over)));
        // The thank-you row is found by its exact text; clicking it starts a view intent whose
        // data is the community link.
        textView(chat.getWindow().getDecorView(), "Thanks! Tap here to visit our community page for news and tips.").performClick();
        assertEquals("https://page.example/app-community/", nextStarted().getDataString());
    }

    @Test
    public void feedbackChatNoSkipsTheFormAndEmptyFieldsSendNothing() {
        Activity no = Host.launch(FeedBackActivity2.class, new Intent());
        Host.idle(100);
        no.findViewById(R.id.feedback_no).performClick();
        Host.idle(2500);
        // Answering no never adds the form, so its container is absent.
        assertNull(no.findViewById(R.id.feedback_ll));
        assertTrue(Host.screen(no).contains("Glad to hear it! Tap here to visit our community page for more tips."));

        Activity empty = Host.launch(FeedBackActivity2.class, new Intent());
        Host.idle(100);
        empty.findViewById(R.id.feedback_yes).performClick();
        Host.idle(2500);
        View submit = empty.findViewById(R.id.feedback_submit);
        // With both fields empty, submit is disabled. It is still clicked: the chat moves on to
        // its thank-you row, and the 1500 wait shows that no feedback with this uid is posted.
        assertFalse(submit.isEnabled());
        submit.performClick();
        Host.idle(2500);
        assertTrue(Host.screen(empty).contains("Thanks! Tap here"));
        assertFalse(Host.waitFor(() -> feedback() != null, 1500));
    }

    /** Each row the chat appends reaches the list as an insert at its own index. */
    @Test
    public void feedbackChatAppendsRowsAsInserts() {
        for (int answer : new int[]{R.id.feedback_yes, R.id.feedback_no}) {
            Activity chat = Host.launch(FeedBackActivity2.class, new Intent());
            // The observer is registered after launch, so the rows already in the list are not
            // recorded; the first insert it sees is at index 2.
            StringBuilder inserted = new StringBuilder();
            ((RecyclerView) chat.findViewById(R.id.feedback_recycle)).getAdapter()
                    .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onItemRangeInserted(int start, int count) {
                            // Each insert appends its start then its count, so one-row inserts at
                            // 2, 3 and 4 read "213141".
                            inserted.append(start).append(count);
                        }
                    });
            Host.idle(100);
            chat.findViewById(answer).performClick();
            Host.idle(2500);
            if (answer == R.id.feedback_yes) {
                chat.findViewById(R.id.feedback_submit).performClick();
            }
            Host.idle(4500);
            // Yes gives rows at 2 and 3, then one more at 4 after submit; no stops after 2 and 3.
            // A batch insert or a shifted index changes the string.
            assertEquals(answer == R.id.feedback_yes ? "213141" : "2131", inserted.toString());
        }
    }

    @Test
    public void feedbackFormNeedsContentAndClosesOnlyWhenTheServerAccepts() throws Exception {
        Activity form = Host.launch(FeedBackActivity.class, new Intent());
        View submit = form.findViewById(R.id.submit);
        // With empty content the click only toasts the prompt, and the 500 wait confirms nothing
        // was posted.
        submit.performClick();
        assertEquals(form.getString(R.string.feedback_content), ShadowToast.getTextOfLatestToast());
        assertFalse(Host.waitFor(() -> feedback() != null, 500));

        ((EditText) form.findViewById(R.id.feedback_content)).setText("Works well");
        // A server that answers anything but {"code":1}.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets code 0, so the app takes its refused branch.
        refusing.createContext("/", exchange -> {
            byte[] answer = "{\"code\":0}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        refusing.start();
        // Port 0 let the system pick a free port. Putting it in http.proxyPort sends the app's
        // proxied HTTP to the refusing server, and finally puts the stub server's port back so the
        // retry below and later tests reach the stub server again.
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        try {
            submit.performClick();
            // Submit is off while the post runs, so its coming back on marks the end of the
            // refused attempt.
            assertTrue(await(submit::isEnabled));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(Host.server.port()));
            refusing.stop(0);
        }
        assertEquals(form.getString(R.string.feedback_fail), ShadowToast.getTextOfLatestToast());
        // A refused post keeps the form open for another try.
        assertFalse(form.isFinishing());

        // The same content is sent again, now to the stub server, which accepts it: the form
        // finishes itself and the logged post holds the text.
        submit.performClick();
        assertTrue(await(form::isFinishing));
        assertEquals(form.getString(R.string.feedback_succ), ShadowToast.getTextOfLatestToast());
        assertEquals("Works well", feedback().getString("content"));
    }

    /** With the Facebook app the picture goes to Facebook, which can't be reached here: the failure is shown. */
    @Test
    public void shareThroughTheFacebookAppEndsWithTheResultToast() {
        // The flag is static, so finally resets it to false to keep this test's setting out of the
        // others.
        com.facebook.share.widget.ShareDialog.appInstalled = true;
        try {
            Activity share = Host.launch(FaceBookActivity.class, new Intent());
            assertEquals(share.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
            assertTrue(share.isFinishing());
        } finally {
            com.facebook.share.widget.ShareDialog.appInstalled = false;
        }
    }

    /** Here Facebook can't show photos (only links), so the bundled picture goes to the system chooser. */
    @Test
    public void shareWithoutTheFacebookAppOffersThePictureInTheChooser() {
        fromMenu(R.id.menu_share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareOptionsDialog && sheet.isShowing());
        sheet.findViewById(R.id.share_fb).performClick();
        // Choosing the first option closes the sheet before the share activity opens.
        assertFalse(sheet.isShowing());
        Activity share = Host.openNext();
        assertTrue(share instanceof FaceBookActivity);
        // The share activity starts a chooser wrapping an image send intent whose stream is the
        // bundled share_picture resource, and then finishes.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("android.resource://" + share.getPackageName() + "/" + R.drawable.share_picture,
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(share.isFinishing());
    }

    @Test
    public void rateOpensTheStorePageOrCloses() {
        Activity main = fromMenu(R.id.menu_rate);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog && rate.isShowing());
        rate.findViewById(R.id.dialog_rate_ok).performClick();
        assertFalse(rate.isShowing());
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent's data must end with the details path for this package.
        assertTrue(store.getDataString().endsWith("details?id=" + main.getPackageName()));

        // The same menu entry opens a fresh dialog; cancel closes it and starts nothing, so
        // nextStarted is null.
        main.findViewById(R.id.menu_rate).performClick();
        rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.dialog_rate_cancel).performClick();
        assertFalse(rate.isShowing());
        assertNull(nextStarted());
    }

    @Test
    public void privacyLoadsThePolicyAndBackCloses() {
        fromMenu(R.id.menu_privacy);
        Activity privacy = Host.openNext();
        assertTrue(privacy instanceof PrivacyActivity);
        WebView web = privacy.findViewById(R.id.privacy_webview);
        // The policy page is checked as the last URL the WebView was given; the toolbar back
        // button then finishes the activity.
        assertEquals("http://www.appmaker.example/privacy_policy.html", Shadows.shadowOf(web).getLastLoadedUrl());
        privacy.findViewById(R.id.toolbar_back).performClick();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void followOpensTheFacebookPage() {
        fromMenu(R.id.menu_follow);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/example-page/", page.getDataString());
    }
}
