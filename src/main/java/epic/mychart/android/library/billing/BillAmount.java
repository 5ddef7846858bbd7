package epic.mychart.android.library.billing;

import java.math.BigDecimal;

/**
 * This class represents a summary of all the billing and payment information corresponding to a given bill or statement such as the total bill amount, a payment plan if established, and
 * an override amount, if set
 *
 */
public class BillAmount {
    protected BigDecimal amount;
    protected BigDecimal overrideAmount;
    protected PaymentPlan paymentPlan;

    /**
     * Returns the bills amount due
     * @return      Amount due
     */
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Returns true if this bill has a nonempty, positive amount due
     * @return      true if nonempty, positive fee is set, false if none.
     */
    public boolean hasPositiveAmount(){
        // A null amount counts as not positive; zero is not positive either.
        return getAmount() == null ? false : getAmount().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Sets the bills amount due
     * @param amount    Amount due for this bill, can be null
     */
    protected void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Returns the override amount due for this bill
     * @return Override amount
     */
    private BigDecimal getOverrideAmount() {
        return overrideAmount;
    }

    /**
     * Returns true if an override amount is set
     * @return true if override amount is set, false if none
     */
    private boolean hasOverrideAmount(){return getOverrideAmount() != null;}


    /**
     * Sets an override amount due for this bill
     * @param overrideAmount    Override amount, can be null
     */
    protected void setOverrideAmount(final BigDecimal overrideAmount) {
        this.overrideAmount = overrideAmount;
    }

    /**
     * Returns the payment plan for this bill. Can be null.
     * @return  payment plan
     */
    public PaymentPlan getPaymentPlan() {
        return paymentPlan;
    }

    /**
     * Sets the payment plan for this bill. Can be null.
     * @param paymentPlan   payment plan
     */
    protected void setPaymentPlan(final PaymentPlan paymentPlan) {
        this.paymentPlan = paymentPlan;
    }

    /**
     * Returns an actual payment amount due, accounting for any override or payment plan in place
     * @return  The amount due to collect from payment
     */
    public BigDecimal getEffectiveAmount() {
        // Precedence: an override wins even over a plan, then a plan amount, and only then the
        // plain amount. For example, amount 100 with a plan due of 25 and no override gives 25.
        if(hasOverrideAmount()){
            return getOverrideAmount();
        }
        else if(getPaymentPlan() != null && getPaymentPlan().hasAmountDue()){
            return getPaymentPlan().getAmountDue();
        }
        return getAmount();
    }

    /**
     * Returns true if this bill has a matching original bill amount and amount due to collect from payment
     * @return  true if amount and effective amount are equal
     */
    public boolean hasMatchingAmounts(){
        // Two nulls count as matching; exactly one null does not. Values are compared with
        // compareTo, so 10.0 and 10.00 match.
        if(getAmount() == null && getEffectiveAmount() == null){
            return true;
        }
        if(getAmount() == null || getEffectiveAmount() == null){
            return false;
        }
        return getAmount().compareTo(getEffectiveAmount()) == 0;
    }

}
