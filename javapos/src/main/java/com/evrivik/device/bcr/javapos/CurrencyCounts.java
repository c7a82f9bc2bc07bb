package com.evrivik.device.bcr.javapos;

import com.evrivik.device.DenominationQty;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * The cash-counts string of UnifiedPOS: "value:qty,...;value:qty,...".
 * This service keeps its notes in the first section, before the ';', and they are handed in second.
 */
public class CurrencyCounts {
    private final Collection<DenominationQty> afterSeparator;
    private final Collection<DenominationQty> beforeSeparator;

    /**
     * The after-separator section comes first here, so the service's notes must be passed as the
     * second argument.
     */
    public CurrencyCounts(Collection<DenominationQty> afterSeparator, Collection<DenominationQty> beforeSeparator) {
        this.afterSeparator = afterSeparator;
        this.beforeSeparator = beforeSeparator;
    }

    public String getString() {
        // An empty section joins to "", so the ';' is always there: notes 500:1 and 1000:0 with
        // nothing after give "500:1,1000:0;".
        return join(beforeSeparator) + ";" + join(afterSeparator);
    }

    private static String join(Collection<DenominationQty> items) {
        return items.stream()
                .map(item -> item.getDenomination().getValue() + ":" + item.getQty())
                .collect(Collectors.joining(","));
    }
}
