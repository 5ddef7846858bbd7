/*
 * Pairs a display label with an optional amount. The one-argument constructor leaves the amount
 * null, which PaymentAmountAdapter shows as its empty-amount text.
 */
package epic.mychart.android.library.billing;

import java.math.BigDecimal;

/**
 * Defined a payment amount with a title.
 */
public class PaymentAmount
{
    ///
    /// Fields
    ///

    private String label;
    private BigDecimal amount;

    ///
    /// Constructors
    ///

    public PaymentAmount(String label, BigDecimal amount)
    {
        this.label = label;
        this.amount = amount;
    }

    public PaymentAmount(String label)
    {
        this.label = label;
    }

    ///
    /// Getters
    ///

    public String getLabel() { return label; }

    public BigDecimal getAmount() { return amount; }
}
