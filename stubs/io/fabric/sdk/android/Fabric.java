// Stand-in for the Fabric crash-report service (io.fabric.sdk.android.Fabric): logs the kits it is given and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

	public static Fabric with(Context context, Kit... kits) {
		for (Kit kit : kits) Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " (stand-in, sends nothing)");
		return new Fabric();
	}
}
