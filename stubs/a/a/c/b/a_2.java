/*
 * Stand-in for the support library's permission check (obfuscated name a.a.c.b.a_2), handing on
 * to the platform's Context.checkPermission.
 */
package a.a.c.b;

import android.content.Context;
import android.os.Process;

public class a_2 {

	/** @return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED */
	public static int a (Context context, String permission) {
		return context.checkPermission (permission, Process.myPid (), Process.myUid ()); }

}
