/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ixdavel.andriod.breakfree.deux;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ixdavel.andriod.breakfree.deux.permission.C2D_MESSAGE";
    }
}
