package jp.co.galsalia.vpnclient.extension;

import app.common.crypto.util.ConfigStrings;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Toast;

import app.vpn.service.AdLoginClient;
import app.vpn.service.AdSetListener;
import app.vpn.service.AdStatusListener;
import app.vpn.service.AdSwitchChangeListener;
import app.vpn.service.AdSwitchClickListener;
import app.vpn.service.AppInfoClickListener;
import app.vpn.service.BackStackListener;
import app.vpn.service.BaseActivity;
import app.vpn.service.CommonDialogListener;
import app.vpn.service.DialogCallback;
import app.vpn.service.DialogCheckClickListener;
import app.vpn.service.DialogFinishClickListener;
import app.vpn.service.DialogTagClickListener;
import app.vpn.service.EditPrefsListener;
import app.vpn.service.LoginButtonListener;
import app.vpn.service.LoginResultListener;
import app.vpn.service.LogoutButtonListener;
import app.vpn.service.NoOpClickListener;
import app.vpn.service.PermissionDialogListener;
import app.vpn.service.ReloadTask;
import app.vpn.service.RenewClickListener;
import app.vpn.service.SettingsHandler;
import app.vpn.service.StartActivityListener;
import app.vpn.service.SummaryUpdater;
import app.vpn.service.TagHandler;
import app.vpn.service.VpnStatusReceiver;
import app.vpn.service.VpnSwitchListener;
import app.vpn.service.WhitelistAddListener;
import app.vpn.service.WhitelistClickListener;
import app.vpn.service.WhitelistDeleteListener;
import app.vpn.service.WhitelistFindClickListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.galsalia.vpnclient.standalone.R;

/**
 * settings activity
 * This activity contains all fragments and screens. The fragments are replaced.
 */
public class SettingsActivity extends BaseActivity {

	/**
	 * vpn status
	 */
	public static int vpnStatus = 11;
	/**
	 * preference change listener
	 */
	public static Preference.OnPreferenceChangeListener preferenceChangeListener = new SummaryUpdater();
	/**
	 * AdLoginClient instance
	 */
	public AdLoginClient adRequest = null;
	/**
	 * ProgressDialog instance
	 */
	public ProgressDialogFragment progressDialog = null;
	/**
	 * VpnStatusReceiver instance
	 */
	public VpnStatusReceiver vpnStatusReceiver = null;
	/**
	 * IntentFilter instance
	 */
	public IntentFilter receiverFilter = null;
	/**
	 * handler for the refresh task
	 */
	public Handler handler = null;
	/**
	 * set while the ad switch is updated by the app
	 */
	public boolean adStatusUpdated = false;
	/**
	 * status handler
	 */
	@SuppressLint("HandlerLeak")
	public Handler statusHandler = new SettingsHandler(this);
	/**
	 * refresh task
	 */
	public final Runnable refreshRunnable = new ReloadTask(this);


	/**
	 * get the refresh handler
	 */
	public static Handler getHandler(SettingsActivity activity) {
		return activity.handler;
	}

	/**
	 * get the refresh task
	 */
	public static Runnable getRefreshRunnable(SettingsActivity activity) {
		return activity.refreshRunnable;
	}

	/**
	 * login
	 */
	public static void login(SettingsActivity activity) {
		activity.login();
	}

	/**
	 * register a status receiver
	 */
	public static void registerStatusReceiver(SettingsActivity activity) {
		activity.registerStatusReceiver();
	}

	/**
	 * update title
	 */
	public static void updateTitle(SettingsActivity activity) {
		activity.updateTitle();
	}

	/**
	 * close the progress dialog if it is being displayed
	 */
	public static void dismissProgressDialog(SettingsActivity activity) {
		ProgressDialogFragment dialog = activity.progressDialog;
		if (dialog != null) {
			dialog.onDismiss(dialog.getDialog());
			activity.progressDialog = null;
		}
	}

	/**
	 * get a necessary location permissions
	 * @return permissions
	 */
	public static final String[] getLocationPermissions() {
		List<String> permissions = new ArrayList<>();
		// android 10
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			permissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");
		}
		permissions.add("android.permission.ACCESS_COARSE_LOCATION");
		permissions.add("android.permission.ACCESS_FINE_LOCATION");
		return permissions.toArray(new String[permissions.size()]);
	}

	/**
	 * login
	 */
	public final void login() {

		// get login user account
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String userId = pref.getString("userid_nifty", "");
		String password = ConfigStrings.decrypt(pref.getString("password_nifty", ""), "ENCRYPTION_KEY_PLACEHOLDER");

		// account
		boolean isAccountOk = true;
		// An empty user id, or a null or empty password after decoding, counts as a missing
		// account. In that case no request is made and no progress dialog is shown.
		if (userId.length() <= 0 || password == null || password.length() <= 0) {
			isAccountOk = false;
		}

		// If either the user id or password is not entered,
		// display an error dialog.
		if (!isAccountOk) {
			// show error dialog
			CommonDialogFragment.newInstance(R.string.login_err_title, R.string.login_err_account_failed, R.string.article_close_button)
					.show(getFragmentManager(), "dialog_tag_common");
			return;
		}

		// Close the progress dialog if it is being displayed.
		if (progressDialog != null) {
			// Any progress dialog already on screen is closed first, so the field tracks only the
			// new one.
			progressDialog.dismiss();
			progressDialog = null;
		}

		// create ProgressDialog
		String message = getString(R.string.login_process);
		progressDialog = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		progressDialog.setArguments(args);
		progressDialog.show(getFragmentManager(), "dialog_tag_progress");

		// must stop adRequest
		if (adRequest != null) {
			adRequest.cancelTasks();
			adRequest = null;
		}

		// Get the default server URL for logins.
		String loginServerUrl = pref.getString("login_url_key",
				"https://mobilesec.vpnprovider.example/anshinwifivpn_api/userServices/login"
		);
		// An empty stored URL, not only a missing key, falls back to the second login URL. The
		// getString default above covers only the missing key.
		if (loginServerUrl.length() <= 0) {
			loginServerUrl = "https://stmobilesec.vpnprovider.example/anshinwifivpn_api/userServices/login";
		}

		// attempt login
		adRequest = new AdLoginClient();
		LoginResultListener resultListener = new LoginResultListener(this, pref);
		adRequest.startLogin(this, loginServerUrl, userId, password, resultListener);
	}


	/**
	 * show autostart manager
	 */
	public void showAutostartDialog() {

		// Confirm whether autostart management screen exist.
		Intent intent = new Intent();
		intent.setClassName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity");

		// confirm component that fits of above intent
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

		// If it is impossible to start the auto start management screen,
		// it will display an information dialog of package save destination.
		if (list.size() <= 0) {
			// start dialog of package save destination
			showPackageSaveDialog();
			return;
		}

		// display note dialog
		CommonDialogFragment dialog = CommonDialogFragment.newInstance(R.string.autostart_manager_title, R.string.autostart_manager_text, android.R.string.ok);
		CommonDialogFragment.attachCallback(dialog, new StartActivityListener(this, intent));
		dialog.show(getFragmentManager(), "dialog_tag_common");
	}


	/**
	 * show the package save information dialog when the service requires it
	 */
	public void showPackageSaveDialog() {
		if (ExtService.isNetBlockerRunning(this)) {
			CommonDialogFragment.newInstance(R.string.packesave_title, R.string.packesave_text, R.string.article_close_button)
					.show(getFragmentManager(), "dialog_tag_common");
		}
	}


	/**
	 * update title
	 */
	public final void updateTitle() {
		ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			return;
		}

		// Only the listed fragments change the title. GeneralFragment matches none, so the title
		// stays as set in onCreate.
		Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
		if (fragment instanceof CopyrightFragment) {
			// back button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.copyright));

		} else if (fragment instanceof AppInfoFragment) {
			// back button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.app_info));

		} else if (fragment instanceof WhitelistFragment) {
			// back button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.setting_vpn_whitelist));

		} else if (fragment instanceof WhitelistFindFragment) {
			// back button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.whitelist_add_find));

		} else if (fragment instanceof MainFragment) {
			// No back key
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(getString(R.string.app_name));
		}
	}


	/**
	 * Defines a receiver for getting VPN service status
	 */
	public final void registerStatusReceiver() {
		// Registration happens at most once per resume. onPause unregisters the receiver and
		// clears the field, so the next registerStatusReceiver registers it again. The null check
		// makes the extra call from MainFragment harmless.
		if (vpnStatusReceiver == null) {
			vpnStatusReceiver = new VpnStatusReceiver();
			receiverFilter = new IntentFilter();
			// Define filter
			receiverFilter.addAction("UPDATE_ACTION");
			// register
			registerReceiver(vpnStatusReceiver, receiverFilter);
			vpnStatusReceiver.setStatusHandler(statusHandler);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When no ExtService is running (service is unset), this instance does no setup at all. It starts the package's
		// launcher activity, if one resolves, and then finishes. Any exception from that lookup is
		// swallowed so that finish() still runs, and the return keeps the rest of onCreate from
		// touching an instance that is going away.
		if (service == null) {
			// Restart the app from its launcher entry and close this instance.
			final PackageManager pm = getPackageManager();
			if (pm != null) {
				try {
					final Intent intent = pm.getLaunchIntentForPackage(getPackageName());
					if (intent != null) {
						startActivity(intent);
					}
				} catch (Exception e) {
					// NOP
				}
			}
			finish();
			return;
		}

		// Action Bar
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.app_name));
		}

		// display fragment
		if (savedInstanceState == null) {
			FragmentManager mgr = getFragmentManager();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// Until setup is finished the general settings screen is shown. The terms dialog
			// appears only if the user has not yet agreed to them.
			boolean init_finished = pref.getBoolean("init_finished_key", false);
			if (!init_finished) {
				boolean agreed = pref.getBoolean("article_agreement_key", false);
				if (!agreed) {
					// Terms
					ArticleDialogFragment articleDialog = new ArticleDialogFragment();
					articleDialog.show(mgr, "dialog_tag_firstarticle");
					// The callback is held only in a field, not in the arguments, so it must be
					// attached to every new dialog instance. show() commits asynchronously, so
					// attaching it right after show() still precedes onCreateDialog.
					ArticleDialogFragment.attachCallback(articleDialog, new EditPrefsListener(this, pref));
				} else {
					showPackageSaveDialog();
				}

				// general setting fragment
				mgr.beginTransaction()
						.replace(android.R.id.content, new GeneralFragment())
						.commit();

			} else {
				// get from saved intent data
				Intent intent = getIntent();
				if (intent != null) {
					// The status from the launching intent overwrites the shared static value. The
					// default of 11 matches the field's initial value.
					vpnStatus = intent.getIntExtra("vpn_status", 11);
				}
				mgr.beginTransaction()
						.replace(android.R.id.content, new MainFragment())
						.commit();
				showPackageSaveDialog();
			}
		}

		// back key (for home)
		getFragmentManager().addOnBackStackChangedListener(new BackStackListener(this));
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home pops one screen when there is one. The item counts as handled even when the
				// back stack is empty.
				if (getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack();
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// unregister status receiver
		if (vpnStatusReceiver != null) {
			unregisterReceiver(vpnStatusReceiver);
			vpnStatusReceiver = null;
		}

		// Close the progress dialog if it is being displayed.
		if (progressDialog != null) {
			// Leaving the screen closes any progress dialog and cancels the running request, so a
			// result cannot arrive for a paused screen.
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
		}

		if (adRequest != null) {
			// request cancels
			adRequest.cancelTasks();
			adRequest = null;
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// 1000: whitelist screen, 2000: login, 3000: whitelist check
		if (requestCode == 2000
				|| requestCode == 3000
				|| requestCode == 1000) {
			// Only the first result is checked. The requested array keeps the order of
			// getLocationPermissions minus those already granted. So from Android 10 on, the first
			// result is background location whenever that permission was still missing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Only the whitelist screen and login act on a grant. A grant for the whitelist
				// check needs no further action.
				if (requestCode == 1000) {
					showFragment(new WhitelistFragment(), false);
				}
				else if (requestCode == 2000) {
					login();
				}
			} else {
				boolean hide = false;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					List<String> hidePermissions = new ArrayList<>();

					String[] locationPermissions = getLocationPermissions();
					for (String permission : locationPermissions) {
						// shouldShowRequestPermissionRationale returns false both when the user
						// chose not to be asked again and when a permission was never requested.
						// In either case the hide message is shown instead of the generic error.
						if (!shouldShowRequestPermissionRationale(permission)) {
							hidePermissions.add(permission);
						}
					}
					hide = !hidePermissions.isEmpty();
				}

				if (hide) {
					Toast.makeText(this, getString(R.string.tmsg_hide_request_permission), Toast.LENGTH_LONG).show();

					// For the whitelist check, a refused permission closes the activity only when
					// whitelist SSIDs are saved. With an empty whitelist the activity stays open.
					if (requestCode == 3000 && ExtService.getWhitelistSsids(this).size() > 0) {
						// close
						finish();
					}
				} else {
					// error message
					Toast.makeText(this, getString(R.string.tmsg_err_request_permission), Toast.LENGTH_LONG).show();
				}
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	@Override
	public void onResume() {
		super.onResume();

		// Action Bar
		updateTitle();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean init_finished = pref.getBoolean("init_finished_key", false);

		// The status receiver is only registered once setup is finished.
		if (init_finished) {
			// watch vpn service status
			registerStatusReceiver();
		}
	}


	/**
	 * set the refresh handler
	 */
	public static Handler setHandler(SettingsActivity activity, Handler handler) {
		activity.handler = handler;
		return handler;
	}


	/**
	 * stop the background tasks
	 */
	public void stopBackgroundTasks() {
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
		}
		if (adRequest != null) {
			adRequest.cancelTasks();
			adRequest = null;
		}
	}


	/**
	 * check permissions
	 *
	 * @return BOOLEAN
	 */
	public static boolean checkPermissions(SettingsActivity activity, int requestCode) {
		return activity.hasLocationPermissions(requestCode);
	}


	/**
	 * update a VPN status
	 *
	 * @param summaryPref
	 * @param status
	 */
	public static void updateVpnStatusSummary(SettingsActivity activity, PreferenceScreen summaryPref, int status) {
		activity.setVpnStatusSummary(summaryPref, status);
	}


	/**
	 * get ad setting
	 */
	@SuppressLint("LongLogTag")
	public void fetchAdOptions() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// get login user account
		String userId = pref.getString("userid_nifty", "");
		String password = ConfigStrings.decrypt(pref.getString("password_nifty", ""), "ENCRYPTION_KEY_PLACEHOLDER");

		// account
		boolean isAccountOk = true;
		if (userId.length() <= 0 || password == null || password.length() <= 0) {
			isAccountOk = false;
		}

		// If either the user id or password is not entered,
		// show the error state on the ad switch.
		if (!isAccountOk) {
			updateAdSwitchState(pref.getBoolean("pref_setting_ad", true), R.string.setting_ad_status_get_err);
			return;
		}

		// Get the current status of Ad setting.
		updateAdSwitchState(pref.getBoolean("pref_setting_ad", true), R.string.setting_ad_status_getting);

		// must stop adRequest
		if (adRequest != null) {
			adRequest.cancelTasks();
			adRequest = null;
		}

		adRequest = new AdLoginClient();

		// Get the server URL for Ad.
		String adReferUrl = pref.getString("login_url_key",
				"https://mobilesec.vpnprovider.example/anshinwifivpn_api/userServices/login"
		);
		// Only whether the stored login URL is empty matters here. An empty value selects the
		// second host and anything else selects the first. The stored value itself is never sent.
		if (adReferUrl.length() <= 0) {
			adReferUrl = "https://stmobilesec.vpnprovider.example/anshinwifivpn_api/userServices/getVpnOptions";
		}
		else {
			adReferUrl = "https://mobilesec.vpnprovider.example/anshinwifivpn_api/userServices/getVpnOptions";
		}

		// attempt getting ad options
		AdStatusListener resultListener = new AdStatusListener(this, pref);
		adRequest.adReferUrl = adReferUrl;
		adRequest.loginTask = adRequest.new LoginRequestTask(this, 2, userId, adRequest.md5Hex(userId, password), -1, resultListener);
		adRequest.loginTask.execute(new Integer[]{Integer.valueOf(0)});
	}

	/**
	 * update ad switch status
	 *
	 * @param status   update status
	 * @param summary
	 */
	public static void updateAdSwitch(SettingsActivity activity, boolean status, int summary) {
		activity.updateAdSwitchState(status, summary);
	}

	/**
	 * update a dummy password
	 *
	 * @param length
	 * @return summary
	 */
	public static String buildDummyPassword(Context context, int length) {
		String summary = "";
		// Builds one copy of the dummy string per character of the password. A length of 4 gives
		// four copies, and a length of 0 or less gives "".
		for (int index = 0; index < length; ++index) {
			summary += context.getString(R.string.password_dummy_summary);
		}
		return summary;
	}

	/**
	 * attach preference change listener
	 *
	 * @param preference
	 */
	public static void bindPreferenceSummary(Preference preference) {
		// set preference change listener
		preference.setOnPreferenceChangeListener(preferenceChangeListener);

		// trigger
		preferenceChangeListener.onPreferenceChange(preference,
				PreferenceManager
				.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}

	/**
	 * check Browser status
	 * @param activity
	 * @return true=ok,false=error
	 */
	public static boolean isBrowserAvailable(Context activity) {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("http://www.google.co.jp"));
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

		// Any activity able to view an http URL counts as an available browser.
		if (list.size() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * update VPN status
	 *
	 * @param summaryPref
	 * @param status
	 */
	public final void setVpnStatusSummary(PreferenceScreen summaryPref, int status) {

		// Error statuses are checked before the switch, so they win over 3, 21 and 22.
		if (ExtService.isErrorStatus(status)) {
			summaryPref.setSummary(getString(R.string.vpn_status_disconnect_err));
			return;
		}

		switch (status) {
			// VPN connected
			case 3:
				summaryPref.setSummary(getString(R.string.vpn_status_connect));
				break;

			// disconnected on mobile network
			case 21:
				summaryPref.setSummary(getString(R.string.vpn_status_disconnect_mobile));
				break;

			// service is stopped by whitelist setting
			case 22:
				summaryPref.setSummary(getString(R.string.vpn_status_disconnect_whitelist));
				break;

			default:
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean init = pref.getBoolean("vpn_switch", true);
				// With the VPN switch off, every remaining status shows as a manual stop. The
				// Wi-Fi-off text appears only while the switch is on. The switch reads as on when
				// never saved.
				if (!init) {
					// completely stopped
					summaryPref.setSummary(getString(R.string.vpn_status_disconnect_manual));
				} else if (status == 20) {
					// The Wi-Fi is off
					summaryPref.setSummary(getString(R.string.vpn_status_disconnect_wifi));
				} else {
					// other failure
					summaryPref.setSummary(getString(R.string.vpn_status_disconnect_other));
				}
				break;
		}
	}

	/**
	 * update a VPN button
	 *
	 * @param prefBtn
	 * @param status
	 */
	public static void updateVpnButton(SettingsActivity activity, MyButtonPreference prefBtn, int status) {
		SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// The button is enabled only on an error status, on status 3, or on status 20 with the
		// switch off. For example, status 20 with the switch on gives a disabled cut-off button.
		if (ExtService.isErrorStatus(status)) {
			prefBtn.setButtonEnabled(true);
			prefBtn.setButtonText(activity.getString(R.string.setting_vpn_button_connect));
			return;
		}

		switch (status) {
			// VPN connected
			case 3:
				prefBtn.setButtonEnabled(true);
				// ON
				prefBtn.setButtonText(activity.getString(R.string.setting_vpn_button_cutoff));
				break;

			// VPN cannot connect due to Wi-Fi is off
			case 20:
				// If VPN is off,
				// set ON button to the VPN button.
				if (!info.getBoolean("vpn_switch", true)) {
					prefBtn.setButtonEnabled(true);
					// ON
					prefBtn.setButtonText(activity.getString(R.string.setting_vpn_button_connect));
				}
				// otherwise set OFF button to the VPN button.
				else {
					prefBtn.setButtonEnabled(false);
					// OFF
					prefBtn.setButtonText(activity.getString(R.string.setting_vpn_button_cutoff));
				}
				break;

			default:
				prefBtn.setButtonEnabled(false);
				// OFF
				prefBtn.setButtonText(activity.getString(R.string.setting_vpn_button_cutoff));
				break;
		}
	}


	/**
	 * replace fragment
	 *
	 * @param target
	 * @param no_backkey,true = Not a moving target,false = moving the target
	 */
	public void showFragment(PreferenceFragment target, boolean no_backkey) {
		// Without a back stack entry, neither Back nor the home button can return to the replaced
		// screen.
		if (no_backkey) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, target)
					.commit();
		} else {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, target)
					.addToBackStack(null)
					.commit();
		}
	}


	/**
	 * go back to the previous fragment
	 *
	 * @param target
	 */
	public void goBack(PreferenceFragment target) {
		// target is not used, and the call does nothing when the back stack is empty.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		}
	}


	/**
	 * update the ad switch state
	 *
	 * @param status, updating status
	 * @param summary
	 */
	public final void updateAdSwitchState(boolean status, int summary) {

		FragmentManager manager = getFragmentManager();
		Fragment fragment = manager.findFragmentById(android.R.id.content);

		// This does anything only while MainFragment is in the content container. On any other
		// screen the call is silently dropped, and nothing retries it later.
		if (fragment instanceof MainFragment) {
			MainFragment mainFragment = (MainFragment)fragment;
			SwitchPreference adPref = (SwitchPreference)mainFragment.findPreference("pref_setting_ad");
			if (adPref != null) {
				// A positive summary is a string resource to show while a request is in progress
				// or has failed. Only the set-error summary leaves the switch enabled for another
				// try. The getting, setting and get-error summaries lock it. A summary of 0 or
				// less restores the normal summary and enables the switch.
				if (summary > 0) {
					adPref.setSummary(summary);
					if (summary == R.string.setting_ad_status_set_err) {
						adPref.setEnabled(true);
					} else {
						adPref.setEnabled(false);
					}
				} else {
					adPref.setSummary(R.string.setting_ad_summary);
					adPref.setEnabled(true);
				}

				// The flag is raised before setChecked, so code that reacts to the switch changing
				// can tell the change came from the app and not from the user. If the checked
				// state did not change, nothing will react to clear the flag, so it is cleared
				// here instead.
				adStatusUpdated = true;

				boolean present = adPref.isChecked();
				adPref.setChecked(status);

				// reset the flag when the switch state is unchanged
				if (present == status) {
					mainFragment.activity.adStatusUpdated = false;
				}
			}
		}
	}


	/**
	 * update ad setting
	 *
	 * @param status
	 */
	@SuppressLint("LongLogTag")
	public void setAdSetting(boolean status) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// get login user account
		String userId = pref.getString("userid_nifty", "");
		String password = ConfigStrings.decrypt(pref.getString("password_nifty", ""), "ENCRYPTION_KEY_PLACEHOLDER");

		// account
		boolean isAccountOk = true;
		if (userId.length() <= 0 || password == null || password.length() <= 0) {
			isAccountOk = false;
		}

		// If either the user id or password is not entered,
		// show the error state on the ad switch.
		if (!isAccountOk) {
			// back previous status
			updateAdSwitchState(pref.getBoolean("pref_setting_ad", true), R.string.setting_ad_status_set_err);
			return;
		}

		// mechanism process
		updateAdSwitchState(status, R.string.setting_ad_status_setting);

		// must stop adRequest
		if (adRequest != null) {
			adRequest.cancelTasks();
			adRequest = null;
		}

		// Get the server URL for Ad.
		String adSettingUrl = pref.getString("login_url_key",
				"https://mobilesec.vpnprovider.example/anshinwifivpn_api/userServices/login"
		);
		if (adSettingUrl.length() <= 0) {
			adSettingUrl = "https://stmobilesec.vpnprovider.example/anshinwifivpn_api/userServices/setVpnOptions";
		}
		else {
			adSettingUrl = "https://mobilesec.vpnprovider.example/anshinwifivpn_api/userServices/setVpnOptions";
		}

		// attempt setting ad options
		adRequest = new AdLoginClient();
		AdSetListener resultListener = new AdSetListener(this, status, pref);
		adRequest.adSettingUrl = adSettingUrl;
		// The switch state is sent as 1 for on and 0 for off.
		adRequest.loginTask = adRequest.new LoginRequestTask(this, 1, userId, adRequest.md5Hex(userId, password), status ? 1 : 0, resultListener);
		adRequest.loginTask.execute(new Integer[]{Integer.valueOf(0)});
	}


	/**
	 * check location permissions
	 * return permission status,true=ok,false=other
	 */
	public final boolean hasLocationPermissions(int requestCode) {
		// Runtime permissions start at API 23. Below that, location permissions are granted at
		// install and are treated as held.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		// Retrieve permissions that have not been granted
		List<String> requestPermissions = new ArrayList<>();
		String[] permissions = getLocationPermissions();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions.add(permission);
			}
		}

		if (requestPermissions.isEmpty()) {
			return true;
		}

		// A requestCode of 0 or less means check only. The caller gets false without any system
		// prompt.
		if (requestCode <= 0) {
			return false;
		}

		// Request permissions that have not been granted
		requestPermissions(requestPermissions.toArray(new String[0]), requestCode);

		return false;
	}


	/**
	 * progress dialog
	 */
	public static class ProgressDialogFragment extends
		DialogFragment {
		/**
		 * progress dialog
		 */
		public static ProgressDialog progressDialog;

		@Override
		public Dialog getDialog() {
			return progressDialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			ProgressDialog dialog = new ProgressDialog(
					getActivity());

			// set message
			if (args.containsKey("message")) {
				dialog.setMessage(args.getString("message"));
			}
			// stylize
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setIndeterminate(true);
			// cannot cancel
			setCancelable(false);

			return dialog;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			progressDialog = null;
		}
	}


	/**
	 * simple dialog
	 */
	public static class CommonDialogFragment extends DialogFragment {

		/** callback */
		public DialogCallback callback;

		/**
		 * attach callback object
		 *
		 * @param obj
		 */
		public static void attachCallback(CommonDialogFragment dialog, Object obj) {
			dialog.setCallback(obj);
		}


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// setCallback ignores objects that are not DialogCallback. A callback attached through
			// attachCallback therefore survives unless the target fragment or the activity itself
			// implements DialogCallback.
			if (getTargetFragment() != null) {
				setCallback(getTargetFragment());
			} else if (getActivity() != null) {
				setCallback(getActivity());
			}

			// display
			setCancelable(false);

			Bundle args = getArguments();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());

			// title
			builder.setTitle(args.getInt("title"));
			// message
			builder.setMessage(args.getInt("message"));
			// button
			builder.setPositiveButton(args.getInt("button"),
									  new CommonDialogListener(this));

			return builder.create();
		}


		/**
		 * get callback object
		 */
		public static DialogCallback getCallback(CommonDialogFragment dialog) {
			return dialog.callback;
		}


		/**
		 * set callback object
		 *
		 * @param obj
		 */
		public final void setCallback(Object obj) {
			if (obj instanceof DialogCallback) {
				callback = (DialogCallback)obj;
			}
		}


		/**
		 * create a new instance
		 *
		 * @param title
		 * @param message
		 * @param button
		 * @return
		 */
		public static CommonDialogFragment newInstance(int title, int message, int button) {
			CommonDialogFragment dialog = new CommonDialogFragment();

			Bundle args = new Bundle();
			args.putInt("title", title);
			args.putInt("message", message);
			args.putInt("button", button);
			dialog.setArguments(args);

			return dialog;
		}
	}


	/**
	 * terms of service
	 */
	public static class ArticleDialogFragment
		extends DialogFragment {

		/** callback object */
		public TagHandler callback;
		/** content view for article */
		public View contentView = null;


		/**
		 * enable/disable the agree button
		 */
		public static void updateAgreeButton(ArticleDialogFragment fragment, AlertDialog dialog, boolean enabled) {
			fragment.updateAgreeButton(dialog, enabled);
		}


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());

			// title
			builder.setTitle(R.string.article_title);

			// article screen
			contentView = LayoutInflater.from(getActivity()).inflate(
					R.layout.article_dialog_sub, null);

			// Terms check button
			final CheckBox articleCheck = contentView.findViewById(R.id.article_agreement);

			// check dialog tag
			if (getTag().equals("dialog_tag_firstarticle")) {
				// first agreement article
				setCancelable(false);
				articleCheck.setOnClickListener(new DialogCheckClickListener(this, articleCheck));

				// view
				builder.setView(contentView);
				// Agree button
				builder.setPositiveButton(R.string.article_agreement_button, new DialogTagClickListener(this));
				// Disagree button
				builder.setNegativeButton(R.string.article_refuse_button, new DialogFinishClickListener(this));
			} else if (getTag().equals("dialog_tag_article")) {
				// article
				articleCheck.setVisibility(View.GONE);

				// view
				builder.setView(contentView);
				setCancelable(true);
				// Close button
				builder.setPositiveButton(R.string.article_close_button, new NoOpClickListener(this));
			}

			return builder.create();
		}


		@Override
		public void onResume() {
			super.onResume();
			// check dialog tag
			if (contentView != null && getTag().equals("dialog_tag_firstarticle")) {
				final CheckBox articleCheck = contentView
						.findViewById(R.id.article_agreement);
				boolean check = articleCheck.isChecked();
				updateAgreeButton((AlertDialog)getDialog(), check);
			}
		}


		/**
		 * get callback object
		 */
		public static TagHandler getCallback(ArticleDialogFragment dialog) {
			return dialog.callback;
		}


		/**
		 * attach callback object
		 */
		public static void attachCallback(ArticleDialogFragment dialog, Object obj) {
			dialog.setCallback(obj);
		}


		/**
		 * enable/disable the agree button
		 *
		 * @param dialog
		 * @param enabled
		 */
		public final void updateAgreeButton(AlertDialog dialog, boolean enabled) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);

			// If the button text is same as the "Disagree" button,
			// changes to a neutral color.
			ColorStateList posColor = dialog.getButton(DialogInterface.BUTTON_POSITIVE).getTextColors();
			ColorStateList negColor = dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getTextColors();
			// When enabled, the agree button takes the refuse button's text colours, so both
			// buttons look alike.
			if (enabled) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(negColor);
			} else {
				if (posColor == negColor) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GRAY);
				}
			}
		}


		/**
		 * set callback object
		 *
		 * @param obj
		 */
		public final void setCallback(Object obj) {
			if (obj instanceof TagHandler) {
				this.callback = (TagHandler)obj;
			}
		}
	}


	/**
	 * display an appropriate preference fragment for the license information screen
	 */
	public static class CopyrightFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_copyright);
			setHasOptionsMenu(true);
			// A retained fragment survives configuration changes, so onCreate does not run again
			// then.
			setRetainInstance(true);
		}
	}

	/**
	 * displays an app details screen.
	 */
	public static class AppInfoFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
		/** main activity */
		public SettingsActivity activity;

		@Override
		public void onAttach(Context context) {
			// Both onAttach overloads set the field. Older platforms call only onAttach(Activity),
			// while newer ones call onAttach(Context), whose super call also reaches
			// onAttach(Activity).
			activity = (SettingsActivity)context;
			super.onAttach(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_info);
			setHasOptionsMenu(true);
			setRetainInstance(true);

			// Each of these keys must exist in the XML resource, or findPreference returns null
			// and this line throws.
			findPreference("pref_info_article").setOnPreferenceClickListener(this);
			findPreference("pref_info_supplier").setOnPreferenceClickListener(this);
			findPreference("pref_info_tokusyohou").setOnPreferenceClickListener(this);
			findPreference("pref_info_copyrightinfo").setOnPreferenceClickListener(this);
			findPreference("pref_info_review").setOnPreferenceClickListener(this);
			findPreference("pref_info_request").setOnPreferenceClickListener(this);
			findPreference("pref_info_personalinfo").setOnPreferenceClickListener(this);
			findPreference("pref_info_privacy").setOnPreferenceClickListener(this);
			findPreference("pref_info_recommend").setOnPreferenceClickListener(this);

			// application version
			PreferenceScreen appverPref = (PreferenceScreen)findPreference("pref_info_appver");
			Context context = getActivity();
			PackageManager pm = context.getPackageManager();
			String version = "";
			try {
				// If the package cannot be found, the version summary stays "".
				PackageInfo info = pm.getPackageInfo(context.getPackageName(),0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			appverPref.setSummary(version);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();

			switch (key) {
				case "pref_info_article":
					ArticleDialogFragment dialog = new ArticleDialogFragment();
					dialog.show(getFragmentManager(), "dialog_tag_article");
					break;

				case "pref_info_copyrightinfo":
					if (activity != null) {
						// license screen
						activity.showFragment(new CopyrightFragment(), false);
					}
					break;

				default:
					// Error if a browser can not be launched
					if (!SettingsActivity.isBrowserAvailable(getActivity())) {
						// error message
						Toast.makeText(getActivity(), R.string.tmsg_err_no_browser, Toast.LENGTH_LONG).show();
						return true;
					}
					break;
			}

			// Returning false leaves the click unhandled, so the preference's default handling,
			// such as starting an intent it carries, still runs. The no-browser case returns true
			// to stop that.
			return false;
		}

		@Override
		public void onAttach(Activity a) {
			activity = (SettingsActivity)a;
			super.onAttach(a);
		}
	}

	/**
	 * displays an appropriate preference fragment where whitelist finder scans the SSID.
	 */
	public static class WhitelistFindFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		/** main activity */
		public SettingsActivity activity;
		/** add button */
		public MyButtonPreference addButton = null;
		/** list of SSID */
		public ArrayList<String> ssids = null;

		/**
		 * scan SSID
		 */
		public static void scan(WhitelistFindFragment fragment) {
			fragment.scan();
		}

		/**
		 * get the add button
		 */
		public static MyButtonPreference getAddButton(WhitelistFindFragment fragment) {
			return fragment.addButton;
		}

		/**
		 * get the main activity
		 */
		public static SettingsActivity getSettingsActivity(WhitelistFindFragment fragment) {
			return fragment.activity;
		}

		@Override
		public void onAttach(Context context) {
			activity = (SettingsActivity)context;
			super.onAttach(context);
		}

		@SuppressLint("LongLogTag")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_whitelist_find);
			setHasOptionsMenu(true);
			setRetainInstance(true);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

			// Renewal button
			Preference findPref = findPreference("whitelist_find_renew");
			findPref.setOnPreferenceClickListener(new RenewClickListener(this));

			// add button
			addButton = (MyButtonPreference)findPreference("whitelist_catalogue_add");
			addButton.setBindListener(new WhitelistAddListener(this, pref));
		}


		@SuppressLint("LongLogTag")
		@Override
		public void onPause() {
			super.onPause();

			PreferenceScreen screen = getPreferenceScreen();
			screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@SuppressLint("LongLogTag")
		@Override
		public void onResume() {
			super.onResume();

			PreferenceScreen screen = getPreferenceScreen();
			screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

			// scan
			scan();
		}


		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Candidate keys use the "whitelist_add_ssid_key_head_" prefix. Saved entries use
			// "whitelist_ssid_key_head_", so WhitelistFragment's listener does not react to checks
			// made on this screen.
			if (key != null && key.startsWith("whitelist_add_ssid_key_head_")) {
				// Add button
				updateAddButton(sharedPreferences);
			}
		}


		/**
		 * enable/disable add button
		 */
		public static void updateAddButton(WhitelistFindFragment fragment, SharedPreferences sharedPreferences) {
			fragment.updateAddButton(sharedPreferences);
		}


		/**
		 * scan SSID
		 */
		public final void scan() {
			// scan SSID
			WifiManager wm = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// startScan returns before the scan finishes, so getScanResults below lists the
			// results of an earlier scan. A fresh scan shows up only on a later call, such as from
			// the renew button.
			wm.startScan();

			// all removal
			PreferenceScreen screen = getPreferenceScreen();
			ListAdapter adapter = screen.getRootAdapter();
			for (int index = 0; index < adapter.getCount(); index++) {
				Object item = adapter.getItem(index);
				if (item instanceof CheckBoxPreference) {
					CheckBoxPreference checkbox = (CheckBoxPreference)item;
					if ((checkbox.getKey() != null)
							&& checkbox.getKey().startsWith("whitelist_add_ssid_key_head_")) {
						checkbox.setChecked(false);
						screen.removePreference(checkbox);
					}
				}
			}

			// check wifi status
			int state = wm.getWifiState();
			if (state == WifiManager.WIFI_STATE_ENABLED) {
				// get device detection list
				List<ScanResult> scaned_list = wm.getScanResults();
				// get SSID saved
				List<String> saved_list = ExtService.getWhitelistSsids(getActivity());

				// construct a list of detected SSID
				if (ssids != null) {
					// delete the old list
					ssids.clear();
					ssids = null;
				}

				ssids = new ArrayList<>();
				for (int index = 0; index < scaned_list.size(); index++) {
					String ssid = scaned_list.get(index).SSID;
					// Empty SSIDs are skipped and never listed.
					if (ssid == null || ssid.length() <= 0) {
						continue;
					}

					boolean contains = false;
					// Confirm whether SSID has been registered
					for (int count = 0; count < saved_list.size(); count++) {
						final String key = saved_list.get(count);
						if (key.length() <= 0) {
							continue;
						}
						// Every saved entry is a full key beginning with
						// "whitelist_ssid_key_head_", and stripping the prefix gives the SSID. For
						// example, "whitelist_ssid_key_head_Office" compares as "Office". An entry
						// shorter than the prefix would throw StringIndexOutOfBoundsException.
						if (key.substring("whitelist_ssid_key_head_".length())
								.equals(ssid)) {
							contains = true;
							break;
						}
					}

					// Check duplication
					if (!contains) {
						// Several access points can broadcast the same SSID, and this check lists
						// each name once.
						for (int count = 0; count < ssids.size(); count++) {
							if (ssids.get(count).equals(ssid)) {
								contains = true;
								break;
							}
						}
					}

					if (!contains) {
						ssids.add(ssid);
					}
				}

				// update the screen if SSID is found
				if (ssids.size() > 0) {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					SharedPreferences.Editor editor = pref.edit();

					// clear
					for (int index = 0; index < ssids.size(); index++) {
						// The check keys are reset and committed before the checkboxes are added.
						// A true value left from an earlier visit then neither shows as checked
						// nor enables the add button.
						editor.putBoolean("whitelist_add_ssid_key_head_" + ssids.get(index), false);
					}
					editor.commit();

					// add entries
					for (int index = 0; index < ssids.size(); index++) {
						String key = "whitelist_add_ssid_key_head_" + ssids.get(index);
						PreferenceScreen preferenceScreen = getPreferenceScreen();
						// The key always includes the prefix, so this check always passes.
						if (key.length() > 0) {
							CheckBoxPreference checkbox = new CheckBoxPreference(preferenceScreen.getContext());
							checkbox.setTitle(key.substring("whitelist_add_ssid_key_head_".length()));
							checkbox.setKey(key);
							checkbox.setChecked(false);
							preferenceScreen.addPreference(checkbox);
							setPreferenceScreen(preferenceScreen);
						}
					}
				}
			} else {
				// Error message because Wi-Fi is off
				Toast.makeText(getActivity(), getString(R.string.whitelist_find_tmsg_wifi), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onAttach(Activity a) {
			activity = (SettingsActivity)a;
			super.onAttach(a);
		}


		/**
		 * enable/disable add button
		 *
		 * @param sharedPreferences
		 */
		public final void updateAddButton(SharedPreferences sharedPreferences) {
			// The add button is enabled only while at least one SSID from the last scan is
			// checked. With no scan list it stays disabled.
			boolean enabled = false;
			if (ssids != null) {
				for (int index = 0; index < ssids.size(); index++) {
					final String ssid = "whitelist_add_ssid_key_head_" + ssids.get(index);
					boolean check = sharedPreferences.getBoolean(ssid, false);
					if (check) {
						// an item is selected
						enabled = true;
						break;
					}
				}
			}

			if (addButton != null) {
				// enable add button
				addButton.setButtonEnabled(enabled);
			}
		}
	}

	/**
	 * display an appropriate preference fragment whitelist details screen
	 */
	public static class WhitelistFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		/** main activity */
		public SettingsActivity activity;
		/** delete button */
		public MyButtonPreference deleteButton = null;

		/**
		 * get the main activity
		 */
		public static SettingsActivity getSettingsActivity(WhitelistFragment fragment) {
			return fragment.activity;
		}

		/**
		 * get the delete button
		 */
		public static MyButtonPreference getDeleteButton(WhitelistFragment fragment) {
			return fragment.deleteButton;
		}

		@Override
		public void onAttach(Context context) {
			activity = (SettingsActivity)context;
			super.onAttach(context);
		}

		@SuppressLint("LongLogTag")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_whitelist);
			setHasOptionsMenu(true);
			setRetainInstance(true);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

			// find button
			Preference findPref = findPreference("whitelist_find");
			findPref.setOnPreferenceClickListener(new WhitelistFindClickListener(this));

			// delete button
			deleteButton = (MyButtonPreference)findPreference("whitelist_catalogue_delete");
			deleteButton.setBindListener(new WhitelistDeleteListener(this, pref));
		}

		@SuppressLint("LongLogTag")
		@Override
		public void onPause() {
			PreferenceScreen screen = getPreferenceScreen();
			screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

			super.onPause();
		}

		@SuppressLint("LongLogTag")
		@Override
		public void onResume() {
			super.onResume();

			PreferenceScreen screen = getPreferenceScreen();
			screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

			// update the screen
			ssidListUpdate();
		}


		@SuppressLint("LongLogTag")
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key != null) {
				// "whitelist_add" is a one-shot handoff. A non-empty value becomes a saved entry,
				// "whitelist_ssid_key_head_" plus the SSID, and the handoff key is emptied again
				// in both branches.
				if (key.equals("whitelist_add")) {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					SharedPreferences.Editor editor = pref.edit();
					String ssid = sharedPreferences.getString(key, "");
					if (ssid.length() > 0) {
						// registered completely
						editor.putBoolean("whitelist_ssid_key_head_" + ssid, false);
						// clear
						editor.putString("whitelist_add", "");
						editor.commit();
						// display list to screen
						ssidListUpdate();
					} else {
						// clear
						editor.putString("whitelist_add", "");
						editor.commit();
					}

					// refresh settings
					ExtService.startExtService(activity, "action_whitelist_update");
				}

				// Delete button
				if (key.startsWith("whitelist_ssid_key_head_")) {
					updateDeleteButton(sharedPreferences);
				}
			}
		}


		/**
		 * enable/disable delete button
		 */
		public static void updateDeleteButton(WhitelistFragment fragment, SharedPreferences sharedPreferences) {
			fragment.updateDeleteButton(sharedPreferences);
		}


		/**
		 * entry of SSID
		 */
		public static void setSsidEntry(WhitelistFragment fragment, String ssid, boolean add) {
			fragment.setSsidEntry(ssid, add);
		}


		@Override
		public void onAttach(Activity a) {
			activity = (SettingsActivity)a;
			super.onAttach(a);
		}


		/**
		 * enable/disable delete button
		 *
		 * @param sharedPreferences
		 */
		public final void updateDeleteButton(SharedPreferences sharedPreferences) {
			if (activity == null) {
				return;
			}

			List<String> savedSsids = ExtService.getWhitelistSsids(activity);

			// Enable the delete button when an item is selected.
			boolean enabled = false;
			for (int index = 0; index < savedSsids.size(); index++) {
				String ssid = savedSsids.get(index);
				if (ssid.length() <= 0) {
					continue;
				}

				// Saved SSID entries are the checkbox preference keys themselves, so their check
				// state is read under the same key.
				boolean check = sharedPreferences.getBoolean(ssid, false);
				if (check) {
					// an item is selected
					enabled = true;
					break;
				}
			}

			if (deleteButton != null) {
				// enable delete button
				deleteButton.setButtonEnabled(enabled);
			}
		}

		/**
		 * entry of SSID
		 *
		 * @param ssid
		 * @param add
		 */
		public final void setSsidEntry(String ssid, boolean add) {
			if (ssid == null || ssid.length() <= 0) {
				return;
			}

			PreferenceScreen screen = getPreferenceScreen();
			if (add) {
				// add entries
				CheckBoxPreference checkbox = new CheckBoxPreference(screen.getContext());
				// ssid must be a full key carrying the saved-entry prefix. The title shows only
				// the part after it.
				checkbox.setTitle(ssid.substring("whitelist_ssid_key_head_".length()));
				checkbox.setKey(ssid);
				checkbox.setChecked(false);
				screen.addPreference(checkbox);
				setPreferenceScreen(screen);
			} else {
				// delete entries
				screen.removePreference(findPreference(ssid));
			}
		}

		/**
		 * update SSID list
		 */
		@SuppressLint("LongLogTag")
		public final void ssidListUpdate() {
			PreferenceScreen screen = getPreferenceScreen();

			ListAdapter adapter = screen.getRootAdapter();

			// remove all
			for (int index = 0; index < adapter.getCount(); index++) {
				Object item = adapter.getItem(index);
				if (item instanceof CheckBoxPreference) {
					CheckBoxPreference checkbox = (CheckBoxPreference)item;
					if ((checkbox.getKey() != null)
							&& checkbox.getKey().startsWith("whitelist_ssid_key_head_")) {
						screen.removePreference(checkbox);
					}
				}
			}

			if (activity == null) {
				return;
			}
			List<String> savedSsids = ExtService.getWhitelistSsids(activity);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();

			// clear
			for (int count = 0; count < savedSsids.size(); count++) {
				// Every saved entry is reset to unchecked before the list is rebuilt. As a result
				// the delete button starts disabled after each rebuild.
				editor.putBoolean(savedSsids.get(count), false);
			}
			editor.commit();

			// add entry
			for (int index = 0; index < savedSsids.size(); index++) {
				// add entry
				setSsidEntry(savedSsids.get(index), true);
			}
		}
	}

	/**
	 * Displays the an appropriate of preference fragment
	 */
	public static class MainFragment extends PreferenceFragment {
		/** main activity */
		public SettingsActivity activity;
		/** VPN button */
		public MyButtonPreference vpnSwitchPref = null;

		/**
		 * get the main activity
		 */
		public static SettingsActivity getSettingsActivity(MainFragment fragment) {
			return fragment.activity;
		}

		/**
		 * get the VPN button
		 */
		public static MyButtonPreference getVpnSwitchPref(MainFragment fragment) {
			return fragment.vpnSwitchPref;
		}

		@Override
		public void onAttach(Context context) {
			activity = (SettingsActivity)context;
			super.onAttach(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_main);
			setHasOptionsMenu(true);
			setRetainInstance(true);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

			// start VPN
			if (pref.getBoolean("vpn_switch", true)) {
				ExtService.startExtService(activity, "action_vpn_connect");
			}

			// start status receiver
			SettingsActivity.registerStatusReceiver(activity);

			// VPN switch button
			vpnSwitchPref = (MyButtonPreference)findPreference("vpn_switch");
			vpnSwitchPref.setBindListener(new VpnSwitchListener(this, pref));

			// buttons target
			PreferenceButton buttonPref = (PreferenceButton)findPreference("logoutButtons");
			buttonPref.setBindListener(new LogoutButtonListener(this, buttonPref, pref));

			// app info button
			findPreference("pref_button_appinfo").setOnPreferenceClickListener(new AppInfoClickListener(this));

			// whitelist settings button
			findPreference("pref_button_whitelist").setOnPreferenceClickListener(new WhitelistClickListener(this));

			// ad service switch button
			final SwitchPreference ad_pref = (SwitchPreference)findPreference("pref_setting_ad");
			// From API 21 the ad switch reacts to clicks, and below that to value changes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ad_pref.setOnPreferenceClickListener(new AdSwitchClickListener(this));
			}
			else {
				ad_pref.setOnPreferenceChangeListener(new AdSwitchChangeListener(this));
			}
		}

		@Override
		public void onPause() {
			super.onPause();

			if (activity != null) {
				// Leaving the main screen stops the refresh task and any running ad or login
				// request.
				activity.stopBackgroundTasks();
			}
		}

		@Override
		public void onResume() {
			super.onResume();

			if (activity != null) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

				// refresh vpn service status
				activity.refreshState();

				// get ad setting
				activity.fetchAdOptions();

				// vpn status
				PreferenceScreen statusPref = (PreferenceScreen)findPreference("vpn_status");
				if (statusPref != null) {
					SettingsActivity.updateVpnStatusSummary(activity, statusPref, SettingsActivity.vpnStatus);
				}
				SettingsActivity.updateVpnButton(activity, vpnSwitchPref, SettingsActivity.vpnStatus);

				// Without location permissions, explain and request them when the notice has not been shown yet
				// or when whitelist entries exist.
				if (!SettingsActivity.checkPermissions(activity, -1)
						&& (!pref.getBoolean("location_info_key", false)
								|| ExtService.getWhitelistSsids(activity).size() > 0)) {
					final int apiLevel = Build.VERSION.SDK_INT;
					// show permissions dialog
					int text = R.string.msg_request_permission_initial;
					// Text choice by API level: 29 uses the _q text, 30 and above use the _r text,
					// and anything lower keeps the initial text.
					if (apiLevel == Build.VERSION_CODES.Q) {
						//10
						text = R.string.msg_request_permission_initial_q;
					}
					else if (apiLevel > Build.VERSION_CODES.Q) {
						//11
						text = R.string.msg_request_permission_initial_r;
					}
					CommonDialogFragment dialog = CommonDialogFragment.newInstance(R.string.article_agreement_button, text, android.R.string.ok);
					CommonDialogFragment.attachCallback(dialog, new PermissionDialogListener(this));
					dialog.show(getFragmentManager(), "dialog_tag_common");

					pref.edit().putBoolean("location_info_key", true).apply();
				}
				// Otherwise explain background location use once.
				else if (!pref.getBoolean("location_info_key", false)) {
					CommonDialogFragment dialog = CommonDialogFragment.newInstance(R.string.article_agreement_button, R.string.msg_background_location_use, android.R.string.ok);
					dialog.show(getFragmentManager(), "dialog_tag_common");

					pref.edit().putBoolean("location_info_key", true).apply();
				}
			}
		}

		@Override
		public void onAttach(Activity a) {
			activity = (SettingsActivity)a;
			super.onAttach(a);
		}
	}

	/**
	 * display an general setting screen.
	 */
	public static class GeneralFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		/** main activity */
		public SettingsActivity activity;

		/**
		 * get the main activity
		 */
		public static SettingsActivity getSettingsActivity(GeneralFragment fragment) {
			return fragment.activity;
		}

		@Override
		public void onAttach(Context context) {
			activity = (SettingsActivity)context;
			super.onAttach(context); 
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);
			setRetainInstance(true);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

			// bind the preference summary
			SettingsActivity.bindPreferenceSummary(findPreference("userid_nifty"));
			// The explicit summaries set below run after these bindings and replace whatever the
			// bound listener set.
			SettingsActivity.bindPreferenceSummary(findPreference("password_nifty"));

			// user id
			Preference useridPref = findPreference("userid_nifty");
			String userID = pref.getString("userid_nifty", "");
			if (userID.length() > 0) {
				useridPref.setSummary(userID);
			} else {
				useridPref.setSummary(getString(R.string.userid_summary));
			}

			// password
			Preference passwordPref = findPreference("password_nifty");
			String password = pref.getString("password_nifty", "");
			if (password.length() > 0) {
				String decrypted = ConfigStrings.decrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
				if (decrypted != null) {
					String summary = SettingsActivity.buildDummyPassword(getActivity(), decrypted.length());
					passwordPref.setSummary(summary);
				} else {
					passwordPref.setSummary(getString(R.string.password_summary));
				}
			} else {
				passwordPref.setSummary(getString(R.string.password_summary));
			}

			// button target
			PreferenceButton buttonPref = (PreferenceButton)findPreference("loginButtons");

			// enable/disable button
			if (userID.length() > 0 && password.length() > 0) {
				buttonPref.setEnabled(true);
			} else {
				// disabled
				buttonPref.setEnabled(false);
			}

			buttonPref.setBindListener(new LoginButtonListener(this, buttonPref, pref));
		}

		@SuppressLint("LongLogTag")
		@Override
		public void onPause() {
			super.onPause();

			PreferenceScreen screen = getPreferenceScreen();
			screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@SuppressLint("LongLogTag")
		@Override
		public void onResume() {
			super.onResume();

			PreferenceScreen screen = getPreferenceScreen();
			screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}


		@SuppressLint("LongLogTag")
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			if (key != null && key.equals("password_nifty")) {
				String password = ConfigStrings.decrypt(sharedPreferences.getString(key, ""), "ENCRYPTION_KEY_PLACEHOLDER");
				// The summary follows the decoded password's length, and a null decoded value
				// falls back to the placeholder text.
				if (password != null) {
					String summary = SettingsActivity.buildDummyPassword(getActivity(), password.length());
					findPreference("password_nifty").setSummary(summary);
				} else {
					findPreference("password_nifty").setSummary(getString(R.string.password_summary));
				}
			}
		}

		@Override
		public void onAttach(Activity a) {
			activity = (SettingsActivity)a;
			super.onAttach(a); 
		}
	}

}
