/*
 * Returns the app's private data directory as named by its ApplicationInfo.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;

final class StorageDirs
{
    static File getDataDir(Context context) {
        return new File(context.getApplicationInfo().dataDir);
    }
}
