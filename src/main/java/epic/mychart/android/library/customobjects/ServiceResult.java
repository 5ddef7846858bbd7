package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Build;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.BuildInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.EncryptionHelper;
import epic.mychart.android.library.utilities.IOUtils;
import epic.mychart.android.library.utilities.NetworkUtil;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.net.ssl.SSLException;

/**
 * An object representing the result of a service call.
 */
public class ServiceResult
{
    ////////////
    // FIELDS //
    ////////////

    private Object responseObject;
    private String url = "";
    private String method = "";
    private String responseBody = "";
    private int statusCode = -1;
    private String statusMessage = "";
    private Throwable error = null;
    private boolean requestAttempted = false;
    private boolean h2gEnabled = false;
    private String connectionState;
    private String connectionType;
    private String linkStatus = "";
    private boolean hasDxrLink = false;

    //////////////////
    // CONSTRUCTORS //
    //////////////////
    /**
     * The default constructor.
     */
    public ServiceResult()
    {
    }

    /**
     * A constructor that takes an error.
     * @param error The error.
     */
    public ServiceResult(Exception error)
    {
        setError(error);
    }


    ///////////////
    // METHODS //
    /////////////

    /**
     * Populate the body of the service result with the data from the http response.
     * @param connection The http connection used to retrieve the response message.
     * @param getCookies Whether to save the ticket and community link headers.
     */
    public void parseResponse(HttpURLConnection connection, boolean getCookies)
    {
        readStatus(connection);

        // This is set once a response was attempted, even if readStatus recorded an error.
        // isSuccessful still checks the error and the status code.
        requestAttempted = true;

        if(isSuccessful())
        {
            if(getCookies)
            {
                saveTicket(connection);

                // The community link headers are read only when the session has the H2G feature.
                // linkStatus can become null if the header is missing.
                if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED))
                {
                    this.linkStatus = connection.getHeaderField("COMMUNITY_LINK_STATUS");

                    // The header is fetched twice; any value other than a case-insensitive "true"
                    // leaves hasDxrLink false.
                    this.hasDxrLink = !TextHelper.isNullOrEmpty(connection.getHeaderField("COMMUNITY_HAS_DXR_LINK")) &&
                            connection.getHeaderField("COMMUNITY_HAS_DXR_LINK").equalsIgnoreCase("true");
                }

            }
            readBody(connection);
        }
    }

    /**
     * Sets the body of the response. If isSuccessful is set and the body is not empty,
     * the request is marked as succeeded with an OK status code.
     * @param body The body of the response object.
     */
    public void setBody(String body, boolean isSuccessful)
    {
        this.responseBody = body;
        // An empty or null body never marks the request as succeeded, even when isSuccessful is
        // true.
        if(isSuccessful && !StringUtils.isNullOrEmpty(body)){
            this.requestAttempted = true;
            this.statusCode = HttpURLConnection.HTTP_OK;
        }
    }

    /**
     * Reset all the members of this result to defaults.
     */
    public void reset(){
        // method, linkStatus, hasDxrLink and h2gEnabled keep their values across a reset.
        url = "";
        responseBody = "";
        statusCode = -1;
        statusMessage = "";
        error = null;
        requestAttempted = false;
        responseObject = null;
        connectionState = "";
        connectionType = "";
    }

    private void saveTicket(HttpURLConnection connection)
    {
        String newTicket;
        // Retrieving the X-Epic-Authenticator header
        newTicket = connection.getHeaderField("X-Epic-Authenticator");

        // Appending the new hash to the Session
        if (!StringUtils.isNullOrEmpty(newTicket))
        {
            // Encrypt the ticket if a method is selected.
            String encodedTicket = !TextHelper.isNullOrEmpty(Session.getSelectedMethod()) ?
                    EncryptionHelper.encrypt(newTicket, EncryptionHelper.EncryptionType.parse(Integer.valueOf(Session.getSelectedMethod()))) :
                    newTicket;
            Session.put("keep_sTicket", encodedTicket);
        }
    }

    /**
     * Populate the body of the service result with the data from the http response.
     * If an error occurs reading the response, the error field will be set with the exception.
     *
     * @param connection The http connection used to retrieve the response message.
     */
    private void readBody(HttpURLConnection connection)
    {
        // If the connection is null, we cannot get the status message
        if(connection == null)
        {
            return;
        }

        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        InputStreamReader inputStreamReader = null;

        try
        {
            inputStream = connection.getInputStream();
            bufferedInputStream = new BufferedInputStream( inputStream );
            StringBuilder sb = new StringBuilder();
            final int BUF_SIZE = 8192;
            char[] buffer = new char[BUF_SIZE];

            // Marking two bytes lets reset() rewind after peeking, so the reader still sees the
            // byte-order mark bytes.
            bufferedInputStream.mark(2);
            int firstByte = bufferedInputStream.read();
            int secondByte;
            if(firstByte < 0)
            {
                // file is empty.. just leave the inputStreamReader as null
            }
            else
            {
                secondByte = bufferedInputStream.read();
                bufferedInputStream.reset();
                // Either byte order, FE FF or FF FE, selects UTF-16. Anything else, including a
                // one-byte body where secondByte is -1, is read as UTF-8.
                if(firstByte == 0xFE && secondByte == 0xFF ||
                   firstByte == 0xFF && secondByte == 0xFE  )
                {
                    // If a Unicode byte-order marker (BOM) is present, use the BOM to determine the encoding.
                    // The order of 0xFEFF or 0xFFFE incidates the encoding to be UTF-16.
                    inputStreamReader = new InputStreamReader(bufferedInputStream, UiCompat.UTF16_CHARSET);
                }
                else
                {
                    // Otherwise read the response as UTF-8.
                    inputStreamReader = new InputStreamReader(bufferedInputStream, UiCompat.UTF8_CHARSET);
                }
            }

            if(inputStreamReader != null)
            {
                while(true)
                {
                    int readCount = inputStreamReader.read(buffer);
                    if(readCount < 0)
                    {
                        break;
                    }
                    sb.append(buffer, 0, readCount);
                }
            }

            // An empty stream produces an empty body rather than null.
            this.responseBody = sb.toString();
            this.responseObject = this.responseBody;
        }
        catch (IOException ioe)
        {
            setError(ioe);
        }
        finally
        {
            IOUtils.closeQuietly(inputStreamReader);
            IOUtils.closeQuietly(bufferedInputStream);
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Reads the status code and message from the response object.
     * @param connection The http connection used to retrieve the response code and message.
     */
    private void readStatus(HttpURLConnection connection)
    {
        try
        {
            if(connection != null){
                statusCode = connection.getResponseCode();
                statusMessage = connection.getResponseMessage();
            }
        }
        catch(Exception error)
        {
            setError(error);
        }
    }

    /**
     * Gets if the request was successful or not.
     */
    public boolean isSuccessful()
    {
        // Success needs an attempted request, no error and a status from 200 through 300
        // inclusive. The default of -1 always fails.
        return requestAttempted && (error == null && statusCode >= HttpURLConnection.HTTP_OK && statusCode <= 300);
    }

    /**
     * Returns if there was an error
     */
    public boolean hasError()
    {
        return error != null;
    }

    /**
     * Returns true if the error associated with this result object has something to do with
     * encryption or secure connections.
     */
    public boolean isSecurityError() {
        return isSecurityException(error);
    }

    /**
     * The cause chain is walked recursively, so a security exception wrapped at any depth counts.
     */
    private boolean isSecurityException(Throwable exception) {
        if (exception == null) return false;
        if (exception instanceof GeneralSecurityException || exception instanceof SSLException ) return true;
        return isSecurityException(exception.getCause());
    }

    /**
     * Gets the response object. It may be null.
     */
    public Object getResponseObject()
    {
        return responseObject;
    }

    public void setResponseObject(Object responseObject)
    {
        this.responseObject = responseObject;
    }


    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getResponseBody()
    {
        return responseBody;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setH2gEnabled(boolean h2gEnabled) {
        this.h2gEnabled = h2gEnabled;
    }

    public boolean isH2gEnabled() {
        return h2gEnabled;
    }

    public void captureNetworkInfo(Activity activity) {
        NetworkInfo networkInfo = NetworkUtil.getActiveNetworkInfo(activity);
        if (networkInfo != null) {
            connectionState = networkInfo.getDetailedState().name();
            connectionType = networkInfo.getTypeName();
        }
    }

    public String getLinkStatus(){
        return this.linkStatus;
    }

    public boolean hasDxrLink() {
        return hasDxrLink;
    }

    /////////////
    // METHODS //
    /////////////

    /**
     * Builds a report from the error information in this service result object.
     * @return The report.
     */
    public String buildReport(){
        String orgId = BrandingStrings.getCurrentKey();
        String message = "";
        Throwable exception = null;
        StackTraceElement[] stackTrace = null;

        //There's an exception.
        if(this.hasError()){
            Throwable error = this.getError();
            stackTrace = error.getStackTrace();
            exception = error;
            if(!StringUtils.isNullOrEmpty(error.getMessage())){
                message = error.getMessage();
            }
            else{
                // An empty error message is written as null, not "".
                message = null;
            }
        }

        // write the report in the MyChart_2010_Service xml format
        String statusCodeString = Integer.toString(this.getStatusCode());
        try
        {
            // create the xml document
            XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2010_Service);
            writer.startUtf8Document();

            // write the <Report> node
            writer.startElement("Report");
            // A null branding key is reported with a fixed placeholder.
            writer.writeElement("OrgID", orgId != null ? orgId : "***PRELOGIN***");
            writer.writeElement("Method", this.getMethod());
            writer.writeElement("URL", this.getUrl());

            // write the <ExceptionInfo> node
            writer.startElement("ExceptionInfo");

            String exceptionMessage = "";
            if(exception != null){
                exceptionMessage = exception.toString();
            }
            writer.writeElement("ToString", exceptionMessage);
            writer.writeElement("Message", message);

            // write the <StackTrace> child node
            writer.startElement("StackTrace");
            if(stackTrace != null){
                //There's a stack trace.
                for(StackTraceElement stackTraceElement : stackTrace){
                    //write each StackTraceElement
                    writer.writeElement("StackTraceElement", stackTraceElement.toString());
                }
            }
            writer.endElement("StackTrace");
            writer.endElement("ExceptionInfo");

            writer.writeElement("HttpStatusCode", statusCodeString);
            writer.writeElement("HttpStatus", this.getStatusMessage());
            writer.writeElement("ConnectionStatus", connectionState == null ? "NULL" : connectionState);
            writer.writeElement("ConnectionType", connectionType == null ? "NULL" : connectionType);
            writer.writeElement("TimeStamp", DateUtil.formatStyled(null, new Date(), DateUtil.DateStyle.SERVER));
            writer.writeElement("OSVersion", Build.VERSION.RELEASE);
            writer.writeElement("DeviceModel", Build.MODEL);
            writer.writeElement("AppVersion", BuildInfo.getVersion());

            // close the <Report> node
            writer.endElement("Report");
            writer.endDocument();

            //This is the xml report.
            this.responseBody = writer.toString();
        }
        catch (IOException e) {
        }

        //Return the report.
        return this.responseBody;
    }
}
