package edu.TELTETIA.utils;

import java.util.Vector;

/**
 * A blocking FIFO between threads; null is a valid element.
 */
public class Queue {
    /**
     * The backing vector is touched only inside synchronized methods of this queue.
     */
    private Vector elements;

    public Queue() {
        elements = new Vector();
    }

    public synchronized void addElement(Object element) {
        elements.addElement(element);
        notifyAll();
    }

    /**
     * Waits until an element is there and returns the oldest.
     */
    public synchronized Object getElement() throws InterruptedException {
        // A loop rather than an if, since notifyAll wakes every waiting reader and another may
        // take the element first.
        while (elements.isEmpty()) {
            wait();
        }
        Object element = elements.elementAt(0);
        elements.removeElementAt(0);
        return element;
    }

    public synchronized void flush() {
        elements.removeAllElements();
    }
}
