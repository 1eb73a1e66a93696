/*
 * Shows a plain AlertDialog with one Spanish-labelled row for each source in the setup and a
 * cancel button, then calls the listener's camera or gallery method for the row picked.
 */
package com.vansuita.pickimage.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickClick;

/**
 * STAND-IN for the PickImage library, which is not served here (see stubs/pickimage): a plain
 * dialog that offers the setup's sources (camera, gallery) and tells the listener which one the
 * user chose.
 */
public class PickImageDialog {

    private final PickSetup setup;
    private IPickClick listener;
    private AlertDialog dialog;

    private PickImageDialog(PickSetup setup) {
        this.setup = setup;
    }

    public static PickImageDialog build(PickSetup setup) {
        return new PickImageDialog(setup);
    }

    public PickImageDialog setOnClick(IPickClick listener) {
        this.listener = listener;
        return this;
    }

    public PickImageDialog show(FragmentActivity activity) {
        final EPickType[] types = setup.getPickTypes();
        String[] labels = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            labels[i] = types[i] == EPickType.CAMERA ? "Cámara" : "Galería";
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Elegir foto")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (types[which] == EPickType.CAMERA) listener.onCameraClick();
                        else listener.onGalleryClick();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
        return this;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
