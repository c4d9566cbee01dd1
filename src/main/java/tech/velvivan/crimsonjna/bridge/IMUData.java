/*
 * Mirrors the SDK's IMU packet for JNA, with each FieldOrder matching a native layout. The plain
 * Samples fields sit inline in the struct, while the ByReference fields are pointers that JNA
 * follows to read one struct each.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** The accelerometer's and the gyroscope's samples, and the euler angles when the SDK gives them. */
@Structure.FieldOrder({"acc_data", "gyro_data", "euler_angle_data"})
public class IMUData extends Structure {
    public Samples acc_data;
    public Samples gyro_data;
    /** Null when the SDK gives no euler angles. */
    public EulerAngles.ByReference euler_angle_data;

    /** size samples of one sensor, data pointing at the first. */
    @Structure.FieldOrder({"sequence_num", "data", "size"})
    public static class Samples extends Structure {
        public int sequence_num;
        // JNA reads only the first point; the other size minus one follow it in memory.
        public Point3D.ByReference data;
        public int size;
    }

    /** yaw, pitch and roll each point at size floats. */
    @Structure.FieldOrder({"yaw", "pitch", "roll", "size"})
    public static class EulerAngles extends Structure {
        public Pointer yaw;
        public Pointer pitch;
        public Pointer roll;
        public int size;

        public static class ByReference extends EulerAngles implements Structure.ByReference {
        }
    }
}
