/*
 * Uses reflection to check the resource numbers held in the holder classes against the resources
 * built into the app. The first test inflates each layout in LAYOUTS from its LayoutIds field and
 * looks up every listed view through its ViewIds field. The second test maps each static field of
 * the holder classes to a resource and compares the resource type name. Since every field is
 * reached by its name as a string, a rename shows up as a NoSuchFieldException at run time rather
 * than as a compile error.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Every layout the code inflates holds each id the code looks up in it, of the class the code casts it to
// ("^": the code sets RelativeLayout params on it, so its parent is a RelativeLayout); every holder name resolves.
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Each row is a LayoutIds field name followed by space-separated "ViewIdsField:ClassName"
     * specs. The name "-" stands for the inflated root, and a trailing "^" requires a
     * RelativeLayout parent. Continuation pieces must keep exactly one space between specs: a
     * doubled space would yield an empty spec and make getField("") throw.
     */
    private static final String[][] LAYOUTS = {
            // start screens (AppMain, AppOptions, AppMore, InAppBrowser, AppUtil, AdsMgr, AppAbout)
            {"activityMain", "txtAppTitle:TextView txtAppSubtitle:TextView imgPreview:ImageView imgRedSign:ImageView^ "
                + "btnOptions:ImageButton btnCamera:Button btnEdit:Button btnGallery:Button btnMoreApps:Button "
                + "layoutAdBanner:ViewGroup layoutAdNative:ViewGroup"},
            {"dialogNotice", "txtDlgTitle:TextView txtDlgContent:TextView btnDlgClose:Button btnDlgLeft:Button btnDlgRight:Button "
                + "btnDlgPrivacy:Button"},
            {"dialogRate", "imgRate:ImageView btnDlgLeft:Button btnDlgRight:Button"},
            {"dialogPromo", "imgPromo:ImageView btnDlgClose:Button"},
            {"appOptions", "backLayout:ViewGroup backButton:Button highResButton:ImageButton facebookLikeLayout:ViewGroup "
                + "removeAdsLayout:ViewGroup removeAdsText:TextView removeAdsButton:Button restoreButton:Button "
                + "consumeLayout:ViewGroup consumeText:TextView consumeButton:Button aboutLayout:ViewGroup "
                + "websiteLayout:ViewGroup reviewLayout:ViewGroup shareLayout:ViewGroup feedbackLayout:ViewGroup "
                + "legalNoticesLayout:ViewGroup privacyPolicyLayout:ViewGroup resetSharedLayout:ViewGroup "
                + "bannerAdContainer:ViewGroup nativeAdContainer:ViewGroup"},
            {"appMore", "backLayout:ViewGroup backButton:Button moreAppsList:LinearLayout nativeAdContainer:ViewGroup"},
            {"activityInAppBrowser", "backButtonGroup:ViewGroup closeButton:Button titleText:TextView progressBar:ProgressBar "
                + "errorText:TextView webViewLayout:LinearLayout"},
            {"alertDialogLayout", "titleText:TextView messageText:TextView dismissButton:Button closeButton:Button "
                + "secondaryButton:Button tertiaryButton:Button"},
            {"nativeAdView", "-:NativeAdView adIcon:ImageView adHeadline:TextView adAdvertiser:TextView adMedia:MediaView "
                + "adBody:TextView adStars:RatingBar adPrice:TextView adStore:TextView adCallToAction:Button"},
            {"activityAbout", "btnAboutBack:Button txtAboutName:TextView txtAboutVersion:TextView"},
            // camera, gallery, viewer, crop
            {"cameraMain", "previewContainer:ViewGroup filterLabel:TextView menuPanel:ViewGroup switchCameraButton:ImageButton "
                + "wallpaperButton:ImageButton galleryButton:ImageButton menuButton:ImageButton "
                + "captureButton:ImageButton"},
            {"activityGalleryPhotos", "headerLayout:ViewGroup btnBack:Button gridPhotos:GridView adsContainer:ViewGroup"},
            {"dialogMessage", "tvTitle:TextView tvMessage:TextView btnBack:Button btnRight:Button btnMiddle:Button btnCancel:Button"},
            {"dialogPhotoMenu", "menuView:Button menuShare:Button menuShareInstagram:Button menuShareSecondary:Button "
                + "menuShareTertiary:Button menuDelete:Button btnBack:Button"},
            {"itemGalleryPhoto", "imgThumb:ImageView imgOverlay:ImageView progressBar:ProgressBar"},
            {"activityImageViewer", "backButtonGroup:ViewGroup closeButton:Button imageSizeText:TextView photoContainer:RelativeLayout "
                + "commentText:TextView bannerLayout:ViewGroup"},
            {"activityImageCrop", "backButtonGroup:ViewGroup cropButton:Button cropViewContainer:RelativeLayout editToolGroup:ViewGroup "
                + "cropMode1Button:Button cropMode2Button:Button cropMode3Button:Button cropMode4Button:Button "
                + "flipHButton:ImageButton flipVButton:ImageButton rotateCwButton:ImageButton "
                + "rotateCcwButton:ImageButton bannerLayout:ViewGroup"},
            // MakeupStudio (layouts shared by name with MakeupEditor)
            {"mainLayout", "photoContainer:RelativeLayout canvasContainerId:RelativeLayout hintImageId:ImageView^ "
                + "mainMenuId:ViewGroup backButtonId:ViewGroup shareButtonId:ImageButton saveButtonId:ImageButton "
                + "holdButtonId:Button cancelOverlayId:Button editPanelId:ViewGroup headerPanelId:ViewGroup "
                + "cancelButtonId:ImageButton titleTextId:TextView subtitleIconId:ImageView subtitleTextId:TextView "
                + "doneButtonId:ImageButton categoryBarId:ViewGroup lipsPanelId:ViewGroup lipsItemOneId:ViewGroup "
                + "lipsItemTwoId:ViewGroup lipsItemThreeId:ViewGroup blushPanelId:ViewGroup blushItemOneId:ViewGroup "
                + "blushItemTwoId:ViewGroup eyebrowPanelId:ViewGroup eyebrowItemOneId:ViewGroup "
                + "eyebrowItemTwoId:ViewGroup eyebrowItemThreeId:ViewGroup eyePanelId:ViewGroup eyeItemOneId:ViewGroup "
                + "eyeItemTwoId:ViewGroup retouchPanelId:ViewGroup beautyRetouchId:View beautySmoothId:View "
                + "beautySharpenId:View beautyFilterId:View faceReshapeId:View beautySlimmingId:View blemishId:View "
                + "legTallerId:View effectPanelId:ViewGroup earringId:View hairbandId:View neckletId:View hatId:View "
                + "glassesId:View bouId:View emptyJewelOneId:View emptyJewelTwoId:View magazineId:View flareId:View "
                + "emptyJewelThreeId:View itemBarContainerId:ViewGroup itemBarId:LinearLayout valueTextId:TextView "
                + "hintTextId:TextView toggleButtonId:Button touchButtonId:Button brushButtonId:ImageButton "
                + "eraserButtonId:ImageButton blendButtonId:ImageButton numberButtonId:ImageButton "
                + "strengthSeekBarId:VSeekBar fineSeekBarId:SeekBar extraPanelId:ViewGroup tabContainerId:ViewGroup "
                + "tabLooksId:ViewGroup autoLooksButtonId:ViewGroup autoLooksIconId:ImageView autoLooksLabelId:TextView "
                + "autoLooksPanelId:ViewGroup gridContainerId:LinearLayout tabFiltersId:ViewGroup "
                + "lipsTypeOneId:ViewGroup lipsTypeTwoId:ViewGroup blusherButtonId:ViewGroup eyebrowButtonId:ViewGroup "
                + "eyelashButtonId:ViewGroup eyelinerButtonId:ViewGroup doubleEyelidButtonId:ViewGroup "
                + "eyeShadowButtonId:ViewGroup eyeGlitterButtonId:ViewGroup eyeballButtonId:ViewGroup "
                + "tabStylesId:ViewGroup emptyMenuOneId:ViewGroup emptyMenuTwoId:ViewGroup looksTabButtonId:ViewGroup "
                + "looksIconId:ImageView looksLabelId:TextView filtersTabButtonId:ViewGroup filtersIconId:ImageView "
                + "filtersLabelId:TextView stylesTabButtonId:ViewGroup stylesIconId:ImageView stylesLabelId:TextView "
                + "sharePanelId:ViewGroup closeEditorId:ImageButton homeButtonId:ImageButton closeSaveId:ImageButton "
                + "savedPathText:TextView fileNameText:TextView captionEditId:EditText hideButtonOneId:Button "
                + "hideButtonTwoId:Button instagramButtonId:Button photoShareButtonId:Button"},
            {"dialogLayout", "dialogIcon:ImageView dialogTitle:TextView dialogMessage:TextView dialogPositive:Button "
                + "dialogNegative:Button dialogNeutral:Button dialogCancel:Button"},
            {"resultLayout", "previewImage:ImageView dialogMessage:TextView dialogOk:Button adContainer:ViewGroup"},
            {"shareAppLayout", "dialogIcon:ImageView rateButton:Button extraButtonOne:Button extraButtonTwo:Button "
                + "dialogCancel:Button"},
            {"tipsLayout", "dialogTitle:TextView tipsImage:ImageView tipsOkButton:Button dialogCancel:Button"},
    };

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String[] row : LAYOUTS) {
            // Inflates with no parent, so the root's own layout params are dropped; that is enough
            // here, since only the root's class is checked.
            View root = LayoutInflater.from(context).inflate(LayoutIds.class.getField(row[0]).getInt(null), null);
            for (String spec : row[1].split(" ")) {
                // The "^" is stripped before the split so that "ImageView^" names the class
                // ImageView. The unstripped spec is still tested at the parent check below.
                String[] p = spec.replace("^", "").split(":");
                // A spec named "-" checks the root itself. For example, nativeAdView's root must
                // be a NativeAdView.
                View v = p[0].equals("-") ? root : root.findViewById(ViewIds.class.getField(p[0]).getInt(null));
                // findViewById gives null when no view in the tree has that id, and the message
                // names the layout and the id.
                assertNotNull(row[0] + "/" + p[0], v);
                // Uses isInstance, so subclasses pass. A Button listed as TextView passes, and any
                // layout class passes as ViewGroup.
                assertTrue(row[0] + "/" + p[0] + " is " + v.getClass(), viewClass(p[1]).isInstance(v));
                // Required for the views marked "^", because the code gives them RelativeLayout
                // params.
                if (spec.endsWith("^"))
                    assertTrue(row[0] + "/" + p[0] + " parent", v.getParent() instanceof RelativeLayout);
            }
        }
    }

    @Test
    public void holderNamesResolveToResourcesOfTheirType() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each holder class is paired with the resource type name its fields must resolve to.
        // TextIds shares "string" with StringIds, and ResourceIds shares "drawable" with ImageIds.
        Object[][] holders = {{ViewIds.class, "id"}, {LayoutIds.class, "layout"}, {StringIds.class, "string"},
                {TextIds.class, "string"}, {ImageIds.class, "drawable"}, {ResourceIds.class, "drawable"},
                {StyleIds.class, "style"}, {ThemeIds.class, "anim"}, {RawIds.class, "raw"}};
        for (Object[] h : holders) {
            for (Field f : ((Class<?>) h[0]).getFields()) {
                // Instance fields and names starting with "string7f" are skipped.
                if (!Modifier.isStatic(f.getModifiers()) || f.getName().startsWith("string7f")) continue;
                String type = (String) h[1];
                // Names made of resIdSmall or resIdUpper plus exactly one capital letter must be
                // view ids, except resIdSmallQ, resIdSmallR and resIdUpperQ, which keep the
                // holder's type. For example, resIdSmallA is expected as "id", while resIdSmallAb
                // is not matched and keeps the holder's type.
                if (f.getName().matches("resId(Small|Upper)[A-Z]") && !f.getName().matches("resId(SmallQ|SmallR|UpperQ)"))
                    type = "id";
                // A number that is not a resource makes getResourceTypeName throw, which also
                // fails the test. The field's toString names the field in the message.
                assertEquals(f.toString(), type, res.getResourceTypeName(f.getInt(null)));
            }
        }
    }

    /**
     * Tries the packages in order and returns the first hit. A simple name found in android.widget
     * therefore wins over the same name in a later package, and names not found in the first three
     * packages fall through to the app's own package.
     */
    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        for (String pkg : new String[] {"android.widget.", "android.view.", "com.google.android.gms.ads.nativead.",
                "com.sytetra.android.BeMakeup."}) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        // Reached only after all four packages miss.
        throw new ClassNotFoundException(name);
    }
}
