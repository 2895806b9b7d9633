// Stand-in for Fabric's kit base class (io.fabric.sdk.android.Kit): what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
