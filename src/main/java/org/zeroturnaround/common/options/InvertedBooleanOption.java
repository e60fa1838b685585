/*
 * Boolean view showing the negation of another option; writing true stores false underneath, and
 * the reverse.
 */
package org.zeroturnaround.common.options;

public class InvertedBooleanOption extends ComputedOption<Boolean, Boolean> {

  public InvertedBooleanOption(IOption<Boolean> underlying) {
    super(underlying);
  }

  @Override
  public Boolean apply(Boolean value) {
    return !value;
  }

  @Override
  public Boolean unapply(Boolean value) {
    return !value;
  }

}
