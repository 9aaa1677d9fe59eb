package com.app.util;

import org.junit.Test;

/** The queue that hands the box's folder listings to the remote, one at a time. */
public class ObjectQueueTest {

    @Test
    public void queueWithoutListenerTakesItems() {
        new ObjectQueue().push("listing");
    }
}
