/*
 * Checks that PrefSave keeps strings and ints and that getUpdateInt counts up. It also checks that
 * AppUtil's int and long encodings decode back to the same value. Finally it checks that the fixed
 * numbers in RawIds, ThemeIds and StyleIds reach a readable raw resource, an alpha animation and a
 * style whose dialog has no title bar.
 */
package com.sytetra.android.BeMakeup.libapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;

import com.sytetra.android.BeMakeup.RawIds;
import com.sytetra.android.BeMakeup.StyleIds;
import com.sytetra.android.BeMakeup.ThemeIds;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefSaveTest {

    @Test
    public void valuesAndCountersPersist() {
        PrefSave.init(RuntimeEnvironment.getApplication());
        // Each Robolectric test starts with empty preferences, so an unset key gives null.
        assertNull(PrefSave.getStr("user"));
        PrefSave.setStr("user", "anna");
        PrefSave.setInt("App_Launch_Total", 14);
        assertEquals("anna", PrefSave.getStr("user"));
        assertEquals(14, PrefSave.getInt("App_Launch_Total", 0));
        // An absent counter returns 1, and each later call stores and returns the next number.
        assertEquals(1, PrefSave.getUpdateInt("counter"));
        assertEquals(2, PrefSave.getUpdateInt("counter"));
    }

    @Test
    public void encodedNumbersDecodeBack() {
        // Covers a negative value and 1 << 22 = 4194304 along with an ordinary number.
        for (int v : new int[] {12345, -5, 1 << 22})
            assertEquals(v, AppUtil.decodeInt(AppUtil.encodeInt(v)));
        assertEquals(-5L, AppUtil.decodeLong(AppUtil.encodeLong(-5L)));
    }

    /** The numbers held by the code reach their resources (anim is swapped to type 0x01 after aapt). */
    @Test
    public void pinnedResourceIdsResolve() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (InputStream in = ctx.getResources().openRawResource(RawIds.rawResourceId)) {
            // The raw resource must have at least 4 bytes, so reading into a 4-byte buffer returns
            // 4.
            assertEquals(4, in.read(new byte[4]));
        }
        assertTrue(AnimationUtils.loadAnimation(ctx, ThemeIds.blinkAnim) instanceof AlphaAnimation);
        Dialog dialog = new Dialog(ctx, StyleIds.styleResourceId);
        // Fetching the decor view makes the window apply the style's features before hasFeature is
        // asked.
        dialog.getWindow().getDecorView();
        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    }
}
