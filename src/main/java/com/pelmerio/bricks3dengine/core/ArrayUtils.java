/*
 * Array helpers for primitive and object arrays: growing, appending, removing ranges, linear and
 * binary search, reversal, cloning, and flattening between 1D and 2D float grids. Most methods
 * build a new array of the target size with Arrays.copyOf or Array.newInstance and then fill it
 * with System.arraycopy. The input is left untouched except by reverse and swap, which work in
 * place. Searches report a miss as INDEX_NOT_FOUND (-1), and the contains methods are thin
 * wrappers over indexOf.
 */
package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Mathf;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils {
    public final static byte DEFAULT_CAPACITY = 10;
    public final static byte INDEX_NOT_FOUND = -1;

    @SuppressWarnings("SuspiciousSystemArraycopy")
    public static int getNewCapacity(int oldCapacity, int minCapacity) {
        // The growth step is oldCapacity >> 1 passed through Mathf.clamp with bounds 10 and 1000.
        // For example, old 40 gives a step of 20 before clamping.
        int newCapacity = oldCapacity + Mathf.clamp(oldCapacity >> 1, DEFAULT_CAPACITY, 1000);
        // Comparing the difference with zero, rather than newCapacity >= minCapacity, still picks
        // the right branch when newCapacity has overflowed past Integer.MAX_VALUE. If minCapacity
        // is larger, it wins, so old 40 with min 70 returns 70.
        if (newCapacity - minCapacity >= 0) {
            return newCapacity;
        }
        return minCapacity;
    }
    
    public static <T> T[] addAll(T[] array, T... adds) {
        if (array == null) {
            // With no base array the result is a copy of adds, so the caller never shares the
            // varargs array.
            return (T[]) adds.clone();
        }
        else {
            // copyOf keeps the runtime component type of array and pads the new slots with null,
            // which the next line then overwrites with adds.
            T[] result = Arrays.copyOf(array, array.length + adds.length);
            System.arraycopy(adds, 0, result, array.length, adds.length);
            return result;
        }
    }

    public static byte[] addAll(byte[] array, byte... adds) {
        if (array == null) {
            return adds.clone();
        }
        else {
            byte[] result = Arrays.copyOf(array, array.length + adds.length);
            System.arraycopy(adds, 0, result, array.length, adds.length);
            return result;
        }
    }

    public static short[] addAll(short[] array, short... adds) {
        if (array == null) {
            return adds.clone();
        }
        else {
            short[] result = Arrays.copyOf(array, array.length + adds.length);
            System.arraycopy(adds, 0, result, array.length, adds.length);
            return result;
        }
    }

    public static int[] addAll(int[] array, int... adds) {
        if (array == null) {
            return adds.clone();
        }
        else {
            int[] result = Arrays.copyOf(array, array.length + adds.length);
            System.arraycopy(adds, 0, result, array.length, adds.length);
            return result;
        }
    }

    public static float[] addAll(float[] array, float... adds) {
        if (array == null) {
            return adds.clone();
        }
        else {
            float[] result = Arrays.copyOf(array, array.length + adds.length);
            System.arraycopy(adds, 0, result, array.length, adds.length);
            return result;
        }
    }

    public static List addAll(List list, Object... adds) {
        // Elements that are themselves Lists are flattened one level into list. Everything else,
        // including arrays, is added as a single element. The given list is changed and returned.
        for (Object add : adds) {
            if (add instanceof List) {
                list.addAll((List) add);
            } else {
                list.add(add);
            }
        }
        return list;
    }

    public static byte[] remove(byte[] array, int index, int length) {
        // Cuts length elements starting at index and closes the gap. It needs 0 <= index and index
        // + length <= array.length, or arraycopy throws. For [a,b,c,d,e] with index 1 and length
        // 2, the result is [a,d,e].
        byte[] result = new byte[array.length - length];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + length, result, index, array.length - index - length);
        return result;
    }

    public static short[] remove(short[] array, int index, int length) {
        short[] result = new short[array.length - length];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + length, result, index, array.length - index - length);
        return result;
    }

    public static int[] remove(int[] array, int index, int length) {
        int[] result = new int[array.length - length];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + length, result, index, array.length - index - length);
        return result;
    }

    public static float[] remove(float[] array, int index, int length) {
        float[] result = new float[array.length - length];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + length, result, index, array.length - index - length);
        return result;
    }

    public static <T> T[] remove(T[] array, int index, int length) {
        //noinspection unchecked
        T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - length);
        //noinspection SuspiciousSystemArraycopy
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + length, result, index, array.length - index - length);
        return result;
    }

    public static <T> T[] remove(T[] array, Object object) {
		// The index comes from indexOf, so only the first match is removed.
		return remove(array, indexOf(array, object), 1);
    }

    public static boolean contains(byte[] array, byte object) {
        return indexOf(array, object) != -1;
    }

    public static boolean contains(short[] array, short object) {
        return indexOf(array, object) != -1;
    }

    public static boolean contains(int[] array, int object) {
        return indexOf(array, object) != -1;
    }

    public static boolean contains(float[] array, float object) {
        return indexOf(array, object) != -1;
    }

    public static boolean contains(Object[] array, Object object) {
        return indexOf(array, object) != -1;
    }

    public static int indexOf(byte[] array, byte object) {
        if (array == null) {
            return INDEX_NOT_FOUND;
        }
        for (int i = 0; i < array.length; i++) {
            if (object == array[i]) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    public static int indexOf(short[] array, short object) {
        if (array == null) {
            return INDEX_NOT_FOUND;
        }
        for (int i = 0; i < array.length; i++) {
            if (object == array[i]) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    public static int indexOf(int[] array, int object) {
        if (array == null) {
            return INDEX_NOT_FOUND;
        }
        for (int i = 0; i < array.length; i++) {
            if (object == array[i]) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    public static int indexOf(float[] array, float object) {
        if (array == null) {
            return INDEX_NOT_FOUND;
        }
        for (int i = 0; i < array.length; i++) {
            // Floats match through Mathf.isAlmostEquals instead of ==, so a value near an element
            // is found.
            if (Mathf.isAlmostEquals(object, array[i])) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    public static int indexOf(Object[] array, Object object) {
        // A null object always misses, even if the array holds null, because the search calls
        // object.equals.
        if (array == null || object == null) {
            return INDEX_NOT_FOUND;
        }
        for (int i = 0; i < array.length; i++) {
            if (object.equals(array[i])) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    public static int sum(int[] array) {
        // The sum wraps silently on int overflow.
        int result = 0;
        for (int value : array) {
            result += value;
        }
        return result;
    }

    public static boolean isArray(Object object) {
        return object != null && object.getClass().isArray();
    }

    /**
     * Clone an object.
     * @param object The object to clone
     * @param <T> The type of the object
     * @return the cloned object
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T object) {
        // Primitive arrays are copied one level with clone(). Inputs that are not arrays return
        // null.
        if (object instanceof boolean[]) return (T) ((boolean[]) object).clone();
        if (object instanceof byte[]) return (T) ((byte[]) object).clone();
        if (object instanceof short[]) return (T) ((short[]) object).clone();
        if (object instanceof int[]) return (T) ((int[]) object).clone();
        if (object instanceof long[]) return (T) ((long[]) object).clone();
        if (object instanceof float[]) return (T) ((float[]) object).clone();
        if (object instanceof double[]) return (T) ((double[]) object).clone();

        if (object instanceof Object[]) {
            Object[] array = ((Object[]) object).clone();
            for (int i = 0; i < array.length; i++) {
                Object temp = array[i];
                if (temp instanceof Cloneable) {
                    array[i] = ((Cloneable) temp).clone();
                }
            }
            return (T) array;
        }

        return null;
    }

    /**
     * Reverses the order of the given array.
     * @param object The array to be reversed
     * @param <T> The type of the object
     * @return the reversed object
     */
    @SuppressWarnings("SuspiciousSystemArraycopy")
    public static <T> T reverse(T object) {
        int i = 0;
        // A non-array or null input gives length 0, so the loop never runs and the input is
        // returned unchanged.
        int j = isArray(object) ? Array.getLength(object) : 0;

        int half = j >> 1;

        // Swaps mirrored pairs in place. For length 5, half is 2, so it swaps (0,4) and (1,3) and
        // leaves the middle element alone.
        for (j--; i < half; i++, j--) {
            swap(object, i, j);
        }

        return object;
    }

    /**
     * Swaps the two elements of the specified array.
     * @param object The array where the elements will be swapped
     * @param i Position of first element
     * @param j Position of second element
     */
    public static void swap(Object object, int i, int j) {
        if (!isArray(object)) {
            return;
        }
        // Array.get and Array.set box and unbox, so this works on primitive arrays as well as
        // object arrays.
        Object temp1 = Array.get(object, i);
        Object temp2 = Array.get(object, j);
        Array.set(object, i, temp2);
        Array.set(object, j, temp1);
    }

    public static float[] toArray1D(float[][] array) {
        // Every row is assumed to be as long as row 0, and at least one row must exist. Row i
        // lands at offset i times the row length, so in a 2x3 grid row 1 starts at 3.
        float[] result = new float[array.length * array[0].length];
        for (int i = 0; i < array.length; i++) {
            System.arraycopy(array[i], 0, result, array[0].length * i, array[0].length);
        }
        return result;
    }

    public static float[][] toArray2D(float[] array, int width, int height) {
        // Row i is copied from offset i * width, so array must hold at least width * height
        // values.
        float[][] result = new float[height][width];
        for (int i = 0; i < height; i++) {
            System.arraycopy(array, i * width, result[i], 0, width);
        }
        return result;
    }
    
    public static int binarySearch(int[] a, int size, int value) {
        int lo = 0;
        // Searches only the first size elements, which must be sorted ascending.
        int hi = size - 1;

        while (lo <= hi) {
            // The unsigned shift halves the sum correctly even when lo + hi overflows int.
            int j = (lo + hi) >>> 1;
            int v = a[j];
            if (v < value) {
                lo = j + 1;
            } else if (v > value) {
                hi = j - 1;
            } else {
                return j;
            }
        }
        // On a miss it returns -(insertion point) - 1. For [1,3,5] and value 4, lo ends at 2, so
        // the result is -3.
        return ~lo;
    }
    
    public static int binarySearch(Object[] a, int size, Object value) {
        int lo = 0;
        int hi = size - 1;
        // Elements are ordered by hashCode rather than by equals, so the first non-null value is
        // required. A different object with an equal hash also counts as a match.
        int valueHash = value.hashCode();

        while (lo <= hi) {
            int j = (lo + hi) >>> 1;
            Object o = a[j];
            // Null slots sort as hash 0.
            int v = o != null ? o.hashCode() : 0;
            if (v < valueHash) {
                lo = j + 1;
            } else if (v > valueHash) {
                hi = j - 1;
            } else {
                return j;
            }
        }
        return ~lo;
    }
}
