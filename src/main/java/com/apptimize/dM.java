/*
 * One static int shared process-wide, zero until assigned.
 */
package com.apptimize;

class dM {
    static int b;
}
