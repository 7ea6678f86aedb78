/*
 * Wraps a Context for two package tasks: getVersionCode looks up an installed package's version
 * code, and exportRawResources joins numbered resources into one file.
 */
package com.quararex.tts.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class PackageHelper {
    private Context context = null;
    
    public PackageHelper(Context context) {
        this.context = context;
    }
    
    /**
     * Scans the installed packages in order; an entry without a versionName is skipped even when
     * its name matches. Returns -1 when nothing matches.
     */
    public final int getVersionCode(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo pi = packageInfos.get(i);
            
            if (pi.versionName == null) {
                continue;
            }
            
            if (pi.packageName.equals(packageName)) {
                return pi.versionCode;
            }
        }
        return -1;
    }
    
    /**
     * Appends the resources named namePrefix1, namePrefix2 and so on in order, stopping at the
     * first number with no resource. Example: with prefix part and resources part1, part2 and
     * part4, only part1 and part2 are written. The destination is created or truncated first, so
     * it ends up empty when part1 is absent.
     */
    public final void exportRawResources(String namePrefix, String resourceType, String destFileName) throws IOException {
        FileOutputStream out = new FileOutputStream(destFileName);
        
        int count = 0;
        int id = 0;
        try {
            do {
                ++count;
                id = context.getResources().getIdentifier(namePrefix + count, resourceType, context.getPackageName());
                if (id == 0) {
                    break;
                }
            
                InputStream in = context.getResources().openRawResource(id);
                try {
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                        out.flush();
                    }
                } finally {
                    in.close();
                }
            } while (true);
        } finally {
            out.close();
        }
    }
}
