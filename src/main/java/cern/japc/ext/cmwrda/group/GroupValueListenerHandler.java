/*
 * Turns each reply of a list subscription into an acquired value and hands it to one listener, or
 * reports an exception when a set completion arrives instead of a value. The constructor indexes
 * the given parameters by name; handleReply rebuilds that name from the request's device and
 * property to look up the parameter for translation, then notifies the listener and, when trace
 * bit 2 is set, traces the value and its update flags.
 */
package cern.japc.ext.cmwrda.group;

import cern.cmw.Data;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SetRequest;
import cern.japc.AcquiredParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Parameters;
import cern.japc.ext.cmwrda.DataTranslator;
import cern.japc.ext.cmwrda.JapcRdaUtils;
import cern.japc.ext.cmwrda.RDAReplyHandler;
import cern.japc.factory.ParameterValueFactory;
import cern.japc.support.DiagTrace;

import java.util.HashMap;
import java.util.Map;

/**
 * A reply handler for list subscriptions.
 */
public class GroupValueListenerHandler extends RDAReplyHandler {

    /**
     * Keyed by parameter name, so duplicate names keep the last parameter; a reply whose name is
     * absent passes null to the translator.
     */
    private final Map<String, Parameter> parameters = new HashMap<>();

    public GroupValueListenerHandler(final Parameter[] parameters, final ParameterValueListener listener) {
        super(null, listener);
        for (final Parameter p : parameters) {
            this.parameters.put(p.getName(), p);
        }
    }

    @Override
    public void handleReply(final Request request, final Data value) {

        final String parameterName = Parameters.buildParameterName(request.getDeviceHandle().getDeviceName(), request.getPropertyName());
        final AcquiredParameterValue v = DataTranslator.createParameterValue(value, ParameterValueFactory.newSelector(request.getCycleSelector()), this.parameters.get(parameterName));
        this.listener.valueReceived(parameterName, v);

        // trace level 2: data, trace level 8: subscription
        if ((DiagTrace.getTraceLevel() & 2) != 0) {
            DiagTrace.displayTrace(2, "RDA: " + parameterName + " (" + request.getCycleSelector() + " / " + v.getHeader().getCycleStamp() + ") " + v.getValue().getString());

            // display the flag for the update
            final int updateFlags = JapcRdaUtils.readUpdateFlags(value);

            // The first-update check comes first, so flags carrying both kinds trace only FIRST
            // UPDATE.
            if (JapcRdaUtils.isFirstUpdateFlag(updateFlags)) {
            	// These level 8 traces sit inside the level 2 check, so they appear only when bit
            	// 2 is also set.
            	DiagTrace.displayTrace(8, "RDA: " + parameterName + " FIRST UPDATE ");
            } else if (JapcRdaUtils.isImmediateUpdateFlag(updateFlags)) {
            	DiagTrace.displayTrace(8, "RDA: " + parameterName + " IMMEDIATE UPDATE ");
            }
        }
    }

    /**
     * A set completion is treated as a failure, because this handler only expects values.
     */
    @Override
    public void done(final SetRequest request) {
        final String parameterName = Parameters.buildParameterName(request.getDeviceHandle().getDeviceName(), request.getPropertyName());
        final ParameterException e = new ParameterException("done called when expecting a value!");
        this.listener.exceptionOccured(parameterName, e.getMessage(), e);
        if ((DiagTrace.getTraceLevel() & 2) != 0) {
            DiagTrace.displayTrace(2, "RDA: " + parameterName + " (" + request.getCycleSelector() + " / null) done called when expecting a value!");
        }

    }
}
