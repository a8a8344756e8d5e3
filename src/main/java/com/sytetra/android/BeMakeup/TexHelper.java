/*
 * Builds texture-based image filters by name and applies a filter to a bitmap through an offscreen
 * renderer. Texture bitmaps are loaded into one shared static list, which each filter-building
 * call first empties and recycles through cleanUp, so the textures of a previously built filter
 * are released whenever a new one is requested. init supplies the context and texture folder that
 * path building and asset loading depend on. The resulting TexFilter is then passed to
 * applyFilterOnImage, which writes the filtered pixels back into the given bitmap.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.texfilter.LookupFilter;
import com.texfilter.PixelBuffer;
import com.texfilter.TexFilter;
import com.texfilter.TexRenderer;
import com.texfilter.advance.AntiqueFilter;
import com.texfilter.advance.BeautyFilter;
import com.texfilter.advance.CoolFilter;
import com.texfilter.advance.LatteFilter;
import com.texfilter.advance.NostalgiaFilter;
import com.texfilter.advance.RomanceFilter;
import com.texfilter.texture.AmaroFilter;
import com.texfilter.texture.BrannanFilter;
import com.texfilter.texture.BrooklynFilter;
import com.texfilter.texture.CalmFilter;
import com.texfilter.texture.EarlyBirdFilter;
import com.texfilter.texture.FreudFilter;
import com.texfilter.texture.HealthyFilter;
import com.texfilter.texture.HefeFilter;
import com.texfilter.texture.HudsonFilter;
import com.texfilter.texture.InkwellFilter;
import com.texfilter.texture.KevinFilter;
import com.texfilter.texture.LomoFilter;
import com.texfilter.texture.N1977Filter;
import com.texfilter.texture.NashvilleFilter;
import com.texfilter.texture.PixarFilter;
import com.texfilter.texture.RiseFilter;
import com.texfilter.texture.SierraFilter;
import com.texfilter.texture.SunriseFilter;
import com.texfilter.texture.SunsetFilter;
import com.texfilter.texture.SutroFilter;
import com.texfilter.texture.SweetsFilter;
import com.texfilter.texture.TenderFilter;
import com.texfilter.texture.ToasterFilter;
import com.texfilter.texture.ValenciaFilter;
import com.texfilter.texture.WaldenFilter;
import com.texfilter.texture.WarmFilter;
import com.texfilter.texture.XproIIFilter;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TexHelper {
	/**
	 * Only getInstance sets this, and every member is static, so the instance carries no state of
	 * its own.
	 */
	public static TexHelper instance;
	
	/**
	 * Holds the textures of the most recently built filter, in the order its constructor receives
	 * them. It is created in the static block, so cleanUp works even before init.
	 */
	private static List bitmaps;
	private static String texturePath;
	private static Context context;

	public static TexFilter getLookupFilter(String texFileName)
	{
		// Delegates with a strength of 1, the same default that getTexFilter uses.
		return getLookupFilter(texFileName, 1);
	}

	public static TexFilter getLookupFilter(String texFileName, float strength)
	{
		TexFilter filter = null;

		try {
			// Recycles the previous filter's textures before loading the lookup table, so the new
			// bitmap lands at index 0.
			cleanUp();
			
			// The name is used as given, without the texturePath prefix that the named filters
			// add.
			bitmaps.add(getTexBitmap(texFileName));
			filter = new LookupFilter((Bitmap)bitmaps.get(0), strength);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns null if loading the texture or constructing the filter threw.
		return filter;
	}
	
	public static TexFilter getTexFilter(String texName)
	{
		return getTexFilter(texName, 1);
	}
	
	public static TexFilter getTexFilter(String texName, float strength)
	{
		// Runs before any branch, so even the filters that need no textures release the previously
		// loaded ones.
		cleanUp();
		// Names are matched exactly and case-sensitively. A null name throws here, and a name that
		// matches no branch falls through to a plain TexFilter at the end.
		if (texName.equals("Original"))
		{
			return new TexFilter();
		}
		else if (texName.equals("Antique"))
		{
			// This branch and the two around it build filters that load no textures and take no
			// strength.
			return new AntiqueFilter();
		}
		else if (texName.equals("Cool"))
		{
			return new CoolFilter();
		}
		else if (texName.equals("Latte"))
		{
			return new LatteFilter();
		}
		else if (texName.equals("Nostalgia"))
		{
			return new NostalgiaFilter();
		}
		else if (texName.equals("Romance"))
		{
			return new RomanceFilter();
		}
		else if (texName.equals("Amaro"))
		{
			// Textures are added in the index order the filter constructor reads, so reordering
			// these adds changes which texture fills which slot.
			bitmaps.add(getTexBitmap(texturePath + "/brannan_blowout.png"));
			// Hudson, Rise and Sierra load the same overlay file, and each call decodes a fresh
			// copy.
			bitmaps.add(getTexBitmap(texturePath + "/overlaymap.png"));
			bitmaps.add(getTexBitmap(texturePath + "/amaromap.png"));

			return new AmaroFilter(bitmaps, strength);
		}
		else if (texName.equals("Brannan"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/brannan_process.png"));
			bitmaps.add(getTexBitmap(texturePath + "/brannan_blowout.png"));
			bitmaps.add(getTexBitmap(texturePath + "/brannan_contrast.png"));
			bitmaps.add(getTexBitmap(texturePath + "/brannan_luma.png"));
			bitmaps.add(getTexBitmap(texturePath + "/brannan_screen.png"));
			return new BrannanFilter(bitmaps, strength);
		}
		else if (texName.equals("Brooklyn"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/brooklynCurves1.png"));
			bitmaps.add(getTexBitmap(texturePath + "/filter_map_first.png"));
			bitmaps.add(getTexBitmap(texturePath + "/brooklynCurves2.png"));
			return new BrooklynFilter(bitmaps, strength);
		}
		else if (texName.equals("Calm"))
		{
			// Calm, EarlyBird, Healthy and several other branches build their filter without the
			// strength argument, so strength has no effect on them.
			bitmaps.add(getTexBitmap(texturePath + "/calm_mask1.jpg"));
			bitmaps.add(getTexBitmap(texturePath + "/calm_mask2.jpg"));
			return new CalmFilter(bitmaps);
		}
		else if (texName.equals("EarlyBird"))
		{
			// If a texture fails to load, it is still added, as null, and cleanUp later skips
			// nulls.
			bitmaps.add(getTexBitmap(texturePath + "/earlybirdcurves.png"));
			bitmaps.add(getTexBitmap(texturePath + "/earlybirdoverlaymap_new.png"));
			bitmaps.add(getTexBitmap(texturePath + "/vignettemap_new.png"));
			bitmaps.add(getTexBitmap(texturePath + "/earlybirdblowout.png"));
			bitmaps.add(getTexBitmap(texturePath + "/earlybirdmap.png"));
			return new EarlyBirdFilter(bitmaps);
		}
		else if (texName.equals("Freud"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/freud_rand.png"));
			return new FreudFilter(bitmaps, strength);
		}
		else if (texName.equals("Healthy"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/healthy_mask_1.jpg"));
			return new HealthyFilter(bitmaps);
		}
		else if (texName.equals("Hefe"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/edgeburn.png"));
			bitmaps.add(getTexBitmap(texturePath + "/hefemap.png"));
			bitmaps.add(getTexBitmap(texturePath + "/hefemetal.png"));
			bitmaps.add(getTexBitmap(texturePath + "/hefesoftlight.png"));
			return new HefeFilter(bitmaps, strength);
		}
		else if (texName.equals("Hudson"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/hudsonbackground.png"));
			bitmaps.add(getTexBitmap(texturePath + "/overlaymap.png"));
			bitmaps.add(getTexBitmap(texturePath + "/hudsonmap.png"));
			return new HudsonFilter(bitmaps, strength);
		}
		else if (texName.equals("Inkwell"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/inkwellmap.png"));
			return new InkwellFilter(bitmaps);
		}
		else if (texName.equals("Kevin"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/kelvinmap.png"));
			return new KevinFilter(bitmaps);
		}
		else if (texName.equals("Lomo"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/lomomap_new.png"));
			bitmaps.add(getTexBitmap(texturePath + "/vignette_map.png"));
			return new LomoFilter(bitmaps, strength);
		}
		else if (texName.equals("N1977"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/n1977map.png"));
			bitmaps.add(getTexBitmap(texturePath + "/n1977blowout.png"));

			return new N1977Filter(bitmaps);
		}
		else if (texName.equals("Nashville"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/nashvillemap.png"));
			return new NashvilleFilter(bitmaps);
		}
		else if (texName.equals("Pixar"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/pixar_curves.png"));
			return new PixarFilter(bitmaps, strength);
		}
		else if (texName.equals("Rise"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/blackboard1024.png"));
			bitmaps.add(getTexBitmap(texturePath + "/overlaymap.png"));
			bitmaps.add(getTexBitmap(texturePath + "/risemap.png"));
			return new RiseFilter(bitmaps, strength);
		}
		else if (texName.equals("Sierra"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/sierravignette.png"));
			bitmaps.add(getTexBitmap(texturePath + "/overlaymap.png"));
			bitmaps.add(getTexBitmap(texturePath + "/sierramap.png"));
			return new SierraFilter(bitmaps, strength);
		}
		else if (texName.equals("Sunrise"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/amaro_mask1.jpg"));
			bitmaps.add(getTexBitmap(texturePath + "/amaro_mask2.jpg"));
			bitmaps.add(getTexBitmap(texturePath + "/toy_mask1.jpg"));
			return new SunriseFilter(bitmaps);
		}
		else if (texName.equals("Sunset"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/rise_mask1.jpg"));
			bitmaps.add(getTexBitmap(texturePath + "/rise_mask2.jpg"));
			return new SunsetFilter(bitmaps);
		}
		else if (texName.equals("Sutro"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/vignette_map.png"));
			bitmaps.add(getTexBitmap(texturePath + "/sutrometal.png"));
			bitmaps.add(getTexBitmap(texturePath + "/softlight.png"));
			bitmaps.add(getTexBitmap(texturePath + "/sutroedgeburn.png"));
			bitmaps.add(getTexBitmap(texturePath + "/sutrocurves.png"));
			return new SutroFilter(bitmaps, strength);
		}
		else if (texName.equals("Sweets"))
		{
			// Sweets and Sunset share rise_mask2.jpg, and Tender and Warm share
			// bluevintage_mask1.jpg. Each one is decoded separately.
			bitmaps.add(getTexBitmap(texturePath + "/rise_mask2.jpg"));
			return new SweetsFilter(bitmaps, strength);
		}
		else if (texName.equals("Tender"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/bluevintage_mask1.jpg"));
			return new TenderFilter(bitmaps);
		}
		else if (texName.equals("Toaster"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/toastermetal.png"));
			bitmaps.add(getTexBitmap(texturePath + "/toastersoftlight.png"));
			bitmaps.add(getTexBitmap(texturePath + "/toastercurves.png"));
			bitmaps.add(getTexBitmap(texturePath + "/toasteroverlaymapwarm.png"));
			bitmaps.add(getTexBitmap(texturePath + "/toastercolorshift.png"));
			return new ToasterFilter(bitmaps);
		}
		else if (texName.equals("Valencia"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/valenciamap.png"));
			bitmaps.add(getTexBitmap(texturePath + "/valenciagradientmap.png"));
			return new ValenciaFilter(bitmaps);
		}
		else if (texName.equals("Walden"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/walden_map.png"));
			bitmaps.add(getTexBitmap(texturePath + "/vignette_map.png"));
			return new WaldenFilter(bitmaps, strength);
		}
		else if (texName.equals("Warm"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/warm_layer1.jpg"));
			bitmaps.add(getTexBitmap(texturePath + "/bluevintage_mask1.jpg"));
			return new WarmFilter(bitmaps);
		}
		else if (texName.equals("XproII"))
		{
			bitmaps.add(getTexBitmap(texturePath + "/xpromap.png"));
			bitmaps.add(getTexBitmap(texturePath + "/vignettemap_new.png"));

			return new XproIIFilter(bitmaps, strength);
		}
		// Names that match no branch get the same plain TexFilter as the Original branch, with no
		// textures loaded.
		return new TexFilter();
	}
	
	public static boolean applyFilterOnImage(TexFilter texFilter, Bitmap srcBMP) {
		boolean filtered = false;

		try {
			// A new renderer and pixel buffer are created for each call and released at the end,
			// so neither persists between calls.
			TexRenderer renderer = new TexRenderer();

			renderer.setImageBitmap(srcBMP, false);
			
			renderer.setFilter(texFilter);
			
			// render offscreen and copy the result back into the source bitmap
			PixelBuffer buf = new PixelBuffer(srcBMP.getWidth(), srcBMP.getHeight());
			// The buffer's dimensions equal the source's, matching the bitmap that renderToBitmap
			// fills.
			buf.setRenderer(renderer);
			buf.renderToBitmap(srcBMP);

			// The release only runs on success. An exception before this point skips it, and the
			// method returns false.
			renderer.release();
			buf.destroy();
			
			filtered = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filtered;
	}
	
	public static void cleanUp() {
		try {
			// Each non-null texture is recycled before the list is cleared, so no filter still
			// referencing these bitmaps may be drawn afterwards.
			for (int i = 0; i < bitmaps.size(); ++i)
				if (bitmaps.get(i) != null)
					((Bitmap)bitmaps.get(i)).recycle();
			bitmaps.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads from the app's assets through the context set in init, unlike getTexBitmap, which goes
	 * through ResMgr. It returns null if opening or decoding fails.
	 */
	private static Bitmap getAssetBitmap(String filePath) {
		InputStream is = null;

		Bitmap bitmap = null;
		try {
			is = TexHelper.context.getResources().getAssets().open(filePath);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public static TexFilter getBeautyFilter(int level) {
		// The level is passed straight to BeautyFilter. No textures are loaded and the shared list
		// is left untouched.
		return new BeautyFilter(level);
	}

	public static TexHelper getInstance() {
		if (null == instance)
			instance = new TexHelper();
		return instance;
	}

	private static Bitmap getTexBitmap(String filePath) {
		Bitmap bmp = null;
		
		try {
			// Delegates to ResMgr. Any exception is logged and yields null, which the caller adds
			// to the list as it is.
			bmp = ResMgr.getBitmapPath(filePath, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bmp;
	}

	/**
	 * Must run before getTexFilter, since each texture path is built by putting texturePath in
	 * front of the file name.
	 */
	public static void init(Context context, String texturePath) {
		TexHelper.context = context;
		TexHelper.texturePath = texturePath;
	}

	static {
		// Makes the path and the list non-null before init, so path concatenation and cleanUp
		// never hit a null field.
		texturePath = "";
		bitmaps = new ArrayList();
	}
}
