/*
 * Subclasses FileProvider to add two static shortcuts that turn a File or a path string into a
 * content URI. The authority is the app's package name plus a fixed suffix. A null context, file
 * or path gives null instead of a URI.
 */
package com.galnotra.sdk.uni.inde.common;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class SDKFileProvider extends  FileProvider {

    public final static Uri getUriForFile(Context context, File file) {

        if ( file == null || context == null ) {
            return null ;
        }

        // FileProvider resolves only an authority declared for a provider in the manifest, and
        // only for files inside its configured paths.
        return getUriForFile( context , context.getPackageName() + ".lilith.uni.inde.sdk.provider" , file) ;

    }

    public final static Uri getUriForFile(Context context, String filePath) {

        if ( filePath == null || context == null ) {
            return null ;
        }

        return getUriForFile( context, new File( filePath )) ;

    }

}
