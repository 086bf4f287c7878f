/*
 * Robolectric tests of AdEventImp, CoreImp and the extra init classes: which network classes are
 * found on the class path, how placements are picked by weight, and that calls into the hidden
 * classes fail with ClassNotFoundException. Two helpers build a placement and sample the weighted
 * choice repeatedly.
 */
package com.norlanex.mdt.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.norlanex.mdt.sdk.bean.MPlacement;
import com.norlanex.mdt.sdk.bean.Placement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The ad SDK's plug-in classes, run against the ad SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkImpTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Takes name and weight in alternating pairs, such as ("admob", 1, "vungle", 3); a wrong type
     * at either position fails with a ClassCastException.
     */
    private static Placement placement(int ownWeight, Object... nameWeight) {
        Map<String, MPlacement> mps = new HashMap<>();
        for (int i = 0; i < nameWeight.length; i += 2) {
            mps.put((String) nameWeight[i], new MPlacement((String) nameWeight[i], (Integer) nameWeight[i + 1]));
        }
        return new Placement("1576", ownWeight, mps);
    }

    /**
     * Gathers 200 draws as a set, with null for a draw that picks no network. A network with 1 of
     * 4 weight is missed by all 200 draws with chance (3/4)^200, so the set is in practice
     * complete.
     */
    private Set<String> draw(Placement p) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            MPlacement mp = CoreImp.getMPByWeight(ctx, p);
            names.add(mp == null ? null : mp.getName());
        }
        return names;
    }

    @Test
    public void checkClassAnswersForTheFiveKnownNetworks() {
        // Only the Unity Ads class is on this class path (a test fixture).
        assertTrue(AdEventImp.checkClass("unityads"));
        for (String name : new String[] {"admob", "facebook", "gaid", "vungle", "applovin"}) {
            assertFalse(name, AdEventImp.checkClass(name));
        }
    }

    @Test
    public void placementsWithoutShellConfigAndWeightedDraw() {
        assertNull(CoreImp.getPlacementById(ctx, "1576"));
        Set<String> both = new HashSet<>();
        both.add("admob");
        both.add("vungle");
        // unityads has weight 0, so it is never drawn even though its class is present; admob with
        // 1 and vungle with 3 both appear.
        assertEquals(both, draw(placement(0, "admob", 1, "vungle", 3, "unityads", 0)));
        // The placement's own weight draws no network.
        Set<String> none = new HashSet<>();
        none.add(null);
        // admob's weight 0 leaves nothing else, so every draw is null.
        assertEquals(none, draw(placement(5, "admob", 0)));
        // Facebook only with the Facebook app installed.
        assertEquals(none, draw(placement(0, "facebook", 1)));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Robolectric's package manager shadow registers the app; the same placement then always
        // yields facebook.
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(facebook);
        assertEquals(Collections.singleton("facebook"), draw(placement(0, "facebook", 1)));
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so a call that returns passes
     * through the catch and fails the test.
     */
    private static void assertNotAvailable(Runnable call) {
        try {
            call.run();
            fail("hidden class call returned");
        } catch (Exception e) {
            // Any other exception fails the assertion, with its text as the message.
            assertTrue(e.toString(), e instanceof ClassNotFoundException);
        }
    }

    @Test
    public void hiddenClassCallsEndInTheProvidersAnswer() {
        AdEventImp imp = new AdEventImp();
        // Without a shell config init touches no hidden class.
        imp.init(ctx);
        assertNotAvailable(() -> imp.getBannerEvent(null, "1576", null));
        assertNotAvailable(() -> imp.getNativeEvent(ctx, "1576", null));
        assertNotAvailable(() -> imp.getInterstitialEvent(ctx, "1576", null));
        assertNotAvailable(() -> imp.getInterstitialActivityEvent(ctx));
        assertNotAvailable(() -> imp.getVideoEvent(ctx, "1576", null));
        assertNotAvailable(() -> imp.getVideoActivityEvent(ctx));
        assertNotAvailable(() -> CoreImp.callCampainList(ctx, null, "show", "1"));
        assertNotAvailable(() -> new CastExtraImp().init(ctx, null));
        assertNotAvailable(() -> new ATExtraImp().init(ctx, null));
    }
}
