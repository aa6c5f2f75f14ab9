package dk.daldelia.android.messagethread;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daldelia.android.messagethread.model.FileRef;

/**
 * Builds the attachment rows of the message screens: a row for a file about to be sent (its
 * name opens the rename, the cross removes it) and a row for a file of a received message.
 */
public class AttachmentViewHelper {

    /**
     * Adds a row for the file to the group. The name and the cross carry the file's Uri as tag;
     * the cross's parent is the row.
     */
    public static void addAttachmentView(Activity activity, ViewGroup attachments, FileRef fileRef,
                                         View.OnClickListener editListener, View.OnClickListener deleteListener) {
        View row = activity.getLayoutInflater().inflate(R.layout.messagethread_attachment_edit, attachments, false);
        TextView fileName = (TextView) row.findViewById(R.id.fileName);
        fileName.setText(fileRef.getFileName());
        fileName.setTag(fileRef.getFileUri());
        fileName.setOnClickListener(editListener);
        ImageView delete = (ImageView) row.findViewById(R.id.attachmentDelete);
        delete.setTag(fileRef.getFileUri());
        delete.setOnClickListener(deleteListener);
        attachments.addView(row);
    }

    /**
     * A row for an attachment of a received message (views fileName and icon_documentType), not
     * yet added to the group.
     */
    public static ViewGroup createShowAttachmentViewGroup(Activity activity, ViewGroup attachments) {
        return (ViewGroup) activity.getLayoutInflater().inflate(R.layout.messagethread_attachment_show, attachments, false);
    }
}
