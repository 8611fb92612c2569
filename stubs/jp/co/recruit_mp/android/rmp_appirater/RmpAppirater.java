/*
 * Stand-in for the RmpAppirater rate-prompt library, which no package registry serves. It holds
 * only the members MainActivity calls, and does their work: it counts launches in its own
 * preferences, asks the caller's condition and shows the rate dialog when the condition says so.
 */
package jp.co.recruit_mp.android.rmp_appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Date;

public class RmpAppirater {

    private static final String PREFS = "rmp_appirater";
    private static final String APP_LAUNCH_COUNT = "app_launch_count";
    private static final String APP_THIS_VERSION_CODE_LAUNCH_COUNT = "app_this_version_code_launch_count";
    private static final String FIRST_LAUNCH_DATE = "first_launch_date";
    private static final String APP_VERSION_CODE = "app_version_code";
    private static final String PREVIOUS_APP_VERSION_CODE = "previous_app_version_code";
    private static final String RATE_CLICK_DATE = "rate_click_date";
    private static final String REMINDER_CLICK_DATE = "reminder_click_date";
    private static final String DO_NOT_SHOW_AGAIN = "do_not_show_again";

    public interface ShowRateDialogCondition {
        boolean isShowRateDialog(long appLaunchCount, long appThisVersionCodeLaunchCount, long firstLaunchDate,
                                 int appVersionCode, int previousAppVersionCode, Date rateClickDate,
                                 Date reminderClickDate, boolean doNotShowAgain);
    }

    public static class Options {
        private final String title, message, rateButton, laterButton, cancelButton;

        public Options(String title, String message, String rateButton, String laterButton, String cancelButton) {
            this.title = title;
            this.message = message;
            this.rateButton = rateButton;
            this.laterButton = laterButton;
            this.cancelButton = cancelButton;
        }
    }

    /** Counts this launch, then shows the rate dialog when the condition answers true. */
    public static void appLaunched(Context context, ShowRateDialogCondition condition, Options options) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        int storedVersionCode = prefs.getInt(APP_VERSION_CODE, versionCode);
        int previousVersionCode = prefs.getInt(PREVIOUS_APP_VERSION_CODE, 0);
        long thisVersionLaunchCount = prefs.getLong(APP_THIS_VERSION_CODE_LAUNCH_COUNT, 0) + 1;
        if (storedVersionCode != versionCode) {
            previousVersionCode = storedVersionCode;
            thisVersionLaunchCount = 1;
        }
        long launchCount = prefs.getLong(APP_LAUNCH_COUNT, 0) + 1;
        long firstLaunchDate = prefs.getLong(FIRST_LAUNCH_DATE, System.currentTimeMillis());
        prefs.edit()
                .putLong(APP_LAUNCH_COUNT, launchCount)
                .putLong(APP_THIS_VERSION_CODE_LAUNCH_COUNT, thisVersionLaunchCount)
                .putLong(FIRST_LAUNCH_DATE, firstLaunchDate)
                .putInt(APP_VERSION_CODE, versionCode)
                .putInt(PREVIOUS_APP_VERSION_CODE, previousVersionCode)
                .apply();

        if (condition.isShowRateDialog(launchCount, thisVersionLaunchCount, firstLaunchDate, versionCode,
                previousVersionCode, date(prefs, RATE_CLICK_DATE), date(prefs, REMINDER_CLICK_DATE),
                prefs.getBoolean(DO_NOT_SHOW_AGAIN, false))) {
            showRateDialog(context, prefs, options);
        }
    }

    private static Date date(SharedPreferences prefs, String key) {
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : null;
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs, Options options) {
        new AlertDialog.Builder(context)
                .setTitle(options.title)
                .setMessage(options.message)
                .setPositiveButton(options.rateButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(RATE_CLICK_DATE, System.currentTimeMillis()).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(options.laterButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(REMINDER_CLICK_DATE, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(options.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DO_NOT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
