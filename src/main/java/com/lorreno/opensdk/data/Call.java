/*
 * Immutable value naming one SDK method call; the name is fixed at construction.
 */
package com.lorreno.opensdk.data;

/**
 * One call of a public SDK method, counted by InterfaceStatisticsData under its name.
 */
public class Call {
    private final String name;

    public Call(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
