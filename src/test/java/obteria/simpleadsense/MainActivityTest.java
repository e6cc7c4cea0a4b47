/*
 * Drives MainActivity under Robolectric against the local AdSense server, checking what the user
 * sees. setUp writes two accounts and five day lines, whose offsets count days back from today, to
 * a temporary file. It then starts the server on it, which sets adsense.rootUrl, and adds a Google
 * account; tearDown stops the server. Each test opens the activity either fresh, which starts the
 * account picker, or with a stored publisher ID, which fetches today's report at once. Background
 * requests post back through the main looper, so settle, nextDialog and nextConsent idle it until
 * the spinner hides or the expected window appears, and fail after ten seconds.
 */
package obteria.simpleadsense;

import static obteria.simpleadsense.AppStart.GOOGLE_ACCOUNT;
import static obteria.simpleadsense.AppStart.pickGoogleAccount;
import static obteria.simpleadsense.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import adsenseserver.AdSenseServer;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BLOG = "pub-1", SHOP = "pub-2";
    private static final int NORMAL = Color.parseColor("#0066CC"), HIGHLIGHT = Color.parseColor("#3399FF");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * On the first of the month yesterday lies in last month, which moves the 0.50 line between
     * the this-month and last-month totals. This flag selects the expected values for that case.
     */
    private final boolean firstOfMonth = LocalDate.now().getDayOfMonth() == 1;
    private AdSenseServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        LocalDate today = LocalDate.now();
        // Days from the first of the previous month to today. For example, on the 10th after a
        // 30-day month it is 39, so a day line with offset 39 falls on that first day.
        long lastMonth = ChronoUnit.DAYS.between(today.withDayOfMonth(1).minusMonths(1), today);
        File data = folder.newFile("data.csv");
        // The France line at lastMonth+1 is the day before last month begins. Any last-month range
        // that starts one day early would count its 16.00 and fail the assertions.
        Files.write(data.toPath(), Arrays.asList("account,pub-1,Blog,USD", "account,pub-2,Shop,EUR",
                "day,pub-1,United States,0,1.00,100,1", "day,pub-1,Germany,0,2.00,200,2",
                "day,pub-1,Germany,1,0.50,50,5", "day,pub-1,France," + lastMonth + ",8.00,800,8",
                "day,pub-1,France," + (lastMonth + 1) + ",16.00,1600,16"));
        // Must run before open(), since ApiController reads adsense.rootUrl when it is built.
        server = AppStart.startServer(data.getPath());
        AppStart.addGoogleAccount();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void openingAsksPermissionLoadsBannerAndOpensPicker() {
        // Overrides the grant made in setUp, so creating the activity has to request GET_ACCOUNTS.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        open();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 2 is the account picker; nextConsent checks that code 1 is the consent
        // screen.
        assertEquals(2, picker.requestCode);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.intent.getComponent().getClassName());
    }

    @Test
    public void grantedOrInterruptedPermissionKeepsAppOpen() {
        open();
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Empty arrays stand for an interrupted permission request, which must not close the
        // activity any more than a grant does.
        activity.onRequestPermissionsResult(124, new String[0], new int[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pickingGoogleAccountListsAdSenseAccounts() throws Exception {
        open();
        IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        // A cancelled picker must start no account request, so no dialog appears.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        pickGoogleAccount(activity);
        AlertDialog dialog = nextDialog(null);
        assertEquals("Select the AdSense account", shadowOf(dialog).getTitle());
        // The names come in data-file order, because the server keeps its accounts in a
        // LinkedHashMap.
        assertArrayEquals(new CharSequence[]{"Blog", "Shop"}, shadowOf(dialog).getItems());
    }

    @Test
    public void choosingAdSenseAccountStoresItAndShowsTodaysReport() throws Exception {
        open();
        pickGoogleAccount(activity);
        // Pressing OK with nothing checked must store no ID.
        AppStart.chooseAdSenseAccount(-1);
        assertNull(prefs().getString("PUBLISHERKey", null));
        AppStart.chooseAdSenseAccount(0);
        settle();
        assertEquals(BLOG, prefs().getString("PUBLISHERKey", null));
        // Today's two Blog lines sum to 1.00 + 2.00 = 3.00 earnings, 100 + 200 = 300 views and 1 +
        // 2 = 3 clicks.
        assertReport("3.00", "USD", "300", "3");
    }

    @Test
    public void emptyReportShowsZeros() throws Exception {
        openWithStoredId(SHOP);
        // Shop has no day lines, so the server sends no rows. The view still shows zeros with the
        // account's currency, EUR.
        assertReport("0.00", "EUR", "0", "0");
    }

    @Test
    public void dateButtonsHighlightAndAskTheirRange() throws Exception {
        openWithStoredId(BLOG);
        click(R.id.yesterday_btn);
        // Yesterday holds only the Germany line: 0.50, 50 and 5.
        assertReport("0.50", "USD", "50", "5");
        assertEquals(HIGHLIGHT, color(R.id.yesterday_btn));
        assertEquals(NORMAL, color(R.id.today_btn));
        click(R.id.this_month_btn);
        // This month is today's 3.00 plus yesterday's 0.50, except on the 1st, when yesterday
        // belongs to last month.
        assertEquals(firstOfMonth ? "3.00" : "3.50", text(R.id.earnings_textView));
        click(R.id.last_month_btn);
        // Last month holds only France's 8.00 on its first day; on the 1st yesterday's 0.50, 50
        // and 5 are added, giving 8.50, 850 and 13.
        assertReport(firstOfMonth ? "8.50" : "8.00", "USD", firstOfMonth ? "850" : "800", firstOfMonth ? "13" : "8");
    }

    @Test
    public void countryTableShowsSelectedRangeAndIsClearedBeforeRefill() throws Exception {
        openWithStoredId(BLOG);
        click(R.id.country_btn);
        // Today's per-country earnings, two cells per row: Germany 2.00, then United States 1.00.
        assertEquals(Arrays.asList("Germany:      ", "2.00 USD", "United States:      ", "1.00 USD"), cells());
        assertEquals("Hide Countries", text(R.id.country_btn));
        click(R.id.country_btn);
        assertEquals(View.GONE, activity.findViewById(R.id.country_table).getVisibility());
        // Hiding the table must empty it. Otherwise the refill at the next show, here for
        // yesterday, would append to today's rows.
        assertEquals(0, cells().size());
        click(R.id.country_btn);
        click(R.id.yesterday_btn);
        click(R.id.country_btn);
        assertEquals(Arrays.asList("Germany:      ", "0.50 USD"), cells());
    }

    @Test
    public void countryToggleIsIgnoredWhileFetching() throws Exception {
        openWithStoredId(BLOG);
        activity.findViewById(R.id.yesterday_btn).performClick();
        // No settle between the clicks, so this toggle arrives while yesterday's request is still
        // running and must be dropped.
        activity.findViewById(R.id.country_btn).performClick();
        settle();
        assertEquals("Show Countries", text(R.id.country_btn));
        assertEquals(0, cells().size());
    }

    @Test
    public void everyFourthDateClickOrCountryReportShowsInterstitial() throws Exception {
        openWithStoredId(BLOG);
        for (int i = 0; i < 3; i++)
            click(R.id.today_btn);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        click(R.id.country_btn);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void menuShowsHelpAndReloadsAccountsAfterPick() throws Exception {
        openWithStoredId(BLOG);
        shadowOf(activity).clickMenuItem(R.id.action_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(help).getTitle());
        Spanned helpText = (Spanned) ((TextView) shadowOf(help).getView()).getText();
        assertEquals("http://privacy.example/simple-adsense",
                helpText.getSpans(0, helpText.length(), URLSpan.class)[0].getURL());
        shadowOf(activity).clickMenuItem(R.id.menu_accounts);
        pickGoogleAccount(activity);
        // nextDialog(help) waits for a dialog other than the help one still counted as latest.
        assertEquals("Select the AdSense account", shadowOf(nextDialog(help)).getTitle());
    }

    @Test
    public void storedIdSkipsSelectionAndSurvivesRecreation() throws Exception {
        openWithStoredId(BLOG);
        // With a stored ID no picker is started, and the report loads directly.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertReport("3.00", "USD", "300", "3");
        // Clearing the preference before recreation shows that the recreated activity does not
        // need to read the ID back from storage to fetch yesterday's report.
        prefs().edit().clear().commit();
        activity = controller.recreate().get();
        click(R.id.yesterday_btn);
        assertReport("0.50", "USD", "50", "5");
    }

    @Test
    public void resumingRefetchesTodayAndSelectsToday() throws Exception {
        openWithStoredId(BLOG);
        click(R.id.yesterday_btn);
        // After pause and resume the view goes back to today: yesterday's 0.50 gives way to 3.00,
        // and the highlight moves to the today button.
        controller.pause().resume();
        settle();
        assertReport("3.00", "USD", "300", "3");
        assertEquals(HIGHLIGHT, color(R.id.today_btn));
        assertEquals(NORMAL, color(R.id.yesterday_btn));
    }

    @Test
    public void recoverableAuthErrorOpensConsentThenPickerOrAccounts() throws Exception {
        GoogleAuthUtil.requireConsent(GOOGLE_ACCOUNT);
        open();
        pickGoogleAccount(activity);
        // Cancelling the consent screen must lead back to the account picker, which is request
        // code 2.
        shadowOf(activity).receiveResult(nextConsent().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        GoogleAuthUtil.requireConsent(GOOGLE_ACCOUNT);
        pickGoogleAccount(activity);
        shadowOf(activity).receiveResult(nextConsent().intent, Activity.RESULT_OK, null);
        // Accepting consent must retry the request and reach the AdSense account dialog.
        assertEquals("Select the AdSense account", shadowOf(nextDialog(null)).getTitle());
    }

    @Test
    public void playServicesResultOpensPickerOrActsOnStatus() throws Exception {
        open();
        shadowOf(activity).getNextStartedActivityForResult();
        // Request code 0 results: a cancel starts nothing, and OK opens the picker. Once an
        // account is chosen, OK instead reloads the accounts, which nextDialog(accounts) waits
        // for.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        pickGoogleAccount(activity);
        AlertDialog accounts = nextDialog(null);
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        nextDialog(accounts);
    }

    @Test
    public void newerRequestReplacesOlderAndOwnsSpinner() throws Exception {
        openWithStoredId(BLOG);
        activity.findViewById(R.id.yesterday_btn).performClick();
        activity.findViewById(R.id.last_month_btn).performClick();
        settle();
        assertEquals(firstOfMonth ? "8.50" : "8.00", text(R.id.earnings_textView));
        // These tasks are never executed; they only provide distinct identities for setActiveTask
        // and showProgressBar.
        AsyncTask<Void, Void, Boolean> older = new IdleTask(), newer = new IdleTask();
        activity.setActiveTask(older);
        activity.setActiveTask(newer);
        assertTrue(older.isCancelled());
        activity.showProgressBar(newer, true);
        // Hiding by the replaced task must leave the newer task's spinner visible; only the active
        // task's own call hides it.
        activity.showProgressBar(older, false);
        assertTrue(spinning());
        activity.showProgressBar(newer, false);
        assertFalse(spinning());
    }

    private static class IdleTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void openWithStoredId(String id) throws InterruptedException {
        // commit writes synchronously, so onCreate already finds the ID.
        prefs().edit().putString("PUBLISHERKey", id).commit();
        open();
        settle();
    }

    private SharedPreferences prefs() {
        // The file name and the PUBLISHERKey key must match what MainActivity uses, or the stored
        // ID is not seen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("publisherID", 0);
    }

    /** Clicks the view and waits for the request that it started. */
    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Waits until no request runs, so the spinner is hidden. */
    private void settle() throws InterruptedException {
        // execute runs onPreExecute right away on the main thread, so after a click the spinner is
        // already visible and this waits for the request to finish.
        waitFor(() -> !spinning());
    }

    private boolean spinning() {
        View spinner = activity.getWindow().getDecorView()
                .findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
        return spinner.getVisibility() == View.VISIBLE;
    }

    private AlertDialog nextDialog(AlertDialog previous) throws InterruptedException {
        // Passing null accepts any dialog; otherwise this waits for a dialog newer than the one
        // given.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private IntentForResult nextConsent() throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        assertEquals(GoogleAuthUtil.ACTION_CONSENT, consent.intent.getAction());
        return consent;
    }

    private void assertReport(String earnings, String currency, String views, String clicks) {
        assertEquals(Arrays.asList(earnings, currency, views, clicks), Arrays.asList(text(R.id.earnings_textView),
                text(R.id.currency_textView), text(R.id.views_textView), text(R.id.clicks_textView)));
    }

    private String text(int id) {
        return AppStart.text(activity, id);
    }

    private int color(int id) {
        // The cast assumes the activity sets button backgrounds as plain colors.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private List<String> cells() {
        List<String> cells = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.country_table);
        // Flattens the table row by row into its cell texts, so a row with a country and its
        // earnings gives two entries.
        for (int i = 0; i < table.getChildCount(); i++)
            for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++)
                cells.add(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(j)).getText().toString());
        return cells;
    }
}
