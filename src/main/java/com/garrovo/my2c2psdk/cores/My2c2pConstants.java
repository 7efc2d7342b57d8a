/*
 * Holds the SDK version string as a constant shared through this interface.
 */
package com.garrovo.my2c2psdk.cores;

public interface My2c2pConstants {

	public static final String CONSTANT_SDK_VERSION = "3.1.2";
}
