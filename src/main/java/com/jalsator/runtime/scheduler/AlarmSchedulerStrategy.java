/*
 * Contract for scheduling and cancelling background launches by string id.
 */
package com.jalsator.runtime.scheduler;

import android.os.Bundle;

public interface AlarmSchedulerStrategy {
    void cancel(String id);
    void schedule(String id, Bundle bundle, long wallTimeUTC, boolean repeated);
}
