/*
 * Every subclass must supply baseline, so that variant method always exists.
 */
package com.apptimize;

// An experiment: its public no-argument methods are the variants.
public abstract class ApptimizeTest
{
    public abstract void baseline();
}
