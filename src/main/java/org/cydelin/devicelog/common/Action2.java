package org.cydelin.devicelog.common;

/**
 * Action interface with 2 (two) arguments: <T1>, <T2>
 * @param <T1> action argument
 * @param <T2> action argument
 */
public interface Action2<T1, T2> {
    /**
     * Run the action
     * @param arg1 arg to be consumed
     * @param arg2 arg to be consumed
     */
    void run(T1 arg1, T2 arg2);
}
