/*
 * Deprecated ParameterFactory adapter that forwards both newParameterImpl variants to a private
 * RDAParameterCreator, passing null as the creator's ParameterFactory argument.
 */
package cern.japc.ext.cmwrda;

import cern.japc.ParameterDescriptor;
import cern.japc.ParameterException;
import cern.japc.ValueDescriptor;
import cern.japc.factory.ParameterFactory;
import cern.japc.spi.ParameterUrl;
import cern.japc.spi.factory.InternalParameterCharacteristics;
import cern.japc.transaction.TransactionalParameter;

/**
 * JAPC parameter factory for a RDA parameter. 
 * 
 *
 */
@Deprecated
public class RDAParameterFactory extends ParameterFactory {

	private RDAParameterCreator rdaParameterCreator = new RDAParameterCreator(null);
	
    @Override
    @Deprecated
    protected TransactionalParameter newParameterImpl(ParameterUrl parameterUrl, ParameterDescriptor parameterDescriptor,
            ValueDescriptor valueDescriptor) throws ParameterException {
        
    	// This form has no characteristics, so it always yields the cached RDAParameter for the
    	// name and never an array-call parameter.
    	return rdaParameterCreator.createParameter(parameterUrl, parameterDescriptor, valueDescriptor, null);
        
    }
    
    @Override
    protected TransactionalParameter newParameterImpl(ParameterUrl parameterUrl, ParameterDescriptor parameterDescriptor,
            ValueDescriptor valueDescriptor, InternalParameterCharacteristics parameterCharacteristics) throws ParameterException {
        
    	// Passing the characteristics on lets an "arrayCallId" select an ArrayCallRDAParameter.
    	return rdaParameterCreator.createParameter(parameterUrl, parameterDescriptor, valueDescriptor, null, parameterCharacteristics);
        
    }
}
