package com.QualeNo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The change log in res/raw/changelog: newest version first, each version's line (e.g. "1.0")
 * followed by its changes.
 */
public class ChangeLog {

	private static final String VERSION_KEY = "changelog_version";
	private Context context;
	private String lastVersion, thisVersion;

	/**
	 * Reads the version run last time and stores this one at once, so all calls on this object
	 * see the state before this start and the next start counts as no update.
	 */
	public ChangeLog(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		lastVersion = prefs.getString(VERSION_KEY, "");
		try {
			thisVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			thisVersion = "?";
		}
		prefs.edit().putString(VERSION_KEY, thisVersion).commit();
	}

	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	public boolean firstRunEver() {
		return lastVersion.equals("");
	}

	/**
	 * What changed since the last version run.
	 */
	public AlertDialog getLogDialog() {
		return getDialog(false);
	}

	public AlertDialog getFullLogDialog() {
		return getDialog(true);
	}

	private AlertDialog getDialog(boolean full) {
		StringBuilder log = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.changelog)));
			String line;
			// Stops at the last version's line: the log is newest first
			while ((line = br.readLine()) != null && (full || !line.trim().equals(lastVersion)))
				log.append(line).append("\n");
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.pref_change))
				.setMessage(log.toString().trim())
				.setPositiveButton(context.getString(R.string.ok), null)
				.create();
	}
}
