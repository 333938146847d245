// Stand-in for the Fabric SDK's Kit base class, which cannot be had here.
package io.fabric.sdk.android;

public abstract class Kit {
}
