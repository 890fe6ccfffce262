/*
 * Contract for an object that picks and returns a Strategy.
 */
package com.cysavik.c2wsdk.strategies;

public interface StrategyManager {

    public Strategy choose();
}
