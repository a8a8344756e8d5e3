/*
 * Loads the app's resource pack from its raw resource, then reads it back through ResMgr. It
 * checks that a tool folder lists its items in order and that a brow texture decodes as a mutable
 * bitmap. It checks that every look's texture names point at entries in the pack. Last, it
 * extracts the face-model files into the cache folder and compares their sizes with the pack
 * entries.
 */
package com.sytetra.android.BeMakeup.libapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sytetra.android.BeMakeup.RawIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// ResMgr over the app's own pack (raw resource RawIds.rawResourceId, built from src/main/pack)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResMgrTest {

    @Test
    public void readsTheAppPack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The header is loaded before any lookup, since every ResMgr call below reads from this
        // pack.
        ResMgr.loadHeader(context, RawIds.rawResourceId);

        // a tool's list: the "none" item first, then its items in name order
        List<String> blush = new ArrayList<>();
        ResMgr.getFolderFiles("makeup_blusher_ics", blush);
        assertEquals(Arrays.asList("makeup_blusher_ics/00-None.png", "makeup_blusher_ics/01-Rosy.png",
                "makeup_blusher_ics/02-Peach.png"), blush);

        // a brow texture decodes mutable, with its shape on the marker (66,43) MEyebrow aligns
        Bitmap brow = ResMgr.getBitmapPath("makeup_eyebrow/01-Arch.png", 1);
        assertTrue(brow.isMutable());
        assertEquals(256, brow.getWidth());
        // A visible pixel at this marker shows that the brow shape sits where the overlay expects
        // it.
        assertTrue(Color.alpha(brow.getPixel(66, 43)) > 0);

        // every look (the auto look "Natural" among them) names textures that are in the pack
        List<String> looks = new ArrayList<>();
        ResMgr.getFolderFiles("makeup_looks_ics", looks);
        // Index 0 is the "none" item, so the first real look sits at index 1.
        assertEquals("makeup_looks_ics/01-Natural.png", looks.get(1));
        String[][] texels = {{"blusher", "makeup_blusher"}, {"ebrow", "makeup_eyebrow"}, {"elash", "makeup_eyelash"},
                {"eliner", "makeup_eyeliner"}, {"elid", "makeup_eyedlid"}, {"eshadow", "makeup_eyeshad"},
                {"eglitter", "makeup_eglitter"}, {"eball", "makeup_eyeball"}};
        // Skipping index 0 leaves out the "none" item, which has no look file.
        for (String icon : looks.subList(1, looks.size())) {
            // The label drops the folder, the three-character order prefix and the extension:
            // "makeup_looks_ics/01-Natural.png" gives "Natural", which names
            // "makeup_looks/Natural.ym".
            String label = icon.substring(icon.lastIndexOf('/') + 4, icon.lastIndexOf('.'));
            JSONObject look = new JSONObject(new String(ResMgr.getDataPath("makeup_looks/" + label + ".ym"), "UTF-8"));
            for (String[] t : texels) {
                String texel = look.getString(t[0] + "_texel");
                // A texel of "none" leaves that part of the face bare and needs no file; any other
                // name must be found in that part's folder.
                assertTrue(label + " " + texel, texel.equals("none") || ResMgr.getDataPath(t[1] + "/" + texel) != null);
            }
        }

        // the face-model files AppMain writes out
        String cacheDir = context.getCacheDir().getCanonicalPath() + "/";
        assertTrue(ResMgr.writeToFile("facial_model/frontalface.xml", cacheDir + "frontalface.xml"));
        // The written file must hold exactly the entry's bytes, no more and no fewer.
        assertEquals(ResMgr.getDataPath("facial_model/frontalface.xml").length, new File(cacheDir + "frontalface.xml").length());
        assertTrue(ResMgr.writeToFileOne("facial_model/frontalface.xml", cacheDir + "frontalface1.xml"));
        assertEquals(new File(cacheDir + "frontalface.xml").length(), new File(cacheDir + "frontalface1.xml").length());
        // The target folder is made first, so that unZipFiles has somewhere to write.
        File venus = new File(cacheDir + "Venus/");
        venus.mkdirs();
        // The return value is the number of entries extracted, and this archive is expected to
        // hold exactly one.
        assertEquals(1, ResMgr.unZipFiles("facial_model/venus_reg.clm", cacheDir + "Venus/"));
        assertTrue(new File(venus, "venus_reg.txt").length() > 0);
        assertNotNull(ResMgr.getBitmapPath("texfilter_insta/warm_layer1.jpg", 1));
    }
}
