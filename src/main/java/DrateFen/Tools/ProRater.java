/*
 * Splits a total across successive parts in proportion to each part's share of a base amount. It
 * tracks the unspent remainder, so the shares add up exactly to the total once the last part is
 * taken.
 */
package DrateFen.Tools;

import java.math.BigDecimal;

public class ProRater {
  private BigDecimal prorate_amount_remaining = null;
  private BigDecimal amount_to_prorate = null;
  private BigDecimal prorate_over_amount = null;

  public ProRater(BigDecimal amount_to_prorate, BigDecimal prorate_over_amount) {
    this.amount_to_prorate = amount_to_prorate;
    prorate_amount_remaining = amount_to_prorate;
    this.prorate_over_amount = prorate_over_amount;
  }

  /**
   * For example, 10.00 over 30 in three parts of 10: the percentage is 33.3333, giving 3.33, then
   * 3.33, then last_bit takes the remaining 3.34. Each share is capped at the remaining magnitude
   * and takes its sign. A zero base hands over everything left.
   */
  public BigDecimal nextProrate(BigDecimal amount, boolean last_bit) {
    if (prorate_amount_remaining.signum() == 0)
      return BigDecimal.ZERO;
    BigDecimal this_prorate;
    if (last_bit || (prorate_over_amount.signum() == 0)) {
      this_prorate = prorate_amount_remaining;
    } else {
      if (amount.signum() == 0) {
        this_prorate = BigDecimal.ZERO;
      } else {
        BigDecimal percentage = amount.multiply(BigDecimal.valueOf(100L)).divide(prorate_over_amount, 4, BigDecimal.ROUND_HALF_UP);
        this_prorate = Numbers.percentage(amount_to_prorate, percentage).abs().min(prorate_amount_remaining.abs());
        if (prorate_amount_remaining.signum() < 0)
          this_prorate = this_prorate.negate();
      }
    }
    prorate_amount_remaining = prorate_amount_remaining.subtract(this_prorate);
    return this_prorate;
  }

  public BigDecimal residual() {
    return prorate_amount_remaining;
  }

  public void addToResidual(BigDecimal amount) {
    prorate_amount_remaining = prorate_amount_remaining.add(amount);
  }

  public BigDecimal prorateOverAmount() {
    return prorate_over_amount;
  }

  public BigDecimal amountToProrate() {
    return amount_to_prorate;
  }
}
