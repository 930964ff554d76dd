package util.collections;

/**
 * A pair of two objects of the same type.
 */
public class SymmetricPair<T> {
    private T obj1;
    private T obj2;

    public SymmetricPair(T obj1, T obj2) {
        this.obj1 = obj1;
        this.obj2 = obj2;
    }

    public T getObj1() {
        return obj1;
    }

    public T getObj2() {
        return obj2;
    }
}
