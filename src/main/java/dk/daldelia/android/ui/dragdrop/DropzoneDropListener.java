package dk.daldelia.android.ui.dragdrop;

/**
 * Told which entry of a drop zone list was dropped on (the data kept in the entry's view tag).
 */
public interface DropzoneDropListener {

    void onDrop(Object data);
}
