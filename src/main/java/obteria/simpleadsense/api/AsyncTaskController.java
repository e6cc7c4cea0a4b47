package obteria.simpleadsense.api;

import android.os.AsyncTask;

import obteria.simpleadsense.AppStatus;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

/**
 * Async Task controller that provides way to handle proper states for
 * activities.
 *
 */
public interface AsyncTaskController {

    /** Set a reference to the active task that will be run in background. */
    void setActiveTask(AsyncTask<Void,Void,Boolean> activeTask);

    /** Sets the application status. */
    void setStatus(AppStatus status);
    
    /** Shows the progress UI for a lengthy operation. */
    void showProgressBar(AsyncTask<Void,Void,Boolean> task, boolean show);

    /** Handle a Google API recoverable authorization error. */
    void handleRecoverableError(UserRecoverableAuthIOException e);
}
