/*
 * Holds one iD reference, null until something assigns it.
 */
package com.apptimize;

class e_ {
    iD h;
}
