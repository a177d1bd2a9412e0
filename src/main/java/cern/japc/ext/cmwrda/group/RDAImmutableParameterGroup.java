/*
 * Groups JAPC parameters so their values can be read together: all non-constant ones go through
 * one RDA list-get call, and the constant ones are read one at a time. Each added parameter is
 * sorted by whether its value descriptor is constant. Constant ones are reference-counted by full
 * name. Non-constant ones are collapsed to their device/property name, with one internal parameter
 * per device/property that records the external names it serves. After a read, each internal
 * result is fanned out into the slots of the base group's parameter list, taking single fields out
 * of map values where a slot names a field. The add, remove and clear overrides update the base
 * group first and then these indexes, so both stay in step.
 */
package cern.japc.ext.cmwrda.group;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.rda.client.IRDAService;
import cern.japc.AcquiredParameterValue;
import cern.japc.FailSafeParameterValue;
import cern.japc.MapParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.Parameters;
import cern.japc.Selector;
import cern.japc.SimpleParameterValue;
import cern.japc.ext.cmwrda.DataTranslator;
import cern.japc.ext.cmwrda.DeviceFactory;
import cern.japc.ext.cmwrda.JapcRdaUtils;
import cern.japc.factory.ParameterFactory;
import cern.japc.group.FailSafeParameterValueListener;
import cern.japc.group.GroupSubscriptionHandle;
import cern.japc.group.ImmutableParameterGroup;
import cern.japc.spi.AcquiredParameterValueImpl;
import cern.japc.spi.FailSafeParameterValueImpl;
import cern.japc.spi.ParameterUrl;
import cern.japc.spi.ParameterUrlImpl;
import cern.japc.spi.group.BasicParameterGroupImpl;
import cern.japc.spi.group.GroupSubscriptionStrategyFactory;
import cern.japc.support.Descriptors;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ParameterGroup implementation based on CMW-RDA.
 * 
 * 
 */
public class RDAImmutableParameterGroup extends BasicParameterGroupImpl implements ImmutableParameterGroup {
    /** Logger to report problems. */
    private static Log LOGGER = LogFactory.getLog(RDAImmutableParameterGroup.class);
    /**
     * Shared by all instances and used only to create the internal device/property parameters for
     * non-constant members.
     */
    private static ParameterFactory factory = ParameterFactory.newInstance();

    /**
     * Full name of each constant parameter mapped to how many times it was added, so a duplicate
     * is listed once in constantParameters but needs as many removals.
     */
    private final Map<String, Integer> constantParametersMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Device/property name mapped to the record holding the internal parameter that reads it and
     * the external names it serves.
     */
    private final Map<String, InternalParameterInfo> nonConstantParametersMap = Collections
            .synchronizedMap(new HashMap<>());

    /**
     * Holds each distinct constant parameter once, in the order first added; getConstantParameters
     * hands out the unmodifiable view below, so callers see later changes but cannot make them.
     */
    private final List<Parameter> constantParameters = new LinkedList<>();
    private final List<Parameter> unmodifiableConstantParameters = Collections.unmodifiableList(constantParameters);
    /**
     * Internal device/property parameters, one per distinct device/property; this order is also
     * the order of names sent to listGet and listSet, whose replies are read back by the same
     * index.
     */
    private final List<Parameter> nonConstantParameters = new LinkedList<>();
    private final List<Parameter> unmodifiableNonConstantParameters = Collections.unmodifiableList(nonConstantParameters);

    /**
     * Constructs an empty parameter group.
     * 
     * @param name Parameter group name.
     * @param groupingStrategyFactory The subscription grouping strategy factory.
     */
    public RDAImmutableParameterGroup(String name, GroupSubscriptionStrategyFactory groupingStrategyFactory) {
        super(name, groupingStrategyFactory);
    }

    /**
     * Constructs an empty parameter group.
     * 
     * @param groupingStrategyFactory The subscription grouping strategy factory.
     */
    public RDAImmutableParameterGroup(GroupSubscriptionStrategyFactory groupingStrategyFactory) {
        super(null, groupingStrategyFactory);
    }

    /**
     * Constructs an empty parameter group.
     * 
     * @param name Parameter group name.
     */
    public RDAImmutableParameterGroup(String name) {
        super(name, null);
    }

    /**
     * Constructs an empty parameter group.
     */
    public RDAImmutableParameterGroup() {
        super(null, null);
    }

    /**
     * Returns the parameters of this group which are constant. Constant parameters do not change in time. The result list is unmodifiable.
     * 
     * @return A list of parameters.
     */
    public List<Parameter> getConstantParameters() {
        return unmodifiableConstantParameters;
    }

    /**
     * Returns the parameters of this group which are not constant. Non constant parameters change in time (acquisition). The result list is unmodifiable.
     * 
     * @return A list of parameters.
     */
    public List<Parameter> getNonConstantParameters() {
        return unmodifiableNonConstantParameters;
    }

    /**
     * The base group is updated before the indexes, because getValue sizes and walks its result
     * array from the base group's list.
     */
    @Override
    public synchronized void add(Parameter parameter) {
        super.add(parameter);
        addParameter(parameter);
    }

    @Override
    public synchronized void addAll(Parameter[] parameters) {
        super.addAll(parameters);
        for (Parameter parameter : parameters) {
            addParameter(parameter);
        }
    }

    /**
     * If the parameter was never added, removeParameter only logs a warning.
     */
    @Override
    public synchronized void remove(Parameter parameter) {
        super.remove(parameter);
        removeParameter(parameter);
    }

    /**
     * Throws without touching the base group or the indexes.
     */
    public synchronized void removeAll(Parameter[] parameters) {
        throw new UnsupportedOperationException("removeAll is not supported yet");
    }

    @Override
    public synchronized void clear() {
        // Empties the base group and all four indexes together, so the next getValue reads no
        // leftover internal parameter.
        super.clear();
        constantParametersMap.clear();
        nonConstantParametersMap.clear();
        constantParameters.clear();
        nonConstantParameters.clear();
    }

    /**
     * Retrieves the values of the parameter group.<BR>
     * <BR>
     * The values are returned synchronously to the method call; errors are reported inside the returned values.<BR>
     * 
     * @param selector The data selector for the values.
     * @return An array of parameter values which matches elements to elements the parameter array obtained from <code>getParameters()</code>.
     */
    public synchronized FailSafeParameterValue[] getValue(Selector selector) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getValue synchronous for RDA parameter group with selector " + selector);
        }
        // One slot per member of the base group, duplicates included; distributeOneParameterValue
        // fills each slot with the first value that reaches it.
        FailSafeParameterValue[] getResult = new FailSafeParameterValue[unmodifiableParameterGroup.size()];

        // All non-constant members go to the server in a single listGet with one name per
        // device/property, so several fields of the same property cost one read.
        if (nonConstantParameters.size() > 0) {
            List<String> cmwParameterNames = new LinkedList<>();
            for (Parameter p : nonConstantParameters) {
                cmwParameterNames.add(p.getName());
            }
            Data ctx = JapcRdaUtils.createContextData(selector);
            try {
                // Reply element i is taken as the answer for nonConstantParameters element i, so
                // both lists must stay aligned.
                List<IRDAService.GetElement> getCmwResult = DeviceFactory.getInstance().getRdaService()
                        .listGet(cmwParameterNames, JapcRdaUtils.convertSelectorAsString(selector), ctx);
                for (int i = 0; i < nonConstantParameters.size(); i++) {
                    FailSafeParameterValue fspv;
                    // A per-element error becomes a failed value for that device/property only;
                    // distribution then copies it to every slot that device/property serves.
                    if (getCmwResult.get(i).errorCause != null) {
                        fspv = new FailSafeParameterValueImpl(nonConstantParameters.get(i).getName(), new ParameterException(getCmwResult.get(i).errorCause));
                    } else {
                        AcquiredParameterValue apv = DataTranslator.createParameterValue(getCmwResult.get(i).value, selector, nonConstantParameters.get(i));
                        fspv = new FailSafeParameterValueImpl(apv);
                    }
                    distributeOneParameterValue(nonConstantParameters.get(i).getName(), fspv, getResult);
                }
            } catch (CmwException e) {
                ParameterException pex = new ParameterException(e.getMessage(), e);
                for (int i = 0; i < nonConstantParameters.size(); i++) {
                    FailSafeParameterValue fspv = new FailSafeParameterValueImpl(nonConstantParameters.get(i).getName(), pex);
                    distributeOneParameterValue(nonConstantParameters.get(i).getName(), fspv, getResult);
                }
            }
        }

        // Constant parameters are read one by one through their own getValue; a failure is stored
        // in the slot rather than thrown.
        for (Parameter p : constantParameters) {
            FailSafeParameterValue fspv;
            try {
                AcquiredParameterValue apv = p.getValue(selector);
                fspv = new FailSafeParameterValueImpl(apv);
            } catch (ParameterException pe) {
                fspv = new FailSafeParameterValueImpl(p.getName(), pe);
            }
            distributeOneParameterValue(p.getName(), fspv, getResult);
        }
        return getResult;
    }

    /**
     * Not supported by RDA parameter group.
     * 
     * @param selector The data selector for the values.
     * @param listener The callback to receive the value.
     * @throws UnsupportedOperationException always
     */
    public void getValue(Selector selector, FailSafeParameterValueListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a subscription for the selected values of the parameter group.
     * 
     * @param selector The data selector for the values.
     * @param listener The callback to receive the values.
     * @return Group subscription handle, used for subscription control.
     * @see cern.japc.group.ParameterGroup#createSubscription(Selector, FailSafeParameterValueListener)
     */
    public GroupSubscriptionHandle createSubscription(Selector selector, FailSafeParameterValueListener listener) {

        return new RDAGroupSubscriptionHandle(this, selector, listener, getGroupingStrategyFactory());
    }

    /* Package methods */
    Set<String> getServicedParameters(String internalParameterName) {
        // For a name that is not a device/property in the index, such as a constant parameter's
        // name, a new one-element set holding just that name is returned. Example: with DEV/P#a
        // and DEV/P#b added, DEV/P gives both names, while a constant name X gives {X}.
        InternalParameterInfo intParInfo = nonConstantParametersMap.get(internalParameterName);
        if (intParInfo == null) {
            Set<String> set = new HashSet<>();
            set.add(internalParameterName);
            return set;
        }
        return intParInfo.getServicedParameters();
    }

    /* package methods */
    boolean isConstantParameter(String externalParameterName) {
        // Looks up the full external name; only names added as constant parameters answer true.
        return constantParametersMap.get(externalParameterName) != null;
    }

    static String getInternalParameterName(Parameter parameter) {
        // Constant members keep their full name, field included; others are reduced to
        // device/property, e.g. DEV/P#a becomes DEV/P, the key used in nonConstantParametersMap.
        if (Descriptors.isConstant(parameter.getValueDescriptor())) {
            return parameter.getName();
        }
        return getParameterNameWithoutField(parameter.getName());
    }

    private static String getParameterNameWithoutField(String parameterName) {
        ParameterUrl url = new ParameterUrlImpl(parameterName);
        return url.getDevicePlusProperty();
    }

    void distributeOneParameterValue(String parameterName, FailSafeParameterValue value, FailSafeParameterValue[] result) {
        // The non-constant lookup comes first; a name found in neither index leaves result
        // untouched.
        if (!distributeNonConstantParameterValue(parameterName, value, result)) {
            distributeConstantParameterValue(parameterName, value, result);
        }
    }

    private boolean distributeNonConstantParameterValue(String parameterName, FailSafeParameterValue value, FailSafeParameterValue[] result) {
        InternalParameterInfo intParInfo = nonConstantParametersMap.get(parameterName);
        if (intParInfo == null) {
            return false;
        }
        // Caches the value built for each external name, so a name that appears in several slots
        // gets the same value object.
        Map<String, FailSafeParameterValue> derivedValues = new HashMap<>();
        Set<String> servicedParameters = intParInfo.getServicedParameters();
        // On failure, every served name, with or without a field, gets the same failed value; on
        // success, only the bare device/property name maps to the whole value, and field names are
        // derived below.
        if (value.getException() != null) {
            for (String servParName : servicedParameters) {
                derivedValues.put(servParName, value);
            }
        } else {
            derivedValues.put(parameterName, value);
        }
        for (int i = 0; i < unmodifiableParameterGroup.size(); i++) {
            // Slots already filled are kept, so an earlier merge error or value for a slot is not
            // overwritten.
            if (result[i] == null) {
                String extParName = unmodifiableParameterGroup.get(i).getName();
                if (servicedParameters.contains(extParName)) {
                    FailSafeParameterValue val = derivedValues.get(extParName);
                    if (val == null) {
                        // Takes the field part of the external name and looks it up in the
                        // acquired map; e.g. value {a:1,b:2} and slot DEV/P#b give 2, wrapped with
                        // the header of the whole property.
                        String fieldName = Parameters.extractPropertyField(extParName);
                        SimpleParameterValue fieldSpv = ((MapParameterValue) value.getValue()).get(fieldName);
                        // A field absent from the reply fails only that slot, not its sibling
                        // fields.
                        if (fieldSpv == null) {
                            val = new FailSafeParameterValueImpl(extParName, new ParameterException(
                                    "Field '" + fieldName + "' is missing in the value of " + parameterName));
                        } else {
                            AcquiredParameterValueImpl fieldApv = new AcquiredParameterValueImpl(extParName, fieldSpv);
                            fieldApv.setHeader(value.getHeader());
                            val = new FailSafeParameterValueImpl(fieldApv);
                        }
                        derivedValues.put(extParName, val);
                    }
                    result[i] = val;
                }
            }
        }
        return true;
    }

    private boolean distributeConstantParameterValue(String parameterName, FailSafeParameterValue value, FailSafeParameterValue[] result) {
        // Constant values are copied unchanged to every empty slot whose name matches, so a
        // parameter added twice fills both slots.
        Integer count = constantParametersMap.get(parameterName);
        if (count == null) {
            return false;
        }
        for (int i = 0; i < unmodifiableParameterGroup.size(); i++) {
            if (result[i] == null && parameterName.equals(unmodifiableParameterGroup.get(i).getName())) {
                result[i] = value;
            }
        }
        return true;
    }

    private void addParameter(Parameter parameter) {
        // Uses the same descriptor test as removeParameter and getInternalParameterName, so a
        // parameter is indexed, removed and set on the same side.
        if (Descriptors.isConstant(parameter.getValueDescriptor())) {
            addConstantParameter(parameter);
        } else {
            addNonConstantParameter(parameter);
        }
    }

    private void addNonConstantParameter(Parameter parameter) {
        // E.g. DEV/P#a and DEV/P#b both map to DEV/P: the first creates the internal parameter,
        // and the second only adds a count for its name. A name without a field records the bare
        // device/property name.
        ParameterUrl url = new ParameterUrlImpl(parameter.getName());
        String intParName = url.getDevicePlusProperty();
        InternalParameterInfo intParInfo = nonConstantParametersMap.get(intParName);
        if (intParInfo != null) {
            intParInfo.addField(url.getFieldName());
        } else {
            try {
                // The internal parameter is created from the device/property name alone, so it
                // reads the whole property.
                Parameter intPar = factory.newParameter(intParName);
                intParInfo = new InternalParameterInfo(intPar);
                intParInfo.addField(url.getFieldName());
                nonConstantParametersMap.put(intParName, intParInfo);
                nonConstantParameters.add(intPar);
            } catch (ParameterException e) {
                // This exception should never happen
                LOGGER.error("This exception should never happen", e);
            }
        }
    }

    private void addConstantParameter(Parameter parameter) {
        // Reference count per full name: adding X twice stores 2 and keeps one list entry.
        Integer count = constantParametersMap.get(parameter.getName());
        if (count != null) {
            constantParametersMap.put(parameter.getName(), count + 1);
        } else {
            constantParametersMap.put(parameter.getName(), 1);
            constantParameters.add(parameter);
        }
    }

    private void removeParameter(Parameter parameter) {
        if (Descriptors.isConstant(parameter.getValueDescriptor())) {
            removeConstantParameter(parameter);
        } else {
            removeNonConstantParameter(parameter);
        }
    }

    private void removeNonConstantParameter(Parameter parameter) {
        ParameterUrl url = new ParameterUrlImpl(parameter.getName());
        String intParName = url.getDevicePlusProperty();
        // Removal mirrors addNonConstantParameter: the count for the name drops, and the internal
        // parameter leaves both the map and the list only once it serves no name.
        InternalParameterInfo intParInfo = nonConstantParametersMap.get(intParName);
        if (intParInfo == null) {
            LOGGER.warn("Trying to remove non-existent parameter " + parameter.getName());
            return;
        }
        intParInfo.removeField(url.getFieldName());
        if (intParInfo.isNotUsed()) {
            nonConstantParametersMap.remove(intParName);
            nonConstantParameters.remove(intParInfo.parameter);
        }
    }

    private void removeConstantParameter(Parameter parameter) {
        // Example: after two adds the count is 2; the first remove lowers it to 1, and the second
        // removes the name from both the map and the list.
        Integer count = constantParametersMap.get(parameter.getName());
        if (count == null) {
            LOGGER.warn("Trying to remove non-existent parameter " + parameter.getName());
            return;
        }
        if (count == 1) {
            constantParametersMap.remove(parameter.getName());
            constantParameters.remove(parameter);
        } else {
            constantParametersMap.put(parameter.getName(), count - 1);
        }
    }

    /**
     * Per device/property record: the internal parameter plus a count for each external name it
     * serves, keyed as device/property or device/property#field.
     */
    static class InternalParameterInfo {
        private final Parameter parameter;
        private final Map<String, Integer> servicedParameters = new HashMap<>();

        private InternalParameterInfo(Parameter parameter) {
            super();
            this.parameter = parameter;
        }

        String getParameterName() {
            return parameter.getName();
        }

        void addField(String field) {
            // A null field stands for the whole property and is recorded under the bare
            // device/property name.
            String fullParameterName = (field == null ? parameter.getName() : parameter.getName() + '#' + field);
            synchronized (servicedParameters) {
                Integer count = servicedParameters.get(fullParameterName);
                if (count == null) {
                    servicedParameters.put(fullParameterName, 1);
                } else {
                    servicedParameters.put(fullParameterName, count + 1);
                }
            }
        }

        void removeField(String field) {
            String fullParameterName = (field == null ? parameter.getName() : parameter.getName() + '#' + field);
            synchronized (servicedParameters) {
                // Removing a name never added logs a warning and changes nothing; a count of 1
                // drops the name, which lets isNotUsed become true.
                Integer count = servicedParameters.get(fullParameterName);
                if (count == null) {
                    LOGGER.warn("Trying to remove non-existing field (" + field + ") from parameter " + getParameterName());
                } else {
                    if (count == 1) {
                        servicedParameters.remove(fullParameterName);
                    } else {
                        servicedParameters.put(fullParameterName, count - 1);
                    }
                }
            }
        }

        boolean isNotUsed() {
            synchronized (servicedParameters) {
                return servicedParameters.isEmpty();
            }
        }

        Set<String> getServicedParameters() {
            synchronized (servicedParameters) {
                // Returns the map's live key set, not a copy, so it reflects later additions and
                // removals.
                return servicedParameters.keySet();
            }
        }

    }

}
