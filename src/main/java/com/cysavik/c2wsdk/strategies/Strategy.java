/*
 * Contract for a strategy configured through a variable argument list.
 */
package com.cysavik.c2wsdk.strategies;

public interface Strategy {

    public void init(Object... parameters);
}
