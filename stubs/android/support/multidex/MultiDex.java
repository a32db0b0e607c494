// Stand-in for com.android.support:multidex, which no registry here serves. On API 21 and up the
// runtime loads every dex file itself, so install has nothing to do, as in the real library.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
