/*
 * A logging facade with Android Log-style method names whose bodies are all empty, so every call
 * is discarded; the class is never instantiated.
 */
package com.welsabex.android.utils;

public class CLog {

    private CLog() {
        // Throwing here also stops instantiation through reflection, not just through a direct
        // constructor call.
        throw new AssertionError();
    }

    public static void v(String tag, String msg){
    }

    public static void d(String tag, String msg, Exception e) {
    }

    public static void d(String tag, String msg){
    }

    public static void i(String tag, String msg){
    }

    public static void w(String tag, String msg){
    }

    public static void w(String tag, String msg, Throwable tr){
    }

    public static void e(String tag, String msg){
    }

    public static void e(String tag, String msg, Throwable tr){
    }

}
