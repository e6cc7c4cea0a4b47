/*
 * Drives a single-screen AdSense report viewer. The user picks a Google device account and then a
 * publisher account, and the activity fetches and shows earnings, page views and clicks for a
 * chosen period, with an optional breakdown by country. Control runs through the status field:
 * most actions set status and call refreshView, which loads accounts, opens the account dialog,
 * requests a report, or renders the response held by ApiController. Results from the account
 * picker, authorization and Play Services screens return through onActivityResult, keyed by the
 * request codes. The chosen publisher ID is kept in shared preferences and in saved instance
 * state, and a shared use counter tries to show an interstitial ad on every fourth counted action.
 */
package obteria.simpleadsense;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import obteria.simpleadsense.api.ApiController;
import obteria.simpleadsense.api.AsyncTaskController;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.adsense.model.Account;
import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity
        implements UiController, AsyncTaskController {

    /**
     * Name of the preferences file that holds the publisher ID under the key PUBLISHERKey.
     */
    private static final String PREF_PUBLISHER_ID = "publisherID";
    /**
     * Request codes tell apart which permission or activity result is being delivered; the three
     * activity codes must stay distinct for the switch in onActivityResult.
     */
    private static final int REQUEST_MULTIPLE_PERMISSIONS = 124;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    private static final int REQUEST_AUTHORIZATION = 1;
    private static final int REQUEST_ACCOUNT_PICKER = 2;

    private TextView earningsTxt, viewsTxt, clicksTxt, currencyTxt;
    private Button todayBtn, countryBtn;
    private TableLayout countryTable;
    /**
     * Date button that is currently highlighted; it starts as a detached View so the first reset
     * of its background has a target.
     */
    private View selectedView;
    /**
     * One of TODAY, YESTERDAY, THISMONTH or LASTMONTH; refreshView compares against these exact
     * strings and does nothing for any other value.
     */
    private String dateSelected;
    /**
     * True while the country table is shown, which makes SHOWING_REPORT render the country
     * breakdown instead of the totals.
     */
    private Boolean showCountry;
    /**
     * Current stage; refreshView decides what to do purely from this value.
     */
    private AppStatus status =
            AppStatus.GETTING_ACCOUNT_ID;
    private String publisherAccountId;
    private ApiController apiController;
    /**
     * Only the most recent task is kept, so older ones can be cancelled and ignored by
     * showProgressBar.
     */
    private AsyncTask<Void, Void, Boolean> asyncTask;
    /**
     * Counts date clicks and rendered country reports together; reaching 4 resets it and tries to
     * show the interstitial.
     */
    private int useNum;
    InterstitialAd mInterstitialAd;

    /**
     * Cancels the previously active task and keeps the new one
     *
     * @param task the task
     */
    @Override
    public void setActiveTask(AsyncTask<Void, Void, Boolean> task) {
        // Cancelling with interrupt keeps a slower older request from delivering a result after a
        // newer one has started.
        if (asyncTask != null) asyncTask.cancel(true);
        asyncTask = task;
    }

    /**
     * Progress bar becomes indeterminate at the title
     *
     * @param task the task
     * @param visibility whether the progress bar is shown
     */
    @Override
    public void showProgressBar(AsyncTask<Void, Void, Boolean> task, boolean visibility) {
        // The identity check ignores calls from replaced tasks, so a cancelled task that finishes
        // cannot hide the spinner of the current one.
        if (asyncTask == task)
            setProgressBarIndeterminateVisibility(visibility);
    }

    /**
     * @param error error
     */
    @Override
    public void handleRecoverableError(final UserRecoverableAuthIOException error) {
        // The result of the consent screen returns to onActivityResult under
        // REQUEST_AUTHORIZATION.
        startActivityForResult(error.getIntent(), REQUEST_AUTHORIZATION);
    }

    @Override
    public AdsenseReportsGenerateResponse getReportResponse() {
        return apiController.getReportResponse();
    }

    /**
     * @param status status
     */
    @Override
    public void setStatus(AppStatus status) {
        // The status is assigned before refreshView because refreshView branches on the new value;
        // for example, SHOWING_REPORT here renders the response that ApiController now holds.
        this.status = status;
        refreshView();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so a saved ID replaces the one read from preferences there.
        if (savedInstanceState.containsKey("publisherAccountId"))
            publisherAccountId = savedInstanceState.getString("publisherAccountId");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("publisherAccountId", publisherAccountId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /*
         * Returning from REQUEST_GOOGLE_PLAY_SERVICES or
         * REQUEST_AUTHORIZATION or REQUEST_ACCOUNT_PICKER
         */
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // If Play Services are now usable, the flow continues with account selection or a
                // refresh; otherwise the check runs again and may show the error dialog once more.
                if (resultCode == Activity.RESULT_OK)
                    haveGooglePlayServices();
                else checkGooglePlayServicesAvailable();
                break;
            case REQUEST_AUTHORIZATION:
                // After consent, the publisher ID is cleared and the flow restarts from loading
                // accounts, since refreshView with GETTING_ACCOUNT_ID calls loadAccounts; on
                // refusal the device account picker is shown again.
                if (resultCode == Activity.RESULT_OK) {
                    publisherAccountId = null;
                    status = AppStatus.GETTING_ACCOUNT_ID;
                    refreshView();
                } else chooseDeviceAccount();
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker, or a result without an account name, leaves everything
                // unchanged; otherwise refreshView continues from the status set before the picker
                // opened, usually GETTING_ACCOUNT_ID, so accounts are loaded for the new name.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        apiController.setAccountName(accountName);
                        refreshView();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller is fetched again on each resume; when a report was on screen, the view
        // resets to today's report and fetches it again.
        apiController = ApiController.getApiController(this);
        if (status.equals(AppStatus.SHOWING_REPORT))
            fetchTodayReport();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the call throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);//to show google spinner in title bar
        setContentView(R.layout.activity_main);

        //request permission
        askPermission();

        //Load ads
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        //create Interstitial add
        mInterstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Load a new interstitial once the current one is closed
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // Each closed interstitial starts loading the next one, so an ad can be ready for
                // the next fourth use.
                requestNewInterstitial();
            }

        });
        // load the interstitial
        requestNewInterstitial();

        // Starting state: today's period, the totals view, and the counter at zero.
        useNum = 0;
        //to define starting condition
        dateSelected = "TODAY";
        showCountry = false;
        selectedView = new View(this);

        //to show the result
        earningsTxt = findViewById(R.id.earnings_textView);
        currencyTxt = findViewById(R.id.currency_textView);
        viewsTxt = findViewById(R.id.views_textView);
        clicksTxt = findViewById(R.id.clicks_textView);
        countryTable = findViewById(R.id.country_table);
        todayBtn = findViewById(R.id.today_btn);
        countryBtn = findViewById(R.id.country_btn);

        apiController = ApiController.getApiController(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(true);

        //publisher id
        readPublisherId();
        // The views above must be assigned first because fetchTodayReport changes the today and
        // country buttons and the country table. Without a stored publisher ID the device account
        // picker starts the account flow; otherwise today's report is requested straight away.
        if (publisherAccountId == null) {
            status = AppStatus.GETTING_ACCOUNT_ID;
            chooseDeviceAccount();
        } else fetchTodayReport();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    public void showMyInterstitialAd() {
        // Does nothing if no ad has finished loading, in which case the use that reached the count
        // shows no ad.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    //request permission
    public void askPermission() {

        List<String> permissionsList = new ArrayList<>();

        // Only GET_ACCOUNTS is checked; when it is already granted no request is made and no
        // result callback follows.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
            permissionsList.add(Manifest.permission.GET_ACCOUNTS);


        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                // Seeded as granted so that if the results leave out GET_ACCOUNTS, for example
                // empty arrays when the request is interrupted, the app keeps running.
                perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Check for GET_ACCOUNTS
                if (perms.get(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    // A denied GET_ACCOUNTS permission closes the activity and ends the process.
                    finish();
                    System.exit(0);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Choose publisher account from a list
     */
    private void pickPublisherAccount() {
        // Dialog positions follow the order of getAccounts(), which the OK handler relies on to
        // map the checked position back to an account.
        List<CharSequence> items = new ArrayList<>();
        List<Account> accounts = apiController.getAccounts();
        for (Account account : accounts) {
            items.add(account.getName());
        }
        CharSequence[] itemsArray = items.toArray(new CharSequence[items.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select the AdSense account");
        // No item is preselected, and tapping an item only marks it; the choice is read when OK is
        // pressed.
        builder.setSingleChoiceItems(itemsArray, -1, null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final int selectedPosition = ((AlertDialog) dialog).getListView()
                        .getCheckedItemPosition();
                // Pressing OK with nothing checked gives INVALID_POSITION, and the dialog closes
                // without choosing an account.
                if (selectedPosition != ListView.INVALID_POSITION) {
                    publisherAccountId = apiController.getAccounts().get(selectedPosition).getId();
                    // The ID is saved before fetching so the choice survives a restart and
                    // onCreate can skip the account flow.
                    writePublisherId();
                    fetchTodayReport();
                }
            }
        });
        AlertDialog accountDialog = builder.create();
        accountDialog.show();
    }

    /**
     * Updates view according to the application status
     */
    private void refreshView() {
        // Each case either starts asynchronous work or renders finished data; statuses not listed
        // do nothing.
        switch (status) {
            case PICKING_ACCOUNT:
                pickPublisherAccount();
                break;
            case FETCHING_REPORT:
                // Each period maps to a pair of relative date strings passed unchanged to
                // loadReport; for example, LASTMONTH sends startOfMonth-1m to startOfMonth-1d with
                // MONTH as the dimension.
                if (dateSelected.equals("TODAY"))
                    generateReport("DATE", "today", "today");
                else if (dateSelected.equals("YESTERDAY"))
                    generateReport("DATE", "today-1d", "today-1d");
                else if (dateSelected.equals("THISMONTH"))
                    generateReport("MONTH", "startOfMonth", "today");
                else if (dateSelected.equals("LASTMONTH"))
                    generateReport("MONTH", "startOfMonth-1m", "startOfMonth-1d");
                break;
            case FETCHING_COUNTRY_REPORT:
                // Uses the same periods as above, but the request is grouped by country and asks
                // for earnings only.
                if (dateSelected.equals("TODAY"))
                    generateCountryReport("today", "today");
                else if (dateSelected.equals("YESTERDAY"))
                    generateCountryReport("today-1d", "today-1d");
                else if (dateSelected.equals("THISMONTH"))
                    generateCountryReport("startOfMonth", "today");
                else if (dateSelected.equals("LASTMONTH"))
                    generateCountryReport("startOfMonth-1m", "startOfMonth-1d");
                break;
            case SHOWING_REPORT:
                // Which renderer runs depends on showCountry at the moment this status is handled,
                // so toggling the table changes how the next response is drawn.
                if (!showCountry)
                    createReport();
                else
                    createCountryReport();
                break;
            case GETTING_ACCOUNT_ID:
                apiController.loadAccounts();
                break;
        }
    }

    /**
     * Generates Report and Country Report
     *
     * @param dimension dimension
     * @param fromDate  from date
     * @param toDate    to date
     */
    private void generateReport(String dimension, String fromDate, String toDate) {
        // The metric order fixes the columns createReport reads: index 0 is the dimension, then
        // earnings, page views and clicks at 1, 2 and 3.
        List<String> dimensions = new ArrayList<>();
        List<String> metrics = new ArrayList<>();
        dimensions.add(dimension);
        metrics.add("EARNINGS");
        metrics.add("PAGE_VIEWS");
        metrics.add("CLICKS");

        // Without a publisher ID no request is sent; the account flow restarts instead, and status
        // is left at GETTING_ACCOUNT_ID for when the picker returns.
        if (publisherAccountId == null) {
            status = AppStatus.GETTING_ACCOUNT_ID;
            chooseDeviceAccount();
        } else apiController.loadReport(publisherAccountId, fromDate, toDate, dimensions, metrics);
    }

    /**
     * Requests rows whose column 0 is the country name and column 1 the earnings, which is how
     * createCountryReport reads them.
     */
    private void generateCountryReport(String fromDate, String toDate) {
        List<String> dimensions = new ArrayList<>();
        List<String> metrics = new ArrayList<>();
        dimensions.add("COUNTRY_NAME");
        metrics.add("EARNINGS");

        if (publisherAccountId == null) {
            status = AppStatus.GETTING_ACCOUNT_ID;
            chooseDeviceAccount();
        } else apiController.loadReport(publisherAccountId, fromDate, toDate, dimensions, metrics);
    }


    /**
     * After choosing the google account and before choosing an account check status and publisher ID accounts
     */
    private void haveGooglePlayServices() {
        // check if there is already an account selected
        if (apiController.getCredential().getSelectedAccountName() == null)
            chooseDeviceAccount();
        else refreshView();
    }

    /**
     * The picker result arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
     */
    private void chooseDeviceAccount() {
        startActivityForResult(apiController.getCredential()
                .newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Returns true only when Play Services report SUCCESS. For a problem the user can fix, it
     * shows the platform dialog, whose result comes back as REQUEST_GOOGLE_PLAY_SERVICES; for
     * other problems it just returns false.
     */
    private boolean checkGooglePlayServicesAvailable() {
        boolean success = false;
        final int connectionStatusCode;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        connectionStatusCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (connectionStatusCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(connectionStatusCode)) {
                Dialog errorDialog = googleAPI.getErrorDialog(this, connectionStatusCode,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                errorDialog.show();
            }
        } else
            success = true;
        return success;
    }

    /**
     * Report Generator
     */
    private void createReport() {
        AdsenseReportsGenerateResponse response = getReportResponse();
        // The currency shown comes from the EARNINGS header; if several headers match, the last
        // one wins.
        List<AdsenseReportsGenerateResponse.Headers> headers = response.getHeaders();
        for (AdsenseReportsGenerateResponse.Headers header : headers) {
            if (header.getName().equals("EARNINGS"))
                currencyTxt.setText(header.getCurrency());
        }

        if (response.getRows() != null && !response.getRows().isEmpty()) {
            // Uses the last row of the response; for a row [period, "1.23", "456", "7"], earnings
            // shows 1.23, views 456 and clicks 7.
            int row_idx = response.getRows().size() - 1;
            earningsTxt.setText(response.getRows().get(row_idx).get(1));
            viewsTxt.setText(response.getRows().get(row_idx).get(2));
            clicksTxt.setText(response.getRows().get(row_idx).get(3));
        } else {
            // A null or empty row list is shown as zeros rather than leaving the previous values.
            earningsTxt.setText("0.00");
            viewsTxt.setText("0");
            clicksTxt.setText("0");
        }
    }

    private void createCountryReport() {
        // Stays empty if no EARNINGS header is present, so each row then shows only the amount.
        String currency = "";
        AdsenseReportsGenerateResponse response = getReportResponse();
        List<AdsenseReportsGenerateResponse.Headers> headers = response.getHeaders();
        for (AdsenseReportsGenerateResponse.Headers header : headers) {
            if (header.getName().equals("EARNINGS"))
                currency = header.getCurrency();
        }
        if (response.getRows() != null && !response.getRows().isEmpty()) {
            // Rows are appended, not replaced; the table is emptied by onDateClick,
            // fetchTodayReport and hiding countries, and one of these must run before another
            // render, or the countries appear twice.
            for (List<String> row : response.getRows()) {
                TableRow tbRow = new TableRow(this);
                countryTable.addView(tbRow);
                TextView countryTxt = new TextView(this);
                // Example: a row ["Spain", "3.10"] with currency EUR shows "Spain:" followed by
                // "3.10 EUR".
                countryTxt.setText(String.format("%s:      ", row.get(0)));
                tbRow.addView(countryTxt);
                TextView earningTxt = new TextView(this);
                earningTxt.setText(String.format("%s %s", row.get(1), currency));
                tbRow.addView(earningTxt);
            }
        }

        // The counter is shared with onDateClick, so any mix of four date clicks and country
        // reports triggers an interstitial attempt.
        useNum++;
        if (useNum == 4) {
            useNum = 0;
            showMyInterstitialAd();
        }
    }

    /**
     * Buttons Controller and Help
     */
    public void onDateClick(View view) {
        // A date change always returns to the totals view and drops any country rows.
        showCountry = false;
        countryBtn.setText("Show Countries");
        countryTable.removeAllViews();
        countryTable.setVisibility(View.GONE);
        // Swaps the highlight: the previous button returns to the normal colour and the tapped one
        // takes the highlight colour.
        selectedView.setBackgroundColor(Color.parseColor("#0066CC"));
        view.setBackgroundColor(Color.parseColor("#3399FF"));
        selectedView = view;
        // An unrecognised view still moves the highlight and counts toward the ad, but starts no
        // fetch.
        if (view.getId() == R.id.today_btn) {
            dateSelected = "TODAY";
            status = AppStatus.FETCHING_REPORT;
            refreshView();
        } else if (view.getId() == R.id.yesterday_btn) {
            dateSelected = "YESTERDAY";
            status = AppStatus.FETCHING_REPORT;
            refreshView();
        } else if (view.getId() == R.id.this_month_btn) {
            dateSelected = "THISMONTH";
            status = AppStatus.FETCHING_REPORT;
            refreshView();
        } else if (view.getId() == R.id.last_month_btn) {
            dateSelected = "LASTMONTH";
            status = AppStatus.FETCHING_REPORT;
            refreshView();
        }

        useNum++;
        if (useNum == 4) {
            useNum = 0;
            showMyInterstitialAd();
        }
    }

    public void onCountryClick(View view) {
        // Taps during a fetch are ignored, which keeps the table and showCountry from changing
        // while a report is in flight.
        if (!status.equals(AppStatus.FETCHING_REPORT) && !status.equals(AppStatus.FETCHING_COUNTRY_REPORT)) {
            if (showCountry) {
                showCountry = false;
                countryBtn.setText("Show Countries");
                countryTable.removeAllViews();
                countryTable.setVisibility(View.GONE);
            } else {
                // The table is shown empty at first; its rows are added when the country response
                // is rendered under SHOWING_REPORT.
                showCountry = true;
                countryBtn.setText("Hide Countries");
                countryTable.setVisibility(View.VISIBLE);
                //fetching country
                status = AppStatus.FETCHING_COUNTRY_REPORT;
                refreshView();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                showHelpDialog();
                break;
            case R.id.menu_accounts:
                // Switching accounts restarts the same flow as on first launch: the device account
                // picker, then account loading.
                status = AppStatus.GETTING_ACCOUNT_ID;
                chooseDeviceAccount();
                break;
            default:
                throw new UnsupportedOperationException("Not implemented");
        }
        return true;
    }

    public void showHelpDialog() {
        TextView textView = new TextView(this);
        textView.setPadding(20, 20, 20, 20);
        final String helpString = "This app generates a simple report on the performance of your AdSense account.\n" +
                "The report comprises your earnings, views, clicks for today, yesterday, this month and the last month. " +
                "There is an option to see the countries of your earnings as well.\n" +
                "This is all you need to know for a quick survey of your performance.\n\n" +
                "Read the app privacy policy here:\n" +
                "http://privacy.example/simple-adsense";
        SpannableString linkedText = new SpannableString(helpString);
        // Linkify turns the URL at the end into a link, and LinkMovementMethod is needed for taps
        // on it to open it.
        Linkify.addLinks(linkedText, Linkify.WEB_URLS);
        textView.setText(linkedText);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder helpAlertDialog = new AlertDialog.Builder(this);
        helpAlertDialog.setTitle("Help");
        helpAlertDialog.setView(textView);
        helpAlertDialog.setCancelable(true);
        helpAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog helpAlert = helpAlertDialog.create();
        helpAlert.show();
    }

    /**
     * Reset Selecting Today
     */
    public void fetchTodayReport() {
        // Resets the screen to today's totals whatever the previous period or country toggle, then
        // requests the report.
        dateSelected = "TODAY";
        status = AppStatus.FETCHING_REPORT;
        selectedView.setBackgroundColor(Color.parseColor("#0066CC"));
        todayBtn.setBackgroundColor(Color.parseColor("#3399FF"));
        selectedView = todayBtn;
        showCountry = false;
        countryBtn.setText("Show Countries");
        countryTable.removeAllViews();
        countryTable.setVisibility(View.GONE);
        refreshView();
    }

    //write publisher Id
    public void writePublisherId() {
        SharedPreferences mPref = getSharedPreferences(PREF_PUBLISHER_ID, MODE_PRIVATE);
        SharedPreferences.Editor myeditor = mPref.edit();
        myeditor.putString("PUBLISHERKey", publisherAccountId);
        // commit writes synchronously, so the ID is stored before the report fetch that follows
        // starts.
        myeditor.commit();
    }

    //read publisher id
    public void readPublisherId() {
        SharedPreferences pref = getSharedPreferences(PREF_PUBLISHER_ID, MODE_PRIVATE);
        // Yields null when nothing has been saved, which onCreate treats as needing the account
        // flow.
        publisherAccountId = pref.getString("PUBLISHERKey", null);
    }
}
