/*
 * Attaches one throwable to another as suppressed through Throwable.addSuppressed, after rejecting
 * null for either argument.
 */
package app.suppress;

import checks.NullChecks;

import suppression.SuppressionStrategy;

public class AddSuppressedStrategy extends SuppressionStrategy {
    @Override
    public void addSuppressed(Throwable main,Throwable suppressed) {
        NullChecks.checkParameterNotNull(main, "cause");
        NullChecks.checkParameterNotNull(suppressed, "exception");

        main.addSuppressed(suppressed);
    }
}
