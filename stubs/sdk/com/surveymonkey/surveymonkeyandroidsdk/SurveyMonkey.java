// Stand-in for com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey (the SurveyMonkey SDK is not
// served). It opens no survey: startSMFeedbackActivityForResult starts the in-app
// SMFeedbackActivity, which returns what a user who closes the survey gives back. onStart, which
// would prompt now and then for feedback, has no survey to offer and prompts nothing.
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;

public class SurveyMonkey {
    public void onStart(Activity activity, String appName, int requestCode, String surveyHash) {
    }

    public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String surveyHash) {
        activity.startActivityForResult(new Intent(activity, SMFeedbackActivity.class), requestCode);
    }
}
