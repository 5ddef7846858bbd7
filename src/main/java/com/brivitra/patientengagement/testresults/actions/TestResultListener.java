/*
 * Callbacks from the test result list: tapping a result, a show-more tap on text, and requests for
 * more rows.
 */
package com.brivitra.patientengagement.testresults.actions;

import com.brivitra.patientengagement.testresults.models.TestResult;

public interface TestResultListener {
    void onTestResultClick(TestResult testResult);

    void onShowMoreClick(String text);

    void loadMore();
}
