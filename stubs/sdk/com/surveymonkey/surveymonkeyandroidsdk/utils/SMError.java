// Stand-in for com.surveymonkey.surveymonkeyandroidsdk.utils.SMError (the SurveyMonkey SDK is not
// served): the error a survey screen hands back in its "smError" result extra.
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

public class SMError implements Serializable {
    public static final int ERROR_CODE_USER_CANCELED = 1;

    private final int errorCode;
    private final String description;

    public SMError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
