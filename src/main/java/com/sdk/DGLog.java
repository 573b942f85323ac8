/*
 * Wraps android.util.Log d, e and w behind one static flag, on by default, so setOpen silences or
 * restores every level at once.
 */
package com.sdk;

import android.util.Log;

public class DGLog {

    private static boolean m_isLog = true;

    public static void d(String TAG,String msg){
        if(m_isLog) Log.d(TAG,msg);
    }

    public static void d(String TAG,String msg,Throwable tr){
        if(m_isLog) Log.d(TAG,msg,tr);
    }

    public static void e(String TAG,String msg){
        if(m_isLog) Log.e(TAG,msg);
    }

    public static void e(String TAG,String msg,Throwable tr){
        if(m_isLog) Log.e(TAG,msg,tr);
    }

    /**
     * Affects all later d, e and w calls for every tag.
     */
    public static void setOpen(boolean status){
        m_isLog = status;
    }

    public static void w(String TAG,String msg){
        if(m_isLog) Log.w(TAG,msg);
    }

    public static void w(String TAG,String msg,Throwable tr){
        if(m_isLog) Log.w(TAG,msg,tr);
    }


}
