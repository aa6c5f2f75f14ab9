package dk.daldelia.android.wizard;

/**
 * Whether a page's input can be edited or only be read.
 */
public enum Mode {
    Edit,
    ReadOnly
}
