/*
 * Records one auditable event and serializes it as a WPLog element for the audit service. The
 * constructor captures the account ID from Session, a SERVER-style timestamp and a comment
 * prefixed with OS and device details, all at creation time. The entry therefore reflects when and
 * for whom it was made, not when it is sent. The two nested enums map action and category names to
 * the integer codes that get written. toXml builds the element as a string, which AuditLog embeds
 * when batching, while writeXml streams the same five child elements through an XmlWriter.
 */
package epic.mychart.android.library.general;

import android.os.Build;

import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Date;

/**
 * @exclude
 */
public class AuditEntry
{
	/**
	 * Direction of the audited access; only the integer from getValue is serialized, so Put is
	 * written as Action 2.
	 */
	public enum AuditAction {
		Get(1),
		Put(2);

		private int value;

		AuditAction(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Category of the audited event. The codes start at -1, skip 73 and 100, and jump from 122 to
	 * 145, 184 and 246, so ordinal() never equals the written code; getValue is what goes into the
	 * Type element.
	 */
	public enum AuditType
	{
		  DoNotLog(-1)
			, Other(0)
			, Login(1)
			, Medication(2)
			, Allergies(3)
			, LabResults(4)
			, Immunizations(5)
			, HealthMaintenance(6)
			, HealthSnapshot(7)
			, Histories(8)
			, EncounterReview(9)
			, Demographics(10)
			, ProblemList(11)
			, AppointmentReview(12)
			, AccountInquiry(13)
			, Messaging(14)
			, ReferralReview(15)
			, WalletCard(16)
			, Insurance(17)
			, AuditTrail(18)
			, ChangePassword(19)
			, Logout(20)
			, PatientNotes(21)
			, TermsandConditions(22)
			, AccountPayment(23)
			, AppointmentSchedule(24)
			, AppointmentAutoschedule(25)
			, AppointmentCancel(26)
			, AppointmentConfirm(27)
			, ClassesReview(28)
			, ClassesSchedule(29)
			, ReferralRequest(30)
			, CustomerServiceRequest(31)
			, MedicalAdviceRequest(32)
			, MedicationRenewalRequest(33)
			, HealthMaintenanceSchedule(34)
			, AddressChangeRequest(35)
			, ContextRelavancy(36)
			, ProviderSearch(37)
			, ProviderDetails(38)
			, DrivingDirections(39)
			, RecentPayments(40)
			, LabTests(41)
			, AccountDetails(42)
			, BenefitDetails(43)
			, AppointmentDetails(44)
			, EncounterDetails(45)
			, PHRAllergies(46)
			, PHRHealthissues(47)
			, PHRImmunizations(48)
			, PHRInsurance(49)
			, PHRMeds(50)
			, PHRProviders(51)
			, Claims(52)
			, Eligibility(53)
			, CCLIST(54)
			, CCCSummary(55)
			, CRMSummary(56)
			, PatPrefs(57)
			, ProfileReview(58)
			, ProfileChange(59)
			, GlucoList(60)
			, GlucoMeter(61)
			, PatientReport(62)
			, Letters(63)
			, PrefsUpdate(64)
			, PasswordHint(65)
			, IPAdmissions(66)
			, ProxyAccess(67)
			, SwitchContext(68)
			, RevokeProxyAccess(69)
			, ProxySignup(70)
			, AccountSignup(71)
			, AccountSignupForProxyUse(72)
			, HBAccountDetails(74)
			, HospitalAccountDetails(75)
			, HospitalStatementDetails(76)
			, ResultComponentGraphing(77)
			, FlowsheetReportsList(78)
			, FlowsheetReportDetail(79)
			, CoverageView(80)
			, PasswordResetQuesAns(81)
			, HistoryQuestionnaire(82)
			, PatientEnteredFlowsheet(83)
			, PBStatementDetails(84)

			, HealthPlanAccessControl(85)
			, HealthPlanAddDep(86)
			, HealthPlanTermDep(87)
			, HealthPlanTermCvg(88)
			, HealthPlanOpenEnrollApplication(89)
			, HealthPlanRequest(90)
			, HealthPlandetail (91)
			, HealthPlanSelectPeriod (92)
			, HealthPlanSelectApplication (93)
			, HealthPlanChgAddr (94)
			, HealthPlanChgPCP (95)
			, HealthPlanMemDemog(96)

			, ViewTicketList(97)
			, AppointmentDirCancel(98)
			, Questionnaire(99)
			, ViewScan(101)
			, ProxyEnter(102)
			, ProxyExit(103)
			, GetPCP(104)
			, EVisitPayment(105)
			, GrowthChart(106)
			, CopayPayment(107)
			, PatInitQuestionnaire(108)
			, EVisit(109)
			, CreditCardManagement(110)
			, AlertsRetrievedByRemoteSystem(111)
			, LoginFromRemoteSystem(112)
			, RemoteCharts(113)
			, SwitchToRemoteSite(114)
			, DownloadCCD(115)
			, CreateExternalLink(116)
			, RemoveExternalLink(117)
			, SendDocumentToRemoteSystem(118)
			, UpdateInsurance(119)
			, UpdateAllergies(120)
			, UpdateMedications(121)
			, UpdateProblems(122)
			, StreamingStatusUpdate(145)
			, ViewDocument(184)
			, DeclineTermsAndConditions(246)
		;	

		private int value;

		AuditType (int value)
		{
		   this.value = value;
		}

		/**
		 * Numeric code written into the Type element, e.g. LabResults gives 4.
		 */
		public int getValue()
		{
		   return value;
		}
	  }

	/**
	 * Fixed at construction, so the entry keeps the account that Session reported when it was
	 * created, even if it is sent much later.
	 */
	private final String accountId;

	/**
	 * Creation time in SERVER style; AuditLog adds its own separate batch timestamp when it builds
	 * the document.
	 */
	private final String timestamp;

	private final AuditAction action;

	private final AuditType type;

	/**
	 * Already carries the OS and device prefix added in the constructor.
	 */
	private final String comment;


	/**
	 * Creates a new audit entry for the logs.
	 *
	 * @param type  The type of action being logged
	 * @param action The logging task being performed
	 * @param comment Any additional comments
	 */
	public AuditEntry(AuditType type, AuditAction action, String comment)
	{
		// Delegates with false, so the entry is attributed to Session's current account ID rather
		// than the user account ID.
		this(type, action, comment, false);
	}

	/**
	 * Creates a new audit entry for the logs. The comment is prefixed with the OS release version and device model.
	 * @param type  The type of action being logged
	 * @param action The logging task being performed
	 * @param comment Any additional comments
	 * @param useUserAccountId Whether to log the user's account ID instead of the current account ID
	 */
	public AuditEntry(AuditType type, AuditAction action, String comment, boolean useUserAccountId)
	{
		accountId = useUserAccountId ? Session.getUserAccountId() : Session.getCurrentAccountId();
		timestamp = epic.mychart.android.library.utilities.DateUtil.formatStyled(null, new Date(), DateUtil.DateStyle.SERVER);
		this.action = action;
		this.type = type;
		final String OS_AND_DEVICE_INFO_FORMAT = "Android %s %s %s";
		// Example: the comment "Opened" on a device with release R and model M becomes "Android R
		// M Opened"; a null comment is formatted as the text "null".
		this.comment = String.format(OS_AND_DEVICE_INFO_FORMAT, Build.VERSION.RELEASE, Build.MODEL, comment);
	}

	/**
	 * Builds the WPLog element by string concatenation in the fixed child order AccountID,
	 * TimeStamp, Type, Action, Comment. Type and Action are the integer codes, e.g. LabResults
	 * with Get gives Type 4 and Action 1. AuditLog.buildLogXml embeds this output inside its Logs
	 * element.
	 */
	public String toXml()
	{
		StringBuilder xmlBuilderSb = new StringBuilder(XmlUtils.formatOpenTag("WPLog"));
		xmlBuilderSb.append(XmlUtils.formatElement("AccountID", accountId));
		xmlBuilderSb.append(XmlUtils.formatElement("TimeStamp",timestamp));
		xmlBuilderSb.append(XmlUtils.formatElement("Type" , String.valueOf(this.type.getValue())));
		xmlBuilderSb.append(XmlUtils.formatElement("Action" , String.valueOf(this.action.getValue())));
		xmlBuilderSb.append(XmlUtils.formatElement("Comment",comment));
		xmlBuilderSb.append(XmlUtils.formatCloseTag("WPLog"));

		return xmlBuilderSb.toString();
	}

	/**
	 * Streaming counterpart of toXml that writes the same elements in the same order through the
	 * given writer, each tagged with the MyChart_2010_Service version. The start and end calls
	 * must stay paired around the five children.
	 */
	public void writeXml(XmlWriter xmlWriter) throws IOException{

		xmlWriter.startElementObject("WPLog", ServiceTask.ServiceVersion.MyChart_2010_Service);
		xmlWriter.writeElementObject("AccountID", accountId, ServiceTask.ServiceVersion.MyChart_2010_Service);
		xmlWriter.writeElementObject("TimeStamp", timestamp, ServiceTask.ServiceVersion.MyChart_2010_Service);
		xmlWriter.writeElementObject("Type", String.valueOf(this.type.getValue()), ServiceTask.ServiceVersion.MyChart_2010_Service);
		xmlWriter.writeElementObject("Action", String.valueOf(this.action.getValue()), ServiceTask.ServiceVersion.MyChart_2010_Service);
		xmlWriter.writeElementObject("Comment", comment, ServiceTask.ServiceVersion.MyChart_2010_Service);
		xmlWriter.endElementObject("WPLog", ServiceTask.ServiceVersion.MyChart_2010_Service);
	}

	public String getAccountId()
	{
		return accountId;
	}
}
