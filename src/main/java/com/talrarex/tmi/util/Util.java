/*
 * Checks connectivity and switches Wi-Fi and mobile data on. The static fields act as a cache that
 * init refreshes on every hasNetWorkConnect call. getNetworkConnectionType reads the network info
 * that call has just stored, and the no-argument toggleGPRS depends on context having been set by
 * an earlier check.
 */
package com.talrarex.tmi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Util {
	private static final String TAG = "Util";
    /**
     * Application context kept from the last init; it stays null until hasNetWorkConnect has run.
     */
    private static Context context;
	private static ConnectivityManager connectivityManager;
	private static NetworkInfo info;
 	private static void init(Context con) {
 		 // Failures are only printed: fields assigned before the failing step keep their new
 		 // values, and the rest keep their old ones.
 		 try{
 			context = con.getApplicationContext(); // kept: the application, not a screen that ends
 	        connectivityManager = (ConnectivityManager) context
 	                .getSystemService(Context.CONNECTIVITY_SERVICE);
 	        // A snapshot that is not updated when the network changes until init runs again.
 	        info = connectivityManager.getActiveNetworkInfo();
 		 } catch (Exception ex) {
 			   ex.printStackTrace();
 		 }    
    }	 
	/**
	 *  
	 * @return false代表关闭了
	 */
	public static boolean hasNetWorkConnect(Context context) { 
	    boolean result = false ;
		init(context);
		// isAvailable, not isConnected, decides; no active network gives false.
		if (info != null && info.isAvailable()) {
	        result = true;
	    }
	    return result;
	} 
	 
	public static String getNetworkConnectionType(Context context) {
   	    String result = "";
	    if(hasNetWorkConnect(context))
	    {
	        if (info != null && info.getType()==ConnectivityManager.TYPE_MOBILE)
	        { 
	        	// Any mobile connection is labelled GPRS.
	        	result = "GPRS";
	        } else if (info != null && info.getType()==ConnectivityManager.TYPE_WIFI) { 
	        	result = "WIFI";
	        } else {
	        	// 未知网络 (unknown network) covers every other connection type.
	        	result = "未知网络";
	        }
	     }else{
		    // Offline gives an empty string after a short toast asking the user to turn the
		    // network on. Toast needs a thread with a Looper, so call this from the UI thread.
		    Toast.makeText(context, "请先打开你的网络", Toast.LENGTH_SHORT).show();
	     }  
	     return result;
	} 
 
	 /**
	  * 打开wifi 
	  * @param ct
	  */
	 public static void toggleWIFI(Context ct) { 
		 WifiManager wifi  = (WifiManager) ct.getSystemService(Context.WIFI_SERVICE);
		 // Only enables Wi-Fi; it never turns it off.
		 wifi.setWifiEnabled(true); 
	 } 
	 
	 /**
	  * 打开gprs
	  */
	 public static void toggleGPRS() {
		 // Uses the context cached by init, so without an earlier network check the null context
		 // throws and the catch only logs it.
		 try {
		  ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  // Reads ConnectivityManager's private mService field by reflection and calls
		  // setMobileDataEnabled(true) on it. Where that field or method does not exist, the
		  // exception is logged and nothing changes.
		  Field iConMgrField = Class.forName(conMgr.getClass().getName())
		 .getDeclaredField("mService");
		  iConMgrField.setAccessible(true);
		  Object iConMgr = iConMgrField.get(conMgr);
		 Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
		  Method method = iConMgrClass.getDeclaredMethod("setMobileDataEnabled", new Class[] {Boolean.TYPE});
		  method.setAccessible(true);
		  method.invoke(iConMgr, Boolean.valueOf(true));
		 } catch (Exception e) {
		  Log.e(TAG, "打开GRPS出错 --> " + e.getMessage());
		  e.printStackTrace();
		  }
		 }
	 
	 /**
	  * 打开gprs
	  */
	 public static void toggleGPRS(Context ct) {
		 // Makes the same reflective call as above, using the given context instead of the cached
		 // one.
		 try {
		  ConnectivityManager conMgr = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
		  Field iConMgrField = Class.forName(conMgr.getClass().getName())
		 .getDeclaredField("mService");
		  iConMgrField.setAccessible(true);
		  Object iConMgr = iConMgrField.get(conMgr);
		 Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
		  Method method = iConMgrClass.getDeclaredMethod("setMobileDataEnabled", new Class[] {Boolean.TYPE});
		  method.setAccessible(true);
		  method.invoke(iConMgr, Boolean.valueOf(true));
		 } catch (Exception e) {
		  Log.e(TAG, "打开GRPS出错 --> " + e.getMessage());
		  e.printStackTrace();
		  }
		 }
}
