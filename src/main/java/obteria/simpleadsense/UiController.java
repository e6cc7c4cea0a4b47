/*
 * Gives access to the most recent AdSense report response for display.
 */
package obteria.simpleadsense;

import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;

public interface UiController {
    AdsenseReportsGenerateResponse getReportResponse();
}
