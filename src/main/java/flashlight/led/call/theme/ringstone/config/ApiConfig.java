/*
 * Holds the fixed URL of the stat report endpoint and returns it unchanged.
 */
package flashlight.led.call.theme.ringstone.config;

public class ApiConfig {

    private static final String REPORT_URL = "http://app.themes.example/report";

    /**
     * The stat endpoint; StatReporter appends "?p=" and the event JSON.
     */
    public static String getReportUrl() {
        return REPORT_URL;
    }
}
