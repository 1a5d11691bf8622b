package com.taptap.sdk.compliance.option;

/** Stand-in for the compliance service's options (stubs/): keeps the two switches it is given. */
public class TapTapComplianceOptions {

    public final boolean showSwitchAccount;
    public final boolean useAgeRange;

    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
        this.showSwitchAccount = showSwitchAccount;
        this.useAgeRange = useAgeRange;
    }
}
