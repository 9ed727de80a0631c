/*
 * Stand-in for Fabric's Kit base type, not the library.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
