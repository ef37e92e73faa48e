package com.elteren.shjhl.installer;

import java.io.IOException;

/** The only gate a plan passes before it is written for root. */
final class RootCommands {
    /** Larger than any plan this app writes. */
    static final int MAX_PLAN = 64 * 1024;

    static String command(String plan) throws IOException {
        if (plan == null || !plan.startsWith(RootPlan.begin()) || plan.indexOf('\0') >= 0
                || plan.length() > MAX_PLAN) {
            throw new IOException("ROOT_PLAN");
        }
        return plan;
    }

    private RootCommands() {}
}
