/*
 * In iD, only e sets b, and only a run that throws sets f.
 */
package com.apptimize;

// an iD's state: not started, started, failed
enum x {
    a,
    b,
    f
}
