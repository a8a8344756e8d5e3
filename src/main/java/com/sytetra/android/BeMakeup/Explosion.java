package com.sytetra.android.BeMakeup;

import android.graphics.Rect;

public class Explosion {


    class Particle {
        private int lifeFrames;

    }

    // rndInt
    //   - random number in range min...max
    public static int rndInt(int min, int max) {
        // Both ends are inclusive: rndInt(1, 6) yields 1..6 because Math.random() is below 1.
        return (int) (min + Math.random() * ((max - min) + 1));
    }


    // rndDbl
    //   - random number in range min...max
    //
    public static double rndDbl(double min, double max) {
        // max itself is never returned.
        return min + (max - min) * Math.random();
    }


    private Rect bounds;
}
