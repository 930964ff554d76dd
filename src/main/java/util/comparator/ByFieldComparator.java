package util.comparator;

import java.util.Comparator;

import util.converter.Converter;

/**
 * Compares objects by the Comparable field that extractField gives. Subclasses either override
 * extractField or hand a converter to the constructor.
 */
public class ByFieldComparator<T> implements Comparator<T> {
    private Converter<T, ?> fieldExtractor;

    public ByFieldComparator() {
    }

    public ByFieldComparator(Converter<T, ?> fieldExtractor) {
        this.fieldExtractor = fieldExtractor;
    }

    protected Object extractField(T obj) {
        return fieldExtractor.convert(obj);
    }

    public int compare(T o1, T o2) {
        Comparable f1 = (Comparable) extractField(o1);
        Comparable f2 = (Comparable) extractField(o2);
        return f1.compareTo(f2);
    }
}
