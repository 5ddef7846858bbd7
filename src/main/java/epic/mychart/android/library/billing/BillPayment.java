/*
 * Builds the XML body of a bill payment request from values collected through the setters.
 * buildRequest reads the fields in a fixed order and wraps them in a BillPaymentRequest element
 * tagged with the 2012 service namespace. Card id and transaction type are left out while they
 * hold -1, and card XML is added only when a CreditCard was set. Amount and workflow must be set
 * before buildRequest, because it calls toString and ordinal on them directly.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.XmlUtils;

import java.math.BigDecimal;

/**
 * Represents all the values required to perform a bill payment. Encapsulates the logic required to build the bill payment request.
 *
 */
public class BillPayment {

    /**
     * Each constant stores a value equal to its declared position, so ordinal() and value agree
     * for every constant as declared; inserting or reordering constants changes the number written
     * to the Workflow element.
     */
    public enum BillingWorkflow{
        other(0),
        ProfessionalBill(1),
        HospitalBill(2),
        EVisit(3),
        Copay(4),
        Auth(5),
        SBO(6),
        MedRefill(7);

        int value;
        BillingWorkflow(int value) {
            this.value = value;
        }
    }

    private String accountId;
    private BigDecimal amount;
    private CreditCard creditCard;
    private String cvv;
    private BillingWorkflow workflow;
    /**
     * -1 means no transaction type, and buildRequest then writes no TransactionType element.
     */
    private int transactionType = -1;
    private boolean storeCard = false;
    /**
     * -1 means no stored card, so no CardID element is written; for example, setCardId(42) adds
     * CardID 42 to the request.
     */
    private int cardId = -1;

    /**
     * Generate the request xml document
     * @return the request xml document as a string
     */
    public String buildRequest() {
        StringBuilder request = new StringBuilder();
        request.append(XmlUtils.openTagWithNamespace("BillPaymentRequest", ServiceTask.ServiceVersion.MyChart_2012_Service));
        request.append(XmlUtils.formatElement("BillingAccountID", getAccountId()));
        request.append(XmlUtils.formatElement("Amount", getAmount().toString()));
        // Card id and credit card are checked separately, so a request can hold both, either one
        // or neither.
        if(cardId != -1) {
            request.append(XmlUtils.formatElement("CardID", Integer.toString(getCardId())));
        }
        if(creditCard != null) {
            request.append(creditCard.toXml());
        }
        // StoreCard and Cvv are always written, even when storeCard is false or cvv was never set.
        request.append(XmlUtils.formatElement("StoreCard", Boolean.toString(isStoreCard())));
        request.append(XmlUtils.formatElement("Cvv", getCvv()));
        // Sends the enum's position, not its value field; HospitalBill, for example, is written as
        // 2.
        request.append(XmlUtils.formatElement("Workflow", Integer.toString(workflow.ordinal())));
        if(transactionType != -1) {
            request.append(XmlUtils.formatElement("TransactionType", Integer.toString(getTransactionType())));
        }
        request.append(XmlUtils.formatCloseTag("BillPaymentRequest"));
        return request.toString();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public boolean isStoreCard() {
        return storeCard;
    }

    public void setStoreCard(boolean storeCard) {
        this.storeCard = storeCard;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public void setWorkflow(BillingWorkflow workflow) {
        this.workflow = workflow;
    }

    public int getTransactionType() {
        return transactionType;
    }
}
