package org.cydelin.devicelog.common;

/**
 * Action interface with 1 (one) argument <T>
 * @param <T> action argument
 */
public interface Action<T> {
    /**
     * Run the action
     * @param arg arg to be consumed
     */
    void run(T arg);
}
