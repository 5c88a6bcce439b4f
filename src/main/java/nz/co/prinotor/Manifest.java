/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package nz.co.prinotor;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "nz.co.prinotor.permission.C2D_MESSAGE";
	}
}
