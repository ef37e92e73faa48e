package com.elteren.shjhl.installer;

/** Pieces shared by every root shell plan. */
final class RootPlan {
    static final String STARTED = "ROOT_PLAN_STARTED";

    /** The lines every plan starts with; the last one tells that the plan itself has started. */
    static String begin() {
        return "umask 022\necho " + STARTED + "\n";
    }

    /** Single-quotes a value for sh: each ' becomes '\'' inside the quotes. */
    static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private RootPlan() {}
}
