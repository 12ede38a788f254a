/*
 * Connects an app to a weighing scale through a native library. Open(File) opens the device path
 * natively and, unless weight reports are already coming in, switches the scale to auto mode.
 * Native code calls the static OPO_OnOPOModule with each report string, which updates one shared
 * WeightInfo and passes it to the latest listener. getInstance creates the instance, which
 * registers that callback, and if given a context starts a thread that each second tells native
 * ReadThread whether the app is in the foreground. Tare, zero and the other commands are plain
 * native calls.
 */
package ValneVex.ScalesOS;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * State is static, so it is shared across calls; the listener and a non-null context are replaced
 * on every getInstance call.
 */
public class ScalesSDK {


    final private  static String TAG = "ScalesSDK";

    /**
     * A null listener from getInstance stops reports from being forwarded.
     */
    static private  WeightChangedListener mWeightChangedListener = null;
    static private Context mContext = null;

   /**
    * Set true by the first report, and reset only by the constructor, which runs once; after that
    * Open(File) skips SetAutoMode.
    */
   static private boolean mNowAutoMode;
   /**
    * One object is reused, so listeners get the same instance each time, and values they hold on
    * to change with later reports.
    */
   static  private WeightInfo mWeightInfo;

    private ScalesSDK () {
        mNowAutoMode = false;
        mWeightInfo = new WeightInfo();
        // A nonzero result counts as success. The callback is registered once, here, whether or
        // not the first getInstance call supplies a listener; reports reach the latest listener.
        if ( SetModuleCallBack("ValneVex/ScalesOS/ScalesSDK") != 0 )
            Log.d(TAG, "SetModuleCallBack: OK");
        else
            Log.d(TAG, "SetModuleCallBack: Fail");
    }

    public static interface WeightChangedListener
    {
        void onWeightChanged(WeightInfo info);
    }

    /**
     * Returns true only when this app's process is in the list with an importance other than
     * foreground; if it is not listed, the result is false.
     */
    public static boolean isBackground(Context context) {
           ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(context.getPackageName())) {
                            if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    return true;
                                } else {
                                    return false;
                                }
                       }
                }
            return false;
         }

    static public  synchronized ScalesSDK getInstance(Context context, WeightChangedListener listener) {
        // These are set before the null check so the polling thread uses the latest context; a
        // null context keeps the one before it.
        if (context != null)
            mContext = context;
        mWeightChangedListener = listener;

        if(instance == null) {
            instance = new ScalesSDK();
            // The polling thread starts only if the first call has a context; a later call with a
            // context doesn't start one.
            if(context != null) {
                new Thread() {
                    public void run() {
                        while (true) {
                            try {
                                // An interrupt is printed and the loop keeps going.
                                sleep(1000);
                                // Passes true while the app is in the foreground.
                                ReadThread(!isBackground(mContext));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        }
        return instance;
    }


    private static ScalesSDK instance =null;

    // Invoked from native code with each new weight report
    static  private void OPO_OnOPOModule(String des)
    {
        if(mNowAutoMode == false)
            mNowAutoMode = true;

        mWeightInfo.update(des);
        if ( mWeightChangedListener != null )
            mWeightChangedListener.onWeightChanged(mWeightInfo);
    }

    private static native int SetModuleCallBack(String name);

    public native String OPOModuleSend( int port, int id, byte[] data, int timeout );

    private static native void ReadThread(boolean enable);



    public native  int Tare();

    public native int Zero();

    public native int PreTare(int kind);

    public native int ExitTare();

    public native int DownloadProgramme(String portName, String filePath);

    public native String GetResult();

    public native String ReadResultCache();

    public native int SetFactoryCallBack(String name);

    public native int Close();


    static private native int Open(String devName);

    private static native int SetAutoMode();

    public boolean Open(File f)
    {
        if(!f.canRead() || !f.canWrite()) {
            Log. e(TAG, "OpenFail: device not canRead not canWrite");
            return false;
        }

        // Zero from the native open means failure; any other value goes on.
        if( Open( f.getAbsolutePath() )  == 0 )
        {
            Log. e(TAG, "native open returns null");
            return false;
        }

        // Here only a positive result counts as success, unlike SetModuleCallBack, where any
        // nonzero result does.
        if(mNowAutoMode == false)
          return SetAutoMode() > 0 ;
        else
            return true;
    }

    public WeightInfo getWeightInfo() {
        // Returns the shared object that the callback keeps updating.
        return mWeightInfo;
    }

    static {
        // The printer class loads the same library.
        System.loadLibrary("oposcalessdk");
    }

    }
