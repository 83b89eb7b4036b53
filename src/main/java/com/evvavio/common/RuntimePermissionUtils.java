/*
 * A single shared helper that checks one runtime permission and either runs a callback or asks the
 * user for it. The request codes let the activity's permission result handler tell the requests
 * apart.
 */
package com.evvavio.common;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RuntimePermissionUtils {
	public static final int REQUEST_CODE_PERMISSION_CAMERA = 100;
	public static final int REQUEST_CODE_PERMISSION_RECORD_AUDIO = 101;
	public static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 102;
	public static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_1 = 103;
	public static final int REQUEST_CODE_PERMISSION_CALL_PHONE = 104;
	public static final int REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION = 105;
	static private RuntimePermissionUtils _runtimePermissionUtils;
	private RuntimePermissionUtils(){

	}
	/**
	 * Synchronized lazy creation, so concurrent first calls still yield one instance.
	 */
	public static synchronized RuntimePermissionUtils getInstance() {
		if(_runtimePermissionUtils == null)
			_runtimePermissionUtils = new RuntimePermissionUtils();
		return _runtimePermissionUtils;
	}

	public interface GrantedToDo{
		void onGrantedPermission(int requestcode);
	}

	/**
	 * The callback runs only when the permission is already held. Otherwise a request is sent with
	 * permissionRequestCode, and the activity's permission result handler receives the answer
	 * under that same code, not gtd.
	 */
	public void grantPermission(Activity activity, String permission,int permissionRequestCode, GrantedToDo gtd){
		if( ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) { //若尚未获得该权限进入if
			if (! ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)){

				ActivityCompat.requestPermissions(activity,new String[] { permission }, //请求权限
						permissionRequestCode);

			} else {

				ActivityCompat.requestPermissions(activity,new String[] { permission },permissionRequestCode);
			}
		}
		else{
			gtd.onGrantedPermission(permissionRequestCode);
		}
	}
}
