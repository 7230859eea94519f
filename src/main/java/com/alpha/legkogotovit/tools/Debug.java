/*
 * Thin wrappers over android.util.Log, one per level, that print only when the static _d flag is
 * true; with _d false as set here, every call does nothing, including the upgrade statement
 * logging in DbOpenHelper.
 */
package com.alpha.legkogotovit.tools;

import android.util.Log;

public class Debug {

    private static boolean _d = false;

    public static void e(String tag, String text){
        if(_d) {
            Log.e(tag, text);
        }
    }

    public static void i(String tag, String text){
        if(_d) {
            Log.i(tag, text);
        }
    }

    public static void v(String tag, String text){
        if(_d) {
            Log.v(tag, text);
        }
    }

    public static void w(String tag, String text){
        if(_d) {
            Log.w(tag, text);
        }
    }

    public static void d(String tag, String text){
        if(_d) {
            Log.d(tag, text);
        }
    }
}
