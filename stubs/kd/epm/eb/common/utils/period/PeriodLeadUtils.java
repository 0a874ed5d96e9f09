/*
 * Stand-in for the sibling module's period offsets (kd.epm.eb.common.utils.period.PeriodLeadUtils). A lead is a signed
 * whole number of periods of the period's own type ("-1": the previous period, "1": the next, "0": the period itself); it
 * moves across years ("FY2024.M01" lead -1 is "FY2023.M12"). Period numbers as in BgPeriodHelper.
 */
package kd.epm.eb.common.utils.period;

import java.util.Map;

public final class PeriodLeadUtils {
    private PeriodLeadUtils() {
    }

    /** The lead of a text such as "-1" or "+2", or null when it is no whole number. */
    public static PeriodLead parse(String text) {
        if (text == null)
            return null;
        try {
            PeriodLead lead = new PeriodLead();
            lead.setLead(Integer.parseInt(text.trim()));
            return lead;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A new lead to the previous period (-1); callers may change it. */
    public static PeriodLead getCTPLead() {
        PeriodLead lead = new PeriodLead();
        lead.setLead(-1);
        return lead;
    }

    /** The period number moved by the lead, or null when the number is no period. */
    public static String get(String number, PeriodLead lead) {
        return lead == null ? number : BgPeriodHelper.lead(number, lead.lead);
    }

    /** As get(number, lead), remembering the answers in cache (keyed by number and lead). */
    public static String get(String number, PeriodLead lead, Map<String, String> cache) {
        if (cache == null)
            return get(number, lead);
        String key = number + "|" + (lead == null ? 0 : lead.lead);
        if (cache.containsKey(key))
            return cache.get(key);
        String result = get(number, lead);
        cache.put(key, result);
        return result;
    }

    /** An offset in periods of the period's own type. */
    public static class PeriodLead {
        private int lead;

        public void setLead(int lead) {
            this.lead = lead;
        }
    }
}
