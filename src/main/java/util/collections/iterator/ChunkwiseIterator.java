/*
 * Walks a list in windows by moving a position forward by chunkSize; each chunk is a subList view
 * of the backing list, not a copy.
 */
package util.collections.iterator;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over consecutive sublists of chunkSize elements; the last one may be shorter.
 */
public class ChunkwiseIterator<T> implements Iterator<List<T>> {
    private List<T> list;
    private int chunkSize;
    private int pos = 0;

    public ChunkwiseIterator(List<T> list, int chunkSize) {
        this.list = list;
        this.chunkSize = chunkSize;
    }

    /**
     * Every iteration over the returned Iterable starts a new iterator at position 0.
     */
    public static <T> Iterable<List<T>> iterable(final List<T> list, final int chunkSize) {
        return () -> new ChunkwiseIterator<T>(list, chunkSize);
    }

    public boolean hasNext() {
        return pos < list.size();
    }

    public List<T> next() {
        // Example: 5 elements with chunkSize 2 give [0,2), [2,4), then [4,5).
        int end = Math.min(pos + chunkSize, list.size());
        List<T> chunk = list.subList(pos, end);
        pos = end;
        return chunk;
    }
}
