// Stands in for the desktop client's EMSUserActivitySpi: counts the user activities it is told of.
package so.ems.stub;

import java.util.concurrent.atomic.AtomicInteger;

import so.ems.cshared.transporter.EMSUserActivitySpi;

public class StubUserActivitySpi implements EMSUserActivitySpi {

    private static final AtomicInteger ACTIVITIES = new AtomicInteger();

    public static int getActivities() {
        return ACTIVITIES.get();
    }

    @Override
    public void userActivity() {
        ACTIVITIES.incrementAndGet();
    }
}
