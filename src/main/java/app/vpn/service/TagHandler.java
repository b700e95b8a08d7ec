/*
 * A marker interface with no methods. DialogTagClickListener casts its callback to
 * EditPrefsListener before use.
 */
package app.vpn.service;

public interface TagHandler { }
