/*
 * Stages the activity moves through, from finding accounts to showing reports.
 */
package obteria.simpleadsense;

public enum AppStatus {
    GETTING_ACCOUNT_ID,
    SHOWING_REPORT,
    FETCHING_REPORT,
    FETCHING_COUNTRY_REPORT,
    PICKING_ACCOUNT
}
