/*
 * Holds one lazily created Picasso instance whose downloader uses the client from
 * PaymentHttpClient, and loads URLs into ImageViews as RGB_565 bitmaps. If building Picasso
 * throws, the error is printed, picasso stays null and loadImage silently does nothing.
 */
package com.garrovo.my2c2psdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.garrovo.my2c2psdk.connections.OkHttpDownloader;
import com.garrovo.my2c2psdk.connections.PaymentHttpClient;
import com.squareup.picasso.Picasso;

public final class ImageLoader {
	
	 private static ImageLoader instance = null;
	 private Picasso picasso;
	 
	 public static ImageLoader getInstance(Context context){
		 // Only the context passed on the first call is used to build the instance; later contexts
		 // are ignored.
		 if (instance==null) instance = new ImageLoader(context);
		 return instance;
	 }
	 
	//Constructor
	 private ImageLoader(Context context){
		 try{
	        picasso = new Picasso.Builder(context)
	        .downloader(new OkHttpDownloader(PaymentHttpClient.getHttpClient()))
	        .build();
		 }catch (Exception ex){
			 ex.printStackTrace();
		 }
	 }
	 
	public final void loadImage(String url,ImageView target){
		// Null or empty URLs are ignored rather than passed to Picasso.
		if (picasso==null || url==null || url.isEmpty()) return;
		picasso.load(url).config(Bitmap.Config.RGB_565).into(target);
	}
}
