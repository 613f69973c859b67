// Stand-in for the wizard library's flow (org.a.a.c_2, library not served): the ordered steps, made by its builder c_2.a_2.
package org.a.a;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    /** The step classes in order; read by the wizard layout org.a.a.b.a_2. */
    public final List<Class<? extends e>> steps;

    private c_2(List<Class<? extends e>> steps) {
        this.steps = steps;
    }

    public static class a_2 {
        private final List<Class<? extends e>> steps = new ArrayList<Class<? extends e>>();

        /** Adds a step after the ones added before. */
        public a_2 a(Class<? extends e> step) {
            steps.add(step);
            return this;
        }

        /** Builds the flow. */
        public c_2 a() {
            return new c_2(new ArrayList<Class<? extends e>>(steps));
        }
    }
}
