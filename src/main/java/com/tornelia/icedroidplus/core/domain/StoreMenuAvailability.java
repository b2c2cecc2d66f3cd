/*
 * Pairs a menu time period with the day it applies to; the class only stores the two values.
 */
package com.tornelia.icedroidplus.core.domain;

import org.joda.time.DateTime;

public class StoreMenuAvailability {

    public StoreMenuTime mStoreMenuTime;
    public DateTime mDay;

    public StoreMenuAvailability(StoreMenuTime storeMenuTime, DateTime day){
        mStoreMenuTime = storeMenuTime;
        mDay = day;
    }
}
