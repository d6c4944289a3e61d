package com.cyletec.precheckin.view;

import java.util.HashMap;

/**
 * This interface is notify Getter for map index (for recyclerview -> scrollTo('Index') function)
 */
public interface RecyclerViewScrollCustomInterface {
    /**
     * Keys are index labels; each value is the list position to scroll to.
     */
    HashMap<String, Integer> getMapIndex();
}
