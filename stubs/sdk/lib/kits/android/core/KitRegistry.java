// Stand-in for the SDK kit registry (not served by any registry): logs the kits the app registers.
package lib.kits.android.core;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class KitRegistry {

    public static void init(Context context, Object... kits) {
        Log.i("KitRegistry", context.getPackageName() + " registered " + Arrays.toString(kits));
    }
}
