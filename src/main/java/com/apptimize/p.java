/*
 * One static int shared process-wide, zero until assigned.
 */
package com.apptimize;

class p {
    static int i;
}
