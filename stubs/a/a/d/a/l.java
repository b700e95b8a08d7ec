/*
 * Stand-in for the support library's alert dialog (obfuscated name a.a.d.a.l) and its builder
 * (l.a_2), with only the members the app calls. It hands on to the platform's
 * android.app.AlertDialog.
 */
package a.a.d.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertController;
import android.view.LayoutInflater;
import android.widget.Button;

public class l extends AlertDialog {

	public l (Context context) { super (context); }

	/** @return the button for which (DialogInterface.BUTTON_POSITIVE, ...) */
	public Button a (int which) { return getButton (which); }

	/** The dialog's builder. */
	public static class a_2 {

		public final AlertController.a_2 a_5;
		private int positiveText = 0;
		private DialogInterface.OnClickListener positiveListener = null;

		public a_2 (Context context) { this.a_5 = new AlertController.a_2 (context); }

		/** Sets the positive button. */
		public a_2 a (int text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this; }

		/** Creates the dialog from the parameters. */
		public l a () {
			final AlertController.a_2 p = this.a_5;
			final l dialog = new l (p.a);
			if (p.f != null) { dialog.setTitle (p.f); }
			if (p.h != null) { dialog.setMessage (p.h); }
			if (p.w != null) { dialog.setView (p.w); }
			else if (p.v != 0) { dialog.setView (LayoutInflater.from (p.a).inflate (p.v, null)); }
			if (this.positiveText != 0) { dialog.setButton (BUTTON_POSITIVE, p.a.getText (this.positiveText), this.positiveListener); }
			if (p.k != null) { dialog.setButton (BUTTON_NEGATIVE, p.k, p.l); }
			return dialog; }
	}

}
