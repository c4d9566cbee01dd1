/*
 * JNA lays these fields out in FieldOrder, which must match the SDK's native EEG struct.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** eeg_data points at eeg_size EEG samples. */
@Structure.FieldOrder({"sequence_num", "eeg_data", "eeg_size"})
public class EEGData extends Structure {
    public int sequence_num;
    public Pointer eeg_data;
    public int eeg_size;
}
