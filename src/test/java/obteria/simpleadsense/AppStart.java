package obteria.simpleadsense;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import adsenseserver.AdSenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * The app's start in its host, Robolectric: mvn test -Dtest=AppStart. It does the host's and the
 * user's part: the AdSense stand-in server with the sample data, a Google account on the device,
 * the account picked and the first AdSense account chosen; then it prints today's report.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String GOOGLE_ACCOUNT = "publisher@example.com";

    @Test
    public void start() throws Exception {
        AdSenseServer server = startServer("stubs/adsenseserver/sample-data.csv");
        try {
            addGoogleAccount();
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            pickGoogleAccount(activity);
            chooseAdSenseAccount(0);
            TextView earnings = activity.findViewById(R.id.earnings_textView);
            waitFor(() -> earnings.length() > 0);
            System.out.println("Earnings: " + earnings.getText()
                    + " " + text(activity, R.id.currency_textView)
                    + ", page views: " + text(activity, R.id.views_textView)
                    + ", clicks: " + text(activity, R.id.clicks_textView));
        } finally {
            server.stop();
        }
    }

    static AdSenseServer startServer(String dataFile) throws Exception {
        AdSenseServer server = new AdSenseServer(dataFile);
        System.setProperty("adsense.rootUrl", "http://127.0.0.1:" + server.start(0) + "/");
        return server;
    }

    static void addGoogleAccount() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** Answers the account picker that the activity opened with the device's Google account. */
    static void pickGoogleAccount(Activity activity) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, GOOGLE_ACCOUNT));
    }

    /** Waits for the AdSense account dialog, checks the item at position (none if -1), presses OK. */
    static AlertDialog chooseAdSenseAccount(int position) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (position >= 0)
            dialog.getListView().setItemChecked(position, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Runs the main looper until the condition holds, for the background tasks to post back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
