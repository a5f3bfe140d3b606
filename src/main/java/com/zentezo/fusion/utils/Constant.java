/*
 * Static app id and key shared across the fusion SDK; both start empty until they are set.
 */
package com.zentezo.fusion.utils;

/**
 * The app's id and key, set by SDKConfigHelper.UniformInit and UsersManager.userOAuthrize.
 */
public class Constant {
	public static String APP_ID = "";
	public static String APP_KEY = "";
}
