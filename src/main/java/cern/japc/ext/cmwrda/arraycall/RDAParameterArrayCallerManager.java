package cern.japc.ext.cmwrda.arraycall;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton wrapper for storing and creating RDAParameterArrayCaller objects
 *
 */
public class RDAParameterArrayCallerManager {

  /**
   * Created lazily on first get(). The method is synchronized, so only one instance is ever made.
   */
  private static RDAParameterArrayCallerManager singleton = null;

  /**
   * Get instance of this singleton.
   */
  public static synchronized RDAParameterArrayCallerManager get() {
    if (singleton == null) {
      singleton = new RDAParameterArrayCallerManager();
    }
    return singleton;
  }

  private final Map<String, RDAParameterArrayCaller> arrayCallers = new HashMap<String, RDAParameterArrayCaller>();
  private long nextArrayCallerId = 1L;

  /**
   * Generate an array caller ID, which is not already used
   */
  public synchronized String generateArrayCallerId() {
    // Skips ids already taken through getArrayCaller. If "1" and "2" exist, this returns "3" and
    // the counter moves to 4. Generated ids are not stored until getArrayCaller is called with
    // them.
    String id = "" + nextArrayCallerId;
    RDAParameterArrayCaller rpac = arrayCallers.get(id);
    while (rpac != null) {
      nextArrayCallerId++;
      id = "" + nextArrayCallerId;
      rpac = arrayCallers.get(id);
    }
    nextArrayCallerId++;

    return id;
  }

  /**
   * Get the array caller with the ID given as parameter. 
   * If it has not yet been created a new instance is created 
   * and stored for future.
   */
  public synchronized RDAParameterArrayCaller getArrayCaller(String id) {
    // HashMap would accept a null key, so null is rejected explicitly.
    if (id == null) {
      throw new IllegalArgumentException("Array Caller ID can't be null!");
    }

    RDAParameterArrayCaller rpac = arrayCallers.get(id);
    if (rpac == null) {
      // The same id always returns the same caller, so parameters created with that id share one
      // array call.
      rpac = new RDAParameterArrayCaller(id);
      arrayCallers.put(id, rpac);
    }
    return rpac;
  }

}
