package util.converter;

/**
 * Converts an object of type S to an object of type T.
 */
public interface Converter<S, T> {
    T convert(S obj);
}
