/*
 * Builds transactional RDA parameters and keeps one RDAParameter per parameter name in a
 * concurrent cache. When the characteristics carry an "arrayCallId", the request gets a new
 * ArrayCallRDAParameter bound to the array caller registered under that id instead. A static
 * block, run once when the class loads, registers an RBA token change listener and feeds any token
 * already held through it.
 */
package cern.japc.ext.cmwrda;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpiredException;
import cern.accsoft.security.rba.TokenFormatException;
import cern.japc.ParameterDescriptor;
import cern.japc.ParameterException;
import cern.japc.ValueDescriptor;
import cern.japc.ext.cmwrda.arraycall.ArrayCallRDAParameter;
import cern.japc.ext.cmwrda.arraycall.RDAParameterArrayCaller;
import cern.japc.ext.cmwrda.arraycall.RDAParameterArrayCallerManager;
import cern.japc.factory.ParameterFactory;
import cern.japc.spi.ParameterUrl;
import cern.japc.spi.factory.AdvancedParameterCreator;
import cern.japc.spi.factory.InternalParameterCharacteristics;
import cern.japc.transaction.TransactionalParameter;
import cern.rba.util.holder.ClientTierSubjectHolder;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates parameters, based on either the parameterUrl and/or parameterCharacteristics (in case of arrayCall)
 *
 */
public class RDAParameterCreator implements AdvancedParameterCreator {

	private static final Log log = LogFactory.getLog(RDAParameterCreator.class);

	/**
	 * Keyed by parameter name. Entries are never removed here, and descriptors are applied only by
	 * the call that creates an entry.
	 */
	private ConcurrentMap<String, RDAParameter> parameters = new ConcurrentHashMap<>();


	static {

		//Add rbaToken change listener
		RdaRbaTokenChangeListener rdaRbaTokenChangeListener = new RdaRbaTokenChangeListener();
        // Registered before the current token is read, so token changes from this point on reach
        // the listener.
        ClientTierSubjectHolder.addRbaTokenChangeListener(rdaRbaTokenChangeListener);

        //Set the rbaToken if exists
		RBAToken rbaToken = ClientTierSubjectHolder.getRbaToken();
		if (rbaToken != null) {
			try {
				// Feeds the already-present token through the same listener used for later
				// changes; format or expiry errors are logged and class loading continues.
				rdaRbaTokenChangeListener.rbaTokenChanged(rbaToken);
			} catch (TokenFormatException e) {
				log.error("Failed to set the token to CMW-RDA: " + e.getMessage(), e);
			} catch (TokenExpiredException e) {
				log.error("Failed to set the token to CMW-RDA: " + e.getMessage(), e);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Not setting any RBA Token to CMW (noone is logged in)");
			}
		}
	}


	public RDAParameterCreator(Properties config) {
		super();
	}

	@Override
	public TransactionalParameter createParameter(ParameterUrl parameterUrl, ParameterDescriptor parameterDescriptor,
			ValueDescriptor valueDescriptor, ParameterFactory parameterFactory) throws ParameterException {
		return createRdaParameter(parameterUrl, parameterDescriptor, valueDescriptor);
	}


	@Override
	public TransactionalParameter createParameter(ParameterUrl parameterUrl,
			ParameterDescriptor parameterDescriptor, ValueDescriptor valueDescriptor,
			ParameterFactory parameterFactory,
			InternalParameterCharacteristics parameterCharacteristics) throws ParameterException {

		// The array call id is part of the InternalParameterCharacteristics
		Object obj = parameterCharacteristics.getAdditionalInformation().get("arrayCallId");

		// Any non-null value selects the array-call path, and its toString() is the lookup id.
		if (obj == null) {

			return createRdaParameter(parameterUrl, parameterDescriptor, valueDescriptor);

		} else {
			RDAParameterArrayCaller rpac = RDAParameterArrayCallerManager.get().getArrayCaller(obj.toString());
			
			// Array-call parameters are not cached, so each call returns a new instance with the
			// given descriptors.
			ArrayCallRDAParameter acrp = new ArrayCallRDAParameter(parameterUrl.getParameterName(), rpac);
	
	        acrp.setParameterDescriptor(parameterDescriptor);
	        acrp.setValueDescriptor(valueDescriptor);
	
	        return acrp;
		}
	}



	private RDAParameter createRdaParameter(ParameterUrl parameterUrl, ParameterDescriptor parameterDescriptor,
            ValueDescriptor valueDescriptor) {

        // Fast path: a cached parameter is returned as-is, and the descriptors passed now are not
        // applied to it.
        RDAParameter p = parameters.get(parameterUrl.getParameterName());
        if (p == null) {
            p = new RDAParameter(parameterUrl.getParameterName());

            p.setParameterDescriptor(parameterDescriptor);
            p.setValueDescriptor(valueDescriptor);

            // putIfAbsent settles races. If two threads build "DEV/PROP" at once, one instance is
            // stored, the other thread gets that stored instance back, and its own copy is
            // dropped.
            RDAParameter first = parameters.putIfAbsent(parameterUrl.getParameterName(), p);
            if (first != null) {
                p = first;
            }

        }

        return p;
    }

}
