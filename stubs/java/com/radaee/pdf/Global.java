// Stand-in for the Radaee PDF library (com.radaee.pdf), which no registry here serves.
package com.radaee.pdf;

import android.content.Context;

public class Global {

    /** Der Stand-in braucht keine Vorbereitung. */
    public static void Init(Context context) {
    }
}
