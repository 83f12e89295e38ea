/*
 * Forwards user-activity notifications to the first EMSUserActivitySpi provider that ServiceLoader
 * finds when the class loads; with no provider, userActivity does nothing.
 */
package so.ems.cshared.transporter;

import java.util.Iterator;
import java.util.ServiceLoader;

public class EMSUserActivity {
    private static final EMSUserActivitySpi USER_ACTIVITY_SPI =createSpi();
  
    private static EMSUserActivitySpi createSpi(){
        final ServiceLoader<EMSUserActivitySpi> sl = ServiceLoader.load(EMSUserActivitySpi.class);
        final Iterator iterator = sl.iterator();
        if(iterator.hasNext()){
          final EMSUserActivitySpi plugin = (EMSUserActivitySpi) iterator.next();
          return plugin;
        }
        // Unlike the transporter SPI, a missing provider is allowed, and null marks it.
        return null;
    }
  
  public static void userActivity(){
      if (USER_ACTIVITY_SPI != null){
          USER_ACTIVITY_SPI.userActivity();
      }
  }
  
}
