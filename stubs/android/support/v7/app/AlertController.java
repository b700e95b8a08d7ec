/*
 * Stand-in for the support library's AlertController: only its parameter holder a_2 (obfuscated
 * names), with the fields the app sets. a.a.d.a.l.a_2 reads them to build a platform AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertController {

	public static class a_2 {

		/** context */
		public final Context a;
		/** title */
		public CharSequence f;
		/** message */
		public CharSequence h;
		/** negative button text */
		public CharSequence k;
		/** negative button listener */
		public DialogInterface.OnClickListener l;
		/** custom view */
		public View w;
		/** custom view layout id, used when there is no view */
		public int v;
		/** whether the custom view has spacing set */
		public boolean B;

		public a_2 (Context context) { this.a = context; }
	}

}
