/*
 * Resolves an integer variable on demand, holding the shared lock Apptimize.e for the whole call.
 * The default is returned when r is set and its a call at VERBOSE level returns true, and also
 * when lookup of the named variable with the stored options yields null, which is reported as
 * VARIABLE_UNAVAILABLE.
 */
package com.apptimize;

final class fL implements du<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;
    private static final String a;

    static {
        // XOR-decode the string constant with a five-value rolling key
        char[] chars = "".toCharArray();
        // Each character is XORed with one of five keys chosen by i % 5, so index 5 reuses the key
        // of index 0.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        a = new String(chars).intern();
    }

    fL(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    public Integer a() {
        synchronized (Apptimize.e) {
            if (Apptimize.r != null && Apptimize.r.a(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.t, a)) {
                return Integer.valueOf(this.defaultValue);
            }
            Integer value = Apptimize.a(ApptimizeVar.createInteger(this.varName, Integer.valueOf(this.defaultValue)), this.options);
            // A null result falls back to the default rather than reaching callers.
            if (value == null) {
                Apptimize.p.getReporter().report(Severity.VARIABLE_UNAVAILABLE);
                return Integer.valueOf(this.defaultValue);
            }
            return value;
        }
    }
}
