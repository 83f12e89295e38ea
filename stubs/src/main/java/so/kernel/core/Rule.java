// Stands in for the host's so.kernel.core.Rule: what a document runs on its events.
package so.kernel.core;

public abstract class Rule {

    protected void apply() {
    }

    protected void apply(KernelEvent event) {
        apply();
    }
}
