package app.core;

import java.util.AbstractList;
import java.util.NoSuchElementException;

/**
 * A list that grows at its end and shrinks at its front, in a ring of slots (Kotlin's ArrayDeque).
 * size is the number of elements held.
 */
public class LogEntryQueue extends AbstractList {
    public Object[] elementData = new Object[10];
    public int head;
    public int size;

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + this.size);
        }
        return this.elementData[(this.head + index) % this.elementData.length];
    }

    @Override
    public boolean add(Object element) {
        addLast(element);
        return true;
    }

    public void addLast(Object element) {
        if (this.size == this.elementData.length) {
            Object[] grown = new Object[this.elementData.length * 2];
            for (int i = 0; i < this.size; i++) {
                grown[i] = get(i);
            }
            this.elementData = grown;
            this.head = 0;
        }
        this.elementData[(this.head + this.size) % this.elementData.length] = element;
        this.size++;
        this.modCount++;
    }

    public Object removeFirst() {
        if (this.size == 0) {
            throw new NoSuchElementException("ArrayDeque is empty.");
        }
        Object element = this.elementData[this.head];
        this.elementData[this.head] = null;
        this.head = (this.head + 1) % this.elementData.length;
        this.size--;
        this.modCount++;
        return element;
    }
}
