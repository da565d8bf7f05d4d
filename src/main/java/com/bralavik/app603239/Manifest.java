package com.bralavik.app603239;

public final class Manifest {

	public static final class permission {
		/**
		 * Permission name used for push messages; it must match the package name,
		 * com.bralavik.app603239.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.bralavik.app603239.permission.C2D_MESSAGE";
	}
}
