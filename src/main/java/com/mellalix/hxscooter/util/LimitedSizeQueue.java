package com.mellalix.hxscooter.util;

import java.util.ArrayList;

/** A list that keeps only the newest maxSize elements; adding more drops the oldest. */
public class LimitedSizeQueue<E> extends ArrayList<E> {
    private final int maxSize;

    public LimitedSizeQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E e) {
        boolean added = super.add(e);
        while (size() > maxSize) {
            remove(0);
        }
        return added;
    }

    /** Integer average of the (Number) elements, 0 when empty. */
    public int getAverage() {
        if (isEmpty()) {
            return 0;
        }
        long sum = 0;
        for (E e : this) {
            sum += ((Number) e).longValue();
        }
        return (int) (sum / size());
    }
}
