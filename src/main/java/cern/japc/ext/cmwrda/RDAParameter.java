/*
 * Maps one device/property name onto RDA get, set and subscribe calls. Every get and set builds an
 * optional context in the same order. It uses Data from the selector's data filter, or SLEquip
 * data when the descriptor asks for it, and then adds the middle-tier RBA token when one is found.
 * When the context is still null, the context-free RDA overload is used. The device handle comes
 * lazily from the shared DeviceFactory, and finalize lowers its count there. Synchronous calls
 * throw translated exceptions, and asynchronous ones report them to the listener. Subscriptions go
 * through RDASubscriptionFilter and reach the caller on a separate thread.
 */
package cern.japc.ext.cmwrda;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.SLEquipData;
import cern.cmw.TokenExpired;
import cern.cmw.rda.client.IDeviceHandle;
import cern.japc.AcquiredParameterValue;
import cern.japc.AuthorizationExpiredException;
import cern.japc.ParameterDescriptor;
import cern.japc.ParameterException;
import cern.japc.ParameterValue;
import cern.japc.ParameterValueListener;
import cern.japc.Parameters;
import cern.japc.Selector;
import cern.japc.SubscriptionHandle;
import cern.japc.ValueDescriptor;
import cern.japc.spi.AbstractWeakSubscriptionSource;
import cern.japc.spi.SubscriptionHandleImpl;
import cern.japc.spi.SubscriptionSource;
import cern.japc.spi.transaction.AbstractTransactionalParameter;
import cern.japc.spi.util.ThreadedParameterValueListener;
import cern.japc.support.DiagTrace;
import cern.japc.transaction.CompositeTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RDAParameter extends AbstractTransactionalParameter {


	public final static String SLEQUIP_CHARACTERISTIC_NAME = "SLEquip";

	private static Log LOGGER = LogFactory.getLog(RDAParameter.class);
	protected IDeviceHandle device; 

	private String propertyName;
	private String deviceName;

	public RDAParameter(String parameterName) {
		super(parameterName);
		// The full name is split once here into property and device parts; every RDA call uses the
		// property, and the device name keys the DeviceFactory entry.
		propertyName = Parameters.extractPropertyName(parameterName);
		deviceName = Parameters.extractDeviceName(parameterName);	

		// The DiagTrace level is a bit mask: 8 traces creation, 2 traces gets and 4 traces sets,
		// as tested throughout this class.
		if ((DiagTrace.getTraceLevel() & 8) != 0) {
			DiagTrace.displayTrace(8, "RDA: Parameter " + parameterName + " created.");
		}
	}

	/**
	 * When set, this object is returned by createSLEquipData for every later call and takes the
	 * place of the descriptor-driven SLEquip context.
	 */
	private SLEquipData sLEquipData = null;

	public SLEquipData getSLEquipData() {
		return sLEquipData;
	}

	public void setSLEquipData(SLEquipData equipData) {
		sLEquipData = equipData;
	}
	
	/**
	 * Synchronized so concurrent first calls create only one handle and register only one usage
	 * with the factory. If createDevice throws, device stays null and the next call tries again.
	 */
	public synchronized IDeviceHandle getDeviceImpl() throws CmwException {
		if (device == null) {
			device = DeviceFactory.getInstance().createDevice(deviceName);
		}
		return device;
	}

	@Override
	protected void finalize() throws Throwable {
		// Lowers the factory's usage count for this device name, even when getDeviceImpl was never
		// called on this instance.
		DeviceFactory.getInstance().destroyDevice(deviceName);
		super.finalize();
	}

	protected AcquiredParameterValue getValueImpl(Selector selector) throws ParameterException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getValueImpl synchronous for RDAParameter=" + parameterName + "@" + selector);
		}
		Data data = null;

		ParameterValue filter = (selector == null) ? null : selector.getDataFilter();
		Data ctx = (filter == null) ? null : DataTranslator.createData(filter, null);

		// A data filter takes precedence: SLEquip data is considered only when the selector has no
		// filter.
		if (ctx == null ) {
			ctx = createSLEquipData(selector);
		}

		// When ctx is null and a token is found, setRbaToken creates a new Data. So ctx stays null
		// only when there is no filter, no SLEquip data and no token.
		ctx = JapcRdaUtils.setRbaToken(ctx);

		try {
			if (  ctx == null  ) {
				// convertSelectorAsString turns a null selector, a missing id or an "ALL" id into
				// an empty string; for example "CPS.USER.ALL" is sent as "".
				data = getDeviceImpl().get(propertyName, JapcRdaUtils.convertSelectorAsString(selector));
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("inserting context in the get request " + ctx);
				}
				data = getDeviceImpl().get(propertyName, JapcRdaUtils.convertSelectorAsString(selector), ctx);
			}

			AcquiredParameterValue pv = DataTranslator.createParameterValue(data, selector, this);

			if ((DiagTrace.getTraceLevel() & 2) != 0) {
				DiagTrace.displayTrace(2, "RDA: " + parameterName + " (" + selector + " / " 
						+ pv.getHeader().getCycleStamp() + ") " + pv.getValue().getString());
			}

			return pv;
		} catch (TokenExpired te) {
			throw new AuthorizationExpiredException(te.getMessage(), te);
		} catch (CmwException e) {
			ParameterException pex = DataTranslator.createParameterException(getName(), e);
			if ((DiagTrace.getTraceLevel() & 2) != 0) {
				DiagTrace.displayTrace(2, "RDA: " + parameterName + " (" + selector 
						+ " / " + pex.getCycleStamp() + ") " + pex);
			}
			throw pex;
		}
	}

	protected void getValueImpl(Selector selector, ParameterValueListener listener) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getValueImpl asynchronous for RDAParameter=" + parameterName + "@" + selector);
		}
		// The handler carries the reply, or the error, to the listener once RDA answers.
		RDAReplyHandler lrh = new ValueListenerHandler(this, listener);

		ParameterValue filter = (selector == null) ? null : selector.getDataFilter();
		Data ctx = (filter == null) ? null : DataTranslator.createData(filter, null);

		if ( ctx == null ) {
			ctx = createSLEquipData(selector);
		}

		ctx = JapcRdaUtils.setRbaToken(ctx);

		// Errors raised while issuing the request are handed to the listener here, so this method
		// never throws to its caller.
		try {
			if (  ctx == null  ) {
				getDeviceImpl().get(propertyName, JapcRdaUtils.convertSelectorAsString(selector), lrh);
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("inserting context in the get query" + ctx);
				}
				getDeviceImpl().get(propertyName, JapcRdaUtils.convertSelectorAsString(selector),  ctx, lrh);
			}
		} catch (TokenExpired te) {
			listener.exceptionOccured(parameterName, "Exception during async get", new AuthorizationExpiredException(te.getMessage(), te));
		} catch (CmwException e) {
			listener.exceptionOccured(parameterName, "Exception during async get", new ParameterException(e.getMessage(), e));
		}
	}

	/**
	 * The prepare phase of a transaction only traces; no RDA call is made here.
	 */
	protected void prepareValueImpl(Selector selector, ParameterValue value, CompositeTransaction compositeTransaction) {
		LOGGER.trace("setValueImpl transactional for RDAParameter=" + parameterName + "@" + selector);
	}

	protected void setValueImpl(Selector selector, ParameterValue value) throws ParameterException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("setValueImpl synchronous for RDAParameter=" + parameterName + "@" + selector);
		}
		// The value is converted with this parameter's value descriptor before the context is
		// built, so a conversion error happens before any device access.
		Data data = DataTranslator.createData(value, getValueDescriptor());

		if ((DiagTrace.getTraceLevel() & 4) != 0) {
			DiagTrace.displayTrace(4, "RDA: " + parameterName 
					+ " set value on plsCondition " + (selector != null ? selector.getId() : "") + " : " + data.toString());
		}

		ParameterValue filter = (selector == null) ? null : selector.getDataFilter();
		Data ctx = (filter == null) ? null : DataTranslator.createData(filter, null);
		if (ctx == null) {
			ctx = createSLEquipData(selector);
		}

		ctx = JapcRdaUtils.setRbaToken(ctx);

		try {
			if (ctx == null) {
				getDeviceImpl().set(propertyName,  JapcRdaUtils.convertSelectorAsString(selector), data);
			} else {
				getDeviceImpl().set(propertyName,  JapcRdaUtils.convertSelectorAsString(selector),  data, ctx);
			}
			LOGGER.debug("setValue " + deviceName+ " Property:" + propertyName );

		} catch (TokenExpired te) {
			throw new AuthorizationExpiredException(te.getMessage(), te);
		} catch (IOError e) {
			ParameterException pe = DataTranslator.createParameterException(parameterName, e);

			if ((DiagTrace.getTraceLevel() & 4) != 0) {
				DiagTrace.displayTrace(4, "RDA: " + parameterName 
						+ " set value on plsCondition " + (selector != null ? selector.getId() : "") + " : " + e.toString());
			}
			throw pe;

		} catch (CmwException e) {
			if ((DiagTrace.getTraceLevel() & 4) != 0) {
				DiagTrace.displayTrace(4, "RDA: " + parameterName 
						+ " set value on plsCondition " + (selector != null ? selector.getId() : "") + " : " + e.toString());
			}
			throw new ParameterException(e.getMessage(), e);
		}
	}

	protected void setValueImpl(Selector selector, ParameterValue value, ParameterValueListener listener) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("setValueImpl asynchronous for RDAParameter=" + parameterName + "@" + selector);
		}
		Data data = DataTranslator.createData(value, getValueDescriptor());

		if ((DiagTrace.getTraceLevel() & 4) != 0) {
			DiagTrace.displayTrace(4, "RDA: " + parameterName 
					+ " set value on plsCondition " + (selector != null ? selector.getId() : "") + " : " + data.toString());
		}
		RDAReplyHandler lrh = new SetListenerHandler(this, listener);

		ParameterValue filter = (selector == null) ? null : selector.getDataFilter();
		Data ctx = (filter == null) ? null : DataTranslator.createData(filter, null);

		if (ctx == null) {
			ctx = createSLEquipData(selector);
		}

		ctx = JapcRdaUtils.setRbaToken(ctx);

		try {
			if ( ctx == null ) {
				getDeviceImpl().set(propertyName,  JapcRdaUtils.convertSelectorAsString(selector), data, lrh);
			} else {
				getDeviceImpl().set(propertyName,  JapcRdaUtils.convertSelectorAsString(selector),  data, ctx, lrh);
			}
		} catch (TokenExpired te) {
			listener.exceptionOccured(parameterName, "Exception during async set", new AuthorizationExpiredException(te.getMessage(), te));
		} catch (CmwException e) {
			listener.exceptionOccured(parameterName, "Exception during async set", new ParameterException(e.getMessage(), e));
		}
	}

	protected SubscriptionHandle createSubscriptionImpl(Selector selector, ParameterValueListener parameterValueListener) {
		// Updates are delivered to the listener on a separate thread
		ParameterValueListener threadedListener = new ThreadedParameterValueListener(parameterValueListener);
		// Each subscription gets its own source bound to the selector, and the handle ties it to
		// this parameter and the threaded listener.
		SubscriptionSource source = new RDASubscriptionSource(selector);
		return new SubscriptionHandleImpl(this, source, threadedListener);
	}

	/**
	 * Returns null, meaning no SLEquip context, when there is no descriptor, when the "SLEquip"
	 * characteristic is absent or not "true" ignoring case, or when there is no value descriptor.
	 */
	SLEquipData createSLEquipData(Selector selector) {
		if (sLEquipData != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("sLEquipData is not null returning it : " + sLEquipData);
			}
			return sLEquipData;
		}


		ParameterDescriptor descriptor = getParameterDescriptor();
		if (descriptor == null) {
			return null;
		}

		String value = descriptor.getExtraCharacteristic(SLEQUIP_CHARACTERISTIC_NAME);
		if (value == null) {
			return null;
		}
		if (!value.equalsIgnoreCase("true")) {
			return null;
		}
		ValueDescriptor valueDescriptor = getValueDescriptor();
		if (valueDescriptor == null) {
			return null;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("creating sLEquipData for parameter " + getName() + "@" +  selector);
		}
		return DataTranslator.createSLEquipData(valueDescriptor, selector);
	}

	/**
	 * Start and stop go to the shared RDASubscriptionFilter, passing the outer parameter, the
	 * selector and this source.
	 */
	private class RDASubscriptionSource extends AbstractWeakSubscriptionSource {

		RDASubscriptionSource(Selector selector) {
			super(selector);
		}

		protected void startSubscriptionImpl() throws ParameterException {

			RDASubscriptionFilter.get().startSubscription(RDAParameter.this, selector, this);
		}

		protected void stopSubscriptionImpl() {
			RDASubscriptionFilter.get().stopSubscription(RDAParameter.this, selector, this);
		}
	}

}
