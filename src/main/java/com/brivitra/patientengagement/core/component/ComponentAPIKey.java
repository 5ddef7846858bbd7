/*
 * Keys under which ComponentAPIProvider stores one IComponentAPI each; registering a second API
 * under the same key throws, and looking up a key with nothing registered returns null.
 */
package com.brivitra.patientengagement.core.component;

public enum ComponentAPIKey {

    MyChartRef,
    MyChartNow,
    ShareEverywhere,
    ToDo,
    Questionnaires,
    QuestionnairesBridging,
    EducationWebView,
    Appointment,
    TrackMyHealth,
    Message,
    HomePage,
    CareTeam,
    HappeningSoon,
    Authentication,
    ProblemList,
    Education,
    HealthSummaryBridging,
    PreventiveCare,
    TestResults,
    TestResultDetail,
    Medications,
    MedicationsBridging,
    HappyTogether,
    HappyTogetherOrgPopup,
    Application,
    DeepLinkManager,
    DocumentHubWebView,
    SharingHubWebView,
    InfectionControl;

}
