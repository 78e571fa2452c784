/*
 * Runs once when the app process starts: stores itself for getInstance and sets up ImageLoader
 * with its default configuration.
 */
package com.evdevan.utils;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：保存实例，初始化 ImageLoader，使各界面的 displayImage 可用。
 */
public class UILApplication extends Application {

	private static UILApplication instance;

	/**
	 * Returns null until onCreate has run.
	 */
	public static UILApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
