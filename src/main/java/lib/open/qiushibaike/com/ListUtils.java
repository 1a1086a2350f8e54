/*
 * Static helpers for lists and arrays driven by the nested Processor and Predicate callbacks. map
 * and filter build new lists. reverse, keep, remove and sort change the list they are given and
 * return that same list, so callers must know which kind they get. The helpers pass Predicate each
 * element and its index, and by default Predicate drops the index.
 */
package lib.open.qiushibaike.com;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ListUtils {

    /**
     * Null data gives null, not an empty list. Each element goes through processor in order.
     */
    public static <T, E> List<E> map(List<T> data, Processor<T, E> processor) {
        List<E> list = null;

        if (data == null) {
            list = null;
        } else {
            list = new ArrayList<E>();
            for (int i = 0; i < data.size(); i++) {
                list.add(processor.process(data.get(i)));
            }
        }
        return list;
    }

    /**
     * Runs processor only for its side effects and discards the results. Null or empty data, or a
     * null processor, does nothing.
     */
    public static <T, E> void each(List<T> data, Processor<T, E> processor) {
        if (!isEmpty(data) && processor != null) {
            for (int i = 0; i < data.size(); i++) {
                processor.process(data.get(i));
            }
        }
    }

    /**
     * Null or empty data comes back as the same instance. Otherwise a new list holds the accepted
     * elements in their original order.
     */
    public static <T> List<T> filter(List<T> data, Predicate<T> predicate) {
        List<T> list = data;
        if (data != null && data.size() != 0) {
            list = new ArrayList<T>();
            for (int i = 0; i < data.size(); i++) {
                if (predicate.test(data.get(i), i)) {
                    list.add(data.get(i));
                }
            }
        }
        return list;
    }

    /**
     * Scans from index 0 and returns the first match. No match, or a null predicate, gives null,
     * which looks the same as a matched null element.
     */
    public static <T> T findFirst(List<T> data, Predicate<T> predicate) {
        T result = null;
        if (predicate != null) {
            for (int i = 0; i < data.size(); i++) {
                if (predicate.test(data.get(i), i)) {
                    result = data.get(i);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Scans from the end, so the match with the highest index wins.
     */
    public static <T> T findLast(List<T> data, Predicate<T> predicate) {
        T result = null;
        if (predicate != null) {
            for (int i = data.size() - 1; i >= 0; i--) {
                if (predicate.test(data.get(i), i)) {
                    result = data.get(i);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Copies the elements into a new ArrayList.
     */
    public static <T> ArrayList<T> from(T[] array) {
        ArrayList<T> result = new ArrayList<T>();
        for (int i = 0; i < array.length; i++) {
            result.add(array[i]);
        }
        return result;
    }

    /**
     * Tests array[i].equals(aim) and returns the first matching index. A null aim returns -1
     * without scanning.
     */
    public static <T> int find(T[] array, T aim) {
        int index = -1;
        if (aim != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i].equals(aim)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Same as the array version, but over a List.
     */
    public static <T> int find(List<T> array, T aim) {
        int index = -1;
        if (aim != null) {
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i).equals(aim)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    public static int find(int[] array, int aim) {
        int index = -1;

        for (int i = 0; i < array.length; i++) {
            if (array[i] == aim) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Each int is widened to long before the comparison, so an aim outside int range never matches
     * and the result is -1.
     */
    public static int find(int[] array, long aim) {
        int index = -1;

        for (int i = 0; i < array.length; i++) {
            if (array[i] == aim) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static <T> boolean isEmpty(List<T> data) {
        return data == null || data.size() == 0;
    }

    /**
     * Swaps i with last - i over the first half, in place. For [a,b,c,d], size/2 = 2 swaps give
     * [d,c,b,a]. In an odd-sized list the middle element stays where it is.
     */
    public static <T> List<T> reverse(List<T> data) {
        if (data != null && data.size() != 0) {
            int last = data.size() - 1;

            for (int i = 0; i < data.size() / 2; i++) {
                T tmp = data.get(i);
                data.set(i, data.get(last - i));
                data.set(last - i, tmp);
            }

        }

        return data;
    }

    /**
     * Null-safe size, with null counting as 0.
     */
    public static int size(List data) {
        return data == null ? 0 : data.size();
    }

    /**
     * Puts the separator only between items, so [a,b,c] with "|" gives "a|b|c". Null or empty data
     * gives "".
     */
    public static <T> String join(List<T> data, String spliter) {
        String str = "";

        if (data != null && data.size() != 0) {
            StringBuilder sBuilder = new StringBuilder();
            int listSize = data.size();
            int lastIndex = listSize - 1;
            for (int i = 0; i < listSize; i++) {
                sBuilder.append(data.get(i).toString());
                if (i != lastIndex) {
                    sBuilder.append(spliter);
                }
            }
            str = sBuilder.toString();
        }

        return str;
    }

    /**
     * Appends each element's public field named by property, found by getField, which also finds
     * inherited public fields. If the lookup fails or property is null, the element's toString is
     * used instead. If reading the field throws, that element adds nothing, but its separator is
     * still appended.
     */
    public static <T> String join(List<T> data, String spliter, String property) {
        String str = "";

        if (data != null && data.size() != 0) {
            StringBuilder sBuilder = new StringBuilder();
            int listSize = data.size();
            int lastIndex = listSize - 1;
            for (int i = 0; i < listSize; i++) {
                T object = data.get(i);
                Field field = null;
                if (property != null) {
                    try {
                        field = object.getClass().getField(property);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (field != null) {
                    try {
                        field.setAccessible(true);
                        sBuilder.append(field.get(object));
                        field.setAccessible(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    sBuilder.append(object.toString());
                }
                if (i != lastIndex) {
                    sBuilder.append(spliter);
                }
            }
            str = sBuilder.toString();
        }

        return str;
    }

    /**
     * Removes rejected elements in place. It walks backward so that removals never shift indices
     * not yet visited, which means the predicate sees each element's original index.
     */
    public static <T> List<T> keep(List<T> data, Predicate<T> predicate) {
        if (data != null && data.size() != 0) {
            for (int i = data.size() - 1; i >= 0; i--) {
                if (!predicate.test(data.get(i), i)) {
                    data.remove(i);
                }
            }
        }
        return data;
    }

    /**
     * Mirror of keep: removes accepted elements in place, walking backward for the same reason.
     */
    public static <T> List<T> remove(List<T> data, Predicate<T> predicate) {
        if (data != null && data.size() != 0) {
            for (int i = data.size() - 1; i >= 0; i--) {
                if (predicate.test(data.get(i), i)) {
                    data.remove(i);
                }
            }
        }
        return data;
    }

    /**
     * Sorts an array copy with Arrays.sort, which is stable for objects, then writes the results
     * back with set. A list therefore needs only set support, not add or remove. A null comparator
     * means natural ordering.
     */
    public static <T> void sort(List<T> data, Comparator<T> comparator) {
        if (data != null && data.size() != 0) {

            Object[] array = data.toArray();
            Arrays.sort(array, (Comparator) comparator);

            for (int i = 0; i < data.size(); i++) {
                data.set(i, (T) array[i]);
            }
        }
    }

    public static void main(String[] args) {
        // Prints d|c|b|a.
        ArrayList data = ListUtils.from(new String[] {"a", "b", "c", "d"});
        ListUtils.reverse(data);
        System.out.println(ListUtils.join(data, "|"));
    }

    public static interface Processor<T, E> {
        E process(T object);
    }

    /**
     * The helpers call the two-argument test, which by default forwards to test(object). A
     * subclass that overrides neither method rejects every element.
     */
    public static abstract class Predicate<T> {
        public boolean test(T object) {
            return false;
        }

        public boolean test(T object, int index) {
            return test(object);
        }
    }
}
