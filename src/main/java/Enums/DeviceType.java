/*
 * Device types whose display text comes from toString, which for one company type returned by Main
 * swaps the stored name for another label.
 */
package Enums;

import sample.Main;

public enum DeviceType {
    SWEEPER_CT_4("SWEEPER CT4");

    private final String name;

    DeviceType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        if (Main.getCompanyType() == CompanyType.OlviaNova && name.equals("SWEEPER CT"))
            return "Spark DUO";
        if (Main.getCompanyType() == CompanyType.OlviaNova && name.equals("SWEEPER CT4"))
            return "Spark DUO Pro";

        return name;
    }
}
