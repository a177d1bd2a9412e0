/*
 * Converts CMW RDA Data containers to JAPC parameter values and back, and also builds SLEquip type
 * headers and wraps CMW exceptions. On receive, createParameterValue first reads the acquisition
 * stamp, cycle id, cycle name and update flags from fixed header tags. readData then turns every
 * other tag into a simple value, attaching dim_ tags as 2D shapes and _max, _min and _status tags
 * as extra information on their base values. On send, createData passes each value through
 * writeData and writeDataEntry, which pick the Data insert overload from the value type and add a
 * dim_ tag for 2D arrays. Adapter descriptors replace the value before sending or after receiving,
 * and two system properties read once at class load change discrete-function handling and
 * acquisition-stamp logging.
 */
package cern.japc.ext.cmwrda;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.DataEntry;
import cern.cmw.IOError;
import cern.cmw.SLEquipData;
import cern.cmw.TypeMismatch;
import cern.japc.AcquiredParameterValue;
import cern.japc.BitPattern;
import cern.japc.EnumItem;
import cern.japc.EnumItemSet;
import cern.japc.MapDescriptor;
import cern.japc.MapParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterRuntimeException;
import cern.japc.ParameterValue;
import cern.japc.Selector;
import cern.japc.SimpleDescriptor;
import cern.japc.SimpleParameterValue;
import cern.japc.SimpleValueStatus;
import cern.japc.Type;
import cern.japc.ValueConversionException;
import cern.japc.ValueDescriptor;
import cern.japc.ValueType;
import cern.japc.factory.ParameterValueFactory;
import cern.japc.spi.AcquiredParameterValueImpl;
import cern.japc.spi.ValueHeaderImpl;
import cern.japc.spi.adaptation.ParameterValueReceivedAdapter;
import cern.japc.spi.adaptation.ParameterValueSentAdapter;
import cern.japc.spi.value.simple.AbstractSimpleValue;
import cern.japc.spi.value.simple.BooleanArrayValue;
import cern.japc.spi.value.simple.BooleanValue;
import cern.japc.spi.value.simple.ByteArrayValue;
import cern.japc.spi.value.simple.ByteValue;
import cern.japc.spi.value.simple.DoubleArrayValue;
import cern.japc.spi.value.simple.DoubleValue;
import cern.japc.spi.value.simple.FloatArrayValue;
import cern.japc.spi.value.simple.FloatValue;
import cern.japc.spi.value.simple.IntArrayValue;
import cern.japc.spi.value.simple.IntValue;
import cern.japc.spi.value.simple.LongArrayValue;
import cern.japc.spi.value.simple.LongValue;
import cern.japc.spi.value.simple.ShortArrayValue;
import cern.japc.spi.value.simple.ShortValue;
import cern.japc.spi.value.simple.StringArrayValue;
import cern.japc.spi.value.simple.StringValue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Translates Data to JAPC ParameterValues and vice versa. This class will work with JAPC and CMW Data only.
 */
public class DataTranslator {
    /**
     * You can add this System (-D) property if you want to see more info about not-common acquisition stamp names to
     * help you evaluate which names to provide for new devices.
     */
    public static final String SYSPROP_WARN_ABOUT_ACQ_STAMP = "japc.warn.acqstamp";

    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
     * case. It is read once when the class loads, so changing the property later has no effect.
     * When set, discrete-function descriptors stop forcing their type both when reading and when
     * writing.
     */
    private static final boolean incaMode = Boolean.getBoolean("japc.inca.mode");

    /**
     * The comparator holds no state, so one shared instance serves every readData call.
     */
    private static final PrefixSuffixComparator PREFIX_SUFFIX_COMPARATOR = new PrefixSuffixComparator();

    /**
     * Any value of the property turns the extra logging on, even an empty one or "false", because
     * only its presence is tested.
     */
    private static final boolean warnAboutAcqStamp = System.getProperty(SYSPROP_WARN_ABOUT_ACQ_STAMP) != null;

    /**
     * Used only by readData: with no descriptor, a Data holding exactly one value tag under this
     * name is returned as a simple value and not as a map.
     */
    private static final String DEFAULT_VALUE_TAG = "value";

    // ------------ known tags names ------------
    private static final String TIMESTAMP_DOUBLE_TAG = "timestamp";
    /**
     * The three timestamp tags differ only in letter case. isHeaderTag matches them with the
     * case-sensitive String.equals, and readAcqStamp decodes each one differently: "timeStamp" as
     * a long, "timestamp" as a double and "TimeStamp" as an int array.
     */
    private static final String TIMESTAMP_TAG = "timeStamp";
    private static final String TIMESTAMP_ARRAY_TAG = "TimeStamp";
    /**
     * Read as a long and used unchanged, as the acqStamp tag is.
     */
    private static final String TIMENANO_TAG = "timeNano";
    private static final String ACQ_STAMP_TAG = "acqStamp";
    private static final String CYCLESTAMP_TAG = "cycleStamp";
    /**
     * readCycleId multiplies this tag by 1000000, while cycleStamp is taken unchanged and scNumber
     * is read as an int.
     */
    private static final String CYCLEID_TAG = "cycleId";
    private static final String CYCLE_NAME_TAG = "cycleName";
    private static final String SC_NUMBER_TAG = "scNumber";

    /**
     * In readData a tag such as "x_max", "x_min" or "x_status" is merged into the value already
     * read for "x" rather than stored as a value of its own.
     */
    private static final String MAX_SUFFIX = "_max";
    private static final String MIN_SUFFIX = "_min";

    private static final String STATUS_SUFFIX = "_status";
    /**
     * A "dim_x" tag that holds an int array gives the row and column counts for the flat array
     * stored under "x". writeDataEntry writes it for 2D types and readData consumes it.
     */
    private static final String DIM_PREFIX = "dim_";

    private static Log LOGGER = LogFactory.getLog(DataTranslator.class);

    /**
     * Hidden constructor.
     */
    private DataTranslator() {
    }

    /**
     * Creates a new instance of <code>SLEquipData</code>.
     * 
     * @param descriptor the value descriptor
     * @param selector used to fill SLequip header
     * @return a new instance of <code>SLEquipData</code> corresponding to the <code>descriptor</code>
     */
    public static SLEquipData createSLEquipData(ValueDescriptor descriptor, Selector selector) {
        // The user data type string is an element count followed by a type letter. For example, a
        // 16-element double array gives "16d".
        String slEquipData = null;

        // Only simple descriptors are handled; any other descriptor type skips this block and
        // reaches the throw at the end.
        if (descriptor.getType() == Type.SIMPLE) {

            SimpleDescriptor simpleDescriptor = (SimpleDescriptor) descriptor;
            ValueType valueType = simpleDescriptor.getValueType();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("creating SLEquip data for valueType = " + valueType);
            }
            // Scalars use a count of 1 with the same letter as the matching array type, so INT
            // gives "1i" just as a 1-element INT_ARRAY would.
            if (valueType.isScalar()) {
                if (valueType == ValueType.BYTE) {
                    slEquipData = "1c";
                } else if (valueType == ValueType.DOUBLE) {
                    slEquipData = "1d";
                } else if (valueType == ValueType.FLOAT) {
                    slEquipData = "1f";
                } else if (valueType == ValueType.INT) {
                    slEquipData = "1i";
                } else if (valueType == ValueType.LONG) {
                    slEquipData = "1l";
                } else if (valueType == ValueType.SHORT) {
                    slEquipData = "1s";
                } else if (valueType == ValueType.STRING) {
                    // A string scalar uses the descriptor length as its count and the byte letter
                    // "c", the same form as a byte array of that length.
                    int length = simpleDescriptor.getLength();
                    slEquipData = String.valueOf(length) + "c";
                } else {
                    LOGGER.error(valueType.toString() + " SLEquip type not implemented");
                    throw new ParameterRuntimeException(valueType.toString() + " SLEquip type not implemented");
                }
            } else {
                // Array counts come from the descriptor length, not from any value, so the header
                // describes the declared size.
                int length = simpleDescriptor.getLength();
                if (valueType == ValueType.BYTE_ARRAY) {
                    slEquipData = String.valueOf(length) + "c";
                } else if (valueType == ValueType.DOUBLE_ARRAY) {
                    slEquipData = String.valueOf(length) + "d";
                } else if (valueType == ValueType.FLOAT_ARRAY) {
                    slEquipData = String.valueOf(length) + "f";
                } else if (valueType == ValueType.INT_ARRAY) {
                    slEquipData = String.valueOf(length) + "i";
                } else if (valueType == ValueType.LONG_ARRAY) {
                    slEquipData = String.valueOf(length) + "l";
                } else if (valueType == ValueType.SHORT_ARRAY) {
                    slEquipData = String.valueOf(length) + "s";
                } else {
                    LOGGER.error(valueType.toString() + " SLEquip type not implemented");
                    throw new ParameterRuntimeException(valueType.toString() + " SLEquip type not implemented");
                }
            }

            SLEquipData data = new SLEquipData();
            data.setUserDataType(slEquipData);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("created SLEquip data " + slEquipData);
            }
            // The selector text is stored under the SLEq_cycle tag only when both the selector and
            // its toString result are non-null.
            if ((selector != null) && (selector.toString() != null)) {
                data.insert("SLEq_cycle", selector.toString());
            }
            return data;
        }

        // Reached for every descriptor type other than SIMPLE.
        LOGGER.error(descriptor.getType().toString() + " descriptor type not yet implemented");
        throw new ParameterRuntimeException(descriptor.getType().toString()
                + " descriptor type not yet implemented");
    }

    /**
     * Creates a parameter value from the supplied <code>data</code>.
     * 
     * @param data data received from the sever
     * @param selector context- and/or filter-related selector used to request the parameter value
     * @param parameter parameter to which the parameter value belongs
     * @return parameter value created from the supplied data
     */
    public static AcquiredParameterValue createParameterValue(Data data, Selector selector, Parameter parameter) {
        // The descriptor may be null. In that case readData infers the value types from the Data
        // entries alone.
        ValueDescriptor descriptor = parameter.getValueDescriptor();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("createParameterValue descriptor type "
                    + (descriptor == null ? "No descriptor" : descriptor.getClass().getName()));
        }
        // Header fields are read from the same Data before the value is built. readData skips
        // these tags through isHeaderTag, so they never appear as map entries.
        long acqStamp = readAcqStamp(data, parameter.getName());
        long cycleId = readCycleId(data, parameter.getName());
        String cycleName = readCycleName(data, parameter.getName());
        // The flags word is decoded further down into the first-update and immediate-update
        // markers of the header.
        int updateFlags = JapcRdaUtils.readUpdateFlags(data);
        ParameterValue value = null;

        // Adapt the received value
        if (descriptor != null && descriptor instanceof ParameterValueReceivedAdapter) {
            // An adapting descriptor gets the raw value read without any descriptor and returns
            // the value the caller will see, so descriptor typing is not applied to the raw read.
            value = readData(data, null);
            value = ((ParameterValueReceivedAdapter) descriptor).adaptValueReceived(value);
        } else {
            // Without an adapter the descriptor steers the types of the entries read; readData
            // treats a null descriptor as "infer from the data".
            value = readData(data, (MapDescriptor) descriptor);
        }
        // Immutability is applied after any adaptation, so the adapter still works on a mutable
        // value.
        if (!parameter.getParameterDescriptor().isValueMutable()) {
            value.makeImmutable();
        }

        AcquiredParameterValueImpl impl = new AcquiredParameterValueImpl(parameter.getName(), value);
        // A cycleName tag in the data replaces the caller's selector. For example, a request made
        // with a filter selector but answered with cycleName "X" gets a header selector built from
        // "X".
        Selector valueSelector = (cycleName == null) ? selector : ParameterValueFactory.newSelector(cycleName);
        ValueHeaderImpl header = new ValueHeaderImpl(acqStamp, cycleId, valueSelector);
        // Both flags come from the single int read earlier, so a Data without the flags tag gets
        // whatever JapcRdaUtils decodes for that case.
        header.setFirstUpdate(JapcRdaUtils.isFirstUpdateFlag(updateFlags));
        header.setImmediateUpdate(JapcRdaUtils.isImmediateUpdateFlag(updateFlags));
        impl.setHeader(header);
        // The original descriptor is attached even when an adapter changed the value.
        impl.setDescriptor(descriptor);
        return impl;
    }

    /**
     * Creates a RDA Data out of the given ParameterValue.
     * 
     * @param value the ParameterValue from which Data will be created
     * @param descriptor the value descriptor
     * @return data an instance of data taken from the <code>value</code>.
     */
    public static Data createData(ParameterValue value, ValueDescriptor descriptor) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("createData descriptor type "
                    + (descriptor == null ? "No descriptor" : descriptor.getClass().getName()));
        }
        // A null value gives an empty Data, not an exception.
        Data data = new Data();
        if (value == null) {
            return data;
        }
        // The type is taken from the value before any adaptation, and that type chooses the cast
        // below.
        Type type = value.getType();

        // Use adaptor if applicable
        if (descriptor != null && descriptor instanceof ParameterValueSentAdapter) {
            // The adapter's result is written with no descriptor, so its entries are typed by
            // their own value types.
            value = ((ParameterValueSentAdapter) descriptor).adaptValueSent(value);
            // After the adaptation the descriptor no longer applies.
            if (type == Type.MAP) {
                writeData(data, (MapParameterValue) value, null);
            } else if (type == Type.SIMPLE) {
                writeData(data, (SimpleParameterValue) value, null, null);
            }
        } else {
            // Values whose type is neither MAP nor SIMPLE write nothing and return the empty Data.
            if (type == Type.MAP) {
                writeData(data, (MapParameterValue) value, (MapDescriptor) descriptor);
            } else if (type == Type.SIMPLE) {
                writeData(data, (SimpleParameterValue) value, null, (SimpleDescriptor) descriptor);
            }
        }
        return data;
    }

    /**
     * Creates a parameter exception from the <code>cmwException</code>. For some CMW RDA exceptions, it is able
     * to carry cycle id number as well.
     * 
     * @param parameterName name of the parameter for which the <code>cmwException</code> is created
     * @param cmwException the original exception
     * @return the object of type <code>ParameterException</code> which shadows the CMW RDA <code>cmwException</code>
     */
    public static ParameterException createParameterException(String parameterName, CmwException cmwException) {
        // Trying to carry over the cycle ID also for exception case
        if (cmwException instanceof IOError) {
            // Only IOError carries a code and optional details; every other CmwException keeps
            // just its message and cause.
            IOError error = (IOError) cmwException;
            // readCycleId returns 0 when the details hold none of the cycle tags, so the exception
            // then carries cycle id 0.
            if (error.getDetails() != null) {
                // Simply trying to read the cycle ID will yield the cycle ID if it was sent in the exception details.
                return new ParameterException(cmwException.getMessage(), cmwException, readCycleId(error.getDetails(),
                        parameterName), null, error.getCode());
            } else {
                // Without details, the error code is still passed on but no cycle id is.
                return new ParameterException(cmwException.getMessage(), cmwException, error.getCode());
            }
        } else {
            // Neither a code nor a cycle id is available for this exception type.
            return new ParameterException(cmwException.getMessage(), cmwException);
        }
    }

    /**
     * Tries the tags in a fixed order: acqStamp, timeStamp, timestamp, timeNano, TimeStamp, and
     * takes the first one present. A missing, unreadable or zero stamp is replaced by the current
     * time, so the result is never 0.
     */
    static long readAcqStamp(Data data, String parameterName) {
        // Zero doubles as "not found" for the fallback at the end, so a stamp that really is 0 is
        // also replaced by the current time.
        long acqStamp = 0;

        // acqStamp is preferred, the other tags are tried in turn
        if (data.contains(ACQ_STAMP_TAG)) {
            // On a type mismatch the helper returns the 0 passed in, which leads to the fallback.
            acqStamp = readAcqStampLong(data, parameterName, acqStamp, ACQ_STAMP_TAG);
        } else if (data.contains(TIMESTAMP_TAG)) {
            logNonStandardAcqStamp(TIMESTAMP_TAG, parameterName);
            acqStamp = readAcqStampLong(data, parameterName, acqStamp, TIMESTAMP_TAG);
        } else if (data.contains(TIMESTAMP_DOUBLE_TAG)) {
            logNonStandardAcqStamp(TIMESTAMP_DOUBLE_TAG, parameterName);
            try {
                // The cast truncates the double to a whole number before it is scaled. For
                // example, 5.7 seconds becomes 5, then 5000000000.
                acqStamp = (long) data.get(TIMESTAMP_DOUBLE_TAG).extractDouble();

                // Decides the unit from the size of the value compared with the clock in
                // milliseconds. A stamp in seconds is about a thousand times smaller than the
                // current millisecond count, so the ratio exceeds 100; a stamp in milliseconds
                // gives a ratio near 1. The zero check avoids dividing by zero.
                if (acqStamp != 0 && System.currentTimeMillis() / acqStamp > 100) {
                    // seconds to ns
                    acqStamp *= 1000000000L;
                } else {
                    // ms to ns
                    acqStamp *= 1000000;
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("timestamp is converted to nanoseconds: " + acqStamp);
                }

            } catch (TypeMismatch e) {
                LOGGER.error("readAcqStamp couldn't extract timestamp for " + parameterName, e);
            }
        } else if (data.contains(TIMENANO_TAG)) {
            logNonStandardAcqStamp(TIMENANO_TAG, parameterName);
            acqStamp = readAcqStampLong(data, parameterName, acqStamp, TIMENANO_TAG);
        } else if (data.contains(TIMESTAMP_ARRAY_TAG)) {
            logNonStandardAcqStamp(TIMESTAMP_ARRAY_TAG, parameterName);
            try {
                int secondsAndMicros[] = data.get(TIMESTAMP_ARRAY_TAG).extractIntArray();
                // With fewer than two elements, the stamp stays 0 and the current time is used
                // instead.
                if (secondsAndMicros.length >= 2) {
                    // The array holds seconds in [0] and microseconds in [1]. {5, 250} gives
                    // 5000250 µs and then 5000250000 ns. The long factor makes the product a
                    // long, so the seconds cannot overflow int.
                    long microseconds = secondsAndMicros[0] * 1000000L + secondsAndMicros[1];
                    acqStamp = microseconds * 1000L;

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("found TimeStamp s=" + secondsAndMicros[0] + ", micro=" + secondsAndMicros[1] + " => micro = " + microseconds
                                + ", nano=" + acqStamp);
                    }

                }
            } catch (TypeMismatch e) {
                LOGGER.error("readAcqStamp couldn't extract sec, micro for " + parameterName, e);
            }
        } else if (warnAboutAcqStamp) {
            // Logged only when the warning property is set; the stamp then falls back to the
            // current time below.
            LOGGER.warn("Acquisition stamp was not found in the value of the parameter " + parameterName);
        }

        // Reached for a missing tag, a type mismatch, an array that is too short or a stored value
        // of 0.
        if (acqStamp == 0) {
            if (warnAboutAcqStamp) {
                LOGGER.info("Artificially generating acquisition time stamp");
            } else {
                LOGGER.debug("Artificially generating acquisition time stamp");
            }
            // Converts milliseconds to nanoseconds, so 1500 ms becomes 1500000000.
            acqStamp = System.currentTimeMillis() * 1000000;
        }
        return acqStamp;
    }

    /**
     * Returns the tag's long value, or the acqStamp argument unchanged if the entry is not a long.
     * The caller relies on this to keep 0 and trigger its fallback.
     */
    private static long readAcqStampLong(Data data, String parameterName, long acqStamp, String tag) {
        try {
            // The value is taken as nanoseconds without any scaling, unlike the double and array
            // forms.
            acqStamp = data.get(tag).extractLong();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("found " + tag + " (nano) = " + acqStamp);
            }
        } catch (TypeMismatch e) {
            LOGGER.error("readAcqStampLong couldn't extract " + tag + " for " + parameterName, e);
        }
        return acqStamp;
    }

    /**
     * Logs only when the property is set and info logging is enabled, so non-standard tags are
     * silent by default.
     */
    private static void logNonStandardAcqStamp(String nonStandardTag, String parameterName) {
        if (warnAboutAcqStamp && LOGGER.isInfoEnabled()) {
            LOGGER.info("Non standard acquisition stamp field (" + nonStandardTag + ") for parameter " + parameterName);
        }
    }

    /**
     * for proper support of SuperCycle and filtering we have to look for several ids
     */
    static long readCycleId(Data data, String parameterName) {
        // Checks scNumber, then cycleId, then cycleStamp, and uses only the first one present. It
        // returns 0 when none is present or the chosen entry has the wrong type.
        long cycleId = 0;
        if (data.contains(SC_NUMBER_TAG)) {
            try {
                // scNumber is read as an int and widened to long without scaling.
                cycleId = data.get(SC_NUMBER_TAG).extractInt();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("found scNumber = " + cycleId);
                }
            } catch (TypeMismatch e) {
                LOGGER.error("createParameterValue couldn't extract scNumber for " + parameterName, e);

            }
        } else if (data.contains(CYCLEID_TAG)) {
            try {
                // cycleId is scaled by 1000000, so 7 becomes 7000000. cycleStamp, by contrast, is
                // used as-is.
                cycleId = data.get(CYCLEID_TAG).extractLong() * 1000000;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("found cycleId = " + cycleId);
                }
            } catch (TypeMismatch e) {
                LOGGER.error("readCycleId couldn't extract cycleId for " + parameterName, e);
            }
        } else if (data.contains(CYCLESTAMP_TAG)) {
            try {
                // Used unchanged; this tag is the last choice among the three.
                cycleId = data.get(CYCLESTAMP_TAG).extractLong();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("found cyclestamp = " + cycleId);
                }
            } catch (TypeMismatch e) {
                LOGGER.error("createParameterValue couldn't extract cycleStamp for " + parameterName, e);
            }
        } else {
            // Absence is normal here and is logged only at debug level.
            LOGGER.debug("Not found cycleId nor cycleStamp");
        }
        return cycleId;
    }

    /**
     * Returns null when the tag is absent or is not a string. createParameterValue then keeps the
     * caller's selector.
     */
    private static String readCycleName(Data data, String parameterName) {
        String cycleName = null;
        if (data.contains(CYCLE_NAME_TAG)) {
            try {
                cycleName = data.get(CYCLE_NAME_TAG).extractString();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("found cycleName = " + cycleName);
                }
            } catch (TypeMismatch e) {
                LOGGER.error("createParameterValue couldn't extract cycleName for " + parameterName, e);

            }
        } else {
            LOGGER.debug("Not found cycleName");
        }
        return cycleName;
    }

    /**
     * Writes each map entry under its own name, pairing it with the descriptor entry of the same
     * name when a map descriptor is given.
     */
    private static void writeData(Data data, MapParameterValue value, MapDescriptor descriptor) {
        String[] names = value.getNames();
        for (int i = 0; i < names.length; i++) {
            SimpleParameterValue svReader = value.get(names[i]);
            // A name missing from the descriptor gives a null simple descriptor, so that entry is
            // written with its own type.
            SimpleDescriptor svDescriptor = (descriptor == null) ? null : descriptor.get(names[i]);
            writeData(data, svReader, names[i], svDescriptor);
        }
    }

    /**
     * Inserts the value <code>value</code> into the <code>data</code> with tag name <code>name</code>
     * 
     * @param data data to insert value into
     * @param value a value to insert
     * @param name tag name to use
     * @param descriptor descriptor
     */
    static void writeData(Data data, SimpleParameterValue value, String name, SimpleDescriptor descriptor) {
        // Only the local reference is replaced when converting; the caller's value object is not
        // changed.
        SimpleParameterValue converted = value;

        // Handle bit pattern fields
        if (descriptor != null) {
            // A bit pattern turns string values into a packed long. The long is then written using
            // the descriptor's value type, not as a string.
            BitPattern bp = descriptor.getBitPattern();
            if (bp != null) {
                if (converted.getValueType() == ValueType.STRING) {
                    // A single string sets field 0, starting from all bits clear.
                    converted = new LongValue(bp.encodeFieldItem(0, 0L, converted.getString()));
                } else if (converted.getValueType() == ValueType.STRING_ARRAY) {
                    long bits = 0L;
                    // Each string i is encoded into field i on top of the bits built so far. Extra
                    // strings beyond bp.size() are dropped; for example, 5 strings with a 3-field
                    // pattern encode only fields 0 to 2.
                    for (int i = 0; i < Math.min(converted.getLength(), bp.size()); i++) {
                        bits = bp.encodeFieldItem(i, bits, converted.getString(i));
                    }
                    converted = new LongValue(bits);
                }
            }

            // INCA mode: discrete functions are written with the value's own type
            if (incaMode
                    && (descriptor.getValueType() == ValueType.DISCRETE_FUNCTION ||
                    descriptor.getValueType() == ValueType.DISCRETE_FUNCTION_LIST)) {
                // writeDataEntry rejects discrete-function types, so in INCA mode the value's own
                // type is used for those descriptors. In every other case the descriptor's type
                // decides the insert overload.
                writeDataEntry(data, converted, name, converted.getValueType());
            } else {
                // Write the converted value
                writeDataEntry(data, converted, name, descriptor.getValueType());
            }
        } else {
            // With no descriptor, the value's own type decides how it is written.
            writeDataEntry(data, converted, name, converted.getValueType());
        }
    }

    /**
     * Widens any numeric entry to double for min and max limits. Codes are the same ones
     * readDataEntry maps to byte, short, int, long, float and double. Any other code yields 0, and
     * an extraction mismatch is rethrown as ValueConversionException.
     */
    private static double extractDoubleFromDataEntry(DataEntry dataEntry) {
        try {
            // CMW data entry type codes
            switch (dataEntry.getValueType()) {
                case 2:
                    return dataEntry.extractByte();
                case 3:
                    return dataEntry.extractShort();
                case 4:
                    return dataEntry.extractInt();
                case 5:
                    return dataEntry.extractLong();
                case 6:
                    return dataEntry.extractFloat();
                case 7:
                    return dataEntry.extractDouble();
                default:
                // fall through
            }
            // Reached for boolean, string, array or unknown codes; such limits become 0.
            return 0;
        } catch (TypeMismatch e) {
            LOGGER.error(e.getMessage(), e);
            throw new ValueConversionException(e.getMessage());
        }
    }

    /**
     * Accepts only the integer codes for a status word; float, double and every other code give 0
     * rather than an error.
     */
    private static long extractLongFromDataEntry(DataEntry dataEntry) {
        try {
            // CMW data entry type codes
            switch (dataEntry.getValueType()) {
                case 2:
                    return dataEntry.extractByte();
                case 3:
                    return dataEntry.extractShort();
                case 4:
                    return dataEntry.extractInt();
                case 5:
                    return dataEntry.extractLong();
                default:
                // fall through
            }
            return 0;
        } catch (TypeMismatch e) {
            LOGGER.error(e.getMessage(), e);
            throw new ValueConversionException(e.getMessage());
        }
    }

    /**
     * Returns true only when the tag was used to decorate an already read base value. On false,
     * readData stores the tag as a value of its own.
     */
    private static boolean putSuffixIntoValue(String tag, Map<String, SimpleParameterValue> values, DataEntry dataEntry) {

        // A dim_ tag that reaches here did not hold an int array, so it is not treated as a suffix
        // tag.
        if (tag.startsWith(DIM_PREFIX)) {
            // Ignore dimensions - they will be merged with regular data
            return false;
        }

        if (tag.endsWith(MAX_SUFFIX)) {
            // Strips the suffix to find the base. For example, "current_max" looks up "current",
            // which the sort guarantees was read earlier.
            AbstractSimpleValue simpleValue = (AbstractSimpleValue) values.get(tag.substring(0, tag.length() - MAX_SUFFIX.length()));
            // With no base value, the suffixed tag is kept as an ordinary value under its full
            // name.
            if (simpleValue == null) {
                return false;
            }
            simpleValue.setMaxValue(extractDoubleFromDataEntry(dataEntry));
            return true;
        } else if (tag.endsWith(MIN_SUFFIX)) {
            AbstractSimpleValue simpleValue = (AbstractSimpleValue) values.get(tag.substring(0, tag.length() - MIN_SUFFIX.length()));
            if (simpleValue == null) {
                return false;
            }
            simpleValue.setMinValue(extractDoubleFromDataEntry(dataEntry));
            return true;
        } else if (tag.endsWith(STATUS_SUFFIX)) {
            AbstractSimpleValue simpleValue = (AbstractSimpleValue) values
                    .get(tag.substring(0, tag.length() - STATUS_SUFFIX.length()));
            if (simpleValue == null) {
                return false;
            }
            // The status entry is widened to long and wrapped as the value's status.
            simpleValue.setValueStatus(new SimpleValueStatus(extractLongFromDataEntry(dataEntry)));
            return true;
        }
        // Other names with an underscore, such as "beam_energy", are ordinary values.
        return false;
    }

    /**
     * Lists the tags consumed by readAcqStamp, readCycleId, readCycleName and the update-flags
     * reader. readData skips exactly these when building the value.
     */
    private static boolean isHeaderTag(String tag) {
        if (TIMESTAMP_DOUBLE_TAG.equals(tag)) {
            return true;
        } else if (TIMESTAMP_TAG.equals(tag)) {
            return true;
        } else if (TIMESTAMP_ARRAY_TAG.equals(tag)) {
            return true;
        } else if (TIMENANO_TAG.equals(tag)) {
            return true;
        } else if (ACQ_STAMP_TAG.equals(tag)) {
            return true;
        } else if (CYCLESTAMP_TAG.equals(tag)) {
            return true;
        } else if (CYCLEID_TAG.equals(tag)) {
            return true;
        } else if (CYCLE_NAME_TAG.equals(tag)) {
            return true;
        } else if (SC_NUMBER_TAG.equals(tag)) {
            return true;
        } else if (JapcRdaUtils.UPDATE_FLAGS_TAG.equals(tag)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the value in one sorted pass over the tags. Dimension tags are collected first, plain
     * tags become values, and suffixed tags decorate those values. The result is then returned as
     * a single simple value or as a map.
     */
    static ParameterValue readData(Data data, MapDescriptor descriptor) {
        // First, merge dimensions with other tags
        Map<String, DataEntry> dims = new HashMap<String, DataEntry>();
        String[] tags = data.getTags();
        // Sort tags to handle DIM_PREFIX data first and suffixed tags last
        Arrays.sort(tags, PREFIX_SUFFIX_COMPARATOR);
        // Backed by a HashMap, so the map value built at the end lists its names in hash order,
        // not in tag order.
        Map<String, SimpleParameterValue> values = new HashMap<String, SimpleParameterValue>(data.size());
        for (String tag : tags) {
            // Skip header tags
            if (isHeaderTag(tag)) {
                continue;
            }
            if (tag.startsWith(DIM_PREFIX)) {
                // See if that's dimension data (an int array)
                DataEntry de = extractDataEntry(data, tag);
                // Only code 40, which readDataEntry reads as an int array, counts as a shape. A
                // dim_ tag of any other type goes on to be stored as an ordinary value.
                if (de.getValueType() == 40) {
                    // The key is the base name, so "dim_matrix" gives the shape for "matrix".
                    dims.put(tag.substring(DIM_PREFIX.length(), tag.length()), de);
                    continue;
                }
            }
            // The indexOf test skips the suffix lookup for names without an underscore. If the
            // lookup finds no base, the tag falls through and is stored under its own name.
            if (tag.indexOf('_') > -1 && putSuffixIntoValue(tag, values, extractDataEntry(data, tag))) {
                continue;
            }

            // This works only because the sort put every dim_ tag ahead of the plain tags.
            DataEntry dim = dims.get(tag);
            // With a map descriptor, each entry is typed by the descriptor entry of the same name,
            // or by the data when that entry is missing.
            SimpleDescriptor simpleDescriptor = descriptor == null ? null : descriptor.get(tag);
            values.put(tag, readDataEntry(extractDataEntry(data, tag), simpleDescriptor, dim));
        }

        int size = values.size();

        // A simple value is returned when the descriptor says SIMPLE, or when there is no
        // descriptor and the only value is "value". For example, a descriptor-less Data with just
        // "value" and header tags gives a simple value, while one with "value" and "other" gives a
        // map.
        if ((descriptor != null && descriptor.getType() == Type.SIMPLE) ||
                (descriptor == null && size == 1 && values.containsKey(DEFAULT_VALUE_TAG))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Building a value of type " + Type.SIMPLE);
            }
            // Returns whichever value the HashMap iterator yields first.
            return values.values().iterator().next();
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Building a value of type " + Type.MAP);
            }
            // Names and values are copied into matching positions so index i of each array
            // describes the same entry. With no values, an empty map value is built.
            String[] resultFilteredTags = values.keySet().toArray(new String[size]);
            SimpleParameterValue[] resultValues = new SimpleParameterValue[size];
            for (int i = 0; i < size; i++) {
                resultValues[i] = values.get(resultFilteredTags[i]);
            }
            return ParameterValueFactory.newParameterValue(resultFilteredTags, resultValues);
        }
    }

    /**
     * Turns a missing entry into ValueConversionException instead of returning null to the
     * callers.
     */
    private static DataEntry extractDataEntry(Data data, String name) {
        DataEntry entry = data.get(name);
        if (entry == null) {
            LOGGER.error("There is no entry for the tag " + name);
            throw new ValueConversionException("cannot find a matching data for " + name);
        }
        return entry;
    }

    /**
     * Inserts the value <code>value</code> into the <code>data</code> with tag name <code>name</code>
     * 
     * @param data data to insert to
     * @param value value to insert
     * @param name name under which the <code>value</code> will be inserted into the <code>data</code>
     * @param valueType type of the <code>value</code>
     */
    static void writeDataEntry(Data data, SimpleParameterValue value, String name, ValueType valueType) {
        // Chooses the Data insert overload from valueType, not from the value's own type. A caller
        // can therefore force a wider or narrower form, and the getter used must be able to supply
        // that form.
        if (valueType == ValueType.BOOLEAN) {
            if (name == null) {
                // A null name selects the insert overload without a tag name.
                data.insert(value.getBoolean());
            } else {
                data.insert(name, value.getBoolean());
            }
        } else if (valueType == ValueType.BOOLEAN_ARRAY) {
            if (name == null) {
                data.insert(value.getBooleans());
            } else {
                data.insert(name, value.getBooleans());
            }
        } else if (valueType == ValueType.BOOLEAN_ARRAY_2D) {
            // 2D arrays are written as their flat elements plus a dim_ tag holding {rows,
            // columns}; readData later joins the two back together. For example, a 2x3 matrix
            // writes 6 elements and {2, 3}.
            data.insert(name, value.getBooleans());
            data.insert(DIM_PREFIX + name, new int[]{value.getRowCount(), value.getColumnCount()});
        } else if (valueType == ValueType.BYTE) {
            if (name == null) {
                data.insert(value.getByte());
            } else {
                data.insert(name, value.getByte());
            }
        } else if (valueType == ValueType.BYTE_ARRAY) {
            if (name == null) {
                data.insert(value.getBytes());
            } else {
                data.insert(name, value.getBytes());
            }
        } else if (valueType == ValueType.BYTE_ARRAY_2D) {
            data.insert(name, value.getBytes());
            data.insert(DIM_PREFIX + name, new int[]{value.getRowCount(), value.getColumnCount()});
        } else if (valueType == ValueType.DOUBLE) {
            if (name == null) {
                data.insert(value.getDouble());
            } else {
                data.insert(name, value.getDouble());
            }
        } else if (valueType == ValueType.DOUBLE_ARRAY) {
            if (name == null) {
                data.insert(value.getDoubles());
            } else {
                data.insert(name, value.getDoubles());
            }
        } else if (valueType == ValueType.DOUBLE_ARRAY_2D) {
            data.insert(name, value.getDoubles());
            data.insert(DIM_PREFIX + name, new int[]{value.getRowCount(), value.getColumnCount()});
        } else if (valueType == ValueType.FLOAT) {
            if (name == null) {
                data.insert(value.getFloat());
            } else {
                data.insert(name, value.getFloat());
            }
        } else if (valueType == ValueType.FLOAT_ARRAY) {
            if (name == null) {
                data.insert(value.getFloats());
            } else {
                data.insert(name, value.getFloats());
            }
        } else if (valueType == ValueType.FLOAT_ARRAY_2D) {
            data.insert(name, value.getFloats());
            data.insert(DIM_PREFIX + name, new int[]{value.getRowCount(), value.getColumnCount()});
        } else if (valueType == ValueType.INT) {
            if (name == null) {
                data.insert(value.getInt());
            } else {
                data.insert(name, value.getInt());
            }
        } else if (valueType == ValueType.INT_ARRAY) {
            if (name == null) {
                data.insert(value.getInts());
            } else {
                data.insert(name, value.getInts());
            }
        } else if (valueType == ValueType.INT_ARRAY_2D) {
            data.insert(name, value.getInts());
            data.insert(DIM_PREFIX + name, new int[]{value.getRowCount(), value.getColumnCount()});
        } else if (valueType == ValueType.LONG) {
            if (name == null) {
                data.insert(value.getLong());
            } else {
                data.insert(name, value.getLong());
            }
        } else if (valueType == ValueType.LONG_ARRAY) {
            if (name == null) {
                data.insert(value.getLongs());
            } else {
                data.insert(name, value.getLongs());
            }
        } else if (valueType == ValueType.LONG_ARRAY_2D) {
            data.insert(name, value.getLongs());
            data.insert(DIM_PREFIX + name, new int[]{value.getRowCount(), value.getColumnCount()});
        } else if (valueType == ValueType.SHORT) {
            if (name == null) {
                data.insert(value.getShort());
            } else {
                data.insert(name, value.getShort());
            }
        } else if (valueType == ValueType.SHORT_ARRAY) {
            if (name == null) {
                data.insert(value.getShorts());
            } else {
                data.insert(name, value.getShorts());
            }
        } else if (valueType == ValueType.SHORT_ARRAY_2D) {
            data.insert(name, value.getShorts());
            data.insert(DIM_PREFIX + name, new int[]{value.getRowCount(), value.getColumnCount()});
        } else if (valueType == ValueType.STRING) {
            if (name == null) {
                data.insert(value.getString());
            } else {
                data.insert(name, value.getString());
            }
        } else if (valueType == ValueType.STRING_ARRAY) {
            if (name == null) {
                data.insert(value.getStrings());
            } else {
                data.insert(name, value.getStrings());
            }
        } else if (valueType == ValueType.STRING_ARRAY_2D) {
            data.insert(name, value.getStrings());
            data.insert(DIM_PREFIX + name, new int[]{value.getRowCount(), value.getColumnCount()});
        } else if (valueType == ValueType.ENUM) {
            // Enum values are sent as plain integers, using the width given by the enum type's bit
            // size.
            EnumItem enumItem = value.getEnumItem();
            if (enumItem == null) {
                throw new ValueConversionException("Can't accept null enum item as a value for " + name);
            }
            if (name == null) {
                // The bit size picks the getter. For example, a SHORT-sized enum is inserted
                // through getShort.
                switch (enumItem.getEnumType().getBitSize()) {
                    case BYTE:
                        data.insert(value.getByte());
                        break;
                    case SHORT:
                        data.insert(value.getShort());
                        break;
                    case INT:
                        data.insert(value.getInt());
                        break;
                    case LONG:
                        data.insert(value.getLong());
                        break;
                }
            } else {
                switch (enumItem.getEnumType().getBitSize()) {
                    case BYTE:
                        data.insert(name, value.getByte());
                        break;
                    case SHORT:
                        data.insert(name, value.getShort());
                        break;
                    case INT:
                        data.insert(name, value.getInt());
                        break;
                    case LONG:
                        data.insert(name, value.getLong());
                        break;
                }
            }
        } else if (valueType == ValueType.ENUM_SET) {
            // Enum sets follow the same width rule as single enum items, taken from the set's enum
            // type.
            EnumItemSet enumItemSet = value.getEnumItemSet();
            if (enumItemSet == null) {
                throw new ValueConversionException("Can't accept null enum item set as a value for " + name);
            }
            if (name == null) {
                switch (enumItemSet.getEnumType().getBitSize()) {
                    case BYTE:
                        data.insert(value.getByte());
                        break;
                    case SHORT:
                        data.insert(value.getShort());
                        break;
                    case INT:
                        data.insert(value.getInt());
                        break;
                    case LONG:
                        data.insert(value.getLong());
                        break;
                }
            } else {
                switch (enumItemSet.getEnumType().getBitSize()) {
                    case BYTE:
                        data.insert(name, value.getByte());
                        break;
                    case SHORT:
                        data.insert(name, value.getShort());
                        break;
                    case INT:
                        data.insert(name, value.getInt());
                        break;
                    case LONG:
                        data.insert(name, value.getLong());
                        break;
                }
            }
        } else if (valueType == ValueType.DISCRETE_FUNCTION || valueType == ValueType.DISCRETE_FUNCTION_LIST) {
            // Not supported types
            LOGGER.error("unsupported data type " + valueType + " for " + name);
            // These types can be written only when writeData substitutes the value's own type in
            // INCA mode.
            throw new ValueConversionException("unsupported data type " + valueType + " for " + name);
        } else {
            LOGGER.error("unknown data type " + valueType + " for " + name);
            // Covers every type not handled above, including UNDEFINED.
            throw new ValueConversionException("unknown data type " + valueType + " for " + name);
        }
    }

    /**
     * Creates the result from the descriptor's type when one is usable, then fills it using the
     * type code actually found in the entry. Without a usable descriptor, the entry's code alone
     * decides the value class.
     */
    static SimpleParameterValue readDataEntry(DataEntry entry, SimpleDescriptor descriptor, DataEntry dimensions) {
        try {
            AbstractSimpleValue result = null;
            // A descriptor with a null or UNDEFINED type is ignored, and so is one with a
            // discrete-function type in INCA mode; in those cases the wire type decides the value
            // class.
            if (descriptor != null && descriptor.getValueType() != null &&
                    descriptor.getValueType() != ValueType.UNDEFINED &&
                    (!incaMode || (descriptor.getValueType() != ValueType.DISCRETE_FUNCTION &&
                            descriptor.getValueType() != ValueType.DISCRETE_FUNCTION_LIST))) {
                // The enum type is passed along so that enum descriptors give enum-aware values
                // filled by the integer setters below.
                result = (AbstractSimpleValue) ParameterValueFactory.newParameterValue(descriptor.getValueType(),
                        descriptor.getEnumType());
            }
            // Read according to the CMW type code actually sent; the descriptor may not match it.
            switch (entry.getValueType()) {
                // For example, a DOUBLE descriptor with an int entry (code 4) gives a double-typed
                // value filled through setInt, with any conversion left to that value class.
                case 1:
                    if (result != null) {
                        result.setBoolean(entry.extractBoolean());
                    } else {
                        result = new BooleanValue(entry.extractBoolean());
                    }
                    break;
                case 2:
                    if (result != null) {
                        result.setByte(entry.extractByte());
                    } else {
                        result = new ByteValue(entry.extractByte());
                    }
                    break;
                case 3:
                    if (result != null) {
                        result.setShort(entry.extractShort());
                    } else {
                        result = new ShortValue(entry.extractShort());
                    }
                    break;
                case 4:
                    if (result != null) {
                        result.setInt(entry.extractInt());
                    } else {
                        result = new IntValue(entry.extractInt());
                    }
                    break;
                case 5:
                    if (result != null) {
                        result.setLong(entry.extractLong());
                    } else {
                        result = new LongValue(entry.extractLong());
                    }
                    break;
                case 6:
                    if (result != null) {
                        result.setFloat(entry.extractFloat());
                    } else {
                        result = new FloatValue(entry.extractFloat());
                    }
                    break;
                case 7:
                    if (result != null) {
                        result.setDouble(entry.extractDouble());
                    } else {
                        result = new DoubleValue(entry.extractDouble());
                    }
                    break;
                case 8:
                    if (result != null) {
                        result.setString(entry.extractString());
                    } else {
                        result = new StringValue(entry.extractString());
                    }
                    break;
                case 10:
                    // A matching dim_ entry switches to the 2D setter or constructor. Without one,
                    // the array stays one-dimensional.
                    if (dimensions == null) {
                        if (result != null) {
                            result.setBooleans(entry.extractBooleanArray());
                        } else {
                            result = new BooleanArrayValue(entry.extractBooleanArray());
                        }
                    } else {
                        if (result != null) {
                            // The dimension entry supplies {rows, columns} for the flat array. For
                            // example, 6 booleans with {2, 3} form two rows of three.
                            result.setBooleans2D(entry.extractBooleanArray(), dimensions.extractIntArray());
                        } else {
                            result = new BooleanArrayValue(entry.extractBooleanArray(), dimensions.extractIntArray());
                        }
                    }
                    break;
                case 20:
                    if (dimensions == null) {
                        if (result != null) {
                            result.setBytes(entry.extractByteArray());
                        } else {
                            result = new ByteArrayValue(entry.extractByteArray());
                        }
                    } else {
                        if (result != null) {
                            result.setBytes2D(entry.extractByteArray(), dimensions.extractIntArray());
                        } else {
                            result = new ByteArrayValue(entry.extractByteArray(), dimensions.extractIntArray());
                        }
                    }
                    break;
                case 30:
                    if (dimensions == null) {
                        if (result != null) {
                            result.setShorts(entry.extractShortArray());
                        } else {
                            result = new ShortArrayValue(entry.extractShortArray());
                        }
                    } else {
                        if (result != null) {
                            result.setShorts2D(entry.extractShortArray(), dimensions.extractIntArray());
                        } else {
                            result = new ShortArrayValue(entry.extractShortArray(), dimensions.extractIntArray());
                        }
                    }
                    break;
                case 40:
                    if (dimensions == null) {
                        if (result != null) {
                            result.setInts(entry.extractIntArray());
                        } else {
                            result = new IntArrayValue(entry.extractIntArray());
                        }
                    } else {
                        if (result != null) {
                            result.setInts2D(entry.extractIntArray(), dimensions.extractIntArray());
                        } else {
                            result = new IntArrayValue(entry.extractIntArray(), dimensions.extractIntArray());
                        }
                    }
                    break;
                case 50:
                    if (dimensions == null) {
                        if (result != null) {
                            result.setLongs(entry.extractLongArray());
                        } else {
                            result = new LongArrayValue(entry.extractLongArray());
                        }
                    } else {
                        if (result != null) {
                            result.setLongs2D(entry.extractLongArray(), dimensions.extractIntArray());
                        } else {
                            result = new LongArrayValue(entry.extractLongArray(), dimensions.extractIntArray());
                        }
                    }
                    break;
                case 60:
                    if (dimensions == null) {
                        if (result != null) {
                            result.setFloats(entry.extractFloatArray());
                        } else {
                            result = new FloatArrayValue(entry.extractFloatArray());
                        }
                    } else {
                        if (result != null) {
                            result.setFloats2D(entry.extractFloatArray(), dimensions.extractIntArray());
                        } else {
                            result = new FloatArrayValue(entry.extractFloatArray(), dimensions.extractIntArray());
                        }
                    }
                    break;
                case 70:
                    if (dimensions == null) {
                        if (result != null) {
                            result.setDoubles(entry.extractDoubleArray());
                        } else {
                            result = new DoubleArrayValue(entry.extractDoubleArray());
                        }
                    } else {
                        if (result != null) {
                            result.setDoubles2D(entry.extractDoubleArray(), dimensions.extractIntArray());
                        } else {
                            result = new DoubleArrayValue(entry.extractDoubleArray(), dimensions.extractIntArray());
                        }
                    }
                    break;
                case 80:
                    if (dimensions == null) {
                        if (result != null) {
                            result.setStrings(entry.extractStringArray());
                        } else {
                            result = new StringArrayValue(entry.extractStringArray());
                        }
                    } else {
                        if (result != null) {
                            result.setStrings2D(entry.extractStringArray(), dimensions.extractIntArray());
                        } else {
                            result = new StringArrayValue(entry.extractStringArray(), dimensions.extractIntArray());
                        }
                    }
                    break;
                // Any code not listed, including one the caller did not expect, ends the read with
                // ValueConversionException.
                default:
                    LOGGER.error("unknown data type " + entry.getValueType());
                    throw new ValueConversionException("unknow data type");
            }
            // Applied after the data is set, so the descriptor settings are applied to the filled
            // value.
            if (descriptor != null) {
                result.initializeWithDescriptor(descriptor);
            }
            return result;
        } catch (TypeMismatch e) {
            // A TypeMismatch from any extract call is logged and rethrown as the unchecked
            // ValueConversionException.
            LOGGER.error(e.getMessage(), e);
            throw new ValueConversionException(e.getMessage());
        }
    }

    /**
     * Orders tags by group only and returns 0 within a group, leaving names in their original
     * order. readData relies on this ordering so that dimension tags come before plain tags and
     * suffixed tags come after them.
     */
    static class PrefixSuffixComparator implements Comparator<String> {

        /** {@inheritDoc} */
        @Override
        public int compare(String o1, String o2) {
            int weight1 = 0;
            int weight2 = 0;
            // A dim_ tag weighs -1 and sorts first, so every shape is known before any array is
            // read.
            if (o1.startsWith(DIM_PREFIX)) {
                weight1 = -1;
            } else if (o1.indexOf('_') > 0) {
                weight1 = 1;
            }
            if (o2.startsWith(DIM_PREFIX)) {
                weight2 = -1;
            } else if (o2.indexOf('_') > 0) {
                weight2 = 1;
            }
            // For example, {"a_max", "dim_a", "a"} sorts to {"dim_a", "a", "a_max"}.
            if (weight1 < weight2) {
                return -1;
            } else if (weight1 > weight2) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
