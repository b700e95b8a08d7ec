/*
 * Stand-in for the base app's application class: the manifest's application, a subclass of
 * BaseApplication, so that ExtService.isBaseAppInstalled holds.
 */
package jp.co.galsalia.vpnclient.base;

public class HostApplication extends BaseApplication { }
