// Stand-in for WizarDroid's flow (org.codepond.wizardroid.WizardFlow; the library is not served): the ordered steps, made by its Builder.
package org.codepond.wizardroid;

import java.util.ArrayList;
import java.util.List;

public class WizardFlow {
    /** The step classes in order; read by layouts.BasicWizardLayout. */
    public final List<Class<? extends WizardStep>> steps;

    private WizardFlow(List<Class<? extends WizardStep>> steps) {
        this.steps = steps;
    }

    public static class Builder {
        private final List<Class<? extends WizardStep>> steps = new ArrayList<Class<? extends WizardStep>>();

        /** Adds a step after the ones added before. */
        public Builder addStep(Class<? extends WizardStep> step) {
            steps.add(step);
            return this;
        }

        /** Builds the flow. */
        public WizardFlow create() {
            return new WizardFlow(new ArrayList<Class<? extends WizardStep>>(steps));
        }
    }
}
