package Comparators;

import Data.Models.BaseItem;

import java.util.Comparator;

/**
 * Default order of items inside their parent: ascending order number.
 */
public class OrderNumberComparator implements Comparator<BaseItem<?>> {
    @Override
    public int compare(BaseItem<?> first, BaseItem<?> second) {
        // Integer.compare avoids the overflow that subtracting two order numbers could give.
        return Integer.compare(first.getOrderNumber(), second.getOrderNumber());
    }
}
