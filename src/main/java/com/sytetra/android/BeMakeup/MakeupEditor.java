/*
 * Drives the photo makeup editor screen. It gets a photo from the launching intent or an image
 * picker, decodes it at up to 1200 by 1500, copies it into native memory and runs face detection,
 * whose landmarks feed MEditorView and the auto-looks strip. Toolbar buttons call startEditor with
 * an editor id, which syncs the on-screen photo to native memory, switches MEditorView's edit
 * mode, shows the matching panel and starts an AsyncTask loader. That loader refills the shared
 * items list and rebuilds itemContainer through populateItems. endEditor commits or reverts the
 * edit, and saveAndShare writes the result as a PNG before showing, sharing or closing. Selection
 * state lives in view tags, and the edited flag decides whether leaving the screen asks to save.
 */
package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.cloud.FbMgr;
import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppShare;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.ResMgr;
import com.sytetra.android.BeMakeup.libapi.SysHelper;
import com.sytetra.android.BeMakeup.libapi.UriToUrl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MakeupEditor extends Activity implements PhotoEditorView.Editor {
    /**
     * Set in onCreate before any view is built; the anonymous listeners, the loaders and the
     * static showTipsDialog all use it as their Context, so it must be assigned before initViews
     * runs.
     */
    public static MakeupEditor instance = null;
    /**
     * When true, runFaceDetection draws the landmark points straight into the photo pixels after a
     * successful detection, so they would also end up in a saved file.
     */
    public static boolean showLandmarks = false;
    /**
     * Read in loadAutoLooks: while true, the look at strip position 1 is preselected and loaded as
     * "Natural", and the flag is then cleared so this happens once. loadNewPhoto clears it for
     * EXTERNAL launches, and builds where AppMain.isGold() is false clear it before use.
     */
    public static boolean freeEdition = true;

    /**
     * Request codes matched in the onActivityResult switch; they are final with constant
     * initializers, which Java requires of case labels.
     */
    public final int requestPickPhoto = 5001;
    public final int requestPickAsset = 5002;
    public final int requestText = 5003;
    public final int requestExtra = 5004;

    private ViewGroup lipsPanel;
    private ViewGroup itemContainer;
    private ViewGroup blusherPanel;
    private ViewGroup eyebrowPanel;
    private ViewGroup eyePanel;
    private ViewGroup faceSubPanel;
    private ViewGroup fxPanel;
    private ViewGroup editorHeader;
    private ViewGroup autoLooksButton;
    private ViewGroup categoryBar;
    /**
     * Its tag string holds the toggle state: null or "OFF" means off, "ON" means on; every loader
     * resets it to "OFF" together with editorView.setModeEnabled(false).
     */
    private Button toggleButton;
    /**
     * Vertical slider for strength channel 1: dragging previews through editorView.setItemStrength
     * and releasing commits through setEditIntensity.
     */
    private VSeekBar intensitySlider;
    private Button ignoreButton;
    private TextView titleText;
    private TextView subtitleText;
    private TextView intensityValueText;
    private TextView messageText;
    private ImageButton undoButton;
    private ImageButton modeButtonA;
    private ImageButton modeButtonB;
    /**
     * Its tag is null when off and "NUM2" when on; the click handler flips between the two and
     * sends mode value 4 or 3 to the editor view.
     */
    private ImageButton overlayToggleButton;
    private SeekBar strengthSeekBar;

    public ViewGroup photoContainer;
    public ViewGroup mainToolbar;
    public ViewGroup editorPanel;
    public ViewGroup bottomPanel;
    /**
     * Its tag holds whichever of the three tab panels is currently shown, so a tab click knows
     * what to hide.
     */
    private ViewGroup tabSelection;
    private ViewGroup tabPanel1;
    private ViewGroup tabPanel2;
    private ViewGroup tabPanel3;
    private ViewGroup tabBar;
    private ViewGroup subItemsBar;
    /**
     * Items of the open editor, shared between the loaders and populateItems. Each loader recycles
     * the old bitmaps and refills this list in doInBackground, populateItems turns it into views
     * on the UI thread, and endEditor empties it.
     */
    private List<Item> items;
    /**
     * Lock overlay views created for locked looks in populateLooks; markShared strips their
     * backgrounds once sharing has unlocked the feature.
     */
    private List<ImageView> lockOverlays;
    /**
     * Created once, on the first renderFaceThumbnail call, as a 200dp ARGB square and reused
     * afterwards; showSavedDialog shows it.
     */
    private Bitmap thumbnailBitmap;
    /**
     * Stays null until loadAutoLooks(0) finishes; the auto-looks button treats null as "load the
     * looks" and non-null as "toggle the panel".
     */
    private ViewGroup autoLooksPanel = null;

    private MEditorView editorView = null;
    /**
     * Filled by NativeFunc.facialDetect. As drawLandmarks reads it, entries 0 to 135 are 68 x,y
     * pairs (point k at 2k and 2k+1), and entries 136 to 139 are a face box as left, top, right,
     * bottom.
     */
    public float[] faceLandmarks = new float[140];
    /**
     * Editor id passed to the last startEditor call, or -1 while no editor panel is open;
     * endEditor reads it to skip the native end call for id 26.
     */
    public int currentMode = -1;
    /**
     * Set by label changes, the Done button and overlays, and cleared by a successful save; exit
     * and back show the save dialog only while it is true.
     */
    private boolean edited = false;
    /**
     * Full path of the last saved PNG, used by the share and post buttons and by the post made
     * after sign-in.
     */
    public String savedFilePath = null;
    /**
     * Generated on the first save and then kept, so later saves from the same screen overwrite the
     * same file.
     */
    public String savedFileName = null;
    private String postCaption = "";
    private boolean shareAppPending = true; // true: share the app after sign-in, false: post the saved photo
    private boolean initialized = true;
    /**
     * Colors used for selection state: accent marks the selected tab or button, muted the
     * unselected ones, light the unselected tab icon background, and disabled the mode buttons in
     * setButtonState(false).
     */
    private final int accentColor = Color.rgb(241, 41, 115);
    private final int mutedColor = Color.rgb(113, 113, 113);
    private final int lightColor = Color.rgb(251, 251, 251);
    private final int disabledColor = Color.rgb(145, 145, 145);

    /**
     * Builds the screen, then routes the launching intent to a photo load or to the picker; the
     * lists are created first because the listeners wired in initViews read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<Item>();
        lockOverlays = new ArrayList<ImageView>();
        setContentView(R.layout.main_makeup);

        // Must run before initViews, which constructs MEditorView with this reference; with a null
        // instance the view would get no Context.
        instance = this;
        try {
            initViews();
            // The texture helper is obtained and initialised with this activity and an asset name
            // before any photo is loaded.
            TexHelper.getInstance();
            TexHelper.init(this, "texfilter_insta");
            AppUtil.changeAppBrightness(instance, 0.6f);

            // Routing: Mode EXTERNAL with a data URI loads it under the label "EXTERNAL", which
            // also turns freeEdition off. CAM_MAKEUP with a URI loads it under "CAMERA". A
            // PhotoFile extra is decoded as a file path. Every other case, including a missing
            // URI, opens the picker.
            Intent intent = getIntent();
            String mode = intent.getStringExtra("Mode");
            String photoFile = intent.getStringExtra("PhotoFile");
            if (mode != null && mode.equals("EXTERNAL")) {
                Uri uri = intent.getData();
                if (uri != null) loadNewPhoto("EXTERNAL", uri);
                else pickPhotoIntent(requestPickPhoto);
            } else if (mode != null && mode.equals("CAM_MAKEUP")) {
                Uri uri = intent.getData();
                if (uri != null) loadNewPhoto("CAMERA", uri);
                else pickPhotoIntent(requestPickPhoto);
            } else if (photoFile != null) {
                loadNewPhoto(photoFile, null);
            } else {
                pickPhotoIntent(requestPickPhoto);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds layout views, creates the editor view and adds it full size to photoContainer, then
     * wires the buttons. It must run after setContentView, and the editor view must exist before
     * the init calls at the end, whose listeners and setHintView call use it.
     */
    public void initViews() {
        photoContainer = (ViewGroup) findViewById(R.id.photoContainer);
        mainToolbar = (ViewGroup) findViewById(R.id.mainToolbar);
        editorPanel = (ViewGroup) findViewById(R.id.mainEidtPanel);
        bottomPanel = (ViewGroup) findViewById(R.id.mainViewPanel);
        tabBar = (ViewGroup) findViewById(R.id.galleryTabZone);
        tabSelection = (ViewGroup) findViewById(R.id.galleryTabSelection);
        tabPanel1 = (ViewGroup) findViewById(R.id.galleryTabPanel1);
        tabPanel2 = (ViewGroup) findViewById(R.id.galleryTabPanel2);
        tabPanel3 = (ViewGroup) findViewById(R.id.galleryTabPanel3);
        editorView = new MEditorView(instance);
        // Three drawable bitmaps handed to the editor view as its animation frames.
        Bitmap bitmaps[] = new Bitmap[3];
        bitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_place_a);
        bitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_place_b);
        bitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_place_c);
        editorView.setAnimBitmaps(bitmaps);
        editorView.setEtMode(0);
        editorView.setListener(new MatrixImageView.Listener() {
            @Override
            public void onChanged() {
            }

            @Override
            public void onDelete() {
            }

            // A label change from the editor view is shown as hint text with a short twinkle, and
            // it counts as an edit, so leaving the screen will ask to save.
            @Override
            public void onLabelChanged(String text) {
                showHintText(text);
                editorView.startTwinkle(20);
                edited = true;
                photoContainer.invalidate();
            }
        });
        // The editor view fills photoContainer and is pinned to its top.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        photoContainer.addView(editorView, params);

        // Exit asks to save only when edited is true; otherwise it clears the makeup and closes.
        // An interstitial is requested first on both paths.
        ViewGroup exitButton = (ViewGroup) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                if (edited) showSaveDialog();
                else {
                    editorView.clearAllMakeup();
                    finish();
                }
            }
        });
        // saveAndShare action 1 saves, then opens the share chooser for the saved file.
        ImageButton shareButton = (ImageButton) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                saveAndShare(1);
            }
        });

        // saveAndShare action 0 saves, then shows the saved dialog and the bottom action panel.
        ImageButton saveButton = (ImageButton) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                saveAndShare(0);
            }
        });

        // Before/after preview: pressing stops the editor view's overlay drawing and loads native
        // photo mode 0, and releasing restores drawing and loads mode 1.
        final Button holdButton = (Button) findViewById(R.id.holdButton);
        holdButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    holdButton.setBackgroundResource(R.drawable.btn_checked);
                    editorView.setSkipDraw(true);
                    loadNativePhoto(0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    holdButton.setBackgroundResource(R.drawable.btn_unchecked);
                    editorView.setSkipDraw(false);
                    loadNativePhoto(1);
                }
                // Returning true on ACTION_DOWN claims the gesture; without it the matching
                // ACTION_UP would never arrive and the preview would stay on.
                return true;
            }
        });

        ignoreButton = (Button) findViewById(R.id.ignoreButton);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // These calls only wire listeners. Fields read inside them, such as autoLooksButton in
        // initTabs or categoryBar in the category handlers, are set by a later call in this list,
        // and the listeners read them only when clicked, after every call here has run.
        initTabs();
        initLookButtons();
        initBeautyButtons();
        initFaceButtons();
        initActionButtons();
        initToolViews();
        initLipButtons();
        initBlushButtons();
        initEyebrowButtons();
        initEyeButtonsA();
        initEyeButtonsB();
    }

    /**
     * Binds the editor panel's header, category bar, sub-panels and controls, and wires the
     * toggle, compare, undo, mode, slider, cancel and done actions that talk to the editor view.
     */
    public void initToolViews() {
        editorHeader = (ViewGroup) findViewById(R.id.etHeaderBar);
        titleText = (TextView) findViewById(R.id.etTitleText);
        subtitleText = (TextView) findViewById(R.id.etSubTitleText);
        categoryBar = (ViewGroup) findViewById(R.id.etCategoryBar);
        lipsPanel = (ViewGroup) findViewById(R.id.etLipPanel);
        blusherPanel = (ViewGroup) findViewById(R.id.etBlushPanel);
        eyebrowPanel = (ViewGroup) findViewById(R.id.etEyebrowPanel);
        eyePanel = (ViewGroup) findViewById(R.id.etEyePanel);
        faceSubPanel = (ViewGroup) findViewById(R.id.etFacePanel);
        fxPanel = (ViewGroup) findViewById(R.id.etFxPanel);
        subItemsBar = (ViewGroup) findViewById(R.id.etSubItemsBar);
        itemContainer = (ViewGroup) findViewById(R.id.etItemContainer);
        intensityValueText = (TextView) findViewById(R.id.etIntensityValue);
        messageText = (TextView) findViewById(R.id.etMessageText);
        ImageView hintImage = (ImageView) findViewById(R.id.faceHintImage);
        editorView.setHintView(hintImage);

        // Flips the tag between "OFF" and "ON" and enables or disables the editor view's mode to
        // match; a null tag counts as off, so the first click turns it on.
        toggleButton = (Button) findViewById(R.id.etToggleBtn);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) toggleButton.getTag();
                if (tag == null || tag.equals("OFF")) {
                    toggleButton.setBackgroundResource(R.drawable.btn_checked);
                    toggleButton.setTag("ON");
                    editorView.setModeEnabled(true);
                } else {
                    toggleButton.setBackgroundResource(R.drawable.btn_unchecked);
                    toggleButton.setTag("OFF");
                    editorView.setModeEnabled(false);
                }
            }
        });

        // Works like the hold button, except that release loads native photo mode 2 instead of 1.
        final Button compareButton = (Button) findViewById(R.id.etCompareBtn);
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    compareButton.setBackgroundResource(R.drawable.btn_checked);
                    editorView.setSkipDraw(true);
                    loadNativePhoto(0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    compareButton.setBackgroundResource(R.drawable.btn_unchecked);
                    editorView.setSkipDraw(false);
                    loadNativePhoto(2);
                }
                return true;
            }
        });

        // Undo and the two mode buttons each send one fixed mode value to the editor view: 0, 1
        // and 2.
        undoButton = (ImageButton) findViewById(R.id.etUndoBtn);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                editorView.setModeValue(0);
            }
        });

        modeButtonA = (ImageButton) findViewById(R.id.mode1ViewBtn);
        modeButtonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                editorView.setModeValue(1);
            }
        });

        modeButtonB = (ImageButton) findViewById(R.id.mode2ViewBtn);
        modeButtonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                editorView.setModeValue(2);
            }
        });
        // LightingColorFilter multiplies each icon channel by the first color, so a white icon is
        // drawn in mutedColor; both mode buttons start in that muted look.
        modeButtonA.setColorFilter(new LightingColorFilter(mutedColor, 1));
        modeButtonB.setColorFilter(new LightingColorFilter(mutedColor, 1));

        overlayToggleButton = (ImageButton) findViewById(R.id.etOverlayToggleBtn);
        overlayToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                // A null tag means off: the first click sets "NUM2", switches the icon on and
                // sends mode 3, the next click clears the tag, switches the icon off and sends
                // mode 4.
                if (overlayToggleButton.getTag() == null) {
                    overlayToggleButton.setTag("NUM2");
                    overlayToggleButton.setImageResource(R.drawable.ico_view2_on);
                    editorView.setModeValue(3);
                }
                else {
                    overlayToggleButton.setTag(null);
                    overlayToggleButton.setImageResource(R.drawable.ico_view2_off);
                    editorView.setModeValue(4);
                }
            }
        });

        // While dragging, the value is shown in intensityValueText and previewed with
        // setItemStrength(1, value); on release the text is hidden and the value is committed with
        // setEditIntensity(1, value).
        intensitySlider = (VSeekBar) findViewById(R.id.etVert_SeekBar);
        intensitySlider.setListener(new VSeekBar.ProgressListener() {
            @Override
            public void onDrag(int value) {
                intensityValueText.setText("" + value);
                intensityValueText.setVisibility(View.VISIBLE);
                editorView.setItemStrength(1, value);
            }

            @Override
            public void onRelease(int value) {
                intensityValueText.setVisibility(View.GONE);
                editorView.setEditIntensity(1, value);
            }
        });

        // The horizontal bar does the same for strength channel 2: preview while moving, commit
        // when the touch ends.
        strengthSeekBar = (SeekBar) findViewById(R.id.etHoriz_SeekBar);
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                intensityValueText.setVisibility(View.GONE);
                editorView.setEditIntensity(2, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // setProgress calls from code also fire onProgressChanged; the fromUser check
                // keeps those from pushing a strength change or flashing the value text.
                if (!fromUser) return;
                intensityValueText.setText("" + value);
                intensityValueText.setVisibility(View.VISIBLE);
                editorView.setItemStrength(2, value);
            }
        });

        // Cancel closes the panel through endEditor(false), which reverts the photo from native
        // memory.
        ImageButton cancelBtn = (ImageButton) findViewById(R.id.etCancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                endEditor(false);
            }
        });

        // Done commits through endEditor(true), and only then sets edited, so the exit path asks
        // to save.
        ImageButton doneBtn = (ImageButton) findViewById(R.id.etDoneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                endEditor(true);
                edited = true;
                Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Wires the three gallery tabs. Each panel's tag is its icon and each icon's tag is its label,
     * so a click can restore the previously shown tab's colors starting from tabSelection's tag
     * alone. Panel 1 starts selected.
     */
    public void initTabs() {
        ViewGroup btnTab1 = (ViewGroup) findViewById(R.id.galleryTab1);
        ImageView tabIcon1 = (ImageView) findViewById(R.id.galleryTab1Ico);
        TextView tabText1 = (TextView) findViewById(R.id.galleryTab1Text);
        tabPanel1.setTag(tabIcon1);
        tabIcon1.setTag(tabText1);

        ViewGroup btnTab2 = (ViewGroup) findViewById(R.id.galleryTab2);
        ImageView tabIcon2 = (ImageView) findViewById(R.id.galleryTab2Ico);
        TextView tabText2 = (TextView) findViewById(R.id.galleryTab2Text);
        tabPanel2.setTag(tabIcon2);
        tabIcon2.setTag(tabText2);

        ViewGroup btnTab3 = (ViewGroup) findViewById(R.id.galleryTab3);
        ImageView tabIcon3 = (ImageView) findViewById(R.id.galleryTab3Ico);
        TextView tabText3 = (TextView) findViewById(R.id.galleryTab3Text);
        tabPanel3.setTag(tabIcon3);
        tabIcon3.setTag(tabText3);

        // The local tabBar shadows the field of the same name and holds the panel shown before
        // this click; clicking the tab already shown returns before any animation.
        btnTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                ViewGroup tabBar = (ViewGroup) tabSelection.getTag();
                if (tabBar == tabPanel1) return;
                if (tabBar != null) {
                    tabBar.setVisibility(View.GONE);
                    ImageView imageView = (ImageView) tabBar.getTag();
                    imageView.setBackgroundColor(lightColor);
                    TextView textView = (TextView) imageView.getTag();
                    textView.setTextColor(mutedColor);
                    AnimLib.flyOut(tabBar, 500, AnimLib.Direction.BOTTOM);
                }

                // A non-null tag on autoLooksButton means the looks panel was open when the user
                // left tab 1, so it comes back with tab 1. Tabs 2 and 3 hide the panel without
                // clearing that tag, so this state survives tab switches.
                if (autoLooksButton.getTag() != null) {
                    autoLooksPanel.setVisibility(View.VISIBLE);
                    AnimLib.flyIn(autoLooksPanel, 500, AnimLib.Direction.BOTTOM);
                }
                tabPanel1.setVisibility(View.VISIBLE);
                tabIcon1.setBackgroundColor(accentColor);
                tabText1.setTextColor(accentColor);
                tabSelection.setTag(tabPanel1);
                AnimLib.flyIn(tabPanel1, 500, AnimLib.Direction.BOTTOM);
            }
        });
        // The initial selection of tab 1 is applied without animation, and tabSelection's tag is
        // seeded so the first click on another tab can hide panel 1.
        tabPanel1.setVisibility(View.VISIBLE);
        tabIcon1.setBackgroundColor(accentColor);
        tabText1.setTextColor(accentColor);
        tabSelection.setTag(tabPanel1);

        btnTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                ViewGroup tabBar = (ViewGroup) tabSelection.getTag();
                if (tabBar == tabPanel2) return;
                if (tabBar != null) {
                    tabBar.setVisibility(View.GONE);
                    ImageView imageView = (ImageView) tabBar.getTag();
                    imageView.setBackgroundColor(lightColor);
                    TextView textView = (TextView) imageView.getTag();
                    textView.setTextColor(mutedColor);
                    AnimLib.flyOut(tabBar, 500, AnimLib.Direction.BOTTOM);
                }

                // Leaving tab 1 hides the looks panel when it is showing; the null check covers
                // the time before the looks have been loaded.
                if (autoLooksPanel != null && autoLooksPanel.getVisibility() == View.VISIBLE) {
                    autoLooksPanel.setVisibility(View.GONE);
                    AnimLib.flyOut(autoLooksPanel, 500, AnimLib.Direction.BOTTOM);
                }

                tabPanel2.setVisibility(View.VISIBLE);
                tabIcon2.setBackgroundColor(accentColor);
                tabText2.setTextColor(accentColor);
                tabSelection.setTag(tabPanel2);
                AnimLib.flyIn(tabPanel2, 500, AnimLib.Direction.BOTTOM);
            }
        });

        btnTab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                ViewGroup tabBar = (ViewGroup) tabSelection.getTag();
                if (tabBar == tabPanel3) return;
                if (tabBar != null) {
                    tabBar.setVisibility(View.GONE);
                    ImageView imageView = (ImageView) tabBar.getTag();
                    imageView.setBackgroundColor(lightColor);
                    TextView textView = (TextView) imageView.getTag();
                    textView.setTextColor(mutedColor);
                    AnimLib.flyOut(tabBar, 500, AnimLib.Direction.BOTTOM);
                }

                if (autoLooksPanel != null && autoLooksPanel.getVisibility() == View.VISIBLE) {
                    autoLooksPanel.setVisibility(View.GONE);
                    AnimLib.flyOut(autoLooksPanel, 500, AnimLib.Direction.BOTTOM);
                }

                tabPanel3.setVisibility(View.VISIBLE);
                tabIcon3.setBackgroundColor(accentColor);
                tabText3.setTextColor(accentColor);
                tabSelection.setTag(tabPanel3);
                AnimLib.flyIn(tabPanel3, 500, AnimLib.Direction.BOTTOM);
            }
        });
        // Tabs 2 and 3 start with the unselected icon background; their label colors are left as
        // the layout sets them.
        tabIcon2.setBackgroundColor(lightColor);
        tabIcon3.setBackgroundColor(lightColor);
    }

    /**
     * Wires the buttons of bottomPanel, which showSavedDialog makes visible after a successful
     * save; the share and post actions use savedFilePath from that save.
     */
    public void initActionButtons() {
        ImageButton applyBtn = (ImageButton) findViewById(R.id.actApplyBtn);
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                // Apply and the second button only hide the panel; discard clears all makeup and
                // closes without saving.
                bottomPanel.setVisibility(View.GONE);
            }
        });

        ImageButton discardBtn = (ImageButton) findViewById(R.id.actDiscardBtn);
        discardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                editorView.clearAllMakeup();
                finish();
            }
        });

        ImageButton facebookBtn = (ImageButton) findViewById(R.id.actFbBtn);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                bottomPanel.setVisibility(View.GONE);
            }
        });

        // The caption field starts with the last caption used; the post handler reads it back on
        // each tap.
        final EditText captionEdit = (EditText) findViewById(R.id.actCaptionEdit);
        captionEdit.setText(postCaption);
        Button postBtn = (Button) findViewById(R.id.actPostBtn);
        postBtn.setVisibility(View.VISIBLE);
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting needs a connection; without one, only a toast is shown.
                if (!SysHelper.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    postCaption = captionEdit.getText().toString();
                    // An empty caption falls back to the share_message2 string resource.
                    if (postCaption.length() <= 0) postCaption = AppUtil.getStringRS(R.string.share_message2);
                    // When signed in, the photo is posted at once. Otherwise shareAppPending is
                    // set to false before sign-in, so the onSignedIn callback registered in
                    // onResume posts the photo instead of sharing the app.
                    if (FbMgr.isSignedIn()) FbMgr.postPhotoToWall(savedFilePath, postCaption);
                    else {
                        shareAppPending = false;
                        FbMgr.signIn();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        Button tagsBtn = (Button) findViewById(R.id.actTagsBtn);
        tagsBtn.setVisibility(View.GONE);

        // Both buttons pass the last saved file to SysHelper, one to a specific share target and
        // one to the system share chooser.
        Button instaBtn = (Button) findViewById(R.id.actInstagramBtn);
        instaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SysHelper.shareToInstagram(instance, savedFilePath);
            }
        });

        Button moreBtn = (Button) findViewById(R.id.actMoreBtn);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SysHelper.sharePhotoChooser(instance, savedFilePath);
            }
        });
    }

    /**
     * Wires the auto-looks toggle and the entry buttons that open editors; each entry calls
     * startEditor with an editor id and a category, which picks the category tab and the items
     * loaded.
     */
    public void initLookButtons() {
        final ImageView autoIcon = (ImageView) findViewById(R.id.etAutoLooksIco);
        final TextView autoText = (TextView) findViewById(R.id.etAutoLooksText);
        // The auto-looks icon and text start muted; loadAutoLooks switches them to the accent
        // color when it starts.
        autoIcon.setColorFilter(new LightingColorFilter(mutedColor, 1));
        autoText.setTextColor(mutedColor);
        autoLooksButton = (ViewGroup) findViewById(R.id.etAutoLooks);
        autoLooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                // The first click, with no panel yet, loads the looks, and the loader opens the
                // panel. Later clicks toggle the panel, and the button's tag mirrors its state:
                // the panel when shown, null when hidden. initTabs reads that tag.
                if (autoLooksPanel == null) loadAutoLooks(0);
                else {
                    if (autoLooksPanel.getVisibility() == View.VISIBLE) {
                        autoLooksPanel.setVisibility(View.GONE);
                        AnimLib.fadeOut(autoLooksPanel, 600);
                        autoLooksButton.setTag(null);
                        autoIcon.setColorFilter(new LightingColorFilter(mutedColor, 1));
                        autoText.setTextColor(mutedColor);
                    } else {
                        autoLooksPanel.setVisibility(View.VISIBLE);
                        AnimLib.fadeIn(autoLooksPanel, 1200);
                        autoLooksButton.setTag(autoLooksPanel);
                        autoIcon.setColorFilter(new LightingColorFilter(accentColor, 1));
                        autoText.setTextColor(accentColor);
                    }
                }
            }
        });

        // Both lip entries open editor 1. Category 1 selects the default tab and loads colors;
        // category 3 selects the jelly tab, for which loadLipItems adds no items, so the item bar
        // and the toggle are hidden.
        int btnIds[] = {R.id.etLipsEntryBtn, R.id.etLipsJellyEntryBtn};
        final int modes[] = {1, 3};
        for (int k = 0; k < btnIds.length; k++) {
            final int idx = k;
            ViewGroup viewGroup = (ViewGroup) findViewById(btnIds[k]);
            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInterstitial();
                    startEditor(1, modes[idx]);
                }
            });
        }

        // Blush and eyebrow entries both open their editor on category 1, which for blush loads
        // pattern assets and for eyebrows loads styles.
        ViewGroup blushItem = (ViewGroup) findViewById(R.id.etBlushBtn);
        blushItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                startEditor(2, 1);
            }
        });
        ViewGroup browItem = (ViewGroup) findViewById(R.id.etEyebrowBtn);
        browItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                startEditor(3, 1);
            }
        });

        // Each eye button opens the editor id at the same position in values, so etEyelashBtn
        // opens 4 and etEyeballBtn opens 9, always on category 1.
        int ids[] = {R.id.etEyelashBtn, R.id.etEyelinerBtn, R.id.etEyelidBtn, R.id.etEyeShadowBtn, R.id.etEyeGlitterBtn, R.id.etEyeballBtn};
        int values[] = {4, 5, 6, 7, 8, 9};
        for (int i = 0; i < ids.length; i++) {
            final int idx = i;
            ViewGroup viewGroup = (ViewGroup) findViewById(ids[i]);
            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInterstitial();
                    startEditor(values[idx], 1);
                }
            });
        }

        ((ViewGroup) findViewById(R.id.etFrameBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
            }
        });
        ((ViewGroup) findViewById(R.id.etMagazineBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
            }
        });
    }

    /**
     * Category tabs of the lips panel. categoryBar's tag holds the highlighted category tab for
     * whichever editor is open: a click on the current one does nothing, the old one goes back to
     * canvas_hollow, and the items of lips editor 1 are reloaded with mode 1, 2 or 3.
     */
    public void initLipButtons() {
        int[] ids = {R.id.etLipsDefaultBtn, R.id.etLipsGlossBtn, R.id.etLipsJellyBtn};
        final int[] modes = {1, 2, 3};
        for (int k = 0; k < ids.length; k++) {
            final ViewGroup tab = (ViewGroup) findViewById(ids[k]);
            final int slot = k;

            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInterstitial();
                    ViewGroup tabBar = (ViewGroup) categoryBar.getTag();
                    if (tabBar == tab) return;
                    if (tabBar != null) tabBar.setBackgroundResource(R.drawable.canvas_hollow);
                    categoryBar.setTag(tab);
                    tab.setBackgroundResource(R.drawable.btn_a);
                    loadLipItems(1, modes[slot]);
                }
            });
        }
    }

    /**
     * Blush category tabs: the first reloads mode 1 (blusher pattern assets) and the second
     * reloads mode 2 (colors).
     */
    public void initBlushButtons() {
        int[] ids = {R.id.etTab4Btn, R.id.etTab5Btn};
        final int modes[] = {1, 2};
        for (int k = 0; k < ids.length; k++) {
            final ViewGroup tab = (ViewGroup) findViewById(ids[k]);
            final int slot = k;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInterstitial();
                    ViewGroup tabBar = (ViewGroup) categoryBar.getTag();
                    if (tabBar == tab) return;
                    if (tabBar != null) tabBar.setBackgroundResource(R.drawable.canvas_hollow);
                    categoryBar.setTag(tab);
                    tab.setBackgroundResource(R.drawable.btn_a);
                    loadBlushItems(2, modes[slot]);
                }
            });
        }
    }

    /**
     * Eyebrow category tabs reload modes 1, 2 and 3; loadEyebrowItems builds nothing for mode 3,
     * so that tab empties the item bar.
     */
    public void initEyebrowButtons() {
        int[] ids = {R.id.etBrowStyleBtn, R.id.etBrowColorBtn, R.id.etBrowExtraBtn};
        int modes[] = {1, 2, 3};
        for (int k = 0; k < ids.length; k++) {
            final ViewGroup tab = (ViewGroup) findViewById(ids[k]);
            final int slot = k;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInterstitial();
                    ViewGroup tabBar = (ViewGroup) categoryBar.getTag();
                    if (tabBar == tab) return;
                    if (tabBar != null) tabBar.setBackgroundResource(R.drawable.canvas_hollow);
                    categoryBar.setTag(tab);
                    tab.setBackgroundResource(R.drawable.btn_a);
                    loadEyebrowItems(3, modes[slot]);
                }
            });
        }
    }

    /**
     * Shared by eye editors 4 to 9. It re-registers the matte and powder tab listeners on every
     * call so they capture the current id, since setOnClickListener replaces the previous
     * listener. Then it optionally preselects and loads a category, and shows the powder tab only
     * where loadEyeItems has a color list.
     */
    public void setupSubTabs(final int id, int defaultId) {
        try {
            int[] ids = {R.id.etColorMatteBtn, R.id.etPowderBtn};
            final int modes[] = {1, 2};
            for (int k = 0; k < ids.length; k++) {
                final int slot = k;
                final ViewGroup tab = (ViewGroup) findViewById(ids[k]);
                tab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showInterstitial();
                        ViewGroup tabBar = (ViewGroup) categoryBar.getTag();
                        if (tabBar == tab) return;
                        if (tabBar != null) tabBar.setBackgroundResource(R.drawable.canvas_hollow);
                        categoryBar.setTag(tab);
                        tab.setBackgroundResource(R.drawable.btn_a);
                        loadEyeItems(id, modes[slot]);
                    }
                });
            }

            // defaultId 1 preselects matte and any other value preselects powder; -1 skips both
            // the highlight and the load, leaving the bar empty until a tab is clicked.
            if (defaultId != -1) {
                ViewGroup group = null;
                if (defaultId == 1) group = (ViewGroup) findViewById(R.id.etColorMatteBtn);
                else group = (ViewGroup) findViewById(R.id.etPowderBtn);
                group.setBackgroundResource(R.drawable.btn_a);
                categoryBar.setTag(group);
                loadEyeItems(id, defaultId);
            }

            // Ids 6 and 8 hide the powder tab because loadEyeItems adds no color items for them in
            // mode 2.
            ViewGroup group = (ViewGroup) findViewById(R.id.etPowderBtn);
            if (id == 6 || id == 8) group.setVisibility(View.GONE);
            else group.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void initEyeButtonsA() {
        int[] ids = {R.id.etEye4Btn, R.id.etEye5Btn};
    }

    public void initEyeButtonsB() {
        int[] ids = {R.id.etEye1Btn, R.id.etEye2Btn, R.id.etEye3Btn};
    }

    /**
     * Loads the lip items in the background: mode 1 builds one color item per Helpers.lipColors
     * entry with no bitmap, and mode 2 builds one item per asset in makeup_gloss_ics. Any other
     * mode leaves the list empty. On the UI thread it then rebuilds the item bar, sets the slider
     * and resets the toggle.
     */
    public void loadLipItems(final int id, final int which) {
        Log.d("MakeupEditor", "# doInitEtBarLips... ");
        // onPreExecute removes the old item views on the UI thread before doInBackground recycles
        // their bitmaps, so no view still draws a recycled bitmap.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
                itemContainer.removeAllViews();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Old bitmaps are recycled before the list is cleared; color items have a null
                    // bitmap and are only dropped.
                    for (int i = 0; i < items.size(); i++) {
                        Item item = items.get(i);
                        if (item.bitmap != null) item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    items.clear();

                    // Second argument to ResMgr.getBitmapPath; it stays 4 unless a branch lowers
                    // it, as the gloss branch does.
                    int density = 4;
                    List<String> paths = new ArrayList<String>();
                    if (which == 1) for (int k = 0; k < Helpers.lipColors.length; k++) {
                        Item item = new Item();
                        item.index = k;
                        item.label = "Color";
                        item.color = Color.parseColor(Helpers.lipColors[k]);
                        item.bitmap = null;
                        items.add(item);
                    }
                    else if (which == 2) {
                        ResMgr.getFolderFiles("makeup_gloss_ics", paths);
                        density = 1;
                    }

                    for (int k = 0; k < paths.size(); k++) {
                        String path = paths.get(k);
                        Item item = new Item();
                        item.index = k;
                        item.assetPath = path;
                        item.bitmap = ResMgr.getBitmapPath(path, density);
                        // Label is the file name without its last extension: "dir/Rose.png" gives
                        // name "Rose.png", idx 4 and label "Rose". A name whose only dot is at
                        // position 0, such as ".png", keeps its whole name.
                        String name = path.substring(path.lastIndexOf('/') + 1);
                        int idx = name.lastIndexOf('.');
                        if (idx > 0) item.label = name.substring(0, idx);
                        else item.label = name;
                        // Gloss items keep the icon folder's bitmap as a thumbnail, but their
                        // assetPath is switched to the same file name under makeup_gloss.
                        if (which == 2)
                            item.assetPath = "makeup_gloss" + '/' + name;
                        items.add(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                // getPointForMode gives two values: x becomes the slider position (negative hides
                // the slider) and y is the position of the item to preselect in populateItems.
                Point point = editorView.getPointForMode(which);
                if (items.size() > 0) {
                    populateItems(id, point.y);
                    subItemsBar.setVisibility(View.VISIBLE);
                }
                else subItemsBar.setVisibility(View.GONE);
                updateSeekBar(point.x);

                // Each reload switches the editor view's mode off and resets the toggle to "OFF";
                // mode 3 then hides the toggle entirely.
                editorView.setModeEnabled(false);
                toggleButton.setBackgroundResource(R.drawable.btn_unchecked);
                toggleButton.setTag("OFF");
                toggleButton.setVisibility(View.VISIBLE);
                if (which == 3) toggleButton.setVisibility(View.GONE);
            }
        };
        asyncTask.execute();
    }

    /**
     * Loads blush items. The mapping is reversed from the lips loader: mode 2 builds color items
     * from Helpers.blushColors, and mode 1 reads makeup_blusher_ics at density 1. Every asset
     * item's assetPath is then rewritten to the same name under makeup_blusher.
     */
    public void loadBlushItems(final int id, final int which) {
        Log.d("MakeupEditor", "# doInitEtBarBlush... ");
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
                itemContainer.removeAllViews();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    for (int i = 0; i < items.size(); i++) {
                        Item item = items.get(i);
                        if (item.bitmap != null) item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    items.clear();

                    int density = 4;
                    List<String> paths = new ArrayList<String>();
                    if (which == 2) for (int k = 0; k < Helpers.blushColors.length; k++) {
                        Item item = new Item();
                        item.index = k;
                        item.label = "Color";
                        item.color = Color.parseColor(Helpers.blushColors[k]);
                        item.bitmap = null;
                        items.add(item);
                    }
                    else if (which == 1) {
                        ResMgr.getFolderFiles("makeup_blusher_ics", paths);
                        density = 1;
                    }

                    for (int k = 0; k < paths.size(); k++) {
                        String path = paths.get(k);
                        Item item = new Item();
                        item.index = k;
                        item.bitmap = ResMgr.getBitmapPath(path, density);
                        String name = path.substring(path.lastIndexOf('/') + 1);
                        int idx = name.lastIndexOf('.');
                        if (idx > 0) item.label = name.substring(0, idx);
                        else item.label = name;
                        item.assetPath = "makeup_blusher" + '/' + name;
                        items.add(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                Point point = editorView.getPointForMode(which);
                if (items.size() > 0) {
                    populateItems(id, point.y);
                    subItemsBar.setVisibility(View.VISIBLE);
                }
                else subItemsBar.setVisibility(View.GONE);
                // Unlike the lips loader, the toggle is always shown here, whatever the mode.
                updateSeekBar(point.x);

                editorView.setModeEnabled(false);
                toggleButton.setBackgroundResource(R.drawable.btn_unchecked);
                toggleButton.setTag("OFF");
                toggleButton.setVisibility(View.VISIBLE);
            }
        };
        asyncTask.execute();
    }

    /**
     * Loads eyebrow items: mode 1 reads makeup_eyebrow_ics, always decoded at density 1 with
     * assetPath rewritten under makeup_eyebrow, and mode 2 builds color items from
     * Helpers.hairColors. Mode 3 leaves the list empty, so the bar and the toggle are hidden.
     */
    public void loadEyebrowItems(final int id, final int which) {
        Log.d("MakeupEditor", "# doInitEtBarEbrow... ");
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
                itemContainer.removeAllViews();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    for (int i = 0; i < items.size(); i++) {
                        Item item = items.get(i);
                        if (item.bitmap != null) item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    items.clear();

                    List<String> paths = new ArrayList<String>();
                    if (which == 1) ResMgr.getFolderFiles("makeup_eyebrow_ics", paths);
                    else if (which == 2) for (int k = 0; k < Helpers.hairColors.length; k++) {
                        Item item = new Item();
                        item.index = k;
                        item.label = "Color";
                        item.color = Color.parseColor(Helpers.hairColors[k]);
                        item.bitmap = null;
                        items.add(item);
                    }

                    for (int k = 0; k < paths.size(); k++) {
                        String path = paths.get(k);
                        Item item = new Item();
                        item.index = k;
                        item.bitmap = ResMgr.getBitmapPath(path, 1);
                        String name = path.substring(path.lastIndexOf('/') + 1);
                        int idx = name.lastIndexOf('.');
                        if (idx > 0) item.label = name.substring(0, idx);
                        else item.label = name;
                        item.assetPath = "makeup_eyebrow" + '/' + name;
                        items.add(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                Point point = editorView.getPointForMode(which);
                if (items.size() > 0) {
                    populateItems(id, point.y);
                    subItemsBar.setVisibility(View.VISIBLE);
                }
                else subItemsBar.setVisibility(View.GONE);
                updateSeekBar(point.x);

                editorView.setModeEnabled(false);
                toggleButton.setBackgroundResource(R.drawable.btn_unchecked);
                toggleButton.setTag("OFF");
                toggleButton.setVisibility(View.VISIBLE);
                if (which == 3) toggleButton.setVisibility(View.GONE);
            }
        };
        asyncTask.execute();
    }

    /**
     * Loads eye items for editors 4 to 9. Mode 1 picks an asset folder by id, and only id 6 lowers
     * the density to 1. Mode 2 builds color items only for ids 4, 5, 7 and 9, each from its own
     * Helpers array; ids 6 and 8 get none.
     */
    public void loadEyeItems(final int id, final int which) {
        Log.d("MakeupEditor", "# doInitEtBarElib... ");
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
                itemContainer.removeAllViews();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    for (int i = 0; i < items.size(); i++) {
                        Item item = items.get(i);
                        if (item.bitmap != null) item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    items.clear();

                    int density = 4;
                    List<String> paths = new ArrayList<String>();
                    if (which == 1) {
                        if (id == 4) ResMgr.getFolderFiles("makeup_eyelash", paths);
                        else if (id == 5) ResMgr.getFolderFiles("makeup_eyeliner", paths);
                        else if (id == 6) {
                            ResMgr.getFolderFiles("makeup_eyedlid_ics", paths);
                            density = 1;
                        }
                        else if (id == 7) ResMgr.getFolderFiles("makeup_eyeshad", paths);
                        else if (id == 8) ResMgr.getFolderFiles("makeup_eglitter", paths);
                        else if (id == 9) ResMgr.getFolderFiles("makeup_eyeball", paths);
                    }
                    else if (which == 2) {
                        // Mode 2 lowers density to 1, but it has no effect, because mode 2 adds no
                        // paths.
                        density = 1;
                        if (id == 4) for (int k = 0; k < Helpers.eyeColors.length; k++) {
                            Item item = new Item();
                            item.index = k;
                            item.label = "Color";
                            item.color = Color.parseColor(Helpers.eyeColors[k]);
                            item.bitmap = null;
                            items.add(item);
                        }
                        else if (id == 5) for (int k = 0; k < Helpers.browColors.length; k++) {
                            Item item = new Item();
                            item.index = k;
                            item.label = "Color";
                            item.color = Color.parseColor(Helpers.browColors[k]);
                            item.bitmap = null;
                            items.add(item);
                        }
                        else if (id == 7) for (int k = 0; k < Helpers.eyeshadowColors.length; k++) {
                            Item item = new Item();
                            item.index = k;
                            item.label = "Color";
                            item.color = Color.parseColor(Helpers.eyeshadowColors[k]);
                            item.bitmap = null;
                            items.add(item);
                        }
                        else if (id == 9) for (int k = 0; k < Helpers.eyelinerColors.length; k++) {
                            Item item = new Item();
                            item.index = k;
                            item.label = "Color";
                            item.color = Color.parseColor(Helpers.eyelinerColors[k]);
                            item.bitmap = null;
                            items.add(item);
                        }
                    }

                    for (int k = 0; k < paths.size(); k++) {
                        String path = paths.get(k);
                        Item item = new Item();
                        item.index = k;
                        // The first asset is always decoded with 1; the rest use density. For id 4
                        // in mode 1, item 0 uses 1 and the others use 4.
                        item.bitmap = ResMgr.getBitmapPath(path, k == 0 ? 1 : density);
                        item.assetPath = path;
                        String name = path.substring(path.lastIndexOf('/') + 1);
                        int idx = name.lastIndexOf('.');
                        if (idx > 0) item.label = name.substring(0, idx);
                        else item.label = name;
                        // For the eyelid editor, assetPath moves from the icon folder to the same
                        // name under makeup_eyedlid, while the thumbnail still comes from the icon
                        // folder.
                        if (id == 6) item.assetPath = "makeup_eyedlid" + '/' + name;
                        items.add(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                Point point = editorView.getPointForMode(which);
                if (items.size() > 0) {
                    populateItems(id, point.y);
                    subItemsBar.setVisibility(View.VISIBLE);
                }
                else subItemsBar.setVisibility(View.GONE);
                updateSeekBar(point.x);

                editorView.setModeEnabled(false);
                toggleButton.setBackgroundResource(R.drawable.btn_unchecked);
                toggleButton.setTag("OFF");
                toggleButton.setVisibility(View.VISIBLE);
            }
        };
        asyncTask.execute();
    }

    /**
     * Wires the beauty tools to editors 20 to 27, all opened with category -1, because
     * loadSubItems picks their content by id alone.
     */
    public void initBeautyButtons() {
        findViewById(R.id.beautyRetouchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(20, -1);
            }
        });
        findViewById(R.id.beautySmoothBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(21, -1);
            }
        });
        findViewById(R.id.beautySharpenBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(22, -1);
            }
        });
        findViewById(R.id.beautyFilterBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(27, -1);
            }
        });
        findViewById(R.id.beautyReshapeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(23, -1);
            }
        });
        findViewById(R.id.beautySlimBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(24, -1);
            }
        });
        findViewById(R.id.beautyBlemishBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(25, -1);
            }
        });
        // Editor 26 is gated by AppShare.isFeaLock: while locked, the share dialog opens instead
        // of the editor.
        View tallerButton = findViewById(R.id.beautyTallerBtn);
        tallerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                if (AppShare.isFeaLock(AppShare.shareThreshold)) showShareDialog();
                else startEditor(26, -1);
            }
        });
        // The locked frame is chosen once, when the buttons are wired.
        if (AppShare.isFeaLock(AppShare.shareThreshold)) tallerButton.setBackgroundResource(R.drawable.vip_frame);
        else tallerButton.setBackgroundResource(R.drawable.canvas_hollow);
    }

    /**
     * Wires the accessory and decor buttons to editors 30 to 35, 42 and 43; the More and Other
     * buttons only request an interstitial.
     */
    public void initFaceButtons() {
        findViewById(R.id.jewelEarringBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(30, -1);
            }
        });
        findViewById(R.id.jewelHairbandBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(31, -1);
            }
        });
        findViewById(R.id.jewelBowBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(34, -1);
            }
        });
        findViewById(R.id.jewelHatBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(33, -1);
            }
        });
        findViewById(R.id.jewelGlassesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(35, -1);
            }
        });
        findViewById(R.id.jewelNeckletBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(32, -1);
            }
        });
        findViewById(R.id.jewelMoreBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
            }
        });
        findViewById(R.id.jewelOtherBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
            }
        });
        findViewById(R.id.decorMagazineBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(42, -1);
            }
        });
        findViewById(R.id.decorFlareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                startEditor(43, -1);
            }
        });
        findViewById(R.id.decorMoreBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
            }
        });
    }

    /**
     * Runs native face detection on the photo already loaded into native memory by loadNewPhoto.
     * The bitmap argument is not read; detection works from that native copy. Drawing is paused
     * during the run.
     */
    public void runFaceDetection(final Bitmap bitmap) {
        Log.d("MakeupEditor", "# doFacialDetection... ");
        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {
            String errorText = "Error occurred!";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                editorView.setSkipDraw(true);
                AppUtil.showLoading(instance);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // facialDetect writes the landmarks into faceLandmarks and returns the face
                    // count; only a positive count passes them to the editor view.
                    int faceNum = NativeFunc.facialDetect(faceLandmarks, faceLandmarks.length);
                    if (faceNum > 0) editorView.setFaceLandmarks(faceLandmarks);
                    else errorText = AppUtil.getStringRS(R.string.no_face_found);
                    return faceNum;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // An exception falls through to 0, so the dialog shows the default "Error
                // occurred!" text rather than the no-face string.
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                editorView.setSkipDraw(false);
                // On success the auto-looks strip is loaded. On failure the error dialog offers
                // only re-selecting a photo or going home.
                if (result > 0) {
                    loadAutoLooks(0);
                    if (showLandmarks) drawLandmarks(faceLandmarks);
                } else showErrorDialog(errorText);
            }
        };
        asyncTask.execute();
    }

    /**
     * Draws landmark diagnostics directly into editorView.photo, so they become part of the
     * photo's pixels: numbered points, two connecting lines with their midpoints, four derived
     * points, two closed curves and the face box.
     */
    public void drawLandmarks(float[] landmarks) {
        try {
            Canvas canvas = new Canvas(editorView.photo);
            float x, y;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.5f);
            paint.setStyle(Paint.Style.STROKE);
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setDither(true);
            textPaint.setColor(Color.BLUE);
            textPaint.setStyle(Paint.Style.STROKE);

            // Point k sits at landmarks[2k] and landmarks[2k+1]. Each is drawn as a green circle
            // of radius 3 with a white dot, and labeled with k offset by (+4, -3).
            for (int k = 0; k < 68; k++) {
                x = landmarks[k * 2];
                y = landmarks[k * 2 + 1];
                canvas.drawCircle(x, y, 3, paint);
                textPaint.setColor(Color.WHITE);
                canvas.drawPoint(x, y, textPaint);
                textPaint.setColor(Color.BLUE);
                canvas.drawText("" + k, x + 4, y - 3, textPaint);
            }

            textPaint.setColor(Color.GRAY);
            // Index 72 and 73 are point 36, 78 and 79 point 39, 84 and 85 point 42, and 90 and 91
            // point 45; gray lines join 36 to 39 and 42 to 45, and their midpoints are marked.
            canvas.drawLine(landmarks[72], landmarks[73], landmarks[78], landmarks[79], textPaint);
            canvas.drawLine(landmarks[84], landmarks[85], landmarks[90], landmarks[91], textPaint);

            x = (landmarks[72] + landmarks[78]) / 2.0f;
            y = (landmarks[73] + landmarks[79]) / 2.0f;
            textPaint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 3, paint);
            canvas.drawPoint(x, y, textPaint);

            x = (landmarks[84] + landmarks[90]) / 2.0f;
            y = (landmarks[85] + landmarks[91]) / 2.0f;
            textPaint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 3, paint);
            canvas.drawPoint(x, y, textPaint);

            // Each derived point is the midpoint of two landmarks: 37 and 38, 40 and 41, 43 and
            // 44, and 46 and 47; for example, offsets 72+2 and 72+4 are indices 74 and 76, which
            // are points 37 and 38.
            float[] points = new float[8];
            points[0] = (landmarks[72 + 2] + landmarks[72 + 4]) / 2.0f;
            points[1] = (landmarks[72 + 3] + landmarks[72 + 5]) / 2.0f;
            points[2] = (landmarks[72 + 8] + landmarks[72 + 10]) / 2.0f;
            points[3] = (landmarks[72 + 9] + landmarks[72 + 11]) / 2.0f;
            points[4] = (landmarks[72 + 14] + landmarks[72 + 16]) / 2.0f;
            points[5] = (landmarks[72 + 15] + landmarks[72 + 17]) / 2.0f;
            points[6] = (landmarks[72 + 20] + landmarks[72 + 22]) / 2.0f;
            points[7] = (landmarks[72 + 21] + landmarks[72 + 23]) / 2.0f;

            textPaint.setColor(Color.WHITE);
            for (int i = 0; i < 4; i++) {
                x = points[i * 2];
                y = points[i * 2 + 1];
                canvas.drawCircle(x, y, 3, paint);
                canvas.drawPoint(x, y, textPaint);
            }

            // Points 36 to 41 and 42 to 47 are each joined into a closed smooth curve.
            List<PointF> eyePoints = new ArrayList<PointF>();
            for (int k = 36; k < 42; k++) {
                x = landmarks[k * 2];
                y = landmarks[k * 2 + 1];
                eyePoints.add(new PointF(x, y));
            }
            drawSmoothCurve(canvas, eyePoints, paint);

            eyePoints = new ArrayList<PointF>();
            for (int k = 42; k < 48; k++) {
                x = landmarks[k * 2];
                y = landmarks[k * 2 + 1];
                eyePoints.add(new PointF(x, y));
            }
            drawSmoothCurve(canvas, eyePoints, paint);

            // The last four entries form the face box, drawn as a rectangle.
            float left, top, right, bottom;
            left = landmarks[136];
            top = landmarks[137];
            right = landmarks[138];
            bottom = landmarks[139];
            RectF bitmapRectF = new RectF(left, top, right, bottom);
            canvas.drawRect(bitmapRectF, paint);
            editorView.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes a smooth curve through the points. Each segment, including the final one back to the
     * first point, is a cubic whose first control point is the segment start. The second control
     * point is the x midpoint, with y taken from one end. An empty list throws at get(0), and that
     * is caught.
     */
    public void drawSmoothCurve(Canvas canvas, List<PointF> points, Paint paint) {
        try {
            Path path = new Path();
            PointF beginPoint = points.get(0);
            path.moveTo(beginPoint.x, beginPoint.y);
            for (int i = 1; i <= points.size(); i++) {
                PointF lastPoint = points.get(i - 1);
                PointF currentPoint;
                // The last segment closes the curve back to the first point
                if (i == points.size()) currentPoint = beginPoint;
                else currentPoint = points.get(i);

                // Moving right takes the smaller y, and moving left or straight takes the larger.
                // From (0,10) to (10,0), x grows, so the control is (5, 0) and the segment bows
                // toward y 0.
                float startControlY;
                float startControlX;
                if (currentPoint.x > lastPoint.x) {
                    startControlY = lastPoint.y < currentPoint.y ? lastPoint.y : currentPoint.y;
                } else {
                    startControlY = lastPoint.y < currentPoint.y ? currentPoint.y : lastPoint.y;
                }
                startControlX = (currentPoint.x + lastPoint.x) / 2.0f;

                path.cubicTo(lastPoint.x, lastPoint.y, startControlX, startControlY, currentPoint.x, currentPoint.y);
            }
            path.lineTo(beginPoint.x, beginPoint.y);
            canvas.drawPath(path, paint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the native-side image into editorView.photo with the given mode and redraws.
     * runOnUiThread runs at once when called on the UI thread, as it is from the touch handlers.
     * Modes used here: 0 on press, 1 after saves, cancel and hold release, and 2 on compare
     * release.
     */
    public void loadNativePhoto(final int mode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Helpers.nativeGetPhoto(editorView.photo, mode);
                    editorView.invalidate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Records the share with AppShare and removes the lock frames from the looks strip. Look items
     * keep their locked flag, but applyItem also checks isFeaLock, so once this call records the
     * share, they apply normally.
     */
    public void markShared() {
        try {
            AppShare.setShared(AppShare.shareThreshold);
            for (int k = 0; k < lockOverlays.size(); k++) {
                ImageView imageView = lockOverlays.get(k);
                imageView.setBackgroundDrawable(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getSeekBarProgress() {
        return intensitySlider.getProgress();
    }

    /**
     * A negative value hides the slider. Other values are raised to at least 3 before being shown,
     * so loadSubItems' updateSeekBar(2) ends at 3, while 60 stays 60.
     */
    public void updateSeekBar(int value) {
        if (value < 0) {
            intensitySlider.setVisibility(View.GONE);
            return;
        }

        if (value < 3) value = 3;
        intensitySlider.setNewProgress(value);
        intensitySlider.setVisibility(View.VISIBLE);
    }

    public void setSeekBarVisible(boolean visible) {
        intensitySlider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * which 1 selects mode button A and any other value selects B. Enabled gives the muted tint on
     * btn_gray; disabled gives the darker disabled tint on btn_normal.
     */
    public void setButtonState(int which, boolean enabled) {
        try {
            ImageButton imageButton = (which == 1) ? modeButtonA : modeButtonB;
            if (enabled) {
                imageButton.setColorFilter(new LightingColorFilter(mutedColor, 1));
                imageButton.setBackgroundResource(R.drawable.btn_gray);
            } else {
                imageButton.setColorFilter(new LightingColorFilter(disabledColor, 1));
                imageButton.setBackgroundResource(R.drawable.btn_normal);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The hint appears with the new text and fades out over 1200 ms.
     */
    public void showHintText(String text) {
        messageText.setText(text);
        AnimLib.fadeOut(messageText, 1200);
    }

    /**
     * On API 19 and later the picker is ACTION_OPEN_DOCUMENT limited to openable images; earlier
     * versions use ACTION_PICK on the external media store. The result arrives in
     * onActivityResult, where a cancelled pick closes the activity.
     */
    public void pickPhotoIntent(int requestCode) {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, requestCode);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, requestCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the given bitmap with the face region of the photo, scaled to the bitmap's full size.
     * SRC_IN keeps the target's own alpha, so only pixels that are already opaque in it take the
     * photo's colors and its shape is kept.
     */
    public void cropFaceRegion(Bitmap bitmap) {
        try {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            int photoW = editorView.photo.getWidth();
            int photoH = editorView.photo.getHeight();
            // The face box comes from entries 136 to 139. It is widened by an eighth of its width
            // on each side, by a quarter of its height above, and by an eighth below, then clamped
            // to the photo.
            int faceW = (int)(faceLandmarks[138] - faceLandmarks[136]);
            int faceH = (int)(faceLandmarks[139] - faceLandmarks[137]);

            // Worked numbers: box (100, 200, 300, 460) gives faceW 200, faceH 260, extendX 25,
            // extendY 65, so src is (75, 135, 325, 492) before clamping.
            int extendX = faceW / 8;
            int extendY = faceH / 4;
            int left = (int)faceLandmarks[136] - extendX;
            int top = (int)faceLandmarks[137] - extendY;
            int right = (int)faceLandmarks[138] + extendX;
            int bottom = (int)faceLandmarks[139] + faceH / 8;
            Rect src = new Rect(Math.max(left, 0), Math.max(top, 0), Math.min(right, photoW), Math.min(bottom, photoH));
            Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(editorView.photo, src, dst, paint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the auto-looks strip in the background. Only id 0 lists makeup_looks_ics; the first
     * look's icon is overwritten with the cropped face. Each look's number and label come from its
     * file name. On the UI thread it adds the strip and, for id 0, opens the panel and may preload
     * the "Natural" look once.
     */
    public void loadAutoLooks(final int id) {
        Log.d("MakeupEditor", "# doInitAutoLooksBar... ");
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            // Looks are kept in the task's own list, not the shared items list, so opening the
            // strip does not disturb an editor's items.
            List<Item> looks = new ArrayList<Item>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ImageView autoIcon = (ImageView) findViewById(R.id.etAutoLooksIco);
                TextView autoText = (TextView) findViewById(R.id.etAutoLooksText);
                autoIcon.setColorFilter(new LightingColorFilter(accentColor, 1));
                autoText.setTextColor(accentColor);
                AppUtil.showLoading(instance);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    List<String> paths = new ArrayList<String>();
                    if (id == 0) ResMgr.getFolderFiles("makeup_looks_ics", paths);

                    for (int k = 0; k < paths.size(); k++) {
                        String path = paths.get(k);
                        Item look = new Item();
                        look.index = k;
                        look.assetPath = path;
                        look.bitmap = ResMgr.getBitmapPath(path, 1);
                        // Needs faceLandmarks from a successful detection; runFaceDetection calls
                        // this loader only after a positive face count.
                        if (id == 0 && k == 0) cropFaceRegion(look.bitmap);
                        int slash = path.lastIndexOf('/');
                        // The two characters after the slash hold the look number, the label starts after a three-character prefix
                        String name = path.substring(slash + 4);
                        int idx = name.lastIndexOf('.');
                        if (idx > 0) look.label = name.substring(0, idx);
                        else look.label = name;
                        // For "dir/07_Rose.png", substring(slash + 4) gives "Rose.png" and label
                        // "Rose", and the two characters after the slash parse to index 7. That
                        // index replaces the loop position set above, and applyItem sends it to
                        // the editor view, with 0 meaning reset.
                        look.index = AppUtil.parseInt(path.substring(slash + 1, slash + 3));
                        look.locked = false;
                        // Looks past the tenth file position are locked while the feature is
                        // locked.
                        if (id == 0 && k > 9 && AppShare.isFeaLock(AppShare.shareThreshold)) look.locked = true;
                        looks.add(look);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                // Builds where AppMain.isGold() is false never use the free-edition preselection.
                if (!AppMain.isGold()) freeEdition = false;
                // Position 1 is highlighted when the "Natural" look is about to be loaded,
                // otherwise position 0.
                final int selected = freeEdition ? 1 : 0;
                populateLooks(id, looks, selected);
                if (id == 0) {
                    // Setting the field here switches the auto-looks button from loading to
                    // toggling on its next click.
                    autoLooksPanel = (ViewGroup) findViewById(R.id.etLookPanel);
                    if (freeEdition) {
                        editorView.loadLookAsync(1, "Natural");
                        freeEdition = false;
                    }
                    autoLooksButton.setTag(autoLooksPanel);
                    autoLooksPanel.setVisibility(View.VISIBLE);
                    AnimLib.fadeIn(autoLooksPanel, 1200);
                }
                mainToolbar.invalidate();
            }
        };
        asyncTask.execute();
    }

    /**
     * Adds the looks to etLookContainer in up to four titled groups. Each group is a vertical box
     * holding a row of cells and a title below it. The local itemContainer shadows the field, and
     * its tag holds the selected look cell.
     */
    public void populateLooks(final int group, List<Item> items, final int selectedIndex) {
        try {
            int slotWidth = AppUtil.dp2Px(60);
            int imageWidth = AppUtil.dp2Px(45);
            ViewGroup itemContainer = (ViewGroup) findViewById(R.id.etLookContainer);

            int padding = AppUtil.dp2Px(2);
            LinearLayout linearLayout = null;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(slotWidth, slotWidth);
            layoutParams.setMargins(AppUtil.dp2Px(2), 0, AppUtil.dp2Px(2), 0);

            String tipNames[] = new String[4];
            tipNames[0] = "Photo";
            tipNames[1] = "Lifetime";
            tipNames[2] = "Costume";
            tipNames[3] = "Others";
            // A group starts at any look whose index is a multiple of 10, or is 1. With indexes 0,
            // 1, 2 to 9, 10 and onward, groups start at 0 ("Photo"), 1 ("Lifetime"), 10
            // ("Costume") and 20 ("Others"); index 30 would need a fifth title, so the loop stops
            // there.
            int tipIdx = 0;
            for (int k = 0; k < items.size(); k++) {
                final int index = k;
                final Item item = items.get(k);

                // The first look must start a group; until one has, linearLayout is null and the
                // cell could not be added.
                if ((item.index % 10) == 0 || item.index == 1) {
                    if (tipIdx >= tipNames.length) break;

                    LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    groupParams.setMargins(0, 0, 0, AppUtil.dp2Px(1));

                    LinearLayout groupLayout = new LinearLayout(instance);
                    groupLayout.setOrientation(LinearLayout.VERTICAL);
                    groupLayout.setLayoutParams(groupParams);

                    linearLayout = new LinearLayout(instance);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setLayoutParams(groupParams);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(instance);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(titleParams);
                    textView.setTextColor(Color.parseColor("#464646"));
                    textView.setTextSize(11);
                    textView.setText(tipNames[tipIdx]);
                    textView.setBackgroundColor(Color.parseColor("#fbbcd7"));
                    groupLayout.addView(linearLayout);
                    groupLayout.addView(textView);
                    itemContainer.addView(groupLayout);
                    tipIdx++;

                    // A blank spacer separates the groups; none follows the fourth.
                    if (tipIdx < 4) {
                        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        TextView spaceView = new TextView(instance);
                        spaceView.setGravity(Gravity.CENTER);
                        spaceView.setLayoutParams(spaceParams);
                        spaceView.setTextColor(Color.parseColor("#464646"));
                        spaceView.setText(" ");
                        itemContainer.addView(spaceView);
                    }
                }

                final ViewGroup innerLayout = new LinearLayout(instance);
                ((LinearLayout) innerLayout).setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) innerLayout).setGravity(Gravity.CENTER);
                innerLayout.setLayoutParams(layoutParams);
                innerLayout.setClickable(true);
                innerLayout.setBackgroundResource(R.drawable.canvas_hollow);
                innerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInterstitial();
                        try {
                            // Clicking the selected cell does nothing. Otherwise the old cell
                            // returns to canvas_hollow, this one turns red, and applyItem loads
                            // the look.
                            ViewGroup selected = (ViewGroup) itemContainer.getTag();
                            if (selected != null) {
                                if (selected == innerLayout) return;
                                selected.setBackgroundResource(R.drawable.canvas_hollow);
                            }
                            itemContainer.setTag(innerLayout);
                            innerLayout.setBackgroundResource(R.drawable.btn_red);
                            applyItem(group, item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // selectedIndex is compared with the position in the list, not with the look's
                // parsed index.
                if (selectedIndex == index) {
                    itemContainer.setTag(innerLayout);
                    innerLayout.setBackgroundResource(R.drawable.btn_red);
                }

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                ImageView imageView = new ImageView(instance);
                imageView.setLayoutParams(imageParams);
                if (group >= 0) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setPadding(0, padding, 0, padding);
                    imageView.setImageBitmap(item.bitmap);
                }
                innerLayout.addView(imageView);

                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(instance);
                textView.setLayoutParams(labelParams);
                textView.setMaxLines(1);
                textView.setTextColor(Color.parseColor("#464646"));
                textView.setTextSize(10);
                textView.setText(item.label);
                innerLayout.addView(textView);

                // A locked cell is wrapped in a RelativeLayout with the vip frame stacked on top;
                // the frame is recorded so markShared can remove it later.
                if (item.locked) {
                    RelativeLayout lockLayout = new RelativeLayout(instance);
                    lockLayout.setLayoutParams(layoutParams);
                    ImageView lockView = new ImageView(instance);
                    lockView.setBackgroundResource(R.drawable.vip_frame);
                    lockOverlays.add(lockView);
                    RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lockLayout.addView(innerLayout, fillParams);
                    lockLayout.addView(lockView, fillParams);
                    linearLayout.addView(lockLayout);
                } else {
                    linearLayout.addView(innerLayout);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the items of the beauty, decor and accessory editors, choosing the asset folder,
     * density and slider use by id. Ids 21 to 26 list no folder, so their bar is hidden, and the
     * UI step configures the slider and mode button for them instead.
     */
    public void loadSubItems(final int id, final int which) {
        Log.d("MakeupEditor", "# doInitEtSubItems... ");
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            // Set in doInBackground and read in onPostExecute; marks ids whose slider position
            // comes from getPointForMode.
            boolean usesSlider = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                itemContainer.removeAllViews();
                intensitySlider.setVisibility(View.GONE);
                AppUtil.showLoading(instance);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    for (int i = 0; i < items.size(); i++) {
                        Item item = items.get(i);
                        if (item.bitmap != null) item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    items.clear();

                    int density = 4;
                    // When set, the first item is decoded at 1 instead of density, as in
                    // loadEyeItems.
                    boolean firstCrop = false;
                    List<String> paths = new ArrayList<String>();
                    if (id == 20) {
                        ResMgr.getFolderFiles("beauty_retouch_ics", paths);
                        density = 1;
                    } else if (id == 21 || id == 22 || id == 24 || id == 23 || id == 25 || id == 26) {
                        // These ids list no assets, so items stays empty and only the slider and
                        // mode button set in onPostExecute remain.
                        density = 1;
                    } else if (id == 27) {
                        ResMgr.getFolderFiles("texfilter_beauty_ics", paths);
                        density = 1;
                    } else if (id == 42) {
                        ResMgr.getFolderFiles("decor_frames", paths);
                        firstCrop = true;
                        density = 8;
                    } else if (id == 43) {
                        ResMgr.getFolderFiles("decor_scenes", paths);
                        usesSlider = true;
                        firstCrop = true;
                        density = 8;
                    } else if (id == 30) {
                        ResMgr.getFolderFiles("jewel_earring", paths);
                        usesSlider = true;
                        firstCrop = true;
                    } else if (id == 31) {
                        ResMgr.getFolderFiles("jewel_hairband", paths);
                        usesSlider = true;
                        firstCrop = true;
                    } else if (id == 32) {
                        ResMgr.getFolderFiles("jewel_necklet", paths);
                        usesSlider = true;
                        firstCrop = true;
                    } else if (id == 34) {
                        ResMgr.getFolderFiles("jewel_bou", paths);
                        usesSlider = true;
                        firstCrop = true;
                    } else if (id == 33) {
                        ResMgr.getFolderFiles("jewel_hat", paths);
                        usesSlider = true;
                        firstCrop = true;
                    } else if (id == 35) {
                        ResMgr.getFolderFiles("jewel_glasses", paths);
                        usesSlider = true;
                        firstCrop = true;
                    }

                    for (int k = 0; k < paths.size(); k++) {
                        String path = paths.get(k);
                        Item item = new Item();
                        item.index = k;
                        item.assetPath = path;
                        item.bitmap = ResMgr.getBitmapPath(path, k == 0 && firstCrop ? 1 : density);
                        String name = path.substring(path.lastIndexOf('/') + 1);
                        int idx = name.lastIndexOf('.');
                        if (idx > 0) item.label = name.substring(0, idx);
                        else item.label = name;
                        // A label whose third character is '-' loses its first three characters:
                        // "03-Gold" becomes "Gold".
                        if (item.label.length() > 2 && item.label.charAt(2) == '-')
                            item.label = item.label.substring(3);
                        items.add(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                Point point = editorView.getPointForMode(id);
                if (items.size() > 0) {
                    subItemsBar.setVisibility(View.VISIBLE);
                    populateItems(id, point.y);
                } else subItemsBar.setVisibility(View.GONE);
                // The slider position is preset to 50, but the slider stays hidden (from
                // onPreExecute) unless a branch below shows it: 20, 27 and 42 keep it hidden.
                intensitySlider.setNewProgress(50);
                // 21, 22, 23 and 26 show the slider at 3, the floor applied by updateSeekBar. 24
                // shows only the wheel button in its disabled look, 25 shows both with the slider
                // at 60, and the accessory and flare ids use getPointForMode's x.
                if (id == 21 || id == 22 || id == 23 || id == 26) updateSeekBar(2);
                else if (id == 24) {
                    modeButtonA.setVisibility(View.VISIBLE);
                    modeButtonA.setImageResource(R.drawable.ico_wheel);
                    setButtonState(1, false);
                } else if (id == 25) {
                    updateSeekBar(60);
                    modeButtonA.setVisibility(View.VISIBLE);
                    modeButtonA.setImageResource(R.drawable.ico_wheel);
                    setButtonState(1, false);
                } else if (usesSlider) updateSeekBar(point.x);

                toggleButton.setBackgroundResource(R.drawable.btn_unchecked);
                toggleButton.setTag("OFF");
                toggleButton.setVisibility(View.GONE);
            }
        };
        asyncTask.execute();
    }

    /**
     * Turns the shared items into clickable cells in itemContainer and preselects the cell at
     * position index. The id picks the cell size, whether labels show, whether selection is
     * tracked, and how color swatches are drawn.
     */
    public void populateItems(final int id, int index) {
        try {
            int containerHeight = AppUtil.dp2Px(55);
            int imageWidth = AppUtil.dp2Px(35);
            boolean state = false;

            // Makeup ids 1 to 9, 42, 43 and 30 to 35 get 45dp images, no text label and the full
            // red highlight; all others use 35dp images with a label below.
            if (id == 1 || id == 2 || id == 3 || id == 4 || id == 5 || id == 6 || id == 7 || id == 8 || id == 9 || id == 42 || id == 43) {
                state = true;
            } else if (id == 30 || id == 31 || id == 32 || id == 33 || id == 34 || id == 35) {
                state = true;
            }
            boolean defaultText = true;
            boolean customText = false;
            if (state) {
                containerHeight = AppUtil.dp2Px(55);
                imageWidth = AppUtil.dp2Px(45);
                defaultText = false;
            }

            // For ids 21 to 26 every cell keeps the hollow frame and a click applies the item
            // without moving the selection, so the same item can be applied again.
            if (id == 21 || id == 22 || id == 24 || id == 23 || id == 25 || id == 26) {
                customText = true;
            }

            int padding = AppUtil.dp2Px(10);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, containerHeight);
            for (int k = 0; k < items.size(); k++) {
                final Item item = items.get(k);
                final LinearLayout innerLayout = new LinearLayout(instance);
                innerLayout.setOrientation(LinearLayout.VERTICAL);
                innerLayout.setGravity(Gravity.CENTER);
                innerLayout.setLayoutParams(layoutParams);
                innerLayout.setPadding(padding, 0, padding, 0);
                innerLayout.setClickable(true);
                if (customText) innerLayout.setBackgroundResource(R.drawable.canvas_hollow);
                final boolean highlight = customText;
                final boolean widerTint = state;
                final LinearLayout layout = innerLayout;
                innerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInterstitial();
                        try {
                            // For tracked ids, clicking the selected cell returns before
                            // applyItem, so it is not applied twice. The old cell loses its
                            // background, and the itemContainer tag moves to the new one.
                            if (!highlight) {
                                ViewGroup group = (ViewGroup) itemContainer.getTag();
                                if (group != null) {
                                    if (group == layout) return;
                                    group.setBackgroundDrawable(null);
                                }
                                itemContainer.setTag(layout);
                                if (widerTint) innerLayout.setBackgroundResource(R.drawable.btn_full_red);
                                else innerLayout.setBackgroundResource(R.drawable.btn_red);
                            }
                            editorView.applyItem(item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Preselection uses the same highlight as a click and seeds the tag, so the first
                // click can clear it.
                if (index == k) {
                    if (state) innerLayout.setBackgroundResource(R.drawable.btn_full_red);
                    else  innerLayout.setBackgroundResource(R.drawable.btn_red);
                    itemContainer.setTag(innerLayout);
                }

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                ImageView imageView = new ImageView(instance);
                imageView.setLayoutParams(imageParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Decor id 42 shows every item but the first inside a stretched mag_frame
                // background; all other images get 2dp padding.
                if (k > 0 && id == 42) {
                    imageView.setBackgroundResource(R.drawable.mag_frame);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    int space = AppUtil.dp2Px(2);
                    imageView.setPadding(space, space, space, space);
                }
                // A bitmap always wins. Color items have none and label "Color", so a swatch
                // drawable is picked by id and tinted by multiplying with the item color: a white
                // swatch comes out exactly that color. For lips, position 0 shows color_black
                // untinted.
                if (item.bitmap != null) imageView.setImageBitmap(item.bitmap);
                else if (item.label.equals("Color")) {
                    if (id == 1) {
                        if (k == 0) imageView.setImageResource(R.drawable.color_black);
                        else {
                            imageView.setImageResource(R.drawable.color_circle);
                            imageView.setColorFilter(new LightingColorFilter(item.color, 0));
                        }
                    } else if (id == 2) {
                        imageView.setImageResource(R.drawable.color_blush);
                        imageView.setColorFilter(new LightingColorFilter(item.color, 0));
                    } else if (id == 3) {
                        imageView.setImageResource(R.drawable.color_eyebrow);
                        imageView.setColorFilter(new LightingColorFilter(item.color, 0));
                    } else if (id == 4 || id == 5) {
                        imageView.setImageResource(R.drawable.color_eyelash);
                        imageView.setColorFilter(new LightingColorFilter(item.color, 0));
                    } else if (id == 7) {
                        imageView.setImageResource(R.drawable.color_eye_shadow);
                        imageView.setColorFilter(new LightingColorFilter(item.color, 0));
                    } else if (id == 9) {
                        imageView.setImageResource(R.drawable.color_eyeball);
                        imageView.setColorFilter(new LightingColorFilter(item.color, 0));
                    } else if (id == 10) {
                        imageView.setImageResource(R.drawable.color_face_base);
                        imageView.setColorFilter(new LightingColorFilter(item.color, 0));
                    } else {
                        imageView.setImageResource(R.drawable.color_dia);
                        imageView.setColorFilter(new LightingColorFilter(item.color, 0));
                    }
                }

                innerLayout.addView(imageView);
                if (defaultText) {
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(instance);
                    textView.setLayoutParams(labelParams);
                    textView.setMaxLines(1);
                    textView.setTextColor(Color.rgb(72, 72, 72));
                    textView.setTextSize(11);
                    textView.setText(item.label);
                    innerLayout.addView(textView);
                }

                itemContainer.addView(innerLayout);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the saveAndShare background thread. It bakes the mask into the photo, writes a PNG
     * for format 1 and a JPG otherwise, renders the thumbnail from the baked photo, then reloads
     * the photo from native memory with mode 1 and clears edited.
     */
    public boolean saveBitmap(String path, int format) {
        try {
            editorView.drawMaskToBitmap();
            if (format == 1) BitmapHelper.saveBitmapPNG(editorView.photo, path);
            else BitmapHelper.saveBitmapJPG(editorView.photo, path);
            // true tells renderFaceThumbnail that the mask is already baked in, so it is not drawn
            // again.
            renderFaceThumbnail(true);
            Helpers.nativeGetPhoto(editorView.photo, 1);
            edited = false;
            return true;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Posted to the UI thread: the file is handed to the media scanner, and when unique is true it
     * is also inserted into the image store, unless a content URI already exists for it.
     * saveAndShare passes false, so only the scan runs.
     */
    private void registerMediaFile(final String path, final boolean unique) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
                    if (unique) {
                        if (BitmapHelper.isExistContentUri(instance, new File(path))) return;
                        MediaStore.Images.Media.insertImage(getContentResolver(), path, "", "");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Modal dialog with two ways out: "Re-Select" opens the picker again and "Home" closes the
     * activity; back and outside touches are disabled so one of them must be chosen.
     */
    public void showErrorDialog(String message) {
        final Dialog dialog = new Dialog(this, R.style.shareDialog);
        dialog.setContentView(R.layout.dlg_message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        String title = AppUtil.getStringRS(R.string.str_undetected);
        ((TextView) dialog.findViewById(R.id.dlgTitleText)).setText(title);
        ((ImageView) dialog.findViewById(R.id.dlgTitleIcon)).setImageResource(R.drawable.dlg_error);
        ((TextView) dialog.findViewById(R.id.dlgInfoText)).setText(message);

        Button doneButton = (Button) dialog.findViewById(R.id.dlgDoneBtn);
        doneButton.setVisibility(View.GONE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.dlgCancelBtn);
        cancelButton.setText("Re-Select");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickPhotoIntent(requestPickPhoto);
            }
        });

        Button refreshButton = (Button) dialog.findViewById(R.id.dlgRefreshBtn);
        refreshButton.setText("Home");
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        Button commentBtn = (Button) dialog.findViewById(R.id.dlgShareBtn);
        commentBtn.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Asks whether to keep changes. The button labeled "Yes" saves with action 2, then clears and
     * closes. The refresh button discards and closes, and the done and share buttons only dismiss.
     * Outside touches are ignored but back still dismisses.
     */
    public void showSaveDialog() {
        final Dialog dialog = new Dialog(this, R.style.shareDialog);
        dialog.setContentView(R.layout.dlg_message);
        dialog.setCanceledOnTouchOutside(false);
        String title = "Save change?";
        ((TextView) dialog.findViewById(R.id.dlgTitleText)).setText(title);
        ((ImageView) dialog.findViewById(R.id.dlgTitleIcon)).setImageResource(R.drawable.btn_info);
        ((TextView) dialog.findViewById(R.id.dlgInfoText)).setText(" Do you want to save the changes? ");

        Button doneButton = (Button) dialog.findViewById(R.id.dlgDoneBtn);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button cancelBtn = (Button) dialog.findViewById(R.id.dlgCancelBtn);
        cancelBtn.setText("Yes");
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveAndShare(2); // Save and close the editor
            }
        });
        Button refreshBtn = (Button) dialog.findViewById(R.id.dlgRefreshBtn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorView.clearAllMakeup();
                dialog.dismiss();
                finish();
            }
        });
        Button commentBtn = (Button) dialog.findViewById(R.id.dlgShareBtn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Static so other code can show a tip with a title and icon; it uses instance as the Context,
     * so an editor must have been created first.
     */
    public static void showTipsDialog(String text, int id) {
        Log.d("MakeupEditor", "## showTipsDialog ... ");
        final Dialog dialog = new Dialog(instance, R.style.shareDialog);
        dialog.setContentView(R.layout.dlg_help);
        TextView titleText = (TextView) dialog.findViewById(R.id.dlgTitleText);
        ImageView titleIcon = (ImageView) dialog.findViewById(R.id.dlgTipIcon);
        titleText.setText(text);
        titleIcon.setImageResource(id);

        Button webButton = (Button) dialog.findViewById(R.id.dlgTipWebBtn);
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button refreshBtn = (Button) dialog.findViewById(R.id.dlgDoneBtn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Offers unlocking through a rating or a social share. The rating button marks the feature
     * shared as soon as it is tapped, before the store opens. The social button shares at once
     * when signed in; otherwise it sets shareAppPending to true and signs in, and the unlock then
     * comes through onShared.
     */
    protected void showShareDialog() {
        Log.d("MakeupEditor", "## showShareAppDialog ... ");
        final Dialog dialog = new Dialog(this, R.style.shareDialog);
        dialog.setContentView(R.layout.dlg_share);
        ImageView iconView = (ImageView) dialog.findViewById(R.id.dlgTitleIcon);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysHelper.openMarketStore("market://details?id=com.sytetra.android.BeMakeup");
            }
        });

        Button doneButton = (Button) dialog.findViewById(R.id.dlgDoneBtn);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button shareButton = (Button) dialog.findViewById(R.id.dlgRateBtn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SysHelper.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                markShared();
                SysHelper.openMarketStore("market://details?id=com.sytetra.android.BeMakeup");
                dialog.dismiss();
            }
        });
        // The rating route is shown only when AppShare.isShow5Star() allows it.
        if (AppShare.isShow5Star()) shareButton.setVisibility(View.VISIBLE);
        else shareButton.setVisibility(View.GONE);

        Button fbButton = (Button) dialog.findViewById(R.id.dlgFbBtn);
        fbButton.setVisibility(View.VISIBLE);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SysHelper.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (FbMgr.isSignedIn())
                    FbMgr.shareOnWall(AppUtil.getStringRS(R.string.share_message2), "https://play.google.com/store/apps/details?id=com.sytetra.android.BeMakeup");
                else {
                    shareAppPending = true;
                    FbMgr.signIn();
                }
                dialog.dismiss();
            }
        });

        Button purchaseBtn = (Button) dialog.findViewById(R.id.dlgBuyBtn);
        purchaseBtn.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Renders the text with a font loaded from assets and counts any resulting bitmap as an edit;
     * failures show a toast.
     */
    public void addTextOverlay(String text, String fontFile, int color, boolean shadow) {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            Bitmap bitmap = BitmapHelper.text2Bitmap(text, Typeface.createFromAsset(instance.getAssets(), fontFile), color, shadow);
            if (bitmap != null) edited = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Paths under SysHelper.storagePath are decoded as files and anything else through ResMgr; a
     * non-null bitmap counts as an edit.
     */
    public void addAssetOverlay(String name) {
        try {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Bitmap bitmap;
            if (name.startsWith(SysHelper.storagePath)) {
                bitmap = BitmapHelper.decodeBitmapFromFile(name, 1);
            } else {
                bitmap = ResMgr.getBitmapPath(name, 1);
            }
            if (bitmap != null) edited = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * filePath is either a real path or, when photoUri is given, only a label such as "EXTERNAL"
     * or "CAMERA"; the URI always wins for decoding. The decoded bitmap goes into native memory in
     * the background, then into the editor view, after which face detection starts.
     */
    public void loadNewPhoto(final String filePath, final Uri photoUri) {
        Log.d("MakeupEditor", "# doLoadNewPhoto  filePath = " + filePath);
        AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (filePath != null && filePath.equals("EXTERNAL")) freeEdition = false; // Editor opened from outside the app
                AppUtil.showLoading(instance);
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                try {
                    // Bounds passed to the decoders for the decoded size.
                    int width = 1200;
                    int height = 1500;
                    Bitmap decoded;
                    if (photoUri != null)
                        decoded = BitmapHelper.decodeBitmapFromURI(photoUri, width, height);
                    else decoded = BitmapHelper.decodeBitmapFromFile(filePath, width, height);

                    String path;
                    // Orientation is adjusted only when a file path can be resolved from the URI;
                    // otherwise the decoded bitmap is used as is.
                    if (photoUri != null) path = UriToUrl.get(instance, photoUri);
                    else path = filePath;
                    bitmap = path != null ? BitmapHelper.modifyOrientation(decoded, path) : decoded;
                    System.gc();
                    System.gc();
                    if (bitmap != null) { // Load to Memory in NDK
                        Helpers.nativeInitPhoto(bitmap);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                AppUtil.hideLoading();
                // A null bitmap means decoding or the native load failed, and only a toast is
                // shown; the editor view keeps its previous photo.
                if (bitmap != null) {
                    if (!AppMain.isGold())
                        Log.showMsg(String.format("Image W=%d, H=%d", bitmap.getWidth(), bitmap.getHeight()));
                    editorView.setBitmap(bitmap);
                    runFaceDetection(bitmap);
                } else
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            }
        };
        asyncTask.execute();
    }

    /**
     * Saves the photo as a PNG in the background, then acts on the UI thread by action: 0 shows
     * the saved dialog, 1 opens the share chooser and 2 shows a toast, clears makeup and closes.
     */
    public void saveAndShare(final int action) {
        Log.d("MakeupEditor", "# procSaveSharePhoto... ");
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The quoted '.png' is literal in SimpleDateFormat, so the name is "Photo_"
                    // followed by twelve date-time digits and ".png".
                    if (savedFileName == null)
                        savedFileName = "Photo_" + new SimpleDateFormat("yyMMddHHmmss'.png'").format(new Date());
                    // Plain concatenation, so AppMain.savePath must already end with a separator.
                    savedFilePath = AppMain.savePath + savedFileName;
                    return saveBitmap(savedFilePath, 1);  // 1- PNG
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                // A failed save leaves edited as it was, so the exit path still asks to save.
                if (result) {
                    edited = false;
                    editorView.invalidate();
                    registerMediaFile(savedFilePath, false);
                    if (action == 0) showSavedDialog();
                    else if (action == 1)
                        SysHelper.sharePhotoChooser(instance, savedFilePath);  // Share
                    else if (action == 2) {  // Save and close
                        Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
                        editorView.clearAllMakeup();
                        finish();
                    }
                } else {
                    Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Draws a round face thumbnail into thumbnailBitmap. An oval is filled first, then the photo
     * is drawn with SRC_IN so only pixels inside the oval keep it. Afterwards the photo is
     * reloaded from native memory with mode 1.
     */
    public void renderFaceThumbnail(boolean keepPhoto) {
        try {
            int thumbSize = AppUtil.dp2Px(200);
            if (thumbnailBitmap == null) {
                thumbnailBitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(thumbnailBitmap);
            // Clearing to transparent removes the previous thumbnail, so areas outside the oval
            // stay empty.
            thumbnailBitmap.eraseColor(Color.TRANSPARENT);  // Transparent
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);

            RectF rect = new RectF(0, 0, thumbSize, thumbSize);
            canvas.drawOval(rect, paint);

            // The square is centred on landmark 27, and its half-size is 1.1 times the vertical
            // distance down to landmark 8; with y values 400 and 600 that is 220, a 440-pixel
            // square.
            int centerX = (int) faceLandmarks[27 * 2];
            int centerY = (int) faceLandmarks[27 * 2 + 1];
            int extendY = (int) ((faceLandmarks[8 * 2 + 1] - centerY) * 1.1f);
            int extendX = extendY;
            Rect src = new Rect(centerX - extendX, centerY - extendY, centerX + extendX, centerY + extendY);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Callers that have not baked the mask pass false so it is drawn into the photo before
            // sampling.
            if (!keepPhoto) editorView.drawMaskToBitmap();
            canvas.drawBitmap(editorView.photo, src, rect, paint);
            Helpers.nativeGetPhoto(editorView.photo, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the bottom panel with the save folder and file name and shows it, then opens a dialog
     * with the face thumbnail and a native ad.
     */
    public void showSavedDialog() {
        try {
            TextView fileText = (TextView) findViewById(R.id.savedFolderText);
            TextView nameText = (TextView) findViewById(R.id.savedNameText);
            fileText.setText("Saved in: " + AppMain.savePath);
            nameText.setText("File: " + savedFileName);
            bottomPanel.setVisibility(View.VISIBLE);

            final Dialog dialog = new Dialog(this, R.style.shareDialog);
            dialog.setContentView(R.layout.dlg_converted);
            ImageView iconView = (ImageView) dialog.findViewById(R.id.dlgSavedImage);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageBitmap(thumbnailBitmap);
            TextView infoView = (TextView) dialog.findViewById(R.id.dlgInfoText);
            infoView.setText("Your photo was saved.");

            Button doneButton = (Button) dialog.findViewById(R.id.dlgDoneBtn2);
            doneButton.setText("Done");
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            ViewGroup adsLayout = (ViewGroup) dialog.findViewById(R.id.dlgAdsContainer);
            AdsMgr.showAdmobNativeAd(instance, adsLayout);
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every user action in this screen goes through here to AdsMgr.
     */
    public void showInterstitial() {
        AdsMgr.showClickAdsInsters();
    }

    /**
     * Applies a look from the strip. A locked look opens the share dialog while the feature is
     * still locked; index 0 resets the look, and other indexes load it in the background by index
     * and label.
     */
    public void applyItem(int id, Item item) {
        try {
            if (item.locked && AppShare.isFeaLock(AppShare.shareThreshold)) {
                showShareDialog();
                return;
            }

            if (item.index == 0) editorView.resetLook();
            else editorView.loadLookAsync(item.index, item.label);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens an editor panel for an id and an optional category. It hides the toolbar and every
     * sub-panel, then clears the previous category highlight. Next it syncs the photo to native
     * memory and sets the edit mode, and finally shows the panel for this id, starting its loader.
     */
    public void startEditor(int id, int which) {
        try {
            currentMode = id;
            mainToolbar.setVisibility(View.GONE);
            editorPanel.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(editorPanel, 1200);
            modeButtonA.setVisibility(View.GONE);
            modeButtonB.setVisibility(View.GONE);
            overlayToggleButton.setVisibility(View.GONE);
            strengthSeekBar.setVisibility(View.GONE);
            categoryBar.setVisibility(View.GONE);
            lipsPanel.setVisibility(View.GONE);
            eyePanel.setVisibility(View.GONE);
            blusherPanel.setVisibility(View.GONE);
            eyebrowPanel.setVisibility(View.GONE);
            faceSubPanel.setVisibility(View.GONE);
            fxPanel.setVisibility(View.GONE);

            ViewGroup tabBar = (ViewGroup) categoryBar.getTag();
            if (tabBar != null) tabBar.setBackgroundResource(R.drawable.canvas_hollow);

            // The sync must come before NativeFunc.onStartEditor so native editing starts from the
            // current screen pixels, including earlier committed edits.
            Helpers.nativeSetPhoto(editorView.photo, 1); // Sync to Native-Mem
            editorView.setEditMode(id);
            NativeFunc.onStartEditor(id);

            // Ids without a case, such as 10, still get the header, edit mode and native start,
            // but no panel or items.
            switch (id) {
                case 1: { // Lips
                    // For lips, category 1 highlights the default tab and any other value the
                    // jelly tab; -1 skips both the highlight and the load.
                    ViewGroup group;
                    if (which == 1) group = (ViewGroup) findViewById(R.id.etLipsDefaultBtn);
                    else group = (ViewGroup) findViewById(R.id.etLipsJellyBtn);
                    titleText.setText("Lips Makeup");
                    lipsPanel.setVisibility(View.VISIBLE);

                    if (which != -1) {
                        if (group != null) {
                            group.setBackgroundResource(R.drawable.btn_a);
                            categoryBar.setTag(group);
                        }
                        loadLipItems(id, which);
                    }
                    break;
                }

                case 2: { // Blusher
                    titleText.setText("Blusher Makeup");
                    blusherPanel.setVisibility(View.VISIBLE);

                    // A category of -1 opens the panel with no tab highlighted and no items
                    // loaded.
                    if (which != -1) {
                        ViewGroup group;
                        if (which == 1) group = (ViewGroup) findViewById(R.id.etTab4Btn);
                        else group = (ViewGroup) findViewById(R.id.etTab5Btn);
                        group.setBackgroundResource(R.drawable.btn_a);
                        categoryBar.setTag(group);
                        loadBlushItems(id, which);
                    }
                    break;
                }

                case 3: { // Eyebrow
                    titleText.setText("Eyebrow Makeup");
                    eyebrowPanel.setVisibility(View.VISIBLE);

                    if (which != -1) {
                        ViewGroup group;
                        if (which == 1) group = (ViewGroup) findViewById(R.id.etBrowStyleBtn);
                        else group = (ViewGroup) findViewById(R.id.etBrowColorBtn);
                        group.setBackgroundResource(R.drawable.btn_a);
                        categoryBar.setTag(group);
                        loadEyebrowItems(id, which);
                    }
                    break;
                }

                case 4: { // Eyelash
                    titleText.setText("Eyelash Makeup");
                    eyePanel.setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) findViewById(R.id.etEyeSectionImage);
                    imageView.setBackgroundResource(R.drawable.section_eyelash);
                    // Eye editors hand category selection and loading to setupSubTabs.
                    setupSubTabs(4, which);
                    break;
                }

                case 5: { // Eyeliner
                    titleText.setText("Eyeliner Makeup");
                    eyePanel.setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) findViewById(R.id.etEyeSectionImage);
                    imageView.setBackgroundResource(R.drawable.section_eyeliner);
                    setupSubTabs(5, which);
                    break;
                }

                case 9: { // Eyeball
                    titleText.setText("Eyeball Makeup");
                    eyePanel.setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) findViewById(R.id.etEyeSectionImage);
                    imageView.setBackgroundResource(R.drawable.section_eyeball);
                    setupSubTabs(9, which);
                    break;
                }

                case 6: { // Eyelid
                    titleText.setText("Double Eyelid");
                    eyePanel.setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) findViewById(R.id.etEyeSectionImage);
                    imageView.setBackgroundResource(R.drawable.section_eyelid);
                    setupSubTabs(6, which);
                    break;
                }

                case 7: {
                    titleText.setText("Eye Shadow Makeup");
                    eyePanel.setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) findViewById(R.id.etEyeSectionImage);
                    imageView.setBackgroundResource(R.drawable.section_eyeshadow);
                    setupSubTabs(7, which);
                    break;
                }

                case 8: {
                    titleText.setText("Eye Glitter");
                    eyePanel.setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) findViewById(R.id.etEyeSectionImage);
                    imageView.setBackgroundResource(R.drawable.section_eyeglitter);
                    setupSubTabs(8, which);
                    break;
                }

                // Beauty, decor and accessory editors show the category bar with a subtitle and
                // load items by id alone.
                case 20: { // Overall Retouch
                    titleText.setText("Beauty Retouch");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Auto Retouch");
                    loadSubItems(id, -1);
                    break;
                }

                case 21: { // Beauty Smooth
                    titleText.setText("Beauty Smooth");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Smoothing");
                    loadSubItems(id, -1);
                    break;
                }

                case 22: { // Beauty Sharpen
                    titleText.setText("Beauty Sharpen");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Sharpening");
                    loadSubItems(id, -1);
                    break;
                }

                case 23: { // Face Reshape
                    titleText.setText("Face Reshape");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Reshape");
                    loadSubItems(id, -1);
                    break;
                }

                case 24: { // Face Slimming
                    titleText.setText("Beauty Slimming");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Slimming");
                    loadSubItems(id, -1);
                    break;
                }

                case 25: { // Blemish Removal
                    titleText.setText("Blemish Removal");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Blemish");
                    loadSubItems(id, -1);
                    break;
                }

                case 26: { // Leg stretching
                    titleText.setText("Shape Leg - Taller");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Stretch Taller");
                    loadSubItems(id, -1);
                    break;
                }

                case 27: { // Filter Effects
                    titleText.setText("Beauty Filters");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Filters");
                    loadSubItems(id, -1);
                    break;
                }

                case 42: { // Magazine Cover
                    titleText.setText("Magazine Cover");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Magazine");
                    loadSubItems(id, -1);
                    break;
                }

                case 43: { // Flare shining
                    titleText.setText("Flare Shining");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Flare shine");
                    loadSubItems(id, -1);
                    break;
                }

                case 30: { // Ear Ring
                    titleText.setText("Earring Jewelry");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Earring");
                    loadSubItems(id, -1);
                    break;
                }

                case 31: { // Hair Band
                    titleText.setText("Hair-band Jewelry");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Hair-band");
                    loadSubItems(id, -1);
                    break;
                }

                case 32: { // Necklet
                    titleText.setText("Necklet Jewelry");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Necklet");
                    loadSubItems(id, -1);
                    break;
                }

                case 35: { // Glass
                    titleText.setText("Glass Jewelry");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Glasses");
                    loadSubItems(id, -1);
                    break;
                }

                case 33: { // Hat
                    titleText.setText("Hat Jewelry");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Hats");
                    loadSubItems(id, -1);
                    break;
                }

                case 34: { // Bow
                    titleText.setText("Bou Jewelry");
                    categoryBar.setVisibility(View.VISIBLE);
                    subtitleText.setText("Bou");
                    loadSubItems(id, -1);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the editor panel, commits or reverts the edit, and frees the editor's items. Item
     * views are removed before their bitmaps are recycled so no view still draws them.
     */
    public void endEditor(boolean committed) {
        try {
            editorPanel.setVisibility(View.GONE);
            mainToolbar.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(mainToolbar, 1200);
            editorView.commitEdit(committed);
            // Editor 26 skips the native end call in both cases.
            if (currentMode != 26) NativeFunc.onEndEditor(committed ? 1 : 0);
            // Cancel reloads the photo from native memory with mode 1, replacing what the editor
            // drew.
            if(!committed) Helpers.nativeGetPhoto(editorView.photo, 1);
            currentMode = -1;

            itemContainer.removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item.bitmap != null) item.bitmap.recycle();
                item.bitmap = null;
            }
            items.clear();
            editorView.invalidate();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Back runs in priority order: close an open editor as a cancel, then hide the bottom panel,
     * then ask to save if edited, and finally clear and close. It always consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editorPanel.getVisibility() == View.VISIBLE) endEditor(false);
            else if (bottomPanel.getVisibility() == View.VISIBLE) bottomPanel.setVisibility(View.GONE);
            else if (edited) showSaveDialog();
            else {
                editorView.clearAllMakeup();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Touches that no child view consumed reach the editor view, but only while the bottom action
     * panel is hidden.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bottomPanel.getVisibility() == View.GONE) editorView.handleTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Detaches the editor view and recycles its photo; afterwards the editor cannot draw until a
     * new photo is set.
     */
    public void releaseEditor() {
        try {
            photoContainer.removeAllViews();
            if (editorView.photo != null) {
                editorView.photo.recycle();
                editorView.photo = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MakeupEditor", "### onStart().....");
    }

    /**
     * The photo is released after the framework's own teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseEditor();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The context and sign-in listener are set again on every resume, so the callbacks always act
     * on this activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MakeupEditor", "### onResume().....");

        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onSignedIn(String pname) {
                // After sign-in, shareAppPending picks the pending action: true shares the app,
                // false posts the saved photo with the last caption.
                Toast.makeText(instance, "Welcome " + pname, Toast.LENGTH_SHORT).show();
                if (shareAppPending)
                    FbMgr.shareOnWall(AppUtil.getStringRS(R.string.share_message2), "https://play.google.com/store/apps/details?id=com.sytetra.android.BeMakeup");
                else FbMgr.postPhotoToWall(savedFilePath, postCaption);
            }

            @Override
            public void onSignInFailed(String string) {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            }

            // A successful share reports the unlock and marks the feature shared.
            @Override
            public void onShared(boolean success, String string) {
                if (!success) Toast.makeText(instance, string, Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(instance, string + ". Feature unlocked!", Toast.LENGTH_SHORT).show();
                    markShared();
                }
            }
        });

        // An interstitial is requested on every resume.
        AdsMgr.showAdsInsters();
    }

    /**
     * Handles picker, asset, text and sign-in results; super is always called at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("MakeupEditor", "# onActivityResult");
        switch (requestCode) {
            case requestPickPhoto:
                // A cancelled pick closes the activity, since there is no photo to edit. A picked
                // URI is loaded with a null path, so only the URI is used.
                if (resultCode == RESULT_OK) loadNewPhoto(null, intent.getData());
                else finish();
                break;
            case requestPickAsset:
                // Only the FilePath extra reaches addAssetOverlay; a missing bundle or a cast
                // error shows a toast.
                if (resultCode == RESULT_OK) {
                    try {
                        Bundle bundle = intent.getExtras();
                        String type = (String) bundle.get("AssetType");
                        String name = (String) bundle.get("FilePath");
                        addAssetOverlay(name);
                    } catch (Exception ex) {
                        Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case requestText:
                if (resultCode == RESULT_OK) {
                    try {
                        Bundle bundle = intent.getExtras();
                        String text = (String) bundle.get("Text");
                        String font = (String) bundle.get("Font");
                        String color = (String) bundle.get("Color");
                        String shadow = (String) bundle.get("Shadow");
                        // Color arrives as a decimal integer string and Shadow as "1" for on; a
                        // bad value throws and shows the error toast.
                        addTextOverlay(text, "fonts/" + font, Integer.parseInt(color), shadow.equals("1") ? true : false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // This request code is forwarded unchanged to FbMgr.
            case 64206:
                FbMgr.onActivityResult(requestCode, resultCode, intent);
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Local name for the item type the loaders and populate methods share. It adds nothing, and
     * every field used here (index, label, color, bitmap, assetPath, locked) comes from
     * MakeupStudio.MakeupItem.
     */
    class Item extends MakeupStudio.MakeupItem {
    }
}
