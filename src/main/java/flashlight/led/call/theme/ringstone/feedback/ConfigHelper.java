/*
 * Holds the fixed URL of the feedback endpoint and returns it unchanged from a static getter.
 */
package flashlight.led.call.theme.ringstone.feedback;

public class ConfigHelper {

    private static final String FEEDBACK_URL = "http://app.themes.example/feedback";

    /**
     * The feedback endpoint; FeedbackSubmitter posts the feedback JSON to it.
     */
    public static String getFeedbackUrl() {
        return FEEDBACK_URL;
    }
}
