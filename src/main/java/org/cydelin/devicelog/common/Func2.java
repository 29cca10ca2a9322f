package org.cydelin.devicelog.common;

/**
 * Function interface with 2 (two) arguments: <TIn1>, <TIn2>
 * @param <TIn1> function input argument
 * @param <TIn2> function input argument
 * @param <TOut> function result
 */
public interface Func2<TIn1, TIn2, TOut> {
    /**
     * Run the function
     * @param arg1 arg to be consumed
     * @param arg2 arg to be consumed
     * @return result
     */
    TOut run(TIn1 arg1, TIn2 arg2);
}
