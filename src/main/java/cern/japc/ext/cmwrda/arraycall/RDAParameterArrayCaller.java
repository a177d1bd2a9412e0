package cern.japc.ext.cmwrda.arraycall;

import cern.cmw.BadParameter;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.rda.client.IRDAService;
import cern.cmw.rda.client.ISubscriptionRequest;
import cern.japc.AcquiredParameterValue;
import cern.japc.FailSafeParameterValue;
import cern.japc.ImmutableParameter;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Selector;
import cern.japc.SubscriptionProblemException;
import cern.japc.ext.cmwrda.DataTranslator;
import cern.japc.ext.cmwrda.DeviceFactory;
import cern.japc.ext.cmwrda.JapcRdaUtils;
import cern.japc.ext.cmwrda.group.GroupValueListenerHandler;
import cern.japc.spi.FailSafeParameterValueImpl;
import cern.japc.spi.arraycall.ParameterArrayCaller;
import cern.japc.spi.util.SynchronizedMultiValueMap;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Groups parameters registered under one id. A GET on one of them does one listGet for all
 * distinct names and keeps the other results until they are asked for. The real subscription
 * starts only after every registered slot has a listener.
 */
public class RDAParameterArrayCaller implements ParameterArrayCaller {

  private static final Log LOGGER = LogFactory.getLog(RDAParameterArrayCaller.class);

  /**
   * ID of the array caller - used to identify it 
   * from other array callers.
   */
  private final String id;

  /**
   * List of all parameters that are registered with 
   * this caller - includes duplicates
   */
  private final List<Parameter> parameters = new LinkedList<Parameter>();

  /** 
   * This boolean is used to mark if the list
   * is processed and all lists are generated.
   * For example, after initialization, subscription
   * to the new parameter can't be added
   */
  private boolean initialized = false;

  /**
   * List of all parameters w/o duplicates - 
   * used as input for subscriptions
   */
  private List<Parameter> parametersWithoutDuplicates;
  private List<String> parameterNamesWithoutDuplicates;

  public RDAParameterArrayCaller(String id) {
    this.id = id;
  }

  /**
   * SelectorArrayCaller for each selector
   */
  private Map<String, SelectorArrayCaller> selectorArrayCallers = new ConcurrentHashMap<String, SelectorArrayCaller>();

  /**
   * A Parameter is registered before subscription.
   * Can't add new parameters after initialization.
   * 
   * @param parameter an ArrayCallRDAParameter
   */
  @Override
  public void registerParameter(ImmutableParameter parameter) {
    if (initialized) {
      throw new IllegalStateException("Can't add parameters: RDAParameterArrayCaller is already in work!");
    }
    if (!(parameter instanceof ArrayCallRDAParameter)) {
      throw new IllegalArgumentException("RDAParameterArrayCaller can accept only ArrayCallRDAParameter's, but got " + parameter.getClass().getName());
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Registering '" + parameter.getName() + "' in array caller '" + id + "'");
    }

    // Duplicates are kept: each registration is its own slot in the per-selector value and
    // listener arrays. Registering A, B, A gives three slots and two distinct names.
    parameters.add((ArrayCallRDAParameter) parameter);
  }

  /**
   * Get a value of the parameter. If value for the parameter and selector exists 
   * it is returned and removed from the list. If not a SelectorArrayCaller 
   * for the selector (if not registed before) is created and value is 
   * get from it (and from cmw via get method). 
   * 
   * @see cern.japc.spi.arraycall.ParameterArrayCaller#getValue(ImmutableParameter, Selector)
   */
  @Override
  public FailSafeParameterValue getValue(ImmutableParameter parameter, Selector selector) {
    // The first GET or subscription freezes the parameter set. Later registerParameter calls
    // throw.
    initialize();
    checkParameterName(parameter);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("GET request for '" + parameter.getName() + "' with selector '" + selector + "' in array caller '" + id + "'");
    }

    String key = createKeyFromSelector(selector);
    SelectorArrayCaller ss;
    // The lock makes lookup-then-create atomic, so two threads with the same selector share one
    // SelectorArrayCaller. ConcurrentHashMap alone does not make get followed by put atomic.
    synchronized (this) {
      ss = selectorArrayCallers.get(key);
      if (ss == null) {
        ss = new SelectorArrayCaller(selector);
        selectorArrayCallers.put(key, ss);
      }
    }
    // Runs outside this lock. SelectorArrayCaller.getValue locks only its own instance, so GETs on
    // different selectors do not block each other.
    return ss.getValue(parameter.getName());
  }

  /**
   * Start subscription on selector and (new) parameter. If for the selector a SelectorArrayCaller 
   * existed (listeners can already been added to with different parameter(s)) - listener is added. 
   * If not SelectorArrayCaller is created and added to the list.  
   * 
   * @see cern.japc.spi.arraycall.ParameterArrayCaller#startSubscription(ImmutableParameter, Selector, ParameterValueListener)
   */
  @Override
  public void startSubscription(ImmutableParameter parameter, Selector selector, ParameterValueListener pvl) throws ParameterException {
    initialize();
    checkParameterName(parameter);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Start subscription request for '" + parameter.getName() + "' with selector '" + selector + "' in array caller '" + id + "'");
    }

    String key = createKeyFromSelector(selector);
    SelectorArrayCaller ss;
    synchronized (this) {
      ss = selectorArrayCallers.get(key);
      if (ss == null) {
        ss = new SelectorArrayCaller(selector);
        selectorArrayCallers.put(key, ss);
      }
    }
    // This may start the real subscription, if it fills the last empty slot.
    ss.addListener(parameter.getName(), pvl);
  }

  /**
   * Remove listener on the selector and (new) parameter. If one and the only listener was removed - 
   * stop subscription is started. 
   * 
   * @see cern.japc.spi.arraycall.ParameterArrayCaller#stopSubscription(ImmutableParameter, Selector, ParameterValueListener)
   */
  @Override
  public void stopSubscription(ImmutableParameter parameter, Selector selector, ParameterValueListener pvl) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Stop subscription request for '" + parameter.getName() + "' with selector '" + selector + "' in array caller '" + id + "'");
    }

    // No initialize() here. If nothing was started, the map has no entry and the call only logs a
    // warning.
    String key = createKeyFromSelector(selector);
    SelectorArrayCaller ss;
    synchronized (this) {
      ss = selectorArrayCallers.get(key);
    }
    if (ss == null) {
      LOGGER.warn("Trying to remove a listener from non-existing subscription.");
      return;
    }
    // Stops the real subscription once every slot for this selector is empty.
    ss.removeListener(parameter.getName(), pvl);
  }

  /**
   * Initialization is done after creation of the array caller when all parameters are registered
   */
  private synchronized void initialize() {
    if (initialized) {
      return;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Initializing array caller '" + id + "'");
    }

    parametersWithoutDuplicates = new LinkedList<Parameter>();
    parameterNamesWithoutDuplicates = new LinkedList<String>();
    // Keeps the first parameter for each name, in registration order. Position i in both lists is
    // the same parameter. List GET and subscribe results are read back by this index.
    for (Parameter p : parameters) {
      if (!parameterNamesWithoutDuplicates.contains(p.getName())) {
        parametersWithoutDuplicates.add(p);
        parameterNamesWithoutDuplicates.add(p.getName());
      }
    }
    initialized = true;
  }

  private void checkParameterName(ImmutableParameter parameter) {
    // Only reached after initialize(), so the name list is set. Names never registered are
    // rejected.
    if (!parameterNamesWithoutDuplicates.contains(parameter.getName())) {
      throw new IllegalArgumentException("Parameter '" + parameter.getName() + "' is not a part of Array Caller");
    }
  }

  /**
   * Get key for the map of SelectorArrayCallers, distinguishing different selectors
   */
  private static String createKeyFromSelector(Selector selector) {
    // Selectors that print the same but have different data filters get different keys. A null
    // selector gives "null@null". A selector printing "X" with no filter gives "X@null".
    return selector + "@" + getDataFilterAsString(selector);
  }

  private static String getDataFilterAsString(Selector selector) {
    if (selector == null) {
      return null;
    }
    return selector.getDataFilter() == null ? null : selector.getDataFilter().toString();
  }

  /**
   * Class for start/stop subscription for the parameters 
   * with specific selector and implement of the listener 
   * for subscription for received values and exceptions.
   * Gets value on selector and parameter. 
   *
   */
  private class SelectorArrayCaller implements ParameterValueListener {

    private final Selector selector;
    /**
     * Sized from parameters, which is already frozen: both places that create this class call
     * initialize() first.
     */
    private final FailSafeParameterValue[] gotValues = new FailSafeParameterValue[parameters.size()];
    private final ParameterValueListener[] listeners = new ParameterValueListener[parameters.size()];
    private final SynchronizedMultiValueMap<String, ParameterValueListener> listenersMap = new SynchronizedMultiValueMap<String, ParameterValueListener>();
    /**
     * Volatile because addListener reads it outside any lock.
     */
    private volatile List<IRDAService.SubscriptionResult> subscriptionResults = null;

    private SelectorArrayCaller(Selector selector) {
      this.selector = selector;
    }

    /**
     * Get value for the selector and parameter. If value exists 
     * in the list it is returned and removed from the list. 
     * If not - array get is performed and values for other 
     * parameters are saved in the list.
     */
    private synchronized FailSafeParameterValue getValue(String parameterName) {
      // A stored value is handed out once. With slots A, B, A: one listGet fills all three. The
      // first GET of A takes slot 0, the second takes slot 2 without a call, and the third fetches
      // again.
      FailSafeParameterValue fspv = findGotValue(parameterName);
      if (fspv == null) {
        // A fetch also overwrites values still stored for the other parameters with newer ones.
        getValuesFromCmw();
        fspv = findGotValue(parameterName);
      }
      return fspv;
    }

    /**
     * Find parameter value in the array and remove it if found
     */
    private FailSafeParameterValue findGotValue(String parameterName) {
      FailSafeParameterValue fspv = null;
      for (int i = 0; i < parameters.size(); i++) {
        if (parameters.get(i).getName().equals(parameterName) && gotValues[i] != null) {
          fspv = gotValues[i];
          gotValues[i] = null;
          break;
        }
      }
      return fspv;
    }

    /**
     * Performs array get for the selector and parameters. 
     * Stores them in the "gotValues" array.
     */
    private void getValuesFromCmw() {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Array GET for array caller '" + id + "' with selector '" + selector + "'");
      }

      Data ctx = JapcRdaUtils.createContextData(selector);
      FailSafeParameterValue[] tmpValues = new FailSafeParameterValue[parametersWithoutDuplicates.size()];

      try {
        // Result element i is paired with name i and parameter i of the distinct lists.
        List<IRDAService.GetElement> cmwResult = DeviceFactory.getInstance().getRdaService().listGet(parameterNamesWithoutDuplicates, JapcRdaUtils.convertSelectorAsString(selector), ctx);

        for (int cmwResultIndex = 0; cmwResultIndex < cmwResult.size(); cmwResultIndex++) {
          FailSafeParameterValue fspv;
          // A failure on one element becomes a failed value for that name only. The other results
          // are still kept.
          if (cmwResult.get(cmwResultIndex).errorCause != null) {
            // the exception occured while getting this parameter
            fspv = new FailSafeParameterValueImpl(parameterNamesWithoutDuplicates.get(cmwResultIndex), new ParameterException(cmwResult.get(cmwResultIndex).errorCause));
          } else {
            // this parameter value was successfully got        
            AcquiredParameterValue apv = DataTranslator.createParameterValue(cmwResult.get(cmwResultIndex).value, selector, parametersWithoutDuplicates.get(cmwResultIndex));
            fspv = new FailSafeParameterValueImpl(apv);
          }

          tmpValues[cmwResultIndex] = fspv;
        }
      } catch (CmwException e) {
        // The whole call failed, so every distinct name gets the same exception.
        ParameterException pex = new ParameterException(e.getMessage(), e);
        // array get itself failed, so all parameters failed
        for (int tmpValuesIndex = 0; tmpValuesIndex < parametersWithoutDuplicates.size(); tmpValuesIndex++) {
          FailSafeParameterValue fspv = new FailSafeParameterValueImpl(parameterNamesWithoutDuplicates.get(tmpValuesIndex), pex);
          tmpValues[tmpValuesIndex] = fspv;
        }
      }

      // Copies each distinct result into every slot with that name. With names [A, B] and slots
      // [A, B, A], slots 0 and 2 both get A's result.
      for (int tmpValuesIndex = 0; tmpValuesIndex < tmpValues.length; tmpValuesIndex++) {
        for (int parameterIndex = 0; parameterIndex < parameters.size(); parameterIndex++) {
          if (parameterNamesWithoutDuplicates.get(tmpValuesIndex).equals(parameters.get(parameterIndex).getName())) {
            gotValues[parameterIndex] = tmpValues[tmpValuesIndex];
          }
        }
      }
    }

    /**
     * Add a listener to the subscription - each field in
     * listeners array corresponds to field in parameters.
     * If all listeners are added the real subscription is 
     * started.   
     */
    private void addListener(String parameterName, ParameterValueListener pvl) {
      // Once the real subscription is running, no listener can join. Every slot was already filled
      // when it started.
      if (subscriptionResults != null) {
        throw new IllegalStateException("The monitoring for selector " + this.selector + " is already in process!");
      }

      boolean fullyInitialized = true;
      boolean listenerAlreadySet = false;

      synchronized (this) {
        // if one of listeners is null the full subscription is not ready
        // and start will not be done
        for (int listenerIndex = 0; listenerIndex < listeners.length; listenerIndex++) {
          if (listeners[listenerIndex] == null) {
            if (parameters.get(listenerIndex).getName().equals(parameterName) && !listenerAlreadySet) {
              listeners[listenerIndex] = pvl;
              listenerAlreadySet = true;
            } else {
              fullyInitialized = false;
            }
          }
        }
      }

      // With every slot for this name taken, the listener could never be notified.
      if (!listenerAlreadySet) {
        throw new IllegalStateException("Every slot for " + parameterName + " with selector " + this.selector + " already has a listener");
      }
      // Callbacks dispatch through this map by name. Every listener under a duplicated name gets
      // each event for that name.
      listenersMap.put(parameterName, pvl);

      if (fullyInitialized) {
        // Called outside the lock, so the remote subscribe does not block other add or remove
        // calls on this selector.
        startSubscription();
      }
    }

    /**
     * Remove a listener to the subscription - each field in
     * listeners array corresponds to field in parameters.
     * If all listeners are removed the real subscription is 
     * stopped.   
     */
    private void removeListener(String parameterName, ParameterValueListener pvl) {
      boolean fullyStopped = true;
      boolean listenerAlreadyRemoved = false;

      synchronized (this) {
        // if one of listeners is not null the full removal is not occured
        // and stop will not be done
        for (int parameterIndex = 0; parameterIndex < parameters.size(); parameterIndex++) {
          if (parameters.get(parameterIndex).getName().equals(parameterName)) {
            if (!listenerAlreadyRemoved && pvl == listeners[parameterIndex]) {
              listeners[parameterIndex] = null;
              listenerAlreadyRemoved = true;
            }
          }
          if (listeners[parameterIndex] != null) {
            fullyStopped = false;
          }
        }
      }

      if (listenerAlreadyRemoved) {
        listenersMap.remove(parameterName, pvl);
      }

      // If the last slot empties before the subscription ever started, stopSubscription only logs
      // an error.
      if (fullyStopped) {
        stopSubscription();
      }
    }

    /**
     * Starts subscriptions on observed parameter list 
     * with specific selector and implemented listener. 
     * The results are stored in the subscriptionResults 
     * list. 
     */
    private void startSubscription() {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Starting real subscription for array caller '" + id + "' with selector '" + selector + "'");
      }

      Data ctx = JapcRdaUtils.createContextData(selector);
      // A null selector means no on-change subscription.
      boolean onChange = selector == null ? false : selector.isOnChange();

      try {
        long time = System.currentTimeMillis();
        // One list subscription for all distinct names. GroupValueListenerHandler routes callbacks
        // back to this object.
        subscriptionResults = DeviceFactory.getInstance().getRdaService().listSubscribe(parameterNamesWithoutDuplicates, JapcRdaUtils.convertSelectorAsString(selector), ctx, onChange, new GroupValueListenerHandler(parametersWithoutDuplicates
            .toArray(new Parameter[parametersWithoutDuplicates.size()]), this));

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Array monitor on for " + parametersWithoutDuplicates.size() + " parameters took " + (System.currentTimeMillis() - time) + " ms.");
        }
      } catch (CmwException ce) {
        ParameterException pe = new ParameterException("Failed to start array subscription: " + ce.getMessage(), ce);

        // Every slot is filled when this runs, so each registration's listener hears about the
        // failure. subscriptionResults stays null.
        for (int parameterIndex = 0; parameterIndex < parameters.size(); parameterIndex++) {
          // informing listeners about fail - "all or nothing"
          listeners[parameterIndex].exceptionOccured(parameters.get(parameterIndex).getName(), pe.getMessage(), pe);
        }

        return;
      }

      // informing listeners about fail of particular parameters;
      // the results are dropped only if ALL subscriptions failed
      boolean atLeastOneSubscriptionSucceed = false;
      int succeedNumber = 0;

      for (int cmwResultIndex = 0; cmwResultIndex < subscriptionResults.size(); cmwResultIndex++) {
        // A null request marks a parameter whose subscription failed. Its listeners get the error
        // and are then dropped, so their slots become empty.
        if (subscriptionResults.get(cmwResultIndex).request == null) {
          // Adds the server name in parentheses only when it is known, as in "on A(srv): cause".
          String serverName = subscriptionResults.get(cmwResultIndex).serverName == null ? "" : "(" + subscriptionResults.get(cmwResultIndex).serverName + ")";
          String parameterName = parameterNamesWithoutDuplicates.get(cmwResultIndex);
          ParameterException pe = new SubscriptionProblemException("Failed to start subscription on " + parameterName + serverName + ": " + subscriptionResults.get(cmwResultIndex).errorCause);
          // This must happen before removeListeners. Once the listeners are removed from the map,
          // the error would only be logged at debug level.
          exceptionOccured(parameterName, pe.getMessage(), pe);
          removeListeners(parameterName);
        } else {
          atLeastOneSubscriptionSucceed = true;
          succeedNumber += 1;
        }
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("parameters succeeded: " + succeedNumber);
      }

      // If nothing succeeded, the subscription is treated as never started. Stop then becomes a
      // logged no-op and new listeners can be added again.
      if (!atLeastOneSubscriptionSucceed) {
        subscriptionResults = null;
      }
    }

    /**
     * Remove all listeners for the parameter name
     */
    private void removeListeners(String parameterName) {
      for (int parameterIndex = 0; parameterIndex < parameters.size(); parameterIndex++) {
        if (parameters.get(parameterIndex).getName().equals(parameterName)) {
          listeners[parameterIndex] = null;
        }
      }

      listenersMap.remove(parameterName);
    }

    /**
     * Stops all subscriptions in the subscriptions list 
     * and clears the map with listeners.
     */
    private void stopSubscription() {
      if (subscriptionResults == null) {
        LOGGER.error("Ignoring 'stop array subscription' call: subscritpion is not yet started");
        return;
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Stopping real subscription for array caller '" + id + "' with selector '" + selector + "'");
      }

      List<ISubscriptionRequest> activeRequests = new LinkedList<ISubscriptionRequest>();

      // Failed entries have no request, so only successful ones are unsubscribed.
      for (IRDAService.SubscriptionResult sr : subscriptionResults) {
        if (sr.request != null) {
          activeRequests.add(sr.request);
        }
      }

      try {
        DeviceFactory.getInstance().getRdaService().listUnsubscribe(activeRequests);
      } catch (BadParameter bp) {
        // The failure is only logged. Local state is still reset below, so the selector can be
        // subscribed again.
        LOGGER.error("Failed to perform list unsubscribe: " + bp.getMessage(), bp);
      }

      listenersMap.clear();
      subscriptionResults = null;
    }

    /**
     * Callback method. The call is delegated 
     * to the listener(s) registered for the name
     * of the parameter. 
     */
    @Override
    public void exceptionOccured(String parameterName, String description, ParameterException exception) {
      Collection<ParameterValueListener> pvls = listenersMap.getValues(parameterName);

      // A name with no registered listener (for example, dropped after a failed start) is only
      // logged.
      if (pvls == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(parameterName + " " + exception.getMessage());
        }
      } else {
        // The lock on the collection is held while listeners run. Slow listeners delay other users
        // of that collection.
        synchronized (pvls) {
          for (ParameterValueListener pvl : pvls) {

            pvl.exceptionOccured(parameterName, description, exception);

          }
        }
      }
    }

    /**
     * Callback method. The call is delegated
     * to the listener(s) registered for the name
     * of the parameter.
     */
    @Override
    public void valueReceived(String parameterName, AcquiredParameterValue value) {
      Collection<ParameterValueListener> pvls = listenersMap.getValues(parameterName);

      if (pvls == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(parameterName + " value received while ParameterValueListener is null.");
        }
      } else {
        synchronized (pvls) {
          for (ParameterValueListener pvl : pvls) {

            pvl.valueReceived(parameterName, value);

          }
        }
      }
    }
  }
}
