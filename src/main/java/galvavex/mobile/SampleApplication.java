package galvavex.mobile;

import android.app.Application;
import android.net.Uri;

/**
 * Shared fields used by more than one Activity; the log tags are fixed strings.
 */
public class SampleApplication extends Application {      //한 변수가 여러개 Activity에서 사용해야 할때 사용 하는 곳

    public static final String m_strLogTag = "PaySample";
    public static final String s_strLogTag = "PayACNTSample";

    public boolean b_type = false;
    public Uri m_uriResult;
}
