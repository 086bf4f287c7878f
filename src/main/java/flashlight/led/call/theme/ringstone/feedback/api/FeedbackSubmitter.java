/*
 * Posts a feedback JSON string to the URL from ConfigHelper through HttpUtil and reduces the reply
 * to a boolean.
 */
package flashlight.led.call.theme.ringstone.feedback.api;

import com.dalnevan.base.net.HttpUtil;

import flashlight.led.call.theme.ringstone.feedback.ConfigHelper;

import org.json.JSONObject;

public class FeedbackSubmitter {

    public boolean submit(String feedback) {
        String result = HttpUtil.post(ConfigHelper.getFeedbackUrl(), feedback);
        return isSuccess(result);
    }

    private boolean isSuccess(String resultString) {
        try {
            JSONObject jsonObject = new JSONObject(resultString);
            // True only when the reply parses as a JSON object whose code is 1. A missing code
            // reads as 0 through optInt, and an unparsable reply throws and is caught; both give
            // false.
            if (jsonObject.optInt("code") == 1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
