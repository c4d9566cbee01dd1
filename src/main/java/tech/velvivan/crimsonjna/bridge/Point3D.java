/*
 * ByReference lets IMUData.Samples point at its first sample instead of embedding one.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Structure;

/** One sample of a 3-axis sensor. */
@Structure.FieldOrder({"x", "y", "z"})
public class Point3D extends Structure {
    public float x;
    public float y;
    public float z;

    public static class ByReference extends Point3D implements Structure.ByReference {
    }
}
