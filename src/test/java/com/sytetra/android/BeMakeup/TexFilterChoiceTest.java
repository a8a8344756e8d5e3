/*
 * Checks that TexHelper maps each filter name to its filter class, falling back to plain TexFilter
 * for unknown names. It also checks that textures which fail to load do not pile up in TexHelper's
 * private static bitmaps list across calls.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;

import com.texfilter.TexFilter;
import com.texfilter.advance.RomanceFilter;
import com.texfilter.texture.CalmFilter;
import com.texfilter.texture.XproIIFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TexFilterChoiceTest {
    @Test
    public void getTexFilterChoosesFilterByName() {
        TexHelper.init(RuntimeEnvironment.getApplication(), "texfilter_insta");

        assertEquals(TexFilter.class, TexHelper.getTexFilter("Original").getClass());
        assertEquals(RomanceFilter.class, TexHelper.getTexFilter("Romance").getClass());
        assertEquals(CalmFilter.class, TexHelper.getTexFilter("Calm").getClass());
        assertEquals(XproIIFilter.class, TexHelper.getTexFilter("XproII", 0.5f).getClass());
        // An unknown name must fall back to the plain TexFilter.
        assertEquals(TexFilter.class, TexHelper.getTexFilter("NoSuchFilter").getClass());
    }

    @Test
    public void texturesThatFailedToLoadAreClearedForTheNextFilter() throws Exception {
        TexHelper.init(RuntimeEnvironment.getApplication(), "no_such_textures");
        TexHelper.getTexFilter("Amaro"); // its three textures load as null
        // The second call for the same filter must leave three entries, not six, so the null
        // textures from the first call have to be cleared first.
        TexHelper.getTexFilter("Amaro");
        // bitmaps is private and static, so it is read through reflection with a null receiver.
        Field f = TexHelper.class.getDeclaredField("bitmaps");
        f.setAccessible(true);
        assertEquals(3, ((List) f.get(null)).size());
    }
}
