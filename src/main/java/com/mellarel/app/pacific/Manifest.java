package com.mellarel.app.pacific;

/**
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE	="com.mellarel.app.pacific.permission.C2D_MESSAGE";;
	}
}
