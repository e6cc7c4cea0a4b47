/*
 * Wraps a single AdSense client for the app's activities: one static instance holds an OAuth2
 * credential with the read-only AdSense scope and the client built on it, and is rebuilt only when
 * requested from a different application context. Each load method starts an ApiTask that reports
 * to the activity's AsyncTaskController. The task marks itself active and shows the progress bar,
 * runs its request off the UI thread, and then on the UI thread stores the result in a field that
 * getAccounts or getReportResponse returns. It then moves the controller to the next status, or
 * hands a recoverable auth error to the controller instead.
 */
package obteria.simpleadsense.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import obteria.simpleadsense.AppStatus;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.adsense.AdSense;
import com.google.api.services.adsense.AdSenseScopes;
import com.google.api.services.adsense.model.Account;
import com.google.api.services.adsense.model.Accounts;
import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * AdSense client of the app: one per process (per Application), bound to the activity that last
 * asked for it. The system property adsense.rootUrl points it at another server than Google's.
 */
public class ApiController {

    private static final String TAG = "ApiController";
    private static ApiController apiController;

    private final Context context;
    private final GoogleAccountCredential credential;
    private final AdSense adsense;
    /**
     * The activity from the latest getApiController call. Each ApiTask copies it when built, so a
     * running task keeps reporting to the activity that was current when it started.
     */
    private AsyncTaskController asyncTaskController;
    /**
     * Null until the first successful account load. Each successful load replaces it, and the same
     * holds for reportResponse below.
     */
    private List<Account> accounts;
    private AdsenseReportsGenerateResponse reportResponse;

    private ApiController(Activity activity) {
        // The application context rather than the activity, so the static instance does not keep
        // an activity alive. getApiController compares against it to notice a new Application.
        context = activity.getApplicationContext();
        credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(AdSenseScopes.ADSENSE_READONLY));
        AdSense.Builder builder = new AdSense.Builder(AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), credential)
                .setApplicationName(activity.getPackageName());
        // Read only here, when the instance is built, so the property must be set before the first
        // getApiController call of an Application. The tests do this by starting the server before
        // opening the activity.
        String rootUrl = System.getProperty("adsense.rootUrl");
        if (rootUrl != null)
            builder.setRootUrl(rootUrl);
        adsense = builder.build();
    }

    public static <A extends Activity & AsyncTaskController> ApiController getApiController(A activity) {
        // An identity check: a new Application, as each Robolectric test has, gets a fresh
        // credential and client, with no account name or results carried over.
        if (apiController == null || apiController.context != activity.getApplicationContext())
            apiController = new ApiController(activity);
        // Runs on reuse too, so tasks created after this call report to the newest activity.
        apiController.asyncTaskController = activity;
        return apiController;
    }

    public GoogleAccountCredential getCredential() {
        return credential;
    }

    public void setAccountName(String accountName) {
        credential.setSelectedAccountName(accountName);
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public AdsenseReportsGenerateResponse getReportResponse() {
        return reportResponse;
    }

    /** Loads the AdSense accounts, then lets the user pick one. */
    public void loadAccounts() {
        new ApiTask<Accounts>(AppStatus.PICKING_ACCOUNT) {
            @Override
            Accounts call() throws IOException {
                return adsense.accounts().list().execute();
            }

            @Override
            void keep(Accounts result) {
                accounts = result.getItems();
            }
        }.execute();
    }

    /** Loads a report of the account over the dates, then shows it. */
    public void loadReport(final String accountId, final String startDate, final String endDate,
                           final List<String> dimensions, final List<String> metrics) {
        new ApiTask<AdsenseReportsGenerateResponse>(AppStatus.SHOWING_REPORT) {
            @Override
            AdsenseReportsGenerateResponse call() throws IOException {
                return adsense.accounts().reports().generate(accountId, startDate, endDate)
                        .setDimension(dimensions).setMetric(metrics).execute();
            }

            @Override
            void keep(AdsenseReportsGenerateResponse result) {
                reportResponse = result;
            }
        }.execute();
    }

    /**
     * A request run in the background as the activity's active task. Its result is kept on the
     * UI thread, and only if it was not replaced, before the status moves on.
     */
    private abstract class ApiTask<T> extends AsyncTask<Void, Void, Boolean> {
        /**
         * Evaluated when loadAccounts or loadReport constructs the task, which captures the
         * controller current at that moment.
         */
        private final AsyncTaskController controller = asyncTaskController;
        private final AppStatus nextStatus;
        private T result;
        /**
         * Set on the background thread and read in onPostExecute. AsyncTask makes the writes of
         * doInBackground visible there.
         */
        private UserRecoverableAuthIOException authError;

        ApiTask(AppStatus nextStatus) {
            this.nextStatus = nextStatus;
        }

        /**
         * Runs on the background thread; keep runs on the UI thread, only after call returned
         * normally.
         */
        abstract T call() throws IOException;

        abstract void keep(T result);

        @Override
        protected void onPreExecute() {
            // Registering before the request starts lets the controller replace, and cancel, an
            // older task still running.
            controller.setActiveTask(this);
            // Passing the task lets the controller ignore a spinner update from a task that is no
            // longer the active one.
            controller.showProgressBar(this, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                result = call();
                return true;
            } catch (UserRecoverableAuthIOException e) {
                authError = e;
            } catch (IOException e) {
                // Other failures are only logged. The spinner still hides, nothing is kept and the
                // status stays as it was.
                Log.e(TAG, "AdSense request failed", e);
            }
            return false;
        }

        /**
         * AsyncTask calls this only for tasks that were not cancelled, so a replaced and cancelled
         * task never stores its result.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            controller.showProgressBar(this, false);
            if (authError != null) {
                // The exception carries the Intent for the account's consent screen; the
                // controller decides how to open it.
                controller.handleRecoverableError(authError);
            } else if (success) {
                // Stored before setStatus so that code reacting to the new status already finds
                // the fresh data through the getters.
                keep(result);
                controller.setStatus(nextStatus);
            }
        }
    }
}
