package epic.mychart.android.library.testresults;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.OrganizationGroup;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.testresults.detailrows.DetailSection;
import epic.mychart.android.library.testresults.detailrows.ResultRangeCommentsRow;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionStickyHeader;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.webapp.Parameter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity that displays the sections for a single test result. The result's info is fetched via a MyChart web service request.
 */
public class TestResultDetailActivity extends TitledMyChartActivity
		implements ViewTreeObserver.OnScrollChangedListener, IComponentHost, SectionHeaderListener {

	private static String m_orderIdKey = "orderid";

	private TestResultDetail m_testResultDetail; // The lab result detail retrieved from the web service
	private ScrollView m_scrollView; // The scroll view that holds the detail sections
	private LinearLayout m_contentLayout; // The content view, which has the list of section headers and rows
	private View m_loadingView; // The view displayed while the details are fetching
	private TestResultDetailSectionStickyHeader m_stickyHeader; // The header view that is always visible when the user is within a detail section
	private boolean m_detailLoaded; // true when the details have been restored from cache
	private boolean m_detailReady; // true when the network request returned the detail
	private boolean m_fallbackShown; // Indicates that the native detail sections (the fallback display) are shown
	private List<DetailSection> m_sectionList; // The section list holds all detail sections for the result detail. Each section knows
												// its own header and view.
	private DetailSection m_stickySection; // The section that is currently represented by the sticky header.
	private PatientContext m_patientContext;
	private String m_overrideUri;
	private String m_activityTitle;

	/**
	 * Creates an Intent that will launch a Test Result Detail view.
	 *
	 * @param context The context that is creating this view.
	 * @param id The id value that represents a test result detail
	 */
	public static Intent createIntent(Context context, int localUserIndex, String id) {
		if (TextHelper.isNullOrEmpty(id)) {
			return null;
		}
		// Returns null when the feature flag is missing for this user, so callers must handle a
		// null intent.
		if (!Session.hasFlagForIndex("LABDETAILS", localUserIndex)) {
			return null;
		}
		Intent intent = new Intent(context, TestResultDetailActivity.class);
		intent.putExtra("id", id);

		return intent;
	}

	public static Intent createIntentWithOverride(Context context, int localUserIndex, String id,
				String uri, boolean isFromNotification) {
		if (TextHelper.isNullOrEmpty(id)) {
			return null;
		}
		// A launch from a notification skips the LABDETAILS feature-flag check. Both factories
		// return null for an empty id.
		if (!isFromNotification) {
			if (!Session.hasFlagForIndex("LABDETAILS", localUserIndex)) {
				return null;
			}
		}
		Intent intent = new Intent(context, TestResultDetailActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("overrideUri", uri);
		return intent;
	}

	@Override
	public void loadData() {
		// Retrieve info from the bundle that came from the calling intent
		Bundle extras = getIntent().getExtras();
		String id = extras.getString("id");
		m_overrideUri = extras.getString("overrideUri");
		final OrganizationInfo organizationInfo = extras.getParcelable("fromOrganization");
		final String testResultName = extras.getString("testResultName");
		m_patientContext = extras.getParcelable("patientContext");

		String flowstartOrgId = null;
		boolean idIsEncrypted = false;
		// Query parameters from a launching link override the "id" extra. A parameter named
		// "orderid" (matched case-insensitively) replaces the id and marks it as encrypted, and
		// the request reports that. If the key repeats, the last one wins.
		if (getIntent() != null && getIntent().hasExtra("queryparameters")) {
			ArrayList<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
			for (Parameter param : parameters) {
				if (param.getName().equalsIgnoreCase(m_orderIdKey)) {
					id = param.getValue();
					idIsEncrypted = true;
				}

				if (param.getName().equalsIgnoreCase("h2g_org_id")) {
					flowstartOrgId = param.getValue();
				}
			}
		}

		// Build a service task for the lab detail and get the detail
		if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
			ServiceTask<OrganizationGroup> serviceTask =
			new ServiceTask<>(this, new ServiceCallback<OrganizationGroup>() {
				@Override
				public void onSuccess(OrganizationGroup result) {
					// On this path the detail XML arrives as the name of an OrganizationGroup and
					// is parsed here. An empty value shows the "details unavailable" alert, and no
					// data is displayed.
					String testResultData = result.getName();
					if (StringUtils.isNullOrEmpty(testResultData)) {
						showDetailsUnavailable(organizationInfo, testResultName);
						return;
					}

					m_testResultDetail = XmlUtils.parseObject(testResultData, "TestDetail", TestResultDetail.class);

					// set the org info
					if (organizationInfo != null) {
						m_testResultDetail.setOrganization(organizationInfo);
					}

					m_detailReady = true;
					// displayData runs only while the native sections are not yet shown. This
					// keeps a response that arrives after a cache restore from adding the sections
					// twice.
					if (!isLoadingData()) {
						displayData();
					}

					AlertCache.getInstance().refreshAccount(TestResultDetailActivity.this, Session.getCurrentPatientAccess());
				}

				@Override
				public void onFailure(ServiceResult serviceResult) {
					// refresh the alert list
					AlertCache.getInstance().refreshAccount(TestResultDetailActivity.this, Session.getCurrentPatientAccess());
					handleServiceError(serviceResult, true);
				}
			});
			try {
				serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
				serviceTask.setShowLoading(false);
				serviceTask.setResultClass(OrganizationGroup.class);
				String post = buildDetailRequest(id, organizationInfo, flowstartOrgId, idIsEncrypted);
				serviceTask.post("testDetail", post, Session.getLocalUserIndex(), m_overrideUri);
			}
			catch (IOException e) {
				ServiceResult serviceResult = new ServiceResult();
				serviceResult.setError(e);
				handleServiceError(serviceResult, true);
			}
		} else {
			ServiceTask<TestResultDetail> serviceTask =
			new ServiceTask<>(this, new ServiceCallback<TestResultDetail>() {
				@Override
				public void onSuccess(TestResultDetail result) {
					m_testResultDetail = result;

					m_detailReady = true;
					if (!isLoadingData()) {
						displayData();
					}

					AlertCache.getInstance().refreshAccount(TestResultDetailActivity.this, Session.getCurrentPatientAccess());
				}

				@Override
				public void onFailure(ServiceResult serviceResult) {
					// refresh the alert list
					AlertCache.getInstance().refreshAccount(TestResultDetailActivity.this, Session.getCurrentPatientAccess());
					handleServiceError(serviceResult, true);
				}
			});

			serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2011_Service);
			serviceTask.setShowLoading(false);
			serviceTask.getObject("testDetail", new String[] { id }, TestResultDetail.class, "TestDetail", m_overrideUri);
		}
	}

	@Override
	public void handleServiceError(ServiceResult result, boolean isNew) {
		// A status of 500 is treated as "no details available for this result" rather than a
		// generic failure. This matches the code's own comment.
		if (result != null && result.getStatusCode() == 500) {
			// This is an error that occurs when patient tries to open the details of a result
			// and details aren't available. The status code is used to determine this.
			showErrorDialog(R.string.wp_testdetail_no_details, R.string.wp_alert_title_details_not_available, isNew);
		} else {
			super.handleServiceError(result, isNew);
		}
	}

	private void showDetailsUnavailable(OrganizationInfo organizationInfo, String testResultName){
		// The adult wording is used only when the user is an adult viewing their own record, at
		// local index 0. Everyone else gets the proxy wording, which includes the patient's
		// nickname.
		if (Session.getUser().isPatient() && Session.getLocalUserIndex() == 0) {
			if (organizationInfo != null && !StringUtils.isNullOrEmpty(organizationInfo.getOrganizationName())) {
				// Display alert to adult with linked org info
				showAlert(getBaseContext().getString(R.string.wp_alert_title_details_not_available),
						getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org,
						organizationInfo.getOrganizationName(), testResultName), false);
			} else {
				// Display alert to adult without linked org info
				showErrorDialog(R.string.wp_alert_message_test_details_not_available,
						R.string.wp_alert_title_details_not_available,
						true);
			}
		} else {
			// The proxy message names the organization and the test only when both are non-empty.
			// Otherwise it falls back to the nickname-only message.
			if (organizationInfo != null && !StringUtils.isNullOrEmpty(organizationInfo.getOrganizationName())
			    && ! StringUtils.isNullOrEmpty(testResultName)) {

				// Display alert to proxy
				showAlert(getBaseContext().getString(R.string.wp_alert_title_details_not_available),
						getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org_proxy,
						organizationInfo.getOrganizationName(),
						Session.getCurrentPatientAccess().getNickname(),
						testResultName),
						false);
			} else {
				// Display alert to proxy
				showAlert(getBaseContext().getString(R.string.wp_alert_title_details_not_available),
						getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_proxy,
						Session.getCurrentPatientAccess().getNickname()),
						false);
			}
		}
	}

	private String buildDetailRequest(String testDetailId, OrganizationInfo organizationInfo,
									  String flowstartOrgId, boolean isIdEncrypted) throws IOException {
		XmlWriter requestXml = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
		requestXml.startUtf8Document();
		requestXml.startElement("GetTestDetailsRequest");

		requestXml.writeElement("TestDetailID", testDetailId);
		if (organizationInfo != null) {
			requestXml.writeElement("OrganizationID", organizationInfo.getOrganizationId());
			requestXml.writeElement("IsExternal", String.valueOf(organizationInfo.isExternal()));
			// loadCachedH2GData is true only for Dxr-linked organizations.
			boolean isDxrLinked = organizationInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr;
			requestXml.writeElement("loadCachedH2GData", Boolean.toString(isDxrLinked));
		} else if (!StringUtils.isNullOrEmpty(flowstartOrgId)) {
			requestXml.writeElement("OrganizationID", flowstartOrgId);
			requestXml.writeElement("IsExternal", "true");
			requestXml.writeElement("loadCachedH2GData", "false");
		} else {
			requestXml.writeElement("OrganizationID", "");
			requestXml.writeElement("IsExternal", "false");
			requestXml.writeElement("loadCachedH2GData", "false");
		}
		requestXml.writeElement("IsTestDetailIDEncrypted", Boolean.toString(isIdEncrypted));

		requestXml.endElement("GetTestDetailsRequest");
		requestXml.endDocument();
		return requestXml.toString();
	}

    @Override
	protected int getLayoutId() {
		return R.layout.wp_tes_test_detail;
	}

    @Override
	protected Object getRetainedData() {
		return m_testResultDetail;
	}

    @Override
	protected boolean restoreRetainedData(Object cacheData) {
		m_testResultDetail = (TestResultDetail)cacheData;
		// A null cache leaves m_detailLoaded unchanged, so it reports whatever was already set.
		if (m_testResultDetail != null) {
			m_detailLoaded = true;
		}
		return m_detailLoaded;
	}

	@Override
	protected void saveState(Bundle savedInstanceState) {
	}

	@Override
	protected void restoreState(Bundle extras) {
	}

    @Override
	protected void setupViews() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_activityTitle = extras.getString("activityTitle");
		}
		if (StringUtils.isNullOrEmpty(m_activityTitle)){
			m_activityTitle = SpringboardFeature.TEST_RESULTS_LIST.getName(this);
		}
		setTitle(m_activityTitle);

		final ViewGroup rootLayout = findViewById(R.id.wp_testdetail_root);
		if (rootLayout != null) rootLayout.setBackgroundColor(Session.getServerSenaryColor());

		m_loadingView = findViewById(R.id.Loading_Container);

		m_scrollView = findViewById(R.id.wp_testdetail_scrollview);
		m_contentLayout = findViewById(R.id.wp_testdetail_content_linearlayout);
		m_stickyHeader = findViewById(R.id.wp_testdetail_stickyheader);
		m_stickyHeader.setBackgroundColor(Session.getServerSenaryColor());

		m_stickyHeader.setListener(this);
		m_scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
	}

	@Override
	protected void displayData() {
		// When the organization is external, the server did not ask for the web detail, or the
		// user is not a web app user, the native sections are rendered. Only this path sets
		// m_fallbackShown, so isLoadingData stays false while the web fragment is shown.
		if (m_testResultDetail.getOrganization().isExternal() || !m_testResultDetail.shouldUseCustomReport() || !Session.isWebAppUser()) {
			showDetailSections();
			m_fallbackShown = true;
			return;
		}

		final UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
		if (userContext == null) {
			return;
		}

		ArrayList<com.brivitra.patientengagement.core.mychartweb.Parameter> urlParameters = new ArrayList<>();
		try {
			// The encrypted order id is URL-encoded before it becomes the eorderid parameter of
			// the web page.
			urlParameters.add(new com.brivitra.patientengagement.core.mychartweb.Parameter("eorderid", URLEncoder.encode
					(m_testResultDetail.getEncryptedOrderId(), "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			return;
		}

		MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newInstanceWithOptions(
				new MyChartWebArgs(userContext, m_patientContext, "labdetail", urlParameters), null, null,
				MyChartWebViewFragment.ButtonStyle.NONE);
		getSupportFragmentManager().beginTransaction().replace(R.id.wp_testdetail_root, webViewFragment).commit();
	}

	@Override
	protected boolean isLoadingData() {
		// Displayed once the native detail sections have been shown
		return m_fallbackShown;
	}

	@Override
	protected boolean isDataLoaded() {
		// Loaded means either a restored cache or a network response.
		return m_detailLoaded || m_detailReady;
	}

	/**
	 * Shows the detail sections and hides the loading view
	 */
	private void showDetailSections() {
		m_loadingView.setVisibility(View.GONE);
		renderDetail(m_testResultDetail);
	}

	/**
	 * Builds the detail sections for the given TestResultDetail (using the TestResultsFormatter) and adds them to the content view
	 */
	private void renderDetail(TestResultDetail detail) {
		if (detail == null) {
			return;
		}

		m_sectionList = TestResultsFormatter.buildDetailSections(detail, this, this, this, m_overrideUri, m_patientContext);
		for (DetailSection section : m_sectionList) {
			addSection(section);
		}
	}

	/**
	 * Builds a section and adds it to the main content view
	 */
	private void addSection(DetailSection section) {
		View sectionView = section.buildView(this);
		if (sectionView == null) {
			return;
		}

		// Add padding to the previous section (unless this is the first one)
		int childCount = m_contentLayout.getChildCount();
		if (childCount > 0) {
			// Bottom padding of 8dp is set on the previous section, which spaces the sections
			// apart without padding after the last one.
			m_contentLayout.getChildAt(childCount - 1).setPadding(0, 0, 0, (int)ViewUtil.dpToPx(this, 8));
		}

		// Add the new section to content view
		m_contentLayout.addView(sectionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Searches the list of loaded detail sections and returns the one that matches the given header.
	 *
	 * @param header the tapped header view
	 * @return the detail section, or null if no section is found for the header
	 */
	private DetailSection findSectionForHeader(View header) {
		// The sticky header has no section of its own, so a tap on it maps to the section it
		// currently mirrors.
		if (header instanceof TestResultDetailSectionStickyHeader) {
			return m_stickySection;
		}

		if (!(header instanceof TestResultDetailSectionHeader)) {
			return null;
		}

		TestResultDetailSectionHeader sectionHeader = (TestResultDetailSectionHeader)header;
		DetailSection resultSection = null;
		for (DetailSection section : m_sectionList) {
			if (section.hasHeader() && section.isHeader(sectionHeader)) {
				resultSection = section;
				break;
			}
		}

		return resultSection;
	}

	/**
	 * Scrolls the contents so that the given section is visible
	 */
	private void scrollToSection(DetailSection section) {
		m_scrollView.smoothScrollTo(0, section.getCachedView().getTop());
	}

		/* OnScrollChangedListener implementation */

	/*
	 * Called when the contents of the scroll view are scrolled
	 */
	@Override
	public void onScrollChanged() {
		DetailSection scrolledToSection = findSectionAt(m_scrollView.getScrollY());
		if (scrolledToSection == null || !scrolledToSection.hasHeader()) {
			hideStickyHeader();
		} else {
			updateStickyHeader(scrolledToSection);
		}
	}

	/**
	 * Searches the list of loaded detail sections for a section whose bounds include the given scroll position
	 */
	private DetailSection findSectionAt(int scrollY) {
		if (m_sectionList == null) {
			return null;
		}

		DetailSection result = null;
		for (DetailSection s : m_sectionList) {
			View section = s.getCachedView();
			// A section matches when its top is at or above the scroll position and its bottom is
			// strictly below it. The first such section wins.
			if (section.getTop() <= scrollY && section.getBottom() > scrollY) {
				result = s;
				break;
			}
		}
		return result;
	}

	private void updateStickyHeader(DetailSection section) {
		setStickySection(section);

		TestResultDetailSectionHeader header = section.getHeader();
		if (header == null) {
			hideStickyHeader();
			return;
		}

		int sectionHeaderBottomY = section.getCachedView().getBottom() - m_scrollView.getScrollY();
		int stickyHeaderHeight = getStickyHeaderHeight();
		// The sticky header is hidden while the section's own header still shows more than a
		// sticky header's height on screen. Example: header height 60, section height 300, header
		// bottom offset 280. That gives 60 - (300 - 280) = 40. With a sticky height of 48 the
		// sticky header stays.
		if (header.getHeight() - (section.getCachedView().getHeight() - sectionHeaderBottomY) > stickyHeaderHeight) {
			hideStickyHeader();
			return;
		}
		// As the section's bottom scrolls above the sticky header's height, the sticky header is
		// pushed up by the overlap. Example: sticky height 48, bottom offset 30, offset 18, top
		// margin -18.
		if (sectionHeaderBottomY < stickyHeaderHeight) {
			setStickyOffset(stickyHeaderHeight - sectionHeaderBottomY);
		} else {
			setStickyOffset(0);
		}
		m_stickyHeader.setVisibility(View.VISIBLE);
	}

	private void hideStickyHeader() {
		m_stickyHeader.setVisibility(View.GONE);
		// The header is also shifted up by its full height, so a later show starts from the offset
		// that updateStickyHeader computes.
		setStickyOffset(m_stickyHeader.getHeight());
		m_stickySection = null;
	}

	/**
	 * Updates the given section header (the sticky header at the top of the contents view)
	 */
	private void setStickySection(DetailSection section) {
		// The header text is rebuilt only when the section changes, not on every scroll event.
		if (section == m_stickySection) {
			return;
		}

		if (section instanceof ResultRangeCommentsRow) {
			ResultRangeCommentsRow commentsRow = (ResultRangeCommentsRow)section;
			m_stickyHeader.setHeaderWithUnits(commentsRow.getTitle(this), commentsRow.getSubtitle(), commentsRow.shouldShowDivider());
		} else {
			m_stickyHeader.setHeader(section.getTitle(this), section.shouldShowDivider());
		}

		m_stickySection = section;
	}

	private void setStickyOffset(int pos) {
		int offsetY = 0;
		// Non-positive values reset the top margin to 0. Positive values move the header up by
		// that many pixels.
		if (pos > 0) {
			offsetY = -pos;
		}

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)m_stickyHeader.getLayoutParams();
		layoutParams.setMargins(0, offsetY, 0, 0);
		m_stickyHeader.setLayoutParams(layoutParams);
	}

	private int getStickyHeaderHeight() {
		return m_stickyHeader.getHeight();
	}

	/* SectionHeaderListener implementation */

	/*
	 * Called when a section header is tapped. This causes the contents to scroll to that section.
	 */
	@Override
	public void onSectionHeaderTapped(View header) {
		DetailSection section = findSectionForHeader(header);
		if (section == null) {
			return;
		}
		scrollToSection(section);
	}

	@Override
	public void onSectionsUpdated() {
		// Sends this activity's detail as the subject of a new message.
		startActivity(ComposeActivity.createTestResultIntent(this, m_testResultDetail));
	}

	@Override
	public void onSectionSelected(String footerText) {
		OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
		if (organizationContext == null) {
			return;
		}
		AlertUtil.AlertDialogFragment alert = AlertUtil.createAlert(organizationContext, null, footerText);
		alert.setOkButton(this, null);
		alert.show(getSupportFragmentManager(), null);
	}

	@Override
	public void navigateTo(Fragment fragment, NavigationType navigationType) {
		Intent intent = ComponentActivity.makeIntent(this, fragment);
		startActivity(intent);
	}

	@Override
	public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] pairs) {
		Intent intent = ComponentActivity.makeIntent(this, fragment);
		startActivity(intent);
	}

	@Override
	public void setComponentTitle(String title) {
	}

	@Override
	public void showMessageResource(int messageResourceId) {

	}

	@Override
	public boolean handleWebServiceError(WebServiceFailedException e) {
		return false;
	}

	@Override
	public boolean isWebServiceErrorHandled(WebServiceFailedException e) {
		return false;
	}

	@Override
	public void setProgressVisible(boolean isVisible) {
	}
}
