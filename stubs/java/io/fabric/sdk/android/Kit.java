// Stand-in for a Fabric kit (a reporting add-on such as Crashlytics): a marker base class.
package io.fabric.sdk.android;

public abstract class Kit {
}
