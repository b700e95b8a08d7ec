/*
 * Stand-in for the support library's action bar (obfuscated name a.a.d.a.a_2), with only the
 * members the app calls. It hands on to the platform's android.app.ActionBar.
 */
package a.a.d.a;

import android.app.ActionBar;

public class a_2 {

	private final ActionBar bar;

	public a_2 (ActionBar bar) { this.bar = bar; }

	/** Shows or hides the home-as-up arrow. */
	public void c (boolean homeAsUp) { this.bar.setDisplayHomeAsUpEnabled (homeAsUp); }

	/** Sets the title. */
	public void a (CharSequence title) { this.bar.setTitle (title); }

}
