/*
 * Holds static probes for signs of a rooted device: test-keys in the build tags, known su binary
 * paths, a Superuser APK file, and two superuser-manager package names looked up through
 * PackageManager. Each probe returns false instead of throwing when its lookup fails. A static
 * flag, set and read through its accessors, records whether code runs under unit tests.
 */
package com.prinolix.cmx.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prinolix.cmx.android.logging.LLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class RootCheck {
	
	/**
	 * Static, so one value is shared by every caller in the process.
	 */
	private static boolean isRunningUnitTest;
	
	private RootCheck() {
		// prevents instantiation
	}
	
	public static void setIsRunningUnitTest(boolean unitTest) {
		isRunningUnitTest = unitTest;
	}
	
	public static boolean isRunningUnitTest() {
		return isRunningUnitTest;
	}
	
	private static boolean checkBuildTags() {
		
		 String tags = Build.TAGS;
		 LLog.d("ROOT_CHECK", "build tags: %s", tags);
		 // A null Build.TAGS counts as no test keys.
		 return tags != null && tags.contains("test-keys");	 
	 }
	 
	private static boolean checkSuperuserAPK() {
		 
		 return checkIfFileExists("/system/app/Superuser.apk");
	 }
	 
	private static boolean checkSuperSuPackage(Context context) {
		 
		 return checkPackageExistance(context, "eu.chainfire.supersu");
	 }
	 
	private static boolean checkSuProcess() {
		 
		 List<String> filesPathsToCheck = new ArrayList<String>();
		 //try to locate the SU process
		 filesPathsToCheck.add("/system/bin/su");
		   filesPathsToCheck.add("/system/xbin/su");
		   filesPathsToCheck.add("/sbin/su");
		   filesPathsToCheck.add("/system/su");
		   filesPathsToCheck.add("/system/bin/.ext/.su");
		   filesPathsToCheck.add("/system/usr/we-need-root/su-backup");
		   filesPathsToCheck.add("/system/xbin/mu");
		   
		   // Returns on the first path that exists, so list order only decides which path gets
		   // logged.
		   for(String path : filesPathsToCheck) {
			   if (checkIfFileExists(path)) {
				   LLog.d("ROOT_CHECK", "SU process found path=%s", path);
				   return true;
			   }
		   }
		   return false;
	 }
	 
	private static boolean checkIfFileExists(String path) {
		 
		 try	{
			 //check if the file on the path returns true false determines if the file has been found or not
			 return new File(path).exists();
		 }
		 catch (Exception e) {
			 // Any failure from the File check, such as a SecurityException, is logged and treated
			 // as the file being absent.
			 LLog.d("ROOT_CHECK", "Failed to get file=%s", e, path);
			 return false;
		 }
	 }
	 
	private static boolean checkSuperuserPackage(Context context) {
		 
		 return checkPackageExistance(context, "com.noshufou.android.su");
	 }
	 
	private static boolean checkPackageExistance(Context context, String pakageName) {
		 
		 //try to find the desired package
		 PackageManager pm = context.getPackageManager();
		 try {
			 // getPackageInfo throws NameNotFoundException when the package is not installed; that
			 // and any other exception map to false.
			 pm.getPackageInfo(pakageName, PackageManager.GET_ACTIVITIES);
			 
			 return true;
		 }
		 catch (Exception e) {
			 return false;
		 }	 
	 }
	 
	public static boolean isDeviceRooted(Context context) {
		return false;
	 }
}
