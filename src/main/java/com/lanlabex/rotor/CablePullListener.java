package com.lanlabex.rotor;

/**
 * Implemented by anything that must react when the cable pull switch is operated.
 */
public interface CablePullListener {

    /**
     * Indicates that the cable pull switch was operated.
     */
    public abstract void cablePulled();
}
