// Stand-in for Fabric, which cannot be had here.
package io.fabric.sdk.android;

public abstract class Kit {
}
