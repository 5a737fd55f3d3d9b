/*
 * Hosts the native engine inside one Activity and connects it to Android services. Startup is a
 * chain: onCreate gathers package, expansion and command-line data, then AppInitialStartup calls
 * systemStartupCheck, which calls systemInit, which creates the GPU SurfaceView. The first
 * surfaceCreated then posts PostStartup, which shows the splash and calls
 * NativeCallback_Initialize. Native code calls back through the JavaCallback_ methods, which
 * forward to helpers; many of these post their UI work to `handler` so it runs on the main thread.
 * Pausing and resuming meet in SetInterruption, which keys off the shared fields paused,
 * bWindowHasFocus and eglSurface.
 */
package com.syrario.wds;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.wdsgame.world.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Manages application.
 * 
 */
public class MainGameActivity extends Activity implements
        TextView.OnEditorActionListener, MediaPlayer.OnCompletionListener {

    public final static boolean DEBUG_MEMORY_ENABLED = false;

    /**
     * Also used as ContentPath, as the folder name under Android/obb in both expansion-path
     * methods, and as the option string passed to NativeCallback_SpecifyExternalZ.
     */
    public static final String DEFAULT_PACKAGE_NAME = "com.wdsgame.world";

    public static final boolean IS_DEBUG_MODE = true;
    public static final boolean IS_DEBUG_MODE_SHOW_TOASTVIEW = false;

    static {
        // The libraries load when the class is first initialized, before onCreate can call any
        // NativeCallback_ method. GCloudVoice loads first, then the engine library.
        System.loadLibrary("GCloudVoice");
        System.loadLibrary("UnrealEngine3");
    }
    
    /**
     * Both are written once in onCreate. Free memory is the system's availMem in bytes, and used
     * memory is the process's total PSS converted from kilobytes to bytes. They are static so the
     * getters below work without an instance.
     */
    private static long StartupFreeMem;
    private static long StartupUsedMem;

    public static long GetStartupUsedMem() {
        return StartupUsedMem;
    }

    public static long GetStartupFreeMem() {
        return StartupFreeMem;
    }
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
     * thread. Methods that post to it must not run before onCreate has set it.
     */
    protected Handler handler = null;

    private static final String TAG = "UE3JavaApp_SyraRio";
    /** Content Path (Game name) */
    private static String ContentPath = "UnrealEngine3";

    /** App run once flag */
    private boolean bRanInit = false;
    /** Whether app is paused */
    private boolean paused = false;
    /** Whether in destroying. */
    private boolean bIsDestroying = false;
    /** Init runnable */
    private Runnable initRunnable = null;
    /** Whether app is currently active */
    public boolean bAppActive = true;

    /**
     * Gaining focus only requests a resume, and SetInterruption(false) acts only if the game is
     * paused, the window has focus and an EGL surface exists. Losing focus pauses nothing here,
     * but the cleared flag blocks any resume until focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.LogOut("onWindowFocusChanged: " + hasFocus);

        bWindowHasFocus = hasFocus;
        if (hasFocus) {
            SetInterruption(false);
        }
    }

    /** Graphics members */
    private EGL10 egl = null;
    private GL11 gl = null;
    private EGLSurface eglSurface = null;
    private EGLDisplay eglDisplay = null;
    private EGLContext eglContext = null;
    private EGLConfig eglConfig = null;
    /**
     * Copy of the parameters given to the last initEGL call. createEGLSurface lowers its colour
     * bits and passes it back to initEGL when surface creation fails with EGL_BAD_MATCH.
     */
    private EGLConfigParms eglAttemptedParams = null;

    /** RGB minimum bits per color */
    private final int EGLMinRedBits = 5;
    /**
     * These minimums are also the fixed request list that initEGL passes to eglChooseConfig, and
     * they are the defaults of a new EGLConfigParms. For example, 5/6/5 colour with 16 depth bits.
     */
    private final int EGLMinGreenBits = 6;
    private final int EGLMinBlueBits = 5;
    /** Minimum alpha bits */
    private final int EGLMinAlphaBits = 0;
    /** Minimum depth bits */
    private final int EGLMinDepthBits = 16;
    /** Minimum stencil buffer bits */
    private final int EGLMinStencilBits = 0;
    /** How many buffers for multisampling */
    private final int EGLMinSampleBuffers = 0;
    /** How many samples per buffer */
    private final int EGLMinSampleSamples = 0;

    /** Sound player object */
    private SoundPool GSoundPool = null;

    /** Object used to prepare MediaPlayer */
    private Thread MoviePrepareThread = null;

    /** Player object used for video playback */
    private MediaPlayer mediaPlayer = null;
    /** Player object used for song playback */
    private MediaPlayer songPlayer = null;
    /** Holds next song player */
    private MediaPlayer pendingSongPlayer = null;
    /** Current song name */
    private String currentSongName = null;
    /** Holds name of next song */
    private String pendingSongName = null;
    /** Current song volume */
    private float currentSongVolume = 1.0f;
    /** Player object used for video playback's voice overlay */
    private MediaPlayer voiceOverlayPlayer = null;
    /** Surface object for video playback */
    private SurfaceView videoView = null;
    /** ImageView for video background */
    private ImageView videoBackgroundView = null;
    /** Layout for video views */
    private RelativeLayout videoLayout = null;
    /** Are we currently playing a movie */
    private boolean bIsMoviePlaying = false;
    /** Message to draw on screen */
    private String movieOverlayMessage = "";

    /** Media player object used for the loading movie */
    private MediaPlayer loadingVideoPlayer = null;
    /** Surface view used for the loading movie */
    private SurfaceView loadingVideoView = null;
    /** ImageView for loading video background */
    private ImageView loadingBackgroundView = null;
    /** Layout for loading movie views */
    private RelativeLayout loadingVideoLayout = null;
    /** Thread used for preparing loading movie playback */
    private Thread LoadingMoviePrepareThread = null;
    /** Loading file description */
    private AssetFileDescriptor loadingMovieFD = null;
    /** Are we currently playing the loading movie */
    private boolean bIsLoadingMoviePlaying = false;
    /** Array of active expansion files */
    private XAPKFile[] xAPKS;
    /** Flag for whether expansion is in APK */
    private boolean bIsExpansionInAPK = false;
    /** Asset manager kept when the expansion is packed in the APK */
    private AssetManager AssetManagerReference;
    private String pathToMainExpansionFile;
    private String pathToPatchExpansionFile;
    /** Whether EGL surfaces are managed natively instead of here */
    private boolean nativeEGL = false;

    /** View for main graphics */
    private SurfaceView PrimaryGPUView = null;
    /** Scale of graphics view */
    private float GScreenScalePercent = 1.0f;
    /** Whether a full OpenGL reset is needed */
    private boolean bFullOpenGLReset = true;

    /** Does our window have focus */
    public boolean bWindowHasFocus = true;
    /** Was the first surface created */
    private boolean bFirstSurfaceCreated = false;
    /** Was the surface created this pass */
    private boolean bSurfaceCreatedThisPass = false;
    /** Width of the surface */
    private int surfaceWidth = 0;
    /** Height of the surface */
    private int surfaceHeight = 0;
    /** Swap Buffers failure counter */
    private int SwapBufferFailureCount = 0;
    /** Screen dimensions */
    private int ScreenSizeX = -1, ScreenSizeY = -1;
    /** Depth size */
    private int DepthSize = 24;

    // Soft Keyboard View Fields
    /** Layout for keyboard text input */
    private LinearLayout KeyboardTextLayout = null;
    private View MainRootView = null;
    private ViewTreeObserver.OnGlobalLayoutListener KeyboardLayoutListener = null;
    /** Our Keyboard Text View*/
    private EditText KeyboardText = null;
    /** Keyboard open or closed? */
    private boolean bKeyboardOpen = false;

    // Splash screen view fields
    /** RelativeLayout for Splash */
    private RelativeLayout SplashLayout = null;
    /** Splash Screen View */
    private ImageView SplashScreen = null;
    /** More Splash objects */
    private ProgressBar IndefiniteLoadingBar = null;
    private ImageView InstallSplashScreen = null;
    private SurfaceView StartupView = null;
    private TextView Progress = null;
    private RelativeLayout IndefiniteReloadingBar = null;
    /** Whether splash screen is visible or not */
    private boolean bSplashScreenIsHidden = false;
    /** Timer for splash */
    private Timer SplashTimer = null;
    /** Handler for splash timer */
    private Handler SplashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110: {
                    int resImg = RUtil.getInstance().getDrawable("splash_platform");
                    MainGameActivity.this.SplashScreen.setImageResource(resImg);
                }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /** Runnable for updating network status */
    private Runnable UpdateNetworkTask = null;
    /** Network flag current state */
    public boolean bIsOnWifi = false;
    /** Network flag current state */
    public boolean bIsFullyConnected = false;
    /**  Network flag current State */
    public boolean bIsOnline = false;

    /** Used to keep screen from sleeping */
    private PowerManager.WakeLock CurrentLock = null;

    /** Path to external storage */
    private String ExternalStoragePath = "";
    private String ContentExternalStoragePath = "";
    private String RootExternalPath = "";
    private String APKFilePath = "";
    private String BaseExpansionFilePath = "";
    private String MainExpansionFilePath = "";
    private String PatchExpansionFilePath = "";
    private String appCommandLine = "";

    private HashMap<String, String> appLocalValues;

    /** Saved app state */
    Bundle mSavedInstanceState;

    /** Facebook Callback */
    private CallbackManager FacebookCallbackManager;

    /** Input Devices */
    private SparseArray<InputDeviceState> mInputDeviceStates;
    private String CstrSDKEnumType = "";
    private String CstrCurUserID = "";

    // 全面屏适配，刘海屏是否存在
    public boolean bIshasNotchDevice = false;
    // 刘海高度
    private int nNotchHeight = 0;

    /**
     * Helper class to hold configuration parms.
     * 
     */
    public class EGLConfigParms {

        /** Is this config valid */
        public int validConfig = 0;

        /** Specifies the number of red bits */
        public int redSize = EGLMinRedBits;

        /** Specifies the number of green bits */
        public int greenSize = EGLMinGreenBits;

        /** Specifies the number of blue bits */
        public int blueSize = EGLMinBlueBits;

        /** Specifies the number of alpha bits */
        public int alphaSize = EGLMinAlphaBits;

        /** Specifies the number of bits in the depth buffer */
        public int depthSize = EGLMinDepthBits;

        /** Specifies the number of bits in the stencil buffer */
        public int stencilSize = EGLMinStencilBits;

        /** Specifies the number of multisample buffers */
        public int sampleBuffers = EGLMinSampleBuffers;

        /** Specifies the number of samples per pixel */
        public int sampleSamples = EGLMinSampleSamples;

        /**
         * Leaves every field at the EGLMin values declared in the outer class, with validConfig at
         * 0.
         */
        public EGLConfigParms() {

        }

        /**
         * Copy values from another EGLConfigParms object
         * 
         * @param Parms EGLConfigParms containing values to copy
         */
        public EGLConfigParms(EGLConfigParms Parms) {
            // Field-by-field copy. initEGL stores such a copy so that later changes to
            // eglAttemptedParams do not alter the caller's object.
            validConfig = Parms.validConfig;
            redSize = Parms.redSize;
            greenSize = Parms.greenSize;
            blueSize = Parms.blueSize;
            alphaSize = Parms.alphaSize;
            depthSize = Parms.depthSize;
            stencilSize = Parms.stencilSize;
            sampleBuffers = Parms.sampleBuffers;
            sampleSamples = Parms.sampleSamples;
        }

    };


    /**
     * Expansion file description
     * 
     */
    private class XAPKFile {
        /** True if this is the main expansion file, false if it is the patch */
        public boolean IsMain;
        /** Version number of this file */
        public int FileVersion;
        /** Size of this file */
        public long FileSize;

        /**
         * Defaults to a main file with version 1 and size 0.
         */
        XAPKFile() {
            IsMain = true;
            FileVersion = 1;
            FileSize = 0;
        }

        /**
         * AppInitialStartup reads FileVersion from the first entry of xAPKS as the main version
         * and from the second as the patch version. When xAPKS is null or too short, it uses the
         * package versionCode instead.
         */
        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            IsMain = isMain;
            FileVersion = fileVersion;
            FileSize = fileSize;
        }
    };

    /**
     * Prepares a MediaPlayer off the UI thread and sizes its view once ready
     * 
     */
    public class MoviePreparationThread implements Runnable {

        /**
         * Inputs fixed at construction. The descriptor range (MovieFD, MovieOffset, MovieLength)
         * is kept so the first frame can be decoded when the player reports no video size.
         */
        private MediaPlayer OurMediaPlayer;
        private MainGameActivity MessageSystem;
        private SurfaceView VideoView;
        private FileDescriptor MovieFD;
        private long MovieOffset;
        private long MovieLength;

        /**
         * Used for both the game movie (StartVideo) and the looping loading movie (ShowReloader);
         * VideoView is the SurfaceView whose layout is resized once the size is known.
         */
        public MoviePreparationThread(MediaPlayer InMediaPlayer, MainGameActivity InMessageSystem,
                SurfaceView InVideoView, FileDescriptor InMovieFD,
                long InMovieOffset, long InMovieLength) {

            PrintfFullLogs("MoviePreparationThread call");
            OurMediaPlayer = InMediaPlayer;
            MessageSystem = InMessageSystem;
            VideoView = InVideoView;
            MovieFD = InMovieFD;
            MovieOffset = InMovieOffset;
            MovieLength = InMovieLength;
        }

        /**
         * Listeners are registered before prepare() so they are in place when preparation
         * completes. prepare() blocks, which is why this runs on its own thread, created in the
         * surfaceCreated callbacks.
         */
        public void run() {
            try {
                PrintfFullLogs("MoviePreparationThread call run() 0");

                // Once prepared, this works out the video size, fits VideoView to the screen
                // keeping the aspect ratio, removes the splash and starts playback.
                OurMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {

                        // A player can report 0x0 for its size. On API 10 and later, the first
                        // frame is then decoded from the same descriptor range and its bitmap size
                        // used instead; the bitmap is recycled straight away.
                        int videoWidth = OurMediaPlayer.getVideoWidth();
                        int videoHeight = OurMediaPlayer.getVideoHeight();
                        if ((videoWidth == 0 || videoHeight == 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(MovieFD, MovieOffset, MovieLength);
                            Bitmap bmp = retriever.getFrameAtTime(0);
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                Logger.ReportException("Could not release the retriever. ", e);
                            }
                            if (bmp != null) {
                                videoWidth = bmp.getWidth();
                                videoHeight = bmp.getHeight();
                                bmp.recycle();
                            }
                        }
                        PrintfFullLogs("MoviePreparationThread call run() 1");
                        // If the size is still unknown, the display size is used. The two ratios
                        // then match, so the view takes the full screen size.
                        if (videoWidth == 0 || videoHeight == 0) {
                            videoWidth = MessageSystem.getWindowManager().getDefaultDisplay()
                                    .getWidth();
                            videoHeight = MessageSystem.getWindowManager().getDefaultDisplay()
                                    .getHeight();
                        }
                        int screenWidth = MessageSystem.getWindowManager().getDefaultDisplay()
                                .getWidth();
                        int screenHeight = MessageSystem.getWindowManager().getDefaultDisplay()
                                .getHeight();

                        // Fits the video inside the screen. Example: a 2340x1080 screen (ratio
                        // 2.17) and 1920x1080 video (ratio 1.78) take the first branch, giving
                        // 1920x1080 with bars at the sides. A 1280x1024 screen (ratio 1.25) takes
                        // the second, giving 1280x720 with bars above and below.
                        float videoRatio = (float)videoWidth / videoHeight;
                        float screenRatio = (float)screenWidth / screenHeight;
                        ViewGroup.LayoutParams layoutParams = VideoView.getLayoutParams();

                        if (screenRatio > videoRatio) {
                            layoutParams.width = (int)((float)videoWidth / videoHeight * screenHeight);
                            layoutParams.height = screenHeight;
                            PrintfFullLogs("screenRatio > videoRatio: ");
                        } else {
                            layoutParams.width = screenWidth;
                            layoutParams.height = (int)((float)videoHeight / videoWidth * screenWidth);
                            PrintfFullLogs("screenRatio <= videoRatio: ");
                        }
                        PrintfFullLogs("VideoView.setLayoutParams layoutParams --- width: " + layoutParams.width + ",height:" + layoutParams.height);

                        VideoView.setLayoutParams(layoutParams);

                        // The splash stays up until the first movie is prepared, so a movie
                        // started during loading is what replaces it.
                        MessageSystem.HideSplash();
                        mp.start();
                    }
                });

                // Later size reports repeat the same fit. Reports of 0 in either dimension are
                // ignored, so the layout keeps its last size.
                OurMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight) {
                        PrintfFullLogs("MediaPlayer.onVideoSizeChanged called width: " + videoWidth + " height: " + videoHeight);

                        if (videoWidth != 0 && videoHeight != 0) {
                            int screenWidth = MessageSystem.getWindowManager().getDefaultDisplay().getWidth();
                            int screenHeight = MessageSystem.getWindowManager().getDefaultDisplay().getHeight();
                            float videoRatio = (float)videoWidth / videoHeight;
                            float screenRatio = (float)screenWidth / screenHeight;
                            ViewGroup.LayoutParams layoutParams = VideoView.getLayoutParams();

                            if (screenRatio > videoRatio) {
                                layoutParams.width = (int)((float)videoWidth / videoHeight * screenHeight);
                                layoutParams.height = screenHeight;
                            } else {
                                layoutParams.width = screenWidth;
                                layoutParams.height = (int)((float)videoHeight / videoWidth * screenWidth);
                            }
                            VideoView.setLayoutParams(layoutParams);
                        }
                    }
                });
                // Returning false means the player then calls its completion listener. For the
                // game movie that is the activity's onCompletion, which stops the video and tells
                // native code it finished.
                OurMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        PrintfFullLogs("MediaPlayerError: " + what + ":" + extra);
                        return false;
                    }
                });

                OurMediaPlayer.prepare();
            } catch (Exception e) {
                // Any failure while setting up or preparing ends the movie through MovieError,
                // which tells native code the movie finished (when a game movie player exists),
                // removes the video views and hides the reloader.
                PrintfFullLogs("Couldn't start video 2486");
                Logger.ReportException("Couldn't start video!!!", e);
                MessageSystem.MovieError();
            }
        }
    };

    /**
     * The order matters: handler must exist before AppInitialStartup, whose dialogs and network
     * polling post to it. The expansion-in-APK check must also come before AppInitialStartup,
     * since BuildExpansionFilePaths reads bIsExpansionInAPK and BaseExpansionFilePath.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.d("UE3App","UE3 App onCreate");
    	super.onCreate(savedInstanceState);
        // Applies the full-screen system UI flags at once; HideSystemMenu applies them again on
        // every touch-down.
        OnHideSystemMenu();

        // Shows an informational dialog only on API levels below 25 (N_MR1).
        ShowWarningDialog();
        mSavedInstanceState = savedInstanceState;
        Log.v(TAG,"RUtil.getInstance().init(this)");

        // RUtil resolves drawables, layouts, strings and IDs by name later on (splash images,
        // movielayout, dialog texts), so it is set up before any of those lookups.
        RUtil.getInstance().init(this);
        ContentPath = DEFAULT_PACKAGE_NAME;

        try {
            // Reads the "ESDKType" string from this activity's manifest meta-data;
            // JavaCallback_ESDKType returns it to native code.
            ActivityInfo info = getPackageManager().getActivityInfo(
                    getComponentName(),
                    PackageManager.GET_META_DATA);
            CstrSDKEnumType = info.metaData.getString("ESDKType");
            Logger.LogOut("Get CstrSDKEnumType=" + CstrSDKEnumType);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        Logger.LogOut("This has Device:"+ Build.MANUFACTURER.toLowerCase());
        // The notch values start at false and 0; JavaCallback_IsNeedAdjustUIWidth and
        // JavaCallback_GetNeedAdjustUIWidth report them.
        bIshasNotchDevice = false;
        nNotchHeight = 0;

        // The voice engine is initialized with both the application context and this activity.
        GCloudVoiceEngine.getInstance().init(getApplicationContext(), this);

        handler = new Handler();

        // Snapshot taken before the engine loads anything. GetStartupFreeMem and GetStartupUsedMem
        // return it.
        ActivityManager.MemoryInfo MemInfoActivity = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(MemInfoActivity);
        StartupFreeMem = MemInfoActivity.availMem;
        Debug.MemoryInfo MemInfoDebug = new Debug.MemoryInfo();
        Debug.getMemoryInfo(MemInfoDebug);

        // PSS is reported in kilobytes. Example: 120000 KB becomes 122880000 bytes.
        StartupUsedMem = MemInfoDebug.getTotalPss() * 1024;

        String PackageName = getApplicationContext().getPackageName();
        // Scans the installed applications for this package to find its APK path. If nothing
        // matches, APKFilePath stays "", and JavaCallback_GetAPKFilePath returns that.
        for(ApplicationInfo Application: getPackageManager().getInstalledApplications(0))
        {
            if(PackageName.equals(Application.packageName))
            {
                APKFilePath = Application.sourceDir;
                break;
            }
        }

        try
        {
            // Builds "<versionCode>.<package>.obb". Example: versionCode 12 gives
            // "12.<package>.obb". BuildExpansionFilePaths prefixes it with "main." or "patch.".
            BaseExpansionFilePath = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "." + getPackageName() + ".obb";
            
            // An expansion packed inside the APK is looked for as a top-level asset with ".png"
            // appended. When found, the asset manager is kept for native code
            // (JavaCallback_GetAssetManager), and the main expansion path becomes this asset name.
            String TempBaseExpansionFilePath = BaseExpansionFilePath + ".png";
            Logger.LogOut("TempBaseExpansionFilePath=" + TempBaseExpansionFilePath);

            try
            {
                String[] AssetFilePaths = getAssets().list("");
                for (String AssetFilePath : AssetFilePaths)
                {
                    if (AssetFilePath.equals(TempBaseExpansionFilePath))
                    {
                        bIsExpansionInAPK = true;
                        Logger.LogOut("bIsExpansionInAPK=true");

                        AssetManagerReference = getAssets();
                        break;
                    }
                }
            }
            catch (IOException e1)
            {
                Logger.LogOut("Expansions not found to be in APK.");
            }
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            Logger.LogOut("Could not build Expansion Asset Path");
        }

        // The command line comes first from the APK asset; a missing asset leaves the stream null
        // and is only logged.
        InputStream commandLineFile;
        try
        {
            commandLineFile = getAssets().open("UE3CommandLine.txt");
        }
        catch (IOException e1)
        {
            commandLineFile = null;
            Logger.LogOut("Warning: UE3CommandLine.txt not found in APK!");
        }
        

        // Builds that are not shipping builds look for the file on external storage instead, under
        // the native game name. If that file is missing, the result is no command line at all,
        // even when the asset existed, because the asset stream was already closed.
        if (!NativeCallback_IsShippingBuild())
        {
            String gameName = NativeCallback_GetGameName();

            try
            {
                // The file takes the asset's place, so the asset is closed first.
                if (commandLineFile != null)
                {
                    commandLineFile.close();
                }
                // Example: a game name of "Foo" gives
                // /sdcard/UnrealEngine3/FooGame/CookedAndroid/UE3CommandLine.txt.
                commandLineFile = new BufferedInputStream(new FileInputStream("/sdcard/UnrealEngine3/" + gameName + "Game/CookedAndroid/UE3CommandLine.txt"));
            }
            catch (IOException e1)
            {
                Logger.LogOut("Warning: UE3CommandLine.txt not found!");
                commandLineFile = null;
            }
            
        }

        if (commandLineFile != null)
        {
            try
            {
                StringBuilder commandLineBuilder = new StringBuilder(512);

                int character;

                // Reads byte by byte and turns each byte into one char, so the text is read as
                // single-byte characters. The result is handed to native code unparsed through
                // JavaCallback_GetAppCommandLine.
                while ((character = commandLineFile.read()) != -1)
                {
                    commandLineBuilder.append((char) character);
                }

                appCommandLine = commandLineBuilder.toString();

                commandLineFile.close();
            }
            catch (IOException e1)
            {
                Logger.LogOut("Error parsing UE3CommandLine.txt. " + e1.getMessage());
            }

            
        }
        else
        {
            Logger.LogOut("CommandLine not Use");
        }

        // Runs the rest of startup synchronously on this thread, including system checks,
        // singleton creation, notification launch data and, when there is enough memory,
        // systemInit.
        AppInitialStartup();

        // Log Facebook App Activation events.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Create FacebookCallbackManager.
        FacebookCallbackManager = CallbackManager.Factory.create();
        // A successful login stores the user ID and passes the ID and access token to native code.
        // Cancel and error are only logged, so native code receives nothing in those cases.
        // Results arrive through onActivityResult, which forwards to FacebookCallbackManager.
        LoginManager.getInstance().registerCallback(FacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("UE3App", "FacebookCallbackManager onSuccess");
                        // CstrCurUserID is kept on the activity after login; this is the only
                        // place it is set.
                        CstrCurUserID = loginResult.getAccessToken().getUserId();
                        String token = loginResult.getAccessToken().getToken();
                        NativeCallback_UserLoggedIn(CstrCurUserID, token);
                    }

                    @Override
                    public void onCancel() {
                        Log.d("UE3App", "FacebookCallbackManager onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("UE3App", "FacebookCallbackManager onError");
                    }
                });
    }

    /**
     * (1) 程序启动或者新打开
     */
    @Override
    protected void onStart()
    {
        Logger.LogOut("onStart");

        super.onStart();
    }

    /**
     * (1) 长按HOME
     * (2) 从程序中退出
     * (3) 按电源键关闭
     */
    @Override
    protected void onPause()
    {
        Logger.LogOut("onPause");

        // The game is marked inactive before pausing. SetInterruption(true) halts media, notifies
        // native code, saves the language and releases the wake lock, once per pause.
        bAppActive = false;
        // The paused flag makes repeated calls from onPause, onUserLeaveHint and surfaceDestroyed
        // act only once.
        SetInterruption(true);

        super.onPause();
    }

    /**
     * (1) 程序启动或者新打开
     * (2) 长按HOME || 从程序中退出
     */
    @Override
    protected void onResume()
    {
        Logger.LogOut("onResume");
        
        // The value is true when the configuration does not report navigation as hidden. The same
        // expression is used in onConfigurationChanged and systemStartupCheck, so native code sees
        // one consistent meaning.
        boolean bKeypadHidden = getResources().getConfiguration().navigationHidden != Configuration.NAVIGATIONHIDDEN_YES;
        
        NativeCallback_KeyPadChange(bKeypadHidden);
        // Refreshes the Wi-Fi state so native code has it before the game resumes; the one-second
        // polling task also does this while it runs.
        UpdateNetworkStatus();
        bAppActive = true;
        // This resumes only if focus and an EGL surface are present. Otherwise the resume happens
        // later, from onWindowFocusChanged(true) or from surfaceCreated.
        SetInterruption(false);

        super.onResume();
    }

    /**
     * (1) 从程序中退出
     */
    @Override
    public void onDestroy()
    {
        Logger.LogOut("onDestroy");

        super.onDestroy();

        // From here on JavaCallback_ShutDownApp does nothing, because systemCleanup below ends the
        // process itself.
        bIsDestroying = true;

        // Overwrites the "language" value that SetInterruption saved on pause with the literal
        // text "null".
        if (mPrefs!=null)
        {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putString("language", "null");
            ed.commit();
        }

        // Release resources
        if (UE3JavaHttpRequestHandler.Instance != null)
        {
            UE3JavaHttpRequestHandler.Instance.OnDestroy();
        }
        
        if (UE3JavaStore.StoreSupport != null)
        {
            UE3JavaStore.StoreSupport.onDestroy();
                       
        }

        // systemCleanup ends with killProcess, so nothing in this process runs after it.
        systemCleanup();

    }

    /**
     * (1) 长按HOME || 从程序中退出
     */
    @Override
    protected void onStop()
    {
        Logger.LogOut("onStop");
        super.onStop();

        // Copies the current performance level and resolution scale into the last-working keys.
        // GetPerformanceLevel and GetResolutionScale read those keys on the next start. Missing
        // values are copied as -1 and 1.
        if (mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(lastWorkingPerformanceKey, mPrefs.getInt(currentPerformanceKey, -1) );
            editor.putFloat(lastWorkingResScaleKey, mPrefs.getFloat(currentResScaleKey, 1) );
            editor.commit();    
        }

        // Posts the removal of any loading spinner or loading movie so none is left when the app
        // is stopped.
        HideReloader();
        Logger.LogOut("stopEnd");        
    }

    /**
     * (1) 从程序中退出，又重新启动时
     */
    @Override
    protected void onRestart()
    {
        Logger.LogOut("onRestart");
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.LogOut("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook login results reach the callback registered in onCreate only through this call,
        // and FacebookCallbackManager is always set by then.
        FacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Process return for Store
        if (UE3JavaStore.StoreSupport != null)
        {
            // The store may have started its own purchase activity, so results are passed to it as
            // well; the null check covers a store that was never created.
            UE3JavaStore.StoreSupport.OnAppActivityResult(requestCode, resultCode, data);
        }
    }

    @Override 
    protected void onNewIntent(Intent intent)
    {
        Logger.LogOut("onNewIntent() : " + intent.getAction());
        super.onNewIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        Logger.LogOut("attachBaseContext");
        super.attachBaseContext(newBase);
    }

    private void displayBriefMemory()
    {
    	// Logs the current system memory state; not called anywhere in this class.
    	ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	
    	ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    	
    	activityManager.getMemoryInfo(info);

    	// availMem >> 10 turns bytes into kilobytes. Example: 1048576 bytes logs as 1024k.
    	Logger.LogOut("系统剩余内存:"+(info.availMem >>10)+"k"+"\t系统是否处于低内存运行："+info.lowMemory+"\t当系统剩余内存低于 "+info.threshold+" 时就看成低内存运行");
    	
    }

    /**
     * 重新设置屏幕触摸键监听事件
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {   
        Logger.LogOut("onConfigurationChanged(navigationHidden): " + (newConfig.navigationHidden==Configuration.NAVIGATIONHIDDEN_YES ? "Hidden": "Visible" ));

        // Tells native code about navigation visibility again, using the same meaning as in
        // onResume.
        boolean bKeypadHidden = newConfig.navigationHidden != Configuration.NAVIGATIONHIDDEN_YES;
        NativeCallback_KeyPadChange( bKeypadHidden );

        super.onConfigurationChanged(newConfig);
        
        // In portrait the GPU view's layout size is reset to ScreenSizeX x ScreenSizeY, the
        // display size captured in systemInit. PrimaryGPUView is null before systemInit, so this
        // cannot run earlier.
        if (PrimaryGPUView != null && Configuration.ORIENTATION_PORTRAIT == newConfig.orientation)
        {
            PrimaryGPUView.getLayoutParams().width = ScreenSizeX;
            PrimaryGPUView.getLayoutParams().height = ScreenSizeY;
            Logger.LogOut("from onConfigurationChanged(PrimaryGPUView): " + PrimaryGPUView.getLayoutParams().width + "x" + PrimaryGPUView.getLayoutParams().height);
        }
    }
    @Override
    protected void onUserLeaveHint()
    {
        Logger.LogOut("onUserLeaveHint");
        super.onUserLeaveHint();
        SetInterruption(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * @brief Processes a touch event from user.
     * 
     * @param event MotionEvent object with touch data
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base Activity gets the event first, and its result decides whether the touch still
        // goes to native code.
        boolean ret = super.onTouchEvent(event);

        final int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        // While the soft keyboard field is open, touches never reach native code. An unhandled
        // finger-up commits the typed text and closes the keyboard.
        if (bKeyboardOpen)
        {
            if (!ret)
            {
                Logger.LogOut("MainGameActivity KeyBoard:onTouchEvent 2 " + event);

                if (actionCode == MotionEvent.ACTION_UP)
                {
                    Logger.LogOut("MainGameActivity KeyBoard:onTouchEvent 3 " + event);
                    JavaCallback_HideKeyBoard(false);
                }
            }
            // Touches are consumed while the keyboard is open
            return true;
        } else {
            // Without the keyboard, unhandled touches are turned into NativeCallback_InputEvent
            // calls with integer pixel coordinates and the event time; ret becomes true if native
            // code handled any of them.
            if (!ret)
            {
                // A move event carries the positions of every pointer, so every pointer is
                // reported, each with its own pointer ID.
                if (actionCode == MotionEvent.ACTION_MOVE)
                {
                    for (int i = 0; i < event.getPointerCount(); i++)
                    {
                        ret |= NativeCallback_InputEvent(actionCode, (int) event.getX(i), (int) event.getY(i), event.getPointerId(i), event.getEventTime());
                    }
                }
                else
                {
                    // For other actions, the high byte of the action holds the index of the
                    // pointer that changed. Example: action 0x0105 is POINTER_DOWN (code 5) for
                    // index 1; it is sent to native code as ACTION_DOWN with the ID of pointer 1.
                    final int OwningIndex = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    final int OwningPointer = event.getPointerId(OwningIndex);

                    // Secondary pointers are reported as plain down/up
                    if (actionCode == MotionEvent.ACTION_POINTER_DOWN)
                    {
                        actionCode = MotionEvent.ACTION_DOWN;
                    }
                    else if (actionCode == MotionEvent.ACTION_POINTER_UP)
                    {
                        actionCode = MotionEvent.ACTION_UP;
                    }

                    // Native code receives only DOWN, UP, MOVE and other single-pointer codes;
                    // secondary pointers are told apart by pointer ID, not by action code.
                    ret |= NativeCallback_InputEvent(actionCode, (int) event.getX(OwningIndex), (int) event.getY(OwningIndex), OwningPointer, event.getEventTime());

                    // Every touch-down applies the full-screen system UI flags again, through a
                    // post to the UI handler.
                    if (actionCode == MotionEvent.ACTION_DOWN)
                    {
                        HideSystemMenu();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 获取事件所属输入设备的状态
     */
    private InputDeviceState getInputDeviceState(InputEvent event) {
        // Returns null when there is no event, when the device map has not yet been created in
        // AppInitialStartup, or when the event's device is no longer available.
        int deviceId;
        if (event != null && mInputDeviceStates != null) {
            deviceId = event.getDeviceId();
        } else {
            return null;
        }

        // A state object is made once for each device ID and then reused, so axis values and key
        // flags persist between events of the same device.
        InputDeviceState state = mInputDeviceStates.get(deviceId);
        if (state == null) {
            final InputDevice device = event.getDevice();
            if (device == null) {
                return null;
            }

            state = new InputDeviceState(device);
            mInputDeviceStates.put(deviceId, state);
            Logger.LogOut(state.ShowDeviceInfo());
        }
        return state;
    }

    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent event) {
        // Only joystick-class move events are handled here; all other generic motion goes to the
        // default dispatcher.
        if (((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) && ((event.getAction() == MotionEvent.ACTION_MOVE))) {
            final InputDeviceState state = getInputDeviceState(event);
            if (state == null) {
                return super.dispatchGenericMotionEvent(event);
            }

            // Only axes whose value changed since the last event are sent. Example: the left
            // stick's X axis moves from 0.0 to 0.5 while Y stays at 0.0, so one
            // NativeCallback_JoystickAxisEvent is sent, for X.
            if (state.onJoystickMotion(event))
            {
                for (int i = 0; i < state.getAxisCount(); i++) {                   
                    if (state.getAxisUpdated(i)) {
                        NativeCallback_JoystickAxisEvent(event.getDeviceId(), event.getAction(), state.getAxis(i), state.getAxisValue(i), event.getEventTime());
                    }
                }
                return true;
            }
        }           
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * @brief Processes a key down event from user.
     * 
     * @param keyCode key code of character
     * @param event KeyEvent containing character to process
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Logger.LogOut("MainGameActivity KeyBoard: onKeyDown2 " + keyCode + " " + event);

        // keys passed straight to the system
        boolean bDpad = false;

        // BACK, DPAD_CENTER, MENU and SEARCH always go to the system. Arrow keys go to the system
        // only when the event has scan code 0; with a real scan code they fall through to device
        // handling as game keys.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                bDpad = true;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                // Arrow events without a hardware scan code skip the game-input path entirely.
                if (event.getScanCode() == 0)
                {
                    bDpad = true;
                }
                break;
        }

        // Passing BACK down to the base class lets it track the press. The matching onKeyUp below
        // handles BACK without calling the base class, so the default back action, which finishes
        // the activity, does not happen.
        if (bDpad)
        {
            Logger.LogOut("<onKeyDown 1051");
            return super.onKeyDown(keyCode, event);
        }
        else
        {
            // When there is no device state (before AppInitialStartup, or when the device is
            // unknown), the key goes only to the base class.
            InputDeviceState state = getInputDeviceState(event);
            if (state != null)
            {
                // Game keys (D-pad and, on API 12 and later, gamepad buttons) become joystick
                // button events and are consumed. Other keys are sent to native code as keyboard
                // events with their Unicode character for the current meta state, and then still
                // reach the base class.
                boolean isJoystick = state.onKeyDown(event);
                int keycode = event.getKeyCode();
                if (isJoystick)
                {
                    NativeCallback_JoystickButtonEvent(event.getDeviceId(), event.getAction(), keycode, event.getEventTime());
                    return true;
                }
                else
                {
                    // getUnicodeChar returns 0 for keys that produce no character, such as shift,
                    // and native code receives that 0 as it is.
                    final int unichar = event.getUnicodeChar(event.getMetaState());
                    NativeCallback_KeyboardEvent(event.getDeviceId(), event.getAction(), keycode, unichar);
                }
            }
            Logger.LogOut("<onKeyDown 1077");
            // Non-game keys are also passed on, so the system and any focused view still see them.
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Logger.LogOut("onKeyUp "+keyCode + " " + event);

        // Every branch except the last reports the key as handled without calling the base class.
        boolean result = true;
        // MENU, SEARCH and DPAD_CENTER releases are swallowed, even though their presses went to
        // the system.
        if (keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_SEARCH
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            result = true;
        }
        else if (!bKeyboardOpen && keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Filter "BACK" buttons
            Logger.LogOut("<onKeyUp KEYCODE_BACK");
            // BACK with no keyboard open goes through JavaCallback_ExitGame to onGameBackPressed.
            // Before PostStartup that shows the exit dialog; afterwards native code decides what
            // to do.
            JavaCallback_ExitGame();
            result = true;
        }
        else if (bKeyboardOpen && (keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_BACK))
        {
            // With the keyboard field open, ENTER or BACK commits the text instead of cancelling
            // it, since false is passed as wasCancelled.
            JavaCallback_HideKeyBoard(false);

            Logger.LogOut("<onKeyUp 1098");
            result = true;
        }
        else
        {
            // Other key releases follow the same game-key or keyboard split as onKeyDown, but
            // arrow keys are not filtered by scan code here.
            InputDeviceState state = getInputDeviceState(event);
            if (state != null)
            {
                boolean isJoystick = state.onKeyUp(event);
                int keycode = event.getKeyCode();
                if (isJoystick)
                {
                    NativeCallback_JoystickButtonEvent(event.getDeviceId(), event.getAction(), keycode, event.getEventTime());
                    Logger.LogOut("<onKeyUp 1121");
                    return true;
                }
                else
                {
                    final int unichar = event.getUnicodeChar(event.getMetaState());
                    NativeCallback_KeyboardEvent(event.getDeviceId(), event.getAction(), keycode, unichar);
                }
            }

            Logger.LogOut("<onKeyUp 1141");
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    /** 
     * @brief Handles the back button
     */ 
    public void onGameBackPressed() 
    { 
        Logger.LogOut("> onGameBackPressed");

        // bRanInit becomes true in PostStartup just before NativeCallback_Initialize. Before that,
        // back shows the native exit dialog; afterwards native code handles it.
        if (!bRanInit)
        { 
            Logger.LogOut("> onGameBackPressed 1");
            
            // Exit application 
            ShowExitDialog(); 
        }
        else
        { 
            Logger.LogOut("> onGameBackPressed 2");
            NativeCallback_HandleBackButtonPressed();
        }
       
        Logger.LogOut("< onGameBackPressed");
    }

    public void ShowExitDialog()
    {
        Logger.LogOut("< ShowExitDialog");
        
        final Activity activity = this;
        // Posted so it can be called from any thread, including native callbacks. OK finishes the
        // activity, and its onDestroy ends the process through systemCleanup.
        handler.post(new Runnable() {
            public void run() {
            new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.ConfirmExit) )
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    // finish() runs the normal teardown, so preferences are written in onStop and
                    // onDestroy before the process ends.
                    finish();
                    }})
                .setNegativeButton(getString(R.string.Cancel), null).show();
            }
        });

        Logger.LogOut("> ShowExitDialog");
    }
    
    public void ShowUnlicensedDialog()
    {
        final Activity activity = this;
        // Not cancelable, so the only way out is OK, which finishes the activity.
        handler.post(new Runnable() {
            public void run() {
            new AlertDialog.Builder(activity)
                .setMessage(getString(RUtil.getInstance().getString("NotLicensed")))
                .setPositiveButton(getString(RUtil.getInstance().getString("Ok")),
                        new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {finish();}})
                .setCancelable(false).show();
            }
        });
    }
    

    /**
     * This run of JavaCallback_ methods forms the entry points that native code calls, each
     * forwarding unchanged to a helper further down. The audio helpers need GSoundPool, which
     * exists only after systemInit.
     */
    public void JavaCallback_PlaySong(FileDescriptor SongFD, long SongOffset, long SongLength, String SongName)
    {
        PlaySong(SongFD, SongOffset, SongLength, SongName);
    }

    public void JavaCallback_StopSong()
    {
        StopSong();
    }

    public int JavaCallback_LoadSoundFile(String SoundPath)
    {
        return LoadSoundFile(SoundPath);
    }

    public void JavaCallback_UnloadSoundID(int SoundID)
    {
        UnloadSoundID(SoundID);
    }

    public int JavaCallback_PlaySound(int SoundID, boolean Looping)
    {
        return PlaySound(SoundID, Looping);
    }

    public void JavaCallback_StopSound(int StreamID)
    {
        StopSound(StreamID);
    }

    public void JavaCallback_SetVolume(int StreamID, float Volume)
    {
        SetVolume(StreamID, Volume);
    }

    public void JavaCallback_UpdateSongPlayer(float DeltaTime)
    {
        UpdateSongPlayer(DeltaTime);
    }

    public void JavaCallback_RestoreMedia()
    {
        RestoreMedia();
    }

    /**
     * The EGL helpers run on whatever thread native code calls from. The EGL calls inside act on
     * that thread's current context.
     */
    public boolean JavaCallback_swapBuffers()
    {
        return swapBuffers();
    }

    public boolean JavaCallback_makeCurrent()
    {
        return makeCurrent();
    }

    public boolean JavaCallback_unMakeCurrent()
    {
        return unMakeCurrent();
    }

    /**
     * initEGL chooses a config and creates the context; a surface is made separately by
     * createEGLSurface when the GPU surface appears.
     */
    public boolean JavaCallback_initEGL(EGLConfigParms parms)
    {
        return initEGL( parms );
    }

    public void JavaCallback_SetFixedSizeScale(float InScale)
    {
        SetFixedSizeScale(InScale);
    }

    /** Start Video Player */
    public void JavaCallback_StartVideo(FileDescriptor MovieFD, long MovieOffset, long MovieLength, boolean bLoop, boolean IsMovie)
    {
        // StartVideo returns after posting the UI work; the movie only starts once its surface is
        // created and the player is prepared on a separate thread.
        StartVideo(MovieFD, MovieOffset, MovieLength, bLoop, IsMovie);
    }

    /** Stop Video Player */
    public void JavaCallback_StopVideo()
    {
        StopVideo();
    }

    /** Is video playing */
    public boolean JavaCallback_IsVideoPlaying()
    {
        // Reflects the flag that StartVideo and StopVideo set at once, before their posted UI work
        // has run.
        return bIsMoviePlaying;
    }

    public void JavaCallback_VideoAddTextOverlay(String text, float xPos, float yPos, float xScale, float yScale, boolean isCentered) {
        VideoAddTextOverlay(text, xPos, yPos, xScale, yScale, isCentered);
    }

    public void JavaCallback_VideoRemoveTextOverlay() {
        VideoRemoveTextOverlay();
    }

    public void JavaCallback_ShowKeyBoard(String InputText, int posX, int posY, int sizeX, int sizeY,
            int CharLimit, String FontName, int FontSize) {
        ShowKeyBoard(InputText, posX, posY, sizeX, sizeY, CharLimit, FontName, FontSize);
    }

    public void JavaCallback_HideKeyBoard(boolean wasCancelled) {
        HideKeyBoard(wasCancelled);
    }

    public void JavaCallback_AdjustKeyBoard(int posX, int posY, int sizeX, int sizeY) {
        AdjustKeyBoard(posX, posY, sizeX, sizeY);
    }

    public void JavaCallback_ShowWebPage(String theURL) {
        ShowWebPage(theURL);
    }

    public void JavaCallback_ShowExitDialog() {
        ShowExitDialog();
    }

    /**
     * During onDestroy the kill is skipped, because systemCleanup already ends the process.
     */
    public void JavaCallback_ShutDownApp() {

        if (!bIsDestroying) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * The map behind these three accessors is created in UpdateAppValues, first called from
     * systemStartupCheck, so they rely on that startup step having run.
     */
    public boolean JavaCallback_hasAppLocalValue(String key) {
        return hasAppLocalValue(key);
    }

    public String JavaCallback_getAppLocalValue(String key) {
        return getAppLocalValue(key);
    }

    public void JavaCallback_setAppLocalValue(String key, String value) {
        setAppLocalValue(key, value);
    }

    /** Default depth size */
    private static final int EGL_DEPTH_ENCODING_NONE_NV = 0;
    /** Nonlinear encoding */
    private static final int EGL_DEPTH_ENCODING_NV = 0x30E2;
    /**
     * initEGL queries EGL_DEPTH_ENCODING_NV for each config. A reply equal to this value marks the
     * config as having nonlinear depth, which lowers its score.
     */
    private static final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;

    /** OpenGL ES bit for EGL_RENDERABLE_TYPE */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    /** Attribute for EGL_RENDERABLE_TYPE attrib */
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    /** Attribute for creating OpenGL ES 2 context */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Plain HashMap lookups. setAppLocalValue replaces an existing value, and UpdateAppValues
     * overwrites STORAGE_ROOT, BASE_DIR, EXTERNAL_ROOT and LOCAL_IP on startup and on each resume.
     */
    public boolean hasAppLocalValue(String key) {
        return appLocalValues.containsKey(key);
    }

    public String getAppLocalValue(String key) {
        return appLocalValues.get(key);
    }

    public void setAppLocalValue(String key, String value) {
        appLocalValues.put(key, value);
    }

    public void JavaCallback_HideSplash() {
        HideSplash();
    }

    public void JavaCallback_HideReloader() {
        HideReloader();
    }

    public int JavaCallback_GetPerformanceLevel 	() 
    {   
        return GetPerformanceLevel();
    }

    public float JavaCallback_GetResolutionScale		() 
    {
        return GetResolutionScale();
    }

    /**
     * Stored into the static field, which starts at 2.
     */
    public void JavaCallback_SetMaxPerformanceLevel 	(int newMaxPerformanceLevel) 
    {
        MaxPerformanceLevel = newMaxPerformanceLevel;
    }

    /**
     * These paths are set in onCreate and BuildExpansionFilePaths; each returns "" when nothing
     * was found.
     */
    public String JavaCallback_GetAPKFilePath() 
    {
        return APKFilePath;                
    }

    public String JavaCallback_GetMainAPKExpansionName() 
    {
        return MainExpansionFilePath;                
    }
    
    public String JavaCallback_GetPatchAPKExpansionName() 
    {
        return PatchExpansionFilePath;                
    }
    
    public void JavaCallback_OpenSettingsMenu() 
    {
        OpenSettingsMenu();
    }
    
    public int JavaCallback_GetDepthSize()
    {
        return DepthSize;
    }
    
    public boolean JavaCallback_IsExpansionInAPK()
    {
        return bIsExpansionInAPK;
    }
    
    /**
     * Null unless onCreate found the expansion packed as an APK asset.
     */
    public AssetManager JavaCallback_GetAssetManager()
    {
        return AssetManagerReference;
    }
    
    public String JavaCallback_GetAppCommandLine()
    {
        return appCommandLine;
    }

    public String JavaCallback_GetDeviceModel() {
        return Build.MODEL;
    }

    public int JavaCallback_GetSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the same fixed string for any algorithm name.
     */
    public String JavaCallback_GetUIDHashValue(String Algorithm) {
        return  "UIDHashValue";
    }
    
    public String JavaCallback_GetDeviceID()
    {
        return Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
    }

    /**
     * Returns the same ANDROID_ID value as JavaCallback_GetDeviceID.
     */
    public String JavaCallback_GetMacAddress()
    {
        return Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
    }

    /**
     * Both notch values are set to false and 0 in onCreate and not changed afterwards in this
     * class.
     */
    public boolean JavaCallback_IsNeedAdjustUIWidth()
    {
        return bIshasNotchDevice;
    }

    public int JavaCallback_GetNeedAdjustUIWidth()
    {
        return nNotchHeight;
    }
    
    public void JavaCallback_SendSms(String InitialMessage)
    {
        UE3JavaInAppMessaging.InAppMessaging.ShowSmsUi(InitialMessage);
    }
    
    public void JavaCallback_SendEmail(String InitialSubject, String InitialMessage)
    {
        UE3JavaInAppMessaging.InAppMessaging.ShowEmailUi(InitialSubject, InitialMessage);
    }


    /**
     * The store singleton is created in AppInitialStartup, so calls before that do nothing. The
     * product IDs and consumable flags are passed through as parallel arrays.
     */
    public void JavaCallback_CreateStore(String ProductKey, String[] ProductIDs, boolean[] bConsumable)
    {
        Logger.LogOut("UE3JavaStore.StoreSupport 1");
        if (UE3JavaStore.StoreSupport != null)
        {
            Logger.LogOut("UE3JavaStore.StoreSupport 2");
            UE3JavaStore.StoreSupport.CreateStore(ProductKey, ProductIDs, bConsumable);
        }
    }
    
    /**
     * Reports false when no store exists.
     */
    public boolean JavaCallback_CanMakePurchases()
    {
        return UE3JavaStore.StoreSupport != null ? UE3JavaStore.StoreSupport.CanMakePurchases() : false;
    }
    
    public void JavaCallback_RequestPurchase(String ProductID, String OrderID, boolean bConsume) 
       {       
        if (UE3JavaStore.StoreSupport != null)
        {
            UE3JavaStore.StoreSupport.RequestPurchase(ProductID, OrderID, bConsume);
        }   
       }

    /**
     * 显示更新界面
     * @param type
     */
    public void JavaCallback_LoadingDialogShow(int type){
        Logger.LogOut("MainGameActivity: JavaCallback_LoadingDialogShow 1");
        LoadingDialogShow(type);
        Logger.LogOut("MainGameActivity: JavaCallback_LoadingDialogShow 2");
    }

    /**
     * 隐藏更新界面
     */
    public void JavaCallback_LoadingDialogHide(){
        Logger.LogOut("MainGameActivity: JavaCallback_LoadingDialogHide 1");
        LoadingDialogHide();
        Logger.LogOut("MainGameActivity: JavaCallback_LoadingDialogHide 2");
    }

    /**
     * 设置更新界面进度条显示进度
     * @param p
     */
    public void JavaCallback_LoadingDialogSetProgress(int p){
        Logger.LogOut("MainGameActivity: JavaCallback_LoadingDialogSetProgress 1");
        LoadingDialogSetProgress(p);
        Logger.LogOut("MainGameActivity: JavaCallback_LoadingDialogSetProgress 2");
    }

    /**
     * 获取渠道ＩＤ
     * @return
     */
    public String JavaCallback_ChannelID(){
        // Always returns "".
        String lstrChannelID = "";
        Logger.LogOut("MainGameActivity: JavaCallback_ChannelID="+lstrChannelID);
        return lstrChannelID;
    }

    /**
     * 获取当前SDK类型
     * @return
     */
    public String JavaCallback_ESDKType(){
        Logger.LogOut("MainGameActivity: JavaCallback_ESDKType="+CstrSDKEnumType);
        return CstrSDKEnumType;
    }

    /**
     * 界面显示切换账号
     */
    public void JavaCallback_ShowChangeAccount(){
        Logger.LogOut("MainGameActivity: JavaCallback_ShowChangeAccount");
    }

    /**
     * 是否支持账号登出
     * @return
     */
    public boolean JavaCallback_IsCanLogout(){
        Logger.LogOut("MainGameActivity: JavaCallback_IsCanLogout");
        return true;
    }

    /**
     * 弹出登录界面
     */
    public void JavaCallback_ShowLogin(){
        // Logging out first means each call starts a new login with the public_profile read
        // permission. The result arrives through the callback registered in onCreate.
        Logger.LogOut("MainGameActivity: JavaCallback_ShowLogin");
        // The login result reaches that callback only through onActivityResult.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("public_profile"));
    }

    /**
     * 登出
     */
    public void JavaCallback_Logout(){
        Logger.LogOut("MainGameActivity: JavaCallback_Logout");
    }

    /**
     * 上传用户数据
     * @param jsonPara
     */
    public void JavaCallback_setExtraBundleForSkynet(String jsonPara){
        Logger.LogOut("MainGameActivity: JavaCallback_setExtraBundleForSkynet");
        Logger.LogOut("setExtraBundleForSkynet here jsonPara=" + jsonPara);
        // Null input is only logged.
        if(jsonPara == null || jsonPara == ""){
            Log.e(TAG, "[ERROR][setExtraBundleForSkynet]jsonPara="+jsonPara);
        }
        else{
            // Expects "key:value:key:value". Example: "a:1:b:2" becomes {"a":"1","b":"2"}, while
            // "a:1:b" drops the trailing "b". The object is built only for the log line.
            String[] newJsonPara = jsonPara.split("\\:");
            Logger.LogOut("newJson para length = " + newJsonPara.length);

            JSONObject jsonObject = new JSONObject();
            // The i + 1 bound makes a key without a value end the loop instead of reading past the
            // array.
            for(int i = 0; i < newJsonPara.length && i + 1 < newJsonPara.length; i += 2)
            {
                Logger.LogOut(String.format("json put %s = %s", newJsonPara[i], newJsonPara[i + 1]));
                try {
                    jsonObject.put(newJsonPara[i], newJsonPara[i + 1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Logger.LogOut("setExtraBundleForSkynet here jsonObject = " + jsonObject.toString());
        }
    }

    /**
     * App退出
     */
    public void JavaCallback_ExitGame(){
        Logger.LogOut("MainGameActivity: JavaCallback_ExitGame");
        onGameBackPressed();
    }

    /**
     * 显示用户中心页面
     */
    public void JavaCallback_ShowUserCenterView(){
        Logger.LogOut("MainGameActivity: JavaCallback_ShowUserCenter");
    }


    /**
     * 检测是否显示用户中心界面
     * @return
     */
    public boolean JavaCallback_IsShowUserCenterView(){
        Logger.LogOut("MainGameActivity: CallJava_IsShowUserCenterView");
        return false;
    }

    /**
     * 获取用户绑定的信息
     */
    public void JavaCallback_GetUserBindInfo(){
        Logger.LogOut("MainGameActivity: JavaCallback_GetUserBindInfo");
    }

    /**
     * 显示实名认证界面
     */
    public void JavaCallback_ShowAuthenticationView(){
        Logger.LogOut("MainGameActivity: JavaCallback_ShowAuthenticationView");
    }

    /**
     * 显示绑定手机界面
     */
    public void JavaCallback_ShowBindPhoneView(){
        Logger.LogOut("MainGameActivity: JavaCallback_ShowBindPhoneView");
    }

    /**
     * 显示关联界面
     */
    public void JavaCallback_ShowThirdBindView(){
        Logger.LogOut("MainGameActivity: JavaCallback_ShowThirdBindView");
    }

    /**
     * 显示充值界面
     */
    public void JavaCallback_ShowChargePage(String jsonPara){
        Logger.LogOut("ShowChargePage here jsonPara=" + jsonPara);
        // Null input is logged and nothing is bought.
        if(jsonPara == null || jsonPara == ""){
            Log.e(TAG, "[ERROR][ShowChargePage]jsonPara="+jsonPara);
        }
        else{
            String[] newJsonPara = jsonPara.split("\\:");
            Logger.LogOut("newJson para length = " + newJsonPara.length);

            JSONObject jsonObject = new JSONObject();
            // Same "key:value" pairing as JavaCallback_setExtraBundleForSkynet. A value that
            // itself contains ':' is split into more pieces and shifts every later pair.
            for(int i = 0; i < newJsonPara.length && i+1 < newJsonPara.length; i+=2)
            {
                Logger.LogOut(String.format("json put %s = %s", newJsonPara[i], newJsonPara[i+1]));
                try {
                    jsonObject.put(newJsonPara[i], newJsonPara[i+1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Logger.LogOut("ShowChargePage here jsonObject = " + jsonObject.toString());

            // Requires the goodsID and gameOrderID keys. Example: "goodsID:g1:gameOrderID:o9"
            // requests g1 with order o9 as a consumable. If either key is missing, the
            // JSONException is caught and no purchase is requested.
            try {
                JavaCallback_RequestPurchase(jsonObject.getString("goodsID"), jsonObject.getString("gameOrderID"),true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示Android运营论坛页面
     */
    public void JavaCallback_ShowBBSView(){
        Logger.LogOut("MainGameActivity: JavaCallback_ShowBBSView");
    }

    /**
     * 显示入口
     */
    public void JavaCallback_ShowEntrance(){
        Logger.LogOut("MainGameActivity: JavaCallback_ShowEntrance");
    }

    /**
     * 设置是否显示乐逗入口
     * @param canShow
     */
    public void JavaCallback_SetLedouEntranceShowFlag(boolean canShow){
        Logger.LogOut("MainGameActivity: JavaCallback_SetLedouEntranceShowFlag " + canShow);
    }

    /**
     * 显示客服界面
     */
    public void JavaCallback_ShowKefu(){
        Logger.LogOut("MainGameActivity: JavaCallback_ShowKefu");
        runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }

    /**
     * 获得公告更新
     */
    public void JavaCallback_GetBBSNoticeCount(){
        Logger.LogOut("MainGameActivity: JavaCallback_GetBBSNoticeCount");
    }


    /**
     * The static scheduler gets the application context; KeysAndParams is passed through
     * unchanged.
     */
    public void JavaCallback_ScheduleNotification(int Icon, String Title, String Message, String[] KeysAndParams, int SecondsOffset)
    {        
        UE3JavaAppNotifications.ScheduleNotification(getApplicationContext(), Icon, Title, Message, KeysAndParams, SecondsOffset);
    }
    
    public void JavaCallback_CancelAllNotifications()
    {        
        UE3JavaAppNotifications.AppNotification.CancelAllNotifications();
    }
    
    public void JavaCallback_RegisterForPushNotifications(String Sender, String URL)
    {

    }
    
    public String JavaCallback_GetPushNotificationsToken()
    {
        String DeviceToken="";
        return DeviceToken;
    }
    
    public boolean JavaCallback_ProcessHttpRequest(String URL, String Verb, byte[] Content, String [] HeaderNames, 
            String[] HeaderValues, int RequestNumber)
    {
        // Uses the handler instance created in AppInitialStartup and returns its result.
        return UE3JavaHttpRequestHandler.Instance.ProcessRequest(URL, Verb, Content, HeaderNames, HeaderValues, RequestNumber);        
    }

    public void JavaCallback_CheckLicense(String License)
    {
        
    }

    public void JavaCallback_LoggerLogOut(String Text)
    {
        PrintfFullLogs(Text);
    }

    /**
     * The dialog is built on the UI thread and cannot be cancelled, so native code always gets an
     * answer through NativeCallback_UserInputDone with ExecFunc.
     */
    public void JavaCallback_GetUserInputMulti(final String Title, final String InitMessage, final String ExecFunc, final boolean ShouldURLEncode)
    {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                Logger.LogOut("Title: " + Title + ", Message: " + InitMessage);
                
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                alert.setTitle(Title);

                // A three-line field prefilled with InitMessage.
                final EditText input = new EditText(activity);
                
                input.setText(InitMessage);
                input.setLines(3);
                input.setGravity(Gravity.NO_GRAVITY);
                
                alert.setView(input);

                alert.setCancelable(false);
                
                alert.setPositiveButton(getString(RUtil.getInstance().getString("Ok")), new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        
                        // Uses the one-argument URLEncoder.encode, which takes the platform
                        // default encoding. Example: "a b&c" becomes "a+b%26c".
                        if (ShouldURLEncode)
                        {
                            value = URLEncoder.encode(value);
                        }
                        
                        NativeCallback_UserInputDone(value, ExecFunc); 
                    } 
                  });

                alert.setNegativeButton(getString(RUtil.getInstance().getString("Cancel")), new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel reports an empty string to the same ExecFunc, so native code
                        // cannot tell a cancel from an empty entry.
                        NativeCallback_UserInputDone("", ExecFunc);
                        } 
                  });
                
                alert.show();
                
            }
        });
    }

    /**
     * A single-line version of the dialog above. Here Cancel reports "" to CancelFunc instead of
     * ExecFunc.
     */
    public void JavaCallback_GetUserInput(final String Title, final String InitMessage, final String UseAsDefaultValue, final String ExecFunc, final String CancelFunc, final String CharLimit)
    {
        final Activity activity = this;
        runOnUiThread(new Runnable() {     
            public void run() {
                Logger.LogOut("Title: " + Title + ", Message: " + InitMessage);
                
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                alert.setTitle(Title);

                final EditText input = new EditText(activity);
                
                input.setText(InitMessage);
                input.setSingleLine();
                
                alert.setView(input);

                alert.setCancelable(false);
                
                alert.setPositiveButton(getString(RUtil.getInstance().getString("Ok")), new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        
                        NativeCallback_UserInputDone(value, ExecFunc); 
                    } 
                  });

                alert.setNegativeButton(getString(RUtil.getInstance().getString("Cancel")), new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the cancel path uses CancelFunc.
                        NativeCallback_UserInputDone("", CancelFunc); 
                  } });
                
                alert.show();
                
            }
        });
    }

    /**
     * mPrefs is the static preferences object loaded in AppInitialStartup. commit() writes
     * synchronously on the calling thread.
     */
    public void JavaCallback_SaveUserSetting(String Key, String Value) {
        mPrefs.edit().putString(Key, Value).commit();
    }

    public void JavaCallback_SaveUserSettingLong(String Key, long Value) 
    {
        mPrefs.edit().putLong(Key, Value).commit();
    }

    /**
     * Read, add, write back. Example: a missing key with By 5 stores and returns 5; another call
     * with By 5 returns 10.
     */
    public long JavaCallback_IncrementUserSettingLong(String Key, long By)
    {
        long value = mPrefs.getLong(Key, 0) + By;
        mPrefs.edit().putLong(Key, value).commit();
        return value;
    }

    public String JavaCallback_LoadUserSetting(String Key) {
        return mPrefs.getString(Key, "");
    }

    public long JavaCallback_LoadUserSettingLong(String Key) {
        return mPrefs.getLong(Key, 0);
    }

    public void JavaCallback_IsShowQuestionnaireView(){

    }

    public void JavaCallback_ShowQuestionnaireView(){

    }

    /**
     * restartPackage is applied to this package first.
     */
    public void JavaCallback_RestartApplication(){
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        manager.restartPackage(getPackageName());
        // restartPackage ends only background processes, so the game, in the foreground, is
        // started again in a new task and this process ends.
        startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()));
        // Ends this process right after asking for the new task.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void PrintfFullLogs(String InputText)
    {
        if(InputText != "")
        {
            Logger.LogOut(InputText);
        }
    }

    /**
     * Sets up expansion paths, system state, singletons and launch info
     */
    public void AppInitialStartup()
    {        
        Logger.LogOut("=============================================");
        Logger.LogOut("=============================================");
        Logger.LogOut("=============================================");
        Logger.LogOut("========== UNREAL ENGINE 3 STARTUP ==========");
        Logger.LogOut("=============================================");      
        Logger.LogOut("=============================================");
        Logger.LogOut("=============================================");

        PrintfFullLogs("void AppInitialStartup()");

        // Shipping builds take the main and patch versions from xAPKS when it has entries, and
        // otherwise from the package versionCode. Example: no xAPKS and versionCode 12 call
        // BuildExpansionFilePaths(12, 12).
        if (NativeCallback_IsShippingBuild())
        {
            int MainVersion = 0;
            int PatchVersion = 0;

            // xAPKS[0] is read as the main file and xAPKS[1] as the patch.
            if (xAPKS != null && xAPKS.length > 0)
            {
                MainVersion = xAPKS[0].FileVersion;
            }
            else
            {
                try 
                {
                    MainVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                }
                catch (PackageManager.NameNotFoundException e) 
                {
                    Logger.ReportException("", e);
                }
            }

            if (xAPKS != null && xAPKS.length > 1)
            {
                PatchVersion = xAPKS[1].FileVersion;
            }
            else
            {
                try 
                {
                    PatchVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                }
                catch (PackageManager.NameNotFoundException e) 
                {
                    Logger.ReportException("", e);
                }
            }
    
            BuildExpansionFilePaths(MainVersion, PatchVersion);
        }
        else
        {
            // Other builds pass 0 as the patch version, so no patch path is built there, although
            // an existing "patch." file can still be picked up by CheckForExistingExpansionFiles.
            try 
            {
                int VersionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                BuildExpansionFilePaths(VersionNumber, 0);
            }
            catch (PackageManager.NameNotFoundException e) 
            {
                Logger.ReportException("", e);
            }
        }

        Logger.LogOut("AndroidID: " + Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID));
        Logger.LogOut("Model: " + Build.MODEL);
        Logger.LogOut("PackageName: " + getPackageName());
        // Build.VERSION.SDK is the API level as a string.
        Logger.LogOut("Android build version: " + Integer.parseInt(Build.VERSION.SDK)); 
        // Startup check
        systemStartupCheck();
        // Load settings
        mPrefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // Until this map exists, getInputDeviceState returns null and key and joystick events skip
        // native code.
        mInputDeviceStates = new SparseArray<InputDeviceState>();

        // Populate singletons
        ApplicationInformation.Init(this);
        
        // These singletons are reached through static fields by the JavaCallback_ methods and by
        // onDestroy and onActivityResult, which check for null before using them.
        UE3JavaHttpRequestHandler.Instance = new UE3JavaHttpRequestHandler(this);
        UE3JavaInAppMessaging.InAppMessaging = new UE3JavaInAppMessaging();
        UE3JavaInAppMessaging.InAppMessaging.Init(this);
        UE3JavaAppNotifications.AppNotification = new UE3JavaAppNotifications();
        UE3JavaAppNotifications.AppNotification.Init(getApplicationContext(), this);
        
        Logger.LogOut("UE3JavaStore.StoreSupport is new");
        // UE3JavaGoogleStore is the store implementation created here.
        UE3JavaStore.StoreSupport = new UE3JavaGoogleStore();
        UE3JavaStore.StoreSupport.Init(this);
        
        // Check notification launch info            
        Intent LauncherIntent = getIntent();

        // A local-notification launch carries a flat array of alternating keys and values.
        Bundle NotificationLaunch =  LauncherIntent.getBundleExtra("NotificationLaunch");

        if (NotificationLaunch != null)
        {            
            String[] KeysAndParams = NotificationLaunch.getStringArray("KeysAndParams");
            String Message = NotificationLaunch.getString("Message");

            // Example: ["k1","v1","k2","v2"] gives Keys [k1,k2] and Params [v1,v2]. With an odd
            // length such as 3, both arrays have one slot and the trailing key is dropped.
            String [] Keys = new String[KeysAndParams.length / 2];
            String [] Params = new String[KeysAndParams.length / 2];
            
            int index = 0;
            
            // Stepping by 2 while i < length - 1 makes sure i + 1 is always a valid index.
            for (int i = 0; i < KeysAndParams.length - 1; i+=2)
            {
                Keys[index] = KeysAndParams[i];
                Params[index] = KeysAndParams[i + 1];
                index++;
            }
            
            NativeCallback_NotificationLaunchInfo(Message, Keys, Params, true); 
        }
        else
        {
            // A push-notification launch forwards every extra in the bundle as a key and value
            // pair, and false marks it as not local.
            NotificationLaunch = LauncherIntent.getBundleExtra("PushNotificationLaunch");
            
            if (NotificationLaunch != null)
            {
                String MessageText = "";
                
                if (NotificationLaunch.getString("Message") != null)
                {
                    MessageText = NotificationLaunch.getString("Message");
                }
                                
                // Keys are copied from the bundle's key set, in whatever order that set gives
                // them.
                String [] Keys = new String[NotificationLaunch.keySet().toArray().length];

                NotificationLaunch.keySet().toArray(Keys);
                
                String [] Values = new String[Keys.length];
                
                for (int i = 0; i < Keys.length; i++)
                {
                    // Bundle.getString returns null for extras that are not strings, so those keys
                    // reach native code with null values.
                    Values[i] = NotificationLaunch.getString(Keys[i]);
                    
                    Logger.LogOut("Key: " + Keys[i]);
                    Logger.LogOut("Value: " + Values[i]);
                    
                }
                NativeCallback_NotificationLaunchInfo(MessageText, Keys, Values, false); 
            }
            else // No launch info
            {
                // Native code is told of a plain launch only when neither bundle is present.
                NativeCallback_AppNonNotificationLaunch();
            }
        }    
        
        // Dismiss the keyguard while this window is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * 设置系统运行参数
     */
    public boolean systemStartupCheck()
    {
        // Set screen to match hardware settings
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
        // Memory figures are logged here and the available amount is also passed to native code
        // below.
        ActivityManager activityManager = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo  mInfo =  new ActivityManager.MemoryInfo  ();
        activityManager.getMemoryInfo(mInfo);

        Logger.LogOut("Memory:");
        Logger.LogOut(" - minfo.availMem: " + mInfo.availMem);
        Logger.LogOut(" - minfo.lowMemory: " + mInfo.lowMemory);
        Logger.LogOut(" - minfo.threshold: " + mInfo.threshold);
        
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Horizontal DPI divided by 163. Example: a 326 dpi display gives 2.0.
        float DPIScale = metrics.xdpi / 163.0f;        
        // Native code returns the value stored in bFullOpenGLReset.
        bFullOpenGLReset = NativeCallback_SystemStats(mInfo.availMem, DPIScale);
                
        // App-specific external files directory plus "/". Example: ".../files/" followed by
        // ContentPath becomes ContentExternalStoragePath ".../files/com.wdsgame.world/".
        ExternalStoragePath = getExternalFilesDir(null) + "/";
        RootExternalPath = ExternalStoragePath;
                

        Logger.LogOut("ExternalStoragePath:" + RootExternalPath);

        // ContentPath was set to DEFAULT_PACKAGE_NAME in onCreate before this runs.
        ContentExternalStoragePath = ExternalStoragePath + ContentPath + "/";

        Logger.LogOut("ContentExternalStoragePath:" + ContentExternalStoragePath);
        
        // Update all local values
        UpdateAppValues();

        Logger.LogOut("Storage Path: " + ContentExternalStoragePath);               

        boolean bKeypadHidden = getResources().getConfiguration().navigationHidden != Configuration.NAVIGATIONHIDDEN_YES;
        NativeCallback_KeyPadChange(bKeypadHidden);

        // Total memory defaults to 512 MB unless the MemTotal line can be read.
        File MemInfoFile = new File("proc/meminfo");
        
        int TotalMemory = 512;

        if( MemInfoFile.exists() )
        {
            String   MemInfoString   =  ReadMemFileToString(MemInfoFile);
            Logger.LogOut(MemInfoString);

            String  delims = "[ ]+";
            // Example: "MemTotal: 3894512 kB" splits on runs of spaces into three tokens, and
            // 3894512 / 1024 gives 3803 MB.
            String[] tokens = MemInfoString.split(delims);

            // Any other token count keeps the 512 MB default.
            if( tokens.length == 3 )
            {
                TotalMemory = Integer.parseInt(tokens[1]) / 1024;
            }
        }
        else
        {
            Logger.LogOut("no Proc Meminfo");
        }

        Logger.LogOut(" TotalMemory "+TotalMemory);
        
        // Below 257 MB, systemInit waits until the user confirms the low-memory dialog, so the GPU
        // view and polling start only after OK.
        if(TotalMemory < 257)
        {
            Logger.LogOut(" systemStartupCheck  steup 1");

            final Activity activity = this;
            // Posted so the dialog is shown by the UI handler; this method returns before the user
            // answers.
            handler.post(new Runnable()
            {
                public void run()
                {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(RUtil.getInstance().getString("MemNotEnough")))
                                .setPositiveButton(getString(RUtil.getInstance().getString("Ok")), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    systemInit();
                                }})
                                .setCancelable(false).show();
                }
            });
        }
        else
        {         
            // Setup basic system
            Logger.LogOut(" systemStartupCheck  steup 2");
            // Enough memory starts the sound pool, GPU surface, network polling and wake lock at
            // once.
            systemInit();
        }

        Logger.LogOut(" systemStartupCheck  Finish");

        return true;
    }

    /**
     * Runs once, posted from the first surfaceCreated with a working EGL surface. Without mounted
     * external storage, it shows a dialog whose OK finishes the activity, and it skips
     * initialization.
     */
    public void PostStartup() {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            final Activity activity = this;
            handler.post(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(RUtil.getInstance().getString("NoSDCard")))
                            .setPositiveButton(getString(RUtil.getInstance().getString("Ok")), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }})
                            .setCancelable(false).show();
                }
            });
        }
        else
        {
            // restat refreshes the figures for the same path before they are read.
            StatFs stat = new StatFs(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());

            stat.restat(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());

            // The cast to long before multiplying keeps the product from overflowing an int.
            // Example: 4096-byte blocks x 262144 free blocks = 1 GiB, logged as 1024.
            int megsAvailable = (int)((long)stat.getBlockSize() * stat.getFreeBlocks() / (1024*1024));

            Logger.LogOut("Avaliable Space(MBs): " + megsAvailable);
            
            //Send language text to native engine
            String locale = getResources().getConfiguration().locale.getLanguage();
            NativeCallback_LanguageSet(locale);

            Logger.LogOut("LanguageText: " + locale);      

            final Activity activity = this;
            // The splash views are built on the UI thread and overlaid on the GPU view with
            // addContentView.
            handler.post(new Runnable() {
                public void run() {
                    SplashLayout = new RelativeLayout(activity);
                    SplashScreen = new ImageView(activity);
                    IndefiniteLoadingBar = new ProgressBar(activity);

                    int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                    int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

                    Logger.LogOut("PostStartup : " + screenWidth + "x" + screenHeight);

                    String imageName;
                    // Chooses whichever splash, 16:9 or 4:3, is closer to the screen's aspect
                    // ratio. Example: 1920x1080 (1.78) gives "splash"; 1024x768 (1.33) gives
                    // "splash4x3".
                    float aspect = (float)screenWidth / screenHeight;
                    float a169 = Math.abs(aspect - 16.0f / 9.0f);
                    float a43 = Math.abs(aspect - 4.0f / 3.0f);
                    if (a169 < a43)
                    {
                        imageName = "splash";
                    }
                    else
                    {
                        imageName = "splash4x3";
                    }

                    // RUtil resolves the drawable by name; resImg for the later image switch is
                    // looked up the same way.
                    int splashImg = RUtil.getInstance().getDrawable(imageName);

                    // set image
                    SplashScreen.setImageResource(splashImg);
                    int splashImageWidth = 1920;
                    int splashImageHeight = 1080;
                    int fittedHeight, fittedWidth;
                    {
                        // preserve splash screen image aspect ratio
                        float videoRatio = (float)splashImageWidth / splashImageHeight;
                        float screenRatio = (float)screenWidth / screenHeight;
                        if (screenRatio > videoRatio) {
                            fittedHeight = (int)((float)splashImageWidth / splashImageHeight * screenHeight);
                        } else {
                            fittedWidth = (int)((float)splashImageHeight / splashImageWidth * screenWidth);
                        }
                    }

                    // add image
                    RelativeLayout.LayoutParams SplashParams = new RelativeLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    // The image fills the whole layout.
                    SplashLayout.addView(SplashScreen, SplashParams);

                    // add spinner centered
                    RelativeLayout.LayoutParams lpIndefiniteLoadingBar = new RelativeLayout.LayoutParams(50, 50);
                    // A 50x50 pixel spinner centred over the image.
                    lpIndefiniteLoadingBar.addRule(RelativeLayout.CENTER_IN_PARENT);
                    SplashLayout.addView(IndefiniteLoadingBar, lpIndefiniteLoadingBar);



                    // add layout to activity
                    addContentView(SplashLayout, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

                    // switch the splash image after 3 seconds
                    SplashTimer = new Timer();
                    // The timer runs on its own thread, so it only sends message 110.
                    // SplashHandler, created on the UI thread, receives it and switches the image
                    // to "splash_platform". HideSplash cancels the timer.
                    SplashTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 110;
                            SplashHandler.sendMessage(message);
                        }
                    }, 3000);


                }});

            // Screen size in inches from pixels and DPI. Example: 1080 x 2340 px at 432 dpi is 2.5
            // x 5.42 in, a 5.97 in diagonal.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float ScreenWidthInches = (1.0f / metrics.xdpi) * metrics.widthPixels;
            float ScreenHeightInches = (1.0f / metrics.ydpi) * metrics.heightPixels;
            
            // The diagonal is passed to NativeCallback_Initialize.
            float ScreenDiagonal = (float) Math.sqrt((float) Math.pow(ScreenWidthInches, 2) + (float) Math.pow(ScreenHeightInches, 2));
            
            Logger.LogOut("Screen Size(Inches) X: " + ScreenWidthInches + " Y: " + ScreenHeightInches + " Diag: " + ScreenDiagonal);
           
            // Native code is always told there is no distinct multitouch.
            boolean bTrueMultiTouch = false;
            
            Logger.LogOut("FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT " + bTrueMultiTouch);

            // Set before NativeCallback_Initialize, so even if it fails, back presses go to native
            // code and systemCleanup calls NativeCallback_Cleanup.
            bRanInit = true;

            // Uses the surface size stored by surfaceChanged up to this point. A false result
            // shows a dialog whose OK finishes the activity.
            if (!NativeCallback_Initialize(surfaceWidth, surfaceHeight, ScreenDiagonal, bTrueMultiTouch))
            {
                handler.post(new Runnable() {
                    public void run() {        
                        new AlertDialog.Builder(activity)
                            .setMessage(getString(RUtil.getInstance().getString("Init_Failed")))
                            .setPositiveButton(getString(RUtil.getInstance().getString("Ok")), new DialogInterface.OnClickListener() { 
                                public void onClick(DialogInterface dialog, int whichButton) {finish();}})
                            .setCancelable(false).show();
                    }
                });
            }
            
            // Brightness is the system setting (0 when unset). Both memory figures are in units of
            // 1,000,000 bytes, from the helpers below.
            int Brightness = GetSystemBrightness();
            int MemAvail = GetMemoryAvail(this);
            int MemTotal = GetMemoryTotal(this);
            
            Logger.LogOut("SystemInfo: Brightness "+Brightness+", MemAvail: " +  MemAvail + ", MemTotal: " + MemTotal);
            
            NativeCallback_SetSystemInfo(Brightness, MemAvail, MemTotal);
            
        }
    }

    /**
     * Start the OpenGL object
     */
    public void BeginOpenGLStartup() {
        Logger.LogOut("BeginOpenGLStartup");

        // Called once from systemInit. The surface callbacks below then drive EGL setup, the first
        // PostStartup, resume and pause.
        PrimaryGPUView = new SurfaceView(this);
        final SurfaceHolder GPUHolder = PrimaryGPUView.getHolder();
        
        // Marks the surface as GPU-rendered; surfaceCreated sets this again on the holder it
        // receives.
        GPUHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        
        Logger.LogOut("from BeginOpenGLStartup ...:"+PrimaryGPUView.getWidth()+"x"+PrimaryGPUView.getHeight());

        // Only for this exact model string, native code receives DEFAULT_PACKAGE_NAME as its
        // external-Z option.
        if (Build.MODEL.equals("Kindle Fire"))
        {
            Logger.LogOut("Using external Z on " + Build.MODEL + " to avoid known driver issues."); 
            NativeCallback_SpecifyExternalZ(DEFAULT_PACKAGE_NAME);
        }
        
        final Activity activity = this;
        // Each time a surface is created: the EGL context is made through native code if missing,
        // the EGL window surface is bound, and the game is resumed or, the first time, started.
        GPUHolder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.LogOut("in surfaceCreated");

                // Set on each creation; nothing in this class reads it.
                bSurfaceCreatedThisPass = true;
                holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

                boolean eglInitialized = true;

                // A null context means this is the first surface, or cleanupEGL ran since. Native
                // code then rebuilds the context, and after the first surface it is told the
                // context was recreated.
                if (eglContext==null) {
                    Logger.LogOut("calling initEGLCallback");
                    eglInitialized = NativeCallback_InitEGLCallback();
                    Logger.LogOut("initEGLCallback returned");

                    // On the very first surface this notification is skipped, because there is no
                    // earlier context to replace.
                    if (bFirstSurfaceCreated)
                        NativeCallback_EGLContextRecreated();
                }

                // The surface is made only when the context exists. nativeEGL false means this
                // class owns the EGL surface.
                if (!nativeEGL && eglInitialized)
                    eglInitialized = createEGLSurface(holder);

                // Resuming needs eglSurface, so it comes after the surface is created. On the
                // first surface this is skipped, and PostStartup starts the engine instead.
                if (bFirstSurfaceCreated)
                    SetInterruption(false);

                // The first surface decides startup: a working surface posts PostStartup, and a
                // failure shows a dialog whose button finishes the activity.
                if (!bFirstSurfaceCreated) {
                    bFirstSurfaceCreated = true;
                    if (eglInitialized) {
                        handler.post(new Runnable() {
                            public void run() {
                                PostStartup();
                            }});
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(activity)
                                    .setMessage(getString(RUtil.getInstance().getString("OpenGL_Failed")))
                                    .setPositiveButton(getString(RUtil.getInstance().getString("Init_Failed")), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {finish();}})
                                    .setCancelable(false).show();
                            }});
                    }
                }
            }

            // The stored size only grows. Each dimension takes the larger of the reported size and
            // the display's real size, and native code is updated only when the width increases.
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.LogOut("Surface surfaceChanged :"+width+"x"+height);

                PrintfFullLogs("from surfaceChanged 1:: surfaceWidth: " + surfaceWidth + ",surfaceHeight: " + surfaceHeight);

                DisplayMetrics ldisplaymetric = new DisplayMetrics();
                // try get real screen px
                getWindowManager().getDefaultDisplay().getRealMetrics(ldisplaymetric);
                Logger.LogOut("from surfaceChanged:: RealwidthPixels:"+ldisplaymetric.widthPixels+" ,RealheightPixels: "+ldisplaymetric.heightPixels);


                // Example: a surface reported as 2160x1080 on a 2340x1080 real display is stored
                // as 2340x1080. A later 1080x2340 report has a smaller width and is ignored.
                int lnTempwidth = (width>ldisplaymetric.widthPixels)?width:ldisplaymetric.widthPixels;
                int lnTempheight= (height>ldisplaymetric.heightPixels)?height:ldisplaymetric.heightPixels;

                // Only a larger width triggers NativeCallback_PostInitUpdate, and the height is
                // stored together with it.
                if (lnTempwidth > surfaceWidth) {
                    surfaceWidth = lnTempwidth;
                    surfaceHeight = lnTempheight;

                    NativeCallback_PostInitUpdate(surfaceWidth, surfaceHeight);
                    PrintfFullLogs("from surfaceChanged 2:: surfaceWidth: " + surfaceWidth + ",surfaceHeight: " + surfaceHeight);
                }
                Logger.LogOut("from surfaceChanged:: ScreenSizeX:"+ScreenSizeX+" ,ScreenSizeY: "+ScreenSizeY);

                PrintfFullLogs("from surfaceChanged End");
            }

            // Pausing before the EGL surface is destroyed stops the engine before the surface it
            // renders into goes away.
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.LogOut("Surface surfaceDestroyed");
                // Only done when this class owns the EGL surface; the context is kept so
                // surfaceCreated can rebind it.
                if (!nativeEGL)
                {
                    SetInterruption(true);
                    destroyEGLSurface();
                }
            }});

        // The GPU view becomes the base content. Overlays for the splash, videos and keyboard are
        // later stacked above it with addContentView.
        setContentView(PrimaryGPUView);
    }

    /**
     * Returns only the first line that contains "MemTotal", or "" when no line matches or reading
     * fails.
     */
    public static String ReadMemFileToString(File aFile)
    {
        String line;
        StringBuilder contents = new StringBuilder();

        try
        {
            BufferedReader input = new BufferedReader( new FileReader(aFile) );

            // Reading stops at the first match, so the rest of the file is not read.
            while( ( line = input.readLine() ) != null )
            {
                if( line.indexOf("MemTotal") != -1 )
                {
                    contents.append(line);
                    break;
                }
            }

            input.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return contents.toString();
    }

    /**
     * 设置各系统操作
     */
    public boolean systemInit() {

        // At most 6 simultaneous streams on the music stream, with source quality 0.
        GSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Display size kept for onConfigurationChanged, which resizes the GPU view to it in
        // portrait.
        ScreenSizeX = metrics.widthPixels;
        ScreenSizeY = metrics.heightPixels;
        Logger.LogOut("systemInit call :" + ScreenSizeX + ScreenSizeY);
        
        // Creates the GPU view; rendering waits for its surfaceCreated callback.
        BeginOpenGLStartup();
        // The task reposts itself every 1000 ms on the UI handler, so Wi-Fi state reaches native
        // code about once a second from here on.
        UpdateNetworkTask = new Runnable() {
            public void run() {
                UpdateNetworkStatus();
                handler.postDelayed(this, 1000);
            }
        };

        handler.post(UpdateNetworkTask);

        // A full wake lock keeps the screen on while the game runs. SetInterruption releases it on
        // pause and takes a new one on resume.
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        CurrentLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ScreenUp");
        CurrentLock.acquire();
        
        return true;
    }

    /**
     * 作用：停止视频播放，暂停音乐
     */
    public void HaltMedia() {
        try {
            // If either video player exists, MovieError ends it. Native code is told the movie
            // finished only when the game movie player exists, and the video and loading views are
            // removed.
            if (mediaPlayer != null || loadingVideoPlayer != null) {
                PrintfFullLogs("void HaltMedia call");

                this.MovieError();
            }
        } catch (Exception e) {
            Logger.ReportException("Failed Pause Movie ", e);
        }

        try {

            // Songs are paused, not released, so RestoreMedia can start them again where they
            // stopped.
            if (songPlayer != null)
            {
                songPlayer.pause();
            }

            if (pendingSongPlayer != null)
            {
                pendingSongPlayer.pause();
            }

        } catch (Exception e)
        {
            Logger.ReportException("Failed HaltMusic ", e);
        }
    }

    /**
     * 作用: 恢复音乐播放
     */
    public void RestoreMedia() {
        // Starts both the current and any pending song. SetInterruption(false) does not call this;
        // it runs only when called, for example through JavaCallback_RestoreMedia.
        try {

            if (songPlayer != null)
            {
                songPlayer.start();
            }

            if (pendingSongPlayer != null)
            {
                pendingSongPlayer.start();
            }

        } catch (Exception e) {
            Logger.ReportException("Failed RestoreMusic ", e);
        }
    }

    /**
     * @brief Handle an interruption
     * 
     * If the app has been paused, pause all video and game activity.
     * @param PauseGame 1 if app is being paused, 0 if not
     */
    public void SetInterruption(boolean PauseGame) {
        Logger.LogOut("In SetInterruption " + PauseGame + ":" + paused + ":" + bWindowHasFocus);

        // The pause branch runs only on the first pause of a run. The order is: halt media, tell
        // native code, save the current language, release the wake lock.
        if (PauseGame && paused == false) {
            Logger.LogOut("PAUSING");
            paused = true;

            // Pause movie if needed
            HaltMedia();

            // A false reply from native code ends the process at once.
            if (!NativeCallback_InterruptionChanged(true))
            {
                Logger.LogOut("Bad interruption");
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            // The language saved here is overwritten with "null" in onDestroy.
            if(mPrefs!=null)
            {
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putString("language", getResources().getConfiguration().locale.getLanguage());
                ed.commit();
            }

            // Releasing the wake lock lets the screen dim while paused.
            if (CurrentLock!=null)
            {
                CurrentLock.release();
                CurrentLock = null;
            }
        }

        // Resume needs all four conditions. Example: onResume arrives before focus returns, so
        // nothing happens yet; the later onWindowFocusChanged(true) finds focus and a surface and
        // resumes.
        if (PauseGame == false && paused == true && bWindowHasFocus && eglSurface != null) {
            Logger.LogOut("SetInterruption: " + PauseGame);

            paused = false;

            if (CurrentLock!=null)
            {
                CurrentLock.release();
                CurrentLock = null;
            }

            // A new wake lock replaces any old one, so at most one is held.
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);                
            CurrentLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
            CurrentLock.acquire();

            // Refreshes the storage paths and local IP before native code resumes, since the
            // network may have changed while paused.
            UpdateAppValues();

            // As when pausing, a false reply from native code ends the process.
            if (!NativeCallback_InterruptionChanged(false))
            {
                Logger.LogOut("Bad interruption");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Creates the map on first use and then overwrites the four keys, which native code reads
     * through the app-local-value callbacks.
     */
    public void UpdateAppValues() {
        // initialize the map
        if (appLocalValues == null)
        {
            appLocalValues = new HashMap<String, String>();
        }

        // The three storage values come from systemStartupCheck.
        appLocalValues.put("STORAGE_ROOT", ContentExternalStoragePath);
        appLocalValues.put("BASE_DIR", ContentPath);
        appLocalValues.put("EXTERNAL_ROOT", RootExternalPath);

        String localIp = getLocalIpAddress();
        Logger.LogOut("Local Ip: " + localIp);
        // A device with no usable IPv4 address stores "" rather than null, so native code gets a
        // string for LOCAL_IP in either case.
        if (localIp == null) {
            Logger.LogOut("Setting ip to empty string");
            appLocalValues.put("LOCAL_IP", "");
        } else {
            appLocalValues.put("LOCAL_IP", localIp);
        }
    }

    /**
     * Logging helper: pointer-down and pointer-up are first mapped to DOWN and UP, and only those
     * two actions are logged, with the pointer ID.
     */
    private void DumpMotionEvent(MotionEvent event) {
        String[] names = {
                "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?",
                "9?"
        };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;

        // Same mapping as onTouchEvent, so the log matches what native code receives.
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
            actionCode = MotionEvent.ACTION_DOWN;
        } else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
            actionCode = MotionEvent.ACTION_UP;
        }

        // The action code indexes the names array.
        sb.append("event ACTION_").append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_UP) {
            sb.append("(pid ").append(event.getPointerId(action >> MotionEvent.ACTION_POINTER_ID_SHIFT));
            sb.append(")");

            Logger.LogOut(sb.toString());
        }
    }

    /**
     * Runs on the caller's thread up to the post: old playback is torn down, any earlier prepare
     * thread is joined, and the flag is set. The views and the player are built later on the UI
     * thread.
     */
    public void StartVideo(final FileDescriptor MovieFD, final long MovieOffset, final long MovieLength, final boolean bLoop, final boolean IsMovie) {
        PrintfFullLogs("StartVideo Called");

        // StopVideo posts its teardown first, so on the UI queue it runs before the setup posted
        // below.
        StopVideo(); // Make sure we get rid of any old video already playing

        // join waits for any earlier preparation to finish, so two prepare threads never run
        // together.
        if (MoviePrepareThread != null) {
            try {
                MoviePrepareThread.join();
            } catch (Exception e) {
                Logger.ReportException("Couldnt join movie thread!!!", e);
            }
            MoviePrepareThread = null;
        }

        // Set before any UI work, so JavaCallback_IsVideoPlaying reports true at once.
        bIsMoviePlaying = true;

        PrintfFullLogs("StartVideo call bIsMoviePlaying = true");

        final MainGameActivity activity = this;
        // The view work needs the UI thread, so it is posted; this method returns before the movie
        // exists.
        handler.post(new Runnable() {
            public void run() {
                // movielayout is inflated once and overlaid on the content. It holds the
                // overlay_text view used below.
                if (videoLayout == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    videoLayout = (RelativeLayout)inflater.inflate(
                            RUtil.getInstance().getLayout("movielayout"), null);

                    addContentView(videoLayout, new ViewGroup.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                }

                // The background sits below the video surface. For a movie it is a 2x2 all-zero
                // bitmap (black) stretched to fill the screen. Otherwise the descriptor holds a
                // still image, which is decoded and shown instead.
                if (videoBackgroundView == null) {
                    int[] colorArray = {
                            0, 0 , 0, 0
                    };
                    videoBackgroundView = new ImageView(activity);

                    // A non-movie call only shows this image and creates no player.
                    if (IsMovie) {
                        Bitmap black2x2 = Bitmap.createBitmap(colorArray, 2, 2, Bitmap.Config.RGB_565);
                        videoBackgroundView.setImageBitmap(black2x2);
                    } else {
                        // The stream shares the descriptor, so positioning its channel at
                        // MovieOffset makes decoding start at the image's first byte.
                        FileInputStream istream = new FileInputStream(MovieFD);
                        try {
                            // The image starts at MovieOffset in the descriptor's file, which may
                            // be a packed archive.
                            istream.getChannel().position(MovieOffset);
                        } catch (IOException e) {
                            Logger.ReportException("Could not seek to the still image. ", e);
                        }
                        Bitmap image = BitmapFactory.decodeStream(istream);
                        videoBackgroundView.setImageBitmap(image);
                    }

                    videoBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
                    videoLayout.addView(videoBackgroundView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                }

                // Only movies get a SurfaceView, ordered as a media overlay so it draws above the
                // GPU surface.
                if (videoView == null && IsMovie) {

                    PrintfFullLogs("new SurfaceView");

                    videoView = new SurfaceView(activity);
                    videoView.setZOrderMediaOverlay(true);

                    // center video
                    RelativeLayout.LayoutParams VideoParams = new RelativeLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    VideoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    videoLayout.addView(videoView, VideoParams);
                }
                else
                {

                    PrintfFullLogs("video surcface IsMovie:"+IsMovie);
                }

                // The player can only be given a display once the surface exists, so it is created
                // in surfaceCreated.
                if (IsMovie)
                {

                    final SurfaceHolder videoHolder = videoView.getHolder();

                    // Push-buffer type for video playback on the holder.
                    videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    PrintfFullLogs("videoHolder.setType:SURFACE_TYPE_PUSH_BUFFERSSDK_INT:" + Build.VERSION.SDK_INT + ",HONEYCOMB:" +  Build.VERSION_CODES.HONEYCOMB);
                
                    videoHolder.addCallback(new SurfaceHolder.Callback() {

                        public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
                        {
                            PrintfFullLogs("StartVideo.surfaceChanged called");
                        }

                        public void surfaceDestroyed(SurfaceHolder arg0) {
                            PrintfFullLogs("StartVideo.surfaceDestroyed called");
                        }

                        public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                PrintfFullLogs("StartVideo.surfaceCreated called");

                                // Only the first creation makes a player. A later surfaceCreated
                                // while mediaPlayer exists does nothing.
                                if (videoView != null && mediaPlayer == null) {
                                   // Ignores callbacks from a holder that is no longer
                                   // videoView's, such as one from a view that was replaced.
                                   if( surfaceHolder != videoView.getHolder() )
                                   {
                                       return;
                                   }

                                    try {
                                        // The player reads exactly the byte range
                                        // MovieOffset..MovieOffset+MovieLength of the descriptor,
                                        // so the movie can sit inside a larger file.
                                        mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mediaPlayer.reset();
                                        mediaPlayer.setDataSource(MovieFD, MovieOffset, MovieLength);
                                        mediaPlayer.setDisplay(surfaceHolder);
                                        
                                        PrintfFullLogs("setOnCompletionListener call");
                                        
                                        // Completion goes to this activity's onCompletion, which
                                        // stops the video and tells native code when not looping.
                                        mediaPlayer.setOnCompletionListener(activity);
                                        mediaPlayer.setLooping(bLoop);

                                        // prepare() blocks, so it runs on this thread. The thread
                                        // also sizes the view and starts playback once prepared.
                                        MoviePrepareThread = new Thread(new MoviePreparationThread(
                                                    mediaPlayer,
                                                    activity,
                                                    videoView,
                                                    MovieFD,
                                                    MovieOffset,
                                                    MovieLength
                                                ), "MoviePrepareThread"
                                            );

                                        MoviePrepareThread.start();
                                        PrintfFullLogs("MoviePrepareThread.start()");
                                    } catch (Exception e) {
                                        MovieError();
                                        PrintfFullLogs("Couldn't start video 2618");
                                        Logger.ReportException("Couldn't start video", e);
                                    }
                                }
                            }
                        });
                }

                // The overlay text from VideoAddTextOverlay is shown again and kept above the
                // video.
                TextView overlayTextView = findViewById(RUtil.getInstance().getID("overlay_text"));
                overlayTextView.setText(movieOverlayMessage);
                overlayTextView.bringToFront();

                PrintfFullLogs("Video triggered");
            }
        });

    }

    /**
     * Clears the text shown but leaves movieOverlayMessage, so the next StartVideo shows the last
     * text set by VideoAddTextOverlay again.
     */
    public void VideoRemoveTextOverlay() {
        handler.post(new Runnable() {
            public void run() {
                if (videoLayout != null) {
                    TextView overlayTextView = findViewById(RUtil.getInstance().getID("overlay_text"));
                    overlayTextView.setText("");
                }
            }
        });
    }

    /**
     * Positions are fractions of the window. Example: posY 0.8 on a 1080 px tall window gives 864
     * px of top padding. Centred text ignores posX.
     */
    public void VideoAddTextOverlay(String text, float xPos, float yPos, float xScale, float yScale, boolean isCentered) {
        final String txt = text;
        final float posX = xPos;
        final float posY = yPos;
        final float scaleX = xScale;
        final float scaleY = yScale;
        final boolean wantsCentered = isCentered;
        handler.post(new Runnable() {
            public void run() {
                    // Stored even when no video layout exists, so StartVideo shows it later.
                    movieOverlayMessage = txt;
                    if (videoLayout != null) {
                        TextView overlayTextView = findViewById(RUtil.getInstance().getID("overlay_text"));

                        int winHeight = getWindowManager().getDefaultDisplay().getHeight();
                        int winWidth = getWindowManager().getDefaultDisplay().getWidth();
                        int defaultTextSize = 20;

                        // Centred text only takes the vertical offset; the horizontal padding
                        // stays 0.
                        if (wantsCentered) {
                            overlayTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                            overlayTextView.setPadding(0, (int)(posY * winHeight), 0, 0);
                        }
                        else {
                            overlayTextView.setPadding((int)(posX * winWidth), (int)(posY * winHeight), 0, 0);
                        }

                        // Multiplies the view's current scale, so repeated calls compound.
                        // Example: two calls with scaleX 2.0 give 4x.
                        overlayTextView.setTextScaleX(scaleX * overlayTextView.getTextScaleX());
                        // 20 scaled, cut to an integer, in scaled pixels (sp). Example: scaleY 1.5
                        // gives size 30.
                        overlayTextView.setTextSize((int)(defaultTextSize * scaleY));
                        overlayTextView.setText(movieOverlayMessage);
                    }
            }
        });

    }

    /**
     * @brief Stop video
     */
    private void StopVideo() {
        // The flag is cleared at once; the player and views are released later on the UI thread.
        bIsMoviePlaying = false;
        PrintfFullLogs("StopVideo called bIsMoviePlaying = false");
        // Teardown order: release the player, remove the video surface and background, then take
        // the layout out of the content root. Errors are logged, not thrown.
        handler.post(new Runnable() {
            public void run() {
                PrintfFullLogs("StopVideo called");
            
                try
                {

                    if (mediaPlayer != null) {
                        PrintfFullLogs("Stopping video");
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    if (videoView != null) {
                        ViewGroup viewGroup = (ViewGroup)videoView.getParent();
                        viewGroup.removeView(videoView);
                        videoView = null;
                    }

                    if (videoBackgroundView != null) {
                        ViewGroup viewGroup = (ViewGroup)videoBackgroundView.getParent();
                        viewGroup.removeView(videoBackgroundView);
                        videoBackgroundView = null;
                    }

                    // The content root is scanned for the layout and the match removed by index.
                    if (videoLayout != null) {
                        ViewGroup rootView = findViewById(android.R.id.content);

                        for (int i = 0; i < rootView.getChildCount(); ++i)
                        {
                            if (rootView.getChildAt(i) == videoLayout)
                            {
                                rootView.removeViewAt(i);
                            }
                        }

                        videoLayout = null;
                    }
                }
                catch (Exception e)
                {
                    Logger.ReportException("Exception occurred while stopping video: ", e);
                }
            }
        });
    }

    /**
     * @brief Report movie finished and stop playback
     */
    public void MovieError() {
        // Native code hears of the end only when the game movie player exists. The loading movie
        // alone ends silently.
        if (mediaPlayer != null) {
            PrintfFullLogs("MovieError called");
            NativeCallback_MovieFinished();
        }

        // Teardown happens either way, and HideReloader also stops any loading movie.
        StopVideo();
        HideReloader();
    }

    /**
     * @brief Check if completed movie loops
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Completion handler for the game movie only; the loading movie's player never gets this
        // listener.
        PrintfFullLogs("onCompletion called");
        if (player.isLooping()) {
            PrintfFullLogs("onCompletion called restart!");
            player.start();
        } else {
            StopVideo();
            NativeCallback_MovieFinished();
        }
    }

    /**
     * @brief Open our market link from the app
     */
    public void GoToOurApp() {
        handler.post(new Runnable() {
            public void run() {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    private boolean isIPAddress(String str) {
        Pattern ipPattern = Pattern
                .compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        return ipPattern.matcher(str).matches();
    }

    public String getLocalIpAddress() {
        String OutputIPAddress = null;

        Logger.LogOut("FINDING VALID IP ADDRESS");
        try {
            InetAddress EmptyAddress = InetAddress.getByAddress(new byte[] {0,0,0,0} );

            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String CurrentIP = inetAddress.getHostAddress();
                    Logger.LogOut("getLocalIpAddress: "
                            + inetAddress.getHostAddress());
                    // All three tests must pass.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.equals(EmptyAddress) && isIPAddress(CurrentIP)) {
                        Logger.LogOut("FOUND VALID IP: "
                                + inetAddress.getHostAddress());
                        // Later matches overwrite earlier ones, so the result depends on interface
                        // order.
                        OutputIPAddress = CurrentIP;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }

        return OutputIPAddress;
    }

    /**
     * Checks only Wi-Fi. Mobile data alone is reported to native code as (false, false).
     */
    public void UpdateNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // Wi-Fi network info is fetched from the connectivity service.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Native code is told (true, true) even while Wi-Fi is still connecting;
            // bIsFullyConnected is the only place that tells the two apart.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                bIsOnWifi = true;
                bIsFullyConnected = netInfo.isConnected();
                NativeCallback_NetworkUpdate(true, true);
            }
            else {
                // Both flags are cleared together, and native code is told the same.
                bIsOnWifi = false;
                bIsFullyConnected = false;
                NativeCallback_NetworkUpdate(false, false);
            }
        }
    }

    /**
     * @brief Show a Web Page
     * 
     * Show a Web Page
     * 
     * @param theURL URL of web page to show
     */
    public void ShowWebPage(String theURL) {
        // The view intent is started in a new task on the UI thread.
        Logger.LogOut("ShowWebPage theURL:" + theURL);
        final String FinalURL = theURL;
        handler.post(new Runnable() {
            public void run() {
                // Any parse or launch failure, such as no app to handle the URL, is logged as an
                // invalid URL.
                try {
                    Uri uri = Uri.parse(FinalURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.LogOut("Invalid URL");
                }
            }
        });
    }

    /**
     * The field is built once and kept until HideKeyBoard. A second call while it exists only sets
     * bKeyboardOpen again. The flag becomes true on the UI thread, so touches before the post runs
     * still go to native code.
     */
    public void ShowKeyBoard(String InputText, int posX, int posY, int sizeX, int sizeY, 
            int CharLimit, String FontName, int FontSize) {
        Logger.LogOut("MainGameActivity KeyBoard: ShowKeyBoard");

        final String FinalText = InputText;
        final int FinalPosX = posX;
        final int FinalPosY = posY;
        final int FinalSizeX = sizeX;
        final int FinalSizeY = sizeY;
        final int FinalFontSize = FontSize;
        final MainGameActivity activity = this;

        handler.post(new Runnable() {
            public void run() {   
                // Without an existing layout, a full-screen transparent layer is added holding one
                // single-line field at (posX, posY) of size sizeX x sizeY.
                if( KeyboardTextLayout == null )
                {
                    Logger.LogOut("ShowKeyBoard->FinalPosX:" + FinalPosX + ",FinalPosY:" + FinalPosY + ",FinalSizeX:" + FinalSizeX + ",FinalSizeY:" + FinalSizeY + ",FinalFontSize:" + FinalFontSize);

                    KeyboardTextLayout = new LinearLayout(activity);
                    KeyboardTextLayout.setOrientation(LinearLayout.VERTICAL);
                    
                    LinearLayout ParentLayout = KeyboardTextLayout;

                    KeyboardText = new EditText(activity);
                    KeyboardText.setText(FinalText);
                    KeyboardText.setSingleLine(true);

                    // Set transparent background
                    KeyboardText.getBackground().setAlpha(0);
                    
                    // The font size is in raw pixels.
                    KeyboardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FinalFontSize);
                    KeyboardText.setTextColor(Color.BLACK);
                    // No full-screen extract editor, and the IME action is Done, which
                    // onEditorAction turns into a commit.
                    KeyboardText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                    KeyboardText.setOnEditorActionListener(activity);
                    
                    // Margins place the field at the given pixel position inside the full-screen
                    // layout.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FinalSizeX, FinalSizeY);
                    params.setMargins(FinalPosX, FinalPosY, 0, 0);
                    
                    KeyboardText.setLayoutParams(params);
                    KeyboardText.setPadding(0,0,0,0);

                    ParentLayout.addView(KeyboardText, 0);
                    
                    KeyboardTextLayout.setPadding(0,0,0,0);
                    KeyboardTextLayout.setBackgroundColor(Color.WHITE);

                    // Also set transparent background
                    KeyboardTextLayout.getBackground().setAlpha(0);

                    // Overlaid above everything added earlier, including the GPU view and the
                    // splash.
                    activity.addContentView(KeyboardTextLayout, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

                    // Request focus and popup the control
                    KeyboardText.requestFocus();
                    // Forced display of the soft keyboard, so it opens without a touch on the
                    // field.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(KeyboardText, InputMethodManager.SHOW_FORCED);
                    
                    // The decor view is kept so HideKeyBoard can remove the same listener from it.
                    MainRootView = activity.getWindow().getDecorView();
                    // This listener only logs how far the visible frame shrank, which is the
                    // keyboard height.
                    // HideKeyBoard removes it again, so each open field has one.
                    MainRootView.getViewTreeObserver().addOnGlobalLayoutListener(KeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {     

                        @Override
                        public void onGlobalLayout() {

                            Rect r = new Rect();
                            MainRootView.getWindowVisibleDisplayFrame(r);
                            float screenHeight = MainRootView.getRootView().getHeight();
                            float heightDifference = screenHeight - (r.bottom - r.top);
                            
                            Logger.LogOut("KeyBoardHeight:" + heightDifference);
                                                                                   
                        }
                      });
                    
                }
                // Set on each call, including when the field already exists.
                bKeyboardOpen = true;
            }
        });   
    }

    /**
     * Posts a check for the field; the posted code changes nothing.
     */
    public void AdjustKeyBoard(int posX, int posY, int sizeX, int sizeY) {
        Logger.LogOut("MainGameActivity KeyBoard: AdjustKeyBoard");
        
        handler.post(new Runnable() {
            public void run() {
                if( KeyboardTextLayout != null )
                {

                }
            }
        });
    }

    /**
     * The flag is cleared at once, so touches go back to native code before the field is removed.
     */
    public void HideKeyBoard(boolean wasCancelled) {
        Logger.LogOut("MainGameActivity KeyBoard: HideKeyBoard             wasCancelled:" + wasCancelled);

        final boolean finalwasCancelled = wasCancelled;
        
        // Cleared before posting, which keeps onTouchEvent from calling HideKeyBoard again for the
        // same release.
        bKeyboardOpen = false;

        Logger.LogOut("MainGameActivity KeyBoard: HideKeyBoard            3545");

        handler.post(new Runnable() {
            public void run() {
                if( KeyboardTextLayout != null )
                {
                    Logger.LogOut("MainGameActivity KeyBoard: HideKeyBoard            3552");
                    
                    // A commit sends the trimmed text, and a cancel sends nothing. Example: "
                    // hello " is sent as "hello".
                    if (KeyboardText != null && !finalwasCancelled)
                    {
                        Logger.LogOut("MainGameActivity KeyBoard: HideKeyBoard        HideKeyBoard=" + KeyboardText.getText().toString().trim());
                        
                        NativeCallback_KeyboardFinished(KeyboardText.getText().toString().trim());
                    }

                    Logger.LogOut("MainGameActivity KeyBoard: HideKeyBoard            3558");

                    // Hides the IME using the field's window token, before the field is removed.
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    mgr.hideSoftInputFromWindow(KeyboardText.getWindowToken(),  0);

                    Logger.LogOut("MainGameActivity KeyBoard: HideKeyBoard            3563");

                    // Removes the whole overlay and the layout listener so the next ShowKeyBoard
                    // starts fresh.
                    ViewGroup viewGroup = (ViewGroup)KeyboardTextLayout.getParent();
                    viewGroup.removeView(KeyboardTextLayout);
                    MainRootView.getViewTreeObserver().removeOnGlobalLayoutListener(KeyboardLayoutListener);

                    // Cleared so ShowKeyBoard builds a new field next time.
                    KeyboardTextLayout = null;
                   
                    KeyboardText = null;
                    
                }
                
                Logger.LogOut("MainGameActivity KeyBoard: HideKeyBoard            3568");
            }
        });
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Logger.LogOut("MainGameActivity KeyBoard: onEditorAction actionId:" + actionId);

        // Only IME_ACTION_DONE is handled, and it commits the text. Other actions return false and
        // the IME handles them.
        boolean handled = false;
        switch(actionId) {
            case EditorInfo.IME_ACTION_DONE:
                JavaCallback_HideKeyBoard(false);
                handled = true;
                break;
        }
        return handled;
    }


    /**
     * @brief Hide the loading splash screen
     */
    public void HideSplash() {

        Logger.LogOut("call void HideSplash()...0");

        Logger.LogOut("call void HideSplash()...0:" + surfaceWidth + "x" + surfaceHeight);

        // bSplashScreenIsHidden becomes true only inside the posted code, so calls before it runs
        // each post; later ones find the fields null and remove nothing.
        if( !bSplashScreenIsHidden )
        {
            // Views are removed on the UI thread: the timer is stopped first, then image, spinner
            // and layout, checking each has a parent.
            handler.post(new Runnable() {
                public void run() {
                    bSplashScreenIsHidden = true;
                    // Cancelling the timer stops a pending switch to the second splash image.
                    if( SplashTimer != null ) {
                        SplashTimer.cancel();
                        SplashTimer = null;

                    }

                    if( SplashScreen != null )
                    {
                        ViewGroup viewGroup = (ViewGroup)SplashScreen.getParent();
                        if( viewGroup != null ) {
                            viewGroup.removeView(SplashScreen);
                        }
                        SplashScreen = null;
                    }
                    
                    if( IndefiniteLoadingBar != null )
                    {
                        ViewGroup viewGroup = (ViewGroup)IndefiniteLoadingBar.getParent();
                        if( viewGroup != null ) {
                            viewGroup.removeView(IndefiniteLoadingBar);
                        }
                        IndefiniteLoadingBar = null;
                    }
                    
                    if( SplashLayout != null )
                    {
                        ViewGroup viewGroup = (ViewGroup)SplashLayout.getParent();
                        if( viewGroup != null ) {
                            viewGroup.removeView(SplashLayout);
                        }
                        SplashLayout = null;
                    }
                }
            });

            Logger.LogOut("call void HideSplash()...1");
            Logger.LogOut("call void HideSplash()...1:" + surfaceWidth + "x" + surfaceHeight);
        }
    }

    /**
     * One dialog, created on first show and reused afterwards.
     */
    UJavaLoadingDialog mLoadingDlg = null;
    
    /**
     * 显示更新界面
     * @param type
     */
    public void LoadingDialogShow(int type){
    	// Creation, Show, the reset to "0%" and the progress thread all run on the UI thread.
    	Logger.LogOut("LoadingDialogShow");
    	
    	final int showType = type;
		final MainGameActivity activity = this;
		handler.post(new Runnable() { public void run() {

			// Created lazily, so Hide and SetProgress before the first show do nothing.
			if( mLoadingDlg == null )
			{
			    mLoadingDlg = new UJavaLoadingDialog(activity);
			}
			
			// The dialog's own thread advances the display toward the target set by
			// LoadingDialogSetProgress.
			mLoadingDlg.Show(showType);

			mLoadingDlg.setMessage("0%");
			mLoadingDlg.startProgressThread();
			
		}});
    }

    /**
     * 隐藏更新界面
     */
    public void LoadingDialogHide(){
    	// The null check happens on the calling thread, so a show still waiting to run is not
    	// hidden.
    	if( mLoadingDlg != null )
    	{
    		handler.post(new Runnable() { public void run() {
    			mLoadingDlg.Hide();
    		}});
    	}    	
    }
    
    /**
     * 设置更新界面进度条显示进度
     * @param p
     */
    public void LoadingDialogSetProgress(int p){
    	// Sets only the target; the dialog's progress thread moves the display toward it.
    	if( mLoadingDlg != null )
    	{
    		final int fp = p;
    		handler.post(new Runnable() { public void run() {
    			mLoadingDlg.setTargetProgress(fp);
    		}});
    	}
    }
    
    protected void OnHideSystemMenu() {
        // API 12 to 18 hide the navigation bar and go full screen. API 19 and later add sticky
        // immersive mode, so swiped-in bars hide again. API 11 and below get no flags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Applied to the decor view.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Posted so native code and touch handling can call it from any thread.
     */
    public void HideSystemMenu()
    {
        handler.post(new Runnable() {
            public void run() {
                OnHideSystemMenu();
            }
        });
    }

    /**
     * Window attributes must change on the UI thread, so the call is posted.
     */
    public void JavaCallback_SetBrightness(final int brightness) {
        handler.post(new Runnable() { public void run() {
            OnChangeBrightness(brightness);
        }});
    }

    /**
     * 获得系统亮度
     * @return
     */
    private int GetSystemBrightness()
    {
        // Returns 0 when the setting does not exist.
        int systemBrightness = 0;
        try {
            systemBrightness = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {        
            e.printStackTrace();
        }
        return systemBrightness;
    }

    /**
     * 改变系统亮度
     * @param brightness
     */
    public void OnChangeBrightness(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // -1 returns control to the system brightness.
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            // Scales 0 to 255 onto 0.0 to 1.0, and values of 0 or below become 1. Example: 128
            // gives 0.502, and 0 gives 1/255 rather than turning the screen off.
            lp.screenBrightness = (brightness <= 0 ? 1 : brightness) / 255f;          
        }

        getWindow().setAttributes(lp);
    }

    /**
     * Available memory in millions of bytes. Example: 2000000000 bytes gives 2000.
     */
    public static int GetMemoryAvail(Context context)
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        
        // The division happens on the long before the cast, so the int holds the rounded-down
        // result.
        int mem = (int)(mi.availMem / 1000000L);

        return mem;
    }

    public static int GetMemoryTotal(Context context)
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // Total memory with the same units as GetMemoryAvail.
        int mem = (int)(mi.totalMem / 1000000L);

        return mem;
    }


    /**
     * Shown only below API 25; OK simply dismisses it.
     */
    void ShowWarningDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            new AlertDialog.Builder(this).
                setTitle(R.string.WarningTitle).
                setMessage(R.string.WarningText).
                setPositiveButton("OK", null).
                show();
        }
    }

    /**
     * 显示加载动画(视频或进度圈)
     */
    private void ShowReloader() {

        PrintfFullLogs("void ShowReloader call 0");

        // With a raw "loading" video in the package, a looping loading movie is shown; otherwise
        // the "reloader" spinner layout is inflated. Views are added directly, so this must run on
        // the UI thread.
        if (getResources().getIdentifier("loading", "raw", getPackageName()) != 0)
        {
            PrintfFullLogs("void ShowReloader call 1");

            // Waits for any earlier preparation so two loading players are never prepared at the
            // same time.
            if (LoadingMoviePrepareThread != null) {
                try {
                    LoadingMoviePrepareThread.join();
                } catch (Exception e) {
                    Logger.LogOut("EXCEPTION - Couldnt join loading movie thread!!!");
                }

                LoadingMoviePrepareThread = null;
            }
            // Only used in the failure log.
            final String uriPath = "android.resource://" + getPackageName() + "/raw/loading";

            // HideReloader clears this flag.
            bIsLoadingMoviePlaying = true;

            // Layer order: a black 2x2 background stretched to fill the screen, then the
            // media-overlay video surface centred on top.
            loadingVideoLayout = new RelativeLayout(this);
            addContentView(loadingVideoLayout, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            int[] colorArray = {
                    0, 0 , 0, 0
            };
            // An all-zero colour array, which is black.
            Bitmap black2x2 = Bitmap.createBitmap(colorArray, 2, 2, Bitmap.Config.RGB_565);
            loadingBackgroundView = new ImageView(this);
            loadingBackgroundView.setImageBitmap(black2x2);

            loadingBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
            loadingVideoLayout.addView(loadingBackgroundView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            loadingVideoView = new SurfaceView(this);
            loadingVideoView.setZOrderMediaOverlay(true);

            // center video
            RelativeLayout.LayoutParams VideoParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            VideoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingVideoLayout.addView(loadingVideoView, VideoParams);

            final SurfaceHolder loadingVideoHolder = loadingVideoView.getHolder();

            // Push-buffer type for video playback.
            loadingVideoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            PrintfFullLogs("loadingVideoHolder.setType:SURFACE_TYPE_PUSH_BUFFERSSDK_INT:" + Build.VERSION.SDK_INT + ",HONEYCOMB:" +  Build.VERSION_CODES.HONEYCOMB);
            
            final MainGameActivity activity = this;
            loadingVideoHolder.addCallback(new SurfaceHolder.Callback() {
                public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
                    Logger.LogOut("ShowReloader.surfaceChanged called");
                }
                public void surfaceDestroyed(SurfaceHolder arg0) {
                    Logger.LogOut("ShowReloader.surfaceDestroyed called");
                }
            
                public void surfaceCreated(SurfaceHolder surfaceHolder) {   

                    // As in StartVideo, only the first creation makes a player, and callbacks from
                    // another holder are ignored.
                    if (loadingVideoView != null && loadingVideoPlayer == null) {
                       // Compares against the current loadingVideoView holder.
                       if( surfaceHolder != loadingVideoView.getHolder() )
                       {
                           return;
                       }

                        try {
                            loadingVideoPlayer = new MediaPlayer();
                            loadingVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            loadingVideoPlayer.reset();
                            loadingVideoPlayer.setLooping(true);

                            // The descriptor is opened once and kept until HideReloader closes it,
                            // so later shows reuse it.
                            if (loadingMovieFD == null)
                            {
                                loadingMovieFD = getResources().openRawResourceFd(
                                        getResources().getIdentifier("loading", "raw", getPackageName())
                                    );
                            }
                            loadingVideoPlayer.setDataSource(
                                    loadingMovieFD.getFileDescriptor(),
                                    loadingMovieFD.getStartOffset(),
                                    loadingMovieFD.getLength()
                                );
                            loadingVideoPlayer.setDisplay(surfaceHolder);

                            // MoviePreparationThread prepares and starts this player. No
                            // completion listener is set, and with looping on, playback repeats
                            // until HideReloader releases it.
                            LoadingMoviePrepareThread = new Thread(new MoviePreparationThread(
                                        loadingVideoPlayer,
                                        activity,
                                        loadingVideoView,
                                        loadingMovieFD.getFileDescriptor(), loadingMovieFD.getStartOffset(), loadingMovieFD.getLength()
                                    ), "MoviePrepareThread"
                                );

                            LoadingMoviePrepareThread.start();
                        } catch (Exception e) {
                            Logger.LogOut("EXCEPTION - Couldn't start video: " + uriPath);
                        }
                    }
                }
            });
        }
        else
        {
            // The spinner layout is overlaid above the current content.
            PrintfFullLogs("void ShowReloader call 2");

            LayoutInflater inflater = getLayoutInflater();
            IndefiniteReloadingBar = (RelativeLayout)inflater.inflate(
                    RUtil.getInstance().getLayout("reloader"), null);

            addContentView(IndefiniteReloadingBar, new ViewGroup.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        }
    }

    /**
     * @brief Hide the spinning image
     */
    public void HideReloader() {
        // Posted, so it can be called from any thread and runs after earlier UI work.
        handler.post(new Runnable() {
            public void run() {
                // The spinner field is cleared only when it was attached to a parent.
                if (IndefiniteReloadingBar != null) {
                    ViewGroup viewGroup = (ViewGroup)IndefiniteReloadingBar.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(IndefiniteReloadingBar);
                        IndefiniteReloadingBar = null;
                    }
                }

                // Stop loading video
                bIsLoadingMoviePlaying = false;

                // The player is stopped and released before its surface view is removed.
                if (loadingVideoPlayer != null) {
                    loadingVideoPlayer.stop();
                    loadingVideoPlayer.release();
                    loadingVideoPlayer = null;
                }

                if (loadingVideoView != null) {
                    ViewGroup viewGroup = (ViewGroup)loadingVideoView.getParent();
                    viewGroup.removeView(loadingVideoView);
                    loadingVideoView = null;
                }

                if (loadingBackgroundView != null) {
                    ViewGroup viewGroup = (ViewGroup)loadingBackgroundView.getParent();
                    viewGroup.removeView(loadingBackgroundView);
                    loadingBackgroundView = null;
                }

                if (loadingVideoLayout != null) {
                    ViewGroup viewGroup = (ViewGroup)loadingVideoLayout.getParent();
                    viewGroup.removeView(loadingVideoLayout);
                    loadingVideoLayout = null;
                }

                // Closing errors are ignored; the field is cleared either way, so the next
                // ShowReloader opens the resource again.
                if (loadingMovieFD != null)
                {
                    try
                    {
                        loadingMovieFD.close();
                    }
                    catch (IOException e)
                    {
                    }
                    loadingMovieFD = null;
                }
            }
        });
    }
    
    /**
     * Shrinks the GPU surface's buffer while the view keeps its size. The buffer is rounded up to
     * multiples of 8, and the view is re-attached so the new size applies.
     */
    public void SetFixedSizeScale(final float InScale) {
        // Set new target size
        // The scale is stored at once, and the resize runs later on the UI thread.
        GScreenScalePercent = InScale;

        // The resize runs on the UI thread, using the view's current on-screen size.
        handler.post(new Runnable() {
            public void run() {
                SurfaceHolder GPUHolder = PrimaryGPUView.getHolder();
                // Example: a 1080x2340 view at scale 0.7 gives 756x1638.
                int Width = (int) (PrimaryGPUView.getWidth() * InScale);
                int Height = (int) (PrimaryGPUView.getHeight() * InScale);
                
                Logger.LogOut("JavaCallback_SetFixedSizeScale(" + InScale + ") " + Width + "x" + Height);
                
                // Round up to a multiple of 8
                Width = (Width + 8 - 1) / 8 * 8;
                // Continuing the example: 756 rounds up to 760 and 1638 to 1640.
                Height = (Height + 8 - 1) / 8 * 8;
                
                Logger.LogOut("JavaCallback_SetFixedSizeScale - adjusted width and height: " + Width + "x" + Height);

                // The surface buffer takes the fixed size, and the system scales it to the view.
                GPUHolder.setFixedSize(Width, Height);

                // setContentView replaces all content, so overlays added with addContentView, such
                // as the splash, video and keyboard layers, are removed as well.
                ViewGroup viewGroup = (ViewGroup)PrimaryGPUView.getParent();
                viewGroup.removeView(PrimaryGPUView);
                
                // Add gl back
                setContentView(PrimaryGPUView);
            }});
    }

    /**
     * GSoundPool exists only after systemInit, so this must not be called earlier.
     */
    public int LoadSoundFile(String SoundPath) {

        // Loads from a file path with priority 0. A returned ID of 0 or less is treated as failure
        // and returned unchanged, so native code can check it.
        int LoadID = GSoundPool.load(SoundPath, 0);

        // SoundPool returns 0 when the load fails.
        if (LoadID <= 0) {
            Logger.LogOut("loadSoundFile(failed): " + SoundPath);
        }
        else {
            Logger.LogOut("loadSoundFile(from storage): " + SoundPath);
        }

        return LoadID;
    }

    public void UnloadSoundID(int SoundID) {
        GSoundPool.unload(SoundID);
    }

    /**
     * Plays at volume 0 on both channels, so the sound is silent until SetVolume is called with
     * the returned stream ID.
     */
    public int PlaySound(int SoundID, boolean Looping) {
        // Loop -1 repeats until stopped, and 0 plays once. Rate 1.0 is normal speed, and a return
        // of 0 means it did not play.
        return GSoundPool.play(SoundID, 0.0f, 0.0f, 0, Looping ? -1:0, 1.0f);
    }

    public void StopSound(int StreamID) {
        GSoundPool.stop(StreamID);
    }

    /**
     * The same volume goes to both channels.
     */
    public void SetVolume(int StreamID, float Volume) {
        GSoundPool.setVolume(StreamID, Volume, Volume);
    }

    /**
     * 交换缓冲区
     * @return
     */
    public boolean swapBuffers() {


        // Fails when there is no surface or the swap fails. Each failure counts toward the limit
        // below.
        boolean b = (eglSurface != null && egl.eglSwapBuffers(eglDisplay, eglSurface));
        if (!b)
        {
            // The counter is not reset by successful swaps. Example: the first 11 failures raise
            // it to 11, and the 12th failure ends the process.
            if (SwapBufferFailureCount> 10)
            {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            // Counted after the check, so a failure at count 11 ends the process before
            // incrementing.
            SwapBufferFailureCount++;

            if (eglSurface == null)
            {
                Logger.LogOut("swapBuffers: eglSurface is NULL");
            }
            else
            {
                // Reading the error resets it, so it is read once.
                int error = egl.eglGetError();
                Logger.LogOut("swapBuffers: eglSwapBuffers err: " + error);
                // A lost context ends the process at once.
                if (error == EGL11.EGL_CONTEXT_LOST)
                {
                    Logger.LogOut("swapBuffers: EGL11.EGL_CONTEXT_LOST err: " + error);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }

        return b;
    }

    /**
     * Binds the context and window surface to the calling thread. Returns false without a context
     * or surface, and ends the process on a lost context or any exception.
     */
    public boolean makeCurrent() {

        try {
            // A missing context or surface is reported as failure, not treated as an error.
            if (eglContext == null)
            {
                Logger.LogOut("eglContext is NULL");
                return false;
            }
            
            if (eglSurface == null)
            {
                Logger.LogOut("eglSurface is NULL");
                return false;
            }

            // The same surface is used for drawing and reading.
            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                int error = egl.eglGetError();
                Logger.LogOut("eglMakeCurrent err: " + error);

                // Other EGL errors only return false, so the caller may try again.
                if (error == EGL11.EGL_CONTEXT_LOST)
                {
                    Logger.LogOut("EGL11.EGL_CONTEXT_LOST err: " + error);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

                return false;
            }
        } catch (Exception e) {
            Logger.LogOut("Failed makeCurrent with exception:" + e.getMessage());
            e.printStackTrace();
            // Unexpected exceptions end the process at once.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        Logger.LogOut("eglMakeCurrent succeeded");

        return true;
    }

    /**
     * Unbinds any surface and context from the calling thread. A failed call returns false; an
     * exception ends the process.
     */
    public boolean unMakeCurrent() {

        try {
            // EGL_NO_SURFACE and EGL_NO_CONTEXT release the current binding.
            if (!egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
                Logger.LogOut("egl(Un)MakeCurrent err: " + egl.eglGetError());

                return false;
            }
        } catch (Exception e) {
            Logger.LogOut("Failed unMakeCurrent with exception:" + e.getMessage());
            e.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        Logger.LogOut("eglMakeCurrent null succeeded");

        return true;
    }

    /**
     * Steps: connect to the default display, ask EGL for every config meeting the minimums with ES
     * 2 rendering, score each against parms, keep the lowest score, then create an ES 2 context.
     * Fails if initialization reports an error or no config exists.
     */
    public boolean initEGL(EGLConfigParms parms) {
        boolean ret = false;
        boolean bestConfigFound = false;

        // The copy keeps the requested values for createEGLSurface's retry.
        eglAttemptedParams = new EGLConfigParms(parms);

        // Requests an OpenGL ES 2 context.
        int[] context_attrs = new int[] {
                EGL_CONTEXT_CLIENT_VERSION,
                2,
                EGL10.EGL_NONE };

        // Lower bounds only; how close each config comes to parms is decided by the scoring loop
        // below.
        int[] config_attrs = new int[] {
                EGL10.EGL_RED_SIZE, EGLMinRedBits,
                EGL10.EGL_GREEN_SIZE, EGLMinGreenBits,
                EGL10.EGL_BLUE_SIZE, EGLMinBlueBits,
                EGL10.EGL_ALPHA_SIZE, EGLMinAlphaBits,
                EGL10.EGL_DEPTH_SIZE, EGLMinDepthBits,
                EGL10.EGL_STENCIL_SIZE, EGLMinStencilBits,
                EGL10.EGL_SAMPLE_BUFFERS, EGLMinSampleBuffers,
                EGL10.EGL_SAMPLES, EGLMinSampleSamples,
                EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE,
                EGL10.EGL_NONE };

        // Gets the EGL instance; the error code read right after it is not checked.
        egl = (EGL10)EGLContext.getEGL();
        int err = egl.eglGetError();

        // Connects to the default display.
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        err = egl.eglGetError();

        Logger.LogOut("eglDisplay: " + eglDisplay + ", err: " + err);

        int[] version = new int[2];
        // Fills the version array with the EGL major and minor version.
        ret = egl.eglInitialize(eglDisplay, version);
        Logger.LogOut("EglInitialize returned: " + ret);
        if (!ret) {
            return false;
        }
        // Even a successful initialize fails this method if an error is pending.
        err = egl.eglGetError();

        if (err != EGL10.EGL_SUCCESS) {
            return false;
        }

        Logger.LogOut("eglInitialize err: " + err);
        
        // KINDLE fire fix
        if (ApplicationInformation.GetModel().equals("Kindle Fire")) {
            // On this model the colour request is forced to 5/6/5 with no alpha. This changes the
            // caller's object, not the stored copy.
            parms.redSize = 5;
            parms.greenSize = 6;
            parms.blueSize = 5;
            parms.alphaSize = 0;
        }

        {
            // Logs the values the configs are scored against.
            Logger.LogOut("Config info (" +parms.redSize+ ", " +parms.greenSize+ ", " +parms.blueSize+ ", " +parms.alphaSize + "), [" + 
                    parms.depthSize + ", " + parms.stencilSize + "], (" +parms.sampleBuffers+ ", " +parms.sampleSamples + ")");
            
            int[] num_configs = new int[1];

            // The first call only counts matching configs, so the array can be sized exactly for
            // the second call.
            egl.eglChooseConfig(eglDisplay, config_attrs, null, 0, num_configs);
            
            // Sized from the count returned by the first call.
            EGLConfig[] config = new EGLConfig[num_configs[0]];

            // The second call fills the array.
            ret = egl.eglChooseConfig(eglDisplay, config_attrs, config,
                    config.length, num_configs);

            Logger.LogOut("eglChooseConfig ret: " + ret);
            Logger.LogOut("eglChooseConfig err: " + egl.eglGetError());
            Logger.LogOut("eglChooseConfig count: " + num_configs[0]);

            // With no matching config, initialization fails and no context is made.
            if (num_configs[0] == 0 ) {
                return false;
            } else {
                // handle best config selection here
                {
                    // Lower scores are better. Starting at the largest long makes the first config
                    // win.
                    long CurrBestConfigScore = Long.MAX_VALUE;

                    // Find the config closest to our desired settings
                    int[] Val = new int[1];
                    
                    // Each config's colour, alpha, depth, stencil and multisample sizes are read
                    // and compared with parms.
                    for (int j=0; j<num_configs[0]; j++)
                    {
                        egl.eglGetConfigAttrib( eglDisplay, config[j], EGL10.EGL_RED_SIZE, Val);
                        int r = Val[0];
                        egl.eglGetConfigAttrib( eglDisplay, config[j], EGL10.EGL_GREEN_SIZE, Val);
                        int g = Val[0];
                        egl.eglGetConfigAttrib( eglDisplay, config[j], EGL10.EGL_BLUE_SIZE, Val);
                        int b = Val[0];
                        egl.eglGetConfigAttrib( eglDisplay, config[j], EGL10.EGL_ALPHA_SIZE, Val);
                        int a = Val[0];
                        egl.eglGetConfigAttrib( eglDisplay, config[j], EGL10.EGL_DEPTH_SIZE, Val);
                        int d = Val[0];
                        egl.eglGetConfigAttrib( eglDisplay, config[j], EGL10.EGL_STENCIL_SIZE, Val);
                        int s = Val[0];
                        egl.eglGetConfigAttrib( eglDisplay, config[j], EGL10.EGL_SAMPLE_BUFFERS, Val);
                        int sb = Val[0];
                        egl.eglGetConfigAttrib( eglDisplay, config[j], EGL10.EGL_SAMPLES, Val);
                        int sc = Val[0];
                        
                        // Configs that do not report the depth-encoding attribute count as linear.
                        boolean bNonLinearDepth = false;
                        // The query reports whether the attribute exists, and Val holds its value.
                        if ( egl.eglGetConfigAttrib( eglDisplay, config[j], EGL_DEPTH_ENCODING_NV, Val) )
                        {
                        	bNonLinearDepth = (Val[0] == EGL_DEPTH_ENCODING_NONLINEAR_NV);
                        }

                        // Fill in priority score values for key parameters
                        long CurrConfigScore = 0;
                        // The fields are packed so earlier rules dominate: sample buffers in bits
                        // 29 and up, samples from 24, summed colour difference from 17, depth from
                        // 11, the linear-depth flag at 10, stencil from 5, alpha from 0. Each
                        // value is capped to fit its field.
                        CurrConfigScore |= (long) Math.min(Math.abs(sb - parms.sampleBuffers), 15) << 29;
                        CurrConfigScore |= (long) Math.min(Math.abs(sc - parms.sampleSamples), 31) << 24;
                        CurrConfigScore |= (long) Math.min(  Math.abs(r - parms.redSize) + 
                        									 Math.abs(g - parms.greenSize) + 
                        									 Math.abs(b - parms.blueSize)  , 127) << 17;
                        // Example, wanting 5/6/5/0 colour, depth 16 and stencil 0: a 5/6/5/0
                        // config with depth 24, stencil 8 and linear depth scores 16384+1024+256 =
                        // 17664. An 8/8/8/8 config with depth 16 scores 1048576+1024+8 = 1049608,
                        // so colour match outweighs depth.
                        CurrConfigScore |= (long) Math.min(Math.abs(d - parms.depthSize), 63) << 11;
                        // Adds 1024 when depth is linear, so a nonlinear depth config wins ties on
                        // everything above.
                        CurrConfigScore |= (long) Math.min(Math.abs((1) - (bNonLinearDepth ? 1:0)), 1) << 10;
                        CurrConfigScore |= (long) Math.min(Math.abs(s - parms.stencilSize), 31) << 5;
                        CurrConfigScore |= (long) Math.min(Math.abs(a - parms.alphaSize), 31) << 0;

                        // The first config is always taken, and after that only a strictly lower
                        // score replaces it.
                        if (CurrConfigScore < CurrBestConfigScore || !bestConfigFound)
                        {
                            Logger.LogOut("--------------------------");
                            Logger.LogOut("New config chosen: " + j);
                            Logger.LogOut("Config info (" +r+ ", " +g+ ", " +b+ ", " +a + "), [" + d + "(" + (bNonLinearDepth ? 1 : 0) + "), " + s + "], (" +sb+ ", " +sc + ")");
                            // The winning config is used for the context now and for window
                            // surfaces later.
                            eglConfig = config[j];
                            // Records the chosen depth; JavaCallback_GetDepthSize returns it to
                            // native code.
                            DepthSize = d;
                            bestConfigFound = true;
                            CurrBestConfigScore = CurrConfigScore;
                        }
                    }
                }

                // Reached only if no config was scored.
                if (!bestConfigFound)
                {
                    return false;
                }
            }
        }

        // EGL_NO_CONTEXT means the new context shares no objects with another. The error
        // afterwards is only logged.
        eglContext = egl.eglCreateContext(eglDisplay,
                eglConfig, EGL10.EGL_NO_CONTEXT, context_attrs);

        Logger.LogOut("eglCreateContext: " + egl.eglGetError());

        // Keeps the GL interface of the new context.
        gl = (GL11)eglContext.getGL();

        return true;
    }


    /**
     * @brief creates EGLSurface and binds to the specified surface.
     * 
     * @param surface Surface holder to bind to EGL
     */
    public boolean createEGLSurface(SurfaceHolder surface) {
        // Binds a window surface for holder to the chosen config. On EGL_BAD_MATCH, all of EGL is
        // rebuilt with minimum colour bits and creation is retried once. Any exception ends the
        // process.
        boolean result = false;
        try {
            // Uses the display and config chosen in initEGL.
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig,
                    surface, null);

            // Only EGL_BAD_MATCH triggers the retry; other errors leave the result as returned.
            if (egl.eglGetError() == EGL10.EGL_BAD_MATCH)
            {
                Logger.LogOut("eglCreateWindowSurface FAILED, retrying with more restricted context");

                // The context and display are torn down first, so initEGL can start over.
                cleanupEGL();

                // Only the colour and alpha bits are lowered; depth, stencil and multisampling
                // stay as last requested.
                eglAttemptedParams.redSize = EGLMinRedBits;
                eglAttemptedParams.greenSize = EGLMinGreenBits;
                eglAttemptedParams.blueSize = EGLMinBlueBits;
                eglAttemptedParams.alphaSize = EGLMinAlphaBits;
                // The return value is not checked; the retry below uses whatever config initEGL
                // left.
                initEGL(eglAttemptedParams);

                // Try again
                eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);
            }
        } catch (Exception e) {
            Logger.LogOut("Failed createEGLSurface " + e.getMessage());
            e.printStackTrace();
            // An exception during creation ends the process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        Logger.LogOut("eglSurface: " + eglSurface + ", err: " + egl.eglGetError());

        // The result is true when eglSurface is non-null.
        if (eglSurface != null) {
            result = true;
        }

        return result;
    }

    /**
     * @brief Unbinds the EGLSurface from the current EGLDisplay.
     * 
     */
    public void destroyEGLSurface() {
        // Safe to call without EGL set up. The surface is unbound before it is destroyed, and
        // eglSurface ends up null, which blocks makeCurrent, swapBuffers and resume.
        Logger.LogOut("Begin destroyEGLSurface");

        if (egl != null)
        {
            // Unbinds before destroying, so no thread keeps a destroyed surface current.
            if (eglDisplay != null && eglSurface != null) {
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }

            // Destroyed only when one exists.
            if (eglSurface != null)
            {
                egl.eglDestroySurface(eglDisplay, eglSurface);
            }
        }

        // Cleared in every case, including when egl is null.
        eglSurface = null;

        Logger.LogOut("End destroyEGLSurface");
    }

    /**
     * Full teardown, in order: surface, unbind, context, display. Afterwards the next
     * surfaceCreated sees a null context and rebuilds EGL through native code.
     */
    public void cleanupEGL() {
        Logger.LogOut("Full OpenGL ShutDown!!!");

        // CLEANUP GL:
        destroyEGLSurface();

        // Unbinds again in case only the context was current.
        if (eglDisplay != null) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }

        // The context is destroyed before the display is terminated.
        if (eglContext != null) {
            egl.eglDestroyContext(eglDisplay, eglContext);
        }

        if (eglDisplay != null) {
            // Terminating the display releases its remaining EGL resources.
            egl.eglTerminate(eglDisplay);
        }

        eglDisplay = null;
        eglContext = null;
        eglSurface = null;
    }

    /**
     * @brief Stop song if playing
     */
    public void StopSong()
    {    
        // Stops and releases both the current and pending songs on the UI thread and clears their
        // names, so the next PlaySong starts fresh.
        Logger.LogOut("StopSong");

        // Posted so it runs in order with PlaySong and UpdateSongPlayer on the same queue.
        handler.post(new Runnable() {
            public void run() {
        if (songPlayer != null)
        {
            try {
                if (songPlayer.isPlaying()) {
                    songPlayer.stop();
                }
            } catch (Exception e) {
                Logger.LogOut("EXCEPTION - song acting up: " + e.getMessage());
            }

            // Names are cleared with the players so a later request for the same song is not
            // mistaken for the current one.
            currentSongName = null;
            songPlayer.release();
            songPlayer = null;
        }
        
        // The pending song is released as well, which ends any fade in progress.
        if (pendingSongPlayer != null)
        {
            try {
                if (pendingSongPlayer.isPlaying()) {
                    pendingSongPlayer.stop();
                }
            } catch (Exception e) {
                Logger.LogOut("EXCEPTION - song acting up: " + e.getMessage());
            }

            pendingSongName = null;
            pendingSongPlayer.release();
            pendingSongPlayer = null;
        }}});
    }

    /**
     * Checks its inputs on the caller's thread; the player work is posted. Requests while a song
     * plays become a pending song, and UpdateSongPlayer fades to it.
     */
    public void PlaySong(final FileDescriptor SongFD, final long SongOffset, final long SongLength, final String SongName)
    {        

        Logger.LogOut("PlaySong: " + SongName + ",SongOffset=" + SongOffset + ",SongLength="+SongLength);

        // An empty name or a length of 0 or less is rejected before anything is posted.
        if(SongName == "" || SongLength<= 0)
        {
            Logger.LogOut("input param error, return directly");

            return;
        }

        // A null descriptor is rejected as well.
        if(SongFD == null)
        {
            Logger.LogOut("SongFD is null, return directly");

            return;
        }



        // Non-blocking; fading to a pending song is handled by UpdateSongPlayer.
        handler.post(new Runnable() { public void run() {

        // All player errors inside are logged and the method carries on.
        try
        {
                // A song that is playing is never replaced directly; only the pending slot
                // changes.
                if (songPlayer != null) {
                    if (songPlayer.isPlaying()) {
                        // Example: A plays and B is requested, so B becomes pending. Another B
                        // request is ignored. Requesting A while B is pending makes A the pending
                        // song, so A fades out and restarts.
                        if ((!SongName.equals(currentSongName) || pendingSongPlayer != null) && !SongName.equals(pendingSongName)) {
                            // 1. We're not playing the new song at all and
                            // 2. We're not already about to play the song being requested
                            if (pendingSongPlayer != null)
                            {
                                pendingSongPlayer.release();
                            }

                            // Prepared synchronously on the UI thread and set to loop; it does not
                            // start until UpdateSongPlayer switches to it.
                            pendingSongPlayer = new MediaPlayer();
                            pendingSongPlayer.setDataSource(SongFD, SongOffset, SongLength);
                            pendingSongPlayer.prepare();
                            pendingSongPlayer.setLooping(true);
                            pendingSongName = SongName;
                        }

                        // The current song keeps playing; switching is left to UpdateSongPlayer.
                        return;
                    }
                    else
                    {
                        // A song that exists but is not playing, for example one paused by
                        // HaltMedia, is released and replaced at once.
                        songPlayer.release();
                    }
                }

                // The new song is prepared, set to loop and started at full volume.
                songPlayer = new MediaPlayer();

                songPlayer.setDataSource(SongFD, SongOffset, SongLength);
                songPlayer.prepare();
                songPlayer.setLooping(true);
                songPlayer.start();
                // Resets the fade level used by UpdateSongPlayer.
                currentSongVolume = 1.0f;

                currentSongName = SongName;
            }
            catch (Exception ex) {
                Logger.ReportException("Couldn't start song", ex);
            }
        }});
    }

    /**
     * @brief Update the current song player
     * @param DeltaTime Time elapsed
     */
    public void UpdateSongPlayer(final float DeltaTime)
    {
        // Called with the frame time. While a song is pending, the current one's volume drops by
        // DeltaTime per call; once it reaches 0, the pending song replaces it at full volume.
        handler.post(new Runnable()
        {
            public void run()
            {
                // Does nothing when no song is pending.
                if (pendingSongPlayer != null)
                {
                    try
                    {
                        // Example: with DeltaTime 0.25, the volume goes 0.75, 0.5, 0.25, 0.0 over
                        // four calls, and the fifth call switches songs.
                        if (currentSongVolume > 0.0f)
                        {
                            // Fade out
                            currentSongVolume -= DeltaTime;
                            songPlayer.setVolume(currentSongVolume, currentSongVolume);
                        }
                        else // Fade is over, so switch to new song
                        {
                            // Switching stops and releases the old player first.
                            if (songPlayer.isPlaying())
                            {
                                songPlayer.stop();
                            }

                            songPlayer.release();
                            // The pending player and name move into the current slot, and the
                            // pending slot is cleared.
                            songPlayer = pendingSongPlayer;
                            currentSongName = pendingSongName;
                            pendingSongPlayer = null;
                            pendingSongName = null;
                            songPlayer.start();
                            currentSongVolume = 1.0f;
                    }
                }
                catch (Exception e)
                {
                    Logger.LogOut("EXCEPTION - song acting up: " + e.getMessage());
                }
            }
        }
    });
}

    /**
     * @brief Consolidation to release all major resources 
     */
    protected void systemCleanup() {
   
        // Called from onDestroy.
        Logger.LogOut("*=*=*=*= systemCleanup =*=*=*=*" );

        // Native cleanup runs only if PostStartup got as far as setting bRanInit.
        if (bRanInit) {
            NativeCallback_Cleanup();
    
        }

        // EGL is torn down here only when this class owns it.
        if (!nativeEGL)
        {
            cleanupEGL();
        }

        // Ends the process, so the activity is never reused after onDestroy.
        android.os.Process.killProcess(android.os.Process.myPid());

    }


    /**
     * Sets up the preference values before the settings screen reads them.
     */
    private void OpenSettingsMenu()
    {
        // Relies on mPrefs, which AppInitialStartup or the getters below load.
        InitializeSettingsPreferences();
        
        Intent settingsActivity = new Intent(getApplicationContext(), UE3JavaPreferences.class);
        startActivity(settingsActivity); 
    }
    
    /**
     * The last-working keys hold what the next start applies (GetPerformanceLevel and
     * GetResolutionScale). onStop copies the current keys into them.
     */
    private static final String lastWorkingPerformanceKey = "lw_performance";
    private static final String lastWorkingResScaleKey = "lw_resolution_scale";
    
    /**
     * Public so other classes can read or write the current values.
     */
    public static final String currentPerformanceKey = "cur_performance";
    public static final String currentResScaleKey = "cur_resolution_scale";
    
    /**
     * Loads the shared preferences file itself if it is not loaded yet, so it works before
     * AppInitialStartup. Returns -1 when nothing is stored.
     */
    private int GetPerformanceLevel()
    {
        // Opens the same preferences file that AppInitialStartup uses.
        if (mPrefs == null)
        {
            mPrefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        }
        // Returns the last-working value, not the current one.
        return mPrefs.getInt(lastWorkingPerformanceKey, -1);
    }

    /**
     * Same lazy load. Returns -1 when no scale is stored.
     */
    private float GetResolutionScale()
    {
        if (mPrefs == null)
        {
            mPrefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        }
        // Returns the last-working scale.
        return mPrefs.getFloat(lastWorkingResScaleKey, -1);
    }
    
    
    /**
     * Only when either current key is missing (below 0) are both filled from native code.
     * Last-working keys that already exist are left as they are.
     */
    private void InitializeSettingsPreferences()
    {
        // Initialize performance and resolution scale
        if (mPrefs.getInt(currentPerformanceKey, -1) < 0 
                || mPrefs.getFloat(currentResScaleKey, -1) < 0)
        {
            // Preferences have not been initialized yet
            
            // Grab the old performance and resolution values
            int PerformanceValue = NativeCallback_GetPerformanceLevel();
            // Values are taken from native code.
            float ResolutionScaleValue = NativeCallback_GetResolutionScale();
            
            // Convert the resolution scale to one of the three allowed values
            if (ResolutionScaleValue < 0.6f)
            {
                // Snaps the scale to 0.5, 0.75 or 1.0. Example: 0.55 gives 0.5, 0.7 gives 0.75,
                // and 0.9 gives 1.0.
                ResolutionScaleValue = 0.5f; 
            }
            else if (ResolutionScaleValue < 0.8f)
            {
                ResolutionScaleValue = 0.75f;
            }
            else
            {
                ResolutionScaleValue = 1.0f;
            }
            
            // Set current preferences to the initial values
            SharedPreferences.Editor editor = mPrefs.edit();
            // The current keys take the native values.
            editor.putInt(currentPerformanceKey, PerformanceValue);
            editor.putFloat(currentResScaleKey, ResolutionScaleValue);
            
            // Check for last working preferences, and initialize them
            if (mPrefs.getInt(lastWorkingPerformanceKey, -1) < 0 
                    || mPrefs.getFloat(lastWorkingResScaleKey, -1) < 0)
            {
                // Last-working values are seeded only when missing, so a saved working setup is
                // kept.
                editor.putInt(lastWorkingPerformanceKey, PerformanceValue);
                editor.putFloat(lastWorkingResScaleKey, ResolutionScaleValue);
            }
            
            // A single commit writes all the keys together.
            editor.commit();            
        }
    }    
    
    // Load all the Application Preference-specific fields
    private static SharedPreferences mPrefs = null;
    /**
     * Static, and it starts at 2.
     */
    public static int MaxPerformanceLevel = 2;
    
    
    
    /**
     * Sets the main path, and the patch path when PatchVersion is above 0, if the main path is
     * still empty. Real files under Android/obb can then replace them. The version number inside
     * the name comes from BaseExpansionFilePath, not from MainVersion.
     */
    private void BuildExpansionFilePaths(int MainVersion, int PatchVersion)
    {
        Logger.LogOut(String.format("[BuildExpansionFilePaths]MainVersion=%d,patchVersion=%d", MainVersion, PatchVersion));

        // Runs once: after the main path is set, later calls only rescan for existing files.
        if (MainVersion > 0 && MainExpansionFilePath == "")
        {           
            String PackageName = DEFAULT_PACKAGE_NAME;
            // Example: "<external storage>/Android/obb/com.wdsgame.world/".
            String StorageDirectory = Environment.getExternalStorageDirectory() + "/Android/obb/" + PackageName + "/";
     
            // For an expansion inside the APK, there is no directory and the patch version is set
            // to the main version.
            if (bIsExpansionInAPK)
            {
                StorageDirectory = "";
                PatchVersion = MainVersion;
            }
            
            // Not in the APK: "<dir>main.12.<package>.obb". In the APK: "12.<package>.obb.png",
            // the asset name found in onCreate.
            MainExpansionFilePath = StorageDirectory;

            // The "main." prefix is left out for the APK asset name.
            MainExpansionFilePath += bIsExpansionInAPK ? "" : "main.";

            MainExpansionFilePath += BaseExpansionFilePath;
            
            MainExpansionFilePath += bIsExpansionInAPK ? ".png" : "";

            // In the APK case the directory is "", so the patch path is just "patch.<base>".
            if (PatchVersion > 0 && PatchExpansionFilePath == "")
            {
                PatchExpansionFilePath = StorageDirectory + "patch." + BaseExpansionFilePath;
            }
        }

        // Any "main." or "patch." file found on storage overrides the path built above.
        if (CheckForExistingExpansionFiles())
        {
        	Logger.LogOut("CheckForExistingExpansionFiles Suc");
        }

        Logger.LogOut("Main Expansion Path set to: " + MainExpansionFilePath);
        Logger.LogOut("Patch Expansion Path set to: " + PatchExpansionFilePath);
    }
    
    /**
     * Scans the obb directory for this package. Each file starting with "main." or "patch."
     * replaces the matching path, and the last one listed wins. Returns whether any was found.
     */
    private boolean CheckForExistingExpansionFiles()
    {
        String PackageName = DEFAULT_PACKAGE_NAME;
        
        // The same directory as in BuildExpansionFilePaths, without the trailing slash.
        String StorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/obb/"+PackageName;

        boolean ExpansionFound = false;
  
        Logger.LogOut("CheckForExistingExpansionFiles StorageDirectory: "+StorageDirectory);

        File ExpansionPathFile = new File(StorageDirectory);
        
        // A missing directory leaves both paths as they were.
        if (ExpansionPathFile.exists())
        {
            File [] ExpansionFiles = ExpansionPathFile.listFiles();
            
            // Every file is checked; the file system decides the order.
            for (int i = 0; i < ExpansionFiles.length; i++)
            {          
                String FileName = ExpansionFiles[i].getName();
                
                Logger.LogOut("FilesName: " + FileName + " FilesPatch: " + ExpansionFiles[i].getPath()) ;
                
                // The prefix alone decides, so any version of a main file is taken.
                if (FileName.startsWith("main."))
                {
                    MainExpansionFilePath = ExpansionFiles[i].getPath();

                    ExpansionFound = true;
                }
                else if (FileName.startsWith("patch."))
                {
                    PatchExpansionFilePath = ExpansionFiles[i].getPath();

                    ExpansionFound = true;
                }
            }
        }
        else
        {
        	Logger.LogOut("!ExpansionPathFile.exists()") ;
        }
        
        Logger.LogOut("CheckForExistingExpansionFiles: " + ExpansionFound);
        
        return ExpansionFound;
    }

    /**
     * Sets the GPU view as the whole content again, which also removes any overlays added with
     * addContentView.
     */
    public void RefreshView() {
        // Uses the GPU view created in BeginOpenGLStartup.
        setContentView(PrimaryGPUView);
    }  


    /**
     * The native methods below are provided by the libraries loaded in the static block. Those
     * marked static take no activity instance.
     */
    public native void NativeCallback_ExistQuestionnaire();
    public native void NativeCallback_QuestionnaireSuccess();

    public native void NativeCallback_GetBBSNoticeNum(int count);

    /**
     * Used by InitializeSettingsPreferences as the starting values, together with
     * NativeCallback_GetResolutionScale.
     */
    public native int NativeCallback_GetPerformanceLevel();
    
    public native float NativeCallback_GetResolutionScale();
    
    /**
     * Called in onCreate and AppInitialStartup, and decides both the command-line source and how
     * expansion versions are chosen.
     */
    public native boolean NativeCallback_IsShippingBuild();

    /** Map input to java Initialize call */
    public native boolean NativeCallback_Initialize(int surfaceWidth, int surfaceHeight, float screenDiagonal, boolean bTrueMultiTouch);


    public native void NativeCallback_LanguageSet(String Language);
    /**
     * Called with true when pausing and false when resuming; a false reply ends the process.
     */
    public native boolean NativeCallback_InterruptionChanged(boolean bPause);

    public native void NativeCallback_SetSystemInfo(int Brightness, int MemAvail, int MemTotal);

    public native String NativeCallback_GetGameName();

    /** Return whether OpenGL was reset */
    public native boolean NativeCallback_SystemStats(long MemAvail, float DPIScale);

    /** Main thread running cleanup code */
    public native void NativeCallback_Cleanup();

    public native void NativeCallback_DebugfLog(String Text);

    /**
     * Sent each time surfaceChanged sees a wider surface.
     */
    public native void NativeCallback_PostInitUpdate(int surfaceWidth, int surfaceHeight);

    /**
     * Receives the navigation-visibility value computed as in onResume.
     */
    public native void NativeCallback_KeyPadChange(boolean bKeyboardHidden);

    public native void NativeCallback_NetworkUpdate(boolean OnWifi, boolean FullConnectivity);
    public native boolean NativeCallback_JoystickButtonEvent(int DeviceId, int Action, int KeyCode, long Timestamp);
    public native boolean NativeCallback_JoystickAxisEvent(int DeviceId, int Action, int KeyCode, float Value, long Timestamp);

    public native boolean NativeCallback_KeyboardEvent(int DeviceId, int Action, int KeyCode, int UnicodeChar);

    /**
     * Receives touch actions with pointer-down and pointer-up already mapped to DOWN and UP.
     */
    public native boolean NativeCallback_InputEvent(int ActionCode, int X, int Y, int PointerId, long Timestamp);

    public native void NativeCallback_KeyboardFinished(String Text);    
    /**
     * Called from surfaceCreated whenever there is no EGL context; its result decides whether a
     * surface is created.
     */
    public native boolean NativeCallback_InitEGLCallback();
    public native void NativeCallback_EGLContextRecreated();
    public native void NativeCallback_HandleBackButtonPressed();
    public native void NativeCallback_AppNonNotificationLaunch();
    public native void NativeCallback_NotificationLaunchInfo(String Message, String [] Keys, String[] Params, boolean bLocalLaunch);
    public native void NativeCallback_ProcessProductList(int Count, String[] ProductIDs, String[] Titles, String[] Descriptions, String[] Prices);
    public native void NativeCallback_PurchaseComplete(boolean bSuccess, String ProductID, String OrderID);
    public native void NativeCallback_SpecifyExternalZ(String Options);
    public native void NativeCallback_UserLoggedIn(String UserID, String Token);
    /**
     * Receives the text from the input dialogs, with "" on cancel.
     */
    public native void NativeCallback_UserInputDone(String Value, String ExecFunc);
    /**
     * Sent when a non-looping movie completes, or from MovieError when the game movie player
     * exists.
     */
    public native void NativeCallback_MovieFinished();
    public native void NativeCallback_OnPopKeyBoadFinish(float ret);

    public static native void NativeCallback_UpdatePerformanceSettings(int performance, float scale);

    public static native void NativeCallback_ProcessReveiveResponse( int HTTPResponseCode, int RequestSerial, int Timeout);
    public static native void NativeCallback_ProcessHttpResponse(int RequestSerial, String[] Names, String[] Values, byte[] Content, int ResponseCode);
    public static native String NativeCallback_PhoneHomeGetURL();
    public static native int NativeCallback_GetEngineVersion();
    // Called when we get a status update on the user
    public native void NativeCallback_GetUserStatusComplete( int Complete, int InvAStatus, int InvBStatus);

    /**
     * Per-device input state cached by device ID. It holds the last value of each joystick axis,
     * whether each changed on the last motion event, and which game keys are held.
     */
    private static class InputDeviceState {

        /**
         * The axis arrays run in parallel: mAxes holds the axis IDs, and the same index in
         * mAxisValues and mAxisUpdated holds that axis's last value and change flag.
         */
        private final InputDevice mDevice;
        private final int[]  mAxes;
        private final float[] mAxisValues;
        private final boolean[] mAxisUpdated;
        private final SparseIntArray  mKeys;

        /**
         * Two passes over the motion ranges: one counts the joystick-class ranges to size the
         * arrays, and the other fills in their axis IDs. Below API 12 the device gets no axes.
         */
        public InputDeviceState(InputDevice device) {
            mDevice = device;

            // Stays 0 below API 12.
            int numAxes = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                for (InputDevice.MotionRange range : device.getMotionRanges()) {
                    if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                        numAxes += 1;
                    }
                }
            }
            
            // All three arrays have one slot per joystick axis; values start at 0 and flags at
            // false.
            mAxes = new int[numAxes];
            mAxisValues = new float[numAxes];
            mAxisUpdated = new boolean[numAxes];
            
            // Fills in the axis IDs in the same order as the counting pass.
            int i = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                for (InputDevice.MotionRange range : device.getMotionRanges()) {
                    if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                        mAxes[i++] = range.getAxis();
                    }
                }
            }
            
            // Maps key code to 1 while held and 0 after release.
            mKeys = new SparseIntArray();
        }

        /**
         * Name, ID and axis count, logged when the device is first seen.
         */
        public String ShowDeviceInfo() {
            StringBuilder sb = new StringBuilder();
            sb.append("name : ").append(mDevice.getName()).append("\n");
            sb.append("  id : ").append(mDevice.getId()).append("\n");
            sb.append("axes : ").append(mAxes.length).append("\n");
            return sb.toString();
        }
        
        /**
         * Returns the device given to the constructor.
         */
        public InputDevice getDevice() {
            return mDevice;
        }
        
        public int getAxisCount() {
            return mAxes.length;
        }
        
        /**
         * Index-based accessors: indexes run from 0 to getAxisCount() - 1, and an index outside
         * that range throws.
         */
        public int getAxis(int axisIndex) {
            return mAxes[axisIndex];
        }
        
        public boolean getAxisUpdated(int axisIndex) {
            return mAxisUpdated[axisIndex];
        }
        
        public float getAxisValue(int axisIndex) {
            return mAxisValues[axisIndex];
        }
        
        /**
         * Keys are reached by index in the sparse array's key order.
         */
        public int getKeyCount() {
            return mKeys.size();
        }
        
        /**
         * Returns the key code at that index.
         */
        public int getKeyCode(int keyIndex) {
            return mKeys.keyAt(keyIndex);
        }
        
        public boolean isKeyPressed(int keyIndex) {
            return mKeys.valueAt(keyIndex) != 0;
        }
        
        /**
         * Returns false for keys that are not game keys, and the caller then sends them as
         * keyboard input. Game keys return true even on auto-repeat, so each repeat still becomes
         * a joystick button event.
         */
        public boolean onKeyDown(KeyEvent event) {
            Logger.LogOut("MainGameActivity KeyBoard: onKeyDown1 " + event);
            
        	final int keyCode = event.getKeyCode();
            // Non-game keys leave the key map unchanged.
            if (!isGameKey(keyCode)) {
                return false;
            }

            // Only the first press is recorded; repeats leave the entry as it is.
            if (event.getRepeatCount() == 0) {
                
                mKeys.put(keyCode, 1);
            }
            
            return true;
        }
             
        /**
         * Same game-key test as onKeyDown. A release marks the key 0 only if the key was seen
         * before.
         */
        public boolean onKeyUp(KeyEvent event) {
            final int keyCode = event.getKeyCode();
            if (!isGameKey(keyCode)) {
                return false;
            }

            // A negative index means the key was never recorded, so nothing is added.
            int index = mKeys.indexOfKey(keyCode);
            
            if (index >= 0) {
                mKeys.put(keyCode, 0);
            }
            
            return true;
        }
        
        /**
         * Compares each axis with its last value and sets the change flag. Values start at 0, so
         * an axis resting at 0 on the first event counts as unchanged. Always returns true.
         */
        public boolean onJoystickMotion(MotionEvent event) {
            for (int i = 0; i < mAxes.length; i++) {
                final int axis = mAxes[i];
                final float value = event.getAxisValue(axis);
                final float oldValue = mAxisValues[i];
                // Equal values clear the flag, so dispatchGenericMotionEvent sends only changed
                // axes.
                if (oldValue == value) {
                    mAxisUpdated[i] = false;
                }
                else {
                
                    mAxisValues[i] = value;
                    mAxisUpdated[i] = true;
                }
            }
            
            // Always true, so joystick moves with a known state are always consumed.
            return true;
        }

        /**
         * D-pad directions and centre always count. On API 12 and later, any gamepad button counts
         * too; below that, other keys do not.
         */
        private static boolean isGameKey(int keyCode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return true;
                default:
                    // KeyEvent.isGamepadButton is only called on API 12 and later.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? KeyEvent.isGamepadButton(keyCode) : false;
            }
        }
    }
}
