/*
 * Serializable typed value wrapper with a reuseMatch flag, built through the wrap overloads, which
 * choose the subclass from the argument's static type: int, long, String, Double, String[], int[]
 * or a HashMap of nested attributes. Each subclass writes its value into a caller-supplied
 * StringBuilder through updateDigest, and the map type recurses, so a whole attribute tree renders
 * as one digest text. The reuseMatch flag travels with the value but is never written to the
 * digest. toString gives the value's text, and the array and map types delegate to AttributeUtils
 * for it.
 */
package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.utils.AttributeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Attribute<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean reuseMatch;

    public abstract T val();

    public abstract void updateDigest(StringBuilder digest);

    /**
     * Writes the separator for one named entry: a NUL char, the code, then '=', after which the
     * caller appends the value, so code depth gives \0depth=.
     */
    public static void updateDigest(StringBuilder digest, String code) {
        digest.append('\0').append(code).append('=');
    }

    /**
     * Leaves reuseMatch false; the subclasses' no-argument constructors reach this one, so their
     * value stays at its default 0 or null.
     */
    protected Attribute() {
    }

    protected Attribute(boolean reuseMatch) {
        this.reuseMatch = reuseMatch;
    }

    /**
     * Getter form of val(), so bean-style tools see the value as a property named value.
     */
    public T getValue() {
        return val();
    }

    public boolean isReuseMatch() {
        return reuseMatch;
    }

    public void setReuseMatch(boolean reuseMatch) {
        this.reuseMatch = reuseMatch;
    }

    @Override
    public String toString() {
        // A null value yields a null string rather than the text "null".
        T val = val();
        return val != null ? val.toString() : null;
    }

    //region Attribute wrapping methods

    public static Attribute<Integer> wrap(boolean reuseMatch, int val) {
        // Overload resolution on the static type picks the subclass: wrap(true, 5) builds an
        // AttributeInt and wrap(true, 5L) an AttributeLong.
        return new AttributeInt(reuseMatch, val);
    }

    public static Attribute<Long> wrap(boolean reuseMatch, long val) {
        return new AttributeLong(reuseMatch, val);
    }

    public static Attribute<String> wrap(boolean reuseMatch, String val) {
        return new AttributeStr(reuseMatch, val);
    }

    public static Attribute<Double> wrap(boolean reuseMatch, Double val) {
        return new AttributeDouble(reuseMatch, val);
    }

    public static Attribute<String[]> wrap(boolean reuseMatch, String[] val) {
        return new AttributeStrArray(reuseMatch, val);
    }

    public static Attribute<int[]> wrap(boolean reuseMatch, int[] val) {
        return new AttributeIntArray(reuseMatch, val);
    }

    public static Attribute<HashMap<String, Attribute>> wrap(boolean reuseMatch, HashMap<String, Attribute> val) {
        return new AttributeMap(reuseMatch, val);
    }

    //endregion

    //region Attribute types

    public static class AttributeInt extends Attribute<Integer> {
        /**
         * Primitive field, so val() boxes on each call and never returns null.
         */
        private int value;

        public AttributeInt() {}

        public AttributeInt(boolean reuseMatch, int value) {
            super(reuseMatch);
            this.value = value;
        }

        @Override
        public Integer val() {
            return value;
        }

        @Override
        public void updateDigest(StringBuilder digest) {
            // Appends only the decimal text, so 42 gives "42"; any key separator comes from the
            // caller.
            digest.append(value);
        }
    }

    public static class AttributeLong extends Attribute<Long> {
        private long value;

        public AttributeLong() {}

        public AttributeLong(boolean reuseMatch, long value) {
            super(reuseMatch);
            this.value = value;
        }

        @Override
        public Long val() {
            return value;
        }

        @Override
        public void updateDigest(StringBuilder digest) {
            digest.append(value);
        }
    }

    public static class AttributeDouble extends Attribute<Double> {
        private double value;

        public AttributeDouble() {}

        public AttributeDouble(boolean reuseMatch, double value) {
            super(reuseMatch);
            this.value = value;
        }

        @Override
        public Double val() {
            return value;
        }

        @Override
        public void updateDigest(StringBuilder digest) {
            // StringBuilder.append(double) uses Double.toString, so 1 is written as "1.0".
            digest.append(value);
        }
    }

    public static class AttributeStr extends Attribute<String> {
        private String value;

        public AttributeStr() {}

        public AttributeStr(boolean reuseMatch, String value) {
            super(reuseMatch);
            this.value = value;
        }

        @Override
        public String val() {
            return value;
        }

        @Override
        public void updateDigest(StringBuilder digest) {
            // A null value is appended as the four characters null.
            digest.append(value);
        }

    }

    public static class AttributeStrArray extends Attribute<String[]> {
        private String[] value;

        public AttributeStrArray() {}

        public AttributeStrArray(boolean reuseMatch, String[] value) {
            super(reuseMatch);
            this.value = value;
        }

        @Override
        public String[] val() {
            return value;
        }

        @Override
        public void updateDigest(StringBuilder digest) {
            // Each element is prefixed with NUL, so {"a","b"} gives \0a\0b, and an empty array
            // writes nothing.
            for (String val : value) {
                digest.append('\0').append(val);
            }
        }

        @Override
        public String toString() {
            // Delegates to AttributeUtils instead of the array's default identity-based text.
            return AttributeUtils.toStrValue(value);
        }
    }

    public static class AttributeIntArray extends Attribute<int[]> {
        private int[] value;

        public AttributeIntArray() {}

        public AttributeIntArray(boolean reuseMatch, int[] value) {
            super(reuseMatch);
            this.value = value;
        }

        @Override
        public int[] val() {
            return value;
        }

        @Override
        public void updateDigest(StringBuilder digest) {
            // Each element is prefixed with an underscore, so {1,2} gives _1_2, and an empty array
            // writes nothing.
            for (int val : value) {
                digest.append('_').append(val);
            }
        }

        @Override
        public String toString() {
            return AttributeUtils.toStrValue(value);
        }
    }

    public static class AttributeMap extends Attribute<HashMap<String, Attribute>> {
        private HashMap<String, Attribute> value;

        @SuppressWarnings("unused")
        public AttributeMap() {}

        public AttributeMap(boolean reuseMatch, HashMap<String, Attribute> value) {
            super(reuseMatch);
            this.value = value;
        }

        @Override
        public HashMap<String, Attribute> val() {
            return value;
        }

        @Override
        public void updateDigest(StringBuilder digest) {
            // entries are sorted by key so the digest does not depend on map order
            List<Map.Entry<String, Attribute>> attrs = new ArrayList<>(value.entrySet());
            Collections.sort(attrs, new Comparator<Map.Entry<String, Attribute>>() {
                public int compare(Map.Entry<String, Attribute> o1, Map.Entry<String, Attribute> o2) {
                    // String.compareTo orders by UTF-16 code units, so "B" sorts before "a".
                    return o1.getKey().compareTo(o2.getKey());
                }
            });

            // Each entry writes \0key= and then the nested value's own digest, recursing into
            // nested maps, so {b=2, a="x"} yields \0a=x\0b=2.
            for (Map.Entry<String, Attribute> attr : attrs) {
                updateDigest(digest, attr.getKey());
                attr.getValue().updateDigest(digest);
            }
        }

        @Override
        public String toString() {
            return AttributeUtils.toStrValue(value);
        }
    }

    // endregion Attribute types
}
