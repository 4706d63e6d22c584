/*
 * Opens external apps or web pages from an Activity for sharing and following, and copies text to
 * the clipboard. Every kick method posts its work through runOnUiThread, so callers on other
 * threads can use it. The two LINE methods first check that the LINE package is installed and
 * return silently if it is not. The shared line_send_str is both the LINE message body and the
 * sentence that kickCopySentence copies. The copy methods pick the clipboard API by SDK level and
 * then show a confirmation Toast.
 */
package com.eltarex.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LinePlatformUtility {

	/**
	 * kickLineSend URL-encodes this text, while kickCopySentence copies it exactly as written.
	 */
	String line_send_str =	"「宇宙はっけん隊」\n" +
							"http://examplestudio.example/l/36\n" +
							"エグザンプルの知育アプリ";

	// LINE アプリがインストールされていれば 1、なければ 0
	private int _isLineReady(final Activity acc) {
	    int flag = 0;
	    PackageManager pm = acc.getPackageManager();
	    // getApplicationInfo throws NameNotFoundException for a package that is not installed, so
	    // reaching flag = 1 means the lookup succeeded.
	    try {
	        pm.getApplicationInfo("jp.naver.line.android",
	           PackageManager.GET_META_DATA);
	        flag = 1;
	    } catch (PackageManager.NameNotFoundException e) {
	        return 0;
	    }
	    return flag;
	}
	/**
	 * Returns 1 when LINE is installed and 0 otherwise, by the same check as the kick methods.
	 */
	public int isLineReady(final Activity acc) {
		return _isLineReady(acc);
	}
	
	public void kickLineSend( final Activity acc ){
		// When LINE is missing the method returns before posting anything, so nothing is started
		// and the caller gets no feedback.
		if ( 0 == _isLineReady(acc) ) {
			return;
		}
	    acc.runOnUiThread(new Runnable (){
	        public void run() {
	        	try {
	        		String encode_str = URLEncoder.encode(line_send_str, "UTF-8");
		           	Intent intent = new Intent();
		        	intent.setAction(Intent.ACTION_VIEW);
		        	intent.setData(Uri.parse("line://msg/text/" + encode_str));
		        	acc.startActivity(intent);
	        	} catch (UnsupportedEncodingException e) {
	        	}
	        }
	    });
	}
	
	public void kickLineAddFriend( final Activity acc ){
		if ( 0 == _isLineReady(acc) ) {
			return;
		}
	    acc.runOnUiThread(new Runnable (){
	        public void run() {
	        	Intent intent = new Intent();
	        	intent.setAction(Intent.ACTION_VIEW);
	        	// %40 is the percent-encoded '@' that prefixes the LINE account ID.
	        	intent.setData(Uri.parse("https://line.me/R/ti/p/%40examplestudio"));
	        	acc.startActivity(intent);
	        }
	    });
	}
	
	/**
	 * Unlike the LINE methods, this and the other follow methods skip any install check, leaving
	 * the system to resolve the https URL to a browser or app.
	 */
	public void kickTwitterFollow( final Activity acc ){
	    acc.runOnUiThread(new Runnable (){
	        public void run() {
	        	Intent intent = new Intent();
	        	intent.setAction(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse("https://twitter.com/intent/follow?screen_name=examplestudio"));
	        	acc.startActivity(intent);
	        }
	    });
	}
	
	public void kickFaceBookFollow( final Activity acc ){
	    acc.runOnUiThread(new Runnable (){
	        public void run() {
	        	Intent intent = new Intent();
	        	intent.setAction(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse("https://www.facebook.com/examplestudio"));
	        	acc.startActivity(intent);
	        }
	    });
	}
	
	public void kickInstagramFollow( final Activity acc ){
	    acc.runOnUiThread(new Runnable (){
	        public void run() {
	        	Intent intent = new Intent();
	        	intent.setAction(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse("https://www.instagram.com/examplestudio/?ref=badge"));
	        	acc.startActivity(intent);
	        }
	    });
	}

	public void kickCopySentence( final Activity acc ){
		acc.runOnUiThread(new Runnable (){
			public void run() {
				Log.d("kick", "copySentence");
				// android.content.ClipboardManager with ClipData exists only from Honeycomb on, so
				// older devices fall back to the android.text version and its setText.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) acc.getSystemService(Context.CLIPBOARD_SERVICE);
					//クリップボードに値を設定する
					clipboard.setText(line_send_str);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) acc.getSystemService(Context.CLIPBOARD_SERVICE);
            	    //クリップボードに値を設定する
            	    android.content.ClipData clip = android.content.ClipData.newPlainText("text", line_send_str);
            	    clipboard.setPrimaryClip(clip);
				}
				Toast.makeText(acc, "コピーしました。", Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Follows the same flow as kickCopySentence but copies the caller-supplied key, which is
	 * declared final so the Runnable can capture it.
	 */
	public void kickCopyDataTransferKey( final Activity acc, final String key ){
		acc.runOnUiThread(new Runnable (){
			public void run() {
				Log.d("kick", "copyDataTransferKey");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) acc.getSystemService(Context.CLIPBOARD_SERVICE);
					//クリップボードに値を設定する
					clipboard.setText(key);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) acc.getSystemService(Context.CLIPBOARD_SERVICE);
					//クリップボードに値を設定する
					android.content.ClipData clip = android.content.ClipData.newPlainText("text", key);
					clipboard.setPrimaryClip(clip);
				}
				Toast.makeText(acc, "コピーしました。", Toast.LENGTH_LONG).show();
			}
		});
	}
}
