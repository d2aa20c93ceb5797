// Stand-in for the SurveyMonkey SDK's survey screen (the SDK is not served): it shows no survey
// and finishes at once with the result of a user who closed the survey, RESULT_CANCELED with the
// "smError" extra holding error code 1.
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

public class SMFeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("smError", new SMError(SMError.ERROR_CODE_USER_CANCELED, "The user closed the survey"));
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
