/*
 * Collects the fields of one payment and serializes them by hand into a PaymentRequest XML element
 * under the 2012 service namespace. Optional values use sentinels: a null amount, a card id of -1
 * or a transaction type of -1 leaves its element out. The credit card's own XML is added only when
 * a card is set. setWorkflow must be called before toRequestXml, which reads the workflow's
 * ordinal.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.XmlUtils;

import java.math.BigDecimal;

/**
 * Defines a payment request which is XML serializable into the API.
 */
public class PaymentRequest
{
    ///
    /// Fields
    ///

    private String m_appointmentContactId;
    private String m_pharmacyId = "";

    private BigDecimal m_amount;

    /**
     * -1 means no stored card is chosen; CardID is then left out of the request.
     */
    private int m_cardId = -1;
    private CreditCard m_creditCard;
    /**
     * Always written, so an untouched request sends StoreCard as false.
     */
    private boolean m_storeCard = false;
    private String m_cvv;

    private int m_transactionType = -1;

    private BillPayment.BillingWorkflow m_workflow;

    ///
    /// XML Serialization
    ///

    public String toRequestXml()
    {
        StringBuilder builder = new StringBuilder();
        // Elements are appended in a fixed order after the namespaced opening tag, and the closing
        // tag is added last.
        builder.append(XmlUtils.openTagWithNamespace("PaymentRequest", ServiceTask.ServiceVersion.MyChart_2012_Service));

        builder.append(XmlUtils.formatElement("AppointmentContactID", getAppointmentContactId()));
        builder.append(XmlUtils.formatElement("PharmacyID", getPharmacyId()));
        if (getAmount() != null) {
            builder.append(XmlUtils.formatElement("Amount", getAmount().toString()));
        }

        if (m_cardId != -1) {
            builder.append(XmlUtils.formatElement("CardID", Integer.toString(getCardId())));
        }
        
        if (m_creditCard != null) {
            // The card's XML is nested directly inside PaymentRequest, between the card id and
            // StoreCard.
            builder.append(m_creditCard.toXml());
        }
        
        builder.append(XmlUtils.formatElement("StoreCard", Boolean.toString(isStoreCard())));
        builder.append(XmlUtils.formatElement("Cvv", getCvv()));

        // Workflow goes out as its enum ordinal, so the order of the BillingWorkflow constants
        // defines the value sent.
        builder.append(XmlUtils.formatElement("Workflow", Integer.toString(m_workflow.ordinal())));

        // Transaction type follows the same -1 sentinel as the card id.
        if (m_transactionType != -1) {
            builder.append(XmlUtils.formatElement("TransactionType", Integer.toString(getTransactionType())));
        }

        builder.append(XmlUtils.formatCloseTag("PaymentRequest"));

        return builder.toString();
    }

    ///
    /// Getters
    ///

    public String getAppointmentContactId()
    {
        return m_appointmentContactId;
    }

    public String getPharmacyId()
    {
        return m_pharmacyId;
    }

    public BigDecimal getAmount()
    {
        return m_amount;
    }

    public int getCardId()
    {
        return m_cardId;
    }

    public boolean isStoreCard()
    {
        return m_storeCard;
    }

    public String getCvv()
    {
        return m_cvv;
    }

    public int getTransactionType()
    {
        return m_transactionType;
    }

    ///
    /// Setters
    ///

    public void setAppointmentContactId(String appointmentContactId)
    {
        this.m_appointmentContactId = appointmentContactId;
    }

    public void setAmount(BigDecimal amount)
    {
        this.m_amount = amount;
    }

    public void setCardId(int cardId)
    {
        m_cardId = cardId;
    }

    public void setCreditCard(CreditCard card)
    {
        m_creditCard = card;
    }

    public void setStoreCard(boolean storeCard)
    {
        m_storeCard = storeCard;
    }

    public void setCvv(String cvv)
    {
        m_cvv = cvv;
    }

    public void setWorkflow(BillPayment.BillingWorkflow workflow)
    {
        m_workflow = workflow;
    }
}
