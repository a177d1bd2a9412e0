/*
 * Serves a read-only parameter through a shared ParameterArrayCaller, which fetches many
 * parameters in one array request. The constructor registers the parameter with that caller. A
 * synchronous GET asks the caller for this parameter's element and either returns it or throws its
 * stored exception. A subscription wraps the user's listener and pairs it with an inner source
 * whose start and stop calls forward to the caller. Asynchronous GET, prepare and both set
 * variants throw UnsupportedOperationException.
 */
package cern.japc.ext.cmwrda.arraycall;

import cern.japc.AcquiredParameterValue;
import cern.japc.FailSafeParameterValue;
import cern.japc.ParameterException;
import cern.japc.ParameterValue;
import cern.japc.ParameterValueListener;
import cern.japc.Selector;
import cern.japc.SubscriptionHandle;
import cern.japc.spi.AbstractWeakSubscriptionSource;
import cern.japc.spi.SubscriptionHandleImpl;
import cern.japc.spi.SubscriptionSource;
import cern.japc.spi.arraycall.ParameterArrayCaller;
import cern.japc.spi.transaction.AbstractTransactionalParameter;
import cern.japc.spi.util.ThreadedParameterValueListener;
import cern.japc.transaction.CompositeTransaction;

/**
 * Parameter that uses array call in RDA: <br>
 * GET and subscriptions are delegated to a ParameterArrayCaller. <br>
 * Set operations are not supported.
 */
public class ArrayCallRDAParameter extends AbstractTransactionalParameter{
 
  private final ParameterArrayCaller arrayCaller;

  public ArrayCallRDAParameter(String parameterName, ParameterArrayCaller arrayCaller) {
    super(parameterName);
    this.arrayCaller = arrayCaller;
    // Registration happens during construction, so a caller that refuses late registrations, as
    // RDAParameterArrayCaller does once initialized, makes construction itself throw.
    arrayCaller.registerParameter(this);
  }

  @Override
  protected AcquiredParameterValue getValueImpl(Selector selector) throws ParameterException {
    FailSafeParameterValue fspv = arrayCaller.getValue(this, selector);
    // A failed element holds an exception instead of a value, so a null value means rethrowing the
    // stored per-parameter ParameterException.
    if (fspv.getValue() != null) {
        return fspv;
    } else {
      throw fspv.getException();
    }
  }

  @Override
  protected void getValueImpl(Selector selector, ParameterValueListener listener) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void prepareValueImpl(Selector selector, ParameterValue value, CompositeTransaction compositeTransaction) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void setValueImpl(Selector selector, ParameterValue value) throws ParameterException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void setValueImpl(Selector selector, ParameterValue value, ParameterValueListener listener) {
    throw new UnsupportedOperationException();
  }

  /**
   * Subscriptions are handled by ArrayCaller
   */
  @Override
  protected SubscriptionHandle createSubscriptionImpl(Selector selector, ParameterValueListener parameterValueListener) {
    ParameterValueListener threadedListener = new ThreadedParameterValueListener(parameterValueListener);
    SubscriptionSource source = new ArrayCallRDASubscriptionSource(selector);
    return new SubscriptionHandleImpl(this, source, threadedListener);
  }
  
  /**
   * Subscription source for a Selector that delegates
   * startSubscriptionImpl() and stopSubscriptionImpl()
   * to the array caller.
   */
  private class ArrayCallRDASubscriptionSource extends AbstractWeakSubscriptionSource {

    ArrayCallRDASubscriptionSource(Selector selector) {
      super(selector);
    }

 
    @Override
    protected void startSubscriptionImpl() throws ParameterException {
      // The source itself is passed as the listener, so values the caller delivers reach this
      // handle's listeners through it.
      arrayCaller.startSubscription(ArrayCallRDAParameter.this, selector, this);
    }

 
    @Override
    protected void stopSubscriptionImpl() {
      // The same source instance must be passed here, because RDAParameterArrayCaller matches
      // listeners by identity when removing them.
      arrayCaller.stopSubscription(ArrayCallRDAParameter.this, selector, this);
    }

  }

}
