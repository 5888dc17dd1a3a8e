/*
 * Runs the game engine inside an Android activity. onCreate picks the largest listed content
 * resolution that fits the screen, derives a scale and centring offset from it, and sets up
 * storage folders under /sdcard/android/data/<package>. A background download fetches the content
 * packs for that resolution into the data folder, and afterDownload then builds and shows the GL
 * surface view. Static helpers work through the single instance stored in onCreate: they resolve
 * file names against assets or absolute paths, send SMS with a status that callers can poll, and
 * show dialogs posted to the UI thread. Failures go to processException, which logs the stack
 * trace and shows it in a popup.
 */
package ru.norrivik.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps per-activity layout state (chosen resolution, scale, offsets, view, canvas) next to static
 * state that the static helpers share through the instance field.
 */
public class EngineActivity extends Activity
{
    /**
     * Holds a screen or content size in landscape order, so 480x800 and 800x480 give equal
     * objects; the no-argument constructor leaves both sides at 0.
     */
    protected class Resolution
    {
    	public Resolution()
    	{
    	}
    	
    	public Resolution(int x, int y)
    	{
    		// Larger side goes to X and smaller to Y: new Resolution(480, 800) gives X=800, Y=480.
    		X = Math.max(x, y);
    		Y = Math.min(x, y);
    	}
    	
    	public boolean equals(Object o)
    	{
    		if (o instanceof Resolution)
    		{
    			Resolution r = (Resolution)o;
    			return X == r.X && Y == r.Y;
    		}
    		
    		// A non-Resolution argument falls back to identity comparison, which cannot match this
    		// object, so the result is false.
    		return super.equals(o);
    	}
    	
    	public int X;
    	public int Y;
    }
    
    public static final String getAppPathOnSDCard()
    {
        // Set in onCreate; stays null until the first onCreate has run.
        return mAppPathOnSDCard;
    }

    public static AssetManager getAssetManager()
    {
        // Reaches resources through the static instance, so it needs onCreate to have stored it
        // first.
        return getInstance().getResources().getAssets();
    }
    
    public static Canvas getCanvas()
    {
    	return getInstance().m_canvas;
    }
    
    public static Context getContext()
    {
      return instance;
    }
    
    public static final String getDataFolder()
    {
        return mDataFolder;
    }
    
    /**
     * Lists a directory either on the file system (leading "/") or inside the APK assets under
     * "raw". It returns null when the listing fails.
     */
    public static String[]getDirectoryContent(String fileName)
    {
        String[]res = null;
    	if (fileName.startsWith("/"))
    	{
    		// Absolute paths outside /data/ and /sdcard/ are treated as relative to the shared
    		// directory: "/saves" becomes mSharedDirectoryPath + "/saves".
    		if (!fileName.startsWith("/data/") && !fileName.startsWith("/sdcard/")) fileName = EngineActivity.getSharedDirectoryPath() + fileName;
        	File dir = new File(fileName);
        	// File.list gives null when the path is not a readable directory.
        	res = dir.list();
        }
    	else
    	{
    		// Asset paths get the "raw/" prefix unless they already start with "raw": "sounds"
    		// becomes "raw/sounds".
    		if (!fileName.startsWith("raw")) fileName = "raw/" + fileName;
            try
            {
            	res = EngineActivity.getAssetManager().list(fileName);
            	
            }catch(IOException ex)
            {
                // The error is reported and res stays null.
                EngineActivity.processException("openFile", ex);
            }
        }
    	return res;
    }

    private static final String getFileExtension(String fileName)
    {
        // Takes the text after the last dot: "a.b.pack" gives "pack", and "readme" gives "".
        int dotPlace = fileName.lastIndexOf('.');
        if (dotPlace >= 0) return fileName.substring(dotPlace + 1);
        return "";
    }

    public static String getFileNameWithoutExtension(String fileName)
    {
    	int index = fileName.lastIndexOf('.');
    	// A dot at index 0 or as the last character does not count as an extension separator:
    	// "music_en.pack" gives "music_en", while ".pack", "file." and "file" all give "".
    	if (index > 0 && index <= fileName.length() - 2 ) 
    	{
    	    return fileName.substring(0, index);
    	}
    	
    	return "";
    }
    
    public static EngineActivity getInstance()
    {
    	return instance;
    }
    
    public static String getSharedDirectoryPath()
    {
    	return mSharedDirectoryPath;
    }

    /**
     * Renders the full trace into a string so it can go to both the log and the popup.
     */
    public static final String getStackTrace(Throwable throwable)
    {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }

    public static String getTmpFolder()
    {
        // Created lazily on first use; the directory tree is made before the path is cached.
        if (mTmpFolder == null)
        {
            String dir = getAppPathOnSDCard() + "/tmp/";
            new File(dir).mkdirs();
            mTmpFolder = dir;
        }

        return mTmpFolder;
    }

    public static boolean isFile(AssetManager am, String fileName)
    {
        try
        {
        	// Absolute paths under /data/ or /sdcard/ are checked on the file system and never
        	// looked up in assets.
        	if (fileName.startsWith("/data/") || fileName.startsWith("/sdcard/")) //full path
        	{
        		File f = new File(fileName);
        		return f.isFile();
        	}
        	
        	if (!fileName.startsWith("raw")) fileName = "raw/" + fileName;
            // Asset existence is tested by opening the asset; a missing asset throws IOException,
            // which becomes false.
            InputStream stream = am.open(fileName, AssetManager.ACCESS_BUFFER);
            if (stream != null)
            {
                stream.close();
                return true;
            }
        }
        catch (IOException ex)
        {
            return false;
        }

        return false;
    }
    
    public static boolean isFile(String fileName)
    {
    	return isFile(getAssetManager(), fileName);
    }

    public static void logHeap()
    {
        // Native heap figures are converted from bytes to megabytes as doubles.
        double allocated = Debug.getNativeHeapAllocatedSize() / 1048576.0;
        double available = Debug.getNativeHeapSize() / 1048576.0;
        double free = Debug.getNativeHeapFreeSize() / 1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d("gettings", "debug. =================================");
        Log.d("gettings", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        // These Runtime figures use long division, so they are whole megabytes before formatting,
        // for example "12.00".
        Log.d("gettings", "debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory() / 1048576L) + "MB of " + df.format(Runtime.getRuntime().maxMemory() / 1048576L) + "MB (" + df.format(Runtime.getRuntime().freeMemory() / 1048576L) + "MB free)");
    }

    public static InputStream openFile(String aFile)
    {
    	Log.i("openFile", aFile );
        try
        {
        	// A full path is opened directly from the file system, skipping the asset and
        	// localisation lookup.
        	if (aFile.startsWith("/data/") || aFile.startsWith("/sdcard/")) //full path
        	{
        		// Paths outside /data/data are lowercased before opening.
        		if (!aFile.startsWith("/data/data")) aFile = aFile.toLowerCase();
                return new FileInputStream(aFile);
            }

            // localize
        	if (!aFile.startsWith("raw")) aFile = "raw/" + aFile;
            // Asset names are lowercased after "raw/" is added, so callers may pass any case.
            aFile = aFile.toLowerCase();
    		String language = EngineActivity.getInstance().getResources().getConfiguration().locale.getLanguage();
    		AssetManager assetManager = EngineActivity.getAssetManager();
            
            // Files under data/ are first looked for in a per-language folder: "data/level1.bin"
            // with language "ru" becomes "raw/data/level1.bin" and is tried first as
            // "raw/data_ru/level1.bin".
            if (aFile.startsWith("raw/data/"))
            {
            	StringBuffer sb = new StringBuffer(aFile.length() + 3);
            	sb.append("raw/data_");
            	sb.append(language);
            	sb.append("/");
            	sb.append(aFile.substring("raw/data/".length()));
            	String localizedFileName = sb.toString();

            	// A missing localised copy throws IOException, which is swallowed so the lookup
            	// falls through to the default asset path.
            	try
            	{
                    InputStream stream = assetManager.open(localizedFileName, AssetManager.ACCESS_BUFFER);
                    if (stream != null)
                    {
                    	Log.i("openFile", "opened " + localizedFileName);
                        return stream;
                    } 
            	}
            	catch (IOException ex){}
            }

            // use the default
            InputStream stream = assetManager.open(aFile, AssetManager.ACCESS_BUFFER);
            return stream;
        }catch(IOException ex)
        {
            // On failure the error is reported and the caller gets null.
            processException("openFile", ex);
        }

        return null;
    }
    
    public static void openWebPage(final String url)
    {
    	try
    	{
    		// The browser intent is started from a new thread, and the URL is logged first.
    		Thread t = new Thread(new Runnable() {
                public void run()
                {
                	Log.d("engineActivity", "goto url:" + url);
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    EngineActivity.getInstance().startActivity(myIntent);
                }
            });
    		t.start();
    	}catch(Exception ex)
        {
            processException(ex);
        } 
    }

    public static void processException(Exception ex) 
    {
        processException(null, ex);
    }
    
    public static void processException(String processName, Exception ex)
    {
        // Pending stdout output is flushed so it comes before the error log entry.
        System.out.flush();
        Log.e(processName == null ? "error" : processName, getStackTrace(ex));

        // Show a popup if we can; it is built on the UI thread, whichever thread failed
        final EngineActivity ea = EngineActivity.getInstance();
        // Before the first onCreate there is no instance, so the error is only logged; otherwise
        // the popup is built on the UI thread, whichever thread failed.
        if (ea != null)
        {
            final String trace = getStackTrace(ex);
            ea.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ea.showMessage(trace);
                }
            });
        }
    }

    public static int sendSMS(String phoneNumber, String message)
    {
        String SENT = "SMS_SENT";
        
        // Picks a fresh id in 1..999999 that is not already in mSms, so every send has its own
        // status slot and its own broadcast action.
        int idG = mRnd.nextInt(1000000);
        while (mSms.containsKey(idG) || idG <= 0) idG = mRnd.nextInt(1000000);
        final int id = idG;
        // -1000 marks the send as pending until the sent broadcast delivers a result code. If
        // sending throws, the entry keeps this value.
        mSms.put(id, -1000);
        
        try
        {
            // Appending the id to the action means each receiver hears only the result of its own
            // message.
            Intent sendIntent = new Intent(SENT + id);
            PendingIntent sentPI = PendingIntent.getBroadcast(EngineActivity.getInstance(), 0, sendIntent, 0);
            EngineActivity.getInstance().registerReceiver(new BroadcastReceiver()
            {
               @Override
               public void onReceive(Context context, Intent intent)
               {
                 int code = getResultCode();  // Activity.RESULT_OK  == -1 
                 // Replaces the pending marker with the result code from the sent broadcast, where
                 // getSmsStatus can read it.
                 mSms.put(id, code);
                 Log.d("engine", "sms (" + id + ") send " + code);
                 // The receiver unregisters itself after the first result, so one registration
                 // serves one message.
                 EngineActivity.getInstance().unregisterReceiver(this);
               }
            },
            new IntentFilter(SENT + id));  
   
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, null, message, sentPI, null);
            Log.d("engine", "try to send sms " + id + " (" + message + ") to " + phoneNumber);
            // Blocks the calling thread for three seconds after handing the message to SmsManager.
            Thread.sleep(3000);
        }catch(Exception ex)
        {
            processException("sendSms", ex);
        }
        
        // The id comes back even when sending failed, so callers track the outcome only through
        // getSmsStatus.
        return id;
    }
    
    public static int getSmsStatus(int id)
    {
    	// Unknown ids log an error and return 1. Known ids return -1000 while the send is pending,
    	// or else the broadcast result code.
    	Integer val = mSms.get(id);
    	if (val == null)
    	{
    		Log.e("engine", "invalid sms id " + id);
    		return 1;
    	}else
    	{
    		return val;
    	}
    }
    
    public static void showInputDialog(final String title, final String hint, final String message, final String okCaption, final String cancelCaption, final String defaultText)
    {
    	// The dialog is built on the thread that owns mHandler, so callers on other threads can
    	// use this method.
    	getInstance().mHandler.post(new Runnable()
    	{
    		public void run()
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
                final EditText textInputWidget = new EditText(getInstance());
                builder.setView(textInputWidget);
                // Typed input is limited to 8 characters.
                textInputWidget.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
                
                // One listener serves both buttons. whichButton tells them apart when the renderer
                // receives the event.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	if (EngineActivity.getInstance().mView != null)
                    	{
                    		// The answer reaches the game only if a view exists; without one the
                    		// click is dropped.
                    		EngineActivity.getInstance().mView.mRenderer.addInputEvent(new EngineRenderer.InputDialogEvent(whichButton, textInputWidget.getText().toString()));
                    	}
                    }
                };

                // Empty strings are turned into null so the builder leaves that title, message or
                // button out.
                builder.setTitle((title != null && title.length() > 0) ? title : null);
                builder.setMessage((message != null && message.length() > 0) ? message : null);
                builder.setPositiveButton((okCaption != null && okCaption.length() > 0) ? okCaption : null, onClick);
                builder.setNegativeButton((cancelCaption != null && cancelCaption.length() > 0) ? cancelCaption : null, onClick);
                
                textInputWidget.setHint((hint != null && hint.length() > 0) ? hint : null);
                textInputWidget.setText((defaultText != null && defaultText.length() > 0) ? defaultText : null);
                
                AlertDialog textInputDialog = builder.create();
                textInputDialog.show();
                // Pre-selects the default text so that typing replaces it.
                textInputWidget.selectAll();
                textInputWidget.requestFocus();
    		}
    	});
    }

    /**
     * Status per SMS id, keyed by the ids from sendSMS. It is written by broadcast receivers and
     * read by getSmsStatus, so access is synchronized.
     */
    private static Map<Integer, Integer> mSms = Collections.synchronizedMap(new HashMap<Integer, Integer>(3));
    private static Random mRnd = new Random();
    /**
     * Size of both the stream buffers and the read chunk used for downloads.
     */
    static final int BUFFER_SIZE = 8192;
    /**
     * The abort dialog currently shown, or null. It lets abort show one dialog at a time.
     */
    static AlertDialog abortDialog = null;
    public static String infoText = "";

    private static String mAppPathOnSDCard;
    protected static String mDataFolder;
    private static String mSharedDirectoryPath;
    /**
     * Chosen content resolution as "WxH", for example "800x480". It selects download URLs and
     * names the data folder.
     */
    private static String mResolution;
    
    /**
     * Set at the start of onCreate. All static helpers reach the activity through it.
     */
    private static EngineActivity instance;
    
    public static void abort(final String msg, final String title)
    {
    	getInstance().mHandler.post(new Runnable()
    	{
    		public void run()
    		{
    			// While an abort dialog is open, later abort calls are dropped along with their
    			// messages.
    			if (abortDialog == null)
    			{
    	            abortDialog = new AlertDialog.Builder(EngineActivity.getInstance()).create();
    	            abortDialog.setTitle(title);
    	            abortDialog.setMessage(msg);
    	            abortDialog.setButton("Hide", new DialogInterface.OnClickListener()
    	            {
    	                public void onClick(DialogInterface dialog, int which)
    	                { 
    	                	// Clearing the field first lets the next abort call show a new dialog.
    	                	abortDialog = null;
    	                	dialog.dismiss();
    	                    if (EngineActivity.getInstance().mView != null && EngineActivity.getInstance().mView.mRenderer != null)
    	                    {
    	                        // Hiding the dialog returns the renderer to the Render state when
    	                        // a renderer exists.
    	                        EngineActivity.getInstance().mView.mRenderer.setState(EngineRenderer.EState.Render);
    	                    }
    	                }
    	            });
    	            abortDialog.show();
    			}
    		}
    	});
    }
    
    public static void setInfoText(final String msg)
    {
    	infoText = msg;
    }
    
    EngineGLSurfaceView mView;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so posted
     * runnables run on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Letterbox offsets in screen pixels that centre the scaled game area; computed in onCreate.
     */
    protected float m_displace_x = 0;
    protected float m_displace_y = 0;
    protected float m_scale = 1;
    /**
     * Content resolution chosen in onCreate, or the screen size itself when no listed resolution
     * fits.
     */
    protected Resolution m_gameResolution;
    private static String mTmpFolder = null;
    private Canvas m_canvas; 

    
    public void afterDownload()
    {
        // Runs on the handler thread once every needed file has downloaded, and switches to the
        // game view.
        runGame();
    }
    
    public String getDestinationFileName(String resFileName)
    {
    	// Downloads land in the resolution-specific data folder, for example "<app
    	// path>/data/800x480/music_en.pack".
    	return getDataFolder() + resFileName;
    }
    
    public float getDisplaceX()
    {
    	return m_displace_x;
    }
    
    public float getDisplaceY()
    {
    	return m_displace_y;
    }
    
    public ProgressBar getDownloadProgressBar()
    {
    	// Returns null here; runDownload checks for null only when resetting progress.
    	return null;
    }
    
    public TextView getDownloadProgressTxt()
    {
    	return null;
    }
    
    public String getDownloadTxt(String resFileName)
    {
    	// Label shown while a file downloads, for example the "downloading" string followed by the
    	// file name.
    	String downloadingMsg = getString(R.string.downloading);
    	return downloadingMsg + " " + resFileName;
    }

    protected String getLibraryName()
    {
        return "EngineAndroid";
    }
    
    public Resolution getResolution()
    {
    	return m_gameResolution;
    }
    
    public float getScale()
    {
    	return m_scale;
    }
    
    public EngineGLSurfaceView getView()
    {
    	return mView;
    }

    /**
     * Decides whether a download URL must be fetched now. It returns true only when the URL
     * belongs to the chosen resolution, the file is not yet in the data folder, and it is not a
     * language pack for another language.
     */
    private boolean isNeedFile(String curLanguage, String fileName)
    {
        try
        {
        	// The URL must contain the chosen resolution as a path segment, for example
        	// "/800x480/".
        	if (!fileName.contains("/" + mResolution + "/")) return false;
            int p = fileName.lastIndexOf('/');
            String resName = fileName.substring(p + 1);

            String destination = getDestinationFileName(resName);
            File f = new File(destination);
            if (!f.exists())
            {
            	String ffn = f.getName();
                // A ".pack" file whose base name ends in "_xx" is a language pack: with language
                // "ru", "music_en.pack" is skipped and "music_ru.pack" is downloaded.
                String fn = getFileNameWithoutExtension(ffn);
                // language-specific pack of another language
                if (fn.length() > 2 && fn.charAt(fn.length() - 3) == '_' && 0 == getFileExtension(ffn).compareToIgnoreCase("pack") && !fn.endsWith(curLanguage))
                {
            		return false;
            	}

            	Log.v("engine", "Need to download file " + destination);
                return true;
            }
        }
        catch (Exception ex)
        {
            // Errors are reported and the file counts as not needed.
            EngineActivity.processException("isNeedFile", ex);
        }

        return false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            Log.v("engine", "onConfigurationChanged() " + newConfig.toString());
            super.onConfigurationChanged(newConfig);
            // Only an existing view is replaced, so a change during loading leaves the download
            // screen in place.
            if (mView != null)
            {
                mView = new EngineGLSurfaceView(this);
                Log.v("", "setContentView(mView)");
                setContentView(mView);
                mView.requestFocus();
                // The new view is paused at once if the renderer is paused, so it matches the
                // renderer state.
                if(EngineRenderer.getInstance().isPaused()) mView.onPause();
            }
        }catch(Exception ex)
        {
            processException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	try
    	{
            // Stored before anything else, because the static helpers used below, such as
            // getInstance(), rely on it.
            instance = this;
            Log.v("engine", "onCreate()");
            super.onCreate(savedInstanceState);

            // The resolution and folder setup runs only while no game view exists.
            if (mView == null)
            {
            	WindowManager wm = getInstance().getWindowManager();
            	Display d = wm.getDefaultDisplay();
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                String language = configuration.locale.getLanguage();
                Log.v("java", "language:" + language);
                
                
                String[]urls = resources.getStringArray(R.array.urls);
                // Takes the first "/<digits>x<digits>/" segment of each URL as that file's content
                // resolution.
                Pattern p = Pattern.compile("\\/(\\d+)x(\\d+)\\/");
                List<Resolution>resolutions = new ArrayList<Resolution>();
                
                for(int i = 0; i < urls.length; i++)
                {
                	String file = urls[i];
                	Matcher m = p.matcher(file);
                	
                	// A URL without a resolution segment aborts the whole setup, and
                	// processException reports it.
                	if(!m.find()) throw new Exception("Invalid resolution!");
                	
                	String xs = m.group(1);
                	String ys = m.group(2);

                	int x = Integer.parseInt(xs);
                	int y = Integer.parseInt(ys);
                	
                	Resolution r = new Resolution(x, y);
                	// Uses Resolution.equals, so the same size listed twice, in either order, is
                	// kept once.
                	if (!resolutions.contains(r))
                	{
                		resolutions.add(r);
                	}
                }

                // Screen size in landscape order, matching how Resolution stores sizes.
                int w = Math.max(d.getWidth(), d.getHeight());
                int h = Math.min(d.getWidth(), d.getHeight());
                
                this.m_gameResolution = null;
                // Picks the largest listed size that fits the screen. With a 854x480 screen and
                // the list 480x320, 800x480, 1024x600, the size 1024x600 is too big and 800x480 is
                // taken; 480x320 then fails the larger-or-equal test and does not replace it.
                for (int i = resolutions.size() - 1; i >= 0; --i)
                {
                	Resolution r = resolutions.get(i);
                	if (r.X <= w && r.Y <= h)
                	{
                		if (this.m_gameResolution == null || this.m_gameResolution.X <= r.X && this.m_gameResolution.Y <= r.Y)
                		{
                			this.m_gameResolution = r;
                		}
                	}
                }

                // No listed size fits, so the game runs at the screen's own size with scale 1.
                if (m_gameResolution == null) m_gameResolution = new Resolution(w, h);

                // Uniform scale that fits the game area into the screen, with the leftover split
                // evenly. For 854x480 and 800x480 the scale is min(1.0675, 1) = 1, displace_x =
                // (854 - 800) / 2 = 27 and displace_y = 0.
                this.m_scale = Math.min(w / (float)this.m_gameResolution.X, h / (float)this.m_gameResolution.Y);
                this.m_displace_x += (w - this.m_gameResolution.X * this.m_scale) / 2;
                this.m_displace_y += (h - this.m_gameResolution.Y * this.m_scale) / 2;

                // From here w and h hold the game size, not the screen size.
                w = this.m_gameResolution.X;
                h = this.m_gameResolution.Y;
                mResolution =  w + "x" + h;
                mAppPathOnSDCard = "/sdcard/android/data/" + getInstance().getPackageName().toLowerCase();

                // Internal app storage is preferred for shared data, with a folder on external
                // storage as fallback.
                if (getFilesDir() != null)
                {
                	mSharedDirectoryPath = getFilesDir().getAbsolutePath();
                }
                else
                {
                	mSharedDirectoryPath = getAppPathOnSDCard() + "/save/";
                }

                new File(mSharedDirectoryPath).mkdirs();

                // The data folder depends on mResolution, so it must come after the resolution is
                // chosen.
                mDataFolder = getAppPathOnSDCard() + "/data/" + mResolution + "/";
                new File(mDataFolder).mkdirs();
            }
    	} catch (Exception ex){ processException("onCreate", ex);}
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            Log.v("engine", "onDestroy()");
            super.onDestroy();
        }catch(Exception ex)
        {
            processException("runGame", ex);
        }finally
        {
            System.out.flush();
            Log.v("engine", "onDestroy() - done");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        
        // Returning false for volume keys leaves them to the system.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
        {
        	return false;
        }
        
    	try
    	{
            switch (keyCode)
            {
                // HOME or BACK while no game view exists, that is during loading, asks to confirm
                // quitting instead of passing the key on.
                case KeyEvent.KEYCODE_HOME:
                {
                    Log.v("keyboard", "KeyEvent.KEYCODE_HOME");
                    if (mView == null)
                    {
                        showMessageAndQuitYesNo(getString(R.string.QuitDuringLoading));
                        return false;
                    }
                }
                break;

                case KeyEvent.KEYCODE_BACK:
                {
                    Log.v("keyboard", "KeyEvent.KEYCODE_BACK");
                    if (mView == null)
                    {
                        showMessageAndQuitYesNo(getString(R.string.QuitDuringLoading));
                        return false;
                    }
                }
                break;
            }

            // Every other key is queued for the renderer.
            if (mView != null)
            {
                mView.mRenderer.addKeyPressed(keyCode);
            }

            // For keys with no character, getUnicodeChar is 0 and the logged char is the NUL
            // character.
            Log.d("keydown", "Code: " + keyCode + 
                ", char: " + Character.toString(Character.toChars(event.getUnicodeChar())[0]) +
                ", UNI: " + event.getUnicodeChar() +
                ", NUMBER: " + event.getNumber() +
                ", SCAN: " + event.getScanCode() +
                ", CHARS: " + event.getCharacters() +
                ", DISPLAY: " + event.getDisplayLabel());
    	}catch(Exception ex)
    	{
    		EngineActivity.processException("onKeyDown", ex);
    	}
        
        // Keys that reach here count as handled.
        return result;
    }

    @Override
    protected void onPause()
    {
        try
        {
            Log.d("engine", "onPause");
            super.onPause();
            if (mView != null)
            {
                // The GL view is paused after the activity so rendering stops with it.
                mView.onPause();
            }
            // The screen state is only logged here.
            if (ScreenReceiver.wasScreenOn)
            {
            	Log.d("engine", "SCREEN was ON");
            }
            else
            {
            	Log.d("engine", "SCREEN was OFF");
            }
        }catch(Exception ex)
        {
            processException(ex);
        }finally
        {
            System.out.flush();
            Log.d("engine", "onPause - done");
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            Log.d("engine", "onResume");
            super.onResume();

            // Each resume builds a fresh game view through runGame, then resumes it.
            runGame();
            if (mView != null)
            {
                mView.onResume();
            }
        }catch(Exception ex)
        {
            processException(ex);
        }finally
        {
            System.out.flush();
            Log.d("engine", "onResume - done");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            super.onSaveInstanceState(outState);
            Log.d("engine", "onSaveInstanceState");
        }catch(Exception ex)
        {
            processException(ex);
        }
    }

    @Override
    protected void onStart()
    {
        try
        {
            Log.v("engine", "onStart");
            super.onStart();
        }catch(Exception ex)
        {
            processException(ex);
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            Log.d("engine", "onStop");
            super.onStop();
        }catch(Exception ex)
        {
            processException(ex);
        }
    }

    public void preDownload()
	{
    	// Starts the download straight away.
    	runDownload();
	}

    public void runDownload()
    {
    	// Downloads run on a worker thread named "1". UI updates are posted through mHandler, and
    	// the final step, success or failure, also goes through mHandler.
    	Thread t = new Thread(new Runnable()
    	{
        	private void downloadFile(final ProgressBar progressBar, final TextView progressTxt, URL url, final String resFileName) throws IOException, FileNotFoundException
        	{
        		mHandler.post(new Runnable()
        		{
        			public void run()
        			{
        				// Shows the name of the file being fetched.
        				progressTxt.setText(getDownloadTxt(resFileName));
        			}
        		});

        		URLConnection connection = url.openConnection();
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setInstanceFollowRedirects(true);
                // Reading the status code sends the request, so redirects have been handled by the
                // time it returns.
                int statuscode = httpConnection.getResponseCode();
                Log.v("engine", httpConnection.getResponseMessage());
                Log.v("engine", "code:" + statuscode); 

                // an unfollowed redirect leaves nothing to save, so the download fails
                if (statuscode == HttpURLConnection.HTTP_MOVED_TEMP || statuscode == HttpURLConnection.HTTP_MOVED_PERM || statuscode == HttpURLConnection.HTTP_SEE_OTHER || statuscode == 307)
                {
                    Log.v("engine", httpConnection.getResponseMessage());
                    throw new IOException("redirect not followed: " + statuscode);
                }

        		// Data is written to "<destination>.tmp" and renamed only after a complete read,
        		// so an interrupted download leaves no final file and isNeedFile asks for it again
        		// next time.
        		String destination = getDestinationFileName(resFileName);
    			String tmp = destination + ".tmp";

        		File fout = new File(tmp);
        		
                // Content length is -1 when the server does not send one; the progress bar maximum
                // takes it as is.
                int len = connection.getContentLength();
                progressBar.setMax(len);

                BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                fout.createNewFile();
                
                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(fout), BUFFER_SIZE);

                int downloaded = 0;
                byte[] data = new byte[BUFFER_SIZE];
                while(true)
                {
                    int x = in.read(data, 0, data.length);
                    if (x < 0) break;
                    bout.write(data, 0, x);
                    downloaded += x;

                    final int pos = downloaded;
            		// Each chunk posts the running byte count to the progress bar on the handler
            		// thread.
            		mHandler.post(new Runnable()
            		{
            			public void run()
            			{
            				progressBar.setProgress(pos);
            			}
            		});
                }

                bout.close();
                in.close();

                // Moves the finished temporary file to its final name in the data folder.
                fout.renameTo(new File(destination));
        	}
        	
            public void run()
            {
            	final ProgressBar progressBar = getDownloadProgressBar();
	    		final TextView progressTxt = getDownloadProgressTxt();
	    		
                try
                {
	    			mHandler.post(new Runnable()
	        		{
	        			public void run()
	        			{
	        	    		// Resets the progress bar on the handler thread when one is supplied.
	        	    		if (progressBar != null){progressBar.setProgress(0);}
	        			}
	        		});
	                Resources resources = getResources();
	                String[]urls = resources.getStringArray(R.array.urls);
	            	String language = resources.getConfiguration().locale.getLanguage();

	                // Files are fetched in the order of the URL array, and only those isNeedFile
	                // accepts.
	                for (int i = 0; i < urls.length; i++)
	                {
	                    String file = urls[i];
	                    if(isNeedFile(language, file))
	                    {
	                        int p = file.lastIndexOf('/');
	                        String resName = file.substring(p + 1);
	                        
	                        Log.v("engine", "downloading " + resName);
	                        Log.v("engine", "from " + file);

	                        downloadFile(progressBar, progressTxt, new URL(file), resName);
	                        Log.v("engine", "downloading " + resName + " done");
	                    }
	                }
	                
            		// Reached only when every needed file downloaded without an exception.
            		// afterDownload then runs on the handler thread.
            		mHandler.post(new Runnable()
            		{
            			public void run()
            			{
            				try
            				{
            					afterDownload();
            				}catch(Exception ex)
            				{
            				    processException(ex);
            				}
            			}
            		});
                }catch(Exception e)
                {
                	// The first failing download ends the loop; the user sees the
                	// connection-failed message and the activity closes when it is dismissed.
                	mHandler.post(new Runnable()
                	{
						public void run()
						{
							showMessageAndQuit(getString(R.string.ConnectionFailed));
						}
                	});
                }
            }
        }, "1");
        t.start();
    }

    public void runGame()
    {
        try
        {
        	Log.v("runGame", "mGLView = new EngineGLSurfaceView(this);");
            // A new view replaces any earlier one each time this runs.
            mView = new EngineGLSurfaceView(this);
            Log.v("runGame", "setContentView(mView)");
            setContentView(mView);
            mView.setVisibility(View.VISIBLE);
            mView.invalidate();
            mView.requestFocus();
        } catch (Exception ex) { processException("runGame", ex);}  
    	
    }
        
    public void setCanvas(Canvas c)
    {
    	m_canvas = c;
    }
        
    public void showMessage(String msg)
    {
        // Plain notice that closes on OK or cancel and leaves the activity running.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(msg);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            { 
                dialog.dismiss();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        	public void onCancel(DialogInterface dialog)
        	{
            	dialog.dismiss();
        	}
        });

        alertDialog.show();
    }

    public void showMessageAndQuit(String msg)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(msg);
        // OK and cancel both dismiss the dialog and finish the activity.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            { 
            	dialog.dismiss();
            	finish();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        	public void onCancel(DialogInterface dialog)
        	{
            	dialog.dismiss();
        		finish();
        	}
        });

        alertDialog.show();
    }
    
    public void showMessageAndQuitYesNo(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Ok finishes the activity and Cancel only closes the dialog.
        builder.setTitle(getString(R.string.app_name)).setMessage(msg).
        setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	finish();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	dialog.dismiss();
            }
        });
        builder.create().show();        
    }

    public void terminate()
    {
        finish();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
        // Sounds pause when the window loses focus and resume when it regains it, if a sound
        // manager exists.
        SoundManager sm = SoundManager.getInstance();
        
        if (sm != null)
        {
	        if (hasFocus)
	        {
	        	Log.e("engine", "onWindowFocusChanged - resumeSounds !" );
	        	sm.resumeAll();
	        }
	        else
	        {
	        	Log.e("engine", "onWindowFocusChanged - pauseSounds !" );
	        	sm.pauseAll();
	        }
        }
    }
}
