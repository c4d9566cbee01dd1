/*
 * JNA fills these six floats in FieldOrder, so that order must match the SDK's struct.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Structure;

/** The power of each EEG band. */
@Structure.FieldOrder({"alpha", "theta", "delta", "gamma", "lowBeta", "highBeta"})
public class EEGStats extends Structure {
    public float alpha;
    public float theta;
    public float delta;
    public float gamma;
    public float lowBeta;
    public float highBeta;
}
