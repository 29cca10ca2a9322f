package org.cydelin.devicelog.common;

/**
 * Function interface with 1 (one) argument <TIn>
 * @param <TIn> function input argument
 * @param <TOut> function result
 */
public interface Func<TIn, TOut> {
    /**
     * Run the function
     * @param arg arg to be consumed
     * @return result
     */
    TOut run(TIn arg);
}
