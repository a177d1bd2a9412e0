/*
 * Adds synchronous writing to the RDA parameter group. setValue first merges the values given for
 * the group's members into one value per internal parameter, so several fields of one
 * device/property become one map. It then sends all non-constant values in a single RDA listSet
 * and sets constant parameters one by one. Failures, keyed by internal name, are spread back over
 * the member slots with the inherited distribution logic, and every remaining slot that had a
 * value echoes that value as a success. The asynchronous variant throws.
 */
package cern.japc.ext.cmwrda.group;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.japc.FailSafeParameterValue;
import cern.japc.MapParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValue;
import cern.japc.Parameters;
import cern.japc.Selector;
import cern.japc.SimpleParameterValue;
import cern.japc.Type;
import cern.japc.ext.cmwrda.DataTranslator;
import cern.japc.ext.cmwrda.DeviceFactory;
import cern.japc.ext.cmwrda.JapcRdaUtils;
import cern.japc.group.FailSafeParameterValueListener;
import cern.japc.group.ParameterGroup;
import cern.japc.spi.FailSafeParameterValueImpl;
import cern.japc.spi.group.GroupSubscriptionStrategyFactory;
import cern.japc.spi.value.MapParameterValueImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ParameterGroup implemented using CMW-RDA service.
 * 
 * 
 */
public class RDAParameterGroup extends RDAImmutableParameterGroup implements ParameterGroup {

    /**
     * Constructs an empty parameter group.
     * 
     * @param name Parameter group name.
     * @param groupingStrategyFactory The subscription grouping strategy factory.
     */
    public RDAParameterGroup(String name, GroupSubscriptionStrategyFactory groupingStrategyFactory) {
        super(name, groupingStrategyFactory);
    }

    /**
     * Constructs an empty parameter group.
     * 
     * @param groupingStrategyFactory The subscription grouping strategy factory.
     */
    public RDAParameterGroup(GroupSubscriptionStrategyFactory groupingStrategyFactory) {
        super(groupingStrategyFactory);
    }

    /**
     * Constructs an empty parameter group.
     * 
     * @param name Parameter group name.
     */
    public RDAParameterGroup(String name) {
        super(name);
    }

    /**
     * Constructs an empty parameter group.
     */
    public RDAParameterGroup() {
        super();
    }

    /**
     * Sets the values of the parameter group synchronously. Errors are reported inside the returned values.
     * 
     * @param selector The lookup selector.
     * @param values New parameter values that exactly match the parameter group.
     * @return An array of results matching the parameters of the group.
     */
    public synchronized FailSafeParameterValue[] setValue(Selector selector, ParameterValue[] values) {
        // Values are matched to members by position, so the array must have one entry per member,
        // duplicates included.
        if (values.length != getParameters().length) {
            throw new IllegalArgumentException("Values size differs from the size of parameter group");
        }

        FailSafeParameterValue[] result = new FailSafeParameterValue[values.length];

        Map<String, ParameterValue> constParValues = new HashMap<>();
        Map<String, ParameterValue> nonConstParValues = new HashMap<>();
        // Builds one pending value per internal name and keeps constant and non-constant members
        // apart, since they are set through different paths.
        for (int i = 0; i < getParameters().length; i++) {
            String extParName = getParameters()[i].getName();
            String intParName = getInternalParameterName(getParameters()[i]);
            Map<String, ParameterValue> intParValues = (isConstantParameter(extParName) ? constParValues : nonConstParValues);
            try {
                // A null value skips the slot: nothing is merged for it, and its result stays null
                // unless a failure of its internal parameter reaches it.
                if (values[i] != null) {
                    ParameterValue pv = mergeParameterValue(intParName, intParValues.get(intParName), extParName, values[i]);
                    intParValues.put(intParName, pv);
                }
            } catch (ParameterException pe) {
                // A merge conflict fails only this slot; the value already merged for the same
                // internal name is still sent.
                result[i] = new FailSafeParameterValueImpl(extParName, pe);
            }
        }

        // Problem keys are internal names, device/property for non-constant members and the full
        // name for constant ones, which distributeOneParameterValue turns back into slots.
        Map<String, ParameterException> problems = doSet(nonConstParValues, constParValues, selector);
        for (Map.Entry<String, ParameterException> entry : problems.entrySet()) {
            distributeOneParameterValue(entry.getKey(), new FailSafeParameterValueImpl(entry.getKey(), entry.getValue()), result);
        }

        // Slots not reached by any failure report success by echoing the value that was given.
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) {
                result[i] = (values[i] == null ? null : new FailSafeParameterValueImpl(getParameters()[i].getName(), values[i]));
            }
        }
        return result;
    }

    /**
     * Not supported by RDA.
     * 
     * @param selector The lookup selector.
     * @param values New parameter values that exactly match the parameter group.
     * @param listener A handler which will dispatch back the incoming set response.
     * @throws UnsupportedOperationException Async SET is not supported by RDA parameter group
     * @see cern.japc.group.ParameterGroup#setValue(cern.japc.Selector, cern.japc.ParameterValue[], cern.japc.group.FailSafeParameterValueListener)
     * @see cern.japc.group.ParameterGroup#setValue(cern.japc.Selector, cern.japc.ParameterValue[])
     */
    public void setValue(Selector selector, ParameterValue[] values, FailSafeParameterValueListener listener) {
        throw new UnsupportedOperationException("Async SET is not supported by RDA parameter group");

    }

    private Map<String, ParameterException> doSet(Map<String, ParameterValue> nonConstParValues, Map<String, ParameterValue> constParValues, Selector selector) {
        // Both paths always run, even when the list set fails.
        Map<String, ParameterException> problems = doArraySet(nonConstParValues, selector);
        problems.putAll(doConstantParamSet(constParValues, selector));
        return problems;
    }

    private Map<String, ParameterException> doArraySet(Map<String, ParameterValue> nonConstParValues, Selector selector) {
        Map<String, ParameterException> problems = new HashMap<>();
        List<String> parNames = new ArrayList<>(nonConstParValues.size());
        List<Data> parValues = new ArrayList<>(nonConstParValues.size());
        // Names and values are gathered in the order of getNonConstantParameters, and only for
        // internal parameters that received a value, so listSet reply i belongs to parNames
        // element i.
        for (Parameter p : getNonConstantParameters()) {
            ParameterValue parValue = nonConstParValues.get(p.getName());
            if (parValue != null) {
                parNames.add(p.getName());
                // Converted with the internal parameter's descriptor, since the merged value
                // covers the whole property.
                parValues.add(DataTranslator.createData(parValue, p.getValueDescriptor()));
            }
        }
        Data ctx = JapcRdaUtils.createContextData(selector);
        try {
            List<String> results = DeviceFactory.getInstance().getRdaService().listSet(parNames, parValues, JapcRdaUtils.convertSelectorAsString(selector),
                    ctx);
            int i = 0;
            for (String result : results) {
                // A non-null string in the reply is the error text for that name, and null means
                // that set succeeded.
                if (result != null) {
                    problems.put(parNames.get(i), new ParameterException(result));
                }
                i++;
            }
        } catch (CmwException e) {
            // A failure of the whole call is recorded against every non-constant internal name
            // that had a value.
            ParameterException pe = new ParameterException(e.getMessage(), e);
            for (String parName : nonConstParValues.keySet()) {
                problems.put(parName, pe);
            }
        }
        return problems;
    }

    private Map<String, ParameterException> doConstantParamSet(Map<String, ParameterValue> constParValues, Selector selector) {
        Map<String, ParameterException> problems = new HashMap<>();
        // Constant parameters are set one at a time, only those given a value; each failure is
        // kept by name and does not stop the rest.
        for (Parameter p : getConstantParameters()) {
            try {
                ParameterValue parValue = constParValues.get(p.getName());
                if (parValue != null) {
                    p.setValue(selector, parValue);
                }
            } catch (ParameterException pe) {
                problems.put(p.getName(), pe);
            }
        }
        return problems;
    }

    /* package methods */
    static ParameterValue mergeParameterValue(String intParName, ParameterValue existingPv, String extParName, ParameterValue newPv) throws ParameterException {
        // Field parts of both names, with an empty result treated as no field. For non-constant
        // members the internal name is device/property, so intParField is null; a constant member
        // keeps its own field in both names.
        String intParField = Parameters.extractPropertyField(intParName);
        intParField = ("".equals(intParField) ? null : intParField);
        String extParField = Parameters.extractPropertyField(extParName);
        extParField = ("".equals(extParField) ? null : extParField);
        // First value for this internal name. Example: DEV/P#a with simple 1 gives a new map
        // {a:1}, and DEV/P with a map gives a copy. A simple value on a name with no field, or on
        // a constant field name, is returned as given. Other combinations fall through to the
        // exception.
        if (existingPv == null) {
            if (intParField == null) {
                if (extParField == null) {
                    if (newPv.getType() == Type.SIMPLE) {
                        return newPv;
                    } else if (newPv.getType() == Type.MAP) {
                        // A whole map is copied, so later members are merged into the copy and not
                        // into the caller's own value.
                        return mergeParameterValue(intParName, new MapParameterValueImpl(new String[0], new SimpleParameterValue[0]), extParName, newPv);
                    }
                } else {
                    if (newPv.getType() == Type.SIMPLE) {
                        return new MapParameterValueImpl(new String[] { extParField }, new SimpleParameterValue[] { (SimpleParameterValue) newPv });
                    }
                }
            } else {
                if (extParField != null) {
                    if (newPv.getType() == Type.SIMPLE) {
                        return newPv;
                    }
                }
            }
        } else {
            // A later value for the same internal name must agree with what is already there, and
            // two whole simple values must be equal. E.g. {a:1} plus DEV/P#b=2 gives {a:1,b:2},
            // while DEV/P#a=3 afterwards throws.
            if (existingPv.getType() == Type.SIMPLE && intParField == null && newPv.getType() == Type.SIMPLE && extParField == null) {
                if (existingPv.equals(newPv)) {
                    return existingPv;
                }
            } else if (existingPv.getType() == Type.MAP && intParField == null && newPv.getType() == Type.MAP && extParField == null) {
                // The existing map is changed in place. It is always a map built here, never the
                // caller's own value object.
                MapParameterValue existingMpv = (MapParameterValue) existingPv;
                MapParameterValue newMpv = (MapParameterValue) newPv;
                for (String fieldName : newMpv.getNames()) {
                    SimpleParameterValue existingSpv = existingMpv.get(fieldName);
                    SimpleParameterValue newSpv = newMpv.get(fieldName);
                    // New fields are added, and a field present in both must carry an equal value.
                    if (existingSpv == null) {
                        existingMpv.put(fieldName, newSpv);
                    } else if (!existingSpv.equals(newSpv)) {
                        throw new ParameterException("Bad value for parameter " + extParName);
                    }
                }
                return existingMpv;
            } else if (existingPv.getType() == Type.MAP && intParField == null && newPv.getType() == Type.SIMPLE && extParField != null) {
                MapParameterValue existingMpv = (MapParameterValue) existingPv;
                SimpleParameterValue newSpv = (SimpleParameterValue) newPv;
                SimpleParameterValue existingSpv = existingMpv.get(extParField);
                if (existingSpv == null) {
                    existingMpv.put(extParField, newSpv);
                } else if (!existingSpv.equals(newSpv)) {
                    throw new ParameterException("Bad value for parameter " + extParName);
                }
                return existingMpv;
            } else if (existingPv.getType() == Type.SIMPLE && intParField != null && newPv.getType() == Type.SIMPLE && extParField != null) {
                SimpleParameterValue existingSpv = (SimpleParameterValue) existingPv;
                SimpleParameterValue newSpv = (SimpleParameterValue) newPv;
                if (existingSpv.equals(newSpv)) {
                    return existingPv;
                }
            }
        }
        // Reached by every pairing not handled above, including unequal simple values and a map
        // given for a field name.
        throw new ParameterException("Bad value for parameter " + extParName);
    }
}
