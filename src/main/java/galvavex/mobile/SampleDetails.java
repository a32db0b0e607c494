/*
 * Application class that turns on multidex, keeps a static handle to itself and configures the
 * Universal Image Loader for the whole app. attachBaseContext runs before onCreate, so multidex
 * and the singleton are in place before the loader is set up. getDisplayOptions gives every caller
 * one shared, lazily built options object. showProgress forwards to whatever MainActivity has been
 * stored in mainActivity.
 */
package galvavex.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class SampleDetails extends MultiDexApplication {
    // Log Tag
    public static final String m_strLogTag = "PaySample";
    public static final String s_strLogTag = "PayACNTSample";

    public boolean b_type = false;
    public MainActivity mainActivity;
    public Uri m_uriResult;
    private DisplayImageOptions options;
    private static SampleDetails singleton;

    public static SampleDetails getInstance(){
        return singleton;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this); // Android Multidex Support
        // getInstance returns null until this line has run.
        singleton = this;
    }
    @Override
    public void onCreate() {

        super.onCreate();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        // Five loader threads, newest request first (LIFO), MD5-hashed disk cache file names, and
        // only one decoded size per image kept in memory.
        builder.threadPoolSize(5)
                .threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs(); // Remove for release app

        ImageLoader.getInstance().init(builder.build());
    }

    public void showProgress(boolean bShow) {
        // mainActivity is a public field assigned elsewhere; while it is null this call throws
        // NullPointerException.
        mainActivity.showProgress(bShow);
    }

    public DisplayImageOptions getDisplayOptions(){

        // Built on the first call and reused afterwards: RGB_565 bitmaps, no scaling, the launcher
        // icon on failure, and neither memory nor disk caching.
        if(options == null){
            options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.NONE)
                    .showImageOnFail(R.mipmap.ic_launcher)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .build();
        }
        return options;
    }
}
