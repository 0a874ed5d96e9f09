/* Stand-in for the sibling module's system dimensions (kd.epm.eb.common.enums.SysDimensionEnum): dimension number and short number. */
package kd.epm.eb.common.enums;

public enum SysDimensionEnum {
    Entity("Entity", "ent"),
    Account("Account", "acc"),
    BudgetPeriod("BudgetPeriod", "per"),
    Version("Version", "ver"),
    DataType("DataType", "dt"),
    AuditTrail("AuditTrail", "at"),
    Currency("Currency", "cur"),
    ChangeType("ChangeType", "ct"),
    Metric("Metric", "met"),
    InternalCompany("InternalCompany", "ic"),
    Sandbox("Sandbox", "sb");

    private final String number;
    private final String shortNumber;

    SysDimensionEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** Entity name of the dimension's member records in the entity store: "epm_" + lower-case number + "membertree". */
    public String getMemberTreemodel() {
        return "epm_" + number.toLowerCase() + "membertree";
    }

    public static SysDimensionEnum getEnumByShortNumber(String shortNumber) {
        for (SysDimensionEnum e : values()) {
            if (e.shortNumber.equals(shortNumber))
                return e;
        }
        return null;
    }
}
