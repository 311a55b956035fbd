/*
 * Handles long clicks on NavigateActivity's list by showing a dialog for the clicked position,
 * built from the activity's parallel titles and messages arrays. The dialog's single button label
 * is not stored as text: decodeDialogString expands it at runtime from the small embedded byte
 * table. Nothing else in the class reads that table.
 */
package fenronor.pd.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * On long click, shows the message for that entry in a dialog that cannot be cancelled.
 */
final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private NavigateActivity activity;

    ItemLongClickListener( NavigateActivity activity ) {
        this.activity = activity;
    }

public final boolean onItemLongClick( AdapterView< ? > parent, View view, int position, long id )
{
    // titles must be at least as long as messages.
    if (activity.messages != null) {
        // The dialog gets activity.activity as its context. create() is called before configuring,
        // so the title, message and button are set on the dialog itself.
        AlertDialog alertDialog = new AlertDialog.Builder(activity.activity).create();
        // position indexes both arrays directly, so a position beyond either array's end throws.
        alertDialog.setTitle(activity.titles[position]);
        alertDialog.setMessage(activity.messages[position]);
        // The dialog is not cancelable, so only its button closes it. That button's empty listener
        // relies on the default dismissal.
        alertDialog.setCancelable(false);
        // offset is 3, so start is 0.
        int start = offset - 3;
        alertDialog.setButton(decodeDialogString(start, start, start + 1), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int which)
            {
            }

        });
        alertDialog.show();
    }
    // Returning true consumes the long click.
    return true;
}

    private static final byte[] encodedData = {
            8, -23, -106, 82, 5, -32, 4, -18, 15, 72, -72, -4, 9, -8
    };

    private static int offset = 3;


    /**
     * Builds lengthFactor*8 + 2 bytes. The first byte is firstValue*11 + 68, and each next one is
     * previous - data + 1, reading from dataIndex + 4.
     */
    private static String decodeDialogString(int lengthFactor, int dataIndex, int firstValue) {
        dataIndex += 4;
        int lastIndex = lengthFactor << 3;
        lastIndex += 2;
        byte data[] = encodedData;
        int outIndex = -1;
        int value = firstValue * 11;
        value += 68;
        byte out[] = new byte[lastIndex];
        lastIndex--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        // encodedData is a non-null constant, so the else branch is always taken and the first
        // loop step always emits.
        if(data == null)
        {
            previous = value;
            delta = lastIndex;
            emit = false;
        } else
        {
            emit = true;
        }

        // The steps alternate. An emit step stores value and, unless the buffer is now full, loads
        // the next delta. The step after it advances dataIndex and computes value as previous
        // minus delta plus one. The method returns only when the last slot is written.
        do
        {
            if(emit)
            {
                // The cast keeps only the low 8 bits, so value can run past the byte range without
                // error.
                out[++outIndex] = (byte)value;
                if(outIndex == lastIndex)
                    return new String(out, 0);
                previous = value;
                delta = data[dataIndex];
                emit = false;
            } else
            {
                dataIndex++;
                value = (previous + -delta) + 1;
                emit = true;
            }
        } while(true);
    }
}
