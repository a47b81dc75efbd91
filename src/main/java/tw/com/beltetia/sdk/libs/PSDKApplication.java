/*
 * Replaces the parent of the application's class loader by reflection with a DexClassLoader over
 * the downloaded APK, so that under parent-first delegation the APK's classes are found before the
 * app's own; RemoveApk puts the saved parent back.
 */
package tw.com.beltetia.sdk.libs;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;
import tw.com.beltetia.paymentsdk.baseLib.ApkDownloadTask;

/** Puts the payment APK into the application's class loader chain and takes it out again. */
public class PSDKApplication extends Application {

	private ClassLoader originalParent;

	private static Field parentField() throws Exception {
		Field parent = ClassLoader.class.getDeclaredField("parent");
		parent.setAccessible(true);
		return parent;
	}

	public void LoadApk() {
		try {
			Field parent = parentField();
			// The real parent is saved only once, so repeated loads chain each new DexClassLoader
			// to it rather than to the previous APK loader.
			if (originalParent == null) {
				originalParent = (ClassLoader) parent.get(getClassLoader());
			}
			String apk = new File(getFilesDir(), ApkDownloadTask.APK_NAME).getPath();
			parent.set(getClassLoader(), new DexClassLoader(apk,
					getCodeCacheDir().getPath(), null, originalParent));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void RemoveApk() {
		try {
			// Before any load, nothing is saved and nothing is restored.
			if (originalParent != null) {
				parentField().set(getClassLoader(), originalParent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
